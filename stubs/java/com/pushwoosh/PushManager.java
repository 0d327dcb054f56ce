/*
 * Stand-in for the Pushwoosh push SDK's PushManager (the registries serve only later releases
 * without this API). Only the members that the app calls. Registering makes a token, keeps it
 * and sends the registration broadcast; the launch notification is the push payload that
 * started the app (the starting intent's PUSH_RECEIVE_EVENT extra), else null. Push messages
 * themselves arrive as the broadcast <package>.action.PUSH_MESSAGE_RECEIVE with the payload in
 * the extra pw_data_json_string, as the push service would send them.
 */
package com.pushwoosh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

  private static final String REGISTER_BROAD_CAST_ACTION = "com.pushwoosh.REGISTER_BROAD_CAST_ACTION";

  private static final String PREFERENCES = "com.pushwoosh";
  private static final String PREFERENCE_TOKEN = "token";

  private static PushManager sInstance = null;

  /** Receives the events of the rich pages that push messages open. */
  public interface RichPageListener {
    void onRichPageClosed();

    void onRichPageAction(String action);
  }

  private final Context mContext;
  private String mLaunchNotification = null;
  private int mBadgeNumber = 0;
  private RichPageListener mRichPageListener = null;

  private PushManager(Context context) {
    mContext = context.getApplicationContext();
  }

  public static synchronized PushManager getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new PushManager(context);
    }
    return sInstance;
  }

  /**
   * Starts the push manager; a push payload that started the activity becomes the launch notification.
   */
  public void onStartup(Context context) throws Exception {
    if (context instanceof Activity) {
      Intent intent = ((Activity) context).getIntent();
      if (intent != null && intent.hasExtra("PUSH_RECEIVE_EVENT")) {
        mLaunchNotification = intent.getStringExtra("PUSH_RECEIVE_EVENT");
      }
    }
  }

  public void registerForPushNotifications() {
    String token = getPushToken(mContext);
    if (token == null) {
      token = UUID.randomUUID().toString();
      preferences(mContext).edit().putString(PREFERENCE_TOKEN, token).commit();
    }
    sendRegistrationBroadcast("REGISTER_EVENT", token);
  }

  public void unregisterForPushNotifications() {
    String token = getPushToken(mContext);
    preferences(mContext).edit().remove(PREFERENCE_TOKEN).commit();
    sendRegistrationBroadcast("UNREGISTER_EVENT", token);
  }

  /**
   * @return The token given by the registration, or null when not registered.
   */
  public static String getPushToken(Context context) {
    return preferences(context).getString(PREFERENCE_TOKEN, null);
  }

  public String getLaunchNotification() {
    return mLaunchNotification;
  }

  public void clearLaunchNotification() {
    mLaunchNotification = null;
  }

  public int getBadgeNumber() {
    return mBadgeNumber;
  }

  public void setBadgeNumber(int badgeNumber) {
    mBadgeNumber = badgeNumber;
  }

  public void setRichPageListener(RichPageListener listener) {
    mRichPageListener = listener;
  }

  RichPageListener getRichPageListener() {
    return mRichPageListener;
  }

  private void sendRegistrationBroadcast(String event, String token) {
    Intent intent = new Intent(mContext.getPackageName() + "." + REGISTER_BROAD_CAST_ACTION);
    intent.putExtra(event, token);
    mContext.sendBroadcast(intent);
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }
}
