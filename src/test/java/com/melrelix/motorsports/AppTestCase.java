/*
 * Sets up each Robolectric test of the app. Before each test it resets static state that the app
 * and its libraries keep between tests. It then writes a fixed set of feeds, a gallery, an about
 * page and a media file into a temporary folder, and starts AppHost serving that folder; after the
 * test it stops the server. Subclasses call startApp first, which builds IndexActivity and waits
 * until the first article shows, then drive the screens with tapCard, shows and next. next needs
 * an activity that has just started another, because it takes the intent that activity started.
 */
package com.melrelix.motorsports;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pushwoosh.PushManager;

import fi.solnotec.net.ConnectionStatusMonitor;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.ContentServer;

/**
 * Runs the app as the start joins it: the Application from the manifest, and content that
 * the test writes, served by the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

  /**
   * One gallery with one image and one video in a single catalog. A video's address joins
   * galleryAssetPath, the video format directory and videoMp4Name, so "/media/" + "video" + "/" +
   * "onboard.mp4" follows the server's base, which is what MediaTest expects. MediaTest derives
   * empty and photo-only galleries from this text with regular expressions, so the media, video
   * and count tags must keep their shape.
   */
  static final String GALLERY = "<galleries><gallery><galleryID>7</galleryID><galleryName>Stage 3</galleryName>"
      + "<imageCount>1</imageCount><videoCount>1</videoCount><galleryTypeData><galleryType>"
      + "<thumbFormat><format><formatDirectory>thumb</formatDirectory></format></thumbFormat>"
      + "<enlargeFormat><format><formatDirectory>big</formatDirectory></format></enlargeFormat>"
      + "<videoFormat><format><formatDirectory>video</formatDirectory></format></videoFormat></galleryType></galleryTypeData>"
      + "<catalogs><catalog><media><image><imageTitle>Jump</imageTitle><imageDescription>Over the crest</imageDescription>"
      + "<imageFileName>jump.jpg</imageFileName></image><video><videoTitle>Onboard</videoTitle><videoMp4Name>onboard.mp4</videoMp4Name>"
      + "<coverImageData><image><imageFileName>jump.jpg</imageFileName></image></coverImageData></video></media></catalog></catalogs>"
      + "<settings><galleryAssetPath>/media/</galleryAssetPath></settings></gallery></galleries>";

  /**
   * JUnit makes a new folder for each test and deletes it afterwards, so files one test writes
   * never reach another.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Started at the end of startHost and stopped in stopHost. PagesTest also stops it in the middle
   * of a test so that a download fails.
   */
  ContentServer mServer;
  /**
   * Set by startApp and null until it runs. Tests use it to pause, resume or destroy the index.
   */
  ActivityController<IndexActivity> mIndexController;

  @Before
  public void startHost() throws Exception {
    // A new process: the app's static state starts anew
    ReflectionHelpers.setStaticField(SubaruApplication.class, "mHasDownloadedJSONFiles", false);
    // Clears the connection status that an earlier test left cached.
    ReflectionHelpers.setStaticField(ConnectionStatusMonitor.class, "mConnected", null);
    // The listener set is static and could still hold an earlier test's application, so after
    // clearing it only this test's application is put back.
    Set<Object> listeners = ReflectionHelpers.getStaticField(ConnectionStatusMonitor.class, "mListeners");
    listeners.clear();
    listeners.add(SubaruApplication.getInstance());
    // Clears the push library's singleton so that it is not reused from an earlier test.
    ReflectionHelpers.setStaticField(PushManager.class, "sInstance", null);

    // Three articles, each tagged for the menu filters. win has rally and driver higgins tags, a
    // YouTube link and the stage3 gallery; heat has the rallycross tag and a 360 video address;
    // onboard has the rally tag and a gallery with only a video count. NavigationTest relies on
    // win being the only article that names the driver, and MediaTest uses each article for one
    // media kind.
    write("feeds/articles.json", feed("Articles",
        item("win", "a1", "Rally win", "\"cq:tags\":[\"subaru:motorsports/series/rally\",\"subaru:motorsports/drivers/higgins\"],"
            + "\"cl:youtubeURL\":\"https://youtu.be/abc123\",\"body-component\":{\"cl:body\":\"<p>Won by a minute.</p>\"},"
            + "\"gallery-component\":{\"cl:gallery\":\"/g/stage3.xml\",\"cl:imageCount\":\"1\",\"cl:videoCount\":1,"
            + "\"cl:relatedTags\":\"subaru:motorsports/series/rally\"}"),
        item("heat", "a2", "Rallycross heat", "\"cq:tags\":[\"subaru:motorsports/series/rallycross\","
            + "\"subaru:motorsports/media-descriptions/launch-control\"],\"cl:threeSixtyURL\":\"http://127.0.0.1:48080/360/heat.mp4\""),
        item("onboard", "a3", "Onboard lap", "\"cq:tags\":[\"subaru:motorsports/series/rally\"],"
            + "\"gallery-component\":{\"cl:gallery\":\"/g/stage3.xml\",\"cl:videoCount\":1}")));
    // e1 is the event that PushTest's messages open.
    write("feeds/events.json", feed("Events", item("finale", "e1", "Rally finale", "\"cq:tags\":[\"subaru:motorsports/series/rally\"],"
        + "\"date-range-component\":{\"cl:startDate\":\"2031-10-18 08:00:00+0000\",\"cl:endDate\":\"2031-10-19 08:00:00+0000\"}")));
    // The first driver's title carries a co-driver after a slash, and NavigationTest expects the
    // drawer to show only "David Higgins".
    write("feeds/drivers.json", feed("Drivers", item("higgins", "d1", "David Higgins / Craig Drew", "\"cl:summary\":\"Champion\""),
        item("pastrana", "d2", "Travis Pastrana", "\"cl:summary\":\"Rallycross\"")));
    // Cars and sponsors are written by hand because item does not fit them: cars have no
    // jcr:created, and sponsors sit under rightpar/default rather than at the top level.
    write("feeds/cars.json", "{\"jcr:content\":{\"jcr:title\":\"Cars\"},\"sti\":{\"jcr:content\":{\"jcr:uuid\":\"c1\","
        + "\"name\":{\"jcr:title\":\"WRX STI\"},\"cl:image\":\"/media/big/jump.jpg\",\"gallery-component\":{\"cl:gallery\":\"/g/stage3.xml\"}}}}");
    write("feeds/sponsors.json", "{\"jcr:content\":{\"jcr:title\":\"Sponsors\",\"rightpar\":{\"default\":{\"s1\":"
        + "{\"cl:title\":\"Subaru\",\"cl:fileReference\":\"/media/big/jump.jpg\",\"cq:tags\":[\"subaru:motorsports/series/rally\"]}}}}}");
    write("feeds/shops.json", feed("Shops", item("cap", "p1", "Cap", "\"cl:summary\":\"Team cap\"")));
    write("g/stage3.xml", GALLERY);
    write("about.html", "<p>Remote about text</p>");
    // The content is not a real image; the tests only need this address to be served.
    write("media/big/jump.jpg", "not really a picture");
    // Started only after every file exists, so the first request already finds the full content.
    mServer = AppHost.start(folder.getRoot());
  }

  @After
  public void stopHost() {
    mServer.stop();
  }

  /**
   * Produces a jcr:content header with the title, followed by the items as further members. The
   * comma after the header expects at least one item to follow.
   */
  static String feed(String title, String... items) {
    return "{\"jcr:content\":{\"jcr:title\":\"" + title + "\"}," + String.join(",", items) + "}";
  }

  /**
   * Builds one feed member keyed by id. fields is pasted in raw after the common members, so it
   * must be JSON members with no trailing comma, and title must contain no quote. The day of the
   * post date is the uuid's second character, so "a1", "a2" and "a3" get days 1, 2 and 3. uuid
   * therefore needs at least two characters, and the second must be a digit.
   */
  static String item(String id, String uuid, String title, String fields) {
    return "\"" + id + "\":{\"jcr:created\":\"2026-11-01 10:00:00+0000\",\"jcr:content\":{\"jcr:uuid\":\"" + uuid
        + "\",\"jcr:title\":\"" + title + "\",\"cl:image\":\"/media/big/jump.jpg\",\"cl:postDate\":\"2026-11-0"
        + uuid.charAt(1) + " 10:00:00+0000\"," + fields + "}}";
  }

  /**
   * Creates missing parent folders and replaces any existing file, so a test can overwrite a file
   * that startHost set up.
   */
  void write(String path, String text) throws Exception {
    File file = new File(folder.getRoot(), path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes("UTF-8"));
  }

  /**
   * Starts the app from the launcher and waits until the index shows.
   */
  IndexActivity startApp() throws Exception {
    // setup() takes the activity through create, start, post-create, resume and visible.
    mIndexController = Robolectric.buildActivity(IndexActivity.class).setup();
    final IndexActivity index = mIndexController.get();
    // Waits, within a limit of 30, until the index fragment is active and the first article's
    // title is on screen, which means the feeds have loaded. If the limit passes first, the
    // assertion fails the test.
    assertTrue(AppHost.runUntil(() -> index.getIndexFragmentActiveState() && AppHost.texts(index).contains("Rally win"), 30));
    return index;
  }

  /**
   * @return True if the activity's screen shows the text, alone or within a longer one.
   */
  static boolean shows(Activity activity, String text) {
    // Texts are joined with line breaks, so a match never spans two views unless the searched text
    // itself contains a line break.
    return String.join("\n", AppHost.texts(activity)).contains(text);
  }

  /**
   * Taps the card of the index that has the given title.
   */
  static void tapCard(IndexActivity index, String title) {
    // Assumes the scroller's only child is the container that holds the cards.
    ViewGroup cards = (ViewGroup) ((ViewGroup) index.findViewById(R.id.index_scroller)).getChildAt(0);
    for (int i = 0; i < cards.getChildCount(); i++) {
      View card = cards.getChildAt(i);
      if (title.equals(((TextView) card.findViewById(R.id.item_title)).getText().toString())) {
        // The click goes to the card's thumbnail, the view that opens the story.
        card.findViewById(R.id.item_thumbnail).performClick();
        return;
      }
    }
    // Fails the test when no card on screen has this exact title.
    throw new AssertionError("No card " + title);
  }

  /**
   * Starts the activity that the given one started last, as the system would.
   */
  @SuppressWarnings("unchecked")
  <T extends Activity> T next(Activity from) throws Exception {
    // Takes an intent off Robolectric's record of started activities. If nothing was started this
    // is null, and the next line throws.
    Intent intent = shadowOf(from).getNextStartedActivity();
    Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
    // Built with the same intent, so the new activity reads the extras the app put into it.
    T activity = Robolectric.buildActivity(cls, intent).setup().get();
    // The condition never holds, so this runs out its whole limit and lets the new activity's
    // queued work run.
    AppHost.runUntil(() -> false, 2);
    return activity;
  }
}
