/*
 * Delivers push messages as the push library's broadcast and checks what the index does with them.
 * In the payload, title becomes the dialog message and btn_title labels the button. u is a JSON
 * object encoded as a string: its key names a feed (events, articles or drivers) and its value is
 * the item's uuid. j marks a rich page that opens its story without a dialog. Cold starts pass the
 * payload in the launch intent's PUSH_RECEIVE_EVENT extra instead.
 */
package com.melrelix.motorsports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class PushTest extends AppTestCase {

  /** The push service delivers a message. */
  static void push(IndexActivity index, String payload) throws Exception {
    // The broadcast carries the package's C2D_MESSAGE permission, and the payload travels in
    // pw_data_json_string.
    index.sendBroadcast(new Intent(index.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE").putExtra("pw_data_json_string", payload),
        index.getPackageName() + ".permission.C2D_MESSAGE");
    AppHost.runUntil(() -> false, 1);
  }

  @Test
  public void aMessageShowsADialogWhoseButtonOpensTheStoryItNames() throws Exception {
    IndexActivity index = startApp();
    // u is escaped twice: once as a JSON string inside the payload, and once more for Java.
    push(index, "{\"title\":\"Finale this weekend\",\"u\":\"{\\\"btn_title\\\":\\\"Read\\\",\\\"events\\\":\\\"e1\\\"}\"}");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Finale this weekend", shadowOf(dialog).getMessage().toString());
    assertEquals("Read", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.runUntil(() -> false, 1);
    // e1 is the finale event, and the story is started with that uuid as itemUID.
    assertEquals("e1", shadowOf(index).getNextStartedActivity().getStringExtra("itemUID"));
  }

  @Test
  public void aRichPageOpensTheStoryDirectly() throws Exception {
    IndexActivity index = startApp();
    push(index, "{\"j\":7,\"u\":\"{\\\"articles\\\":\\\"a2\\\"}\"}");
    // A rich page skips the dialog.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals("a2", shadowOf(index).getNextStartedActivity().getStringExtra("itemUID"));
  }

  @Test
  public void aColdStartFromAMessageOpensTheStoryOnceTheIndexShows() throws Exception {
    Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("PUSH_RECEIVE_EVENT", "{\"j\":7,\"u\":\"{\\\"drivers\\\":\\\"d2\\\"}\"}");
    IndexActivity index = Robolectric.buildActivity(IndexActivity.class, launch).setup().get();
    // The story intent is checked only after the index shows and the feeds have loaded.
    AppHost.runUntil(() -> index.getIndexFragmentActiveState() && shows(index, "Rally win"), 30);
    Intent story = shadowOf(index).getNextStartedActivity();
    assertEquals(StoryActivity.class.getName(), story.getComponent().getClassName());
    assertEquals("d2", story.getStringExtra("itemUID"));
  }

  @Test
  public void aMessageShowsOneDialogHoweverOftenTheIndexResumed() throws Exception {
    IndexActivity index = startApp();
    // A second resume must not lead to a second dialog for the same message.
    mIndexController.pause().resume();
    push(index, "{\"title\":\"Once\"}");
    int shown = 0;
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      shown += dialog instanceof AlertDialog && dialog.isShowing() ? 1 : 0;
    }
    assertEquals(1, shown);
  }

  @Test
  public void aMessageWithoutAStoryOpensNoneAfterADismissedOneAndTheDialogClosesWithTheIndex() throws Exception {
    IndexActivity index = startApp();
    push(index, "{\"title\":\"Finale this weekend\",\"u\":\"{\\\"events\\\":\\\"e1\\\"}\"}");
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    // This message names no story, and the story from the cancelled message must not be reused.
    push(index, "{\"title\":\"Just news\"}");
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.runUntil(() -> false, 1);
    // Null means the button started no activity.
    assertNull(shadowOf(index).getNextStartedActivity());

    push(index, "{\"title\":\"Still news\"}");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Destroying the index dismisses a dialog that is still open.
    mIndexController.pause().stop().destroy();
    assertFalse(dialog.isShowing());
  }

  @Test
  public void aColdStartFromAMessageThatNamesNoStoryOpensNone() throws Exception {
    Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("PUSH_RECEIVE_EVENT", "{\"j\":7}");
    IndexActivity index = Robolectric.buildActivity(IndexActivity.class, launch).setup().get();
    AppHost.runUntil(() -> index.getIndexFragmentActiveState() && shows(index, "Rally win"), 30);
    // j alone, with no u, opens no story.
    assertNull(shadowOf(index).getNextStartedActivity());
  }
}
