package com.melrelix.motorsports.content.subaru;

import android.util.Log;

import fi.solnotec.util.XmlObject;

import org.w3c.dom.Element;

/**
 * Defines a gallery search tag structure which is composed from multiple
 * subcomponent types.  Such subcategory groups include set, category,
 * and tags.  All variable representations are public fields.
 */

public class SubaruGallerySearchTag extends XmlObject
{
    //Logs operations to this tag
    private static final String TAG = "SubaruGallerySearchTag";
    
    //The following strings represent the names of all XML tags used by the Subaru
    //gallery search tag objects
    private static final String TAG_SEARCH_TAG            = "searchTag";
    /**
     * Each name is compared exactly with the child element name. The set, category and tag groups
     * share the same layout of ID, name, code name and path; only the tag group adds a display
     * value.
     */
    private static final String TAG_SEARCH_SET_ID         = "searchSetID";
    private static final String TAG_SEARCH_SET_NAME       = "searchSetName";
    private static final String TAG_SEARCH_SET_CODE_NAME  = "searchSetCodeName";
    private static final String TAG_SEARCH_SET_PATH       = "searchSetPath";
    private static final String TAG_SEARCH_CATEGORY_ID    = "searchCategoryID";
    private static final String TAG_SEARCH_CATEGORY_NAME  = "searchCategoryName";
    private static final String TAG_SEARCH_CATEGORY_CODE_NAME = "searchCategoryCodeName";
    private static final String TAG_SEARCH_CATEGORY_PATH  = "searchCategoryPath";
    private static final String TAG_SEARCH_TAG_ID         = "searchTagID";
    private static final String TAG_SEARCH_TAG_NAME       = "searchTagName";
    private static final String TAG_SEARCH_TAG_DISPLAY    = "searchTagDisplay";
    private static final String TAG_SEARCH_TAG_CODE_NAME  = "searchTagCodeName";
    private static final String TAG_SEARCH_TAG_PATH       = "searchTagPath";
    
    //Subcategory group used to identify a set
    public int searchSetID = 0;
    /**
     * Strings stay empty when their elements are absent.
     */
    public String searchSetName = "";
    public String searchSetCodeName = "";
    public String searchSetPath = "";
    
    //Subcategory group used to identify a category
    public int searchCategoryID = 0;
    public String searchCategoryName = "";
    public String searchCategoryCodeName = "";
    public String searchCategoryPath = "";
    
    //Subcategory group used to identify a tag
    public int searchTagID = 0;
    public String searchTagName = "";
    public String searchTagDisplay = "";
    public String searchTagCodeName = "";
    public String searchTagPath = "";
    
    /**
     * Search tags keep no reference to their parent.
     */
    public void setParent (Object parent)
    { }
    
    /**
     * Parse a gallery search tag root node '<searchTag>'.
     */
    public XmlObject parseElement (Element element, String rootname,
                                   Object param)
    {
        //Ensure the name corresponds to root node type
        if (!(rootname.equals(TAG_SEARCH_TAG)))
        {
            //The node is invalid for parsing into a root object
            Log.e(TAG, "Invalid XML content: encountered node '" +
                  rootname + "', but was expecting '" +
                  TAG_SEARCH_TAG + "'");
            // Null rejects any element not named searchTag.
            return null;
        }
        
        else return this;
    }
    
    /**
     * Parse a search tag index tag for a given child.
     */
    public boolean parseChild (Element child, String childname, Object param)
    {
        // Each element sets one field on its own, so a search tag may carry only some of its
        // groups, with missing IDs left at 0. ID elements go through Integer.parseInt and throw
        // NumberFormatException on non-numeric or empty text. A repeated element overwrites the
        // earlier value.
        if (childname.equals(TAG_SEARCH_SET_ID))
            searchSetID = Integer.parseInt(child.getTextContent());
        
        else if (childname.equals(TAG_SEARCH_SET_NAME))
            searchSetName = child.getTextContent();
        
        else if (childname.equals(TAG_SEARCH_SET_CODE_NAME))
            searchSetCodeName = child.getTextContent();
        
        else if (childname.equals(TAG_SEARCH_SET_PATH))
            searchSetPath = child.getTextContent();
        
        else if (childname.equals(TAG_SEARCH_CATEGORY_ID))
            searchCategoryID = Integer.parseInt(child.getTextContent());
        
        else if (childname.equals(TAG_SEARCH_CATEGORY_NAME))
            searchCategoryName = child.getTextContent();
        
        else if (childname.equals(TAG_SEARCH_CATEGORY_CODE_NAME))
            searchCategoryCodeName = child.getTextContent();
        
        else if (childname.equals(TAG_SEARCH_CATEGORY_PATH))
            searchCategoryPath = child.getTextContent();
        
        else if (childname.equals(TAG_SEARCH_TAG_ID))
            searchTagID = Integer.parseInt(child.getTextContent());
        
        else if (childname.equals(TAG_SEARCH_TAG_NAME))
            searchTagName = child.getTextContent();
        
        else if (childname.equals(TAG_SEARCH_TAG_DISPLAY))
            searchTagDisplay = child.getTextContent();
        
        else if (childname.equals(TAG_SEARCH_TAG_CODE_NAME))
            searchTagCodeName = child.getTextContent();
        
        else if (childname.equals(TAG_SEARCH_TAG_PATH))
            searchTagPath = child.getTextContent();
        
        //Unknown tag, indicate failure
        else
        {
            // Unknown elements are logged and leave all fields unchanged.
            Log.w(TAG, "Unrecognized tag name '" + childname +
                  "' in gallery search tag");
            return false;
        }
        
        // The element was consumed by one of the branches above.
        return true;
    }
}
