package fi.solnotec.licensing;

import android.util.Base64;

import fi.solnotec.log.Logger;
import fi.solnotec.util.ByteArrayUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Utility methods for analyzing a license. These methods make it possible to 
 * verify the validity of a valid license. This class focuses on processing 
 * already parsed license data.
 */
public class LicenseAnalyzer
{
	
	/**
	 * Analyzes a parsed license to check that the license is intended for
	 * the given package.
	 * @param licensedata license data
	 * @param packagename package name to verify
	 * @return a license status enum value
	 */
	public static final LicenseStatus verifyLicenseMessageValidity( 
		HashMap<String, ArrayList<String>> licensedata, String packagename )
    {
    	// no data and no license in this world is the same
    	if ( licensedata == null )
    		return LicenseStatus.ACCESS_DENIED_LICENSE_NOT_FOUND;

    	/*
    	 * there can be many declared packages. this program is authorized if
    	 * any of them is verified.
    	 */
    	ArrayList<String> packagenames = licensedata.get( CryptConfig.LICENCE_MESSAGE_KEY_PACKAGENAME ); 
    	if ( packagenames == null )
    		return LicenseStatus.ACCESS_DENIED_LICENSE_NOT_FOUND;
    	
    	// Each declared pattern is matched against the whole package name, where * stands for any
    	// run of characters, including none. Example: "com.*.app" matches "com.foo.app", and
    	// "com.*" matches anything starting with "com.". A match returns
    	// ACCESS_DENIED_VALID_MESSAGE.
    	for ( String declaredpackagename : packagenames )
    	{
    		/*
    		 *  this check starts in the likely case in which no * exists, and if it exists it
    		 *  immediately returns. so the typical review requires very little processing steps.
    		 *  license message may not have too many * wildcards because it can compromise the 
    		 *  performance of this method significantly. for example "**" with a long package name 
    		 *  of a few hundred bytes would require a lot of processing time. 
    		 */
    		String unmatchedpackagename = packagename;
    		// Every pattern starts again from the full package name with no wildcard pending.
    		int declpackagenameindex = 0;
    		boolean allowunmatched = false;
    		while ( true )
    		{
    			// check this package name level (decl and actual) from beginning to *
    			int declpackagenamewildcardindex = declaredpackagename.indexOf( '*', declpackagenameindex );
    			if ( declpackagenamewildcardindex == -1 )
    			{
    	    		// check what is left from this package name level (decl and actual) after the last *
    				String declaredpackagenameafterwildcard = declaredpackagename.substring( declpackagenameindex );
    				if ( allowunmatched )
    				{
    					// even after last wildcard the string can be in the beginning
    					int index = unmatchedpackagename.indexOf( declaredpackagenameafterwildcard );
    					if ( index != -1 )
    					{
    						unmatchedpackagename = unmatchedpackagename.substring( index ); 
    		    			if ( unmatchedpackagename.equals( declaredpackagenameafterwildcard ) )
    		    				return LicenseStatus.ACCESS_DENIED_VALID_MESSAGE;
    					}
    					// no match in end of package name, fail
    				}
    				else
    				{
    					if ( unmatchedpackagename.equals( declaredpackagenameafterwildcard ) )
    						return LicenseStatus.ACCESS_DENIED_VALID_MESSAGE; // success without wildcards
    					// no match to previous wildcard, fail
    				}
    				break;
    			}
    			String declaredpackagenameb4wildcard = declaredpackagename.substring( 
    				declpackagenameindex, declpackagenamewildcardindex );

    			if ( allowunmatched )
    			{
    				/* 
    				 * when there was a wildcard before, which now has been reached, find from the rest
    				 * of the string the first item matching string b4 wildcard and then cut string 
    				 * before the match
    				 */
    				int index = unmatchedpackagename.indexOf( declaredpackagenameb4wildcard );
    				// After a wildcard the next literal may appear anywhere later. The name is cut
    				// to its first occurrence, so the startsWith check below then passes.
    				if ( index == -1 )
    					// not found, fail
    					break;
    				unmatchedpackagename = unmatchedpackagename.substring( index ); 
    			}
    			// Without a preceding wildcard the literal must sit at the very start of the
    			// remaining name.
    			if ( unmatchedpackagename.startsWith( declaredpackagenameb4wildcard ) == false )
    				// no match in beginning of package name, fail
    				break;

    			// check until next wildcard
    			declpackagenameindex = declpackagenamewildcardindex + 1;
    			unmatchedpackagename = unmatchedpackagename.substring( declaredpackagenameb4wildcard.length() );
    			
    			// A pattern ending in * accepts any remainder, including an empty one.
    			if ( declpackagenameindex >= declaredpackagename.length() )
    				return LicenseStatus.ACCESS_DENIED_VALID_MESSAGE; // success between beginning and wildcard
    			allowunmatched = true;
    		}
    	}
    	// no match, not valid for this package
    	return LicenseStatus.ACCESS_DENIED_INVALID_LICENSE;
    }
	
    /**
     * Analyzes the signature in a license to check that the signature matches
     * the digest of the license message. These methods only verify that the
     * signature was made with the key pair of the given public key, not whether
     * the license is signed by <b>a person or vendor it claims</b>.
	 * @param licenseBytes complete license, both the message and the signature
     * @param pubkey public key to verify signature data against
     * @return a license status enum value
     */
    public static final LicenseStatus verifyLicenseSignatureValidity(
    	byte[] licenseBytes, RSAPublicKey pubkey )
    {
    	// no data and no license in this world is the same
    	if ( licenseBytes == null )
    		return LicenseStatus.ACCESS_DENIED_LICENSE_NOT_FOUND;
    	
		// Both parts are located from the same begin tag. The message ends where the tag starts,
		// and the signature starts right after it.
		int[] messagepartindex = LicenseParser.findMessagePart( licenseBytes );
		// check whether the license contain a message part
		if ( messagepartindex == null )
    		return LicenseStatus.INVALID_MESSAGE_NOT_FOUND;

    	int[] signatureindex = LicenseParser.findSignaturePart( licenseBytes );
    	// check whether the license contain a signature part
    	if ( signatureindex == null )
    		return LicenseStatus.INVALID_SIGNATURE_NOT_FOUND;

		byte[] decryptedbytes, encoded;

		// NOTE in case base64 data contains non-allowed characters a runtime exception is thrown
		encoded = null;
		try
		{
			encoded = Base64.decode( licenseBytes, signatureindex[ 0 ], signatureindex[ 1 ], 
				Base64.DEFAULT );
		} 
		catch( IllegalArgumentException e ) { /*ignore*/ }

		// check whether signature part can be base64 decoded
		if ( encoded == null )
			return LicenseStatus.INVALID_SIGNATURE;

		// decrypt using given public key
		try
		{
			// The signature is expected to be the salted SHA-512 digest of the message part,
			// encrypted with the matching private key. Decrypting it with the public key recovers
			// that digest.
			decryptedbytes = CryptUtils.runCipher( 
				false, pubkey, 
				pubkey.getModulus().bitLength(), 
				CryptConfig.CIPHER_ALGORITHM, encoded );
			
	        // calculate digest from our plain text license part
			byte[] calculateddigest = CryptUtils.generateDigest( 
				"SHA-512", licenseBytes, 
				messagepartindex[ 0 ], messagepartindex[ 1 ] );
	
			// compare digests
			if ( ByteArrayUtils.equals( calculateddigest, decryptedbytes ) )
				return LicenseStatus.ACCESS_DENIED_VALID_SIGNATURE;
			return LicenseStatus.INVALID_SIGNATURE_MISMATCH;
		}
		catch ( InvalidKeyException e ) { /*ignore*/ }
		catch ( NoSuchAlgorithmException e ) { /*ignore*/ }
		catch ( NoSuchPaddingException e ) { /*ignore*/ }
		catch ( IllegalBlockSizeException e ) { /*ignore*/ }
		catch ( BadPaddingException e )
		{
			Logger.logW( "LicenseAnalyzer", "Invalid cipher" );
			return LicenseStatus.INVALID_SIGNATURE;
		}
		
		// Only BadPaddingException is reported as an invalid signature. The other cipher
		// exceptions fall through to this internal error status.
		return LicenseStatus.ERROR_INTERNAL; 
    }

}
