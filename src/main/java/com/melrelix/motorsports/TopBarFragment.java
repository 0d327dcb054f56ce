/*
 * Builds and drives the top menu bar shared by the app's activities: it inflates its layout, wires
 * the back, share and menu buttons to onClick, and registers itself with the application singleton
 * so other code can reach it. On resume it picks a TopBarMode from the host activity's simple
 * class name, and setTopBarMode shows or hides each bar element for that mode. Showing and hiding
 * act on a container found in the host activity rather than in the fragment's own view, optionally
 * with slide animations guarded by a shared mAnimating flag. onAttach must run before
 * onCreateView, because the latter uses mActivity to find that container and load the animations.
 */
package com.melrelix.motorsports;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.mobile.Analytics;
import com.melrelix.motorsports.content.subaru.SubaruItem;

import fi.solnotec.log.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * This {@link android.app.Fragment} manages top menu bar functionality.
 */

public class TopBarFragment extends Fragment implements View.OnClickListener {
    static final String TAG = "TopBarFragment";

    /**
     * Each mode maps to a fixed set of visible elements in setTopBarMode; onResume never selects
     * ACTION, so it is set only through a direct setTopBarMode call.
     */
    public enum TopBarMode {
        HOME,
        STORY,
        PLAYER,
        ACTION,
        SETTINGS

    } // TopBarMode enum

    private TopBarListener mListener;
    private View mRootView;
    /**
     * Host activity, assigned in onAttach; onCreateView and onResume dereference it without a null
     * check.
     */
    private Activity mActivity;
    /**
     * These view references are null until onCreateView runs; setTopBarMode dereferences them
     * unchecked, so calling it earlier throws a NullPointerException.
     */
    public ImageView mBackButton;
    public TextView mMenuTitle;
    public ImageView mLogoImage;
    public ImageView mShareButton;
    public ImageView mHamburgerMenuButton;
    /**
     * Loaded once per onCreateView; every animated show or hide call replaces the animation's
     * listener before starting it.
     */
    Animation mAnimSlideDown;
    Animation mAnimSlideUp;
    /**
     * Belongs to the activity layout, not mRootView; if the activity has no such id this stays
     * null and show/hide silently do nothing.
     */
    LinearLayout mTopBar;
    /**
     * Set true when either slide starts and false when it ends, so while any slide runs, animated
     * show and hide requests are ignored; non-animated calls bypass it.
     */
    private boolean mAnimating = false;

    /**
     * Runs after onAttach, so mActivity is already set when the container lookup and animation
     * loading below use it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logD(TAG, "onCreateView()");

        // Inflate the view.
        mRootView = inflater.inflate(R.layout.fragment_top_bar, container, false);

        // Init top bar menu references.
        mBackButton = (ImageView)mRootView.findViewById(R.id.top_bar_back_button);
        mLogoImage = (ImageView)mRootView.findViewById(R.id.top_bar_app_logo);
        mShareButton = (ImageView)mRootView.findViewById(R.id.top_bar_share_button);
        mHamburgerMenuButton = (ImageView)mRootView.findViewById(R.id.top_bar_hamburger_menu_button);
        mMenuTitle = (TextView)mRootView.findViewById(R.id.top_bar_menu_title_text);
        // Looked up in the activity rather than mRootView, so the container must already be in the
        // activity's hierarchy when this view is created.
        mTopBar = (LinearLayout)mActivity.findViewById(R.id.top_bar_container);

        // Register buttons.
        mBackButton.setOnClickListener(this);
        mHamburgerMenuButton.setOnClickListener(this);
        mShareButton.setOnClickListener(this);

        // Load animations
        mAnimSlideDown = AnimationUtils.loadAnimation(mActivity, R.anim.top_slide_down);
        mAnimSlideUp = AnimationUtils.loadAnimation(mActivity, R.anim.top_slide_up);

        // Set this class to be accessable to other activities.
        SubaruApplication.getInstance().setTopBarFragment(this);

        return mRootView;
    }

    /**
     * Registers with the application here as well, so the singleton holds this fragment even
     * before its view exists; onCreateView and onResume repeat the registration.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.logD(TAG, "onAttach()");

        mActivity = activity;
        SubaruApplication.getInstance().setTopBarFragment(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Matching is by simple class name string, so a host whose name matches no branch,
        // including a renamed subclass, keeps its previous mode and bar visibility.
        Logger.logD(TAG, "onResume()");

        // Update top bar mode according to type of the activity.
        if (mActivity.getClass().getSimpleName().equals(IndexActivity.class.getSimpleName())) {
            setTopBarMode(TopBarMode.HOME);

            // Show top bar if the index fragment is active.
            if (((IndexActivity) mActivity).getIndexFragmentActiveState()) {
                // The bar is shown only when the index fragment is active; otherwise its
                // visibility is left as it was.
                this.showTopBar(false);
            }
        }
        else if (mActivity.getClass().getSimpleName().equals(Video360Activity.class.getSimpleName())) {
            // Video360Activity and GalleryActivity get PLAYER mode without any visibility change,
            // unlike the 2D and YouTube players below, which slide the bar in.
            setTopBarMode(TopBarMode.PLAYER);
        }
        else if (mActivity.getClass().getSimpleName().equals(Video2DActivity.class.getSimpleName())) {
            setTopBarMode(TopBarMode.PLAYER);
            // The animated show is skipped if the bar is already visible or any slide is running.
            this.showTopBar(true);
        }
        else if (mActivity.getClass().getSimpleName().equals(VideoYouTubeActivity.class.getSimpleName())) {
            setTopBarMode(TopBarMode.PLAYER);
            this.showTopBar(true);
        }
        else if (mActivity.getClass().getSimpleName().equals(StoryActivity.class.getSimpleName())) {
            setTopBarMode(TopBarMode.STORY);
            // Story and the settings-style screens show the bar at once, without animation.
            this.showTopBar(false);
        }
        else if (mActivity.getClass().getSimpleName().equals(GalleryActivity.class.getSimpleName())) {
            setTopBarMode(TopBarMode.PLAYER);
        }
        else if (mActivity.getClass().getSimpleName().equals(AboutActivity.class.getSimpleName())) {
            setTopBarMode(TopBarMode.SETTINGS);
            this.showTopBar(false);
        }
        else if (mActivity.getClass().getSimpleName().equals(ShopActivity.class.getSimpleName())) {
            setTopBarMode(TopBarMode.SETTINGS);
            this.showTopBar(false);
        }
        else if (mActivity.getClass().getSimpleName().equals(SettingsActivity.class.getSimpleName())) {
            setTopBarMode(TopBarMode.SETTINGS);
            this.showTopBar(false);
        }
        else if (mActivity.getClass().getSimpleName().equals(GuestbookActivity.class.getSimpleName())) {
            setTopBarMode(TopBarMode.SETTINGS);
            this.showTopBar(false);
        }

        // Register this fragment with the application.
        SubaruApplication.getInstance().setTopBarFragment(this);

        // Then set the menu title. Button visibilities are set according to topBarMode in the setTopBarMode method.
        setTopBarMenuTitle(SubaruApplication.getInstance().getTopBarTitle());
    }

    @Override
    public void onPause(){
        super.onPause();
        Logger.logD(TAG, "onPause()");
    }

    /**
     * Only calls super; the application's reference to this fragment is not cleared here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

    } // onDestroy()

    /**
     * Dispatches on the clicked view's id; only the three buttons registered in onCreateView reach
     * this listener from this class.
     */
    @Override
    public void onClick(View v) {
        Logger.logD(TAG, "onClick()");

        switch(v.getId()){
            case R.id.top_bar_back_button:
                Logger.logD(TAG, "Home button clicked.");
                // Delegates to the activity's own back handling, so the button behaves like the
                // system back key.
                mActivity.onBackPressed();
                break;
            case R.id.top_bar_share_button:
                Logger.logD(TAG, "Share button clicked.");
                // The item to share comes from the application singleton; when it is null, no
                // chooser opens and nothing is tracked.
                SubaruItem shareItem = SubaruApplication.getInstance().getShareItem();
                if(shareItem != null) {
                    // The share intent is built and shown by the main activity held in the
                    // singleton, not by mActivity.
                    Intent shareIntent = SubaruApplication.getInstance().getMainActivity().createShareIntent(shareItem);
                    SubaruApplication.getInstance().getMainActivity().showShareChooser(shareIntent);

                    // Track share action.
                    String shareData = shareItem.getTitle();
                    Map<String, Object> data = new HashMap<String, Object>();
                    // The share event records only the item's title under this key.
                    data.put("SubaruMotorSports.share.item", shareData);
                    Analytics.trackAction("SubaruMotorSports.Share", data);
                }
                break;
            case R.id.top_bar_hamburger_menu_button:
                Logger.logD(TAG, "Hamburgermenu button clicked.");
                // The host must be a BaseActivityWithMenu; the cast is unchecked and would throw a
                // ClassCastException for any other activity.
                if(mActivity != null) {
                    ((BaseActivityWithMenu)mActivity).toggleDrawer();
                }
                break;
            default:
                Logger.logD(TAG, "Unknown button click, id: " + v.getId());
                break;
        }
    }

    public interface TopBarListener {
        void onHamburgerMenuClicked();
        void onNavigationDrawerItemSelected(int groupPosition, int childPosition, SubaruItem item, boolean drawerNavigation);
    } // TopBarListener

    /**
     * Without animation the bar becomes INVISIBLE at once, keeping its layout space. With
     * animation the slide starts only if no slide is running and the bar is not already invisible;
     * for example, calling this during a slide-down is ignored and the bar ends visible.
     */
    public void hideTopBar(boolean animate) {
        if(mTopBar != null) {
            if(!animate) {
                mTopBar.setVisibility(View.INVISIBLE);
            }
            else {
                if(!mAnimating && mTopBar.getVisibility() != View.INVISIBLE) {
                    // The listener is set before startAnimation so that onAnimationStart sees it
                    // and raises mAnimating.
                    mAnimSlideUp.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation anim) {
                            mAnimating = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animation anim) {
                        }

                        @Override
                        public void onAnimationEnd(Animation anim) {
                            // Visibility changes only at the end, so the bar stays drawn while it
                            // slides up.
                            mTopBar.setVisibility(View.INVISIBLE);
                            mAnimating = false;
                        }
                    });
                    mTopBar.startAnimation(mAnimSlideUp);
                }
            }
        }
    }

    /**
     * Mirror of hideTopBar: an immediate VISIBLE without animation, otherwise a slide-down that
     * starts only when idle and the bar is not already visible.
     */
    public void showTopBar(boolean animate) {
        if(mTopBar != null) {
            if(!animate) {
                mTopBar.setVisibility(View.VISIBLE);
            }
            else {
                if(!mAnimating && mTopBar.getVisibility() != View.VISIBLE) {
                    mAnimSlideDown.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation anim) {
                            mAnimating = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animation anim) {
                        }

                        @Override
                        public void onAnimationEnd(Animation anim) {
                            // Visibility is set again at the end, so the bar is certain to stay
                            // visible once the slide-down finishes.
                            mTopBar.setVisibility(View.VISIBLE);
                            mAnimating = false;
                        }
                    });
                    mTopBar.startAnimation(mAnimSlideDown);
                }
            }
        }
    }

    /**
     * Unlike show and hide, there is no null check on mTopBar and no animation guard; it takes any
     * View visibility constant.
     */
    public void setTopBarVisibility(int newVisibility) {
        mTopBar.setVisibility(newVisibility);
    }

    /**
     * Null-safe: before onCreateView has run, the title is simply not set.
     */
    public void setTopBarMenuTitle(String menuTitle) {
        if(mMenuTitle != null) {
            this.mMenuTitle.setText(menuTitle);
        }
    }

    /**
     * Empties the title text but leaves the title's visibility to setTopBarMode.
     */
    public void clearTopBarMenuTitle() {
        if(mMenuTitle != null) {
            this.mMenuTitle.setText("");
        }
    }

    /**
     * Each element is changed only when its visibility differs. HOME: logo, menu and title shown,
     * back and share gone. STORY: back, share and menu shown. PLAYER: back and share only. ACTION:
     * everything except the logo. SETTINGS: back, menu and title. GONE also frees the element's
     * space in the bar.
     */
    public void setTopBarMode(TopBarMode topBarMode) {
        switch(topBarMode){
            case HOME:
                if(mBackButton.getVisibility() != View.GONE) {
                    mBackButton.setVisibility(View.GONE);
                }
                if(mLogoImage.getVisibility() != View.VISIBLE) {
                    mLogoImage.setVisibility(View.VISIBLE);
                }
                if(mShareButton.getVisibility() != View.GONE) {
                    mShareButton.setVisibility(View.GONE);
                }
                if(mHamburgerMenuButton.getVisibility() != View.VISIBLE) {
                    mHamburgerMenuButton.setVisibility(View.VISIBLE);
                }
                if(mMenuTitle.getVisibility() != View.VISIBLE) {
                    mMenuTitle.setVisibility(View.VISIBLE);
                }
                break;
            case STORY:
                if(mBackButton.getVisibility() != View.VISIBLE) {
                    mBackButton.setVisibility(View.VISIBLE);
                }
                if(mLogoImage.getVisibility() != View.GONE) {
                    mLogoImage.setVisibility(View.GONE);
                }
                if(mShareButton.getVisibility() != View.VISIBLE) {
                    mShareButton.setVisibility(View.VISIBLE);
                }
                if(mHamburgerMenuButton.getVisibility() != View.VISIBLE) {
                    mHamburgerMenuButton.setVisibility(View.VISIBLE);
                }
                if(mMenuTitle.getVisibility() != View.GONE) {
                    mMenuTitle.setVisibility(View.GONE);
                }
                break;
            case PLAYER:
                if(mBackButton.getVisibility() != View.VISIBLE) {
                    mBackButton.setVisibility(View.VISIBLE);
                }
                if(mLogoImage.getVisibility() != View.GONE) {
                    mLogoImage.setVisibility(View.GONE);
                }
                if(mShareButton.getVisibility() != View.VISIBLE) {
                    mShareButton.setVisibility(View.VISIBLE);
                }
                if(mHamburgerMenuButton.getVisibility() != View.GONE) {
                    mHamburgerMenuButton.setVisibility(View.GONE);
                }
                if(mMenuTitle.getVisibility() != View.GONE) {
                    mMenuTitle.setVisibility(View.GONE);
                }
                break;
            case ACTION:
                if(mBackButton.getVisibility() != View.VISIBLE) {
                    mBackButton.setVisibility(View.VISIBLE);
                }
                if(mLogoImage.getVisibility() != View.GONE) {
                    mLogoImage.setVisibility(View.GONE);
                }
                if(mShareButton.getVisibility() != View.VISIBLE) {
                    mShareButton.setVisibility(View.VISIBLE);
                }
                if(mHamburgerMenuButton.getVisibility() != View.VISIBLE) {
                    mHamburgerMenuButton.setVisibility(View.VISIBLE);
                }
                if(mMenuTitle.getVisibility() != View.VISIBLE) {
                    mMenuTitle.setVisibility(View.VISIBLE);
                }
                break;
            case SETTINGS:
                if(mBackButton.getVisibility() != View.VISIBLE) {
                    mBackButton.setVisibility(View.VISIBLE);
                }
                if(mLogoImage.getVisibility() != View.GONE) {
                    mLogoImage.setVisibility(View.GONE);
                }
                if(mShareButton.getVisibility() != View.GONE) {
                    mShareButton.setVisibility(View.GONE);
                }
                if(mHamburgerMenuButton.getVisibility() != View.VISIBLE) {
                    mHamburgerMenuButton.setVisibility(View.VISIBLE);
                }
                if(mMenuTitle.getVisibility() != View.VISIBLE) {
                    mMenuTitle.setVisibility(View.VISIBLE);
                }
                break;
            // Applies the same layout as HOME.
            default:
                if(mBackButton.getVisibility() != View.GONE) {
                    mBackButton.setVisibility(View.GONE);
                }
                if(mLogoImage.getVisibility() != View.VISIBLE) {
                    mLogoImage.setVisibility(View.VISIBLE);
                }
                if(mShareButton.getVisibility() != View.GONE) {
                    mShareButton.setVisibility(View.GONE);
                }
                if(mHamburgerMenuButton.getVisibility() != View.VISIBLE) {
                    mHamburgerMenuButton.setVisibility(View.VISIBLE);
                }
                if(mMenuTitle.getVisibility() != View.VISIBLE) {
                    mMenuTitle.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}
