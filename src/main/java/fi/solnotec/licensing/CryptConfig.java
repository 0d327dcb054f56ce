package fi.solnotec.licensing;

/**
 * Application specific configuration of encryption and decryption functions.
 * Contains algorithms and other configuration values that can be used by other
 * codes and methods when processing licenses.
 */
public final class CryptConfig
{
	/** License file suffix */
	public static final String DEFAULT_SUFFIX_LICENSE = ".lic";
	/** License file suffix when used as an Android resource */
	public static final String DEFAULT_SUFFIX_LICENSE_RESOURCE = "_lic";

	/** Algorithm used for key encryption and decryption */
	static final String KEY_ALGORITHM = "RSA";

	/** Algorithm used in cipher (signature) encryption and decryption */
	static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

	/** Hash salt.  */
	static final byte[] HASH_SALT = new String( 
		"rxItsvqpArtjdFDkPCbIJspfK9F7SbrW" ).getBytes();
	
	
	/** License parts */
	public static final String LICENSE_TAG_META = "===========================";
	/**
	 * These tags stop before the version digit, so they match any signature version. The parser
	 * searches for the full V1 tags below instead. The V1 begin tag includes its trailing newline,
	 * so the signature found after it starts on the next line.
	 */
	public static final String LICENSE_TAG_SIGNATURE_BEGIN = " BEGIN-SIGNATURE-V";
	public static final String LICENSE_TAG_SIGNATURE_END = "== END-SIGNATURE-V";
	
	/** Marks beginning where license message starts */
    public static final String SIGNATURE_TAG_BEGIN =
    	"========== BEGIN-SIGNATURE-V1 ==========\n";
    
    /** Marks the end of license message */
    public static final String SIGNATURE_TAG_END = 
    		"=========== END-SIGNATURE-V1 ===========";


	/** package name */
	public static final String LICENCE_MESSAGE_KEY_PACKAGENAME = "packagename";
	
	
}
