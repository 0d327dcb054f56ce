package com.melrelix.motorsports.content.subaru;

import android.util.Log;

import fi.solnotec.util.XmlObject;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Defines attributes of a gallery catalog which is part of a gallery.  The
 * catalog defines a collection of media (images and videos) that are part of
 * a gallery, along with other attributes such as display name and
 * description.  The catalog contains a (possibly empty) list of gallery media
 * objects.
 */

public class SubaruGalleryCatalog extends XmlObject
{
    //Logs operations to this tag
    private static final String TAG = "SubaruGalleryCatalog";
    
    //The following strings represent the names of all XML tags used by the Subaru
    //gallery catalogs XML root objects
    private static final String TAG_CATALOG             = "catalog";
    /**
     * These names must match the XML element names exactly, since parseChild compares them with
     * equals. Case and spelling matter.
     */
    private static final String TAG_CATALOG_ID          = "catalogID";
    private static final String TAG_CATALOG_TYPE_NAME   = "catalogTypeName";
    private static final String TAG_CATALOG_NAME        = "catalogName";
    private static final String TAG_CATALOG_DESCRIPTION = "catalogDescription";
    private static final String TAG_CATALOG_TAG         = "catalogTag";
    private static final String TAG_MEDIA               = "media";
    private static final String TAG_IMAGE               = "image";
    private static final String TAG_VIDEO               = "video";
    
    //The unique identifier of the catalog
    public String catalogID = "";
    
    //The display name for the gallery type
    public String catalogTypeName = "";
    
    //The display name of the catalog
    public String catalogName = "";
    
    //An indepth description of the catalog
    public String catalogDescription = "";
    
    //Optional tag value of the catalog
    public String catalogTag = "";
    
    //Media available to the catalog (Videos and Images)
    public SubaruGalleryMedia[]  media = null;
    
    //Image data available to the catalog
    public SubaruGalleryImage[]  images = null;
    
    //Video data avaialble to the catalog
    public SubaruGalleryVideo[]  videos = null;
    
    //The gallery associated with this catalog type
    private SubaruGallery mGallery = null;
    
    /**
     * Applies the root gallery element to all catalogs
     */
    public void setParent (Object parent)
    {
        // The parent must be a SubaruGallery or this cast throws ClassCastException. It has to be
        // set before the media element is parsed, because mGallery is handed to each image and
        // video as their parent.
        mGallery = (SubaruGallery) parent;
    }
    
    /**
     * Signaled when all parsing has finished
     */
    public void onFinishParse ()
    {
        //Call onFinishParse for each media object
        if (media != null)
        {
            // The images and videos arrays hold the same instances as media, so one pass over
            // media finishes every object exactly once. Each media object copies the gallery
            // settings and type here, and its path getters depend on them.
            for (SubaruGalleryMedia med: media)
                med.onFinishParse();
        }
    }
    
    /**
     * Gets the number of images within the catalog.
     * @return The number of image instances available.
     */
    public int getImageCount ()
    {
        // The arrays are only assigned when their list is non-empty. An empty media element leaves
        // them as they were (null by default), and null counts as zero.
        return images == null ? 0 : images.length;
    }
    
    /**
     * Gets the number of videos within the catalog.
     * @return The number of video instances available.
     */
    public int getVideoCount ()
    {
        return videos == null ? 0 : videos.length;
    }
    
    /**
     * Gets the current number of media objects (Images and Videos).
     * @return The current media count
     */
    public int getMediaCount ()
    {
        // Every parsed object goes into media and into exactly one of images or videos, so this
        // sum matches media.length. Example: 3 images and 2 videos give 5.
        return getImageCount() + getVideoCount();
    }
    
    /**
     * Gets the cover image object for a specified media object.  The
     * underlying cover image data is provided based on the given
     * media index, regardless of video or image status.
     * @param mediaIndex The index of the media object to return a cover
     * image object from.
     * @return The cover image object from the given media object, or
     * null if no such image exists.
     */
    public SubaruGalleryImage getCoverImage (int mediaIndex)
    {
        //Get media object from index
        SubaruGalleryMedia obj  = getMedia(mediaIndex);
        // Stays null when the index is out of range or a video carries no cover image data.
        SubaruGalleryImage img  = null;
        
        //Determine if media is image or video
        if (obj instanceof SubaruGalleryImage)
            img = (SubaruGalleryImage) obj;
        
        //If the object is a video, use its cover image data
        else if (obj instanceof SubaruGalleryVideo)
            img = ((SubaruGalleryVideo)obj).coverImageData;
        
        return img;
    }
    
    /**
     * Gets a media object from the catalog at the specified index.
     * @param mediaIndex The index to retrieve a media object from.
     * @return The media object at the given index, or null if no
     * such object exists.
     */
    public SubaruGalleryMedia getMedia (int mediaIndex)
    {
        // Media indices follow document order across both kinds, so they differ from image and
        // video indices. Example: image, video, image puts the second image at media index 2 but
        // image index 1.
        return (media != null && mediaIndex >= 0 &&
                 mediaIndex < media.length ? media[mediaIndex] : null);
    }
    
    /**
     * Gets an image object from the catalog at the specified index.
     * @param imageIndex The index to retrieve an image object from.
     * @return The image object at the given index, or null if no
     * such object exists.
     */
    public SubaruGalleryImage getImage (int imageIndex)
    {
        return (images != null && imageIndex >= 0 && imageIndex < images.length ?
                images[imageIndex] : null);
    }
    
    /**
     * Gets a video object from the catalog at the specified index.
     * @param videoIndex The index to retrieve a video object from.
     * @return The video object at the given index, or null if no
     * such object exists.
     */
    public SubaruGalleryVideo getVideo (int videoIndex)
    {
        return (videos != null && videoIndex >= 0 && videoIndex < videos.length ?
                videos[videoIndex] : null);
    }
    
    /**
     * Parse a root element id '<catalog>'.
     */
    public XmlObject parseElement (Element element, String rootname,
                                   Object param)
    {
        //Ensure the name corresponds to root node type
        if (!(rootname.equals(TAG_CATALOG)))
        {
            //The node is invalid for parsing into a root object
            Log.e(TAG, "Invalid XML content: encountered node '" +
                  rootname + "', but was expecting '" +
                  TAG_CATALOG + "'");
            // Null rejects the element; only a catalog root is parsed into this object.
            return null;
        }
        
        else return this;
    }
    
    /**
     * Parse a gallery index root element  for a given child.
     */
    public boolean parseChild (Element child, String childname, Object param)
    {
        //Apply each value to data
        if (childname.equals(TAG_CATALOG_ID))
            catalogID = child.getTextContent();
        
        else if (childname.equals(TAG_CATALOG_TYPE_NAME))
            catalogTypeName = child.getTextContent();
        
        else if (childname.equals(TAG_CATALOG_NAME))
            catalogName = child.getTextContent();
        
        else if (childname.equals(TAG_CATALOG_DESCRIPTION))
            catalogDescription = child.getTextContent();
        
        else if (childname.equals(TAG_CATALOG_TAG))
            catalogTag = child.getTextContent();
        
        //Parse all available media objects (Videos and Images)
        else if (childname.equals(TAG_MEDIA))
        {
            //List of all media objects in the catalog
            ArrayList<SubaruGalleryMedia> medialist =
                new ArrayList<SubaruGalleryMedia>();
            
            //List of all image objects in the catalog
            ArrayList<SubaruGalleryImage> imagelist =
                new ArrayList<SubaruGalleryImage>();
            
            //List of all video objects in the catalog
            ArrayList<SubaruGalleryVideo> videolist =
                new ArrayList<SubaruGalleryVideo>();
            
            //Iterate through all gallery catalog media elements
            NodeList childchildren = child.getChildNodes();
            
            // Children keep their document order in all three lists. param is passed on unchanged,
            // and the media parser casts it to SubaruGalleryXMLParser, so it must be that type
            // here.
            for (int n=0; n<childchildren.getLength(); n++)
            {
                //Get child node of catalog, ignore non-elements
                Node childchildnode = childchildren.item(n);
                // Whitespace text, comments and other non-element nodes between entries are
                // skipped. Elements other than image or video are skipped too, without a warning.
                if (childchildnode.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                
                //Determine if current node is a gallery image
                if (childchildnode.getNodeName().equals(TAG_IMAGE))
                {
                    //Parse new image object from node
                    SubaruGalleryImage img = SubaruGalleryImage.parseChildObject(
                           (Element) childchildnode, SubaruGalleryImage.class,
                            mGallery, param);
                    
                    //Add object to list
                    if (img != null)
                    {
                        // A null result means the image was rejected. It is left out of both lists
                        // so the counts stay consistent.
                        medialist.add(img);
                        imagelist.add(img);
                    }
                }
                
                //Determine if current node is a gallery video
                else if (childchildnode.getNodeName().equals(TAG_VIDEO))
                {
                    //Parse new video object from node
                    SubaruGalleryVideo vid = SubaruGalleryVideo.parseChildObject(
                           (Element) childchildnode, SubaruGalleryVideo.class,
                            mGallery, param);
                    
                    //Add object to list
                    if (vid != null)
                    {
                        // Same rule for videos: added to media and videos together or not at all.
                        medialist.add(vid);
                        videolist.add(vid);
                    }
                }
            }
            
            //Convert list into array
            if (medialist.size() > 0)
                media = medialist.toArray(new SubaruGalleryMedia[medialist.size()]);
            
            //Convert image list into array
            if (imagelist.size() > 0)
                images = imagelist.toArray(new SubaruGalleryImage[imagelist.size()]);
            
            //Convert video list into array
            if (videolist.size() > 0)
                videos = videolist.toArray(new SubaruGalleryVideo[videolist.size()]);
            
            //Indicate success
            return true;
        }
        
        //Unknown tag
        else
        {
            // Unknown elements are logged and reported by returning false, and the catalog fields
            // are left unchanged.
            Log.w(TAG, "Unrecognized tag name '" + childname +
                  "' in gallery catalog");
            return false;
        }
        
        // Reached only by the five scalar tags; the media branch returns on its own.
        return true;
    }
}
