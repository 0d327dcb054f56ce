package com.melrelix.motorsports.content.subaru;

import android.util.Log;

import com.melrelix.motorsports.R;

import fi.solnotec.util.XmlObject;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * Defines an image within the gallery.  All fields are defined as public.
 * Image paths are built from the asset path of the gallery settings, the
 * format directories of the parent gallery type and the image file name.
 */

public class SubaruGalleryImage extends SubaruGalleryMedia
{
    //Logs operations to this tag
    private static final String TAG = "SubaruGalleryImage";
    
    //The following strings represent the names of all XML tags used by the Subaru
    //gallery image XML objects
    private static final String TAG_IMAGE                = "image";
    /**
     * Tag names are matched exactly. Elements that SubaruGalleryMedia recognises are consumed
     * there before these are tried, because parseChild calls the base first.
     */
    private static final String TAG_IMAGE_ID             = "imageID";
    private static final String TAG_IMAGE_TITLE          = "imageTitle";
    private static final String TAG_IMAGE_DESCRIPTION    = "imageDescription";
    private static final String TAG_IMAGE_NAV_TITLE      = "imageNavTitle";
    private static final String TAG_IMAGE_FILENAME       = "imageFileName";
    private static final String TAG_IMAGE_TAGS           = "imageTags";
    private static final String TAG_PREVENT_DOWNLOAD     = "preventDownload";
    private static final String TAG_CREATE_DATE          = "createDate"; 
    
    //If the image is set as no download, regardless of gallery type, download
    //is disabled
    public boolean preventDownload = false;
    
    //Points to the image when it was created
    public Date createDate = null;
    
    /**
     * Gets the cover image for this object.  An image is its own cover
     * image.
     * @return This object.
     */
    public SubaruGalleryImage getCoverImage ()
    {
        // Lets callers treat images and videos alike through getCoverImage.
        return this;
    }
    
    /**
     * Every image returns the same image media-type drawable.
     */
    public int getLCIcon()
    {
        return R.drawable.media_type_image;
    }
    
    /**
     * Gets the enlarged image aspect ratio, which can be used to correctly
     * scale the image view to fill the appropriate area of the screen.
     * @return The enlarged aspect ratio of the image, or 1 if ratio could
     * not be obtained.
     */
    public float getEnlargedAspectRatio ()
    {
    	// Returns 1 until onFinishParse has set mType, or when the type has no enlarge format. The
    	// cast applies before the division, so it is not integer division: 1024 by 768 gives about
    	// 1.333, not 1. A zero height yields Infinity, or NaN when the width is also zero.
    	return (mType != null && mType.enlargeFormat != null ?
                (float) mType.enlargeFormat.formatWidth /
                mType.enlargeFormat.formatHeight : 1);
    }
    
    /**
     * Gets the thumbnail image path for this image object.
     * @return The full path of the thumbnail image path, or an empty string
     * if no such path could be created.
     */
    public String getThumbnailPath ()
    {
        // Empty until onFinishParse sets mSettings and mType. The asset path is joined as is, with
        // only a slash added after the directory, so galleryAssetPath must end with its own
        // separator. Example: "media/" + "thumb" + "/" + "car.jpg" gives "media/thumb/car.jpg". An
        // empty directory or file name also gives an empty string.
        return (mSettings != null && mType != null &&
                mType.thumbFormat != null &&
                mType.thumbFormat.formatDirectory.length() != 0 &&
                fileName.length() != 0 ?
                mSettings.galleryAssetPath +
                mType.thumbFormat.formatDirectory + "/" +
                fileName : "");
    }
    
    /**
     * Gets the enlarged image path for this image object.
     * @return The full path of the enlarged image path, or an
     * empty string if no such path could be created.
     */
    public String getEnlargedPath ()
    {
        // Same rule as the thumbnail path, using the enlarge format.
        return (mSettings != null && mType != null &&
                mType.enlargeFormat != null &&
                mType.enlargeFormat.formatDirectory.length() != 0 &&
                fileName.length() != 0 ?
                mSettings.galleryAssetPath +
                mType.enlargeFormat.formatDirectory + "/" +
                fileName : "");
    }
    
    /**
     * Gets the fullscreen image path for this image object.
     * @return The full path of the fullscreen image path, or an
     * empty string if no such path could be created.
     */
    public String getFullscreenPath ()
    {
        // Same rule as the thumbnail path, using the fullscreen format.
        return (mSettings != null && mType != null &&
                mType.fullscreenFormat != null &&
                mType.fullscreenFormat.formatDirectory.length() != 0 &&
                fileName.length() != 0 ?
                mSettings.galleryAssetPath +
                mType.fullscreenFormat.formatDirectory + "/" +
                fileName : "");
    }
    
    /**
     * Gets the small download image path for this image object.
     * @return The full path of the small download image path, or an
     * empty string if no such path could be created.
     */
    public String getSmallDownloadPath ()
    {
        // Same rule as the thumbnail path, using the small download format.
        return (mSettings != null && mType != null &&
                mType.downloadSmallFormat != null &&
                mType.downloadSmallFormat.formatDirectory.length() != 0 &&
                fileName.length() != 0 ?
                mSettings.galleryAssetPath +
                mType.downloadSmallFormat.formatDirectory + "/" +
                fileName : "");
    }
    
    /**
     * Gets the large download image path for this image object.
     * @return The full path of the large download image path, or an
     * empty string if no such path could be created.
     */
    public String getLargeDownloadPath ()
    {
        // Same rule as the thumbnail path, using the large download format.
        return (mSettings != null && mType != null &&
                mType.downloadLargeFormat != null &&
                mType.downloadLargeFormat.formatDirectory.length() != 0 &&
                fileName.length() != 0 ?
                mSettings.galleryAssetPath +
                mType.downloadLargeFormat.formatDirectory + "/" +
                fileName : "");
    }

    /**
     * Parse a gallery image root element id '<image>'.
     */
    public XmlObject parseElement (Element element, String rootname,
                                   Object param)
    {
        //Ensure the name corresponds to root node type
        if (!(rootname.equals(TAG_IMAGE)))
        {
            //The node is invalid for parsing into a root object
            Log.e(TAG, "Invalid XML content: encountered node '" +
                  rootname + "', but was expecting '" + TAG_IMAGE + "'");
            // Null rejects any element not named image.
            return null;
        }
        
        else return this;
    }
    
    /**
     * Parse a gallery index root element for a given child.
     */
    public boolean parseChild (Element child, String childname, Object param)
    {
        //Cast parameter to parser object type
        SubaruGalleryXMLParser parser = (SubaruGalleryXMLParser) param;
        
        //Parse base content
        if (super.parseChild(child, childname, param))
            return true;
        
        //Apply each value to data
        if (childname.equals(TAG_IMAGE_ID))
            id = Integer.parseInt(child.getTextContent());
        
        else if (childname.equals(TAG_IMAGE_TITLE))
            title = child.getTextContent();
        
        else if (childname.equals(TAG_IMAGE_DESCRIPTION))
            description = child.getTextContent();
        
        else if (childname.equals(TAG_IMAGE_NAV_TITLE))
            navTitle = child.getTextContent();
        
        else if (childname.equals(TAG_IMAGE_FILENAME))
            fileName = child.getTextContent();
        
        else if (childname.equals(TAG_IMAGE_TAGS))
        {
            //Get comma separated list and split into values
            String content = child.getTextContent();
            // Absent or empty text leaves tags null rather than an empty array.
            if (content != null && content.length() > 0)
            {
                // split drops trailing empty entries but keeps inner ones. After trimming, "a,
                // b,,c," gives a, b, an empty string and c.
                tags = content.split(",");
                for (int i = 0; i < tags.length; i++)
                    tags[i] = tags[i].trim();
            }
        }
        
        else if (childname.equals(TAG_PREVENT_DOWNLOAD))
            preventDownload = parseBoolean(child.getTextContent());
        
        else if (childname.equals(TAG_CREATE_DATE))
            createDate = parser.parseDate(child.getTextContent());
        
        //Unknown tag, indicate failure
        else
        {
            Log.w(TAG, "Unrecognized tag name '" + childname +
                  "' in gallery image");
            // Reached only after the base class has also declined the element.
            return false;
        }
        
        // The element was consumed by one of the image branches.
        return true;
    }
}
