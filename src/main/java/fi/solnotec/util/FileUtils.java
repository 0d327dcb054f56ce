package fi.solnotec.util;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

  /**
   * Chunk size (2048 bytes) for reads, copies and progress steps.
   */
  private static final int DEFAULT_BUFFER_SIZE = 0x800;

  public static String getExternalMovieDir() {
    return Environment.getExternalStorageDirectory().getPath() + File.separator
        + Environment.DIRECTORY_MOVIES;
  }

  public static String getExternalImageDir() {
    return Environment.getExternalStorageDirectory().getPath() + File.separator
        + Environment.DIRECTORY_PICTURES;
  }

  public static String getExtension(String filepath, boolean includeDot) {
    if (filepath == null) {
      return "";
    }
    // A dot at index 0, as in ".hidden", is not an extension.
    int extIndex = filepath.lastIndexOf(".");
    // A dot in a folder's name is no extension
    if (extIndex == -1 || extIndex <= 0 || extIndex < filepath.lastIndexOf(File.separatorChar))
        return "";

    return includeDot ? filepath.substring(extIndex) : filepath.substring(extIndex + 1);
  }

  public static String stripExtension(String filepath) {

    String ext = getExtension(filepath, true);
    if (ext.length() > 0) {
      // Example: "a/b.txt" gives "a/b".
      return filepath.substring(0, filepath.length() - ext.length());
    }
    return filepath;
  }
  
  /**
   * Example: "clip.003" gives 3. Returns defVal when there is no extension or it is not an
   * integer.
   */
  public static int getExtensionAsInt(String filepath, int defVal) {
 
	  int num = defVal;
	  String ext = getExtension(filepath, false);
	  if (ext.length() > 0) {
		  try {
			  num = Integer.parseInt(ext);			  
		  } catch (NumberFormatException e) {
			  // Not valid number
		  }
	  }
	  
	  return num;
  }  
  
  /**
   * Reads until the end of the stream, in 2048 byte chunks.
   */
  public static byte[] readFully(InputStream is) throws IOException {
	
    ByteArrayOutputStream os = null;
	try {
	  os = new ByteArrayOutputStream();
      byte[] temp = new byte[DEFAULT_BUFFER_SIZE];
      int readBytes;
      while ((readBytes = is.read(temp)) != -1) {
        os.write(temp, 0, readBytes);
      }
      return os.toByteArray();
      
    } finally {
      os.close();
    }
  }  
  
  /**
   * A single read may return fewer bytes than asked, so it loops until size bytes are in. The
   * stream may hold more than size bytes, and those are left unread.
   */
  public static byte[] readFully(InputStream is, int size) throws IOException {
    int total = 0;
    int readBytes = 0;
    byte[] outbuf = new byte[size]; 

    while (total < size) {
      readBytes = is.read(outbuf, total, size - total);
      if (readBytes == -1)
        throw new EOFException("Stream ended after " + total + " of " + size + " bytes");
      total += readBytes;
    }

    return outbuf; 
  }  
  
  /**
   * Read byte array from input stream and call back listener to monitor progress. 
   * 
   * @param is Input stream
   * @param listener Progress listener
   * @param size Expected total size, if not positive then the stream is read until its end
   * @return byte[] Byte array, or null if cancelled by listener
   */
  public static byte[] readFully(InputStream is, ProgressListener listener, int size)
      throws IOException {
    byte[] outbuf;
    // Each read is capped at 2048 bytes, so the listener hears of at most that much progress at a
    // time. Returning false stops the read and throws away the partial data.
    if (size > 0) {
      outbuf = new byte[size];
      int total = 0;
      int readBytes = 0;
      while (total < size) {
        readBytes = is.read(outbuf, total, (size - total > DEFAULT_BUFFER_SIZE) ? DEFAULT_BUFFER_SIZE
            : size - total);
        if (readBytes == -1)
          throw new EOFException("Stream ended after " + total + " of " + size + " bytes");
        total += readBytes;
        if (!listener.onProgressUpdate(total, size)) {
          return null;
        }
      }
    } else {
      ByteArrayOutputStream os = null;
      try {
        os = new ByteArrayOutputStream();
        byte[] temp = new byte[DEFAULT_BUFFER_SIZE];
        int readBytes;
        int total = 0;
        while ((readBytes = is.read(temp)) != -1) {
          os.write(temp, 0, readBytes);
          total += readBytes;
          // The total is passed as -1 because the size is unknown.
          if (!listener.onProgressUpdate(total, -1)) {
            return null;
          }
        }
        outbuf = os.toByteArray();
      } finally {
        os.close();
      }
    }

    return outbuf;
  }

  /**
   * Read input stream and save the contents to given output stream and call back
   * listener {@link ProgressListener} to monitor progress.
   * 
   * @param is input stream
   * @param os output stream
   * @param listener progress listener
   * @param size expected total size, if not positive then the stream is read until its end
   * @return total number bytes read or -1 if cancelled by listener or error
   *         occurred
   */
  public static int saveFully(InputStream is, OutputStream os, ProgressListener listener, int size)
      throws IOException {

    // Returns -1 when a write fails, the listener cancels, or a known size is not reached. With a
    // known size, at most size bytes are taken from the stream.
    int total = 0;
    byte[] outbuf = new byte[DEFAULT_BUFFER_SIZE];
    int readBytes = 0;
    if (size > 0) {
      while (total < size) {
        readBytes = size - total;
        if (readBytes > DEFAULT_BUFFER_SIZE) {
          readBytes = DEFAULT_BUFFER_SIZE;
        }

        readBytes = is.read(outbuf, 0, readBytes);
        if (readBytes == -1) {
          break;
        }

        try {
          os.write(outbuf, 0, readBytes);
        } catch (IOException e) {
          return -1;
        }

        total += readBytes;
        if (!listener.onProgressUpdate(total, size)) {
          return -1;
        }
      }

      // Test total size check
      if (total < size) {
        return -1;
      }

    } else {
      while ((readBytes = is.read(outbuf, 0, DEFAULT_BUFFER_SIZE)) != -1) {
        try {
          os.write(outbuf, 0, readBytes);
        } catch (IOException e) {
          total = -1;
          break;
        }

        total += readBytes;
        if (!listener.onProgressUpdate(total, size)) {
          return -1;
        }
      }

      if (readBytes == 0) {
        return -1;
      }
    }

    return total;
  }

  public static byte[] loadFile(File file) throws FileNotFoundException, IOException {
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(file);
      // The whole file is read into one array of its current length.
      return readFully(fis, (int) file.length());
    } finally {
      if (fis != null)
        fis.close();
    }
  }

  /**
   * Returns false without writing when the file exists and overwrite is false, or when the path is
   * a directory.
   */
  public static boolean saveFile(File file, byte data[], boolean overwrite)
      throws FileNotFoundException, IOException {
    FileOutputStream fos = null;
    try {
      fos = getFileOutputStream(file, overwrite);
      if (fos == null) {
        return false;
      }
      fos.write(data);

    } finally {
      if (fos != null)
        fos.close();
    }

    return true;
  }

  /**
   * Returns null for an existing file that may not be overwritten, or for a directory. With
   * overwrite set, the old file is deleted before the new stream opens.
   */
  private static FileOutputStream getFileOutputStream(File file, boolean overwrite)
      throws FileNotFoundException {
    FileOutputStream fos = null;

    if (file.isFile()) {
      if (overwrite) {
        file.delete();
      } else {
        // File exists
        return fos;
      }
    } else if (file.isDirectory()) {
      // Existing directory can not be overwritten
      return fos;
    }

    // Save new file or overwrite existing
    fos = new FileOutputStream(file);
    return (fos);
  }

  /**
   * Return false to cancel the transfer. totalBytes is not positive when the size is unknown.
   */
  public interface ProgressListener {
    public abstract boolean onProgressUpdate(int loadedBytes, int totalBytes);
  }
}
