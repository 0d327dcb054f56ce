package com.melrelix.motorsports.content.subaru;

import android.util.Log;

import fi.solnotec.util.XmlObject;

import org.w3c.dom.Element;

/**
 * Defines a gallery resolution smapled directory format available to
 * a gallery image type.  Each format contains information regarding
 * how to retrieve data residing at the format path, and what size the
 * data actually is.
 */

public class SubaruGalleryMediaFormat extends XmlObject
{
    //Logs operations to this tag
    private static final String TAG = "SubaruGalleryMediaFormat";
    
    //The following strings represent the names of all XML tags used by the Subaru
    //gallery format XML objects
    private static final String TAG_FORMAT             = "format";
    /**
     * Names are matched exactly against child element names.
     */
    private static final String TAG_FORMAT_ID          = "formatID";
    private static final String TAG_FORMAT_NAME        = "formatName";
    private static final String TAG_FORMAT_DIRECTORY   = "formatDirectory";
    private static final String TAG_FORMAT_WIDTH       = "formatWidth";
    private static final String TAG_FORMAT_HEIGHT      = "formatHeight";
    private static final String TAG_VIDEO_ENABLED      = "videoEnabled";
    
    //ID of the type
    public int formatID = 0;
    
    //Textual name of the format
    public String formatName = "";
    
    //The directory relative to the main asset path where the format
    //data resides.
    public String formatDirectory = "";
    
    //The typical resolution of the images under the format directory
    public int formatWidth = 0;
    /**
     * Width and height are read with Integer.parseInt, so non-numeric or empty text throws
     * NumberFormatException. Absent elements leave 0.
     */
    public int formatHeight = 0;
    
    //Whether or not the format can be used for a video
    public boolean videoEnabled = false;
    
    //The gallery type associatd with this format
    protected SubaruGalleryType mType = null;
    
    /**
     * Gets the aspect ratio for this gallery format
     * 
     * @return the aspect ratio of this image, width/height
     */
    public float getAspectRatio() {
        // Both operands are floats, so 1920 by 1080 gives about 1.778 rather than 1. A zero height
        // gives Infinity, or NaN if the width is zero too, with no exception.
        return (float) formatWidth / (float) formatHeight;
    }
    
    /**
     * Applies the parent gallery type object to the current format.
     */
    public void setParent (Object parent)
    {
        // The parent must be a SubaruGalleryType or the cast throws ClassCastException.
        mType = (SubaruGalleryType) parent;
    }
    
    /**
     * Parse a gallery format element with a given root node id '<format>'.
     */
    public XmlObject parseElement (Element element, String rootname,
                                   Object param)
    {
        //Ensure the name corresponds to root node type
        if (!(rootname.equals(TAG_FORMAT)))
        {
            //The node is invalid for parsing into a root object
            Log.e(TAG, "Invalid XML content: encountered node '" +
                  rootname + "', but was expecting '" + TAG_FORMAT + "'");
            // Null rejects any element not named format.
            return null;
        }
        
        else return this;
    }
    
    /**
     * Parse a gallery format tag for a given child.
     */
    public boolean parseChild (Element child, String childname, Object param)
    {
        //Apply value contained within tag to a field
        if (childname.equals(TAG_FORMAT_ID))
            formatID = Integer.parseInt(child.getTextContent());
        
        else if (childname.equals(TAG_FORMAT_NAME))
            formatName = child.getTextContent();
        
        else if (childname.equals(TAG_FORMAT_DIRECTORY))
            formatDirectory = child.getTextContent();
        
        else if (childname.equals(TAG_FORMAT_WIDTH))
            formatWidth = Integer.parseInt(child.getTextContent());
        
        else if (childname.equals(TAG_FORMAT_HEIGHT))
            formatHeight = Integer.parseInt(child.getTextContent());
        
        else if (childname.equals(TAG_VIDEO_ENABLED))
            videoEnabled = parseBoolean(child.getTextContent());
        
        //Unknown tag, indicate failure
        else
        {
            Log.w(TAG, "Unrecognized tag name '" + childname +
                  "' in gallery format");
            // Unknown elements leave every field unchanged.
            return false;
        }
        
        return true;
    }
}
