/*
 * Holds the settings for one video: a type and a mapping type taken from the integer constants
 * below, a source given as a URI string or an asset file descriptor, an orientation quaternion,
 * display text, a thumbnail and a linked view. Every field is set and read through plain setters
 * and getters with no checks, so any int can be stored as a type.
 */
package com.melrelix.motorsports;

import android.content.res.AssetFileDescriptor;
import android.view.View;

public class VideoData {


	/**
	 * Video type codes; 0 (unknown) is the default held by mVideoType.
	 */
	public static final int VIDEOTYPE_UNKNOWN = 0;
	public static final int VIDEOTYPE_2D = 1;
	public static final int VIDEOTYPE_360 = 2;
	
	public static final int MAPPINGTYPE_UNKNOWN = 0;
	public static final int MAPPINGTYPE_CUBEMAP_1 = 1;
	public static final int MAPPINGTYPE_CUBEMAP_2 = 2;
	public static final int MAPPINGTYPE_CUBEMAP_3 = 3;
	public static final int MAPPINGTYPE_CUBEMAP_4 = 4;
	public static final int MAPPINGTYPE_CUBEMAP_5 = 5;
	public static final int MAPPINGTYPE_CUBEMAP_6 = 6;
	public static final int MAPPINGTYPE_EQUIRECTANGULAR = 7;
	
	
	/**
	 * Quaternion is a non-static inner class, so each instance needs an enclosing VideoData to be
	 * created; its field initializers are always overwritten by the constructor arguments.
	 */
	public class Quaternion {
		public float w = 1.0f;
		public float x = 0.0f;
		public float y = 0.0f;
		public float z = 0.0f;
		public Quaternion(float w, float x, float y, float z) {
			this.w = w;
			this.x = x;
			this.y = y;
			this.z = z;
		}
		@Override
		public String toString() {
			// Uses the default locale with six decimals, e.g. the identity gives "q=1.000000,
			// 0.000000, 0.000000, 0.000000".
			return String.format("q=%f, %f, %f, %f", w, x, y, z );
		}
	};
	
	/**
	 * Starts as the identity rotation (w=1, x=y=z=0).
	 */
	private Quaternion mOrientation = new Quaternion(1, 0, 0, 0);
	private String mVideoUri = "";
	/**
	 * Package-private, unlike the other fields, so same-package code can read it directly; null
	 * until setFileDescriptor is called.
	 */
	AssetFileDescriptor mFileDescriptor = null;
	
	private String mVideoName = "";
	private String mVideoDescription = "";
	private View mButtonView = null;
	
	private String mVideoThumbnail = "";
	
	private int mVideoType = VIDEOTYPE_UNKNOWN;
	private int mMappingType = MAPPINGTYPE_UNKNOWN;

	
	public VideoData() {
		mVideoUri = "";
	}
	
	
	public int getVideoType() {
		return mVideoType;
	}
	
	public void setVideoType(int type) {
		mVideoType = type;
	}
	
	public int getMappingType() {
		return mMappingType;
	}
	
	public void setMappingType(int type) {
		mMappingType = type;
	}
	
	public String getVideoUri() {
		return mVideoUri;
	}
	
	public void setVideoUri(String videoUri) {
		mVideoUri = videoUri;
	}
	
	public void setFileDescriptor(AssetFileDescriptor fd) {
		mFileDescriptor = fd;
	}
	
	public AssetFileDescriptor getFileDescriptor() {
		return mFileDescriptor;
	}

	public void setOrientation(Quaternion q) {
		mOrientation = q;
	}

	public Quaternion getOrientation() {
		return mOrientation;
	}

	public String getVideoName() {
		return mVideoName;
	}

	public void setVideoName(String mVideoName) {
		this.mVideoName = mVideoName;
	}

	public String getVideoDescription() {
		return mVideoDescription;
	}

	public void setVideoDescription(String mVideoDescription) {
		this.mVideoDescription = mVideoDescription;
	}

	public View getButtonView() {
		return mButtonView;
	}

	public void setButtonView(View mButtonView) {
		this.mButtonView = mButtonView;
	}

	public String getVideoThumbnail() {
		return mVideoThumbnail;
	}

	public void setVideoThumbnail(String mVideoThumbnail) {
		this.mVideoThumbnail = mVideoThumbnail;
	}
}
