/*
 * Parses a gallery document with SubaruGalleryXMLParser and checks the paths the parsed media
 * build from the gallery's settings and type data, which come later in the document than the
 * media. It also checks which strings XmlObject.parseBoolean takes as true.
 */
package com.melrelix.motorsports.content.subaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fi.solnotec.util.XmlObject;
import fi.solnotec.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A gallery document parsed through the XmlObject helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class SubaruGalleryXMLParserTest {

  /**
   * The document has one gallery next to a notAGallery sibling, a junk element among the search
   * tags, and settings after the catalogs. Each expected path joins the asset path, a format
   * directory and a file name.
   */
  static final String GALLERY = "<galleries><gallery><galleryName>G</galleryName><videoCount>1</videoCount>"
      + "<galleryTypeData><galleryType><enlargeFormat><format><formatDirectory>big</formatDirectory></format></enlargeFormat>"
      + "<videoFormat><format><formatDirectory>video</formatDirectory></format></videoFormat></galleryType></galleryTypeData>"
      + "<catalogs><catalog><media><image><imageFileName>a.jpg</imageFileName></image>"
      + "<video><videoMp4Name>v.mp4</videoMp4Name><coverImageData><image><imageFileName>c.jpg</imageFileName></image></coverImageData></video>"
      + "</media></catalog></catalogs><searchTags><junk/><searchTag><searchTagName>rally</searchTagName></searchTag></searchTags>"
      + "<settings><galleryAssetPath>/media/</galleryAssetPath></settings></gallery><notAGallery/></galleries>";

  @Test
  public void theWholeGalleryIsParsedAndFinished() throws Exception {
    SubaruGalleryXMLParser parser = new SubaruGalleryXMLParser(RuntimeEnvironment.getApplication(), Locale.US);
    SubaruGallery[] galleries = parser.parseGalleriesXML(
        XmlUtil.parseXML(new ByteArrayInputStream(GALLERY.getBytes("UTF-8"))).getDocumentElement(), parser);

    // Elements that are not of the class are left out
    assertEquals(1, galleries.length);
    SubaruGallery gallery = galleries[0];
    assertEquals(1, gallery.searchTags.length);
    // onFinishParse handed the settings and the type, which come after the media, to the media
    assertEquals("/media/big/a.jpg", gallery.getImage(0).getEnlargedPath());
    assertEquals("/media/video/v.mp4", gallery.getVideo(0).getMp4VideoPath());
    // The video's cover image was given the gallery before its children were parsed
    assertEquals("/media/big/c.jpg", gallery.getVideo(0).getCoverImage().getEnlargedPath());
  }

  @Test
  public void booleansAreOneOrTrue() {
    // 1 and TRUE are read as true, while yes and null give false without throwing.
    assertTrue(XmlObject.parseBoolean("1"));
    assertTrue(XmlObject.parseBoolean("TRUE"));
    assertFalse(XmlObject.parseBoolean("yes"));
    assertFalse(XmlObject.parseBoolean(null));
  }
}
