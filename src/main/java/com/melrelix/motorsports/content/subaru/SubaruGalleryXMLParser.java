/*
 * Turns a "galleries" XML root into an array of SubaruGallery objects, and offers helpers to
 * convert date and boolean text. The constructor must run first: it loads a date pattern from the
 * app's string resources and builds one SimpleDateFormat for the given locale. parseDate reuses
 * that same formatter for every call.
 */
package com.melrelix.motorsports.content.subaru;

import android.content.Context;
import android.util.Log;

import com.melrelix.motorsports.R;

import fi.solnotec.log.Logger;
import fi.solnotec.util.XmlObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * Parses gallery data from XML.
 *
 */
public class SubaruGalleryXMLParser {
	
	private final static String TAG = "SubaruGalleryXMLParser";
	
	private static final String TAG_GALLERIES		= "galleries";	
	
	private SimpleDateFormat mDateFormat = null;
	private Context mContext = null;
	
	//*******************************************************************//	
	public SubaruGalleryXMLParser( Context appContext, Locale locale ) {
		super();
		mContext = appContext;
		if( mDateFormat == null ){
			// The pattern comes from an app resource, so the accepted date layout is set outside
			// this class.
			String dateFormat = mContext.getResources().getString( R.string.date_format_string_gallery_xml );
			mDateFormat = new SimpleDateFormat(dateFormat, locale);
		}
	}
	//*******************************************************************//
	public SubaruGallery[]  parseGalleriesXML( Element root , Object param) {
		SubaruGallery[] gallerys = null;
		// Only a root named "galleries" is parsed. Any other root is logged and the method returns
		// null, not an empty array.
		if( root.getNodeName().equals(TAG_GALLERIES) ) {
			
			gallerys = XmlObject.parseChildList(root, SubaruGallery.class, null, param);
		}
		else {
			Log.e(TAG, "Invalid XML content: encountered node '" + root.getNodeName() +
		               "', but was expecting '" + TAG_GALLERIES);	
		}
		
		return gallerys;
	}
	//*******************************************************************//
	public Date parseDate( String dateString ){
		// Returns null for null input, blank input or text the pattern cannot parse. Parse
		// failures are logged rather than thrown.
		if( dateString == null || mDateFormat == null ) return null;
		Date result = null;
		try{
			if( dateString.trim().length() > 0 ){
				result = mDateFormat.parse(dateString);
			}
		} catch( ParseException e ) {
			Logger.logE(TAG, Log.getStackTraceString(e));
		}
		return result;
	}
	//*******************************************************************//
	public Boolean parseBoolean( String text ) {
		// Tri-state result: "0" or "false" gives false, and "1" or "true" gives true, with the
		// words matched in any letter case. Null, blank or any other text gives null. Matching
		// uses the untrimmed text, so " 1 " also gives null.
		Boolean result = null;
		if( text == null || text.trim().length() == 0 ) {
			// do nothing
		}
		else if( text.equals("0") || text.equalsIgnoreCase( "false" ) ) {
			result = false;
		}
		else if( text.equals("1") || text.equalsIgnoreCase( "true" ) ) {
			result = true;
		}
		return result;
	}
	//*******************************************************************//
}
