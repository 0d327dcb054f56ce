/*
 * Represents one video item in a gallery, built from a "video" XML element on top of the shared
 * media fields of SubaruGalleryMedia. parseChild first offers each child to the base class and
 * only then handles video-specific tags: IDs, titles, file names per container, comma-separated
 * tags, queue number and an embedded cover image. After parsing, the getters build server URIs and
 * paths from the inherited mSettings and mType objects. They return an empty string whenever a
 * needed piece is missing.
 */
package com.melrelix.motorsports.content.subaru;

import android.util.Log;

import com.melrelix.motorsports.R;

import fi.solnotec.util.XmlObject;

import org.w3c.dom.Element;

public class SubaruGalleryVideo extends SubaruGalleryMedia
{
	private static final String TAG = "SubaruGalleryVideo";
	
	private static final String TAG_VIDEO		= "video";
	
	private static final String TAG_VIDEO_ID	= "videoID";	
	private static final String TAG_VIDEO_TITLE		= "videoTitle";	
	private static final String TAG_VIDEO_DESCRIPTION = "videoDescription";
	private static final String TAG_VIDEO_NAV_TITLE	= "videoNavTitle";	
	private static final String TAG_VIDEO_FILENAME	= "videoFileName";	
	private static final String TAG_VIDEO_FLVNAME = "videoFlvName";
	private static final String TAG_VIDEO_MP4NAME = "videoMp4Name";
	private static final String TAG_VIDEO_WEBMNAME = "videoWebmName";
	private static final String TAG_VIDEO_TAGS	= "videoTags";
	private static final String TAG_IN_QUEUE = "inQueue";
	
	private static final String TAG_COVER_IMAGE_DATA	= "coverImageData";	

	/**
	 * Alternative file names for the same video in other containers. Each is empty unless its tag
	 * appears in the XML.
	 */
	public String videoFlvName = "";
	public String videoMp4Name = "";
	public String videoWebmName = "";
	public int inQueue;
	
	/**
	 * Stays null if the XML has no coverImageData child, so getCoverImage can return null.
	 */
	public SubaruGalleryImage coverImageData;
	

	@Override
	public SubaruGalleryImage getCoverImage() {
		return coverImageData;
	}
	
	@Override
	public void onFinishParse(){
	    // The base class finishes first, then the cover image is given its own finishing step,
	    // because it is parsed as a separate object.
	    super.onFinishParse();
	    if( null != coverImageData ) coverImageData.onFinishParse();
	    
	}
	
	@Override
	public int getLCIcon(){
	    return R.drawable.media_type_video;
	}
	// Return the complete path to the .mov video on the server,
    // including the host specified in the server settings..
    public String getDeclaredMovVideoURI(){
        // Returns "" if the settings, the stream HTTP URL, the type, its video format or the file
        // name is missing.
        if( mSettings == null || mSettings.streamHttpUrl == null || mSettings.streamHttpUrl.length() == 0
            || mType == null || mType.videoFormat == null
            || this.fileName == null || this.fileName.length() == 0 ) {
            return "";
        }
        // Builds host + format directory + "/" + file name, with no separator after the host. A
        // streamHttpUrl of "s/", a formatDirectory of "mov" and a fileName of "a.mov" give
        // "s/mov/a.mov".
        return mSettings.streamHttpUrl
            + mType.videoFormat.formatDirectory
            + "/"
            + this.fileName;
    }
    /**
     * Same build as the .mov URI, but with the FLV file name.
     */
    public String getDeclaredFlvVideoURI(){
        if( mSettings == null || mSettings.streamHttpUrl == null || mSettings.streamHttpUrl.length() == 0
            || mType == null || mType.videoFormat == null
            || this.videoFlvName == null || this.videoFlvName.length() == 0 ) {
            return "";
        }
        return mSettings.streamHttpUrl
            + mType.videoFormat.formatDirectory
            + "/"
            + this.videoFlvName;
    }

    /**
     * Same build as the .mov URI, but with the MP4 file name.
     */
    public String getDeclaredMp4VideoURI(){
        if( mSettings == null || mSettings.streamHttpUrl == null || mSettings.streamHttpUrl.length() == 0
            || mType == null || mType.videoFormat == null
            || this.videoMp4Name == null || this.videoMp4Name.length() == 0 ) {
            return "";
        }
        return mSettings.streamHttpUrl
            + mType.videoFormat.formatDirectory
            + "/"
            + this.videoMp4Name;
    }

    /**
     * Same build as the .mov URI, but with the WebM file name.
     */
    public String getDeclaredWebmVideoURI(){
        if( mSettings == null || mSettings.streamHttpUrl == null || mSettings.streamHttpUrl.length() == 0
            || mType == null || mType.videoFormat == null
            || this.videoWebmName == null || this.videoWebmName.length() == 0 ) {
            return "";
        }
        return mSettings.streamHttpUrl
            + mType.videoFormat.formatDirectory
            + "/"
            + this.videoWebmName;
    }

	@Override
	public XmlObject parseElement(Element element,String rootname, Object param)
	{
		  // Any root tag other than "video" is logged and yields null.
		  if(rootname.equals(TAG_VIDEO)){
	            return this;
	        }
	        
	        Log.e(TAG, "Invalid XML content: encountered node '" + rootname +
	               "', but was expecting '" + TAG_VIDEO + "'");
	        return null;
	}
	
	/**
	 * Builds a path under the gallery asset path instead of the streaming host. It returns "" if
	 * the settings, the type, its video format or the MP4 name is missing.
	 */
	public String getMp4VideoPath(){
	     if( null == mSettings || null == mType || null == mType.videoFormat
	             || null == videoMp4Name || videoMp4Name.length() == 0 ) return "";

	        // A null asset path falls back to a leading "/". A formatDirectory of "mp4" and a name
	        // of "a.mp4" then give "/mp4/a.mp4".
	        if( null != mSettings.galleryAssetPath )
	            return mSettings.galleryAssetPath
	                + mType.videoFormat.formatDirectory
	                + "/"
	                + videoMp4Name;
	        else
	            return "/"
	                + mType.videoFormat.formatDirectory
	                + "/"
	                + videoMp4Name;
	}

	@Override
	public boolean parseChild(Element element, String rootname, Object param) {
		  boolean result = false;

	        // The base class gets the first chance at every child, so shared media tags are
	        // handled there and only the rest reach the checks below.
	        if( super.parseChild(element, rootname, param) ) {
	        	result = true;
	        } else {

	            // Assumes the tag is handled and clears the flag only in the final
	            // unrecognised-tag branch.
	            result = true;
	            if( rootname.equals(TAG_VIDEO_ID) ) {
	                // Non-numeric text throws NumberFormatException here and for inQueue below.
	                this.id = Integer.parseInt( element.getTextContent() );
	            }
	            else if( rootname.equals(TAG_VIDEO_TITLE) ){
	                this.title = element.getTextContent();
	            }
	            else if( rootname.equals(TAG_VIDEO_DESCRIPTION) ){
	                this.description = element.getTextContent();
	            }
	            else if( rootname.equals(TAG_VIDEO_NAV_TITLE) ){
	                this.navTitle = element.getTextContent();
	            }
	            else if( rootname.equals(TAG_VIDEO_FILENAME) ){
	                this.fileName = element.getTextContent();
	            }
	            else if( rootname.equals(TAG_VIDEO_FLVNAME) ){
	                this.videoFlvName = element.getTextContent();
	            }
	            else if( rootname.equals(TAG_VIDEO_MP4NAME) ){
	                this.videoMp4Name = element.getTextContent();
	            }
	            else if( rootname.equals(TAG_VIDEO_WEBMNAME) ){
	                this.videoWebmName = element.getTextContent();
	            }
	            else if( rootname.equals(TAG_VIDEO_TAGS) ){
	                String tagString = element.getTextContent();
	                // Empty text leaves the existing tags untouched. Otherwise "a, b ,c" becomes
	                // ["a", "b", "c"] after splitting on commas and trimming each entry.
	                if( tagString != null && tagString.length() > 0 )
	                {
	                    this.tags = tagString.split(",");
	                    for( int i = 0; i < this.tags.length; i++ )
	                        this.tags[i] = this.tags[i].trim();
	                }
	            }
	            else if( rootname.equals(TAG_IN_QUEUE) ){
	                this.inQueue = Integer.parseInt(element.getTextContent());
	            }
	            else if( rootname.equals(TAG_COVER_IMAGE_DATA) ){
	                // The cover image is parsed with the owning gallery as its parent, not this
	                // video.
	                this.coverImageData = parseChildListFirst(element,SubaruGalleryImage.class,mGallery,param);
	            }
	            else {
	                Log.w(TAG, "Unrecognized tag name '" + rootname + "' in gallery video");
	                result = false;
	            }
	        }
		return result;
	}

}
