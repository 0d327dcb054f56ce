/*
 * Checks two FileUtils rules: a dot inside a folder name is not an extension, and readFully throws
 * EOFException when a stream ends before the given size.
 */
package fi.solnotec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import org.junit.Test;

public class FileUtilsTest {

  @Test
  public void aDotInAFolderIsNoExtension() {
    assertEquals(".mp4", FileUtils.getExtension("/sdcard/Movies/v1.2/clip.mp4", true));
    assertEquals("", FileUtils.getExtension("/sdcard/Movies/v1.2/clip", true));
    assertEquals("/sdcard/Movies/v1.2/clip", FileUtils.stripExtension("/sdcard/Movies/v1.2/clip"));
  }

  @Test
  public void aStreamShorterThanTheSizeGivenIsAnError() throws Exception {
    try {
      // Three bytes against a size of five: the stream ends two bytes early.
      FileUtils.readFully(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), 5);
      fail("short data was taken for whole");
    } catch (EOFException e) {
      // The caller learns that the data is short
    }
  }
}
