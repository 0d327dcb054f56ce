/*
 * Frame layout showing one image fetched through the application's ImageContentManager, where a
 * priority decides whether the image is released, hidden or shown. setImageContentURI sets the
 * source, and setImageContentPriority calls showImage, which displays a held bitmap or issues one
 * request. The manager answers through onImageReady, which keeps the first image delivered, sizes
 * the layout to its aspect ratio and shows it if the priority is still 3 or more. mImageRequested
 * and mImageVisible guard against duplicate requests and redundant display changes, and
 * releaseImage hands the image back only while a request is outstanding. A child ImageView with id
 * image_content_view_image must be inflated.
 */
package com.melrelix.motorsports.content.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melrelix.motorsports.R;
import com.melrelix.motorsports.SubaruApplication;

import fi.solnotec.content.ImageContent;
import fi.solnotec.content.ImageContentManager;
import fi.solnotec.log.Logger;

public class ImageContentView extends FrameLayout implements ImageContent.UpdateListener {

    private static final String TAG = "ImageContentView";
    /**
     * Of these, only ready, progress and retrieval error are forwarded by this class.
     */
    public interface UpdateListener {
        void onImageReady(ImageContentView iv, ImageContent image);
        void onImageDestroy(ImageContentView iv, ImageContent image);
        void onImageDownloadProgress(ImageContentView iv, ImageContent image, int current, int max);
        void onImageDownloadRedirected(ImageContentView iv, ImageContent image, String url);
        void onImageRetrievalError(ImageContentView iv, ImageContent image);
    }

// --- instance variables: ---------------------------------------------------------------------------------------

    protected Context mContext = null;
    /**
     * Empty or null means no source, so showImage requests nothing.
     */
    private String mUri = "";
    private ImageContent mImageContent = null;
    /**
     * -1 means no priority yet, and setImageContentURI reapplies the priority only when it is not
     * -1.
     */
    private int mPriority = -1;
    private boolean mImageVisible = false;
    /**
     * True from request until release or error, so showImage asks the manager once per source.
     */
    private boolean mImageRequested = false;
    /**
     * Whichever request is set fixes that dimension in onImageReady, and the width request wins
     * when both are set.
     */
    private Integer mLayoutWidthRequest = null;
    private Integer mLayoutHeightRequest = null;
    private int mLayoutHeight = 0;
    private int mLayoutWidth = 0;

    /**
     * Shown and hidden together with the image; it defaults to this view itself.
     */
    private View mVisibilityView = this;
    private ImageView mImageView = null;
    private View mProgressBarLayout = null;
    private UpdateListener mImageContentUpdateListener = null;

// --- FrameLayout: ----------------------------------------------------------------------------------------------

    public ImageContentView(Context context) {
        super(context);
        init(context);
    }

    public ImageContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

// ---------------------------------------------------------------------------------------------------------------

    private void init(Context context) {
        mContext = context;
    }


// ---------------------------------------------------------------------------------------------------------------


    protected void onFinishInflate() {
        super.onFinishInflate();
        // showImage and hideImage use this child directly, so the layout must contain it.
        mImageView = (ImageView) findViewById(R.id.image_content_view_image);
    }

// ---------------------------------------------------------------------------------------------------------------

    public int getLayoutWidth() {
        return mLayoutWidth;
    }

    public int getLayoutHeight() {
        return mLayoutHeight;
    }


// --- Public interface: -----------------------------------------------------------------------------------------


    public ImageContent getImageContent() {
        return mImageContent;
    }


    public void setImageContentURI(String uri) {
        if (uri != null && uri.length() > 0) {
            // Switching to a different non-empty URI releases the old image first; the same URI
            // keeps the loaded image.
            if (!uri.equals(mUri) && mUri != null && mUri.length() > 0 ) {
                releaseImage();
            }
            mUri = uri;
            // Reapplying the priority fetches the new source right away when the priority is 3 or
            // more.
            if (mPriority != -1) {
                setImageContentPriority(mPriority);
            }
        }
        else {
            // An empty or null URI releases any current image and hides the view.
            if (mUri != null && mUri.length() > 0) {
                releaseImage();
            }
            hideImage();
        }
        // Stored even when null; the later checks treat null like empty.
        mUri = uri;
    }


    /**
     * The width is fixed, and the height is provisional until onImageReady recomputes it from the
     * aspect ratio.
     */
    public void setLayoutWidthRequest(int width, int height) {
        mLayoutWidth = width;
        mLayoutWidthRequest = width;
        mLayoutHeight = height;
    }


    public void setLayoutHeightRequest(int width, int height) {
        mLayoutWidth = width;
        mLayoutHeight = height;
        mLayoutHeightRequest = height;
    }

    public void setLayoutParams(int width, int height) {
        // Needs existing layout params, for example from a parent, because they are modified in
        // place.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = width;
        params.height = height;
        setLayoutParams(params);
     }

    public void setImageContentUpdateListener(UpdateListener listener) {
        mImageContentUpdateListener = listener;
    }

    public int getImageContentPriority() {
        return mPriority;
    }


    // 0 and 1 release the image, 2 keeps it but hides it, 3 and above show it
    public void setImageContentPriority(int p) {
        mPriority = p;
        if (mPriority == 0) {
            releaseImage();
        }
        else if (mPriority == 1) {
            releaseImage();
        }
        else if (mPriority == 2) {
            hideImage();
        }
        else if (mPriority >= 3) {
            showImage();
        }
    }

    public void setVisibilityView(View v) {
        if (v != null) {
            mVisibilityView = v;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // In edit mode the release is skipped, so the application's content manager is not used.
        if (!isInEditMode()) {
            releaseImage();
        }
        super.onDetachedFromWindow();
    }


// --- ImageContent.UpdateListener implementation: ---------------------------------------------------------------

    public void onImageDownloadProgress(ImageContent imageContent, int currentPos, int total) {
        // At the first progress report (position 0), the progress layout is set up lazily: the
        // stub is made visible, then the resulting layout is found by its own id; afterwards it is
        // just shown again.
        if (currentPos == 0 && mVisibilityView != null) {
            if (mProgressBarLayout == null) {
                View layout = findViewById(R.id.image_content_view_progressbar_layout_stub);
                if (layout != null) {
                    layout.setVisibility(View.VISIBLE);
                    mProgressBarLayout = findViewById(R.id.image_content_view_progressbar_layout);
                }
            }
            else {
                mProgressBarLayout.setVisibility(VISIBLE);
            }
        }

        if (mImageContentUpdateListener != null) {
            mImageContentUpdateListener.onImageDownloadProgress(this, imageContent, currentPos, total);
        }
    }


    public boolean onImageDownloadReady(ImageContent imageContent) {
        // Always returns true.
        return true;
    }


    public boolean onImageReady(ImageContent imageContent) {
        // on first delivery, keep the image and resize the layout to match its aspect ratio

        if (mImageContent == null) {
            // Later deliveries are not kept; they can only trigger showImage below.
            mImageContent = imageContent;
            if (mProgressBarLayout != null) {
                mProgressBarLayout.setVisibility(GONE);
            }
            if (mImageContentUpdateListener != null) {
                mImageContentUpdateListener.onImageReady(this, imageContent);
            }

            // Example: a 1600×900 bitmap gives ar≈1.778, so a width request of 800 yields a height
            // of 450; with no request the bitmap's own size is used.
            float ar = (float) imageContent.getBitmap().getWidth() / imageContent.getBitmap().getHeight();
            int w, h;
            if (mLayoutWidthRequest != null) {
                w = mLayoutWidthRequest.intValue();
                h = (int) (mLayoutWidthRequest.intValue() / ar);
            }
            else if (mLayoutHeightRequest != null) {
                w = (int) (mLayoutHeightRequest.intValue() * ar);
                h = mLayoutHeightRequest.intValue();
            }
            else {
                w = imageContent.getBitmap().getWidth();
                h = imageContent.getBitmap().getHeight();
            }

            // Layout params are rewritten only when the computed size differs from the current
            // one.
            if (mLayoutWidth != w || mLayoutHeight != h) {
                mLayoutWidth = w;
                mLayoutHeight = h;
                setLayoutParams(mLayoutWidth, mLayoutHeight);
            }
        }

        // The image is shown only if the priority still asks for it when it arrives.
        if (mPriority >= 3) {
            showImage();
        }

        return false;
    }


    // Image retrieval has failed: error notification
    public boolean onImageRetrievalError(ImageContent imageContent) {
        Logger.logD(TAG, "Image retrieval error, URI = " + imageContent.getURI().toString());
        // Clearing the flag lets a later showImage request again, and makes releaseImage skip the
        // manager for this attempt.
        mImageRequested = false;
        if (mProgressBarLayout != null) {
            mProgressBarLayout.setVisibility(GONE);
        }
        if (mImageContentUpdateListener != null) {
            mImageContentUpdateListener.onImageRetrievalError(this, imageContent);
        }

        return true;
    }


    public void onImageDownloadRedirected(ImageContent imageContent, String url) {

    }



// --- Private helpers: ------------------------------------------------------------------------------------------


    private void showImage() {
        // Shows a held bitmap at once; otherwise it issues a single request whose answer arrives
        // in onImageReady.
        if (!mImageVisible) {
            if (mImageContent != null) {
                mImageVisible = true;
                mImageView.setImageBitmap(mImageContent.getBitmap());
                mImageView.setVisibility(VISIBLE);
                mVisibilityView.setVisibility(VISIBLE);
            }
            else if (mUri != null && mUri.length() > 0 && !mImageRequested) {
                mImageRequested = true;
                ImageContentManager imageCM = SubaruApplication.getImageContentManager();
                imageCM.request(mUri, this);
            }
        }
    }


    private void hideImage() {
        // The flag is cleared even when nothing is held, but the bitmap and visibility view are
        // cleared only when an image exists.
        if (mImageVisible) {
            mImageVisible = false;
            if (mImageContent != null) {
                mImageView.setImageBitmap(null);
                mVisibilityView.setVisibility(INVISIBLE);
            }
        }
    }


    private void releaseImage() {
        hideImage();

        // The manager is called only for an outstanding request, with the same URI and listener
        // used in showImage, and the image may still be null if none was delivered; clearing it
        // makes the next showImage request again.
        if (mImageRequested) {
            ImageContentManager imageCM = SubaruApplication.getImageContentManager();
            imageCM.release(mUri, this, mImageContent);
            mImageContent = null;
            mImageRequested = false;
        }
    }

}
