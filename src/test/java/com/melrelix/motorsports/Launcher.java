package com.melrelix.motorsports;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ContentServer;

/**
 * The start: plays the host's part. Serves the content folder (system property "content",
 * by default the sample in stubs/content) with the content server stand-in, starts the
 * launcher activity through the manifest's Application, runs the main looper and the
 * downloads until the splash hands over to the index, and prints the texts on the screen.
 * Not a test: it asserts nothing, and the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

  /**
   * Plays the host's part for one run: serves the content, starts the app and prints what the
   * index shows once it is up.
   */
  @Test
  public void start() throws Exception {
    ContentServer server = AppHost.start(new File(System.getProperty("content", "stubs/content")));
    try {
      final IndexActivity activity = Robolectric.buildActivity(IndexActivity.class).setup().get();
      // Waits for the splash to hand over to the index, giving up after 60.
      AppHost.runUntil(() -> activity.getIndexFragmentActiveState(), 60);
      // A condition that never holds runs the full span, so late work lands before the texts are
      // read.
      AppHost.runUntil(() -> false, 3);
      System.out.println("== " + activity.getClass().getSimpleName());
      for (String text : AppHost.texts(activity)) {
        System.out.println(text);
      }
    } finally {
      // In finally, so a failed start does not leave the server running.
      server.stop();
    }
  }
}
