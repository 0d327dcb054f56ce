package com.melrelix.motorsports.content.subaru;

import fi.solnotec.util.XmlObject;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * Defines a media object within the gallery system.  A base type to
 * all image and video objects within the gallery.  Defines all common
 * fields available to all concrete types.  Also contains a reference
 * to the root gallery type.
 */

public abstract class SubaruGalleryMedia extends XmlObject
{
    //The following strings represent the names of all XML tags used by the Subaru
    //gallery media XML objects
    private static final String TAG_COPYRIGHT             = "copyright";
    private static final String TAG_LICENSE               = "license";
    private static final String TAG_PHOTOGRAPHER          = "photographer";
    private static final String TAG_COPYRIGHT_DESCRIPTION = "copyrightDescription";
    /**
     * SubaruGalleryImage calls this parser first, so for images a createDate element is stored in
     * this class's createDate field.
     */
    private static final String TAG_CREATE_DATE           = "createDate";
    private static final String TAG_POST_DATE             = "postDate";
    private static final String TAG_EXPIRE_DATE           = "expireDate";
    private static final String TAG_MODIFY_DATE           = "modifyDate";
    private static final String TAG_PUBLISH_DATE          = "publishDate";
    /**
     * isPublished keeps its default of true when the element is absent.
     */
    private static final String TAG_IS_PUBLISHED          = "isPublished";
    
    //The unique identifier of the gallery image
    public int id = 0;
    
    //The user friendly title of the image, can be shown to the user
    public String title = "";
    
    //An optional description of the image
    public String description = "";
    
    //An alternative title for display in navigation screens
    public String navTitle = "";
    
    //The filename of the image.  To be used in conjunction with image
    //type to obtain the image path.
    public String fileName = "";
    
    //Tags for the image, which can be used for searching, etc.
    public String[] tags = null;
    
    //String copyright information, can be shown to the user
    public String copyright = "";
    
    //String descriptor concerning the rights to the image
    public String license = "";
    
    //The photographer of the image
    public String photographer = "";
    
    //The extended description of the copyright
    public String copyrightDescription = "";
    
    //Dates which represent various milestones in the gallery signature
    //of the image.
    public Date createDate  = null;
    /**
     * Each date stays null when its element is absent. Otherwise it holds whatever
     * parser.parseDate returns.
     */
    public Date postDate    = null;
    public Date expireDate  = null;
    public Date modifyDate  = null;
    public Date publishDate = null;
    
    //Whether or not the image is published
    public boolean isPublished = true;
    
    //A custom URI of the image, used if necessary
    public String explicitUri = "";
    
    //The root gallery object containing this media object
    protected SubaruGallery mGallery = null;
    
    //Represents common settings to all gallery images within the current system
    protected SubaruGallerySettings mSettings = null;
    
    //Represents the gallery type for this gallery media object.  May be null
    //until parsing has finished.
    protected SubaruGalleryType mType = null;
    
    /**
     * Applies the root gallery element to this media object.
     */
    public void setParent (Object parent)
    {
        // The parent must be a SubaruGallery or the cast throws ClassCastException. Without it,
        // onFinishParse cannot fill mSettings and mType.
        mGallery = (SubaruGallery) parent;
    }
    
    /**
     * Retrieves the object which serves as the cover image for the
     * current object.
     * @return The gallery image object which can be used as the current
     * media type's cover image.
     */
    public abstract SubaruGalleryImage getCoverImage ();
    
    /**
     * Gets the layer composition icon drawable for for this media object.
     * @return The resource identifier of the layer composition icon.
     */
    public abstract int getLCIcon ();
    
    /**
     * Signaled when all parsing has finished
     */
    public void onFinishParse ()
    {
        // With no gallery, mSettings and mType stay null. Image path getters then return empty
        // strings and the aspect ratio falls back to 1.
        if (mGallery != null)
        {
            //Get pointer to global settings and type objects
            mSettings = mGallery.settings;
            // Only the references are read, and only here. If the gallery later replaces settings
            // or galleryType, this object keeps the old ones until onFinishParse runs again.
            mType = mGallery.galleryType;
        }
    }
    
    /**
     * Parse a media child element.
     */
    public boolean parseChild (Element child, String childname, Object param)
    {	
        //Cast parameter to parser object type
        SubaruGalleryXMLParser parser = (SubaruGalleryXMLParser) param;
        
        //Apply tag value to correct variable
        if (childname.equals(TAG_COPYRIGHT))
            copyright = child.getTextContent();
        
        else if (childname.equals(TAG_LICENSE))
            license = child.getTextContent();
        
        else if (childname.equals(TAG_PHOTOGRAPHER))
            photographer = child.getTextContent();
        
        else if (childname.equals(TAG_COPYRIGHT_DESCRIPTION))
            copyrightDescription = child.getTextContent();
        
        else if (childname.equals(TAG_CREATE_DATE))
            createDate = parser.parseDate(child.getTextContent());
        
        else if (childname.equals(TAG_POST_DATE))
            postDate = parser.parseDate(child.getTextContent());
        
        else if (childname.equals(TAG_EXPIRE_DATE))
            expireDate = parser.parseDate(child.getTextContent());
        
        else if (childname.equals(TAG_MODIFY_DATE))
            modifyDate = parser.parseDate(child.getTextContent());
        
        else if (childname.equals(TAG_PUBLISH_DATE))
            publishDate = parser.parseDate(child.getTextContent());
        
        else if (childname.equals(TAG_IS_PUBLISHED))
            isPublished = parser.parseBoolean(child.getTextContent());
        
        //Passthrough invalid content to subclasses
        else return false;
        
        // True means the element was consumed here; false lets the subclass try it. param must be
        // a SubaruGalleryXMLParser, as the cast at the top throws otherwise.
        return true;
    }
}
