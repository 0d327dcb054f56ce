package com.melrelix.motorsports;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.ContentServer;

/**
 * The host's part, which a device does for the app: the app's package is signed, a content
 * folder is served on this machine at the address that res names, media plays (a second
 * each), the main looper runs while the background downloads go on, frames are drawn, and
 * the texts that the screen draws are read.
 */
public class AppHost {

  /** The port of the content address in res (content_server_priority). */
  public static final int CONTENT_PORT = 48080;

  /**
   * Serves the folder at the content address and lets media play.
   */
  public static ContentServer start(File contentFolder) throws IOException {
    // The installed package is signed (with a key that is not the release key)
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
        new Signature[] { new Signature("0123456789abcdef") };
    // Every source is taken as a 1000 ms medium with no preparation delay, so it is prepared at
    // once and completes after a second.
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    return new ContentServer(contentFolder, CONTENT_PORT);
  }

  /**
   * Runs the main looper until the condition holds, at most the given time of the clock.
   */
  public static boolean runUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
    // Each step moves the looper clock 100 ms and sleeps 10 ms of real time so that background
    // threads can progress; 30 seconds makes 300 steps.
    for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(10);
    }
    // The condition's last value is returned, so runUntil(() -> false, n) just runs the looper for
    // n seconds.
    return condition.getAsBoolean();
  }

  /**
   * Renders the activity's frames for a second, as the screen would (animations such as the
   * drawer's slide advance when drawn).
   */
  public static void render(Activity activity) {
    View decor = activity.getWindow().getDecorView();
    // The decor must be laid out; a bitmap of zero width or height cannot be created.
    Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
    // 20 draws 50 ms apart make one second of looper time.
    for (int i = 0; i < 20; i++) {
      decor.draw(canvas);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
  }

  /**
   * @return The visible texts of an activity's screen in view order.
   */
  public static List<String> texts(Activity activity) {
    List<String> texts = new ArrayList<String>();
    collect(activity.getWindow().getDecorView(), texts);
    return texts;
  }

  private static void collect(View view, List<String> texts) {
    // As on a device, a view that runs an animation is drawn whatever its visibility
    if (view.getVisibility() != View.VISIBLE && view.getAnimation() == null) {
      return;
    }
    // Empty texts are left out; a hidden view without an animation leaves out its whole subtree.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }
}
