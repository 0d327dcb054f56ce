/*
 * Checks the side drawer's menu. The tests open it from the top bar, choose a series or driver
 * filter, and open guestbook, settings and about. They also check that choosing the current entry
 * again keeps the scroll position, that the selection is restored after visiting a story, and how
 * the static menu history pushes and pops. tapMenu takes flat list positions, so positions after a
 * group shift when that group is expanded.
 */
package com.melrelix.motorsports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ExpandableListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;

public class NavigationTest extends AppTestCase {

  /** Opens the drawer with the top bar's menu button and taps the entry at the list position. */
  static void tapMenu(IndexActivity index, int position) throws Exception {
    // The menu button opens the drawer on the right. Rendering lays it out so its open state and
    // list can be read.
    index.findViewById(R.id.top_bar_hamburger_menu_button).performClick();
    AppHost.render(index);
    assertTrue(((DrawerLayout) index.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.RIGHT));
    ExpandableListView list = (ExpandableListView) index.findViewById(R.id.navigation_drawer_list);
    // Clicks by flat list position, with a null view and the position used as the id.
    list.performItemClick(null, position, position);
    AppHost.render(index);
    AppHost.runUntil(() -> false, 2);
  }

  static String title(IndexActivity index) {
    return ((TextView) index.findViewById(R.id.top_bar_menu_title_text)).getText().toString();
  }

  @Test
  public void stageRallyShowsOnlyRallyItems() throws Exception {
    IndexActivity index = startApp();
    // Position 1 is the Stage Rally filter: the rally-tagged win and onboard stay, and the
    // rallycross heat is gone.
    tapMenu(index, 1);
    List<String> texts = AppHost.texts(index);
    assertTrue(texts.contains("Rally win"));
    assertTrue(texts.contains("Onboard lap"));
    assertFalse(texts.contains("Rallycross heat"));
    assertEquals("Stage Rally", title(index));
    // Choosing an entry also closes the drawer.
    assertFalse(((DrawerLayout) index.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.RIGHT));
  }

  @Test
  public void aDriverShowsTheArticlesThatNameHim() throws Exception {
    IndexActivity index = startApp();
    // Position 6 is the drivers group; tapping it shows the driver list and expands the group.
    tapMenu(index, 6);
    assertTrue(AppHost.texts(index).contains("Travis Pastrana"));
    // The drivers are listed without their co-drivers, in the ordered_drivers order
    ExpandableListView list = (ExpandableListView) index.findViewById(R.id.navigation_drawer_list);
    assertEquals("David Higgins", ((TextView) list.getExpandableListAdapter().getChildView(6, 0, false, null, list)).getText());
    // With group 6 expanded, flat position 7 is its first child, David Higgins, and only win
    // carries his tag.
    tapMenu(index, 7);
    List<String> texts = AppHost.texts(index);
    assertTrue(texts.contains("Rally win"));
    assertFalse(texts.contains("Onboard lap"));
    assertEquals("David Higgins", title(index));
  }

  @Test
  public void guestbookSettingsAndAboutOpenTheirScreens() throws Exception {
    IndexActivity index = startApp();
    // With no group expanded, positions 10, 11 and 12 are guestbook, settings and about.
    tapMenu(index, 10);
    assertEquals(GuestbookActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
    tapMenu(index, 11);
    assertEquals(SettingsActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
    tapMenu(index, 12);
    assertEquals(AboutActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void theSelectionIsRestoredWhenTheIndexComesBack() throws Exception {
    IndexActivity index = startApp();
    tapMenu(index, 2);
    // Away to a story and back
    index.findViewById(R.id.item_thumbnail).performClick();
    // Under the rallycross filter the first thumbnail is heat's. Its story intent is taken off the
    // record, and the story itself is never built.
    shadowOf(index).getNextStartedActivity();
    mIndexController.pause().resume();
    AppHost.runUntil(() -> false, 3);
    // Group 2 is still on top of the menu history, and the index is still filtered by it.
    assertEquals(2, SubaruApplication.peekMenuHistory().groupPosition);
    assertFalse(AppHost.texts(index).contains("Rally win"));
    assertTrue(AppHost.texts(index).contains("Rallycross heat"));
  }

  @Test
  public void theSameEntryAgainLeavesTheIndexWhereItWas() throws Exception {
    IndexActivity index = startApp();
    ScrollView scroller = (ScrollView) index.findViewById(R.id.index_scroller);
    // Position 0 is the entry shown at startup, so choosing it again must not reload the index and
    // reset the scroll.
    scroller.scrollTo(0, 150);
    tapMenu(index, 0);
    assertEquals(150, scroller.getScrollY());
  }

  @Test
  public void theSecondPopTakesThePreviousPosition() {
    // mMenuHistory is static, so it is emptied first to drop entries left by other tests.
    SubaruApplication.mMenuHistory.clear();
    SubaruApplication.pushMenuHistory(new SubaruApplication.NavigationDrawerPosition(0, -1));
    // With a single entry there is no earlier one, so the pop returns null.
    assertNull(SubaruApplication.popPreviousMenuHistory());
    SubaruApplication.pushMenuHistory(new SubaruApplication.NavigationDrawerPosition(6, 0));
    SubaruApplication.pushMenuHistory(new SubaruApplication.NavigationDrawerPosition(2, -1));
    SubaruApplication.pushMenuHistory(new SubaruApplication.NavigationDrawerPosition(1, -1));
    // The history is 0, 6, 2, 1. The pop returns the entry below the top, 2, and peek still sees 1
    // on top.
    assertEquals(2, SubaruApplication.popPreviousMenuHistory().groupPosition);
    assertEquals(1, SubaruApplication.peekMenuHistory().groupPosition);
  }
}
