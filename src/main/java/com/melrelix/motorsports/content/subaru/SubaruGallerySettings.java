package com.melrelix.motorsports.content.subaru;

import android.util.Log;

import fi.solnotec.util.XmlObject;

import org.w3c.dom.Element;

/**
 * Fields keep their empty or false defaults when the XML lacks the matching child, so callers can
 * test length instead of null.
 */
public class SubaruGallerySettings extends XmlObject
{
	private static final String TAG = "SubaruGallerySettings";

	private static final String TAG_SETTINGS	= "settings";

	/**
	 * These two tags are recognised but their values are dropped, so they do not trigger the
	 * unrecognised-tag warning.
	 */
	private static final String TAG_GALLERY_ASSET_PATH	= "galleryAssetPath";	
	private static final String TAG_GALLERY_ELEMENTS_PATH = "galleryElementsPath";
	private static final String TAG_IMAGE_GALLERY_SWF_PATH = "imageGallerySwfPath";
	private static final String TAG_VIDEO_GALLERY_SWF_PATH = "videoGallerySwfPath";

	private static final String TAG_LIVE_SITE_URL	= "liveSiteUrl";	
	private static final String TAG_USE_STREAMING	= "useStreaming";	
	private static final String TAG_STREAM_RTMP_URL	= "streamRtmpUrl";	
	private static final String TAG_STREAM_HTTP_URL	= "streamHttpUrl";	
	
	

	public String galleryAssetPath = "";
	public String galleryElementsPath = "";

	public String liveSiteUrl = "";
	public boolean useStreaming = false;
	public String streamRtmpUrl = "";
	public String streamHttpUrl = "";
	

	//*******************************************************************//
	@Override
	public void setParent(Object parent)
	{
	}
	//*******************************************************************//
	@Override
	public boolean parseChild(Element element, String rootname, Object param) {
		  // Each known tag is matched case-sensitively and overwrites its field, so a repeated tag
		  // leaves the last value. Unknown tags are logged and reported with false.
		  if(rootname.equals(TAG_GALLERY_ASSET_PATH)){
	            this.galleryAssetPath = element.getTextContent();
	        }
	        else if( rootname.equals(TAG_GALLERY_ELEMENTS_PATH)) {
	            this.galleryElementsPath = element.getTextContent();
	        }
	        else if( rootname.equals(TAG_IMAGE_GALLERY_SWF_PATH) ){
	            // not used.
	        }        
	        else if( rootname.equals(TAG_VIDEO_GALLERY_SWF_PATH) ){
	            // not used.
	        }        
	        else if( rootname.equals(TAG_LIVE_SITE_URL) ) {
	            this.liveSiteUrl = element.getTextContent();
	        }        
	        else if( rootname.equals(TAG_USE_STREAMING) ){
	            // Unlike the other fields, this one is converted from text rather than stored as a
	            // string.
	            this.useStreaming = parseBoolean( element.getTextContent() );
	        }        
	        else if( rootname.equals(TAG_STREAM_RTMP_URL) ){
	            this.streamRtmpUrl = element.getTextContent();
	        }        
	        else if( rootname.equals(TAG_STREAM_HTTP_URL) ) {
	            this.streamHttpUrl = element.getTextContent();
	        }		
	        else {
	            Log.w(TAG, "Unrecognized tag name '" + rootname + "' in gallery settings");
	            return false;
	        }
		return true;
	}
	//*******************************************************************//
	// Return the full URI prefix for all gallery assets.
	public String getAssetURI(){
	    String result = "";
	    // Both parts must be non-empty, or the result stays empty. The parts are concatenated with
	    // no separator added, so a liveSiteUrl of "site" and a galleryAssetPath of "/g/" give
	    // "site/g/".
	    if( this.liveSiteUrl.length() != 0 && this.galleryAssetPath.length() != 0 ) {
	        result = this.liveSiteUrl + this.galleryAssetPath;
	    }
	    return result;
	}
	//*******************************************************************//
	@Override
	public XmlObject parseElement(Element element ,String tag, Object param)
	{
		    // Any root tag other than "settings" is logged as an error and yields null instead of
		    // this object.
		    if( tag.equals(TAG_SETTINGS) ) {
	            return this;
	        }

	        Log.e(TAG, "Invalid XML content: encountered node '" + tag +
	                "', but was expecting '" + TAG_SETTINGS + "'");
	        return null;
	}



}
