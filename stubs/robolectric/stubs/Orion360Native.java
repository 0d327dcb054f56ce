/*
 * Stand-in for liborion360, the maker's native renderer and sensor fusion, which is not
 * rebuilt. These shadows are registered in robolectric.properties, so Robolectric instruments
 * the classes that call the library: System.loadLibrary("orion360") then loads nothing and
 * every native method returns its type's default value; nothing is rendered. The licence's
 * public key comes from the library, and this stand-in gives an empty one, which decodes to no
 * key: every licence is refused (LicenseStatus.ERROR_INTERNAL).
 */
package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

public class Orion360Native {

  @Implements(className = "fi.solnotec.orion360.Orion360", isInAndroidSdk = false)
  public static class ShadowOrion360 {
  }

  @Implements(className = "fi.solnotec.orion360.OrionSurfaceView", isInAndroidSdk = false)
  public static class ShadowOrionSurfaceView extends ShadowGLSurfaceView {
  }

  @Implements(className = "fi.solnotec.orion360.SensorFusion", isInAndroidSdk = false)
  public static class ShadowSensorFusion {
  }

  @Implements(className = "fi.solnotec.orion360.CubeMapUV", isInAndroidSdk = false)
  public static class ShadowCubeMapUV {
  }

  @Implements(className = "fi.solnotec.licensing.LicenseVerifier", isInAndroidSdk = false)
  public static class ShadowLicenseVerifier {

    /** An empty public key: decoding it fails, so no licence verifies. */
    @Implementation
    protected static byte[] getPublicKey() {
      return new byte[0];
    }
  }
}
