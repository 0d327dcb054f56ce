/*
 * Runs the startup splash: it reads the startup sound preference, picks a tablet or phone image,
 * loads three image animations, and starts content retrieval with a progress bar that tracks it.
 * Two flags, mRetrieved (set when retrieval finishes) and mResumed (set while the fragment is
 * resumed), gate the 'out' animation. updateSplashCompletion is called both from onResume and from
 * the retrieval finished callback, so the finish can arrive before or after resume. The end of the
 * 'out' animation hands control to IndexActivity.showIndexFragment. When the network is offline
 * and the side-loading state is set, retrieval is skipped and the index fragment is shown at once.
 */
package com.melrelix.motorsports;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melrelix.motorsports.content.SubaruJSONContentRetriever;

import fi.solnotec.log.Logger;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Splash screen content is loaded from this fragment. It loads all the needed images
 * and content to the cache for a smooth application startup.
 */
public class SplashFragment extends Fragment implements SubaruJSONContentRetriever.UpdateListener {
	private static final String TAG = "SplashFragment";

	private Activity mActivity;
	private View mRootView = null;
	private ImageView mImageView = null;
	private ProgressBar mProgressBar;
	private SubaruJSONContentRetriever mContentRetriever = null;
	/**
	 * True only between onResume and onPause; it keeps the 'out' animation from starting while the
	 * fragment is not in the foreground.
	 */
	private boolean mResumed = false;
	/**
	 * Set by the retrieval finished callback; onResume reads it to choose between the 'in'
	 * animation and going straight to completion.
	 */
	private boolean mRetrieved = false;
	private boolean mStartSoundEnabled = false;
	private MediaPlayer mSoundPlayer;
	private Animation mSplashImageViewAnimationIn = null;
	private Animation mSplashImageViewAnimationScale = null;
	private Animation mSplashImageViewAnimationOut = null;

	public SplashFragment() {
	}

	/**
	 * Creates custom views for this fragment.
	 * 
	 * @param inflater
	 *            Inflater to inflate layout
	 * @param container
	 *            View container
	 * @param savedInstanceState
	 *            Saved state
	 * @return Generated view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.logD(TAG, "onCreateView()");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		String keyStartupSound = getActivity().getResources().getString(R.string.pref_key_startup_sound);
		// Sound defaults to on when the preference was never stored.
		mStartSoundEnabled = prefs.getBoolean(keyStartupSound, true);

		if(mStartSoundEnabled) {
			// The player exists only when sound is enabled, so every use of mSoundPlayer is
			// guarded by the same flag or by a null check.
			mSoundPlayer = MediaPlayer.create(getActivity(), R.raw.splash);
		}
		mRootView = inflater.inflate(R.layout.fragment_splash, container, false);
		mImageView = (ImageView) mRootView.findViewById(R.id.splash_image_view);

		// Splash image adapts to different screen sizes
		if (IndexActivity.isTablet(mActivity)) {
			mImageView.setImageResource(R.drawable.splash_image_tablet);
		} else {
			mImageView.setImageResource(R.drawable.splash_image_phone);
		}

		mSplashImageViewAnimationIn = AnimationUtils.loadAnimation(getActivity(),
				R.anim.splash_imageview_animation_in);
		mSplashImageViewAnimationScale = AnimationUtils.loadAnimation(getActivity(),
				R.anim.splash_imageview_animation_scale);
		mSplashImageViewAnimationOut = AnimationUtils.loadAnimation(getActivity(),
				R.anim.splash_imageview_animation_out);

		mSplashImageViewAnimationIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Logger.logD(TAG, "Animation 'in' started");
				// Re-checks the flag because mSoundPlayer is left null when sound is disabled.
				if(mStartSoundEnabled) {
					mSoundPlayer.start();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Logger.logD(TAG, "Animation 'in' ended");
			}
		});
		
		mSplashImageViewAnimationScale.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Logger.logD(TAG, "Animation 'scale' started");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Logger.logD(TAG, "Animation 'scale' ended");
			}
		});
		
		mSplashImageViewAnimationOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Logger.logD(TAG, "Animation 'out' started");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Logger.logD(TAG, "Animation 'out' ended");
				// mProgressBar is assigned further down in this method, but this callback only
				// runs when the 'out' animation ends, well after onCreateView has returned.
				mProgressBar.setVisibility(View.GONE);
				((IndexActivity) getActivity()).showIndexFragment();
			}
		});
		
		mProgressBar = (ProgressBar) mRootView.findViewById(R.id.splash_progressbar);
		mContentRetriever = new SubaruJSONContentRetriever(getActivity(), this);
		// Offline with side-loading enabled, existing content is used as is; it is marked loaded
		// and no retriever job is started.
		if (SubaruApplication.getInstance().isNetworkOnline() == false &&
				SubaruApplication.getInstance().getSideLoadingState() == true)
		{
			((IndexActivity) getActivity()).showIndexFragment();
			SubaruApplication.setContentLoaded();
		} else {
			// The bar's maximum is set once here; progress callbacks later only move its position.
			mProgressBar.setMax(mContentRetriever.getProgressMax());
			Calendar limit = new GregorianCalendar();

			// Cutoff is eight hours before now; for example, if this runs at 18:00, the date
			// passed to deleteIfOlderThan is 10:00 the same day.
			limit.add(Calendar.HOUR, -8);
			mContentRetriever.deleteIfOlderThan(limit.getTime());
			// Reset before starting, so only this run's finish callback can mark retrieval as
			// complete.
			mRetrieved = false;
			mContentRetriever.startReplace();
		}

		return mRootView;
	}

	/**
	 * Called when the fragment is activated.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mResumed = true;
		updateSplashCompletion();
		// If retrieval already finished, the call above has just started the 'out' animation, so
		// the 'in' animation is not started over it.
		if (!mRetrieved) {
			mImageView.startAnimation(mSplashImageViewAnimationIn);
		}
	}

	/**
	 * Called when the fragment is deactivated.
	 */
	@Override
	public void onPause() {
		mResumed = false;
		super.onPause();
	}

	/**
	 * Called on destroy.
	 */
	@Override
	public void onDestroy() {
		if (mContentRetriever != null) {
			// Cancels any retrieval still running, so no progress or finish callbacks reach a
			// destroyed fragment.
			mContentRetriever.cancel();
			mContentRetriever = null;
		}
		if (mSoundPlayer != null) {
			// Frees the native media player resources; the field is nulled so a later null check
			// does not reuse a released player.
			mSoundPlayer.release();
			mSoundPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * Saves fragment's state.
	 * 
	 * @param outState
	 *            Bundle to save state to
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Progress is shown on a progress bar.
	 * 
	 * @param progress
	 *            Job progress
	 * @param progressMax
	 *            Progress max value
	 */
	@Override
	public void onSubaruJSONContentRetrievalProgress(int progress, int progressMax) {
		// progressMax is ignored; the bar keeps the maximum set in onCreateView.
		mProgressBar.setProgress(progress);
	}

	/**
	 * Read completed => show the main view.
	 */
	@Override
	public void onSubaruJSONContentRetrievalFinished() {
		// Marks content loaded before checking completion, so the flag is already set by the time
		// the 'out' animation can lead to the index fragment.
		SubaruApplication.setContentLoaded();
		mRetrieved = true;
		updateSplashCompletion();
	}
	
	private void updateSplashCompletion() {
		// Both flags must hold. If retrieval ends while paused, nothing happens until onResume
		// calls this again and starts the 'out' animation.
		if (mRetrieved && mResumed) {
			mImageView.startAnimation(mSplashImageViewAnimationOut);
		}
	}

	/**
	 * onAttach event is invoked before onCreate. Used to store reference to activity.
	 * 
	 * @param activity
	 *            Activity the fragment is attached to
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Stored here because onAttach runs before onCreateView, which passes mActivity to
		// IndexActivity.isTablet.
		mActivity = activity;
	}
}
