/*
 * Stand-in for the Pushwoosh push SDK's BaseRegistrationReceiver: receives the registration
 * broadcast that PushManager sends and hands it to the app.
 */
package com.pushwoosh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BaseRegistrationReceiver extends BroadcastReceiver {

  @Override
  public final void onReceive(Context context, Intent intent) {
    onRegisterActionReceive(context, intent);
  }

  protected abstract void onRegisterActionReceive(Context context, Intent intent);
}
