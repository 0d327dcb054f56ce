/*
 * Builds a gallery of pictures and videos from a <gallery> XML element. parseElement accepts only
 * that tag name and returns this object, and parseChild then handles one child element at a time,
 * copying text values into the matching public field or handing nested elements to the XmlObject
 * helpers, with the parser passed along as the shared parameter. onFinishParse later forwards the
 * same call to every nested object that was filled in. The media accessors read by index through
 * the catalog and return null when no catalog was parsed.
 */
package com.melrelix.motorsports.content.subaru;

import android.util.Log;

import fi.solnotec.util.XmlObject;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Class SubaruGallery consists of a series of pictures and/or videos.
 */
public class SubaruGallery extends XmlObject {
	private static final String TAG = "SubaruGallery";

	//XML Tags
	private static final String TAG_GALLERY = "gallery";
	/**
	 * Child element names are compared with equals in parseChild, so they are case-sensitive; an
	 * element whose name differs leaves its field at the default and only logs a warning.
	 */
	private static final String TAG_GALLERY_ID = "galleryID";
	private static final String TAG_GALLERY_NAME = "galleryName";
	private static final String TAG_GALLERY_NAV_TITLE = "galleryNavTitle";
	private static final String TAG_GALLERY_DESCRIPTION = "galleryDescription";
	private static final String TAG_GALLERY_XML_PATH = "galleryXmlPath";
	private static final String TAG_GALLERY_TYPE_DATA = "galleryTypeData";
	private static final String TAG_GALLERY_CATALOG_TYPE_NAME = "galleryCatalogTypeName";
	private static final String TAG_GALLERY_COLOR = "galleryColor";
	private static final String TAG_AUTO_PLAY = "autoPlay";
	private static final String TAG_AUTO_CYCLE = "autoCycle";
	private static final String TAG_AUTO_CYCLE_DELAY = "autoCycleDelay";
	private static final String TAG_ENABLE_EMBED = "enableEmbed";
	private static final String TAG_ENABLE_SHARING = "enableSharing";
	private static final String TAG_INCLUDE_IN_RELATED = "includeInRelated";
	private static final String TAG_MEDIA_COUNT = "mediaCount";
	private static final String TAG_IMAGE_COUNT = "imageCount";
	private static final String TAG_VIDEO_COUNT = "videoCount";
	private static final String TAG_COVER_IMAGE_DATA = "coverImageData";
	private static final String TAG_VIDEO_LOOP = "videoLoop";
	private static final String TAG_CATALOGS = "catalogs";
	private static final String TAG_SEARCH_TAGS = "searchTags";
	private static final String TAG_USING_RELATED_TAGS = "usingRelatedTags";
	private static final String TAG_RELATED_TAGS = "relatedTags";
	private static final String TAG_POST_DATE = "postDate";
	private static final String TAG_RELATED_GALLERIES = "relatedGalleries";
	private static final String TAG_SETTINGS = "settings";

	/**
	 * A field keeps its default (0, empty string, false or null) when its element is absent, so
	 * callers must null-check the object and array fields.
	 */
	public int galleryID = 0;
	public String galleryName = "";
	public String galleryNavTitle = "";
	public String galleryDescription = "";
	public String galleryXmlPath = "";
	public SubaruGalleryType galleryType = null;
	public String galleryCatalogTypeName = "";
	public String galleryColor = "";
	public boolean autoPlay = false;
	public boolean autoCycle = false;
	public int autoCycleDelay = 0;
	public boolean enableEmbed = false;
	public boolean enableSharing = false;
	public boolean includeInRelated = false;
	public boolean videoLoop = false;
	/**
	 * The three counts are taken as written in the XML and are never checked against what the
	 * catalog actually holds.
	 */
	public int mediaCount = 0;
	public int imageCount = 0;
	public int videoCount = 0;
	public SubaruGalleryImage coverImageData = null;
	public SubaruGalleryCatalog catalog = null;
	public SubaruGallerySearchTag[] searchTags = null;
	public SubaruGallerySearchTag[] relatedTags = null;
	/**
	 * Set only from a usingRelatedTags element nested inside relatedGalleries; a direct child of
	 * that name is not matched in parseChild and falls through to the unrecognized-tag warning.
	 */
	public boolean usingRelatedTags = false; 
	public Date postDate = null;
	public SubaruGalleryRelatedGallery[] relatedGalleries = null;
	public SubaruGallerySettings settings = null;

	/**
	 * The parent argument is ignored, so a gallery keeps no back reference to its list.
	 */
	@Override
	public void setParent(Object parent) {
	}

	/**
	 * Each null check stands for an element that never appeared in the XML, because those fields
	 * start as null and are assigned only in parseChild.
	 */
	@Override
	public void onFinishParse() {
		if (settings != null)
			settings.onFinishParse();
		if (galleryType != null)
			galleryType.onFinishParse();
		if (coverImageData != null)
			coverImageData.onFinishParse();
		if (catalog != null)
			catalog.onFinishParse();
		if (searchTags != null)
			for (SubaruGallerySearchTag searchtag : searchTags)
				searchtag.onFinishParse();
		if (relatedTags != null)
			for (SubaruGallerySearchTag relatedtag : relatedTags)
				relatedtag.onFinishParse();

		// relatedGalleries is non-null only when at least one relatedGallery entry was parsed, so
		// a null array means none rather than an empty one.
		if (relatedGalleries != null)
			for (SubaruGalleryRelatedGallery relatedgal : relatedGalleries)
				relatedgal.onFinishParse();

	}

	// Gets media for specified index (may be any combination of image and video)
	public SubaruGalleryMedia getMedia(int mediaIndex) {
		if (catalog == null)
			return null;

		return catalog.getMedia(mediaIndex);
	}

	// Gets image for specified index
	public SubaruGalleryImage getImage(int imageIndex) {
		if (catalog == null)
			return null;

		return catalog.getImage(imageIndex);
	}

	// Gets video for specified index
	public SubaruGalleryVideo getVideo(int videoIndex) {
		if (catalog == null)
			return null;

		return catalog.getVideo(videoIndex);
	}

	// Gets the first video cover image
	public SubaruGalleryImage getFirstVideoCoverImage() {
		// Returns null both when there is no catalog and when the catalog has no video at index 0,
		// since the result of getVideo is checked before its cover image is read.
		SubaruGalleryImage img = null;
		if (catalog != null) {
			SubaruGalleryVideo video = catalog.getVideo(0);
			if (video != null) {
				img = video.getCoverImage();
			}
		}
		return img;
	}
	
	public SubaruGalleryImage getFirstImage() {
		// The image count is checked before asking for index 0, so an empty catalog gives null
		// here.
		if (catalog != null && catalog.getImageCount() > 0)
			return catalog.getImage(0);
		else
			return null;
	}

	/**
	 * The third argument is not used here; only the tag name decides whether this object accepts
	 * the element.
	 */
	@Override
	public XmlObject parseElement(Element node, String tagname,
			Object parentobj_us_gallery_list) {
		// <gallery> tag; check name

		if (!tagname.equals(TAG_GALLERY)) { // if tag name does not match <gallery> 
			Log.e(TAG, "Invalid XML content: encountered node '" + tagname +
					"', but was expecting '" + TAG_GALLERY);
			return null;
		}

		return this;
	}

	@Override
	public boolean parseChild(Element child, String tagname, Object param) {
		// The cast has no type check, so any other parameter type throws ClassCastException on the
		// first child; the same parser is passed on to every nested parse and supplies parseDate.
		SubaruGalleryXMLParser parentobj_us_gallery_list = (SubaruGalleryXMLParser) param;
		if (tagname.equals(TAG_GALLERY_ID)) {
			// Integer.parseInt throws NumberFormatException on text that is not a plain integer,
			// for example " 12" with a leading space or an empty element, and this method does not
			// catch it.
			this.galleryID = Integer.parseInt(child.getTextContent());
		} else if (tagname.equals(TAG_GALLERY_NAME)) {
			this.galleryName = child.getTextContent();
		} else if (tagname.equals(TAG_GALLERY_NAV_TITLE)) {
			this.galleryNavTitle = child.getTextContent();
		} else if (tagname.equals(TAG_GALLERY_DESCRIPTION)) {
			this.galleryDescription = child.getTextContent();
		} else if (tagname.equals(TAG_GALLERY_XML_PATH)) {
			this.galleryXmlPath = child.getTextContent();
		} else if (tagname.equals(TAG_GALLERY_TYPE_DATA)) {
			// Only the first object of the child list is kept, so the later entries under
			// galleryTypeData are ignored.
			this.galleryType = this.parseChildListFirst(child, SubaruGalleryType.class, this, parentobj_us_gallery_list);
		} else if (tagname.equals(TAG_GALLERY_CATALOG_TYPE_NAME)) {
			this.galleryCatalogTypeName = child.getTextContent();
		} else if (tagname.equals(TAG_GALLERY_COLOR)) {
			this.galleryColor = child.getTextContent();
		} else if (tagname.equals(TAG_AUTO_PLAY)) {
			this.autoPlay =  this.parseBoolean(child.getTextContent());
		} else if (tagname.equals(TAG_AUTO_CYCLE)) {
			this.autoCycle = this.parseBoolean(child.getTextContent());
		} else if (tagname.equals(TAG_AUTO_CYCLE_DELAY)) {
			this.autoCycleDelay = Integer.parseInt(child.getTextContent());
		} else if (tagname.equals(TAG_ENABLE_EMBED)) {
			this.enableEmbed = this.parseBoolean(child.getTextContent());
		} else if (tagname.equals(TAG_ENABLE_SHARING)) {
			this.enableSharing = this.parseBoolean(child.getTextContent());
		} else if (tagname.equals(TAG_INCLUDE_IN_RELATED)) {
			this.includeInRelated = this.parseBoolean(child.getTextContent());
		} else if (tagname.equals(TAG_VIDEO_LOOP)) {
			this.videoLoop = this.parseBoolean(child.getTextContent());
		} else if (tagname.equals(TAG_MEDIA_COUNT)) {
			this.mediaCount = Integer.parseInt(child.getTextContent());
		} else if (tagname.equals(TAG_IMAGE_COUNT)) {
			this.imageCount = Integer.parseInt(child.getTextContent());
		} else if (tagname.equals(TAG_VIDEO_COUNT)) {
			this.videoCount = Integer.parseInt(child.getTextContent());
		} else if (tagname.equals(TAG_COVER_IMAGE_DATA)) {
			this.coverImageData = this.parseChildListFirst(child, SubaruGalleryImage.class, this, parentobj_us_gallery_list);
		} else if (tagname.equals(TAG_CATALOGS)) {
			this.catalog = this.parseChildListFirst(child, SubaruGalleryCatalog.class, this, parentobj_us_gallery_list);
		} else if (tagname.equals(TAG_SEARCH_TAGS)) {
			this.searchTags = this.parseChildList(child, SubaruGallerySearchTag.class, this, parentobj_us_gallery_list);
		} else if (tagname.equals(TAG_RELATED_TAGS)) {
			this.relatedTags = this.parseChildList(child, SubaruGallerySearchTag.class, this, parentobj_us_gallery_list);
		} else if (tagname.equals(TAG_POST_DATE)) {
			// The date format is decided by the parser's parseDate, not by this class.
			this.postDate = parentobj_us_gallery_list.parseDate(child.getTextContent());
		} else if (tagname.equals(TAG_RELATED_GALLERIES)) {

			// <relatedGalleries> holds <relatedGallery> entries and a <usingRelatedTags> flag
			ArrayList<SubaruGalleryRelatedGallery> list = new ArrayList<SubaruGalleryRelatedGallery>();
			// Walks the direct children by hand, skipping text and comment nodes, so both entry
			// kinds can be told apart inside one container element.
			NodeList children = child.getChildNodes();
			for (int i = 0; i < children.getLength(); ++i) {
				Node childnode = children.item(i);
				if (childnode.getNodeType() != Node.ELEMENT_NODE)
					continue;
				else if (((Element)childnode).getNodeName().equals("relatedGallery")) {
					// The child parameter is reused to point at the entry; nothing after the loop
					// reads the original element again.
					child = (Element)childnode;
					// Entries that return null are dropped, so one bad relatedGallery does not
					// leave a hole in the array.
					SubaruGalleryRelatedGallery gal = this.parseChildObject(child, SubaruGalleryRelatedGallery.class, this, parentobj_us_gallery_list);
					if (gal != null)
						list.add(gal);
				} else if (((Element)childnode).getNodeName().equals("usingRelatedTags")) {
					this.usingRelatedTags = this.parseBoolean(((Element)childnode).getTextContent());
				}
			}
			if (list.size() > 0)
				this.relatedGalleries = (SubaruGalleryRelatedGallery[])list.toArray(new SubaruGalleryRelatedGallery[list.size()]);
			
		} else if (tagname.equals(TAG_SETTINGS)) {
			this.settings = this.parseChildObject(child, SubaruGallerySettings.class, this, parentobj_us_gallery_list);
		} else {
			// Unknown elements are only logged and parsing goes on with the next child.
			Log.w(TAG, "Unrecognized tag name '" + tagname + "' in gallery");
		}

		// The result is always true, including for unrecognized tags, so the caller cannot use it
		// to detect a skipped element.
		return true;
	}
}
