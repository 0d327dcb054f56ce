/*
 * Shows one media gallery, picked by URI, full screen, first as an enlarged fragment in
 * R.id.container, with a thumbnails fragment that can be pushed over it in R.id.main_container.
 * onCreate either builds the enlarged fragment from the intent extras or restores the URI, item
 * and include flags from saved state and re-registers on the recreated fragment. It then asks the
 * gallery content manager for the gallery; onGalleryReady stores the result, a retrieval error
 * closes the activity, and onDestroy releases it with the same URI and listener. Fragments report
 * the visible image back here, and sharing copies that image's cached file into the share intent's
 * stream.
 */
package com.melrelix.motorsports;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ShareActionProvider;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.melrelix.motorsports.content.SubaruGalleryContent;
import com.melrelix.motorsports.content.subaru.SubaruGallery;
import com.melrelix.motorsports.content.subaru.SubaruItem;
import com.melrelix.motorsports.content.view.EnlargedGalleryFragment;
import com.melrelix.motorsports.content.view.GalleryFragment;
import com.melrelix.motorsports.content.view.ImageContentView;
import com.melrelix.motorsports.content.view.ThumbnailsGalleryFragment;

import fi.solnotec.content.ImageContent;
import fi.solnotec.log.Logger;

import java.util.HashMap;

public class GalleryActivity extends BaseActivity implements SubaruGalleryContent.UpdateListener, GalleryFragment.GalleryUpdateListener {

    private static final String TAG = "GalleryActivity";

    /**
     * Keys shared by the intent extras, the saved state bundle and the arguments passed on to the
     * gallery fragments.
     */
    public static final String ARG_GALLERY_URI = "galleryURI";
    public static final String ARG_CURRENT_ITEM = "currentItem";
    public static final String ARG_INCLUDE_IMAGES = "includeImages";
    public static final String ARG_INCLUDE_VIDEOS = "includeVideos";
    public static final String ARG_INCLUDE_YOUTUBE_VIDEOS = "includeYoutubeVideos";
    public static final String ARG_INCLUDE_360_VIDEOS = "include360Videos";

    /**
     * Set only by onGalleryReady, so it is null until the manager delivers the gallery and is
     * handed back on release.
     */
    private SubaruGalleryContent mGalleryContent                = null;
    private String mGalleryURI                                  = null;
    private SubaruGallery mGallery                              = null;
    private SubaruItem mItem                                    = null;
    /**
     * Set by the fragment through onActiveImageChanged and read when a share target is chosen.
     */
    private ImageContentView mActiveCoverImage                  = null;
    /**
     * Receives scroll and hide-controls requests; addFragment sets it only when the extras carry a
     * gallery URI.
     */
    private EnlargedGalleryFragment mGalleryFragment            = null;
    private boolean mIncludeImages                              = false;
    private boolean mIncludeVideos                              = false;
    private boolean mIncludeYoutube                             = false;
    private boolean mInclude360                                 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logD(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The theme is applied before setContentView so that the inflated layout picks it up.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_gallery);

        if (savedInstanceState == null) {
            mGalleryURI = this.getIntent().getExtras().getString(ARG_GALLERY_URI);
            this.addFragment(this.getIntent().getExtras(), true);
        } else {
            mGalleryURI = savedInstanceState.getString(ARG_GALLERY_URI);
            // The item is looked up again by the UID saved in onSaveInstanceState, not stored in
            // the bundle itself.
            mItem = SubaruApplication.getDatabase().getItem(savedInstanceState.getString(ARG_ITEM_UID));
            mIncludeImages = savedInstanceState.getBoolean(ARG_INCLUDE_IMAGES);
            mIncludeVideos = savedInstanceState.getBoolean(ARG_INCLUDE_VIDEOS);
            mIncludeYoutube = savedInstanceState.getBoolean(ARG_INCLUDE_YOUTUBE_VIDEOS);
            mInclude360 = savedInstanceState.getBoolean(ARG_INCLUDE_360_VIDEOS);
            // The fragment manager has recreated the gallery fragment
            mGalleryFragment = (EnlargedGalleryFragment) getFragmentManager().findFragmentById(R.id.container);
            // The recreated fragment is a new instance, so the activity registers itself again to
            // receive its callbacks.
            mGalleryFragment.setUpdateListener(this);
        }

        // The answer arrives through onGalleryReady or onGalleryRetrievalError; each request is
        // paired with the release in onDestroy.
        SubaruApplication.getGalleryContentManager().request(mGalleryURI, this);
        // The item is only known when the activity was started from an intent
        if (mItem != null) {
            String itemTitle= mItem.getTitle();
            // The analytics action carries the item title under a single key.
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("SubaruMotorSports.GalleryClick.item", itemTitle);
            Analytics.trackAction("SubaruMotorSports.GalleryClick", data);
        }
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        // A later intent replaces the shown gallery and goes on the back stack, so Back returns to
        // the previous gallery.
        this.addFragment(intent.getExtras(), false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_GALLERY_URI, mGalleryURI);
        // The UID is written only when an item is known; on restore the missing key reads back as
        // null.
        if (mItem != null) {
            outState.putString(ARG_ITEM_UID, mItem.getUID());
        }
        outState.putBoolean(ARG_INCLUDE_IMAGES, mIncludeImages);
        outState.putBoolean(ARG_INCLUDE_VIDEOS, mIncludeVideos);
        outState.putBoolean(ARG_INCLUDE_YOUTUBE_VIDEOS, mIncludeYoutube);
        outState.putBoolean(ARG_INCLUDE_360_VIDEOS, mInclude360);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics lifecycle collection follows the activity's resume and pause.
        Config.collectLifecycleData(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Config.pauseCollectingLifecycleData();
    }

    @Override
    protected void onDestroy() {
        // mGalleryContent is still null here if the gallery never became ready.
        SubaruApplication.getGalleryContentManager().release(mGalleryURI, this, mGalleryContent);
        super.onDestroy();
    }

    /**
     * Reads the item UID, gallery URI and four include flags (each false if missing), stores them
     * and builds an enlarged fragment. With isFirst true, from onCreate, the fragment is added
     * with no back stack entry; with false, from onNewIntent, it replaces the current one and is
     * pushed on the back stack. Null extras change nothing.
     */
    private void addFragment(Bundle extras, boolean isFirst) {
        if (extras != null) {
            String itemUid      = extras.getString(ARG_ITEM_UID);
            mItem               = SubaruApplication.getDatabase().getItem(itemUid);
            String galleryUri   = extras.getString(ARG_GALLERY_URI);

            mIncludeImages      = extras.getBoolean(ARG_INCLUDE_IMAGES, false);
            mIncludeVideos      = extras.getBoolean(ARG_INCLUDE_VIDEOS, false);
            mIncludeYoutube     = extras.getBoolean(ARG_INCLUDE_YOUTUBE_VIDEOS, false);
            mInclude360         = extras.getBoolean(ARG_INCLUDE_360_VIDEOS, false);

            EnlargedGalleryFragment newFragment = EnlargedGalleryFragment.newInstance(itemUid, galleryUri, mIncludeImages, mIncludeVideos, mIncludeYoutube, mInclude360);
            newFragment.setUpdateListener(this);

            // Without a gallery URI the new fragment is dropped and the previous fragment and URI
            // stay, although mItem and the flags have already been overwritten.
            if (galleryUri != null) {
                mGalleryFragment = newFragment;
                mGalleryURI = galleryUri;
                if (isFirst) {
                    getFragmentManager().beginTransaction().add(R.id.container, newFragment).commit();
                } else {
                    getFragmentManager().beginTransaction().replace(R.id.container, newFragment).addToBackStack(null).commit();
                }
            } else {
                Logger.logE(TAG, "Bundle did not contain key: " + ARG_GALLERY_URI);
            }
        }
    }

    @Override
    public void onThumbnailsButtonClicked() {
        SubaruApplication.getInstance().getTopBarFragment().hideTopBar(false);
        // The thumbnails view goes into the outer main_container and onto the back stack, so Back
        // returns to the enlarged view; mItem must be set here.
        ThumbnailsGalleryFragment newFragment = ThumbnailsGalleryFragment.newInstance(mItem.getUID(), mGalleryURI, mIncludeImages, mIncludeVideos, mIncludeYoutube, mInclude360);
        newFragment.setUpdateListener(this);
        getFragmentManager().beginTransaction().replace(R.id.main_container, newFragment).addToBackStack(null).commit();
    }

    @Override
    public void onGalleryReady(SubaruGalleryContent content) {
        // A content object already stored is ignored, so repeated notifications for the same
        // object do nothing.
        if (mGalleryContent != content) {
            Logger.logD(TAG, "onGalleryReady()");
            mGalleryContent = content;
            mGallery = content.getGallery();
        }
    }

    @Override
    public void onGalleryDownloadProgress(SubaruGalleryContent content, int bytesCurrent, int bytesTotal) {}

    @Override
    public void onGalleryDownloadRedirected(SubaruGalleryContent content, String redirectedUrl) {}

    @Override
    public void onGalleryRetrievalError(SubaruGalleryContent content) {
        // Without a gallery there is nothing to show, so a failed retrieval closes the activity.
        finish();
    }

    @Override
    public void onGalleryDestroy(SubaruGalleryContent content) {

    }

    @Override
    public void onGalleryScrollRequested(int position) {
        // Scroll requests always go to the enlarged fragment, even while the thumbnails fragment
        // is on top.
        mGalleryFragment.smoothScrollToSection(position);
    }

    @Override
    public void onActiveImageChanged(ImageContentView imageForShare) {
        Logger.logD(TAG, "onActiveImageChanged()");
        mActiveCoverImage = imageForShare;
    }

    /**
     * Checks in turn for the gallery, an active image, its image content and a non-empty cached
     * path, logging a warning at the first missing one. Otherwise it copies the cached file to the
     * EXTRA_STREAM URI in the chosen share intent. Every branch returns false.
     */
    @Override
    public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
        Logger.logD(TAG, "onShareTargetSelected()");
        if (mGallery == null || mGalleryContent == null) {
            Logger.logW(TAG, "onShareTargetSelected() - gallery not received yet");
        } else if (mActiveCoverImage == null) {
            Logger.logW(TAG, "onShareTargetSelected() - no active image");
        } else {
            ImageContent imgContent = mActiveCoverImage.getImageContent();
            if (imgContent == null) {
                Logger.logW(TAG, "onShareTargetSelected() - no image content in the active image");
            } else {
                mPrivateShareImagePath = imgContent.getCachedFilePath();
                if (mPrivateShareImagePath == null || mPrivateShareImagePath.length() == 0) {
                    Logger.logW(TAG, "onShareTargetSelected() - no cached file");
                } else {
                    Uri fileStreamURI = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    copyFile(mPrivateShareImagePath, fileStreamURI);
                    Logger.logD(TAG, "Share image updated: " + mPrivateShareImagePath);
                }
            }
        }

        return false;
    }

    @Override
    protected void doHideControls() {
        // Hiding controls is passed on to the enlarged gallery fragment.
        mGalleryFragment.setControlsVisibility(false);
    }

}
