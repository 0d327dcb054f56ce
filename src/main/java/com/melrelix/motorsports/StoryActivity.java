package com.melrelix.motorsports;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ShareActionProvider;

import com.adobe.mobile.Config;
import com.melrelix.motorsports.util.OnSwipeTouchListener;

import fi.solnotec.log.Logger;

/**
 * Activity that opens story view.
 */
public class StoryActivity extends BaseActivityWithMenu {
	private static final String TAG = "StoryActivity";
	private OnSwipeTouchListener mSwipeTouchListener = null;

	/**
	 * Performs the initialization of the activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getApplication().setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		Logger.logD(TAG, "onCreate()");

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setTheme(R.style.AppTheme);
		setContentView(R.layout.activity_story);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// On recreation the fragment manager restores the existing story fragment; adding another
		// would stack a duplicate.
		if (savedInstanceState == null) {
			addFragment(getIntent().getExtras(), true);
		}

		// A right swipe acts as Back; a left swipe does nothing.
		mSwipeTouchListener = new OnSwipeTouchListener(this) {
			public void onSwipeLeft() {
			}
			public void onSwipeRight() {
				onBackPressed();
			}
		};

		FrameLayout layout = (FrameLayout)findViewById(R.id.container);
		layout.setOnTouchListener(mSwipeTouchListener);

		// Enable top bar spacing
		setTopBarSpacerEnabled(true);
	}

	/**
	 * Updates activity with new intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A story opened while this activity runs replaces the current one and goes on the back
		// stack, so Back returns to the previous story.
		addFragment(intent.getExtras(), false);
	}

	/**
	 * Adds story fragment to the activity view. Requires a bundle with "itemUID"
	 * key that tells which story is about to be displayed.
	 * 
	 * @param intentExtras
	 *            Extras for activity (bundle with key "itemUID")
	 * @param isFirst
	 *            True for the first fragment, which is added directly; otherwise
	 *            the existing fragment is replaced and kept in the back stack.
	 */
	private void addFragment(Bundle intentExtras, boolean isFirst) {
		// Null extras add nothing and log nothing; only a missing item UID is logged.
		if (intentExtras != null) {
			String itemUID = intentExtras.getString(ARG_ITEM_UID);
			if (itemUID != null) {
				if (isFirst) {
					getFragmentManager().beginTransaction()
						.add(R.id.main_container, StoryFragment.newInstance(itemUID))
						.commit();
				} else {
					getFragmentManager().beginTransaction()
						.replace(R.id.main_container, StoryFragment.newInstance(itemUID))
						.addToBackStack(null)
						.commit();
				}
			} else {
				Logger.logE(TAG, "Bundle did not contain key: itemUID");
			}
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Logger.logV(TAG, "onMenuItemSelected()");
		item.getItemId();
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.logD(TAG, "onCreateOptionsMenu()");
		getMenuInflater().inflate(R.menu.story, menu);
		return true;
	}

	// Prepare the Screen's standard options menu to be displayed. This is
	// called right before the menu is shown, every time it is shown. Use this
	// method to dynamically modify the appearance/content of the menu, if
	// needed. Return true if the menu should be displayed, and false if no menu
	// should be shown.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Logger.logD(TAG, "onPrepareOptionsMenu()");
		// Locate MenuItem with ShareActionProvider
		MenuItem item = menu.findItem(R.id.action_share);

		// Fetch and store ShareActionProvider
		setShareActionProvider((ShareActionProvider) item.getActionProvider());
		// The share intent is set only when a share item exists.
		if (SubaruApplication.getInstance().getShareItem() != null) {
			setShareIntent(createShareIntent(SubaruApplication.getInstance().getShareItem()));
		}
		return true;
	}

	/**
	 * onResume event handler.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Forces onPrepareOptionsMenu to run again, so the share intent follows the current share
		// item after each resume.
		invalidateOptionsMenu();
		// Paired with the pause call in onPause so lifecycle data covers only the time this
		// activity is in front.
		Config.collectLifecycleData(this);
	}

	/**
	 * onPause event handler.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Config.pauseCollectingLifecycleData();
	}
}
