/*
 * Describes one gallery type parsed from a "galleryType" XML element. It holds the type's ID,
 * name, display text, path and pixel size, and up to six media formats (thumb, enlarge,
 * fullscreen, video and two download sizes). parseElement accepts only the "galleryType" tag.
 * parseChild fills the fields from each child, delegating each format child to
 * SubaruGalleryMediaFormat with this type passed as its parent. setParent records the owning
 * SubaruGallery.
 */
package com.melrelix.motorsports.content.subaru;

import android.util.Log;

import fi.solnotec.util.XmlObject;

import org.w3c.dom.Element;

public class SubaruGalleryType extends XmlObject
{
	private static final String TAG = "SubaruGalleryType";

	private static final String TAG_GALLERY_TYPE		= "galleryType";
	
    /**
     * Child tag names, matched case-sensitively in parseChild.
     */
    private static final String TAG_GALLERY_TYPE_ID		= "galleryTypeID";	
	private static final String TAG_GALLERY_TYPE_NAME		= "galleryTypeName";	
	private static final String TAG_GALLERY_TYPE_DISPLAY	= "galleryTypeDisplay";	
	private static final String TAG_GALLERY_TYPE_PATH		= "galleryTypePath";	
	
	private static final String TAG_IMAGE_GALLERY_SWF_PATH = "imageGallerySwfPath";
	private static final String TAG_VIDEO_GALLERY_SWF_PATH = "videoGallerySwfPath";	
	
	private static final String TAG_THUMB_FORMAT	= "thumbFormat";
	
	private static final String TAG_ENLARGE_FORMAT	= "enlargeFormat";

	private static final String TAG_FULLSCREEN_FORMAT = "fullscreenFormat";
	
	private static final String TAG_VIDEO_FORMAT	= "videoFormat";
	
	private static final String TAG_DOWNLOAD_SMALL_FORMAT= "downloadSmallFormat";
	
	private static final String TAG_DOWNLOAD_LARGE_FORMAT= "downloadLargeFormat";
	
	private static final String TAG_GALLERY_TYPE_WIDTH = "galleryTypeWidth";
	private static final String TAG_GALLERY_TYPE_HEIGHT = "galleryTypeHeight";
	
	/**
	 * These four tags are accepted but ignored, like the two swf path tags above.
	 */
	private static final String TAG_GALLERY_TYPE_SWF = "galleryTypeSwf";
    private static final String TAG_GALLERY_TYPE_OPTIONS = "galleryTypeOptions";
    private static final String TAG_GALLERY_TYPE_CSS = "galleryTypeCss";
    private static final String TAG_GALLERY_TYPE_SCRIPT = "galleryTypeScript";
    
	public int galleryTypeID = 0;
	public String galleryTypeName = "";
	public String galleryTypeDisplay = "";
	public String galleryTypePath = "";	
	/**
	 * Each format stays null when its tag is absent, so readers such as the video URI builders
	 * must check for null.
	 */
	public SubaruGalleryMediaFormat thumbFormat = null;
	public SubaruGalleryMediaFormat enlargeFormat = null;	
	public SubaruGalleryMediaFormat fullscreenFormat = null;	
	public SubaruGalleryMediaFormat videoFormat = null;
	public SubaruGalleryMediaFormat downloadSmallFormat = null;	
	public SubaruGalleryMediaFormat downloadLargeFormat = null;
	/**
	 * Width and height stay 0 unless the XML supplies them.
	 */
	public int galleryTypeWidth = 0;
	public int galleryTypeHeight = 0;
	
	protected SubaruGallery  mGallery;
	
	
	@Override
	public void setParent(Object parent)
	{
		// The parent must be a SubaruGallery or this cast throws ClassCastException.
		mGallery = (SubaruGallery)parent;

	}

	@Override
	public boolean parseChild(Element element, String rootname, Object param) {
		  // Integer.parseInt throws NumberFormatException for non-numeric or blank text, and
		  // nothing here catches it. The same applies to the width and height tags below.
		  if( rootname.equals(TAG_GALLERY_TYPE_ID) ){
	            this.galleryTypeID = Integer.parseInt( element.getTextContent() );
	        }
	        else if( rootname.equals(TAG_GALLERY_TYPE_NAME) ){
	            this.galleryTypeName = element.getTextContent();
	        }
	        else if( rootname.equals(TAG_GALLERY_TYPE_DISPLAY) ){
	            this.galleryTypeDisplay = element.getTextContent();
	        }
	        else if( rootname.equals(TAG_GALLERY_TYPE_PATH) ){
	            this.galleryTypePath = element.getTextContent();
	        }
	        // not used:
	        else if( rootname.equals(TAG_IMAGE_GALLERY_SWF_PATH) ){
	        }
	        else if( rootname.equals(TAG_VIDEO_GALLERY_SWF_PATH) ){
	        }
	        // collect sub-resources; need to match tag names case-sensitively:
	        else if( rootname.equals(TAG_THUMB_FORMAT) ){
	            // The format element is parsed by SubaruGalleryMediaFormat with this type as the
	            // parent argument, and only the single object returned by parseChildListFirst is
	            // kept.
	            this.thumbFormat = parseChildListFirst(element,SubaruGalleryMediaFormat.class,this,param);
	        }
	        else if( rootname.equals(TAG_ENLARGE_FORMAT) ){
	            this.enlargeFormat = parseChildListFirst(element,SubaruGalleryMediaFormat.class,this,param);
	        }
	        else if( rootname.equals(TAG_FULLSCREEN_FORMAT) ){
	            this.fullscreenFormat = parseChildListFirst(element,SubaruGalleryMediaFormat.class,this,param);
	        }
	        else if( rootname.equals(TAG_VIDEO_FORMAT) ){
	            this.videoFormat = parseChildListFirst(element,SubaruGalleryMediaFormat.class,this,param);
	        }
	        else if( rootname.equals(TAG_DOWNLOAD_SMALL_FORMAT) ){
	            this.downloadSmallFormat = parseChildListFirst(element,SubaruGalleryMediaFormat.class,this,param);
	        }
	        else if( rootname.equals(TAG_DOWNLOAD_LARGE_FORMAT) ){
	            this.downloadLargeFormat = parseChildListFirst(element,SubaruGalleryMediaFormat.class,this,param);
	        }
	        else if( rootname.equals(TAG_GALLERY_TYPE_WIDTH) ){
	            this.galleryTypeWidth = Integer.parseInt( element.getTextContent() );
	        }
	        else if( rootname.equals(TAG_GALLERY_TYPE_HEIGHT) ){
	            this.galleryTypeHeight = Integer.parseInt( element.getTextContent() );
	        }
	        // not used:
	        else if( rootname.equals(TAG_GALLERY_TYPE_SWF) ) {
	        }
	        else if( rootname.equals(TAG_GALLERY_TYPE_OPTIONS) ) {
	        }
	        else if( rootname.equals(TAG_GALLERY_TYPE_CSS) ) {
	        }
	        else if( rootname.equals(TAG_GALLERY_TYPE_SCRIPT) ) {
	        } else {
	            // Tags outside the list are logged as a warning and reported with false. The empty
	            // branches above still count as handled and return true.
	            Log.w(TAG, "Unrecognized tag name '" + rootname + "' in gallery type");
	            return false;
	        }
		return true;
	}

	@Override
	public XmlObject parseElement(Element root,String name, Object param)
	{
		 	// Any root tag other than "galleryType" is logged and yields null.
		 	if( name.equals(TAG_GALLERY_TYPE) ) {
	            return this;
	        }
	        Log.e(TAG, "Invalid XML content: encountered node '" + name +
	                "', but was expecting '" + TAG_GALLERY_TYPE + "'");
	        return null;
	}

}
