package fi.solnotec.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import fi.solnotec.log.Logger;
import fi.solnotec.util.FileUtils;
import fi.solnotec.util.StringUtil;
import fi.solnotec.util.XmlUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A common interface for storing content onto local storage.
 * Intended for storing partially downloaded content onto local file system.
 */
public class Cache {

	private static final String TAG = "Cache";

	/**
	 * Empty means the cache lives directly in the files directory.
	 */
	private String mPathPrefix = "";
	private Context mContext;
	
	public Cache(Context ctx) {
		mContext = ctx;
	}
	
	public Cache(Context ctx, String pathPrefix) {
		mContext = ctx;
		mPathPrefix = pathPrefix;
		// make sure the directory exists
		File cacheDir = new File(getCachePath());
		if(!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}
	
	/**
	 * @return the path to the cache
	 */
	public String getCachePath() {
		// A null or empty prefix means the app's files directory itself. Otherwise the prefix is a
		// subdirectory of it.
		return (mPathPrefix != null && mPathPrefix.length() > 0) ? 
				mContext.getFilesDir().getAbsolutePath()+File.separator+mPathPrefix : 
					mContext.getFilesDir().getAbsolutePath();
	}
	
	/**
	 * Generate unique filename based on the URI.
	 * TODO what if the same file appears in different sites?
	 * TODO meta data file
	 * @param uristr  the URI from which the filename is generated
	 * @return the generated (unique) filename
	 */
	public static String getFilenameFromUri(String uristr) {
		Uri uri = Uri.parse(uristr);
		
		String path = uri.getLastPathSegment();
		String ext = "";
		if(path != null) {
			ext = FileUtils.getExtension(path, true);
		}
		
		// The whole URI string is hashed, so the same URI always maps to the same name, and URIs
		// that differ only in query or host map to different names. The extension of the last path
		// segment is appended. When the URI has no path, getLastPathSegment() is null and nothing
		// is appended.
		return StringUtil.getDigestSHA256(uristr)+ext;
	}

	/**
	 * Return the path to the cache file for the given URI.
	 * @return the file path to the cache file.
	 */
	public String getCachePathFromUri(String uri) {
		return getCachePath()+File.separator+getFilenameFromUri(uri);
	}
	
	/**
	 * Return the file for the given URI.
	 * @param uri  the URI for which the cache file is returned
	 * @return the file for the URI
	 */
	public File getCacheFileFromUri(String uri) {
		return new File(getCachePath()+File.separator+getFilenameFromUri(uri));
	}
	
	/**
	 * Check that the item related to the given URI is available.
	 */
	public boolean exists(String uri) {
		return getCacheFileFromUri(uri).exists();
	}

	/**
	 * Load the file into byte array and parse the bytes to String.
	 * @param url  the given URL
	 * @return the contents of the file related to the given URL, or null if it cannot be read
	 */
	public String getFileAsString(String url) {
		File folder = getCacheFileFromUri(url);
		if(folder != null) {
			try {
				byte[] bytes = FileUtils.loadFile(folder);
				if(bytes != null) {
					// Decodes with the platform default charset.
					return new String(bytes);
				}
			} catch (FileNotFoundException e) {
				Logger.logE(TAG, Log.getStackTraceString(e));
			} catch (IOException e) {
				Logger.logE(TAG, Log.getStackTraceString(e));
			}
		}
		return null;
	}
	
	/**
	 * Returns the local file for the given URI in the cache.
	 * The method will return file regardless whether the file exists or not.
	 * @param uri  the URI of the file 
	 * @return the cache file
	 */
	public File getFileFromURI(String uri) {
		return new File (getCachePath()+File.separator+getFilenameFromUri(uri));
	}
	
	/**
	 * Returns the local file for the given URI from the given sub folder.
	 * @param uri        the URI of the file
	 * @param subfolder  the subfolder name
	 * @return local file
	 */
	public File getFileFromURI(String uri, String subfolder) {
		// The subfolder is resolved under the cache path and is not created here.
		return new File (getCachePath()+File.separator+subfolder+File.separator+getFilenameFromUri(uri));
	}
	
	/** 
	 * Returns the time that the file was last modified. The last modified value is 
	 * using UNIX time (i.e. milliseconds past the epoch).
	 * 
	 * @param uri  the URI to the file
	 * @return the time that the file was last modified in milliseconds past the epoch.
	 * @throws FileNotFoundException if the given URI is not found from the cache.
	 */
	public long getLastModified(String uri) throws FileNotFoundException {
		return getLastModified(getCacheFileFromUri(uri));
	}
	
	/** 
	 * Returns the time that the file was last modified. The last modified value is 
	 * using UNIX time (i.e. milliseconds past the epoch).
	 * 
	 * @param file  the file for which the last modification time is returned
	 * @return the time that the file was last modified in milliseconds past the epoch.
	 * @throws FileNotFoundException if the file does not exist
	 */
	public long getLastModified(File file) throws FileNotFoundException {
		// File.lastModified() returns 0 for a missing file, so existence is checked first to throw
		// instead of returning 0.
		if(file.exists()) {
			return file.lastModified();
		}
		else throw new FileNotFoundException(file.getAbsolutePath());
	}
	
	/**
	 * Create parent directories for the given file if they don't exist.
	 * @param outfile  the given file
	 * @return true if the file already exists or the directories were created, false otherwise
	 */
	public boolean createParentDirectories(File outfile) {
		
		// Only an existing regular file short-circuits. A missing file or a directory goes on to
		// create the parent path.
		if(outfile.isFile()) {
			return true;
		}else {
			String filepath = outfile.getAbsolutePath();
			String dirpath = filepath.substring(0, filepath.lastIndexOf("/"));
			File dir = new File (dirpath);
			// mkdirs() also returns false when the directory already exists, so false does not by
			// itself mean the directory is missing. The write methods ignore this result and let
			// FileOutputStream report a missing directory.
			return dir.mkdirs();
		}
	}
	
	/**
	 * Write the given byte array to cache
	 * @param url    the filename
	 * @param bytes  the bytes to be written
	 * @throws IOException if an error occurs during writing
	 */
	public void write(String url, byte bytes[]) throws IOException {
		write(getCacheFileFromUri(url), bytes);
	}
	
	/**
	 * Write the given array of bytes into the cache. 
	 * @param url     the filename
	 * @param bytes   the bytes to be written
	 * @param offset  the start offset in the array
	 * @param length  the number of bytes to write
	 * @throws IOException if an error occurs during writing
	 */
	public void write(String url, byte[] bytes, int offset, int length) throws IOException {
		write(getCacheFileFromUri(url), bytes, offset, length);
	}
	
	/**
	 * Write the contents of the given input stream to a file. It's the responsibility of
	 * the caller to call isz.close() after calling this method.
	 * @param uri   the filename
	 * @param isz   the input stream source
	 * @throws IOException when I/O error occurs
	 */
	public void write(String uri, InputStream isz) throws IOException {
		write(getCacheFileFromUri(uri), isz);
	}
	
	/**
	 * Write the contents of the given input stream to a file. It's the responsibility of
	 * the caller to call isz.close() after calling this method.
	 * @param uri     the name of the file
	 * @param isz     the input stream source
	 * @param length  the length of the item (bytes) to be streamed
	 * @throws IOException when I/O error occurs
	 */
	public void write(String uri, InputStream isz, long length) throws IOException {
		write(getCacheFileFromUri(uri), isz, length);
	}

	/**
	 * Write the given byte array to cache
	 * @param outfile  the file for storing the bytes 
	 * @param bytes    the bytes to be written
	 * @throws IOException if an error occurs during writing
	 */
	public void write(File outfile, byte bytes[]) throws IOException {
		// Writes the whole array.
		write(outfile, bytes, 0, bytes.length);
	}
	
	/**
	 * Write the given array of bytes into the cache.
	 * @param outfile  the file for storing the bytes
	 * @param bytes    the bytes to be written
	 * @param offset   the start offset in the array
	 * @param length   the number of bytes to write
	 * @throws IOException if an error occurs during writing
	 */
	public void write(File outfile, byte[] bytes, int offset, int length) throws IOException {
		OutputStream os = null;
		try {
			createParentDirectories(outfile);
			// FileOutputStream truncates an existing file, so a write replaces earlier content. If
			// writing throws, whatever was already written stays in the file.
			os = new FileOutputStream(outfile);
			os.write(bytes, offset, length);
			// The length is read while the stream is still open. FileOutputStream is unbuffered,
			// so the written bytes are already counted.
			Logger.logD(TAG, "Wrote "+outfile.length()+" bytes into file: "+outfile.getAbsolutePath());
		}
		finally {
			if(os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Logger.logE(TAG, Log.getStackTraceString(e));
				}
			}
		}
	}
	
	/**
	 * Write the contents of the given input stream to a file. It's the responsibility of
	 * the caller to call isz.close() after calling this method.
	 * @param outfile  the file for writing the bytes
	 * @param isz      the input stream source
	 * @throws IOException when I/O error occurs
	 */
	public void write(File outfile, InputStream isz) throws IOException {
		OutputStream os = null;
		try {
			// make sure paths exist
			createParentDirectories(outfile);
			
			os = new FileOutputStream(outfile);
			byte[] buffer = new byte[1024];
			int length;
			// The loop runs until read() returns -1 at end of stream. The caller's stream is left
			// open.
			while ((length = isz.read(buffer)) > 0){
				os.write(buffer, 0, length);
			}
			Logger.logD(TAG, "Wrote "+outfile.length()+" bytes into file: "+outfile.getAbsolutePath());
		}
		finally {
			if(os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Logger.logE(TAG, Log.getStackTraceString(e));
				}
			}
		}
	}

	/**
	 * Write the contents of the given input stream to a file. It's the responsibility of
	 * the caller to call isz.close() after calling this method.
	 * @param outfile  the file for writing the bytes
	 * @param isz      the input stream source
	 * @param length   the length of the stream that is streamed
	 * @throws IOException when I/O error occurs
	 */
	public void write(File outfile, InputStream isz, long length) throws IOException {
		OutputStream os = null;
		try {
			createParentDirectories(outfile);
			os = new FileOutputStream(outfile);
			byte[] buffer = new byte[1024];
			int readBytes;
			do{
				// Each read is capped at 1024 bytes and at what is left of length, so no more than
				// length bytes are copied. For a length of 2500 the reads are 1024, 1024 and 452,
				// and then a read of 0 bytes returns 0 and ends the loop. The loop also ends early
				// at end of stream. The int cast cannot overflow because maxRead is at most 1024.
				// A negative length makes read() throw.
				long maxRead = (length > 1024) ? 1024 : length;
				readBytes = isz.read(buffer, 0, (int)maxRead);
				if(readBytes > 0) {
					os.write(buffer, 0, readBytes);
					length -= readBytes;
				}

			}while (readBytes > 0);
			Logger.logD(TAG, "Wrote "+outfile.length()+" bytes into file: "+outfile.getAbsolutePath());
		}
		finally {
			if(os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Logger.logE(TAG, Log.getStackTraceString(e));
				}
			}
		}
	}
	
	/**
	 * Write contents of the given XML Document to the given XML file in cache directory.
	 * @param uri  the name of the file
	 * @param doc  the document to be written
	 */
	public void writeXml(String uri, Document doc) {
		writeXml(getCacheFileFromUri(uri), doc);
	}
	
	/**
	 * Write contents of the given XML Document to the given file.
	 * @param outfile  the file for writing the document contents
	 * @param doc      the document to be written
	 */
	public void writeXml(File outfile, Document doc) {
		try {
			createParentDirectories(outfile);
			XmlUtil.serializeXML(doc, new FileOutputStream(outfile));
			Logger.logD(TAG, "Wrote "+outfile.length()+" bytes into xml file: "+outfile.getAbsolutePath());
		} catch (FileNotFoundException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		} catch (TransformerConfigurationException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		} catch (TransformerException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Write the given bitmap to the given file.
	 * @param uri     the name of the file
	 * @param bm      the bitmap to be written in the file
	 * @param fmt     the compression format that is used for storing the image
	 * @param quality quality from 0 to 100
	 */
	public void writeBitmap(String uri, Bitmap bm, Bitmap.CompressFormat fmt, int quality) {
		// The extension comes from the enum name, so PNG gives ".png" and JPEG gives ".jpeg".
		// Locale.US keeps the lowercasing independent of the device locale.
		String extension = "."+fmt.toString().toLowerCase(Locale.US);
		
		// The extension is added before hashing, so it changes the digest. "a" and "a.png" become
		// different cache files, and getBitmap() must be given the URI with the extension for the
		// file to be found.
		if(!uri.endsWith(extension)) {
			uri += extension;
		}
		
		File outfile = getCacheFileFromUri(uri);
		
		writeBitmap(outfile, bm, fmt, quality);
	}
	
	/**
	 * Write the given bitmap to the given file.
	 * @param outfile  the file for writing the bitmap
	 * @param bm       the bitmap to be written in the file
	 * @param fmt      the compression format 
	 * @param quality  quality from 0 to 100
	 */
	public void writeBitmap(File outfile, Bitmap bm, Bitmap.CompressFormat fmt, int quality) {
		OutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(outfile));
			bm.compress(fmt, quality, os);
			Logger.logD(TAG, "Wrote "+outfile.length()+" into "+fmt.toString().toLowerCase(Locale.US)+" file: "+outfile.getAbsolutePath());
		} 
		catch (FileNotFoundException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		}
		finally {
			if(os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Logger.logE(TAG, Log.getStackTraceString(e));
				}
			}
		}
	}
	
	/**
	 * Delete the file related to the given URI from the cache.
	 * 
	 * @param uristr  the uri for which the file is deleted
	 * @return false if the file existed and could not be deleted, true otherwise
	 */
	public boolean delete(String uristr) {
		boolean success = true;
		File file = getCacheFileFromUri(uristr);
		if(file.exists()) {
			// Directories are left in place and the method still returns true for them.
			if(file.isFile()) {
				success = file.delete();
				if(success) {
					Logger.logD(TAG, "File deleted: "+file.getPath());
				}
				else {
					Logger.logW(TAG, "File deletion failed: "+file.getPath());
				}
			}
			else {
				Logger.logW(TAG, "Not a file, cannot delete "+file.getPath());
			}
		}
		return success;
	}
	
	/**
	 * Delete all files from the given path that end with the given suffix.
	 * @param suffix   the suffix the filename must end with to be deleted
	 * @param dirpath  the path to the directory from which the files are deleted.
	 */
	public void deleteFilesWithSuffix(String suffix, String dirpath) {
		// dirpath is relative to the cache path, not absolute.
		File dir = new File(getCachePath()+File.separator+dirpath);
		// make sure the given path is actually a directory
		if(dir.isDirectory()) {
			String[] filenames = dir.list();
			for(String filename : filenames) {
				// delete only files with given suffix
				if(filename.endsWith(suffix)) {
					File deletedFile = new File(dir.getPath()+File.separator+filename);
					boolean success = deletedFile.delete();
					if(success) {
						Logger.logD(TAG, "File deleted: "+filename);
					}
					else {
						Logger.logW(TAG, "File deletion failed: "+filename);
					}
				}
			}
		}
		else {
			Logger.logE(TAG, "Given path is not a directory: "+dirpath);
		}
	}
	
	/**
	 * Delete all files from the given path.
	 * @param dirpath  the path to the directory from which files are deleted. 
	 */
	public void deleteAll(String dirpath) {
		File dir = new File(getCachePath()+File.separator+dirpath);
		// make sure the given path is actually a directory
		if(dir.isDirectory()) {
			String[] filenames = dir.list();
			for(String filename : filenames) {
				File file = new File(dir, filename);
				// Only regular files are removed. Subdirectories and their contents stay.
				if(file.isFile() && !file.delete()) {
					Logger.logW(TAG, "File deletion failed: "+file.getPath());
				}
			}
		}
		else {
			Logger.logE(TAG, "Given path is not a directory: "+dir.getAbsolutePath());
		}
	}

	/**
	 * Rename a cached file.
	 * @param fromuri  the uri
	 * @param touri    the uri to be renamed
	 * @return true if renaming is successful
	 */
	public boolean renameFile(String fromuri, String touri) {
		File fromfile = getCacheFileFromUri(fromuri);
		// Both names are derived from their URIs, so the renamed file is then found under touri.
		File tofile = getCacheFileFromUri(touri);
		return fromfile.renameTo(tofile);
	}

	/**
	 * Returns all the files with given suffix in the cache directory.
	 * @param suffix  the file extension
	 * @return the file matching the extension
	 */
	public File[] getFilesWithSuffix(final String suffix) {
		File cachedir = new File (getCachePath());
		// Returns null when the cache directory does not exist, and an empty array when nothing
		// matches.
		return ( cachedir.isDirectory() ? cachedir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(suffix);
			}
			
		}) : null);
	}

	/**
	 * Returns the document pointed by the given uri.
	 * 
	 * @param uristr  the URI pointing to the file
	 * @return the XML document, or null if it cannot be read or parsed
	 */
	public Document getXmlDocument(String uristr) throws FileNotFoundException {
		Document doc = null;
		String filename = getCachePathFromUri(uristr);
		try {
			// FileNotFoundException is an IOException, so a missing file is caught below, logged,
			// and null is returned rather than thrown.
			doc = XmlUtil.parseXML(new FileInputStream(filename));
		} catch (ParserConfigurationException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		} catch (SAXException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		} catch (IOException e) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		}
		return doc;
	}
	
	/**
	 * Return the given file as a bitmap
	 * 
	 * @param uristr  the uri of the image to return
	 * @return the bitmap contained in the file
	 * @throws FileNotFoundException if the file does not exist
	 */
	public Bitmap getBitmap(String uristr) throws FileNotFoundException {
		File infile = getCacheFileFromUri(uristr);
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(infile));
			// decodeStream() returns null when the data cannot be decoded. A missing file throws
			// FileNotFoundException from the FileInputStream above instead.
			return BitmapFactory.decodeStream(is);
		}
		finally {
			if(is!=null) {
				try {
					is.close();
				} catch (IOException e) {
					Logger.logE(TAG, Log.getStackTraceString(e));
				}
			}
		}
	}
}
