/*
 * Builds license bytes by hand and checks that LicenseParser splits them into key-value lists and
 * a decoded signature, and that both parsers return null when the signature tags are missing or
 * unclosed.
 */
package fi.solnotec.licensing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseParserTest {

  /**
   * The bytes include 0xfe and 0x7f, so the round trip covers values on both sides of the signed
   * byte limit.
   */
  private static final byte[] SIGNATURE = new byte[] { 1, 2, 3, (byte) 0xfe, 0x7f, 42 };

  private static byte[] license(String message) {
    // The layout is the message, the begin tag, the Base64 signature, the end tag and a newline.
    return (message + CryptConfig.SIGNATURE_TAG_BEGIN + Base64.encodeToString(SIGNATURE, Base64.DEFAULT)
        + CryptConfig.SIGNATURE_TAG_END + "\n").getBytes();
  }

  @Test
  public void readsTheMessageAndTheSignature() {
    // The message mixes a # comment with CRLF, a blank line and comma-separated values. Three keys
    // in the result means the comment and blank line were skipped, and the split values become
    // list entries.
    byte[] lic = license("# comment\r\nenableFeatureExplicit=tags,screenshots\nlogo=none\n\nlast=x\n");

    HashMap<String, ArrayList<String>> message = LicenseParser.parseLicenseMessage(lic);
    assertEquals(3, message.size());
    assertEquals(Arrays.asList("tags", "screenshots"), message.get("enableFeatureExplicit"));
    assertEquals(Arrays.asList("none"), message.get("logo"));
    assertEquals(Arrays.asList("x"), message.get("last"));
    assertArrayEquals(SIGNATURE, LicenseParser.parseLicenseSignature(lic));
  }

  @Test
  public void aLicenseWithoutTheSignatureTagsIsNotParsed() {
    byte[] lic = "logo=none\n".getBytes();
    assertNull(LicenseParser.parseLicenseMessage(lic));
    assertNull(LicenseParser.parseLicenseSignature(lic));
    // A begin tag without an end tag gives no signature.
    byte[] unterminated = ("logo=none\n" + CryptConfig.SIGNATURE_TAG_BEGIN + "AQID").getBytes();
    assertNull(LicenseParser.parseLicenseSignature(unterminated));
  }
}
