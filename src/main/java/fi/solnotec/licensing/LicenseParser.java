package fi.solnotec.licensing;

import android.util.Base64;

import fi.solnotec.util.ByteArrayUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Utility methods for parsing a license, useful when implementing an application 
 * that wants to process license data. These methods make it possible to extract 
 * the signature (for verifying validity) from a license, as well as to parse the 
 * payload/message. This class focuses on raw data and normal parsing.
 */
public class LicenseParser
{
	
	/**
	 * Extracts the signature (binary) from license.
	 * @param licenseBytes complete license, both the message and the signature
	 * @return just the signature (so this method works like a stripper), or null if parsing failed
	 */
	public static final byte[] parseLicenseSignature( byte[] licenseBytes )
	{
		// get index and length of encoded signature
		int[] signatureindex = findSignaturePart( licenseBytes );
		// Null when either tag is missing. It is also null below when the base64 decoding fails.
		if ( signatureindex == null )
			return null;
	
		// decode from base64
		byte[] signature = null;
		try
		{
			signature = Base64.decode( licenseBytes, signatureindex[ 0 ], signatureindex[ 1 ], 
					Base64.DEFAULT );
		} 
		catch( IllegalArgumentException e ) { /*ignore*/ }

		return signature;
	}

	/**
	 * Parses a license message from the given license bytes.
	 */
	public static final HashMap<String, ArrayList<String>> parseLicenseMessage( byte[] licenseBytes )
	{
		int[] messagepartindex = findMessagePart( licenseBytes );
		if ( messagepartindex == null )
			return null;
		
		HashMap<String, ArrayList<String>> licenseData;
		licenseData = new HashMap<String, ArrayList<String>>();
		int index = messagepartindex[ 0 ];
		final byte[] lineendmark = new byte[] { '\n' }; // trailing \r is removed by trim
		while ( index < messagepartindex[ 0 ] + messagepartindex[ 1 ] )
		{
			int lineend = ByteArrayUtils.find( 
				licenseBytes, // where to search 
				index, messagepartindex[ 1 ], // use specified segment of search data array 
				lineendmark, 0, lineendmark.length ); // search line end
			// find gives -1 when no newline follows, which happens when the message part ends
			// without a line end.
			if ( lineend == -1 )
			{
				// take all remaining data as last line even without line end
				parseLicenseLine( licenseData, 
					new String( licenseBytes, index, messagepartindex[ 0 ] + messagepartindex[ 1 ] - index ).trim() );
				index = messagepartindex[ 0 ] + messagepartindex[ 1 ];
				break;
			}
			else
			{
				parseLicenseLine( licenseData, 
					new String( licenseBytes, index, lineend - index ).trim() );
				// Skip past the newline so the next line starts after it.
				index = lineend + 1;
			}
		}
		return licenseData;
	}

	/**
	 * Extracts the license data items from given license line.
	 */
	private final static void parseLicenseLine( 
		HashMap<String, ArrayList<String>> parseddata, String licenseline )
    {
    	// Blank lines and lines starting with #, // or % are ignored.
    	if ( licenseline == null || licenseline.length() == 0 )
    		return;
    	if ( licenseline.startsWith( "#" ) || licenseline.startsWith( "//" ) || licenseline.startsWith( "%" ) )
    		return;
    	// The line is split only at the first '=', so values may contain '='. Lines without '='
    	// are dropped. A repeated key adds to the same list.
    	String[] tokens = licenseline.split( "=", 2 );
		if ( tokens.length == 2 )
		{
			ArrayList<String> values = parseddata.get( tokens[ 0 ] );
			if ( values == null )
			{
				values = new ArrayList<String>();
				parseddata.put( tokens[ 0 ], values );
			}
			// Values are not trimmed, so "a, b" keeps a leading space. An empty value after '='
			// still adds one empty string.
			tokens = tokens[ 1 ].split( "," );
			for ( String value : tokens )
				values.add( value );
		}
    }
	
	/**
	 * Finds the beginning index and length of the payload/message part in a license.
	 * The message is the data before the signature begin tag.
	 */
	protected final static int[] findMessagePart( byte[] licenseBytes )
	{
		byte[] begintag = CryptConfig.SIGNATURE_TAG_BEGIN.getBytes();
		int index = ByteArrayUtils.find( 
			licenseBytes, // where to search 
			0, licenseBytes.length, // use all of search data
			begintag, 0, begintag.length ); // search this tag
		if ( index == -1 )
			return null;
		// The pair is {start, length}: the message runs from byte 0 up to, but not including, the
		// begin tag.
		return new int[] { 0, index }; 
	}
	
	/**
	 * Finds the beginning index and length of a Base64 encoded signature in a license.
	 * The signature is the data between the signature begin and end tags.
	 */
	protected final static int[] findSignaturePart( byte[] licenseBytes )
	{
		byte[] begintag = CryptConfig.SIGNATURE_TAG_BEGIN.getBytes();
		int beginindex = ByteArrayUtils.find(
			licenseBytes, // where to search 
			0, licenseBytes.length, // use all of search data
			begintag, 0, begintag.length ); // search this tag
		if ( beginindex == -1 )
			return null;
		beginindex += begintag.length;
		
		byte[] endtag = CryptConfig.SIGNATURE_TAG_END.getBytes();
		// The end tag is searched only after the begin tag. The returned length stops at the end
		// tag and includes any newline before it.
		int endindex = ByteArrayUtils.find(
			licenseBytes, // where to search 
			beginindex, licenseBytes.length, // use data after begin tag
			endtag, 0, endtag.length ); 
		if ( endindex == -1 )
			return null;
		
		return new int[] { beginindex, endindex - beginindex };
	}

}
