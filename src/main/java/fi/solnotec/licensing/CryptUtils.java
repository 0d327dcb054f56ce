package fi.solnotec.licensing;

import android.util.Base64;

import fi.solnotec.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Utility class for encryption and decryption. Contains methods that implement low level
 * encryption and decoding functions.
 */
public final class CryptUtils
{
	
	/**
	 * Generates a digest (checksum) of a given file. Writes the digest to another file.
	 */
	public static final void generateDigest( String digestAlgorithm, File inputfile, File outputfile )
		throws IOException, FileNotFoundException, NoSuchAlgorithmException
	{
		byte[] inbytes = FileUtils.loadFile( inputfile );
		byte[] outbytes = generateDigest( digestAlgorithm, inbytes );
		FileUtils.saveFile( outputfile, outbytes, true );
	}
	public static final byte[] generateDigest( String digestAlgorithm, byte[] inputbytes )
		throws NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance( digestAlgorithm );
		// NOTE MUST consistently order bytes. otherwise false negatives because hashvalues do not match
		md.update( CryptConfig.HASH_SALT );
		md.update( inputbytes );
		md.update( CryptConfig.HASH_SALT, 5, CryptConfig.HASH_SALT.length - 5 );
		md.update( CryptConfig.HASH_SALT, 0, 5 );
		byte[] hashbytes = md.digest();
		return hashbytes;
	}
	public static final byte[] generateDigest( String digestAlgorithm, byte[] inputbytes, 
			int start, int length )
		throws NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance( digestAlgorithm );
		// NOTE MUST consistently order bytes. otherwise false negatives because hashvalues do not match
		md.update( CryptConfig.HASH_SALT );
		// Same salting as the overload above, but only inputbytes[start, start+length) is hashed,
		// so a part of a license can be digested in place.
		md.update( inputbytes, start, length );
		md.update( CryptConfig.HASH_SALT, 5, CryptConfig.HASH_SALT.length - 5 );
		md.update( CryptConfig.HASH_SALT, 0, 5 );
		byte[] hashbytes = md.digest();
		return hashbytes;
	}

	/**
	 * Encodes given file as a base64 wrapped file. Writes the base64 output to another file.
	 */
	public static final void encodeBase64( File infile, File outfile )
			throws Exception
	{
		// Flag 0 is Base64.DEFAULT, which wraps the output into lines.
		byte[] outbytes = Base64.encode( FileUtils.loadFile( infile ), 0 );
		FileUtils.saveFile( outfile, outbytes, true );
	}

	/**
	 * Decodes a base64 encoded file. Writes the decoded output to another file.
	 */
	public static final void decodeBase64( File infile, File outfile )
			throws Exception
	{
		// An invalid base64 input makes decode throw IllegalArgumentException, which is passed on
		// to the caller.
		byte[] outbytes = Base64.decode( FileUtils.loadFile( infile ), 0 );
		FileUtils.saveFile( outfile, outbytes, true );
	}

	/**
	 * Reads a file given as parameter and tries to decode it as a public or
	 * private key.
	 * 
	 * @param keyAlgorithm
	 *            key algorithm
	 * @param keyfile
	 *            file that contains a key
	 * @param keyBitLength
	 *            key size
	 * @return key that was decoded
	 */
	public static Key decodeKey( String keyAlgorithm, File keyfile, final int[] keyBitLength )
		throws FileNotFoundException, IOException, NoSuchAlgorithmException, InvalidKeySpecException
	{
		return decodeKey( keyAlgorithm, FileUtils.loadFile( keyfile ), keyBitLength );
	}
	/**
	 * Tries to decode a given byte array as a public or private key.
	 * 
	 * @param keyAlgorithm
	 *            key algorithm
	 * @param keybytes
	 *            bytes that contain a key
	 * @return key that was decoded
	 */
	public static Key decodeKey( String keyAlgorithm, byte[] keybytes, final int[] keyBitLength )
		throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		// try to recognize whether a public or a private key was given
		Key key;
		// The bytes are tried as an X.509 public key first. An InvalidKeySpecException falls
		// through to PKCS#8 private key parsing, and if that also fails its exception propagates.
		// keyBitLength[0] is written only when the array is non-null.
		try
		{
			RSAPublicKey pubkey = decodePublicKey(keyAlgorithm, keybytes);
			key = pubkey;
			if ( keyBitLength != null )
				keyBitLength[ 0 ] = pubkey.getModulus().bitLength();
		}
		catch ( InvalidKeySpecException e )
		{
			RSAPrivateKey privKey = decodePrivateKey(keyAlgorithm, keybytes); 
			if ( keyBitLength != null )
				keyBitLength[ 0 ] = privKey.getModulus().bitLength();
			key = privKey; 
		}
		return key;
	}

	/**
	 * Tries to decode a given byte array as a public key Converts the given
	 * bytes to a java PublicKey object.
	 * 
	 * @param keyAlgorithm
	 *            key algorithm
	 * @param bytes
	 *            bytes that contain a public key
	 * @return key that was decoded
	 */
	public static final RSAPublicKey decodePublicKey( String keyAlgorithm, byte[] bytes )
		throws InvalidKeySpecException, NoSuchAlgorithmException
	{
		KeyFactory kf = KeyFactory.getInstance( keyAlgorithm );
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec( bytes );
		// The cast assumes the factory yields RSA keys. Any other keyAlgorithm makes it throw
		// ClassCastException, which decodeKey does not catch.
		RSAPublicKey pubkey = (RSAPublicKey) kf.generatePublic( keySpec );
		return pubkey;
	}

	/**
	 * Tries to decode a given byte array as a private key.
	 * 
	 * @param keyAlgorithm
	 *            key algorithm
	 * @param bytes
	 *            bytes that contain a private key
	 * @return key that was decoded
	 */
	public static final RSAPrivateKey decodePrivateKey( String keyAlgorithm, byte[] bytes )
		throws InvalidKeySpecException, NoSuchAlgorithmException
	{
		KeyFactory kf = KeyFactory.getInstance( keyAlgorithm );
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec( bytes );
		RSAPrivateKey privkey = (RSAPrivateKey) kf.generatePrivate( keySpec );
		return privkey;
	}

	/**
	 * Encrypts or decrypts a given file.
	 * 
	 * @param encrypt
	 *            true to encrypt, false to decrypt
	 * @param keyAlgorithm
	 *            algorithm used in key generation
	 * @param cipherAlgorithm
	 *            algorithm used in encryption and decryption
	 * @param keyfile
	 *            file that contains a public or private key
	 * @param inputfile
	 *            file to be processed (encrypted/decrypted)
	 * @param outputfile
	 *            result of encryption or decryption
	 */
	public static final void runCipher( 
			boolean encrypt, 
			String keyAlgorithm, String cipherAlgorithm, 
			File keyfile, File inputfile, File outputfile)
		throws InvalidKeySpecException, NoSuchAlgorithmException,
		NoSuchPaddingException, BadPaddingException, InvalidKeyException,
		IllegalBlockSizeException, FileNotFoundException, IOException
	{
		/*
		 * Decode the given key. Alternatively use decodePrivateKey or
		 * decodePublicKey.
		 */
		final int[] keyBitLength = new int[ 1 ]; // workaround to return multiple params
		// The one-element array carries the modulus bit length out of decodeKey. runCipher needs
		// that length to size its blocks.
		Key key = decodeKey( keyAlgorithm, keyfile, keyBitLength );

		byte[] inbytes = FileUtils.loadFile( inputfile );
		byte[] outbytes;

		outbytes = runCipher( 
			encrypt, 
			key, keyBitLength[ 0 ], 
			cipherAlgorithm, 
			inbytes );
		
		FileUtils.saveFile( outputfile, outbytes, true );
	}

	/**
	 * Encrypts or decrypts given bytes.
	 * 
	 * @param encrypt
	 *            true to encrypt, false to decrypt
	 * @param key
	 *            public or private key used in encryption/decryption
	 * @param keyBitLength
	 *            key size
	 * @param cipherAlgorithm
	 *            algorithm used in encryption and decryption
	 * @param inbytes
	 *            data to be processed (encrypted/decrypted)
	 * @return result of encryption or decryption
	 */
	public static final byte[] runCipher(
			boolean encrypt, 
			Key key, int keyBitLength, 
			String cipherAlgorithm, 
			byte[] inbytes )
		throws NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException,
			InvalidKeyException, IllegalBlockSizeException
	{
		byte[] outbytes;

		Cipher crypter = Cipher.getInstance( cipherAlgorithm );

		// Example: a 2048-bit key gives 256-byte blocks. With PKCS#1 padding an encryption block
		// holds at most 245 input bytes but yields 256 output bytes. Decryption input therefore
		// has to be a whole number of 256-byte blocks.
		int blocksize = keyBitLength / 8;

		if ( encrypt )
		{
			crypter.init(Cipher.ENCRYPT_MODE, key);
			blocksize -= 11; // RSA requires 11 bytes for padding
		}
		else
		{
			crypter.init(Cipher.DECRYPT_MODE, key);
		}

		outbytes = runCipher(crypter, inbytes, blocksize);

		return outbytes;
	}

	/**
	 * Encrypts/decrypts a byte array using given cipher and block size.
	 * 
	 * @param crypter
	 *            cipher used to encrypt/decrypt
	 * @param bytes
	 *            data bytes to encrypted/decrypted
	 * @param blockbytes
	 *            block size in bytes
	 * @return processed data
	 */
	protected static final byte[] runCipher(Cipher crypter, byte[] bytes, int blockbytes)
        throws IllegalBlockSizeException, BadPaddingException
    {
    	// Each block gets its own doFinal, so the output is a plain concatenation of independent
    	// blocks. An empty input gives empty output without touching the cipher. blockbytes
    	// shrinks only for the final block, because the loop ends right after it.
    	ByteArrayOutputStream results = new ByteArrayOutputStream();
        byte[] resultbytes;
    	int inputindex;
    	inputindex = 0;
		// read file data in blocks and process them separately
		while ( inputindex < bytes.length )
		{
			if ( bytes.length - inputindex < blockbytes )
			{
                // handle last part smaller than blockbytes
				blockbytes = bytes.length - inputindex;
			}
			
			// encrypt/decrypt block of data
			resultbytes = crypter.doFinal( bytes, inputindex, blockbytes );
			inputindex += blockbytes;
			results.write( resultbytes, 0, resultbytes.length );
		}
		
		return results.toByteArray();
    }

}
