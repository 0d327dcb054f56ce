/*
 * Holds one decoded image for a URI, receiving bytes from the shared Content base class through
 * realize and releasing them in unrealize. getThumbnail scales the decoded bitmap to a requested
 * size and can trim a border. It stores the result as a PNG beside the cache file, reuses that PNG
 * on later calls with the same size and crop, and can round the corners. realize, unrealize and
 * getThumbnail are synchronized on the instance, so building a thumbnail cannot overlap with the
 * bitmap being replaced or recycled. The notify methods route base-class events to the image
 * listener callbacks.
 */
package fi.solnotec.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.util.Log;

import fi.solnotec.log.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class ImageContent extends Content {
	private static final String TAG = "ImageContent";
	/**
	 * Thumbnail size caps: getThumbnail refuses a larger width or height rather than shrinking it.
	 */
	private static final int MAX_THUMB_WIDTH = 800;
	private static final int MAX_THUMB_HEIGHT = 600;
	
	/**
	 * Decoded image, which is null until realize succeeds and again after unrealize; isReady
	 * reports exactly this.
	 */
	private Bitmap mBitmap = null;

	public interface UpdateListener {
		void onImageDownloadProgress(ImageContent content, int downloaded_kb, int total_kb);
		boolean onImageDownloadReady(ImageContent content);
		boolean onImageReady(ImageContent content);
		boolean onImageRetrievalError(ImageContent content);
		void onImageDownloadRedirected(ImageContent content, String url);
	}
	
	/** Convenience class for implementers if they don't need all the callbacks */
	public static class UpdateListenerBase implements UpdateListener {
		@Override
		public void onImageDownloadProgress(ImageContent content, int downloaded_kb, int total_kb) {}
		@Override
		public boolean onImageDownloadReady(ImageContent content) { return true; }
		@Override
		public boolean onImageReady(ImageContent content) { return true; }
		@Override
		public boolean onImageRetrievalError(ImageContent content) { return true; }
		@Override
		public void onImageDownloadRedirected(ImageContent content, String url) {}
	
	}
	
	public ImageContent(
			ImageContentManager manager, String uri, File cacheFile) {
		super(manager, uri, cacheFile);
	}

	@Override
	public boolean isReady() {
		return mBitmap != null;
	}
	
	public Bitmap getBitmap() {
		return mBitmap;
	}
	
	@Override
	protected synchronized boolean realize(byte[] data) {
		if (data != null) {

			// The previous bitmap is recycled before decoding, so if the new data fails to decode
			// the content ends up with no image at all, not the old one.
			if (mBitmap != null) {
				
				Logger.logW(TAG, "Realizing an already realized bitmap. Recycling the old one");
				mBitmap.recycle();
			}
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Lets the platform discard the pixel memory under pressure and decode it again from
			// the data when needed.
			options.inPurgeable = true;
			mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			
			if (mBitmap == null) {
				Logger.logE(TAG, "Could not decode bitmap! URI = " + mUri.toString());
			}
		}
		// With null data nothing changes, so the result only tells whether an earlier bitmap is
		// still held.
		return mBitmap != null;
	}

	/**
	 * Builds the cached thumbnail path next to the cache file by dropping the extension, appending
	 * size and crop, and adding png. For example, photo.jpg with 120x90 and crop 4x0 gives
	 * photo_120x90_4x0.png. Each size and crop pair gets its own file, and the corner radius is
	 * not part of the name. This needs a cache file with a parent directory.
	 */
	protected File getThumbFile(int width, int height, int crop_x, int crop_y) {
		String format = "png";
		String namebase = mCacheFile.getName();
		int pos;
		if ( (pos = namebase.lastIndexOf('.')) != -1 )
			namebase = namebase.substring(0, pos);
		namebase += "_" + Integer.toString(width) + "x" + Integer.toString(height);
		namebase += "_" + Integer.toString(crop_x) + "x" + Integer.toString(crop_y);
		namebase += "." + format;
		
		return new File(mCacheFile.getParentFile().getAbsolutePath() + File.separator + namebase);
	}

	/**
	 * Returns null when no bitmap is realized, when either dimension is zero or above its cap, or
	 * when extraction fails.
	 */
	public synchronized Bitmap getThumbnail(
			int width, int height, int crop_x, int crop_y, int rounded_corner_radius_px) {

		Bitmap thumb = null;
		
		if (mBitmap == null) {
			Logger.logE(TAG, "Could not create thumbnail, bitmap not ready! URI = " + mUri.toString());
			
		} else if (width == 0 || height == 0) {
			Logger.logE(TAG, "Could not create thumbnail, dimensions zero! URI = " + mUri.toString());
			
		} else if (width > MAX_THUMB_WIDTH || height > MAX_THUMB_HEIGHT) {
			Logger.logE(TAG, "Could not create thumbnail, oversize dimensions (" + width + "x" + height + " > " + MAX_THUMB_WIDTH + "x" + MAX_THUMB_HEIGHT +
					")! URI = " + mUri.toString());
				
		} else {
			File thumb_file = getThumbFile(width, height, crop_x, crop_y);
			
			// A stored PNG already has its crop applied, because the crop is part of its name, so
			// it is decoded as is. A failed decode leaves thumb null and does not rebuild the PNG.
			if (thumb_file.isFile()) {
				FileInputStream is = null;
				try {
					is = new FileInputStream(thumb_file);
					thumb = BitmapFactory.decodeStream(is);
				} catch (FileNotFoundException e) {
					Logger.logE(TAG, Log.getStackTraceString(e));
				} finally {
					if (is != null)
						try {
							is.close();
						} catch (IOException e) {
							Logger.logE(TAG, Log.getStackTraceString(e));
						}
				}
			} else {
				
				// Scales and center-crops the full bitmap to exactly width x height, leaving
				// mBitmap itself untouched.
				thumb = ThumbnailUtils.extractThumbnail(mBitmap, width, height);
						
				// Trims crop_x pixels from both the left and right sides and crop_y pixels from
				// both the top and bottom, so a 200x100 thumbnail with crop 10,5 becomes 180x90.
				// Each crop value must stay below half of its side, or createBitmap gets a
				// non-positive size and throws.
				if (crop_x > 0 || crop_y > 0) {
					Bitmap src = thumb;
					thumb = Bitmap.createBitmap(src, crop_x, crop_y,
							src.getWidth() - 2*crop_x, src.getHeight() - 2*crop_y);
					// The uncropped scaled bitmap is freed at once, since only the cropped copy is
					// kept.
					src.recycle();
				}
				
				if (thumb != null) {
					OutputStream os = null;
					try {
						os = new BufferedOutputStream(new FileOutputStream(thumb_file));
						// PNG is lossless, so the quality value has no effect. The stored file
						// lets later calls with the same size and crop skip scaling.
						thumb.compress(Bitmap.CompressFormat.PNG, 100, os);
						
						Logger.logD(TAG, "Wrote " + thumb_file.length() + " into " +
								Bitmap.CompressFormat.JPEG.toString().toLowerCase(Locale.US) +
								" file: " + thumb_file.getAbsolutePath());
						
					} catch (FileNotFoundException e) {
						Logger.logE(TAG, Log.getStackTraceString(e));
					} finally {
						if (os != null)
							try {
								os.close();
							} catch (IOException e) {
								Logger.logE(TAG, Log.getStackTraceString(e));
							}
					}
					
				} else {
					Logger.logE(TAG, "Could not create thumbnail, extraction failed! size = " + width + "x" + height + ", URI = " + mUri.toString());
				}
			}

			// The radius is not in the file name, so rounding runs on every call, for both stored
			// and freshly built thumbnails.
			if (rounded_corner_radius_px > 0 && thumb != null) {
				Bitmap src = thumb;
				Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
				
				Canvas canvas = new Canvas(output);
				final Paint paint = new Paint();
				final Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
				final RectF rectF = new RectF(rect);
				final float roundPx = rounded_corner_radius_px;
				  
				paint.setAntiAlias(true);
				// Clears the output to fully transparent so the area outside the rounded rectangle
				// stays see-through.
				canvas.drawARGB(0, 0, 0, 0);
				canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
				  
				// SRC_IN draws the image only where the rounded rectangle was painted, which cuts
				// the corners to transparency.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(src, rect, rect, paint);

				thumb = output;
				// The square-cornered version is recycled, and only the rounded copy is returned.
				src.recycle();
			}
		}
		return thumb;
	}
	
	@Override
	protected synchronized void unrealize() {
		
		// Recycling frees the pixel memory at once, and nulling the field makes isReady false and
		// makes getThumbnail refuse until the next realize.
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	/**
	 * Typed entry point that passes the listener to the base release as an Object, the same form
	 * the notify methods receive.
	 */
	public synchronized void release(UpdateListener l) {
		release((Object)l);
	}

	@Override
	protected synchronized void notifyOnContentDownloadProgress(Object l, int downloaded_kb, int total_kb) {
		// Listeners of another type are ignored here. For the boolean events below, such listeners
		// yield true.
		if (l instanceof UpdateListener) ((UpdateListener)l).onImageDownloadProgress(ImageContent.this, downloaded_kb, total_kb);
	}
	@Override
	protected synchronized void notifyOnContentDownloadRedirected(Object l, String url) {
		if (l instanceof UpdateListener) ((UpdateListener)l).onImageDownloadRedirected(ImageContent.this, url);
	}
	@Override
	protected synchronized boolean notifyOnContentDownloadReady(Object l) {
		if (l instanceof UpdateListener) return ((UpdateListener)l).onImageDownloadReady(ImageContent.this);
		return true;
	}
	@Override
	protected synchronized boolean notifyOnContentReady(Object l) {
		if (l instanceof UpdateListener) return ((UpdateListener)l).onImageReady(ImageContent.this);
		return true;
	}
	@Override
	protected synchronized boolean notifyOnContentRetrievalError(Object l) {
		if (l instanceof UpdateListener) return ((UpdateListener)l).onImageRetrievalError(ImageContent.this);
		return true;
	}
}
