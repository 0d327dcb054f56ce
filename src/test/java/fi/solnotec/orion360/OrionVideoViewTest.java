/*
 * Checks that OrionVideoView refuses a video when there is no valid license, leaving nothing
 * playing, and that OrionViewConfig.set copies the mesh parts, the textures and the default
 * rotation rather than sharing them with the source.
 */
package fi.solnotec.orion360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import android.net.Uri;

import fi.solnotec.math.QuatF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrionVideoViewTest {

  @Test
  public void withoutALicenceSettingTheVideoThrowsAndPlaysNothing() {
    OrionVideoView view = new OrionVideoView(RuntimeEnvironment.getApplication());
    try {
      // Without a license the call throws before any playback state is set, so afterwards nothing
      // is playing and the duration is -1.
      view.setVideoURI(Uri.parse("http://127.0.0.1/360/clip.mp4"));
      fail("no licence, yet the video was set");
    } catch (OrionVideoView.LicenseVerificationException e) {
      assertEquals("No valid license for the current application could be found", e.getMessage());
    }
    assertFalse(view.isPlaying());
    assertEquals(-1, view.getDuration());
  }

  @Test
  public void setCopiesDeeply() {
    OrionViewConfig original = new OrionViewConfig();
    // Per the checks below, this part's right edge is 32 and its texture's top is 1.0.
    original.addSphereMeshPart(0, 0, 32, 64, 0.0f, 0.5f, 1.0f, 1.0f);
    // A rotation of 1 radian about Y has w = cos(0.5), the value checked at the end.
    original.setDefaultViewRotation(QuatF.fromRotationAxisY(1.0f));

    OrionViewConfig copy = new OrionViewConfig();
    copy.set(original);
    // Each change made to the copy would show up in the original if set had shared its lists or
    // objects.
    copy.getSphereMeshParts().get(0).right = 16;
    copy.getSphereMeshTextures().get(0).top = 0.25f;
    copy.addSphereMeshPart(32, 0, 32, 64, 0.0f, 0.0f, 1.0f, 0.5f);
    copy.getDefaultViewRotation().w = 0.0f;

    assertEquals(1, original.getSphereMeshParts().size());
    assertEquals(32, original.getSphereMeshParts().get(0).right);
    assertEquals(1.0f, original.getSphereMeshTextures().get(0).top, 0.0f);
    assertNotSame(original.getDefaultViewRotation(), copy.getDefaultViewRotation());
    assertEquals(Math.cos(0.5), original.getDefaultViewRotation().w, 1e-6);
  }
}
