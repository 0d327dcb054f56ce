/*
 * Stand-in for the Pushwoosh push SDK's BasePushMessageReceiver: receives a push message
 * broadcast and hands it to the app. A message with a rich page ("j" in the payload) has no
 * page to show here: its action is reported to the rich page listener at once, then its close.
 */
package com.pushwoosh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasePushMessageReceiver extends BroadcastReceiver {

  @Override
  public final void onReceive(Context context, Intent intent) {
    onMessageReceive(intent);

    PushManager.RichPageListener listener = PushManager.getInstance(context).getRichPageListener();
    if (listener != null) {
      try {
        String richPage = new JSONObject(intent.getStringExtra("pw_data_json_string")).getString("j");
        listener.onRichPageAction(richPage);
        listener.onRichPageClosed();
      } catch (JSONException e) {
        // No rich page in the message
      }
    }
  }

  protected abstract void onMessageReceive(Intent intent);
}
