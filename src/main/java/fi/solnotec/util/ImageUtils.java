package fi.solnotec.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

public class ImageUtils {

	/**
	 * Reads a width x height block of the current GL framebuffer from (0,0), at 4 bytes per pixel.
	 * It has to run on the thread that owns the GL context.
	 */
	public static Bitmap screenshot(GL10 gl, int width, int height) {
		// Force garbage collect to free as much memory as possible
		System.gc();

		int screenshotSize = width * height;
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(screenshotSize * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, byteBuffer);

		int pixelsBuffer[] = new int[screenshotSize];
		byteBuffer.asIntBuffer().get(pixelsBuffer);

		System.gc();

		// Converting pixels to native format bitmap by swapping red and blue channels.
		// Algorithm not platform independent, it depends on byte ordering.
		for (int i = 0; i < screenshotSize; ++i) {
			// On a little-endian device the bytes R, G, B, A read as the int 0xAABBGGRR. Swapping
			// gives 0xAARRGGBB, which ARGB_8888 expects.
			pixelsBuffer[i] = ((pixelsBuffer[i] & 0xff00ff00)) | ((pixelsBuffer[i] & 0x000000ff) << 16) | 
					((pixelsBuffer[i] & 0x00ff0000) >> 16);
		}

		// glReadPixels returns the bottom row first. Offset screenshotSize - width with stride
		// -width starts from the last row.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Set pixels in upside down, first row last
		bitmap.setPixels(pixelsBuffer, screenshotSize - width, -width, 0, 0, width, height);

		// Force garbage collect of the newly created Bitmap's original pixels
		System.gc();
		return bitmap;
	}

	/**
	 * Returns the written path, or null on failure. JPEG quality is 90.
	 */
	public static String exportJPG(Bitmap bm, String dir, String fname) {
		File file;
		String filePath;
		// dir is appended directly to the storage root, so it has to begin with a separator.
		String outPath = Environment.getExternalStorageDirectory().toString() + dir;
		if (!outPath.endsWith(File.separator)) {
			outPath += File.separator;
		}

		// Make sure directory exists
		File directory = new File(outPath);
		if (!directory.exists()) {
			directory.mkdirs();
		}

		// Give up if the path is not a directory
		if (!directory.isDirectory()) {
			return null;
		}

		// Create filename 
		int idx = -1;
		// Takes the first free name: fname000.jpg, fname001.jpg and so on. Past 999 the number
		// simply grows longer.
		do {
			// Check for free filename
			filePath = outPath + fname + String.format("%03d", ++idx) + ".jpg";
			file = new File(filePath);			
		} while (file.exists());

		OutputStream fout = null;
		try {
			fout = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, fout);
			fout.flush();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			filePath = null;
		} catch (IOException e) {
			e.printStackTrace();
			filePath = null;
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
					filePath = null;
				}
			}
		}

		return filePath;
	}
}
