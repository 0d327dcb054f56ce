/*
 * Checks that SubaruItem picks the largest year among its year tags and that reset clears every
 * field set beforehand.
 */
package com.melrelix.motorsports.content.subaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubaruItemTest {

  @Test
  public void theYearTagIsTheMostRecentYear() {
    SubaruItem item = new SubaruItem(SubaruItem.Type.ARTICLE);
    // The tags are added as 2014, 2016, 2015, so the year tag is the largest year and not the last
    // one added, and the event year matches it.
    item.addTag("subaru:motorsports/years/2014");
    item.addTag("subaru:motorsports/years/2016");
    item.addTag("subaru:motorsports/years/2015");
    assertEquals(Integer.valueOf(2016), item.getYearTag());
    assertEquals(Integer.valueOf(2016), item.getEventYear());
  }

  @Test
  public void resetLeavesNothingOfThePreviousContent() {
    SubaruItem item = new SubaruItem(SubaruItem.Type.DRIVER);
    item.setUID("d1");
    item.setCreationDate(new Date(0));
    item.setModificationDate(new Date(0));
    item.setBodyText("Champion", "");
    item.setCarInfo("WRX STI");
    item.setRacerNumber(75);
    item.setCoverImageAspectRatio(1.0f);

    // After reset every field set above reads as absent or null, and the aspect ratio goes back to
    // that of a fresh item of the same type.
    item.reset();
    assertFalse(item.hasUID());
    assertNull(item.getCreationDate());
    assertNull(item.getModificationDate());
    assertFalse(item.hasBodyText());
    assertFalse(item.hasCarInfo());
    assertFalse(item.hasRacerNumber());
    // A fresh item's ratio is used instead of a fixed number, so the test does not depend on the
    // default value.
    assertEquals(new SubaruItem(SubaruItem.Type.DRIVER).getCoverImageAspectRatio(), item.getCoverImageAspectRatio(), 0.0f);
  }
}
