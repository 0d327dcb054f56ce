package fi.solnotec.util;

import android.util.Base64;
import android.util.Log;

import fi.solnotec.log.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

/**
 * String joining, digest and size formatting helpers.
 */
public class StringUtil {

  private final static String TAG = "StringUtil";
  
  /**
   * Example: join(",", {1, 2, 3}) gives "1,2,3". An empty array gives "".
   */
  public static String join(String glue, int[] array) {

    if (array.length == 0) {
      return "";
    }

    StringBuilder str = new StringBuilder();

    str.append(Integer.toString(array[0]));

    for (int n = 1; n < array.length; n++) {
      str.append(glue).append(array[n]);
    }

    return str.toString();
  }

  /**
   * Uses each element's toString(), so a null element throws. An empty collection gives "".
   */
  public static <T> String join(String glue, Collection<? extends Object> col) {
    if (col.size() == 0) {
      return "";
    }

    StringBuilder str = new StringBuilder();

    Iterator<? extends Object> it = col.iterator();
    str.append(it.next().toString());

    while (it.hasNext()) {
      str.append(glue).append(it.next().toString());
    }

    return str.toString();
  }

  public static <T> String join(String glue, String array[]) {
    if (array.length == 0) {
      return "";
    }

    StringBuilder str = new StringBuilder();

    str.append(array[0].toString());

    for (int n = 1; n < array.length; n++) {
      str.append(glue).append(array[n].toString());
    }

    return str.toString();
  }

  /**
   * Produces a MD5 digest for array of strings.
   * 
   * @param strings one or more array of strings
   * @return URL-safe Base64 encoded digest, or null
   */
  public static String getDigestMD5(String... strings) {
    // These wrappers log and return null when the algorithm is unavailable.
    String digest = null;
    try {
      digest = StringUtil.getDigest("MD5", strings);
    } catch (NoSuchAlgorithmException e) {
      Logger.logE(TAG, Log.getStackTraceString(e));
    }

    return digest;
  }

  /**
   * Produces a MD5 digest for array of binaries.
   * 
   * @param bins one or more array of binaries
   * @return URL-safe Base64 encoded digest, or null
   */
  public static String getDigestMD5(byte[]... bins) {
    String digest = null;
    try {
      digest = StringUtil.getDigest("MD5", bins);
    } catch (NoSuchAlgorithmException e) {
      Logger.logE(TAG, Log.getStackTraceString(e));
    }

    return digest;
  }

  /**
   * Produces a MD5 digest for array of strings.
   * 
   * @param strings collection of strings
   * @return URL-safe Base64 encoded digest, or null
   */
  public static String getDigestMD5(Collection<String> strings) {
    String digest = null;
    try {
      digest = StringUtil.getDigest("MD5", strings);
    } catch (NoSuchAlgorithmException e) {
      Logger.logE(TAG, Log.getStackTraceString(e));
    }

    return digest;
  }

  /**
   * Produces a SHA-256 digest for array of strings.
   * 
   * @return URL-safe Base64 encoded digest, or null
   */
  public static String getDigestSHA256(String... strings) {
    String digest = null;
    try {
      digest = StringUtil.getDigest("SHA-256", strings);
    } catch (NoSuchAlgorithmException e) {
      Logger.logE(TAG, Log.getStackTraceString(e));
    }

    return digest;
  }

  /**
   * Produces a SHA-256 digest for array of binaries.
   * 
   * @return URL-safe Base64 encoded digest, or null
   */
  public static String getDigestSHA256(byte[]... bins) {
    String digest = null;
    try {
      digest = StringUtil.getDigest("SHA-256", bins);
    } catch (NoSuchAlgorithmException e) {
      Logger.logE(TAG, Log.getStackTraceString(e));
    }

    return digest;
  }

  
  public static String getDigestSHA256(Collection<String> strings) {
    String digest = null;
    try {
      digest = StringUtil.getDigest("SHA-256", strings);
    } catch (NoSuchAlgorithmException e) {
      Logger.logE(TAG, Log.getStackTraceString(e));
    }

    return digest;
  }

  public static String getDigestSHA1(String... strings) {
    String digest = null;
    try {
      digest = StringUtil.getDigest("SHA-1", strings);
    } catch (NoSuchAlgorithmException e) {
      Logger.logE(TAG, Log.getStackTraceString(e));
    }

    return digest;
  }

  public static String getDigestSHA1(byte[]... bins) {
    String digest = null;
    try {
      digest = StringUtil.getDigest("SHA-1", bins);
    } catch (NoSuchAlgorithmException e) {
      Logger.logE(TAG, Log.getStackTraceString(e));
    }

    return digest;
  }
      
  public static String getDigestSHA1(Collection<String> strings) {
    String digest = null;
    try {
      digest = StringUtil.getDigest("SHA-1", strings);
    } catch (NoSuchAlgorithmException e) {
      Logger.logE(TAG, Log.getStackTraceString(e));
    }

    return digest;
  }
  
  /**
   * Strings are hashed back to back with no separator, so ("ab", "c") and ("a", "bc") give the
   * same digest. Bytes come from the platform default charset.
   */
  public static String getDigest(String algorithm, String... strings) throws NoSuchAlgorithmException {

    MessageDigest md = MessageDigest.getInstance(algorithm);

    for (String str : strings) {
      md.update(str.getBytes());
    }

    return getDigest(md.digest());
  }

  public static String getDigest(String algorithm, byte[]... bins) throws NoSuchAlgorithmException {

    MessageDigest md = MessageDigest.getInstance(algorithm);

    for (byte[] bin : bins) {
      md.update(bin);
    }

    return getDigest(md.digest());
  }

  public static String getDigest(String algorithm, Collection<String> strings)
      throws NoSuchAlgorithmException {

    MessageDigest md = MessageDigest.getInstance(algorithm);

    for (String str : strings) {
      md.update(str.getBytes());
    }

    return getDigest(md.digest());
  }

  /**
   * URL-safe Base64 with no padding or line breaks. MD5 gives 22 characters, SHA-1 27 and SHA-256
   * 43.
   */
  public static String getDigest(byte[] digest) throws NoSuchAlgorithmException {

    String digestB64 = Base64.encodeToString(digest, Base64.NO_PADDING | Base64.NO_WRAP
        | Base64.URL_SAFE);

    return digestB64;
  }
  
  /**
   * Formats file size to human readable string.
   * 
   * @param bytes File size bytes
   * @param si Use SI units (1MB = 1000KB)
   * @return Human readable string for file size
   */
	public static String getHumanReadableByteCount(long bytes, boolean si) {
		// Examples: 1536 with binary units gives "1.5 KiB", and 1500 with SI gives "1.5 kB".
		// Locale.US keeps the decimal point a dot.
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
}
