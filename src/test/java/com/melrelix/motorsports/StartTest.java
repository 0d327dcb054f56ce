package com.melrelix.motorsports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppTestCase {

  @Test
  public void splashLoadsTheFeedsThenTheIndexShowsTheCardsAndTheNextEvent() throws Exception {
    IndexActivity index = startApp();
    List<String> texts = AppHost.texts(index);
    assertEquals("NEXT EVENT", texts.get(0));
    assertEquals("Rally finale", texts.get(1));
    // The newest first
    assertTrue(texts.indexOf("Onboard lap") < texts.indexOf("Rallycross heat"));
    assertTrue(texts.indexOf("Rallycross heat") < texts.indexOf("Rally win"));
    assertTrue(texts.contains("Home"));
  }

  @Test
  public void pullToRefreshLoadsTheFeedsAgain() throws Exception {
    final IndexActivity index = startApp();
    write("feeds/articles.json", feed("Articles", item("new", "a9", "Fresh news", "\"cq:tags\":[]")));

    // The pull gesture: the swipe layout calls its refresh listener
    SwipeRefreshLayout swipe = (SwipeRefreshLayout) index.findViewById(R.id.swipe_refresh_container);
    ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();

    assertTrue(AppHost.runUntil(() -> AppHost.texts(index).contains("Fresh news"), 30));
    assertFalse(AppHost.texts(index).contains("Rally win"));
  }

  @Test
  public void backTwiceExits() throws Exception {
    IndexActivity index = startApp();
    index.onBackPressed();
    assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
    assertFalse(index.isFinishing());
    index.onBackPressed();
    assertTrue(index.isFinishing());
  }
}
