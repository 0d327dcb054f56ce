/*
 * Drives the app from launch: the splash fragment, the index that lists the feed items, a feed
 * that cannot be loaded, pull-to-refresh and the double back press that exits. The feeds are read
 * from files under the test's temporary folder, which the tests delete or rewrite to change what
 * the app loads. The first test steps the activity controller by hand so the splash can be
 * inspected before the index replaces it. The other tests start from startApp.
 */
package com.melrelix.motorsports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.media.MediaPlayer;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;

import com.melrelix.motorsports.content.subaru.SubaruDatabase;
import com.melrelix.motorsports.content.subaru.SubaruItem;

import java.io.File;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppTestCase {

  @Test
  public void splashLoadsTheFeedsThenTheIndexShowsTheCardsAndTheNextEvent() throws Exception {
    // The controller stops after create and start so the splash fragment is still in the container
    // and its sound player can be read.
    mIndexController = Robolectric.buildActivity(IndexActivity.class).create().start();
    IndexActivity index = mIndexController.get();
    Fragment splash = index.getFragmentManager().findFragmentById(R.id.fragment_container);
    // The player is kept here because the splash will be gone by the time its end state is
    // checked.
    MediaPlayer sound = ReflectionHelpers.getField(splash, "mSoundPlayer");
    mIndexController.postCreate(null).resume().visible().windowFocusChanged(true);
    // Both conditions are needed: the index fragment must be active, and the last card's text must
    // be on screen, before the list is inspected.
    assertTrue(AppHost.runUntil(() -> index.getIndexFragmentActiveState() && AppHost.texts(index).contains("Rally win"), 30));
    // The splash has let go of its startup sound
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());

    List<String> texts = AppHost.texts(index);
    // The next-event header and its title come ahead of every card in view order.
    assertEquals("NEXT EVENT", texts.get(0));
    assertEquals("Rally finale", texts.get(1));
    // The newest first
    assertTrue(texts.indexOf("Onboard lap") < texts.indexOf("Rallycross heat"));
    assertTrue(texts.indexOf("Rallycross heat") < texts.indexOf("Rally win"));
    assertTrue(texts.contains("Home"));
    // A card tells its position when tapped
    ViewGroup cards = (ViewGroup) ((ViewGroup) index.findViewById(R.id.index_scroller)).getChildAt(0);
    // The tag holds the card's zero-based position: the first card reads 0 and the fourth reads 3.
    assertEquals(0, cards.getChildAt(0).findViewById(R.id.item_thumbnail).getTag(R.id.tag_index_item_position));
    assertEquals(3, cards.getChildAt(3).findViewById(R.id.item_thumbnail).getTag(R.id.tag_index_item_position));

    // The nine items of the feeds, each once, the sponsor with its tags
    SubaruDatabase database = SubaruApplication.getDatabase();
    // Nine items across all feeds shows that no feed item was stored twice.
    assertEquals(9, database.getAllItems().size());
    assertTrue(database.getItemsWithType(SubaruItem.Type.SPONSOR).get(0).hasTag("subaru:motorsports/series/rally"));
  }

  @Test
  public void aFeedThatCannotBeHadDoesNotHoldUpTheStart() throws Exception {
    // With this file gone its feed cannot be loaded, yet the index still shows the items of the
    // other feeds.
    new File(folder.getRoot(), "feeds/shops.json").delete();
    IndexActivity index = startApp();
    assertTrue(AppHost.texts(index).contains("Rally finale"));
  }

  @Test
  public void pullToRefreshLoadsTheFeedsAgain() throws Exception {
    final IndexActivity index = startApp();
    // The articles feed now holds only one new item, so after the refresh the old article must be
    // gone from the screen and from the database.
    write("feeds/articles.json", feed("Articles", item("new", "a9", "Fresh news", "\"cq:tags\":[]")));

    // The pull gesture: the swipe layout calls its refresh listener
    SwipeRefreshLayout swipe = (SwipeRefreshLayout) index.findViewById(R.id.swipe_refresh_container);
    // Calling the layout's listener directly has the same effect as a completed pull, without any
    // touch events.
    ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();

    assertTrue(AppHost.runUntil(() -> AppHost.texts(index).contains("Fresh news"), 30));
    assertFalse(AppHost.texts(index).contains("Rally win"));
    // Nor is the replaced article found by its title
    assertNull(SubaruApplication.getDatabase().getItemByTitle("Rally win"));
  }

  @Test
  public void backTwiceExits() throws Exception {
    IndexActivity index = startApp();
    // The first press only shows a toast and leaves the activity running. The second press
    // finishes it.
    index.onBackPressed();
    assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
    assertFalse(index.isFinishing());
    index.onBackPressed();
    assertTrue(index.isFinishing());
  }
}
