/*
 * Checks that, with every network down, video files in the app's folder under external storage
 * become local cards on the index while other files are left out, and that such a card leads
 * through its story to the 360 video player with the file's path. The folder and files are written
 * and the network cleared before the application's onCreate is run again, so startup already sees
 * them.
 */
package com.melrelix.motorsports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

public class SideLoadingTest extends AppTestCase {

  @Test
  public void offlineTheVideosInTheLocalFolderBecome360Items() throws Exception {
    File folder = new File(Environment.getExternalStorageDirectory(), "Movies/SubaruMotorsports");
    folder.mkdirs();
    new File(folder, "stage 3.mp4").createNewFile();
    new File(folder, "notes.txt").createNewFile();
    ConnectivityManager manager = (ConnectivityManager) SubaruApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Mobile and Wi-Fi are both marked disconnected and the active network is cleared, so no
    // connection of any kind is reported.
    for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
      shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, false));
    }
    shadowOf(manager).setActiveNetworkInfo(null);
    // The app starts with the folder in place
    SubaruApplication.getInstance().onCreate();

    IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
    // The card may appear only after queued work has run, so the test waits for it rather than
    // checking at once.
    assertTrue(AppHost.runUntil(() -> shows(index, "LOCAL: stage 3.mp4"), 5));
    assertTrue(!shows(index, "notes.txt"));

    tapCard(index, "LOCAL: stage 3.mp4");
    StoryActivity story = next(index);
    MediaTest.tapMediaIcon(story, 2);
    Intent video = shadowOf(story).getNextStartedActivity();
    assertEquals(Video360Activity.class.getName(), video.getComponent().getClassName());
    // The extra holds the plain absolute file path, not a URI with a scheme.
    assertEquals(new File(folder, "stage 3.mp4").getAbsolutePath(), video.getStringExtra("VideoURI"));
  }
}
