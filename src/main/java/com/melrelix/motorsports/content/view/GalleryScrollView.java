/*
 * Horizontal scroll view divided into equal sections of mIncrementSize pixels. When the finger
 * lifts it snaps to a section, rounding in the direction of the last drag, and a short, nearly
 * still touch is reported to the ScrollListener as a tap on a section. Touches are ignored until
 * setScrollEnabled(true), and setIncrementSize must be given a non-zero width before any scroll or
 * lift, because the section arithmetic divides by it.
 */
package com.melrelix.motorsports.content.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class GalleryScrollView extends HorizontalScrollView {

    /**
     * Receives every horizontal scroll offset and the index of a tapped section.
     */
    interface ScrollListener {
        public void onScrollChanged(int scrollPos);
        public void onScrollSectionClicked(int section);
    }

    // state:

    private ScrollListener mListener;
    private boolean mScrollEnabled = false;
    /**
     * 1 after a rightward move, -1 after a leftward one, 0 when unmoved; it is not reset on
     * ACTION_DOWN, so a tap after a drag still carries the old direction.
     */
    private int mPointerDirection = 0;
    private float mPointerDownX = 0;
    private float mPointerDownY = 0;
    private int mIncrementSize = 0;
    private int mScrollPositionX = 0;
    private int mActiveSection = 0;
    /**
     * -1 until the first ACTION_DOWN, which also blocks tap detection before any press.
     */
    private long mPointerDownTimestamp = -1;

// -------------------------------------------------------------------------------------------------------------

    public GalleryScrollView(Context context) {
        super(context);
    }

    public GalleryScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

// -------------------------------------------------------------------------------------------------------------

    public void setListener(ScrollListener listener) {
        mListener = listener;
    }

    public void setScrollEnabled(boolean enabled) {
        mScrollEnabled = enabled;
    }

    public void setIncrementSize(int sizeInPixels) {
        mIncrementSize = sizeInPixels;
    }


    /**
     * The scroll is posted so it runs on the view's message queue after pending layout; for
     * example, section 3 with a 300-pixel increment scrolls to x=900, while mActiveSection changes
     * at once.
     */
    public void smoothScrollToSection(final int section) {
        mActiveSection = section;
        post(new Runnable() {
            public void run() {
                smoothScrollTo(section * mIncrementSize, 0);
            }
        });
    }


    public void scrollToSection(final int section) {
        mActiveSection = section;
        post(new Runnable() {
            public void run() {
                scrollTo(section * mIncrementSize, 0);
            }
        });
    }

// --- HorizontalScrollView: -------------------------------------------------------------------------------------

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        mScrollPositionX = l;

        // Rounds to the nearest section: with a 300-pixel increment, l=449 gives (150+449)/300=1
        // and l=450 gives 2.
        mActiveSection = (mIncrementSize / 2 + l) / mIncrementSize;
        if (mListener != null) {
            mListener.onScrollChanged(l);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed while scrolling is disabled.
        if (!mScrollEnabled) {
            return false;
        }

        int action = event.getAction() & MotionEvent.ACTION_MASK;
        MotionEvent.PointerCoords pt = new MotionEvent.PointerCoords();
        // Only the first pointer's coordinates are used.
        event.getPointerCoords(0, pt);

        if (action == MotionEvent.ACTION_DOWN) {
            clearAnimation();
            mPointerDownTimestamp = System.currentTimeMillis();
            mPointerDownX = pt.x;
            mPointerDownY = pt.y;
            super.onTouchEvent(event);

            return true;
        }
        else if (action == MotionEvent.ACTION_UP) {
            // The rounding is biased by drag direction: with a 320-pixel increment at position
            // 350, a leftward drag gives (350+300)/320→2, a rightward drag gives (350+20)/320→1,
            // and no direction keeps the section from onScrollChanged.
            if (mPointerDirection == -1) {
                mActiveSection = (int) ((mScrollPositionX + (mIncrementSize * 15.0 / 16.0)) / mIncrementSize);
            }
            else if (mPointerDirection == 1) {
                mActiveSection = (int) ((mScrollPositionX + (mIncrementSize / 16.0)) / mIncrementSize);
            }

            // Snaps to the left edge of the chosen section.
            smoothScrollTo(mActiveSection * mIncrementSize, 0);

            // check if this is a single click for item selection:

            if (mPointerDownTimestamp != -1 && mListener != null) {
                float dx = pt.x - mPointerDownX;
                float dy = pt.y - mPointerDownY;
                float dt = System.currentTimeMillis() - mPointerDownTimestamp;
                double tl = Math.hypot(dx, dy);
                // A tap is a press shorter than 200 ms that moved less than 10 pixels. The section
                // comes from the scroll offset plus the press x: an offset of 600 with x=250 and a
                // 300-pixel increment gives 850/300=2.
                if (dt < 200. && tl < 10.) {
                    mListener.onScrollSectionClicked((mScrollPositionX + (int) mPointerDownX) / mIncrementSize);
                }
            }

            return true;
        }
        else if (action == MotionEvent.ACTION_MOVE) {
            // Direction compares against the press point, not the previous move, so dragging back
            // while still right of it stays 1.
            if (pt.x > mPointerDownX) {
                mPointerDirection = 1;
            }
            else if (pt.x < mPointerDownX) {
                mPointerDirection = -1;
            }
            else {
                mPointerDirection = 0;
            }

            super.onTouchEvent(event);
            return true;
        }
        else {
            // Other actions, such as cancel or extra pointers, go straight to HorizontalScrollView
            // and skip the snapping.
            return super.onTouchEvent(event);
        }
    }
}
