/*
 * Provides a bottom media control bar for a 360 video view: it attaches itself to an anchor
 * ViewGroup, slides in and out with animations, and drives a MediaPlayerControl for play/pause and
 * seeking. A handler holding only a weak reference receives SHOW_PROGRESS messages, which refresh
 * the seek bar and remaining time every 500 ms while playing, and FADE_OUT messages, which hide
 * the bar after a timeout. setAnchorView must run before show does anything, since show skips
 * adding itself without an anchor. A mode button cycles between touch, gyro and VR glasses viewing
 * by switching the Orion view's orientation sensor control and notifying the hosting activity.
 */
package com.melrelix.motorsports;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import fi.solnotec.log.Logger;
import fi.solnotec.orion360.OrionVideoView;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SubaruMediaController extends FrameLayout
{
	static final String TAG = "SubaruMediaController";

	/**
	 * NORMAL hides the mode button entirely, while the other three modes only pick its icon.
	 */
	private enum OperationMode
	{
		NORMAL, GYRO, TOUCH, VRGLASSES
	}
	;

	private MediaController.MediaPlayerControl mPlayer;
	private Context mContext;
	private ViewGroup mAnchor;
	private View mRootView;

	/**
	 * True from the moment show adds the bar to the anchor until removeView runs at the end of the
	 * slide-down animation.
	 */
	private boolean mShowing;
	private boolean mTracking = false;
	/**
	 * Set for the duration of either slide animation; show and hide both skip their add/remove
	 * work while it is true, so a tap mid-animation cannot add or remove the view twice.
	 */
	private boolean mAnimating = false;

	private View mMediaController;
	private ImageButton mPlayButton;
	private ImageButton mAudioButton;
	private ImageButton mModeButton;
	private SeekBar mSeekBar;
	private TextView mRemainingTimeText;
	private OrionVideoView mOrion = null;
	private volatile boolean mUserInputDisabled = false; // Blocks user clicks and seeks on the media controls
	int mLastPosition = 0;

	private OperationMode mCurrentMode = OperationMode.TOUCH;

	private static final int mTimeout = 0;

	/**
	 * Message codes understood by MediaControllerHandler.
	 */
	private static final int SHOW_PROGRESS = 1;
	private static final int FADE_OUT = 2;

	private MediaControllerHandler mHandler;

	public SubaruMediaController(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		Logger.logD(TAG, "SubaruMediaController(p,p)");

		initialize(context);
	}

	public SubaruMediaController(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		Logger.logD(TAG, "SubaruMediaController(p)");

		initialize(context);
	}

	public SubaruMediaController(Context context)
	{
		super(context);

		Logger.logD(TAG, "SubaruMediaController()");

		initialize(context);
	}

	private void initialize(Context context)
	{
		mContext = context;
		mHandler = new MediaControllerHandler(this);
	}

	/**
	 * Moves the layout listener from the previous anchor to the new one, so only one anchor
	 * refreshes the buttons, then inflates a fresh control view as this layout's only child.
	 */
	public void setAnchorView(ViewGroup anchorView)
	{
		Logger.logD(TAG, "setAnchorView()");
		if (mAnchor != null)
			mAnchor.removeOnLayoutChangeListener(mLayoutChangeListener);

		mAnchor = anchorView;

		if (mAnchor != null)
			mAnchor.addOnLayoutChangeListener(mLayoutChangeListener);

		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		removeAllViews();

		View v = makeControllerView();
		addView(v, frameParams);
	}

	/**
	 * Picks GYRO only when a view is given and it reports orientation sensors; otherwise TOUCH.
	 */
	public void setOrionPlayer(OrionVideoView orion)
	{
		Logger.logD(TAG, "setOrionPlayer()");

		mOrion = orion;
		if (null == mOrion || false == mOrion.hasOrientationSensors())
		{
			mCurrentMode = OperationMode.TOUCH;
		}
		else
		{
			mCurrentMode = OperationMode.GYRO;
		}

		updateModeButton();
	}

	/**
	 * Forces NORMAL mode, which hides the mode button, so calling this after setOrionPlayer
	 * overrides the mode that method chose.
	 */
	public void setMediaPlayer(MediaController.MediaPlayerControl player)
	{
		Logger.logD(TAG, "setMediaPlayer");

		mPlayer = player;
		updatePausePlay();
		updateMuteUnmute();
		setProgress();
		mCurrentMode = OperationMode.NORMAL;
		updateModeButton();
	}

	/**
	 * Any layout change of the anchor re-syncs the button icons with the player and mode state.
	 */
	private OnLayoutChangeListener mLayoutChangeListener = new OnLayoutChangeListener()
	{
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
		{
			updatePausePlay();
			updateMuteUnmute();
			updateModeButton();
		}
	};

	private View makeControllerView()
	{
		Logger.logD(TAG, "makeControllerView()");

		// Inflated without a parent; its layout params come from the addView call in
		// setAnchorView.
		mRootView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.video360_mediacontroller, null);

		initializeControllerView(mRootView);

		return mRootView;
	}

	private void initializeControllerView(View v)
	{
		Logger.logD(TAG, "initializeControllerView()");

		mMediaController = v.findViewById(R.id.mediacontroller);

		mPlayButton = (ImageButton) v.findViewById(R.id.playbutton);
		mPlayButton.requestFocus();
		mPlayButton.setOnClickListener(mPlayListener);

		mSeekBar = (SeekBar) v.findViewById(R.id.seekBar);
		mSeekBar.setOnSeekBarChangeListener(mSeekbarListener);
		// Only an initial range; setProgress replaces the max with the duration in milliseconds
		// once it is known, so progress values become millisecond positions.
		mSeekBar.setMax(1000);

		mModeButton = (ImageButton) v.findViewById(R.id.modebutton);
		mModeButton.requestFocus();
		mModeButton.setOnClickListener(mModeListener);

		mRemainingTimeText = (TextView) v.findViewById(R.id.remaining_time);
		mRemainingTimeText.setText("0:00");
	}

	private View.OnClickListener mPlayListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Even when input is disabled, the click still calls show so the bar stays visible.
			if (!mUserInputDisabled)
			{
				doPauseResume();
			}
			show(0);
		}
	};

	private View.OnClickListener mModeListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (!mUserInputDisabled)
			{
				doToggleMode();
			}
			show(0);
		}
	};

	private SeekBar.OnSeekBarChangeListener mSeekbarListener = new SeekBar.OnSeekBarChangeListener()
	{
		// Periodic progress updates stop while the user drags, so they do not move the thumb under
		// the finger.
		public void onStartTrackingTouch(SeekBar bar)
		{
			show(0);
			mTracking = true;
			mHandler.removeMessages(SHOW_PROGRESS);
		}

		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser)
		{

		}

		public void onStopTrackingTouch(SeekBar bar)
		{
			mTracking = false;
			if (!mUserInputDisabled)
			{
				// Progress is in milliseconds once setProgress has set the max to the duration, so
				// a thumb at 30000 seeks to the 30 second mark.
				int currentLocation = bar.getProgress();
				setVideoLocation(currentLocation);

				updatePausePlay();
				updateMuteUnmute();
				updateModeButton();
			}

			show(0);
			// Restarts the periodic progress loop stopped in onStartTrackingTouch.
			mHandler.sendEmptyMessage(SHOW_PROGRESS);
		}
	};

	private void setVideoLocation(int currentLocation)
	{
		Logger.logD(TAG, "setVideoLocation()");
		mPlayer.seekTo(currentLocation);
	}

	public void show()
	{
		show(0);
	}

	/**
	 * Shows the controller on screen. With a non-zero timeout it hides again after that many milliseconds.
	 */
	public void show(int timeout)
	{
		Logger.logD(TAG, "Showing media controls, timeout = " + timeout);

		// The view is added and animated only on the first call while hidden; later calls just
		// refresh icons, progress and the timeout.
		if (!mShowing && !mAnimating && mAnchor != null)
		{
			if (mPlayButton != null)
			{
				mPlayButton.requestFocus();
			}

			addView();

			mShowing = true;

			Animation transitionAnimation = AnimationUtils.loadAnimation(mContext, R.anim.bottom_slide_up);
			transitionAnimation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					mAnimating = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					mAnimating = false;
				}
			});
			this.startAnimation(transitionAnimation);

			// The application's top bar is shown together with the controls.
			SubaruApplication.getInstance().getTopBarFragment().showTopBar(true);
		}

		updatePausePlay();
		updateMuteUnmute();
		updateModeButton();

		// cause the progress bar to be updated even if mShowing
		// was already true.
		mHandler.sendEmptyMessage(SHOW_PROGRESS);

		// A timeout of 0 keeps the bar up until hide is called, and in that case any FADE_OUT
		// already queued stays in place.
		Message msg = mHandler.obtainMessage(FADE_OUT);
		if (timeout != 0)
		{
			mHandler.removeMessages(FADE_OUT);
			mHandler.sendMessageDelayed(msg, timeout);
		}

		// Posted so it runs after layout, when the play button's hit rect is known; it widens the
		// touch area by 50 px on every side, so a 48x48 button responds over 148x148.
		mMediaController.post(new Runnable()
		{
			@Override
			public void run()
			{
				Rect hitRect = new Rect();
				mPlayButton.getHitRect(hitRect);
				hitRect.left -= 50;
				hitRect.right += 50;
				hitRect.top -= 50;
				hitRect.bottom += 50;
				TouchDelegate td = new TouchDelegate(hitRect, mPlayButton);
				if (View.class.isInstance(mPlayButton.getParent()))
				{
					((View) mPlayButton.getParent()).setTouchDelegate(td);
				}
			}
		});
	}

	/**
	 * Attaches this controller to the anchor, full width and wrapping its content height, pinned
	 * to the bottom.
	 */
	public void addView()
	{
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		mAnchor.addView(this, frameParams);
	}

	/**
	 * Remove the controller from the screen.
	 */
	public void hide()
	{
		Logger.logD(TAG, "Hiding media controls");

		if (mAnchor == null)
			return;

		// The view is removed only in onAnimationEnd, so it stays attached until the slide-down
		// finishes.
		if (mShowing && !mAnimating)
		{
			try
			{
				Animation transitionAnimation = AnimationUtils.loadAnimation(mContext, R.anim.bottom_slide_down);
				transitionAnimation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
						mAnimating = true;
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						mAnimating = false;
						removeView();
					}
				});
				this.startAnimation(transitionAnimation);
			}
			catch (IllegalArgumentException ex)
			{
				Logger.logD(TAG, "View was already removed from the anchor");
			}
			// The top bar is hidden together with the controls.
			SubaruApplication.getInstance().getTopBarFragment().hideTopBar(true);
		}
	}

	/**
	 * Clearing SHOW_PROGRESS ends the progress loop, and resetting mShowing lets the next show add
	 * the view again.
	 */
	public void removeView()
	{
		mAnchor.removeView(this);
		mHandler.removeMessages(SHOW_PROGRESS);
		mShowing = false;
	}

	public boolean isShowing()
	{
		return mShowing;
	}

	/**
	 * Holds the controller weakly so queued delayed messages do not keep it alive, and drops
	 * messages once it has been collected.
	 */
	private static class MediaControllerHandler extends Handler
	{
		private WeakReference<SubaruMediaController> mParent;

		public MediaControllerHandler(SubaruMediaController parent)
		{
			mParent = new WeakReference<SubaruMediaController>(parent);
		}

		@Override
		public void handleMessage(Message msg)
		{
			SubaruMediaController parent = mParent.get();
			if (parent != null)
			{
				switch (msg.what)
				{
					case FADE_OUT:
						parent.hide();
						break;
					case SHOW_PROGRESS:
						parent.setProgress();

						// Reschedules itself every 500 ms only while not dragging, visible and
						// playing; pausing ends the loop, and show or the end of a seek starts it
						// again.
						if (!parent.mTracking && parent.mShowing && parent.mPlayer.isPlaying())
						{
							msg = obtainMessage(SHOW_PROGRESS);
							sendMessageDelayed(msg, 500);
						}
						break;
				}
			}
		}
	}

	/**
	 * Toggles playback and sets the icon directly instead of asking the player for its new state.
	 */
	private void doPauseResume()
	{
		Logger.logD(TAG, "doPauseResume");

		if (mPlayer.isPlaying())
		{
			mPlayer.pause();
			mPlayButton.setImageResource(R.drawable.play);
		}
		else
		{
			mPlayer.start();
			mPlayButton.setImageResource(R.drawable.pause);
		}
	}

	/**
	 * Cycles TOUCH or NORMAL to VRGLASSES, VRGLASSES to GYRO (or TOUCH without working sensors),
	 * and GYRO to TOUCH.
	 */
	private void doToggleMode()
	{
		Logger.logD(TAG, "do toggle mode");

		switch (mCurrentMode)
		{
			case GYRO:
				mOrion.setOrientationSensorControlEnabled(false);
				// The mode changes only if the view confirms sensor control is now off; otherwise
				// it stays GYRO.
				if (!mOrion.isOrientationSensorControlEnabled())
				{
					mCurrentMode = OperationMode.TOUCH;
				}
				break;
			case VRGLASSES:
				// switch to gyro/touch
				if (mContext instanceof Video360Activity)
				{
					((Video360Activity) mContext).onSetVRGlasses(false);
				}

				// Leaving VR falls back to GYRO only when sensors exist and enabling them actually
				// takes effect; otherwise TOUCH with sensor control off.
				if (mOrion == null || !mOrion.hasOrientationSensors())
				{
					if (mOrion != null)
					{
						mOrion.setOrientationSensorControlEnabled(false);
					}
					mCurrentMode = OperationMode.TOUCH;
				}
				else
				{
					mOrion.setOrientationSensorControlEnabled(true);
					if (mOrion.isOrientationSensorControlEnabled())
					{
						mCurrentMode = OperationMode.GYRO;
					}
					else
					{
						mCurrentMode = OperationMode.TOUCH;
					}
				}
				break;
			default:
				// switch to vr glasses mode
				mCurrentMode = OperationMode.VRGLASSES;
				// Entering VR turns sensor control on only when sensors are available.
				if (mOrion != null && mOrion.hasOrientationSensors())
				{
					mOrion.setOrientationSensorControlEnabled(true);
				}
				if (mContext instanceof Video360Activity)
				{
					((Video360Activity) mContext).onSetVRGlasses(true);
				}
				break;
		}
	}

	private void updatePausePlay()
	{
		if (mRootView == null || mPlayButton == null || mPlayer == null)
			return;

		if (mPlayer.isPlaying())
		{
			mPlayButton.setImageResource(R.drawable.pause);
		}
		else
		{
			mPlayButton.setImageResource(R.drawable.play);
		}
	}

	private void updateMuteUnmute()
	{
		// TODO implementation
		if (mRootView == null || mAudioButton == null)
			return;
	}

	private void updateModeButton()
	{
		if (mRootView == null || mModeButton == null)
			return;
		switch (mCurrentMode)
		{
			// Only this case touches visibility; the other modes change the icon alone.
			case NORMAL:
				mModeButton.setVisibility(View.GONE);
				mModeButton.setImageResource(R.drawable.sensors_control);
				break;
			case GYRO:
				mModeButton.setImageResource(R.drawable.sensors_control);
				break;
			case TOUCH:
				mModeButton.setImageResource(R.drawable.touch_control);
				break;
			case VRGLASSES:
				mModeButton.setImageResource(R.drawable.vr_mode);
			default:
				break;
		}
	}

	/**
	 * Analyzes player position and state and commands UI to update accordingly
	 */
	private int setProgress()
	{
		// With no player or during a drag, it returns 0 without touching the UI or mLastPosition.
		int position = 0;

		if (mPlayer == null || mTracking)
		{
			return position;
		}

		position = mPlayer.getCurrentPosition();
		int duration = mPlayer.getDuration();

		if (mRemainingTimeText != null)
		{
			// Formats the remaining time as m:ss; duration 125000 and position 20000 give 105000
			// ms, so 1 minute and 105 - 60 = 45 seconds, shown as "1:45".
			int remaining = duration - position;
			long minutes = TimeUnit.MILLISECONDS.toMinutes(remaining);
			long seconds = TimeUnit.MILLISECONDS.toSeconds(remaining) - TimeUnit.MINUTES.toSeconds(minutes);

			String strTime = String.format(Locale.US, "%d:%02d", minutes, seconds);
			mRemainingTimeText.setText(strTime);
		}

		if (mSeekBar != null && duration > 0)
		{
			long pos = position;
			// Using the duration in milliseconds as the max makes the progress value the raw
			// position.
			mSeekBar.setMax(duration);
			mSeekBar.setProgress((int) pos);
		}

		mLastPosition = position;
		return position;
	}

	/**
	 * Used to disable the user input on media controls
	 * 
	 * @param status true to ignore user input
	 */
	public void disableUserInput(boolean status)
	{
		Logger.logD(TAG, "UserInputDisabled: " + status);
		// Volatile, so a value written on one thread is seen by the click and seek listeners.
		mUserInputDisabled = status;
	}

	public void disableMediaController()
	{
		Logger.logD(TAG, "disableMediaController");

		// Remove messages from the handler, just so there won't be any delayed commands
		mHandler.removeCallbacksAndMessages(null);
	}

}
