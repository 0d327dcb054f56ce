/*
 * Exercises the story screen opened from an index card: its texts and icons, related items that
 * reopen the same activity with a new intent, the menu share, the share button, the swipe that
 * finishes it, and how a story fragment lets go of its views. Each test starts the app, taps a
 * card and builds StoryActivity from the intent the index recorded, because Robolectric records
 * started activities instead of launching them. swipeRight sends a whole touch gesture by hand.
 */
package com.melrelix.motorsports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActivityChooserModel;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.melrelix.motorsports.content.subaru.SubaruItem;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class StoryTest extends AppTestCase {

  @Test
  public void aCardOpensItsStoryWhoseRelatedItemsOpenTheirsSharedByTheMenuAndSwipeRightGoesBack() throws Exception {
    IndexActivity index = startApp();
    tapCard(index, "Rally win");
    Intent intent = shadowOf(index).getNextStartedActivity();
    // The started intent names the item by its UID: a1 for the Rally win card.
    assertEquals("a1", intent.getStringExtra("itemUID"));
    ActivityController<StoryActivity> controller = Robolectric.buildActivity(StoryActivity.class, intent).setup();
    StoryActivity story = controller.get();
    // The condition never holds, so this simply runs the app's pending work for the whole span.
    AppHost.runUntil(() -> false, 2);

    // Joining the texts with | checks that the date and body line follows the title directly in
    // view order.
    assertTrue(String.join("|", AppHost.texts(story)).contains("Rally win|Nov 1, 2026 \u2013 Won by a minute."));
    // Gallery and YouTube icons
    assertTrue(((ViewGroup) story.findViewById(R.id.story_lc_icon_container)).getChildCount() >= 2);

    // A related item opens its story in the same activity
    ViewGroup related = (ViewGroup) story.findViewById(R.id.story_related_item_container);
    // If no related item has that text, onboard stays null and the click below fails the test with
    // a NullPointerException.
    View onboard = null;
    for (int i = 0; i < related.getChildCount(); i++) {
      TextView text = (TextView) related.getChildAt(i).findViewById(R.id.story_related_item_text);
      if (text != null && text.getText().toString().equals("Onboard lap")) {
        onboard = related.getChildAt(i);
      }
    }
    onboard.findViewById(R.id.story_related_item_image).performClick();
    Intent relatedIntent = shadowOf(story).getNextStartedActivity();
    assertEquals("a3", relatedIntent.getStringExtra("itemUID"));
    // The related intent is delivered to the same activity, so the story on screen is replaced
    // rather than stacked.
    controller.newIntent(relatedIntent);
    AppHost.runUntil(() -> false, 2);
    assertTrue(AppHost.texts(story).contains("Onboard lap"));
    // The story menu's share names the story on screen
    Intent menuShare = ActivityChooserModel.get(story, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
    assertEquals("Onboard lap", menuShare.getStringExtra(Intent.EXTRA_SUBJECT));

    // Swipe right goes back (to the index: Robolectric's back does not pop the fragment back stack)
    swipeRight(story);
    assertTrue(story.isFinishing());
  }

  /**
   * Sends a down at x 20, moves to x 120 and x 220 and an up at x 300, all at y 200 and 10 ms
   * apart. That is a 280-pixel rightward drag in 30 ms. The events go to the container so that its
   * gesture handling sees the whole sequence.
   */
  static void swipeRight(StoryActivity story) {
    View container = story.findViewById(R.id.container);
    // Every event carries the same down time t, which marks them as one gesture.
    long t = SystemClock.uptimeMillis();
    container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 200, 0));
    container.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 200, 0));
    container.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 220, 200, 0));
    container.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 300, 200, 0));
  }

  @Test
  public void theShareButtonSharesTitleLinkAndTheCachedImage() throws Exception {
    IndexActivity index = startApp();
    tapCard(index, "Rally win");
    StoryActivity story = Robolectric.buildActivity(StoryActivity.class, shadowOf(index).getNextStartedActivity()).setup().get();
    // The share button needs the application's share item, so the test waits until it is set.
    AppHost.runUntil(() -> SubaruApplication.getInstance().getShareItem() != null, 5);

    story.findViewById(R.id.top_bar_share_button).performClick();
    // The chooser wraps the real share intent in EXTRA_INTENT, which is read out below.
    Intent chooser = shadowOf(index).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Rally win", share.getStringExtra(Intent.EXTRA_SUBJECT));
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/motorsports/articles/win.html"));
    // The stream points at a copy of the cached image in the public pictures folder. Its length
    // equals that of the cached file's content, so the bytes were copied whole.
    File copy = new File(((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), copy.getParentFile());
    assertEquals("not really a picture".length(), copy.length());

    // An item without a title is shared under the app's name
    SubaruItem car = new SubaruItem(SubaruItem.Type.CAR);
    car.setID("sti");
    Intent untitled = story.createShareIntent(car);
    assertEquals("Subaru Motorsports", untitled.getStringExtra(Intent.EXTRA_SUBJECT));
    assertTrue(untitled.getStringExtra(Intent.EXTRA_TEXT).startsWith("Subaru Motorsports\n\n"));
  }

  @Test
  public void aStoryFragmentLetsGoOfItsViewsWithItsView() throws Exception {
    IndexActivity index = startApp();
    tapCard(index, "Rally win");
    ActivityController<StoryActivity> controller = Robolectric.buildActivity(StoryActivity.class, shadowOf(index).getNextStartedActivity()).setup();
    FragmentManager fragments = controller.get().getFragmentManager();
    Fragment story = fragments.findFragmentById(R.id.main_container);
    // Detaching and attaching again destroys and recreates the fragment's view. Exactly one cover
    // image afterwards shows that the list was cleared along with the old view and not appended
    // to.
    fragments.beginTransaction().detach(story).commitNow();
    fragments.beginTransaction().attach(story).commitNow();
    assertEquals(1, ReflectionHelpers.<List<?>>getField(story, "mCoverImages").size());

    // A story fragment without a container has no view to let go of
    fragments.beginTransaction().add(StoryFragment.newInstance("a1"), "no view").commitNow();
    controller.pause().stop().destroy();
  }
}
