/*
 * Shows a non-cancelable no-network alert, driven by intents that arrive at creation or through
 * onNewIntent. The show action builds the dialog unless one is already showing; any other action
 * dismisses it and finishes the activity. The positive button rechecks the connection and shows
 * the alert again, while the negative one closes down.
 */
package com.melrelix.motorsports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import fi.solnotec.log.Logger;
import fi.solnotec.net.ConnectionStatusMonitor;

/**
 * Shows the no-network alert on the action SHOW_ALERT and closes it on HIDE_ALERT.
 */
public class NetworkAlertActivity extends Activity {
	private static final String TAG = "NetworkAlertActivity";

	public static final String ACTION_SHOW_ALERT = "com.melrelix.motorsports.SHOW_ALERT";
	public static final String ACTION_HIDE_ALERT = "com.melrelix.motorsports.HIDE_ALERT";

	/**
	 * Holds the dialog while it is up; it is null when no dialog is showing or when a button has
	 * already closed it.
	 */
	private AlertDialog mDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		Logger.logD(TAG, "handleIntent(): " + intent.getAction());
		// Any action other than SHOW_ALERT, not only HIDE_ALERT, dismisses the dialog and
		// finishes.
		if (ACTION_SHOW_ALERT.equals(intent.getAction())) {
			showAlert();
		} else {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// A dialog still showing when its activity is destroyed would leak its window, so it is
		// dismissed first.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		super.onDestroy();
	}

	private void showAlert() {
		// Keeps a repeated SHOW_ALERT from stacking a second dialog over the first.
		if (mDialog != null && mDialog.isShowing()) {
			return;
		}
		mDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.no_network_title)
				.setMessage(R.string.no_network_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.no_network_positive_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Check again; a regained connection closes the alert through HIDE_ALERT
						mDialog = null;
						ConnectionStatusMonitor.checkConnectionStatus();
						// The click has already closed the dialog and mDialog is cleared, so this
						// builds a fresh one that stays until HIDE_ALERT arrives.
						showAlert();
					}
				})
				.setNegativeButton(R.string.no_network_negative_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cleared so that onDestroy does not dismiss a dialog that the click has
						// already closed.
						mDialog = null;
						SubaruApplication.getInstance().broadcastFinish();
						finish();
					}
				})
				.show();
	}
}
