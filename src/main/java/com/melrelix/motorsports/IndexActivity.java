/*
 * Runs the app's main screen: one container shows either a splash fragment or the index fragment,
 * a navigation drawer chooses what the index lists, and Pushwoosh push messages are handled.
 * onCreate reads the push preference and chooses splash or index depending on whether content is
 * loaded. showSplashFragment and showIndexFragment only set "active" flags. updateVisibleFragment
 * then commits each fragment once, and never while instance state is saved. Drawer choices go
 * through onNavigationDrawerItemSelected, which records menu history, sets the title, tracks
 * analytics and passes a query to the index fragment. Push payloads are parsed by
 * checkMessageCustomData into a story id in mCustomDataString, which a dialog button, the
 * cold-start path or a rich page action consumes to open StoryActivity.
 */
package com.melrelix.motorsports;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.pushwoosh.BasePushMessageReceiver;
import com.pushwoosh.BaseRegistrationReceiver;
import com.pushwoosh.PushManager;
import com.melrelix.motorsports.SubaruApplication.ContentFilter;
import com.melrelix.motorsports.content.subaru.SubaruItem;
import com.melrelix.motorsports.content.subaru.SubaruItem.EventSeriesTag;

import fi.solnotec.log.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IndexActivity extends BaseActivityWithMenu {

    /**
     * Tag passed to Logger for this activity's own messages; the push handlers log under
     * "Pushwoosh" instead.
     */
    String TAG = "IndexActivity";
    /**
     * Title last computed by onNavigationDrawerItemSelected, including a driver name with the
     * co-driver part removed.
     */
    String mTopBarMenuTitle;
    String mPackageName;

    public static final String START_MESSAGE = "com.melrelix.motorsports.START_MESSAGE";
    /**
     * Boolean extra read in onNewIntent; when true and the index fragment exists, its scroll
     * position is reset.
     */
    public static final String INTENT_EXTRA_RESET_SCROLL_POSITION = "resetScrollPosition";

    /**
     * Each constant carries an integer code alongside its ordinal.
     */
    public enum StartMessage {
        NONE(0),
        FROM_SPLASH(1);

        int code;
        StartMessage(int code) {
            this.code = code;
        }
    }

    /**
     * Story id from the latest push payload's custom data. Every consumer sets it back to null
     * before starting StoryActivity, so one message opens its story at most once.
     */
    private String mCustomDataString = null;

    /**
     * "Visible" means the splash fragment transaction has been committed; "active" means it is the
     * fragment that should show. updateVisibleFragment closes the gap between them.
     */
    private boolean mSplashFragmentVisible = false;
    private boolean mSplashFragmentActive = false;

    /**
     * Kept so drawer selections and onNewIntent can reach the fragment. It is null until
     * updateVisibleFragment first commits the index.
     */
    private IndexFragment mIndexFragment = null;
    private boolean mIndexFragmentVisible = false;
    private boolean mIndexFragmentActive = false;

    /**
     * True from onSaveInstanceState until the next onResume. updateVisibleFragment commits nothing
     * while it is set, because FragmentManager throws IllegalStateException on a commit after
     * state is saved.
     */
    private boolean mSaved = false;

    /**
     * Set by the first back press and cleared 2000 ms later; a second press inside that window
     * leaves the activity.
     */
    private boolean mDoubleBackToExitPressedOnce = false;

    /**
     * Updated together with invalidateOptionsMenu, so the options menu is rebuilt after every
     * change.
     */
    private boolean mShowHamburgerMenuButton = false;

    /**
     * The two values passed as messageMode to checkMessageCustomData. Only cold-start mode opens a
     * rich message's story directly.
     */
    private static boolean PW_MSG_MODE_COLD_START = true;
    private static boolean PW_MSG_MODE_NORMAL = false;
    /**
     * Assigned only in enablePushwoosh, so it stays null when push is turned off; onResume checks
     * for that before touching the badge.
     */
    private PushManager mPushManager;
    /**
     * Kept so onDestroy can dismiss a push dialog that is still open and not leak its window.
     */
    AlertDialog mPWAlertDialog;
    /**
     * Guards registerReceivers, so repeated onResume calls register each receiver only once.
     */
    private boolean mReceiversRegistered = false;

    /**
     * Receives Pushwoosh registration broadcasts and hands them to checkMessage, which logs the
     * event kind and strips the marker extra from the activity's intent.
     */
    BroadcastReceiver mBroadcastReceiver = new BaseRegistrationReceiver() {
        @Override
        protected void onRegisterActionReceive(Context context, Intent intent) {
            checkMessage(intent);
        }
    };

    /**
     * Handles pushes that arrive while the receiver is registered, in normal mode. A rich message
     * then only stores its story id for the rich page listener.
     */
    private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
        @Override
        protected void onMessageReceive(Intent intent) {

            // The extra holds the JSON payload of the push notification.
            checkMessageCustomData(intent.getExtras().getString("pw_data_json_string"), PW_MSG_MODE_NORMAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logD(TAG, "onCreate()");

        // Disabling top bar spacer.
        setTopBarSpacerEnabled(false);
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); // hide nav bar

        final SubaruApplication subaruApplication = SubaruApplication.getInstance();
        subaruApplication.setMainActivity(this);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        String keyPushMessages = getResources().getString(R.string.pref_key_push_message_notifications);

        // A missing preference counts as enabled, so push is on by default.
        boolean isPushOn = sharedPref.getBoolean(keyPushMessages, true);
        Logger.logD(TAG, "Subscribe to push: " + isPushOn);
        if(isPushOn) {
            // Registering for Pushwoosh dynamic registration
            enablePushwoosh();
        }

        Config.setContext(this.getApplicationContext());
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_index);

        Logger.logD(TAG, "Setting up Adobe analytics.");

        Config.setContext(getApplicationContext());
        Config.setDebugLogging(true);

        // Fragments are chosen only when the layout has the container. On a recreate with saved
        // state the FragmentManager restores them itself.
        if (findViewById(R.id.fragment_container) != null) {
            // Do not do this when orientation changes
            if (savedInstanceState == null) {

                // Cached share images are cleared only on a fresh start, not on rotation.
                subaruApplication.deleteAllShareImages();

                // Content not loaded yet means the splash is shown. Otherwise the index comes up
                // at once with Home selected.
                if(!SubaruApplication.isContentLoaded()) {
                    showSplashFragment();
                }
                else {
                    showIndexFragment();
                }
            }
        }
    }

    /**
     * Called when new intent created for this activity.
     * Used for handling received push messages.
     * @param intent Intent with message data.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A scroll reset needs both the extra and an existing index fragment; an intent with no
        // extras skips it.
        if(intent.getExtras() != null) {
            boolean resetScroll = intent.getExtras().getBoolean(INTENT_EXTRA_RESET_SCROLL_POSITION, false);
            if(mIndexFragment != null && resetScroll) {
                mIndexFragment.resetScrollPosition();
            }
        }


        // setIntent must come before checkMessage, because resetIntentValues strips push extras
        // from getIntent(), which must now be this new intent.
        setIntent(intent);
        checkMessage(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Commits a fragment that became active while the activity was stopped.
        updateVisibleFragment();
    }


    @Override
    public void onResume() {
        Logger.logD(TAG, "onResume()");
        super.onResume();
        // Cleared before updateVisibleFragment, so a fragment switch that was deferred while state
        // was saved is committed now. For example, if showIndexFragment ran after
        // onSaveInstanceState, index is active but not visible, and the commit happens here.
        mSaved = false;

        updateVisibleFragment();
        // Replays the last drawer selection from history so the index shows the same content after
        // returning.
        if (mNavigationDrawerFragment != null && mIndexFragmentVisible) {

            SubaruApplication.NavigationDrawerPosition pos = SubaruApplication.peekMenuHistory();
            // Groups from GUESTBOOK_ITEM_INDEX upward start other activities, so replaying them
            // would launch those screens again.
            if(pos != null && pos.groupPosition < GUESTBOOK_ITEM_INDEX) { // Groups from the guestbook on open separate activities and are not re-selected.
                SubaruItem item = null;
                // An item is looked up only for a child entry. Group rows such as Home (0, -1)
                // replay with a null item.
                if (pos.groupPosition >= 0 && pos.childPosition >= 0) {
                    item = mNavigationDrawerFragment.getSubaruItem(pos.groupPosition, pos.childPosition);
                }
                // menuClicked is false, so the replay sends no analytics and does not update the
                // top bar location. It does push the position onto the history again.
                onNavigationDrawerItemSelected(pos.groupPosition, pos.childPosition, item, false);
            }
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String keyPushMessages = getResources().getString(R.string.pref_key_push_message_notifications);

        boolean isPushOn = sharedPref.getBoolean(keyPushMessages, true);
        // Safe to call on every resume; mReceiversRegistered keeps it to one registration.
        if(isPushOn) {
            // Registering receivers
            registerReceivers();
        }

        // Clear the badge number
        if(mPushManager != null && mPushManager.getBadgeNumber() != 0) {
            mPushManager.setBadgeNumber(0);
        }

        // Starts Adobe lifecycle collection; onPause pauses it, so the two calls pair up.
        Config.collectLifecycleData(this);
    }

    @Override
    public void onPause() {
        Logger.logD(TAG, "onPause()");
        super.onPause();
        Config.pauseCollectingLifecycleData();
    }

    @Override
    public void onDestroy() {
        // Dismissed before super.onDestroy so the dialog's window does not outlive the activity.
        if (mPWAlertDialog != null) {
            mPWAlertDialog.dismiss();
        }

        super.onDestroy();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String keyPushMessages = getResources().getString(R.string.pref_key_push_message_notifications);
        boolean isPushOn = sharedPref.getBoolean(keyPushMessages, true);

        // unregisterReceivers swallows exceptions, so this is harmless even if the receivers were
        // never registered.
        if(isPushOn) {
            // Unregister receivers
            unregisterReceivers();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mSaved = true;
    }

    @Override
    public void onBackPressed()
    {
        // The second press within 2000 ms of the first reaches the default back handling, which
        // finishes the activity.
        if (mDoubleBackToExitPressedOnce) {
            super.onBackPressed();
        }
        else
        {
            // Double press on back button to finish the activity.
            mDoubleBackToExitPressedOnce = true;
            Toast.makeText(this,
                    getResources().getString(R.string.double_back_exit_notification), Toast.LENGTH_SHORT)
                    .show();

            // The Handler is created on the main thread, so the flag is reset on that thread. For
            // example, presses at 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms show
            // the toast twice.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDoubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    public void showSplashFragment() {
        Logger.logD(TAG, "showSplashFragment()");

        mIndexFragmentActive = false;
        mSplashFragmentActive = true;

        updateVisibleFragment();

        // The drawer stays closed and cannot be swiped open while the splash shows;
        // showIndexFragment unlocks it.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mShowHamburgerMenuButton = false;

        // Rebuilds the options menu so it reflects mShowHamburgerMenuButton.
        invalidateOptionsMenu();
    }

    public void showIndexFragment() {
        Logger.logD(TAG, "showIndexFragment()");

        mIndexFragmentActive = true;
        mSplashFragmentActive = false;

        // Refreshes the drawer's content before updateVisibleFragment selects its first group.
        mNavigationDrawerFragment.updateContent();
        updateVisibleFragment();

        // Drops the window background once the index shows.
        getWindow().setBackgroundDrawable(null);

        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        mShowHamburgerMenuButton = true;

        invalidateOptionsMenu();
    }

    private void updateVisibleFragment() {
        // Each branch runs at most once, because the visible flags are never set back to false.
        // Index is checked first, and show methods never leave both active.
        if(mIndexFragmentActive && mIndexFragmentVisible == false) {
            if(mSaved == false) {
                mIndexFragmentVisible = true;
                // Assigned before the drawer call below, because onNavigationDrawerItemSelected
                // passes the Home query to this fragment.
                mIndexFragment = IndexFragment.newInstance();
                getFragmentManager().beginTransaction().replace(R.id.fragment_container, mIndexFragment).commit();

                // Selects Home without counting as a menu click, so no analytics event and no top
                // bar location update.
                onNavigationDrawerItemSelected(0, -1, null, false);

                // Updating menu selection
                mNavigationDrawerFragment.setSelected(0, -1);

                setTopBarSpacerEnabled(true);

                // Top bar goes to home mode but starts hidden on first display.
                SubaruApplication.getInstance().getTopBarFragment().setTopBarMode(TopBarFragment.TopBarMode.HOME);

                // Not showing the top bar for the start
                SubaruApplication.getInstance().getTopBarFragment().showTopBar(false);
            }
        }
        else if(mSplashFragmentActive && mSplashFragmentVisible == false) {
            if(mSaved == false) {
                mSplashFragmentVisible = true;
                getFragmentManager().beginTransaction().replace(R.id.fragment_container, new SplashFragment()).commit();
            }
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int groupPosition, int childPosition, SubaruItem subaruItem, final boolean menuClicked) {

        // Hides the main container while new content loads; this does nothing when offline.
        fadeOutItems();

        // Every selection, replayed or clicked, is pushed; onResume later reads the top entry
        // back.
        SubaruApplication.pushMenuHistory(new SubaruApplication.NavigationDrawerPosition(groupPosition, childPosition));

        if(menuClicked) {
            // Only real menu clicks update the top bar location; replays leave it as it was.
            updateTopBarLocation(groupPosition, childPosition, subaruItem);
        }

        SubaruItem.Type category = null;

        ContentFilter filter = null;
        // Empty arrays, not null, are passed when a group sets no series or tags. tagsAllTrue is
        // never filled here.
        EventSeriesTag[] eventSeries = new EventSeriesTag[0];
        String[] tags = new String[0];
        String[] tagsAllTrue = new String[0];

        String menuItem = null;
        String[] filterCategoryTextArray =  this.getResources().getStringArray(R.array.index_filter_category_text);

        String filterSummary = "";

        // The summary text comes from the string array only for groups 0 to 8, so that array needs
        // at least nine entries. Higher groups keep an empty summary.
        if(groupPosition < 9) {
            filterSummary = filterCategoryTextArray[groupPosition];
        }

        switch(groupPosition) {
            case 0:
                menuItem = "Home";
                category = SubaruItem.Type.ARTICLE;
                filter = ContentFilter.HOME;
                eventSeries = new EventSeriesTag[]{ EventSeriesTag.RALLY, EventSeriesTag.RALLYCROSS };
                break;
            case 1:
                menuItem = "Stage Rally";
                category = SubaruItem.Type.ARTICLE;
                filter = ContentFilter.STAGE_RALLY;
                eventSeries = new EventSeriesTag[]{ EventSeriesTag.RALLY };
                break;
            case 2:
                menuItem = "Global Rallycross";
                category = SubaruItem.Type.ARTICLE;
                filter = ContentFilter.GLOBAL_RALLYCROSS;
                eventSeries = new EventSeriesTag[]{ EventSeriesTag.RALLYCROSS };
                break;
            case 3:
                menuItem = "360\u00b0 Videos";
                category = SubaruItem.Type.ARTICLE;
                filter = ContentFilter.VIDEOS_360;
                break;
            case 4:
                menuItem = "Launch Control";
                category = SubaruItem.Type.ARTICLE;
                filter = ContentFilter.LAUNCH_CONTROL;
                break;
            case 5:
                menuItem = "Cars";
                category = SubaruItem.Type.CAR;
                filter = ContentFilter.HOME;
                break;
            case 6:
                // childPosition -1 is the Drivers group row and lists drivers. A child entry lists
                // articles tagged with that driver and needs a non-null subaruItem.
                if(childPosition == -1) {
                    menuItem = "Drivers";
                    category = SubaruItem.Type.DRIVER;
                    filter = ContentFilter.HOME;
                }
                else {
                    category = SubaruItem.Type.ARTICLE;
                    filter = ContentFilter.HOME;
                    // One tag is formed from the drivers category prefix followed by the item's
                    // id.
                    tags = new String[] { SubaruItem.TagCategory.DRIVERS.getCategory() + subaruItem.getID() };

                    filterSummary += " ";
                    // Html.fromHtml turns the entity into a right-arrow character, so the summary
                    // reads "group → driver".
                    filterSummary += Html.fromHtml("&#8594;");
                    filterSummary += " ";
                    filterSummary += subaruItem.getTitle();

                    // Editing drivers menu.
                    menuItem = subaruItem.getTitle();

                    // Removing the co-driver part from the title.
                    String codriver_regexp = getString(R.string.menu_item_codriver_regexp);
                    // Text matching the co-driver pattern is removed, then the result is trimmed,
                    // so the title shows only the driver.
                    String editedString = menuItem.replaceAll(codriver_regexp, "").trim();
                    menuItem = editedString;
                }
                break;
            case 7:
                menuItem = "Sponsors";
                category = SubaruItem.Type.SPONSOR;
                filter = ContentFilter.HOME;
                break;
            // Group 8 sets no title, category or filter, so the content is left unchanged and the
            // title passed on stays null.
            case 8:
                break;
            case 9:
                menuItem = "Shop";
                category = SubaruItem.Type.SHOP;
                filter = ContentFilter.HOME;
                break;
            // These index constants must be compile-time values distinct from 0 to 9, or the
            // switch will not compile. These groups open a separate activity with a slide-in
            // transition instead of changing the index.
            case GUESTBOOK_ITEM_INDEX:
                menuItem = "Guestbook";

                Intent guestbookIntent = new Intent(this, GuestbookActivity.class);
                startActivity(guestbookIntent);
                this.overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_leave_left);
                break;
            case SETTINGS_ITEM_INDEX:
                menuItem = "Settings";

                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                this.overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_leave_left);
                break;
            case ABOUT_ITEM_INDEX:
                menuItem = "About";

                startActivity(new Intent(this, AboutActivity.class));
                this.overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_leave_left);
                break;
            // Any other position gets the title "Unknown" and no content change.
            default:
                menuItem = "Unknown";
                break;
        }

        mTopBarMenuTitle = menuItem;
        SubaruApplication.getInstance().setTopBarTitle(menuItem);

        // Only clicks are sent to Adobe Analytics, as a "SubaruMotorSports.Menu" action with the
        // chosen title.
        if(menuClicked) {
            Logger.logD(TAG, "Adobe analytics - menu click event.");
            Map<String, Object> menuclickData = new HashMap<String, Object>();
            menuclickData.put("SubaruMotorSports.menuclick.item", menuItem);
            Analytics.trackAction("SubaruMotorSports.Menu", menuclickData);
        }

        // Only groups 0 to 7 and 9 set both category and filter, so only these refill the index
        // fragment.
        if(category != null && filter != null) {
            if(filterSummary != null && filterSummary.length() > 0) {

            }

            mIndexFragment.setContent(category, filter, eventSeries, tags, tagsAllTrue);
        }

        // Called for every group, including those that start another activity.
        onSectionAttached(groupPosition);
    }

    public void fadeOutItems() {
        // Offline, the container stays visible, likely so cached or empty content is not hidden
        // behind a spinner-less blank.
        if(isNetworkAvailable()) {
            FrameLayout main_container = (FrameLayout) findViewById(R.id.main_container);
            main_container.setVisibility(View.INVISIBLE);
        }
    }

    public void fadeInItems() {
        if(isNetworkAvailable()) {
            FrameLayout main_container = (FrameLayout) findViewById(R.id.main_container);

            if (main_container != null) {
                AlphaAnimation fadeIn;
                // Fades from fully transparent to opaque over 2000 ms. setFillAfter keeps the
                // final opaque state after the animation ends.
                fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // After the fade, the UI switches to sticky immersive mode.
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                });

                fadeIn.setFillAfter(true);
                fadeIn.setDuration(2000);
                main_container.startAnimation(fadeIn);
            }
        }
    }



    /**
     * Checks received PushMessage
     *
     * @param intent Intent with PushMessage
     */
    public void checkMessage(Intent intent) {
        // A null intent is ignored. Otherwise only the first matching marker extra, in this order,
        // is logged.
        if (null != intent) {
            if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
                Logger.logD("Pushwoosh", "push receive event");

            } else if (intent.hasExtra("REGISTER_EVENT")) {
                Logger.logD("Pushwoosh", "register event");

            } else if (intent.hasExtra("UNREGISTER_EVENT")) {
                Logger.logD("Pushwoosh", "unregister event");

            } else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
                Logger.logD("Pushwoosh", "register error event");

            } else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
                Logger.logD("Pushwoosh", "unregister error event");

            }
            // Cleans the activity's stored intent, not necessarily the one passed in; onNewIntent
            // makes them the same by calling setIntent first.
            resetIntentValues();
        }
    }

    /**
     * Will check main Activity intent and if it contains any PushWoosh data, will clear it
     */
    private void resetIntentValues() {
        // Only the first marker found is removed. An intent carrying two markers needs two calls
        // to clear both.
        Intent mainAppIntent = getIntent();

        if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
            mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
        } else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
            mainAppIntent.removeExtra("REGISTER_EVENT");
        } else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
            mainAppIntent.removeExtra("UNREGISTER_EVENT");
        } else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
            mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
        } else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
            mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
        }

        setIntent(mainAppIntent);
    }

    public void registerReceivers() {
        // Registered once, however often the activity resumes
        if (mReceiversRegistered) {
            return;
        }
        mReceiversRegistered = true;

        // The push receiver listens for the package-prefixed action and accepts only senders
        // holding the package's C2D_MESSAGE permission.
        IntentFilter intentFilter = new IntentFilter(getPackageName()
                + ".action.PUSH_MESSAGE_RECEIVE");

        registerReceiver(mReceiver, intentFilter, getPackageName()
                + ".permission.C2D_MESSAGE", null);

        registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName() + "."
                + "com.pushwoosh.REGISTER_BROAD_CAST_ACTION"));
    }

    public void unregisterReceivers() {
        // The flag is cleared first, so a later registerReceivers registers again even if an
        // unregister call below failed.
        mReceiversRegistered = false;
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is swallowed here.
            unregisterReceiver(mReceiver);
        } catch (Exception ignored) {

        }

        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception ignored) {

        }
    }

    public void checkMessageCustomData(String messageData, boolean messageMode) {
        //Simple Message checker
        boolean messageIsPlainText=true;
        String message="";
        String title = "";
        int richMediaId = -1;

        try {
            // A payload with an integer "j" counts as a rich page. Bad JSON or a missing or
            // non-integer "j" leaves the message as plain text.
            JSONObject json = new JSONObject(messageData);
            richMediaId=json.getInt("j");

            Logger.logD("Pushwoosh", "Rich page found, id: " + richMediaId);
            messageIsPlainText=false;

        } catch (JSONException jsonException) {

        }

        if(messageIsPlainText)
        {
            try {
                title="";
                // The payload's "title" becomes the dialog text. Without one, the message stays
                // empty.
                JSONObject json = new JSONObject(messageData);
                title=json.getString("title");
                message=title;
            } catch (JSONException jsonException) {

            }
        }

        String okButton = getResources().getString(R.string.PW_dialog_box_button_text);
        if(messageIsPlainText)
        {
            try {
                JSONObject json = new JSONObject(messageData);
                // "u" holds a JSON string, so it is parsed a second time; an optional "btn_title"
                // replaces the default button label.
                JSONObject custom = new JSONObject(json.getString("u"));

                if(custom.has("btn_title"))
                    okButton = custom.getString("btn_title");

            } catch (JSONException jsonException) {

            }
        }

        // A message without custom data names no story
        mCustomDataString = null;

        try {
            JSONObject json = new JSONObject(messageData);
            // The story id comes from the first key found in order: articles, events, cars,
            // drivers, sponsors. For example, {"title":"Race","u":"{\"articles\":\"42\"}"} is
            // plain text with message "Race" and story id "42".
            JSONObject custom = new JSONObject(json.getString("u"));

            if (custom.has("articles")) {
                mCustomDataString = custom.getString("articles");
            }

            else if (custom.has("events")) {
                mCustomDataString = custom.getString("events");
            }
            else if (custom.has("cars"))
            {
                mCustomDataString = custom.getString("cars");

            }
            else if (custom.has("drivers"))
            {
                mCustomDataString = custom.getString("drivers");
            }
            else if (custom.has("sponsors"))
            {
                mCustomDataString = custom.getString("sponsors");
            }

            Logger.logD("JSON Custom data : ", mCustomDataString);

        } catch (JSONException jsonException) {

        }

        if(messageIsPlainText)
        {
            //Shows a dialog with message and an OK button
            ContextThemeWrapper cw = new ContextThemeWrapper( this, R.style.Theme_IAPTheme );
            // Shown for every plain-text push. The button opens a story only when the payload gave
            // an id; otherwise it just closes the dialog.
            mPWAlertDialog = new AlertDialog.Builder(cw)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(message)
                    .setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            if (mCustomDataString != null) {
                                PushManager pushManager = PushManager.getInstance(IndexActivity.this);
                                // The cached launch notification is cleared before leaving, so
                                // checkPendingPWMessage will not handle it a second time.
                                pushManager.clearLaunchNotification();

                                Intent storyIntent = new Intent(IndexActivity.this, StoryActivity.class);
                                storyIntent.putExtra(ARG_ITEM_UID, mCustomDataString);
                                mCustomDataString = null;
                                startActivity(storyIntent);
                                IndexActivity.this.overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_leave_left);
                            }
                        }
                    }).show();
        }
        else
        {
            // On cold start the launch notification is cleared and the story is opened directly.
            if(messageMode==PW_MSG_MODE_COLD_START)
            {
                PushManager pushManager = PushManager.getInstance(IndexActivity.this);
                pushManager.clearLaunchNotification();

                // Only a message that names a story opens one
                if (mCustomDataString != null) {
                    Intent storyIntent = new Intent(IndexActivity.this, StoryActivity.class);
                    storyIntent.putExtra(ARG_ITEM_UID, mCustomDataString);
                    mCustomDataString = null;
                    startActivity(storyIntent);
                    IndexActivity.this.overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_leave_left);
                }
            }
        }

    }


    /**
     * Checks if there is any message cached
     */
    public void checkPendingPWMessage() {
        Logger.logD(TAG, "checkPendingPWMessage()");
        // Reads the notification that launched the app, if any, and handles it in cold-start mode.
        String launchNotification = PushManager.getInstance(this).getLaunchNotification();
        if (launchNotification != null) {
            Logger.logD(TAG, "Launch notification received: " + launchNotification);
            checkMessageCustomData(launchNotification, PW_MSG_MODE_COLD_START);
        }
        else {
            Logger.logD(TAG, "No launch notification received");
        }
    }

    /**
     * Register for dynamic Pushwoosh notifications.
     */
    public void enablePushwoosh() {
        // Registering receivers for push messages
        registerReceivers();

        mPushManager = PushManager.getInstance(this);

        // onRichPageAction opens the story id that checkMessageCustomData stored last, if any;
        // closing the page only logs.
        class RichPageListenerImpl implements PushManager.RichPageListener {

            @Override
            public void onRichPageClosed() {
                Logger.logD("Pushwoosh", "Rich page closed");
            }

            @Override
            public void onRichPageAction(String action) {
                //action contains values passed in action parameter of the rich media control

                Logger.logD("Pushwoosh", "Rich page action: " + action);

                if (mCustomDataString != null) {
                    // Open story activity
                    Intent storyIntent = new Intent(IndexActivity.this, StoryActivity.class);
                    storyIntent.putExtra(ARG_ITEM_UID, mCustomDataString);
                    mCustomDataString = null;
                    startActivity(storyIntent);
                    IndexActivity.this.overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_leave_left);
                }
            }
        }

        //Set rich page listener to process rich page events
        mPushManager.setRichPageListener(new RichPageListenerImpl());

        // Start push manager
        try {
            // Startup failures are swallowed, and registration is still attempted afterwards.
            mPushManager.onStartup(this);
        } catch (Exception e) {
            // Ignored.
        }

        // Register for push notifications
        mPushManager.registerForPushNotifications();
    }

    /**
     * Unregister for Pushwoosh push notifications.
     */
    public void disablePushwoosh() {
        // Unregister for push notifications
        PushManager.getInstance(this).unregisterForPushNotifications();
    }

    /**
     * Gets Pushwoosh token.
     * @return Pushwoosh token.
     */
    public String getPushwooshToken() {
        // Returns the token Pushwoosh has stored for this app.
        return PushManager.getPushToken(this);
    }

    /**
     * Updates top bar title according to navigation drawer selection.
     * @param groupPosition Group position in the navigation drawer.
     * @param childPosition Child position in the navigation drawer.
     * @param subaruItem SubaruItem of the selection.
     */
    public void updateTopBarLocation(int groupPosition, int childPosition, SubaruItem subaruItem) {
        String menuItem = "";
        switch(groupPosition) {
            case 0:
                menuItem = "Home";
                SubaruApplication.getInstance().getTopBarFragment().setTopBarMenuTitle(menuItem);
                break;
            case 1:
                menuItem = "Stage Rally";
                SubaruApplication.getInstance().getTopBarFragment().setTopBarMenuTitle(menuItem);
                break;
            case 2:
                menuItem = "Global Rallycross";
                SubaruApplication.getInstance().getTopBarFragment().setTopBarMenuTitle(menuItem);
                break;
            case 3:
                menuItem = "360\u00b0 Videos";
                SubaruApplication.getInstance().getTopBarFragment().setTopBarMenuTitle(menuItem);
                break;
            case 4:
                menuItem = "Launch Control";
                SubaruApplication.getInstance().getTopBarFragment().setTopBarMenuTitle(menuItem);
                break;
            case 5:
                menuItem = "Cars";
                SubaruApplication.getInstance().getTopBarFragment().setTopBarMenuTitle(menuItem);
                break;
            case 6:
                if(childPosition == -1) {
                    menuItem = "Drivers";
                    SubaruApplication.getInstance().getTopBarFragment().setTopBarMenuTitle(menuItem);
                }
                else {
                    menuItem = subaruItem.getTitle();
                    // Removing the co-driver part from the title.
                    String codriver_regexp = getString(R.string.menu_item_codriver_regexp);
                    String editedString = menuItem.replaceAll(codriver_regexp, "").trim();

                    SubaruApplication.getInstance().getTopBarFragment().setTopBarMenuTitle(editedString);
                }
                break;
            case 7:
                SubaruApplication.getInstance().getTopBarFragment().setTopBarMenuTitle("Sponsors");
                break;
            case 9:
                menuItem = "Shop";
                SubaruApplication.getInstance().getTopBarFragment().setTopBarMenuTitle(menuItem);
                break;
        }
    }


    /**
     * True if the index fragment is active, false while the splash screen is shown.
     * @return True if active.
     */
    public boolean getIndexFragmentActiveState() {
        return mIndexFragmentActive;
    }

    /**
     * Detects if the device is a tablet.
     * @param context Context used to read the screen configuration.
     * @return True if the screen size is large or bigger.
     */
    public static boolean isTablet(Context context) {
        // Masks screenLayout down to its size class and compares it. SCREENLAYOUT_SIZE_LARGE is 3,
        // so large (3) and xlarge (4) screens count as tablets, while small (1) and normal (2)
        // screens do not.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
