package com.melrelix.motorsports;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melrelix.motorsports.content.SubaruGalleryContentManager;
import com.melrelix.motorsports.content.SubaruJSONContentManager;
import com.melrelix.motorsports.content.subaru.SubaruDatabase;
import com.melrelix.motorsports.content.subaru.SubaruGallery;
import com.melrelix.motorsports.content.subaru.SubaruGalleryVideo;
import com.melrelix.motorsports.content.subaru.SubaruGalleryYoutubeVideo;
import com.melrelix.motorsports.content.subaru.SubaruItem;

import fi.solnotec.content.Cache;
import fi.solnotec.content.ImageContentManager;
import fi.solnotec.content.RawContentManager;
import fi.solnotec.content.XMLContentManager;
import fi.solnotec.log.Logger;
import fi.solnotec.net.ConnectionStatusMonitor;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * Subaru Motorsports application class. Use instance of this class to access globally available
 * objects such as content managers and database. This class implements singleton pattern, so there
 * can be only once instance of this object.
 *
 */
public class SubaruApplication extends Application implements ConnectionStatusMonitor.ConnectionStatusListener
{
    /**
     * Log message tag. Used to easily see log messages from this application.
     */
    private static final String TAG = "SubaruApplication";

    /**
     * Singleton instance of this class.
     */
    private static SubaruApplication mSingleton;

    /**
     * Application context. This is required because Activity class does not
     * provide static getApplicationContext()-method.
     */
    private static Context mApplicationContext = null;

    /**
     * Screen density of current device, as the number of pixels per dp.
     */
    private static float mScreenDensity;

    /**
     * Screen width in dp (density independent pixels). 1dp = 1px when screen density is 160dpi.
     * Use this value to layout items which can be visible in same position regardless of devices
     * screen resolution.
     */
    private static int mScreenWidthDp;

    /**
     * Screen height in dp (density independent pixels). 1dp = 1px when screen density is 160dpi.
     * Use this value to layout items which can be visible in same position regardless of devices
     * screen resolution.
     */
    private static int mScreenHeightDp;

    /**
     * Screen width in pixels.
     */
    private static int mScreenWidthPx;

    /**
     * Screen height in pixels.
     */
    private static int mScreenHeightPx;

    /**
     * Image content manager for accessing cached and remote images.
     */
    private static ImageContentManager mImageCM = null;

    /**
     * Raw content manager for accessing content which does not need
     * further in code processing.
     */
    private static RawContentManager mRawCM = null;

    /**
     * XML content manager for accessing remote XML content as Java objects.
     */
    private static XMLContentManager mXmlCM = null;

    /**
     * Image/video gallery manager.
     */
    private static SubaruGalleryContentManager mGalleryCM = null;

    /**
     * Subaru specific JSON content manager for accessing and caching JSON content.
     */
    private static SubaruJSONContentManager mSubaruJsonCM = null;

    /**
     * Application local content database.
     */
    private static SubaruDatabase mItemDatabase = null;

    /**
     * Navigation drawer position history name. This string allows caching the navigation history to
     * the file system. Caching the navigation history allows the application to return the user
     * where he left when starting the application again, rather than always starting from the home
     * screen.
     */
    protected static final String CACHE_FILENAME_MENU_HISTORY = "menu_history";

    /**
     * Used as a stack, where the last element is the current position.
     */
    protected static ArrayList<NavigationDrawerPosition> mMenuHistory = null;

    private static NavigationDrawerFragment mNavigationDrawerFragment = null;

    /**
     * -1 for both group and child means no selection, which is also the state at start.
     */
    private static int mNavigationDrawerPreviousGroupPosition = -1;

    private static int mNavigationDrawerPreviousChildPosition = -1;

    private static int mNavigationDrawerCurrentGroupPosition = -1;

    private static int mNavigationDrawerCurrentChildPosition = -1;

    /**
     * A flag. True if content from server has been successfully loaded. False before that.
     */
    private static boolean mHasDownloadedJSONFiles = false;

    /**
     * Name of the currently shown section.
     */
    private String mCurrentSectionName;

    /**
     * Reference to current active index activity. It may be null.
     */
    private IndexActivity mIndexActivity;

    /**
     * True if current package is signed by proper release signature and hence this build is
     * Play-ready release build. False otherwise.
     */
    protected Boolean mIsReleaseBuild = null;

    /**
     * Top bar fragment that pages may include to show a settable top bar title.
     */
    private TopBarFragment mTopBarFragment = null;

    /**
     * Side-loading mode lets user browse local video content from device storage offline.
     * Enabled when the local video folder exists.
     */
    private boolean mSideLoadingMode = false;

    /**
     * Item to share in Story page.
     */
    private SubaruItem mShareItem = null;

    /**
     * Local items from videos currently offline accessible videos from device storage
     */
    Collection<SubaruItem> mLocalItems = new ArrayList<SubaruItem>();

    /**
     * Top bar title. Defaults to "Home".
     */
    private String mTopBarTitle = "Home";

    private boolean mPWMessagePending = false;


    /**
     * @return Singleton instance of this application.
     */
    public static SubaruApplication getInstance()
    {
        return mSingleton;
    }

    public enum ContentFilter
    {
        HOME,
        STAGE_RALLY,
        GLOBAL_RALLYCROSS,
        VIDEOS_360,
        LAUNCH_CONTROL,
        CAR,
        DRIVER,
        SPONSOR
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        Logger.logI(TAG, "*** Starting application " + getResources().getString(R.string.app_name)
                + " ***");

        /**
         * Calculate screen size in both pixels and density independent pixels. We need those values
         * because everything should be laid out using same relative layout, regardless of devices
         * screen properties.
         */

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        mScreenDensity = metrics.density;
        mScreenWidthPx = metrics.widthPixels;
        mScreenHeightPx = metrics.heightPixels;
        // The integer cast truncates. Example: 1080 px at density 3.0 gives 360 dp, while 1080 px
        // at density 2.625 gives 411.43, stored as 411.
        mScreenWidthDp = (int) (mScreenWidthPx / mScreenDensity);
        mScreenHeightDp = (int) (mScreenHeightPx / mScreenDensity);
        Logger.logI(TAG, "Screen resolution: " + mScreenWidthPx + "x" + mScreenHeightPx
                + " px, 1dp = " + mScreenDensity + "px, 1px = " + (1.0 / metrics.density)
                + "dp");
        Logger.logI(TAG, "Screen density dimensions: " + mScreenWidthDp + "x" + mScreenHeightDp
                + " dp");

        // Must be set before loadMenuHistory runs further down, because it builds a Cache from
        // mSingleton. getInstance() returns null until this line has run.
        mSingleton = this;

        /**
         * Store application context for the application life time so it
         * can be accessed from static non-activity methods.
         */
        mApplicationContext = getApplicationContext();

        /**
         * Enable side-loading mode if the local video folder exists.
         */
        String sideLoadedContentPath = Environment.getExternalStorageDirectory().getPath() + File.separator +
                Environment.DIRECTORY_MOVIES + File.separator + getResources().getString(R.string.local_video_folder);
        File inf = new File(sideLoadedContentPath);
        // Checked once per process start. Creating or removing the folder takes effect only after
        // a restart.
        if (inf.exists())
        {
            mSideLoadingMode = true;
        }
        else
        {
            mSideLoadingMode = false;
        }

        /**
         * Allocate database for storing application content.
         */
        mItemDatabase = new SubaruDatabase(this);

        /**
         * Allocate and init content handlers.
         */
        mImageCM = new ImageContentManager(mApplicationContext, "image");
        mRawCM = new RawContentManager(mApplicationContext, "raw");
        mXmlCM = new XMLContentManager(mApplicationContext, "xml");
        mGalleryCM =
                new SubaruGalleryContentManager(mApplicationContext,
                        "gallery");
        mSubaruJsonCM =
                new SubaruJSONContentManager(mApplicationContext, "json");

        /**
         * Set server support priorities.
         */
        String[] serverUris = getResources().getStringArray(R.array.content_server_priority);
        // Every URI is added to all five managers in array order, so they share one server list.
        if (serverUris != null)
        {
            for (String serverUri : serverUris)
            {
                mImageCM.addServerAddress(serverUri);
                mRawCM.addServerAddress(serverUri);
                mXmlCM.addServerAddress(serverUri);
                mGalleryCM.addServerAddress(serverUri);
                mSubaruJsonCM.addServerAddress(serverUri);
            }
        }

        /**
         * Load navigation history so we may later on return to same place when application
         * restarts.
         */
        mMenuHistory = new ArrayList<NavigationDrawerPosition>();
        // Needs both mSingleton and the freshly allocated mMenuHistory. The empty-cache branch
        // clears and fills the existing list, and a null list there would throw inside the try and
        // only be logged.
        loadMenuHistory();

        /**
         * Start connectivity monitoring.
         */
        if (!mSideLoadingMode)
        {
            // Connectivity callbacks, and so the connection broadcasts further down, exist only
            // when not in side-loading mode.
            ConnectionStatusMonitor.setConnectivityManager((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));
            ConnectionStatusMonitor.addConnectionStatusListener(this);
        }

        /**
         * Read in available video files in offline/sideloading mode and
         * create fake SubaruItems for them.
         */
        createFakeArticlesForLocalMovies();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
    }

    /**
     * @return Screen width in dp. Use this to layout content when you have specific layout
     *         parameters and you want to be consistent regardless of device.
     */
    public static int getScreenWidthDp()
    {
        return mScreenWidthDp;
    }

    /**
     * @return Screen height in dp. Use this to layout content when you have specific layout
     *         parameters and you want to be consistent regardless of device.
     */
    public static int getScreenHeightDp()
    {
        return mScreenHeightDp;
    }

    /**
     * @return Screen width in pixels.
     */
    public static int getScreenWidthPx()
    {
        return mScreenWidthPx;
    }

    /**
     * @return Screen height in pixels.
     */
    public static int getScreenHeightPx()
    {
        return mScreenHeightPx;
    }

    /**
     * @return Local content database.
     */
    public static SubaruDatabase getDatabase()
    {
        return mItemDatabase;
    }

    public static NavigationDrawerFragment getNavigationDrawerFragment()
    {
        // Created on first use and then kept for the process, so every caller shares one fragment
        // instance.
        if (mNavigationDrawerFragment == null)
            mNavigationDrawerFragment = new NavigationDrawerFragment();
        return mNavigationDrawerFragment;
    }

    /**
     * Set navigation drawer content views previous position. Used to quickly refresh list highlight
     * when user selects a new item from the list. Group and child must be both -1 if there is no
     * current selection. Otherwise greater than 0.
     * 
     * @param groupPosition Group position, or -1 if there is no current selection
     * @param childPosition Child position, or -1 if there is no current selection
     */
    public static void setNavigationDrawerPreviousPosition(int groupPosition, int childPosition)
    {
        mNavigationDrawerPreviousGroupPosition = groupPosition;
        mNavigationDrawerPreviousChildPosition = childPosition;
    }

    /**
     * Group and child must be both -1 if there is no current (or previous) selection.
     * 
     * @return Group position
     */
    public static int getNavigationDrawerPreviousGroupPosition()
    {
        return mNavigationDrawerPreviousGroupPosition;
    }

    /**
     * Group and child must be both -1 if there is no current (or previous) selection.
     * 
     * @return Child position
     */
    public static int getNavigationDrawerPreviousChildPosition()
    {
        return mNavigationDrawerPreviousChildPosition;
    }

    /**
     * Set navigation drawer content views current position. Used to quickly refresh list highlight
     * when user selects a new item from the list. Group and child must be both -1 if there is no
     * current selection. Otherwise greater than 0.
     * 
     * @param groupPosition Current group position, or -1 if there is no current selection
     * @param childPosition Current child position, or -1 if there is no current selection
     */
    public static void setNavigationDrawerCurrentPosition(int groupPosition, int childPosition)
    {
        mNavigationDrawerCurrentGroupPosition = groupPosition;
        mNavigationDrawerCurrentChildPosition = childPosition;
    }

    /**
     * Group and child must be both -1 if there is no current (or previous) selection.
     * 
     * @return Current group position
     */
    public static int getNavigationDrawerCurrentGroupPosition()
    {
        return mNavigationDrawerCurrentGroupPosition;
    }

    /**
     * Group and child must be both -1 if there is no current (or previous) selection.
     * 
     * @return Current child position
     */
    public static int getNavigationDrawerCurrentChildPosition()
    {
        return mNavigationDrawerCurrentChildPosition;
    }

    /**
     * @return Image content manager instance.
     */
    public static ImageContentManager getImageContentManager()
    {
        return mImageCM;
    }

    /**
     * @return Raw content manager instance.
     */
    public static RawContentManager getRawContentManager()
    {
        return mRawCM;
    }

    /**
     * @return XML content manager instance.
     */
    public static XMLContentManager getXmlContentManager()
    {
        return mXmlCM;
    }

    /**
     * @return Gallery manager instance.
     */
    public static SubaruGalleryContentManager getGalleryContentManager()
    {
        return mGalleryCM;
    }

    /**
     * @return Subaru JSON content manager instance.
     */
    public static SubaruJSONContentManager getSubaruJSONContentManager()
    {
        return mSubaruJsonCM;
    }


    /**
     * @return True if server content has been successfully loaded and stored into local database.
     *         False otherwise.
     */
    public static boolean isContentLoaded()
    {
        return mHasDownloadedJSONFiles;
    }

    /**
     * Set content to loaded state. This must be called when you know that content download has been
     * successful.
     */
    public static void setContentLoaded()
    {
        // One-way: nothing in this class resets it, and being static it lasts until the process
        // ends.
        mHasDownloadedJSONFiles = true;
    }

    /**
     * Formats a date in medium US format, or returns an empty string for null.
     */
    public static String getDateString(Date date)
    {
        // MEDIUM with Locale.US gives the form "Mar 3, yyyy" regardless of the device language.
        String strDate = "";
        if (date != null)
        {
            DateFormat coverDateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
            strDate = coverDateFormatter.format(date);
        }
        return strDate;
    }

    public static String getDateString(Date start, Date end)
    {
        String strDate = "";
        // Either date null gives an empty string. Components are compared as formatted strings,
        // most significant first, and the first difference picks the layout.
        if (start != null && end != null)
        { 
           SimpleDateFormat  simpleDateformat;
           
           // Year
           simpleDateformat = new SimpleDateFormat("yyyy",Locale.US);
           String startyear = simpleDateformat.format(start);
           String endyear = simpleDateformat.format(end);
           
           // Month
           simpleDateformat = new SimpleDateFormat("MMMM", Locale.US);
           String startmonth = simpleDateformat.format(start);
           String endmonth = simpleDateformat.format(end);
           
           // Day
           simpleDateformat = new SimpleDateFormat("d", Locale.US);
           String startday = simpleDateformat.format(start);
           String endday = simpleDateformat.format(end);
           
           // Date string parsing
           if (!startyear.equals(endyear))
           {
              // Different years: "March 3 yyyy - April 5 yyyy", with both years and no commas.
              strDate = startmonth+" "+startday+" "+startyear+" - "+endmonth+" "+endday+" "+endyear;
           }
           else if (!startmonth.equals(endmonth))
           {
              // Same year, different month: "March 3 - April 5, yyyy".
              strDate = startmonth+" "+startday+" - "+endmonth+" "+endday+", "+endyear;
           }
           else if (!startday.equals(endday))
           {
              // Same month and year: "March 3 - 5, yyyy".
              strDate = startmonth+" "+startday+" - "+endday+", "+endyear;
           }
           else
           {
              // Same day in the default time zone: "March 3, yyyy". The order of start and end is
              // never checked, so a reversed range is printed reversed.
              strDate = startmonth+" "+startday+", "+startyear;
           }
        }
        return strDate;
    }

    public static class NavigationDrawerPosition
    {
        /**
         * Gson calls a no-argument constructor when one exists. That gives fields absent from the
         * cached JSON the defaults below instead of zero.
         */
        NavigationDrawerPosition()
        {
        }

        NavigationDrawerPosition(int groupPosition, int childPosition)
        {
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        /**
         * These field names are the keys in the cached JSON, so renaming either makes previously
         * saved history load with the defaults. The default is group 0 with no child selected
         * (-1).
         */
        public int groupPosition = 0;

        public int childPosition = -1;
    }

    /**
     * Pushes a position to the menu history.
     * @param newpos Position to push
     */
    public static void pushMenuHistory(NavigationDrawerPosition newpos)
    {
        if (mMenuHistory == null)
        {
            mMenuHistory = new ArrayList<NavigationDrawerPosition>();
        }
        mMenuHistory.add(newpos);
    }

    /**
     * @return Last menu position removed from the history, or null if the history is empty
     */
    public static NavigationDrawerPosition popMenuHistory()
    {
        NavigationDrawerPosition retVal = null;

        if (mMenuHistory != null && mMenuHistory.size() > 0)
        {
            // Push and pop only change the in-memory list. Nothing reaches the cache until
            // saveMenuHistory is called.
            retVal = mMenuHistory.remove(mMenuHistory.size() - 1);
        }

        return retVal;
    }
    
    /**
     * Pops previous menu position (if there is one)
     * @return Removed position, or null if the history is empty
     */
    public static NavigationDrawerPosition popPreviousMenuHistory()
    {
        NavigationDrawerPosition retVal = null;

        // Removes the entry below the top and leaves the current position in place. It needs at
        // least two entries and returns null with one entry as well as with none.
        if (mMenuHistory != null && mMenuHistory.size() > 1)
        {
            retVal = mMenuHistory.remove(mMenuHistory.size() - 2);
        }

        return retVal;
    }

    /**
     * @return Last menu position in the history, or null if the history is empty
     */
    public static NavigationDrawerPosition peekMenuHistory()
    {
        NavigationDrawerPosition retVal = null;

        if (mMenuHistory != null && mMenuHistory.size() > 0)
        {
            retVal = mMenuHistory.get(mMenuHistory.size() - 1);
        }

        return retVal;
    }

    /**
     * Saves current navigation drawer menu history to cache.
     * This way you may allow your app to always start backwards
     * from the user left point even if app was killed in between.
     */
    public static void saveMenuHistory()
    {
        // Needs onCreate to have run, since the Cache is built from mSingleton. Errors are logged,
        // not thrown.
        Cache cache = new Cache(mSingleton);

        try
        {
            Gson gson = new Gson();
            String jsonNavViewHistory = gson.toJson(mMenuHistory);
            cache.write(CACHE_FILENAME_MENU_HISTORY, jsonNavViewHistory.getBytes());
        }
        catch (Exception e)
        {
            Logger.logE(TAG, "Failed to save menu history.", e);
        }
    }

    /**
     * Loads current navigation drawer menu history from cache.
     * This way you may allow your app to always start backwards
     * from the user left point even if app was killed in between.
     * Note that if you still have some custom back stack processing
     * code in your activity, you still should do it and combine it to this.
     */
    public static void loadMenuHistory()
    {
        Cache cache = new Cache(mSingleton);
        String sobj = null;

        try
        {
            // Read cached Json
            if (cache.exists(CACHE_FILENAME_MENU_HISTORY))
                sobj = cache.getFileAsString(CACHE_FILENAME_MENU_HISTORY);
            if (sobj != null && sobj.length() > 0)
            {
                Type menuHistoryType = new TypeToken<ArrayList<NavigationDrawerPosition>>()
                {
                }.getType();
                Gson gson = new Gson();
                // Replaces the list object instead of filling it, so any reference taken to the
                // old mMenuHistory no longer sees the loaded history.
                mMenuHistory = gson.fromJson(sobj, menuHistoryType);
            }
            else
            {
                // A missing or empty cache seeds the history with one default position (group 0,
                // child -1) and writes it back at once, so the next start finds a non-empty file.
                mMenuHistory.clear();
                mMenuHistory.add(new NavigationDrawerPosition());
                saveMenuHistory();
            }
        }
        catch (Exception e)
        {
            Logger.logE(TAG, "Failed to load menu history.", e);
        }
    }

    public void setCurrentSectionName(String sectionName)
    {
        mCurrentSectionName = sectionName;
    }

    public String getCurrentSectionName()
    {
        return mCurrentSectionName;
    }

    /**
     * Broadcasts this application finish command. All application activities must listen this
     * broadcast and finish themselves immediately when it is received.
     */
    public void broadcastFinish()
    {
        sendBroadcast(new Intent(BaseActivity.ACTIVITY_ACTION_FINISH));
    }

    /**
     * Starts playing video at given index in given gallery. Video player is opened in this
     * application.
     * 
     * @param parentActivity Activity which models a parent of the video activity.
     * @param gallery Gallery from which video is taken
     * @param videoIndex Video index in the gallery.
     */
    public void startVideo(Activity parentActivity, SubaruGallery gallery, int videoIndex,
            SubaruItem item)
    {
        if (gallery == null)
        {
            Logger.logE(TAG, "Could not play video. The gallery wasn't ready");
            return;
        }
        // Rejects indices at or past videoCount, and an empty gallery gets its own message.
        // getVideo may still return null, which is handled below.
        if (videoIndex >= gallery.videoCount)
        {
            if (gallery.videoCount == 0)
            {
                Logger.logE(TAG, "Could not play video from gallery. The gallery did not contain any videos");
            }
            else
            {
                Logger.logE(TAG,
                        "Could not play video " + videoIndex + " from gallery. The gallery contained only " +
                                gallery.videoCount + " videos");
            }
            return;
        }

        SubaruGalleryVideo galVideo = gallery.getVideo(videoIndex);
        if (galVideo != null)
        {
            startVideo(parentActivity,
                    galVideo,
                    item);
        }
        else
        {
            Logger.logE(TAG,
                    "Could not locate video " + videoIndex + " from gallery containing " + gallery.videoCount + " videos");
        }
    }

    /**
     * Starts playing video from gallery video. Uses the explicit URI of the video if set, otherwise
     * its Mp4 path on the video content server. Video player is opened in this application.
     * 
     * @param parentActivity Activity which models a parent of the video activity.
     * @param galleryVideo Video which describes the video content.
     */
    public void startVideo(Activity parentActivity, SubaruGalleryVideo galleryVideo, SubaruItem item)
    {
        if (galleryVideo == null)
            return;

        // A non-empty explicit URI wins. Only otherwise is the Mp4 path used, appended as-is to
        // the base string resource, so the separator must come from one of them.
        String videoToStart = galleryVideo.explicitUri;
        if (videoToStart == null || videoToStart.length() == 0)
        {
            videoToStart = galleryVideo.getMp4VideoPath();
            if (videoToStart != null)
            {
                videoToStart = getString(R.string.content_url_base_video) + videoToStart;
            }
        }

        if (videoToStart != null)
        {
            startVideo(parentActivity, videoToStart, item);
        }
        else
        {
            Logger.logE(TAG, "Video did not specify a Mp4 video path");
        }
    }

    /**
     * Starts 360 degrees video player with given video URI. Video player is opened in this
     * application.
     * 
     * @param parentActivity Activity which models a parent of the video activity.
     * @param video360Uri Uri to remote or local file.
     * @param splitVideoVertically If true the activity will split video vertically.
     */
    public void start360Video(Activity parentActivity, String video360Uri, 
    		 			             boolean splitVideoVertically, SubaruItem item) 
    {
      if (video360Uri != null) 
      {
        Intent intent = new Intent(this, Video360Activity.class);
        intent.putExtra(Video360Activity.KEY_VIDEO_URI, video360Uri);
        intent.putExtra(Video360Activity.KEY_MESH_DENSITY, "64,64");
        // item is dereferenced without a null check, so callers must pass a non-null item. The
        // same holds in the planar startVideo and in startStory.
        intent.putExtra(BaseActivity.ARG_ITEM_UID, item.getUID());

        if (splitVideoVertically) 
        {
          // Two mesh parts, each mapped to one half of the source frame
          ArrayList<String> partsList = new ArrayList<String>();

          // The first four numbers of the two parts start at columns 0 and 32 and are each 32
          // wide. Together they cover the 64 columns set in KEY_MESH_DENSITY above, so change both
          // together. The trailing values differ only in their second and fourth numbers (0.5,1
          // versus 0,0.5), which is what sends each part to a different half of the frame.
          partsList.add("0,0,32,64,\t\t0,0.5,1,1");
          partsList.add("32,0,32,64,\t0,0,1,0.5");

          // Add array to intent
          intent.putExtra(Video360Activity.KEY_MESH_PARTS, partsList.toArray(new String[0]));
        }

        parentActivity.startActivity(intent);
        parentActivity.overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_leave_left);
      }
    }

    /**
     * Starts planar video player with given video URI. If the video URI makes a valid Youtube URI,
     * Youtube video player is opened. Video player is opened in this application.
     * 
     * @param parentActivity Activity which models a parent of the video activity.
     * @param videoUri Uri to remote or local file.
     */
    public void startVideo(Activity parentActivity, String videoUri, SubaruItem item)
    {
        if (videoUri != null)
        {

            Intent intent = null;

            // The choice of player depends only on isVideoURIValid. Both players receive the URI
            // under the same literal "VideoURI" key.
            if (VideoYouTubeActivity.isVideoURIValid(videoUri))
            {
                /**
                 * The URI points to Youtube video content, so launch Youtube player.
                 */
                Logger.logD(TAG, "Starting VideoYouTubeActivity with URI: " + videoUri);
                intent = new Intent(this, VideoYouTubeActivity.class);
            }
            else
            {
                /**
                 * Start planar video player with given URI, which may be either absolute local path
                 * or external URI.
                 */
                Logger.logD(TAG, "Starting Video2DActivity with URI: " + videoUri);
                intent = new Intent(this, Video2DActivity.class);
            }

            intent.putExtra("VideoURI", videoUri);
            intent.putExtra(BaseActivity.ARG_ITEM_UID, item.getUID());

            parentActivity.startActivity(intent);
            parentActivity.overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_leave_left);
        }
    }

    /**
     * Loads Youtube video from given URI. Video player is opened in this application.
     * 
     * @param parentActivity Activity which models a parent of the video activity.
     * @param video Video to open in Youtube player
     */
    public void startYoutubeVideo(Activity parentActivity, SubaruGalleryYoutubeVideo video,
            SubaruItem item)
    {
        if (video != null)
        {
            // Goes through the planar startVideo, so a URL that isVideoURIValid rejects opens in
            // Video2DActivity rather than the YouTube player.
            startVideo(parentActivity, video.videoUrl, item);
        }
    }

    /**
     * Loads Youtube video from given URI. Video player is opened in this application.
     * 
     * @param parentActivity Activity which models a parent of the video activity.
     * @param youtubeUri Any URI which specifies Youtube video.
     */
    public void startYoutubeVideo(Activity parentActivity, String youtubeUri, SubaruItem item)
    {
        if (youtubeUri != null)
        {
            startVideo(parentActivity, youtubeUri, item);
        }
    }

    
    /**
     * Starts a gallery application with given set of parameters. Which media types and how the
     * gallery is viewed in can be controlled with given set of boolean flags.
     * 
     * @param parentActivity Activity which models a parent of the gallery activity.
     * @param includeImages Include images to gallery if true.
     * @param includeVideos Include videos to gallery if true.
     * @param include360Videos Include 360 videos to gallery if true.
     * @param includeYoutubeVideos Include Youtube videos to gallery if true.
     * @param viewCurrentIndex Launches gallery with given index active.
     * @param item Item whose gallery is shown
     */
    public void startGallery(Activity parentActivity,
            boolean includeImages,
            boolean includeVideos,
            boolean include360Videos,
            boolean includeYoutubeVideos,
            int viewCurrentIndex,
            SubaruItem item)
    {
        if (item != null)
        {
            // Does nothing, without logging, when item is null or has no gallery path.
            if (item.getGalleryXMLPath() != null && item.getGalleryXMLPath().length() != 0)
            {
                Intent intent = new Intent(this, GalleryActivity.class);
                intent.putExtra(GalleryActivity.ARG_GALLERY_URI, item.getGalleryXMLPath());
                intent.putExtra(GalleryActivity.ARG_CURRENT_ITEM, viewCurrentIndex);
                intent.putExtra(GalleryActivity.ARG_INCLUDE_IMAGES, includeImages);
                intent.putExtra(GalleryActivity.ARG_INCLUDE_VIDEOS, includeVideos);
                intent.putExtra(GalleryActivity.ARG_INCLUDE_360_VIDEOS, include360Videos);
                intent.putExtra(GalleryActivity.ARG_INCLUDE_YOUTUBE_VIDEOS, includeYoutubeVideos);
                intent.putExtra(BaseActivity.ARG_ITEM_UID, item.getUID());
                parentActivity.startActivity(intent);
                parentActivity.overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_leave_left);
            }
        }
    }
    
    /**
     * Starts the single story activity.
     * @param item Item to show
     */
    public void startStory(Activity parentActivity, SubaruItem item)
    {
    	Intent intent = new Intent(parentActivity, StoryActivity.class);
        intent.putExtra(BaseActivity.ARG_ITEM_UID, item.getUID());
        parentActivity.startActivity(intent);
        parentActivity.overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_leave_left);
    }
 
    /**
     * Deletes all images used for share images from the public <code>Pictures</code> directory.
     */
    public void deleteAllShareImages()
    {
        Logger.logD(TAG, "deleteAllShareImages()");

        File directory = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        File[] imageArray = directory.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                // The resource string becomes part of the regular expression, so any regex
                // characters in it take effect. matches() must cover the whole name, e.g. base +
                // "12345678_123456.jpg".
                boolean result = name.matches(getResources().getString(R.string.share_image_filename_base) +
                                              "[0-9]{8}_[0-9]{6}.jpg");
                return result;
            }
        });
        
        // listFiles returns null when the directory is missing or unreadable, and then nothing is
        // deleted. A failed delete is logged and the loop continues.
        if (imageArray != null)
        {
           for(File img : imageArray)
           { 
              if(!img.delete())
              {
                 Logger.logE(TAG,"Cannot delete "+img.getAbsolutePath());
              }
           }
        }
    }

    /**
     * Creates "Fake" article items for all found movie files
     * from Subaru video folder in sideloading mode.
     */
    public ArrayList<SubaruItem> createFakeArticlesForLocalMovies(){
    	// Runs on every start, also outside side-loading mode. The list then stays empty but is
    	// still handed to the database. Each call appends to mLocalItems without clearing it, so
    	// calling this again duplicates the local items.
    	Logger.logD(TAG, "createFakeArticlesForLocalMovies()");

        SubaruItem item;
        ArrayList<SubaruItem> items = new ArrayList<SubaruItem>();
        String sideLoadingPath = Environment.getExternalStorageDirectory().getPath() + File.separator +
                Environment.DIRECTORY_MOVIES + File.separator +
                getResources().getString(R.string.local_video_folder);

        File inf = new File(sideLoadingPath);
        // With no folder the returned list is empty and no local items are added.
        if (inf.exists())
        {
            File[] files = inf.listFiles();
            if (files != null)
            {
                Logger.logD(TAG, "Found local (video) files: " + files.length);

                // First pass eliminates all files that are not videos.
                ArrayList<String> validFilenames = new ArrayList<String>();
                for (File f : files)
                {
                    String filename = f.getName();
                    Logger.logD(TAG, "Testing if file " + filename + " is a video file with extension MIME type check.");
                    
                    // Spaces are removed from the filename for the extension lookup
                    String extension = MimeTypeMap.getFileExtensionFromUrl(filename.replace(" ",""));
                    Logger.logD(TAG, "Extension: " + extension);
                    // getFileExtensionFromUrl returns an empty extension for names with characters
                    // outside its URL pattern, which is why spaces are stripped first. An empty or
                    // unknown extension gives a null MIME type and the file is skipped. Example:
                    // "race day.mp4" becomes "raceday.mp4", extension "mp4", type "video/mp4".
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    Logger.logD(TAG, "MIME type: " + mimeType);
                    if (mimeType != null && mimeType.startsWith("video/"))
                    {
                        Logger.logD(TAG, "File " + filename + " seems to be a video file.");
                        validFilenames.add(filename);
                    }
                    else
                    {
                        Logger.logD(TAG, "File " + filename + " seems NOT to be a video file.");
                    }
                }

                for (String filename : validFilenames)
                {
                    // The filename serves as UID, which is unique within the single folder
                    // scanned, so the same file keeps the same UID across starts.
                    item = new SubaruItem(SubaruItem.Type.ARTICLE);
                    // Use filename as the uid
                    item.setUID(filename);
                    item.setTitle("LOCAL: " + filename);
                    item.setDescription("Fake article for local video file: " + filename);
                    // All three dates are the time of this call, so they change on every start.
                    item.setCreationDate(new Date());
                    item.setModificationDate(new Date());
                    item.setPostDate(new Date());
                    // Local files are added as 360 video URLs with an absolute path.
                    item.add360VideoURL(inf.getAbsolutePath() + File.separator + filename);
                    // Reuse an existing content server image as the cover
                    item.setCoverImagePath("/content/media/mp_hero_880/day3_DSC_7044.jpg");

                    Logger.logD(TAG, "LOCAL: " + item.toString());
                    
                    // Store also globally for access from cards
                    mLocalItems.add(item);

                    items.add(item);
                }
            }
        }

        // Insert them to database as content
        mItemDatabase.addCategoryContent(items, null, false);
        
        return items;
    }

    @Override
    public void onNetworkConnectionFailure()
    {
        sendBroadcast(new Intent(BaseActivity.ACTIVITY_ACTION_CONNECTION_FAILURE));
    }

    @Override
    public void onNetworkConnectionSuccess()
    {
        sendBroadcast(new Intent(BaseActivity.ACTIVITY_ACTION_CONNECTION_SUCCESS));
    }

    /**
     * Check if this build is release- or debug build of the application. A build is a release
     * build when one of its signatures has the hash code given in the release_signature_hash
     * resource.
     * 
     * @return true if this build is release build. False otherwise.
     */
    public boolean isReleaseBuild(){
    	// null means not yet checked. The result is cached for the life of this object and never
    	// recomputed, including a false left by a failed package lookup.
    	if(mIsReleaseBuild==null){
			mIsReleaseBuild = false;
	            try {
                PackageInfo packageInfo = mApplicationContext.getPackageManager().getPackageInfo(mApplicationContext.getPackageName(),PackageManager.GET_SIGNATURES);
	                Signature[] sigs = packageInfo.signatures;
              for (int i = 0; i < sigs.length; i++) {
                      int hash = sigs[i].hashCode();
                      Logger.logD(TAG, "APK signing key has hash code: " + hash);
                      // Compares Signature.hashCode(), an int hash of the signing certificate
                      // bytes, with the integer resource. Any one matching signature makes the
                      // build a release build.
                      if (hash == getResources().getInteger(R.integer.release_signature_hash)) {
					          Logger.logD(TAG, "APK signed with release key -> RELEASE build");
					          mIsReleaseBuild = true;
                          break;
                      } // if same
                  } // for signatures
              } catch (PackageManager.NameNotFoundException e) {
                  e.printStackTrace();
              }

          }
		return mIsReleaseBuild;
    }

    public boolean isPWMessagePending()
    {
        return mPWMessagePending;
    }

    public void setPWMessagePending(boolean newState)
    {
        mPWMessagePending = newState;
    }

    /**
     * Sets reference to current active index activity.
     * 
     * @param newActivity Activity to be set
     */
    public void setMainActivity(IndexActivity newActivity)
    {
        mIndexActivity = newActivity;
    }

    /**
     * @return Reference to current index activity or null if there is no current active index
     *         activity at the moment.
     */
    public IndexActivity getMainActivity()
    {
        return mIndexActivity;
    }

    /**
     * @return True if application is in side loading mode. Side loading mode means, that browsing is done for local content.
     */
    public boolean getSideLoadingState()
    {
      return mSideLoadingMode;  
    }
    
    /**
     * @return Items created for local video files.
     */
    public Collection<SubaruItem> getLocalItems()
    {
      return mLocalItems;  
    }

    /**
     * Simple non-generic method to copy a string to clip board.
     * Use ClipboardManager directly from your source code if you
     * need more control.
     * 
     * @param toClipboard The string that you want to copy to your clipboard.
     */
    @Deprecated
    public void copyStringToClipboard(String toClipboard)
    {
        Logger.logD(TAG, "copying string to clipboard: " + toClipboard);

        // Below Honeycomb only the android.text ClipboardManager exists, while ClipData needs the
        // android.content one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(toClipboard);
        }
        else
        {
            android.content.ClipboardManager clipboard =
                    (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("clpStr", toClipboard);
            clipboard.setPrimaryClip(clip);
        }
    }
    
	/**
	 * @return the top bar fragment
	 */
	public TopBarFragment getTopBarFragment()
	{
		return mTopBarFragment;
	}

	public void setTopBarFragment(TopBarFragment frag)
	{
		mTopBarFragment = frag;
	}

    /**
     * Sets the SubaruItem to share.
     * @param newItem The SubaruItem for sharing. Setting to null means that there is no Item to share.
     */
    public void setShareItem(SubaruItem newItem)
    {
        mShareItem = newItem;
    }
    
    /**
     * @return The SubaruItem to share, or null if there is none.
     */
    public SubaruItem getShareItem()
    {
    	return mShareItem;
    }
    
    /**
     * Sets the top bar title.
     * @param newVal New title
     */
    public void setTopBarTitle(String newVal)
    {
    	mTopBarTitle = newVal;
    }

    /**
     * @return The top bar title
     */
    public String getTopBarTitle()
    {
    	return mTopBarTitle;
    }
    
    /**
      *  Returns network connection status
      * @return true=Online,false Offline
      */
     public boolean isNetworkOnline() {
    	boolean status=false;
    	try{
    		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    		// Check mobile connection
    		NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    		// Only mobile and Wi-Fi networks are checked, so any other connected network type
    		// reports offline. Any exception also gives false.
    		if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
    			status= true;
            }else {
                // If mobile not available, then check wifi
    			netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    			if(netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED)
    				status= true;
       	 	}
    	}catch(Exception e){
    		e.printStackTrace();
           return false;
    	}
     return status;
   }
     
}
