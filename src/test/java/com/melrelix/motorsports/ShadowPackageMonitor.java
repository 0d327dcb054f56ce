package com.melrelix.motorsports;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part that Robolectric lacks on SDK 35: ShareActionProvider watches the installed
 * packages through PackageMonitor, whose registration Robolectric's package manager refuses.
 * No package changes here, so there is nothing to watch.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

  /**
   * Does nothing, so ShareActionProvider can register.
   */
  @Implementation
  protected void register(Context context, UserHandle user, Handler handler) {
  }

  /**
   * Nothing was registered, so nothing is undone.
   */
  @Implementation
  protected void unregister() {
  }
}
