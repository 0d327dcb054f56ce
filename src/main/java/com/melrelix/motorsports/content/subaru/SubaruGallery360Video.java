/*
 * Video entry read from a <video360> element: it checks that tag name itself and passes every
 * child element to the base video parsing, and it supplies its own icon, cover image and MP4 path.
 */
package com.melrelix.motorsports.content.subaru;

import android.util.Log;

import com.melrelix.motorsports.R;

import fi.solnotec.util.XmlObject;

import org.w3c.dom.Element;

public class SubaruGallery360Video extends SubaruGalleryVideo {
	private static final String TAG = "SubaruGallery360Video";

	//XML Tags
	private static final String TAG_360_VIDEO = "video360";

	public String videoMp4Name = "";

	/**
	 * With debug true, the cover image and explicitUri get fixed example URIs so the object has
	 * media without any XML.
	 */
	public SubaruGallery360Video(boolean debug) {
		if (debug) {
			this.coverImageData = new SubaruGalleryImage();
			this.coverImageData.explicitUri = "http://media.example/content/media/cover_image.jpg";
			this.explicitUri =  "http://video.example/video/sample_video_720_h264.mp4";
		}
	}
	
	@Override
	public SubaruGalleryImage getCoverImage() {
		return this.coverImageData;
	}

	// Media type icon for 360 videos
	@Override
	public int getLCIcon() {
		return R.drawable.media_type_360;
	}
	
	@Override
	public String getMp4VideoPath() {
		// super.videoMp4Name reads the base class field; the videoMp4Name declared in this class
		// hides it and is not read here.
		return (String)super.videoMp4Name;
	}

	@Override
	public XmlObject parseElement(Element node, String tagname,
			Object parentobj_us_gallery_list) {
		// <video360> tag; check name

		if (!tagname.equals(TAG_360_VIDEO)) { // if tag name does not match <video360> 
			Log.e(TAG, "Invalid XML content: encountered node '" + tagname +
					"', but was expecting '" + TAG_360_VIDEO + "'");
			return null;
		}

		return this;
	}

	@Override
	public boolean parseChild(Element child, String tagname, Object param) {
		// Child tags are handled by the base video class
		super.parseChild(child, tagname, param);
		return true;
	}
}
