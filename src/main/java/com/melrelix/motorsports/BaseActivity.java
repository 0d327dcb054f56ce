package com.melrelix.motorsports;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;

import com.melrelix.motorsports.content.subaru.SubaruItem;

import fi.solnotec.log.Logger;
import fi.solnotec.net.ConnectionStatusMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

/**
 * Base for the app's activities. It restores the current item by UID, reacts to finish and
 * connection broadcasts, and runs a timer that hides controls. It also builds share intents whose
 * image file is only written once a share target is picked.
 */
public class BaseActivity extends Activity implements ShareActionProvider.OnShareTargetSelectedListener, TopBarFragment.TopBarListener {
	private static final String     TAG = "BaseActivity";
	
	public static final String		ARG_ITEM_UID = "itemUID";
	
	LinearLayout                    mTopBarLayout = null;
	protected RelativeLayout        mLayout = null;
	protected DrawerLayout          mDrawerLayout = null;
	protected FrameLayout          	mMainLayout = null;
	
	// Current item
	protected SubaruItem			mItem = null;
						
	// Share action provider
	protected ShareActionProvider 	mShareActionProvider = null;
	/**
	 * The private path is the cached image to copy from. The public path is the timestamped file
	 * name under the public Pictures directory that the share intent points at.
	 */
	protected String				mPrivateShareImagePath = null;
	protected String				mPublicShareImagePath = null;
	
	/**
	 * Whether activity is resumed 
	 */
	protected boolean				mResumed = false;
	
	/**
	 * Whether alert is active 
	 */
	protected boolean				mAlertActive = false;
	
	// Auto-hide handler
	protected Handler				mAutoHideHandler = new Handler();
		
	// Auto-hide interval in milliseconds
	protected static final int		AUTO_HIDE_CONTROLS_DELAY = 3000;
	
	/**
	 * Activity action to finish
	 */
	public static final String 		ACTIVITY_ACTION_FINISH = "com.melrelix.motorsports.ACTIVITY_ACTION_FINISH";
	
	/**
	 * Activity action to notify that connection was successful
	 */
	public static final String 		ACTIVITY_ACTION_CONNECTION_SUCCESS = "com.melrelix.motorsports.ACTIVITY_ACTION_CONNECTION_SUCCESS";
	
	/**
	 * Activity action to notify that connection was unsuccessful
	 */
	public static final String 		ACTIVITY_ACTION_CONNECTION_FAILURE = "com.melrelix.motorsports.ACTIVITY_ACTION_CONNECTION_FAILURE";
	
	/**
     * Creates new intent filter
     */
    private static final IntentFilter mIntentFilter = createIntentFilter();
   
	/**
	 * One filter is shared by every instance. The receiver below handles exactly these three
	 * actions.
	 */
	private static IntentFilter createIntentFilter() {
       final IntentFilter filter = new IntentFilter();
       filter.addAction(ACTIVITY_ACTION_FINISH);
       filter.addAction(ACTIVITY_ACTION_CONNECTION_SUCCESS);
       filter.addAction(ACTIVITY_ACTION_CONNECTION_FAILURE);
       
       return filter;
	}
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it also receives broadcasts while
	 * the activity is paused or stopped.
	 */
	private BroadcastReceiver baseActivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			
			// Only actions matching mIntentFilter reach this receiver, so getAction() is not null
			// here.
			if (intent.getAction().equals(ACTIVITY_ACTION_FINISH)) {
				
				// Finish
				finish();
				
			} else if (intent.getAction().equals(ACTIVITY_ACTION_CONNECTION_SUCCESS)) {
				
				// Connection was successful, hide alert if it was due to connection loss
				if (mAlertActive) {
					// Cleared before the hide request so a repeated success broadcast does not
					// hide again. Only an alert this activity raised gets hidden.
					mAlertActive = false;
					
					// Hide alert
					startActivity(new Intent(NetworkAlertActivity.ACTION_HIDE_ALERT));
				}

			} else if (intent.getAction().equals(ACTIVITY_ACTION_CONNECTION_FAILURE)) {
				
				// Connection failed, show connection failed alert
				if (mResumed) {
					// Only a resumed activity raises the alert, so activities in the background do
					// not each start one.
					mAlertActive = true;
					
					// Show alert
					startActivity(new Intent(NetworkAlertActivity.ACTION_SHOW_ALERT));
				}
			}
		}
	};	
	
	/**
	 * Auto-hide functionality
	 */
	protected Runnable mAutoHideRunnable = new Runnable() {
		@Override
		public void run() {
			doHideControls();
		}
	};	
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With no saved state, the launching intent's extras are read instead. Callers pass
		// ARG_ITEM_UID as an extra, and the same lookup serves first launch and recreation.
		if (savedInstanceState == null) {
			
			Logger.logD(TAG, "onCreate() with no saved instance state");
			
			// Restore possible previous state
			Intent intent = getIntent();
			
			if (intent != null) {	
				savedInstanceState = intent.getExtras();
				
				if (savedInstanceState == null) {
					Logger.logW(TAG, "onCreate() Could not retrieve Intent extras!");
				}
			} else {
				Logger.logW(TAG, "onCreate() without Intent!");
			}
		} else {
			Logger.logD(TAG, "onCreate() with saved instance state");
		}
		
		// Check whether we have the Subaru item available
		if (savedInstanceState != null) {
			// mItem stays null when the UID is missing or unknown to the database, so subclasses
			// must handle a null item.
			String itemUID = savedInstanceState.getString(ARG_ITEM_UID);
			if (itemUID != null) {
				// Try to find existing item
				mItem = SubaruApplication.getDatabase().getItem(itemUID);
				if (mItem == null) {
					Logger.logW(TAG, "onCreate() Could not find SubaruItem with UID = " + itemUID);
				}
			} else {
				Logger.logW(TAG, "onCreate() Could not retrieve SubaruItem UID!");
			}
		}
				
		// Register receiver
		registerReceiver(baseActivityReceiver, mIntentFilter);
	}
	
	@Override
    public void setContentView(int layoutResID) {
		
		Logger.logD(TAG, "setContentView() - Adding navigation drawer");
		
		// Add our layout to the view
		mLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.stub_navigation_drawer, null);
		mDrawerLayout = (DrawerLayout)mLayout.findViewById(R.id.drawer_layout);
	    getLayoutInflater().inflate(layoutResID, mMainLayout, true);
	    
	    // Add given resource id view
		mMainLayout = (FrameLayout)mLayout.findViewById(R.id.main_container);
	    getLayoutInflater().inflate(layoutResID, mMainLayout, true);
	    
	    getFragmentManager().beginTransaction().add(R.id.top_bar_container, new TopBarFragment()).commit();
		SubaruApplication.getInstance().getTopBarFragment().hideTopBar(false);
	      
	    // Set our content view
	    super.setContentView(mLayout);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Save current Subaru item if present
		if (mItem != null && mItem.hasUID()) {
			// Only the UID is saved. onCreate reloads the item from the database, so an item
			// without a UID is not restored.
			outState.putString(ARG_ITEM_UID, mItem.getUID());
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// Set sliding animation
		overridePendingTransition(R.anim.slide_enter_left, R.anim.slide_leave_right);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The receiver reads this to decide whether a connection failure may show the alert.
		mResumed = true;
		
		// Delayed hiding of controls
		mAutoHideHandler.postDelayed(mAutoHideRunnable, AUTO_HIDE_CONTROLS_DELAY);
		
		// Check connection status
		ConnectionStatusMonitor.checkConnectionStatus();
	}
		
	@Override
	public void onPause() {
		mResumed = false;
		
		// Removing the pending hide keeps doHideControls from running while not resumed. onResume
		// posts it again.
		mAutoHideHandler.removeCallbacks(mAutoHideRunnable);

		super.onPause();
	}

	@Override
	protected void onDestroy() {	
		
		// Unregister receiver
		unregisterReceiver(baseActivityReceiver);
		
		super.onDestroy();
	}
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent event) {
		// Restart auto-hide timer on every touch
		
		mAutoHideHandler.removeCallbacks(mAutoHideRunnable);
		// Every touch event, moves included, pushes the hide 3000 ms past the latest touch.
		mAutoHideHandler.postDelayed(mAutoHideRunnable, AUTO_HIDE_CONTROLS_DELAY);
		
	    return super.dispatchTouchEvent(event);
	}
	
	/**
	 * Hides controls automatically after given amount of time<br>
	 * Used by subclasses to implement custom actions
	 */
	protected void doHideControls() {
		// Not used
	}
	
	/**
	 * Set share action provider
	 * @param shareActionProvider Share action provider
	 */
	public void setShareActionProvider(ShareActionProvider shareActionProvider) {
		
		// Remove existing provider
		if (mShareActionProvider != null) {
			// Detaches this activity from the old provider so shares started there no longer
			// trigger an image copy here.
			mShareActionProvider.setOnShareTargetSelectedListener(null);
		}
		
		mShareActionProvider = shareActionProvider;
		
		// Setup for share selection handling
		if (mShareActionProvider != null) {
			mShareActionProvider.setOnShareTargetSelectedListener(this);
        }
	}
	
	/**
	 * Sets share intent to be used with share item
	 * @param shareIntent Share intent
	 */
	public void setShareIntent(Intent shareIntent) {
		
		if (mShareActionProvider != null) {
			mShareActionProvider.setShareIntent(shareIntent);
		}
	}
	
	/**
	 * Shows share target chooser
	 * @param shareIntent Share intent
	 */
	public void showShareChooser(Intent shareIntent) {	
		
			// In case we have an image, copy it
			copyFile(mPrivateShareImagePath, (Uri)shareIntent.getParcelableExtra(Intent.EXTRA_STREAM));
			
			// Start new activity with intent
			startActivity(Intent.createChooser(shareIntent, "Share via"));
	}

	/**
	 * Creates share intent to be used with given subaru item
	 * @param subaruItem Subaru item
	 * @return Create share intent
	 */
	public Intent createShareIntent(SubaruItem subaruItem) {

		// The result is always an ACTION_SEND intent with a subject and text. With a cached image,
		// EXTRA_STREAM names a file under public Pictures that does not exist yet; copyFile writes
		// it once a target is chosen.
		String title = null;
		String content = null;
		String path = null;
		String category = null;
		String id = null;
		Intent returnIntent = null;

		// Get title or if none then name of the application
		if (subaruItem.hasTitle()) {
			title = subaruItem.getTitle();
		} else {
			title = getResources().getString(R.string.app_name);
		}
		
		// Category
		category = subaruItem.getItemType().getJsonTitle().toLowerCase(Locale.US);
		
		// ID
		id = subaruItem.getID();
		
		// In case we have category and id, use http://www.melrelix.com/content/subaru/en/motorsports/[category]/[id].html
		// otherwise use store link
		if (category != null && category.length() > 0 && id != null && id.length() > 0) {
			
			// Content
			content = title + "\n\n" + "http://www.melrelix.com/content/subaru/en/motorsports/" + category + "/" + id + ".html";
		} else {
			// Store link
			content = "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
		}
		
		// Construct intent 
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, content);

		// Only cached images are shared, cover images are just logged
		if (subaruItem.hasCachedImagePath()) {
			path = subaruItem.getCachedImagePath();
			
			// Cached image path
			Logger.logD(TAG, "createShareIntent() cached image: " + subaruItem.getCachedImagePath());
			
		} else if (subaruItem.hasCoverImagePath()) {
			// Cover images are only logged. With no path the intent falls through to the
			// text/plain branch.
			path = null;
			
			// Cover image path
			Logger.logD(TAG, "createShareIntent() cover image: " + subaruItem.getCoverImagePath());
		} 

		// If we have path, append attachment and set type to sharing independent image type
		if (path != null) {
			try {
				// Add attachment in public folder so that other apps can find it 
				// Filename is the share image base name followed by a timestamp
				mPublicShareImagePath = getResources().getString(R.string.share_image_filename_base) + DateFormat.format("yyyyMMdd_hhmmss", new Date()) + ".jpg";
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), mPublicShareImagePath)));
				
				// Clear the share target from the task when it is reset
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				
				intent.setType("image/jpg");
				
				// Store private share image path so that later we can copy the image
				mPrivateShareImagePath = path;
				
				returnIntent = intent;
			} catch (Exception e) {
				// Any failure above still returns an intent, typed text/plain, so sharing falls
				// back to text.
				Logger.logE(TAG, "Share intent creation failed (image)", e);
				
				// Reset type to sharing independent text type
				intent.setType("text/plain");
				
				returnIntent = intent;
			}
		} else {
			Logger.logD(TAG, "createShareIntent() cover image: " + subaruItem.hasCoverImagePath());
			Logger.logD(TAG, "createShareIntent() cached image: " + subaruItem.hasCachedImagePath());
			Logger.logD(TAG, "createShareIntent() -> not sharing image");
			
			// Set type to sharing independent text type
			intent.setType("text/plain");
			
			returnIntent = intent;
		}
			
		return returnIntent;
	}

	@Override
	public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
		Logger.logD(TAG, "onShareTargetSelected()");
		
		// In case we have an image, copy it
		if (mPrivateShareImagePath != null) {
			// Runs before the provider starts the chosen target, so the public file exists when
			// the target opens it.
			copyFile(mPrivateShareImagePath, (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM));
		} else {
			Logger.logW(TAG, "Share selected but share image path is null!");
		}
				
		return false;
	}
	
	/**
	 * Copies srcPath into the URI through the ContentResolver in 1024-byte chunks. It returns at
	 * once when either argument is null. Errors are only logged, so a failed copy leaves the
	 * destination missing or short.
	 */
	protected void copyFile(String srcPath, Uri dstPath) {
		if (srcPath == null || dstPath == null) return;
		
		// Copy source file to destination
		File srcFile = new File(srcPath);
		
		FileInputStream in = null;
		OutputStream out = null;
		
		try{
		      in = new FileInputStream(srcFile);
		      out = getContentResolver().openOutputStream(dstPath);
		      
		      byte[] buf = new byte[1024];
		      int len = 0;
		      // read returns -1 at end of stream, and the > 0 test ends the loop there.
		      while ((len=in.read(buf)) > 0){
		    	  out.write(buf, 0, len);
		      }
		}catch( FileNotFoundException e){
			Logger.logE(TAG, Log.getStackTraceString(e));
		}catch( IOException e){
			Logger.logE(TAG, Log.getStackTraceString(e));
		}finally{    
		      // Each close has its own try, so a failure closing the input still lets the output
		      // close.
		      if(in != null) {
		    	  try {
		    		  in.close();
		    	  } catch( IOException e){
		    		  Logger.logE(TAG, Log.getStackTraceString(e));
		    	  }
		      }
		      if(out != null) {
		    	  try {
		    		  out.close();
		    	  } catch( IOException e){
		    		  Logger.logE(TAG, Log.getStackTraceString(e));
		    	  }
		      }
		}
	}
	
	/**
	 * Handles event when navigation drawer item is selected
	 * @param groupPosition Group position
	 * @param childPosition Child position
	 * @param subaruItem Subaru item
	 * @param drawerNavigation Whether the menu was clicked
	 */
	@Override
	public void onNavigationDrawerItemSelected(int groupPosition, int childPosition, SubaruItem subaruItem, boolean drawerNavigation) {
		// To be used with base activities
	}
	
	/**
	 * Handles event when hamburger button is clicked
	 */
	@Override
	public void onHamburgerMenuClicked() {
		// To be used with base activities
	}
	
	/**
	 * Returns whether network is available
	 * @return TRUE if available, FALSE if not
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network info means there is no default network, which counts as
        // unavailable.
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
	
	}
	
	/**
	 * Sets top bar spacer to be disabled/enabled
	 * @param newState New state
	 */
	public void setTopBarSpacerEnabled(boolean newState) {
		RelativeLayout spacerLayout = (RelativeLayout)findViewById(R.id.top_bar_spacer);

		// findViewById gives null when the current layout has no spacer; then nothing changes.
		if (spacerLayout != null && newState) {
			spacerLayout.setVisibility(View.VISIBLE);
		} else if (spacerLayout != null) {
			spacerLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Converts dip to pixels
	 * @param context Context
	 * @param dipValue Dip value
	 * @return Converted pixel value
	 */
	public static float dipToPixels(Context context, float dipValue) {
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    // Example: 16 dip on a density of 2.0 gives 32 px.
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}
}
