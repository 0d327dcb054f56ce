/*
 * Base fragment for the gallery views: it reads the item, gallery URI and media-type flags from
 * its arguments in onCreateView, then asks the application's gallery content manager for the
 * gallery in onActivityCreated. When onGalleryReady delivers the gallery, it hands each catalog
 * media item whose type is enabled to the subclass's addImageView, and it creates mImageViews, the
 * list that getMediaCount and getImageContentView read. The position survives view recreation and
 * saved state through the index fields: onSaveInstanceState writes it, onCreateView restores it
 * into mDefaultItemIndex, and onDestroyView carries the actual index over. onDestroyView drops
 * every view's priority to 0 and releases the gallery, so the request and release calls pair up
 * once per view lifetime.
 */
package com.melrelix.motorsports.content.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.melrelix.motorsports.SubaruApplication;
import com.melrelix.motorsports.content.SubaruGalleryContent;
import com.melrelix.motorsports.content.subaru.SubaruGallery;
import com.melrelix.motorsports.content.subaru.SubaruGallery360Video;
import com.melrelix.motorsports.content.subaru.SubaruGalleryImage;
import com.melrelix.motorsports.content.subaru.SubaruGalleryMedia;
import com.melrelix.motorsports.content.subaru.SubaruGalleryVideo;
import com.melrelix.motorsports.content.subaru.SubaruGalleryYoutubeVideo;
import com.melrelix.motorsports.content.subaru.SubaruItem;

import fi.solnotec.log.Logger;

import java.util.ArrayList;

/**
 * Fragment for showing a media gallery, providing common interface for different gallery views.
 * Specific gallery implementations should extend this class.
 */
public abstract class GalleryFragment extends Fragment implements SubaruGalleryContent.UpdateListener {

    private static final String TAG = "GalleryFragment";

    /**
     * Callbacks for the host; within this class only onGalleryRetrievalError is invoked, both when
     * retrieval fails and when the gallery arrives without a catalog.
     */
    public interface GalleryUpdateListener {
        void onThumbnailsButtonClicked();
        void onGalleryScrollRequested(int position);
        void onGalleryRetrievalError(SubaruGalleryContent gallery);
        void onActiveImageChanged(ImageContentView imageView);
    }

// --- instance variables: ---------------------------------------------------------------------------------------

    protected LayoutInflater mInflater = null;
    /**
     * A null or empty URI makes onActivityCreated skip the request, so no gallery callbacks
     * arrive.
     */
    protected String mGalleryURI = null;
    /**
     * These flags default to false when the argument is absent, and an item whose type flag is
     * false is skipped in onGalleryReady, so with every flag false no views are added.
     */
    protected boolean mIncludeImages = false;
    protected boolean mIncludeVideos = false;
    protected boolean mInclude360Videos = false;
    protected boolean mIncludeYoutubeVideos = false;

    // data:

    protected SubaruItem mItem = null;
    protected SubaruGalleryContent mGalleryContent = null;
    protected SubaruGallery mGallery = null;
    protected GalleryUpdateListener mGalleryUpdateListener = null;

    // gallery:

    protected ArrayList<ImageContentView> mImageViews = null;
    /**
     * Set true in onCreateView and false in onDestroyView.
     */
    protected boolean mAttached = false;
    /**
     * Here -1 means unset: the default index comes from saved state, the actual index is preferred
     * when saving, and the target index is what getCurrentItemIndex returns.
     */
    protected int mDefaultItemIndex = -1;
    protected int mTargetItemIndex = -1;
    protected int mActualItemIndex = -1;
    /**
     * Display size in pixels, measured once in onAttach from the default display.
     */
    protected int mWindowWidth = 0;
    protected int mWindowHeight = 0;

    // UI:

    protected RelativeLayout mRootLayout = null;

// --- Fragment: -------------------------------------------------------------------------------------------------

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point pt = new Point();
        display.getSize(pt);
        mWindowWidth = pt.x;
        mWindowHeight = pt.y;
    }


    /**
     * Returns null, so the view hierarchy must come from the subclass; getArguments() must be
     * non-null here or the first lookup throws.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;
        mAttached = true;

        // data:

        String itemID = getArguments().getString("itemUID");
        // The item is looked up in the application database by the "itemUID" argument.
        mItem = SubaruApplication.getDatabase().getItem(itemID);
        mGalleryURI = getArguments().getString("galleryURI");
        mIncludeImages = getArguments().getBoolean("includeImages", false);
        mIncludeVideos = getArguments().getBoolean("includeVideos", false);
        mIncludeYoutubeVideos = getArguments().getBoolean("includeYoutubeVideos", false);
        mInclude360Videos = getArguments().getBoolean("include360Videos", false);

        // On recreation the saved position becomes the default index; the value may be -1 if no
        // position was known when it was saved.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("currentItem")) {
                mDefaultItemIndex = savedInstanceState.getInt("currentItem");
            }
        }

        return null;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The request registers this fragment as the listener, which is why onDestroyView later
        // releases with the same URI and listener.
        if (mGalleryURI != null && mGalleryURI.length() > 0) {
            SubaruApplication.getGalleryContentManager().request(mGalleryURI, this);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logD(TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        // The actual index wins; otherwise the default is saved, which can itself be -1.
        if (mActualItemIndex != -1) {
            outState.putInt("currentItem", mActualItemIndex);
        }
        else {
            outState.putInt("currentItem", mDefaultItemIndex);
        }
    }


    public void onDestroyView() {
        mAttached = false;

        // release gallery:

        if (mImageViews != null) {
            // Priority 0 makes each ImageContentView release its image before the list is dropped.
            for (ImageContentView iv : mImageViews)
                iv.setImageContentPriority(0);
        }

        // mGalleryContent is passed as it stands and may be null.
        SubaruApplication.getGalleryContentManager().release(mGalleryURI, this, mGalleryContent);

        mGalleryContent = null;
        mGallery = null;
        // Carries the shown position into the next view lifetime; if no actual position was ever
        // set, the default becomes -1.
        mDefaultItemIndex = mActualItemIndex;
        mTargetItemIndex = -1;
        mActualItemIndex = -1;
        mInflater = null;
        // onGalleryReady builds views only while this list is null, so clearing it lets a
        // recreated view get a fresh set.
        mImageViews = null;

        super.onDestroyView();
    }

// --- SubaruGalleryContent.UpdateListener implementation: -------------------------------------------------------

    public void onGalleryRetrievalError(SubaruGalleryContent galleryContent) {
        Logger.logE(TAG, "Error occurred while retrieving gallery: " + mGalleryURI.toString());
        if (mGalleryUpdateListener != null) {
            mGalleryUpdateListener.onGalleryRetrievalError(galleryContent);
        }
    }


    public void onGalleryReady(SubaruGalleryContent galleryContent) {
        Logger.logD(TAG, "onGalleryReady()");
        mGallery = galleryContent.getGallery();

        // A gallery with no catalog is reported to the host as a retrieval error, and no views are
        // built.
        if (mGallery.catalog == null) {
            Logger.logW(TAG, "No media in the gallery");
            if (mGalleryUpdateListener != null) {
                mGalleryUpdateListener.onGalleryRetrievalError(galleryContent);
            }
        }
        else {
            // create image views:

            if (mImageViews == null) {
                // Views are built once per view lifetime, and any later onGalleryReady call leaves
                // the existing list unchanged. The capacity counts every catalog entry, including
                // those skipped below.
                mImageViews = new ArrayList<ImageContentView>(mGallery.catalog.getMediaCount());

                for (int n=0; n < mGallery.catalog.getMediaCount(); n++) {
                    SubaruGalleryMedia mediaItem = mGallery.catalog.getMedia(n);
                    // Null catalog entries are skipped without comment.
                    if (mediaItem == null)
                        continue;

                    // An item is dropped if it is an instance of any listed type whose flag is
                    // false, so a class matching two of these types needs both flags. A type
                    // outside the four is always added.
                    if ((mediaItem instanceof SubaruGalleryImage && !mIncludeImages) ||
                            (mediaItem instanceof SubaruGalleryVideo && !mIncludeVideos) ||
                            (mediaItem instanceof SubaruGallery360Video && !mInclude360Videos) ||
                            (mediaItem instanceof SubaruGalleryYoutubeVideo && !mIncludeYoutubeVideos)) {
                        continue;
                    }

                    addImageView(mediaItem);
                }
            }
        }
    }


    public void onGalleryDestroy(SubaruGalleryContent galleryContent) {
    }

    /**
     * Called once for each media item that passes the filter, in catalog order.
     */
    protected abstract void addImageView(SubaruGalleryMedia mediaItem);


// --- public interface: -----------------------------------------------------------------------------------------


    public int getCurrentItemIndex() {
        // Returns the target index, not the actual one; nothing in this class sets it except the
        // reset to -1.
        return mTargetItemIndex;
    }


    public int getMediaCount() {
        // 0 before the gallery is ready and after onDestroyView.
        return (mImageViews == null) ? 0 : mImageViews.size();
    }


    public ImageContentView getImageContentView(int position) {
        // A position outside the list throws from ArrayList.get; null is returned only when no
        // list exists.
        return (mImageViews != null) ? mImageViews.get(position) : null;
    }


    public void setUpdateListener(GalleryUpdateListener listener) {
        mGalleryUpdateListener = listener;
    }


}
