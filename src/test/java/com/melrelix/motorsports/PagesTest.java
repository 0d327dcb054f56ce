/*
 * Checks the web and settings pages. Guestbook and shop load their pages in web views. About shows
 * the downloaded about.html or its local text, plus credits and version, and copies the push token
 * after eleven taps. Settings turn push messages and the startup sound off and open about. The
 * loading dialogs must close when a page is left, including About's dialog when its text never
 * arrives.
 */
package com.melrelix.motorsports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.pushwoosh.PushManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PagesTest extends AppTestCase {

  @Test
  public void guestbookShowsTheGuestbookPage() throws Exception {
    IndexActivity index = startApp();
    NavigationTest.tapMenu(index, 10);
    GuestbookActivity guestbook = next(index);
    WebView web = (WebView) guestbook.findViewById(R.id.guestbook_webview);
    // The guestbook page comes from the content server's base address.
    assertEquals("http://127.0.0.1:48080/guestbook.html", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void aboutShowsTheRemoteTextCreditsAndVersionAndElevenTapsCopyThePushToken() throws Exception {
    IndexActivity index = startApp();
    NavigationTest.tapMenu(index, 12);
    AboutActivity about = next(index);
    // Waits, within a limit of 5, for about.html to be downloaded and shown.
    assertTrue(AppHost.runUntil(() -> shows(about, "Remote about text"), 5));
    assertTrue(shows(about, "Gson, Apache License 2.0"));
    assertTrue(shows(about, "Version Debug 1.0 (1)"));

    for (int i = 0; i < 11; i++) {
      about.findViewById(R.id.about_container).performClick();
    }
    ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
    // The clipboard now holds exactly the push library's token for this app.
    assertEquals(PushManager.getPushToken(about), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test
  public void aboutFallsBackToTheLocalTextWhenTheRemoteOneIsMissing() throws Exception {
    // With about.html gone from the folder, About must fall back to its built-in text.
    new java.io.File(folder.getRoot(), "about.html").delete();
    IndexActivity index = startApp();
    NavigationTest.tapMenu(index, 12);
    AboutActivity about = next(index);
    assertTrue(AppHost.runUntil(() -> shows(about, "Subaru Motorsports brings you the news"), 5));
  }

  @Test
  public void settingsTurnPushMessagesAndTheStartupSoundOffAndOpenAbout() throws Exception {
    IndexActivity index = startApp();
    // A token exists at startup, so the later null shows that the setting took effect.
    assertNotNull(PushManager.getPushToken(index));
    NavigationTest.tapMenu(index, 11);
    SettingsActivity settings = next(index);
    PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.preference_view);
    ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);

    // Rows 0, 1 and 2 are push messages, startup sound and about. The first two report their
    // change with a toast.
    list.performItemClick(null, 0, 0);
    assertEquals("Push messages turned off", ShadowToast.getTextOfLatestToast());
    assertNull(PushManager.getPushToken(index));
    list.performItemClick(null, 1, 1);
    assertEquals("Startup sound turned off", ShadowToast.getTextOfLatestToast());
    // The getBoolean default here is true, so a false can only come from the stored setting.
    assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("pref_startup_sound", true));

    list.performItemClick(null, 2, 2);
    assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void shopHostsTheShopPage() throws Exception {
    startApp();
    ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
    WebView web = (WebView) shop.findViewById(R.id.shop_webview);
    // The shop address is not the content server's, so the shop loads even though no shop file was
    // written.
    assertEquals("http://shop.example/default.aspx", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void theLoadingDialogsCloseWhenThePagesAreLeft() throws Exception {
    startApp();
    // Each page shows a loading dialog on setup, and destroying the page must close it.
    for (Class<? extends BaseActivity> page : new Class[] { GuestbookActivity.class, ShopActivity.class }) {
      ActivityController<? extends BaseActivity> controller = Robolectric.buildActivity(page).setup();
      assertTrue(ShadowDialog.getLatestDialog().isShowing());
      controller.pause().stop().destroy();
      assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // The About text cannot be had: its progress stays until About is left
    mServer.stop();
    ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
    AppHost.runUntil(() -> false, 1);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    about.pause();
    // Pausing alone is enough to close it.
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }
}
