/*
 * Represents a gallery item that points at a YouTube video and is accepted from a "youtube" XML
 * element. It reuses SubaruGalleryMedia for parsing and supplies its own cover image object and
 * video icon. A debug constructor flag fills placeholder cover and video addresses.
 */
package com.melrelix.motorsports.content.subaru;

import android.util.Log;

import com.melrelix.motorsports.R;

import fi.solnotec.util.XmlObject;

import org.w3c.dom.Element;

public class SubaruGalleryYoutubeVideo extends SubaruGalleryMedia
{
	private static final String TAG = "SubaruGalleryYoutubeVideo";
	
	public String videoUrl = "";
	
	private static final String TAG_YOUTUBE_VIDEO		= "youtube";
	
	/**
	 * Created up front, so getCoverImage never returns null here, unlike SubaruGalleryVideo.
	 */
	public SubaruGalleryImage coverImageData = new SubaruGalleryImage();
	
	public SubaruGalleryYoutubeVideo(boolean debug) {
		// With debug set, fixed placeholder values replace the empty defaults.
		if (debug) {
			coverImageData.explicitUri = "http://cdn.example/content/media/mp_hero_880/day2_DSC_3506.jpg";
			videoUrl = "http://www.youtube.com/watch?v=Dy6MpsDPKts";
		}
	}
	
	@Override
	public SubaruGalleryImage getCoverImage() {
		return coverImageData;
	}	

	
	
	@Override
	public int getLCIcon(){
	    return R.drawable.media_type_video;
	}

	@Override
	public boolean parseChild(Element element, String rootname, Object param) {
		  // Every child tag is reported as handled with true, whether or not the base class took
		  // it, so no unrecognised-tag warning is ever logged here.
		  if( super.parseChild(element,  rootname, param ) ) {
	            return true;
	        }
	        
	        return true;
	}

	@Override
	public XmlObject parseElement(Element element,String rootname, Object param)
	{
		  // Any root tag other than "youtube" is logged and yields null.
		  if(rootname.equals(TAG_YOUTUBE_VIDEO)){
	            return this;
	        }
	        
	        Log.e(TAG, "Invalid XML content: encountered node '" + rootname +
	               "', but was expecting '" + TAG_YOUTUBE_VIDEO + "'");
	        return null;
	}

}
