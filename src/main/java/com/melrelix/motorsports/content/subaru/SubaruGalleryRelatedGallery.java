package com.melrelix.motorsports.content.subaru;

import android.util.Log;

import fi.solnotec.util.XmlObject;

import org.w3c.dom.Element;

/**
 * Defines a gallery which is related to another gallery currently
 * defined within SubaruGallery.  Each instance holds the identity,
 * media counts and cover image of the related gallery.
 */

public class SubaruGalleryRelatedGallery extends XmlObject
{
    //Logs operations to this tag
    private static final String TAG = "SubaruGalleryRelatedGallery";
    
    //The following strings represent the names of all XML tags used by the Subaru
    //related gallery XML objects
    public static final String TAG_RELATED_GALLERY     = "relatedGallery";
    /**
     * Child names are matched exactly. Numeric ones are read with Integer.parseInt, so non-numeric
     * or empty text throws NumberFormatException.
     */
    private static final String TAG_GALLERY_ID         = "galleryID";
    private static final String TAG_GALLERY_NAME       = "galleryName";
    private static final String TAG_GALLERY_NAV_TITLE  = "galleryNavTitle";
    private static final String TAG_GALLERY_DESCRIPTION= "galleryDescription";
    /**
     * These counts are taken as given. Nothing here checks that mediaCount equals imageCount plus
     * videoCount, or ties them to any parsed media.
     */
    private static final String TAG_MEDIA_COUNT        = "mediaCount";
    private static final String TAG_IMAGE_COUNT        = "imageCount";
    private static final String TAG_VIDEO_COUNT        = "videoCount";
    private static final String TAG_COVER_IMAGE_DATA   = "coverImageData";
    private static final String TAG_RELATED_TAG_COUNT  = "relatedTagCount";
    
    //The unique identifier of the gallery type
    public int galleryID = 0;
    
    //The display name of the gallery type
    public String galleryName = "";
    
    //The navigational title of the gallery type
    public String galleryNavTitle = "";
    
    //A detailed description of the gallery type
    public String galleryDescription = "";
    
    //The number of pieces of media within the type
    public int mediaCount = 0;
    
    //The number of images within the type
    public int imageCount = 0;
    
    //The number of videos within the type
    public int videoCount = 0;
    
    //A cover image data instance which represents the related gallery
    //type
    public SubaruGalleryImage coverImageData = null;
    
    //The number of related tags available for the related gallery
    //type
    public int relatedTagCount = 0;
    
    //The root gallery object containing all related gallery objects
    protected SubaruGallery mGallery = null;
    
    /**
     * Applies the root gallery element to this related gallery
     */
    public void setParent (Object parent)
    {
        // The parent must be a SubaruGallery or the cast throws ClassCastException. It is passed
        // on as the parent of the cover image, so it has to be set before coverImageData is
        // parsed.
        mGallery = (SubaruGallery) parent;
    }
    
    /**
     * Parse a gallery type element with a given root node id '<relatedGallery>'.
     */
    public XmlObject parseElement (Element element, String rootname,
                                   Object param)
    {
        //Ensure the name corresponds to root node type
        if (!(rootname.equals(TAG_RELATED_GALLERY)))
        {
            //The node is invalid for parsing into a root object
            Log.e(TAG, "Invalid XML content: encountered node '" +
                  rootname + "', but was expecting '" + TAG_RELATED_GALLERY + "'");
            // Null rejects any element not named relatedGallery.
            return null;
        }
        
        else return this;
    }
    
    /**
     * Parse a related gallery element for a given child.
     */
    public boolean parseChild (Element child, String childname, Object param)
    {
        //Apply each value to data
        if (childname.equals(TAG_GALLERY_ID))
            galleryID = Integer.parseInt(child.getTextContent());
        
        else if (childname.equals(TAG_GALLERY_NAME))
            galleryName = child.getTextContent();
        
        else if (childname.equals(TAG_GALLERY_NAV_TITLE))
            galleryNavTitle = child.getTextContent();
        
        else if (childname.equals(TAG_GALLERY_DESCRIPTION))
            galleryDescription = child.getTextContent();
        
        else if (childname.equals(TAG_MEDIA_COUNT))
            mediaCount = Integer.parseInt(child.getTextContent());
        
        else if (childname.equals(TAG_IMAGE_COUNT))
            imageCount = Integer.parseInt(child.getTextContent());
        
        else if (childname.equals(TAG_VIDEO_COUNT))
            videoCount = Integer.parseInt(child.getTextContent());
        
        else if (childname.equals(TAG_COVER_IMAGE_DATA))
        {
            //Parse cover image data list, only the first entry is used
            coverImageData = parseChildListFirst(child, SubaruGalleryImage.class,
                                                 mGallery, param);
        }
        
        else if (childname.equals(TAG_RELATED_TAG_COUNT))
            relatedTagCount = Integer.parseInt(child.getTextContent());
        
        //Unknown tag, indicate failure
        else
        {
            Log.w(TAG, "Unrecognized tag name '" + childname +
                  "' in gallery catalog");
            // Unknown elements are logged and leave all fields unchanged.
            return false;
        }
        
        // A repeated element overwrites the earlier value, so the last one wins.
        return true;
    }
}
