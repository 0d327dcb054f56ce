package com.melrelix.motorsports.content.parser;

import android.content.Context;

import com.melrelix.motorsports.R;

import fi.solnotec.log.Logger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

/**
 * Parent class for content parser.
 * Provides interface to be implemented for a specific content parser.
 */
public abstract class ContentParser {
	
	// Holds the ContentParser tag
	protected static final String TAG = "ContentParser";
	// Holder for context information
	protected Context mContext = null;
	// Holds the content page
	protected ContentPage mContentPage = null;
	
	/**
	 * Readies the object for parsing of content.
	 * @param c
	 */
	public ContentParser(Context c) {
		Logger.logD(TAG, "ContentParser()");
		// readFromFile, readFromAssets and parseDate all dereference this context.
		mContext = c;
	}
	
	/**
	 * 
	 * @param contentPage
	 * Useful for getting and setting the ContentPage from the ContentParser
	 */
	public void setContentPage(ContentPage contentPage) {
    mContentPage = contentPage;
	}
	
	/**
	 * 
	 * @return type ContentPage
	 */
	public ContentPage getContentPage() {
    return mContentPage;
	}
	
	// *****
	// Template methods
	// ******
	
	/**
	 * TODO Describe this definition
	 * @param pageMap
	 * @throws NoContentPageException
	 * @throws UnsupportedContentPageType
	 */
	public abstract void parseContentPage(Map<String, Object> pageMap) throws NoContentPageException, UnsupportedContentPageType;
	
	/**
	 * Reads the content page from the following sources TODO Description of sources
	 */
	public abstract void loadContentPageFromStream(InputStream is);
	/**
	 * Reads the content page from the following sources TODO Description of sources
	 */
	public abstract void loadContentPageFromFile(String filePath);
	/**
	 * Reads the content page from the following sources TODO Description of sources
	 */
	public abstract void loadContentPageFromAssets(String assetPath);
	/**
	 * TODO Description here
	 * Reads the content page from the following sources TODO Description of sources
	 */
	public abstract void loadContentPageFromURI(URI uri);
	
	/** 
	 * Reads from the given input stream and returns the content in a String.
	 * TODO: handle the incorrect encoding problem
	 * @param in input stream
	 * @param encoding format of the stream
	 * @return content in a String, or null if it could not be read
	 */
	protected String readFromStream(InputStream in, String encoding) {
		Logger.logD(TAG, "Reading from stream...");
		String content = null;
		try {
			// read from stream
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(in, encoding));
			StringBuilder sText = new StringBuilder();
			// Every line, the last included, gets the platform separator. On a "\n" platform,
			// "a\r\nb" is read as "a\nb\n".
			String lineSeparator = System.getProperty("line.separator");
			int lines = 0;
			String line;
			while ((line = reader.readLine()) != null) {
			  sText.append(line + lineSeparator);
			  lines++;
			}
			content = sText.toString();
			Logger.logD(TAG, "Successfully read " + lines + " lines (" + 
			            sText.length() + " chars).");
		} catch (NullPointerException e) {
			// InputStreamReader throws this for a null stream. Like every failure here, it leaves
			// content null.
			Logger.logE(TAG, "Cannot read from stream 'null'.", e);
		} catch (UnsupportedEncodingException e) {
			//TODO handle the incorrect encoding problem
			Logger.logE(TAG, "Expected UTF-8 format stream.", e);
		} catch (IllegalArgumentException e) {
			Logger.logE(TAG, "Invalid input stream.", e);
		} catch (IOException e) {
			Logger.logE(TAG, "I/O exception while reading from stream.", e);
		}
		// Null on failure. An empty stream gives "".
		return content;
	}
	
	/**
	 * 
	 * @param filePath
	 * @param encoding 
	 * @return contents from the file read
	 */
	protected String readFromFile (String filePath, String encoding) {
		Logger.logD(TAG, "Reading from file " + filePath + " ...");
		// A missing file returns "", while a read failure in readFromStream returns null, so
		// callers must handle both.
		String s = "";
		FileInputStream fis = null;
		try {
			// Android resolves this name inside the app's private files directory.
			fis = mContext.openFileInput(filePath);
			s = readFromStream(fis, encoding);
		} catch (FileNotFoundException e) {
			Logger.logE(TAG, "File could not be found: " + filePath, e);
		} finally {
			// close stream
			try {
				if (fis != null) {
					// readFromStream never closes its input, so the stream is closed here.
					fis.close();
				}
				Logger.logD(TAG, "Finished reading from file " + filePath + " ...");
			} catch (IOException e) {
				Logger.logE(TAG, "I/O exception when closing stream.", e);
			}
		}
		return s;
	}
	
	
	/**
	 * 
	 * @param inpFile
	 * @param encoding
	 * @return 
	 * This method returns the file that was read from the asset 
	 * and creates a file input stream for it 
	 */
	protected String readFromAssets(String inpFile, String encoding) {
		Logger.logD(TAG, "Reading from assets " + inpFile + "...");
		// An open failure returns "", while a read failure returns null.
		String s = "";
		InputStream fis = null;
		try {
			// The path is relative to the app's assets folder.
			fis = mContext.getAssets().open(inpFile);
			s = readFromStream(fis, encoding);
		} catch (IOException e) {
			Logger.logE(TAG, "I/O exception when opening stream.", e);
		} finally {
			// close stream
			try {
				if (fis != null) {
					fis.close();
				}
				Logger.logD(TAG, "Finished reading from assets " + inpFile + " ...");
			} catch (IOException e) {
				Logger.logE(TAG, "I/O exception when closing stream.", e);
			}
		}
		return s;
	}
	
	/**
	 *  
	 * @param uri
	 * @param mimeType
	 * @param encoding
	 * @return content read, or null if it could not be read
	 * Posts to the uri with the Http client and reads the response
	 */
	protected String readFromURI (URI uri, String mimeType, String encoding) {
		Logger.logD(TAG, "Reading from URI " + uri + " ...");
		String s = null;
		// A new client is built on every call and shut down in the finally block.
		DefaultHttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());
		HttpPost httpPost = new HttpPost(uri);
		httpPost.setHeader("Content-type", mimeType);
		InputStream is = null;
		try {
			HttpResponse response = httpClient.execute(httpPost);
			// Any status other than 200, including other 2xx codes, leaves s null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
				s = readFromStream(is, encoding);
			} else {
				Logger.logE(TAG, "HTTP response " + response.getStatusLine() + " from " + uri);
			}
		} catch (ClientProtocolException e) {
			Logger.logE(TAG, "Client protocol exception when opening stream.", e);
		} catch (IOException e) {
			Logger.logE(TAG, "I/O exception when opening stream.", e);
		} catch (IllegalStateException e) {
			Logger.logE(TAG, "Illegal state exception when opening stream.", e);
		} finally {
			try {
				if (is != null) {
					// The entity stream is closed before the connection manager shuts down below.
					is.close();
				}
				Logger.logD(TAG, "Finished reading from URI " + uri + " ...");
			} catch (IOException e) {
				Logger.logE(TAG, "I/O exception when closing stream.", e);
			}
			// This runs on every path, after the stream is closed.
			httpClient.getConnectionManager().shutdown();
		}
		return s;
	}

	/**
	 * Parses the text using the specified locale and pre-defined format specified in resource as "date_format_string".<br/>
	 * @param text Text to be parsed
	 * @param locale Local to be used for parsing
	 * @return Parsed date
	 * @see java.text.SimpleDateFormat
	 * 
	 */
	protected Date parseDate(String text, Locale locale) {
		Date date = null;
		try {
			// Get the date format String (i.e. "yyyy-MM-dd HH:mm:ssZ")
			String dateFormatString = mContext.getResources().getString(R.string.date_format_string);
			// A new formatter is built per call because SimpleDateFormat instances are not
			// thread-safe.
			SimpleDateFormat formatter = new SimpleDateFormat(dateFormatString, locale);
			// A null text returns null, but the format resource is still looked up first.
			if (text!=null) {
				// DateFormat.parse may stop before the end of the text and ignore any trailing
				// characters.
				date = formatter.parse(text);
			}
		} catch (NullPointerException e) {
			// Thrown if the string resource is missing
			Logger.logE(TAG, "Failed to parse date, no format string. Define a format string in a resource file with key 'date_format_string'", e);
		} catch (IllegalArgumentException e) {
			// Thrown if the parsing format string is invalid (i.e. missing characters or invalid symbols)
			Logger.logE(TAG, "Failed to parse date, invalid format string", e);
		} catch (ParseException e) {
			// Thrown upon parsing time
			Logger.logE(TAG, "Failed to parse date, parsing error from " + text, e);
		}
		// Null when text is null or on any failure.
		return date;
	}

	
	/**
	 * TODO Description here
	 * Thrown when there is no content page
	 */
	public class NoContentPageException extends Exception {

		static final long serialVersionUID = 1L;

		/**
		 * This is a non-static inner class, so it needs an enclosing ContentParser instance.
		 */
		public NoContentPageException() {
			super("No Content Page (null)");
		}

	}
	
	/**
	 * TODO Description here
	 * This class sends out an exception for unsupported content model definitions
	 */
	public class UnsupportedContentPageType extends Exception {

		static final long serialVersionUID = 1L;

		/**
		 * This is a non-static inner class, so it needs an enclosing ContentParser instance.
		 */
		public UnsupportedContentPageType() {
			super("Unsupported Content Page type");
		}

	}
}
