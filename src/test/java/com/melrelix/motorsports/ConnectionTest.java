/*
 * Checks the network alert. Each test sets the shadow connectivity manager to disconnected or
 * connected. A resume of the index then makes the app start the alert activity with SHOW_ALERT,
 * and after the alert's retry button the app sends HIDE_ALERT, which finishes the alert. Further
 * tests cover the exit button, closing the dialog together with its activity, and waiting for a
 * connection on an interrupted thread.
 */
package com.melrelix.motorsports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import fi.solnotec.net.ConnectionStatusMonitor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ConnectionTest extends AppTestCase {

  /**
   * Replaces the active network with a Wi-Fi network whose detailed state and connected flag both
   * follow the argument.
   */
  static void setConnected(Context context, boolean connected) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, connected));
  }

  @Test
  public void lostNetworkShowsTheAlertAndRegainedNetworkClosesIt() throws Exception {
    IndexActivity index = startApp();
    setConnected(index, false);
    // Pausing and resuming makes the app look at the connection again, which is now lost.
    mIndexController.pause().resume();
    AppHost.runUntil(() -> false, 1);
    Intent show = shadowOf(index).getNextStartedActivity();
    assertEquals("com.melrelix.motorsports.SHOW_ALERT", show.getAction());

    // Robolectric does not start the alert by itself, so the test builds it from the intent the
    // index sent.
    ActivityController<NetworkAlertActivity> alert = Robolectric.buildActivity(NetworkAlertActivity.class, show).setup();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("No network connection", shadowOf(dialog).getTitle().toString());

    // Try again once the network is back
    setConnected(index, true);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.runUntil(() -> false, 1);
    Intent hide = shadowOf(index).getNextStartedActivity();
    assertEquals("com.melrelix.motorsports.HIDE_ALERT", hide.getAction());
    // HIDE_ALERT reaches the alert that is already open as a new intent, and the alert finishes.
    alert.newIntent(hide);
    assertTrue(alert.get().isFinishing());
  }

  @Test
  public void exitOnTheAlertFinishesTheApp() throws Exception {
    IndexActivity index = startApp();
    ActivityController<NetworkAlertActivity> alert = Robolectric.buildActivity(NetworkAlertActivity.class,
        new Intent("com.melrelix.motorsports.SHOW_ALERT")).setup();
    // The negative button is the exit.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    AppHost.runUntil(() -> false, 1);
    assertTrue(alert.get().isFinishing());
    // Exit finishes the index as well as the alert.
    assertTrue(index.isFinishing());
  }

  @Test
  public void anInterruptedWaitForTheNetworkKeepsTheInterrupt() throws Exception {
    setConnected(SubaruApplication.getInstance(), false);
    Thread.currentThread().interrupt();
    // The interrupt flag is already set, so the wait gives up and returns false without a
    // connection.
    assertFalse(ConnectionStatusMonitor.waitConnection(5000, 1));
    // Thread.interrupted both reads the flag and clears it, so the flag does not carry over into
    // later tests on this thread.
    assertTrue(Thread.interrupted());
  }

  @Test
  public void theAlertClosesWithItsActivity() throws Exception {
    ActivityController<NetworkAlertActivity> alert = Robolectric.buildActivity(NetworkAlertActivity.class,
        new Intent("com.melrelix.motorsports.SHOW_ALERT")).setup();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    alert.pause().stop().destroy();
    assertFalse(dialog.isShowing());
  }
}
