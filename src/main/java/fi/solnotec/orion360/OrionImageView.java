/*
 * Shows a still image as a 2D OpenGL texture inside an OrionSurfaceView. setImageURI, called on
 * any thread, checks the license, stores the URI and raises a flag; the next onDrawFrame on the GL
 * thread clears the flag and loads the file into the texture. The texture is created when a GL
 * context becomes available and is forgotten when the context goes away, and synchronized blocks
 * on the view guard the flag and size fields shared between these threads.
 */
package fi.solnotec.orion360;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Environment;
import android.util.AttributeSet;

import fi.solnotec.log.Logger;

import java.io.File;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class OrionImageView extends OrionSurfaceView {
	private static final String TAG = "OrionImageView";

	/**
	 * GL texture name, with 0 meaning no texture exists in the current context.
	 */
	int mTextureID = 0;

	private Uri mImageUri = null;

	/**
	 * Set by setImageURI and consumed by onDrawFrame, so loading always happens on the GL thread.
	 */
	private boolean mTextureLoadOnNextFrame = false;

	public OrionImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Logger.logD(TAG, "OrionImageView - 2 parameter constructor");
	}

	public OrionImageView(Context context) {
		super(context);
		Logger.logD(TAG, "OrionImageView - constructor");
	}



	// ==================================================================
	// Lifecycle methods
	// ==================================================================

	public void onPause() {
		Logger.logD(TAG, "onPause");
		super.onPause();
	}

	public void onResume() {
		Logger.logD(TAG, "onResume");
		super.onResume();
	}

	public void onStop() {
		Logger.logD(TAG, "onStop");

	}

	public void onDestroy() {
		Logger.logD(TAG, "onDestroy");

	}	

	private int createTexture2D(){
		// Returns the existing texture so repeated context notifications do not create a second
		// one.
		if (mTextureID != 0) {
			return mTextureID; 
		}
		Logger.logD(TAG, "createTexture2D(), thread = " + Thread.currentThread().getName());

		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		checkGlError("glGenTextures");
		mTextureID = textures[0];
		if (mTextureID == 0) {
			Logger.logW(TAG, "Could not create texture!");
			return 0;
		} else {
			Logger.logD(TAG, "GL Texture created:" + mTextureID);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID);

			checkGlError("glBindTexture " + mTextureID);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			checkGlError("glTexParameterf GL_TEXTURE_MIN_FILTER GL_NEAREST");
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			checkGlError("glTexParameterf GL_TEXTURE_MAG_FILTER GL_LINEAR");

			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			checkGlError("glTexParameteri GL_TEXTURE_WRAP_S GL_CLAMP_TO_EDGE");
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			checkGlError("glTexParameteri GL_TEXTURE_WRAP_T GL_CLAMP_TO_EDGE");

			// Loads the image right away if a URI was set before the context existed; in that case
			// the earlier frame-time load returned early because mTextureID was 0.
			loadTexture();

			nativeSetViewportTexture(GLES20.GL_TEXTURE_2D, mTextureID);
			// The shared mSTMatrix is flipped vertically before it is handed to native, together
			// with the texture target and name.
			setVerticalFlip(mSTMatrix);
			nativeSetSTMatrix(mSTMatrix);
		}
		return mTextureID;
	}

	protected void releaseTextures() {
		Logger.logD(TAG, "Releasing textures, thread = " + Thread.currentThread().getName());
		final EGL10 egl = (EGL10) EGLContext.getEGL();
		final EGLContext eglContext = egl.eglGetCurrentContext();
		Logger.logV(TAG, "eglContext: " + eglContext);
		if (mTextureID != 0) {
			// The texture is deleted before the superclass release, and the name is reset so a
			// later context builds a new one.
			final int[] textureIDs = { mTextureID };
			GLES20.glDeleteTextures(1, textureIDs, 0);
			mTextureID = 0;
		}
		super.releaseTextures();
	}

	private void loadTexture() {
		// Both guards return quietly: without a texture there is nowhere to load into, and
		// createTexture2D retries the load later.
		if (mTextureID==0) return;
		if (mImageUri==null) return;
		String filepath = mImageUri.getPath();

		// Only paths under external storage or the app's files directory are accepted; for
		// example, setImagePath("/x/pic.jpg") parses to path "/x/pic.jpg", which is logged as not
		// local unless it lies under one of those roots.
		if (!filepath.startsWith(Environment.getExternalStorageDirectory().getPath()) &&
				!filepath.startsWith(mContext.getFilesDir().getPath())) {
			Logger.logE(TAG, "Cannot load texture. Not a local file, and downloading is not supported yet");
		} else {
			loadTextureFromImageFile(new File(filepath));
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		synchronized (this) {
			if (mTextureLoadOnNextFrame) {
				mTextureLoadOnNextFrame = false;
				// mRequiredTextureSize is reset before every reload requested by setImageURI.
				mRequiredTextureSize = 999999;
				loadTexture();
			}
		}

		synchronized (this) {
			// Checked after the load step, so a size change is sent to native in the same frame it
			// is seen.
			if (mImageSizeChanged) {
				nativeSetSourceSize(mImageWidth, mImageHeight);
				mImageSizeChanged = false;
			}
		}

		nativeRenderFrame();
		super.onDrawFrame(gl);
	}
	
	// ==================================================================
	// Listeners
	// ==================================================================

	@Override
	public synchronized void onContextStatusChanged(boolean availability) {
		Logger.logD(TAG, "onContextStatusChanged(): available = " + availability + ", thread = " + Thread.currentThread().getName());
		super.onContextStatusChanged(availability);
		if (availability) {
			// A new context is available; create the texture for it.
			createTexture2D();
		} else {
			// When context is released, the previous texture handle is invalid.
			// Therefore, we'll just reset the handle and assume that the renderer will
			// be properly stopped by the superclass.
			mTextureID = 0;
		}
	}

	// ==================================================================
	// Getters & setters
	// ==================================================================	

	public Dimension getImageDimensions() {
		return new Dimension(mImageWidth, mImageHeight);
	}

	public final void setImagePath(String filename) throws LicenseVerificationException {
		setImageURI(Uri.parse(filename));
	}

	public synchronized final void setImageURI(Uri uri) throws LicenseVerificationException {
		Logger.logI(TAG, "setImageURI(), URI =  " + uri.getPath() );	
		// The license is checked before anything is stored, so on failure the old URI stays and no
		// load is scheduled; at least one view must have been created, or getInstance returns
		// null.
		Orion360.getInstance().verifyLicense();
		this.mImageUri = uri;
		this.mTextureLoadOnNextFrame = true;
	}

	public Uri getImageUri() {
		return this.mImageUri;
	}

	public static interface OnScreenshotReadyListener {
		public void onScreenshotReady(OrionImageView orionImageView, Bitmap bitmapRgba8888);
	}

	public static class LicenseVerificationException extends RuntimeException {
		static final long serialVersionUID = 1;
		/**
		 * Empty unless the two-argument constructor with reports is used, which stores the given
		 * array as is.
		 */
		public String[] validationReports = new String[0];

		public LicenseVerificationException(Throwable cause) {
			super(cause);
		}

		public LicenseVerificationException(String message) {
			super(message);
		}

		public LicenseVerificationException(String message, String[] validationReports) {
			super(message);
			this.validationReports = validationReports;
		}
	}
}
