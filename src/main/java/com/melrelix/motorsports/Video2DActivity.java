package com.melrelix.motorsports;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ShareActionProvider;
import android.widget.VideoView;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.melrelix.motorsports.content.SubaruGalleryContent;
import com.melrelix.motorsports.content.subaru.SubaruGallery;
import com.melrelix.motorsports.content.subaru.SubaruGalleryVideo;

import fi.solnotec.log.Logger;

import java.util.HashMap;

/**
 * This is activity used for playing 2D video.
 */
public class Video2DActivity extends BaseActivity implements SubaruGalleryContent.UpdateListener
{
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// CONSTANTS
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Log tag
	 */
	private static final String TAG = "Video2DActivity";
	
	/**
	 * Name of the intent extra that is used to pass the uri of the
	 * video that is going to be played.
	 */
	public static final String KEY_VIDEO_URI = "VideoURI";

	/**
	 * Name of the intent extra that is used to pass the uri of the
	 * gallery that is going to be played.
	 */
	public static final String KEY_GALLERY_URI = "GalleryURI";
	
	/**
	 * Maximum distances that finger can move between pushing
	 * and releasing finger to count as a click.
	 */
	private final static float CLICK_SENSITIVITY = 30;

	///////////////////////////////////////////////////////////////////////////////////////////////
	// MEMBER VARIABLES
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Video player
	 */
	private VideoView mVideoView = null;

	/**
	 * URI of the video that is to be played.
	 */
	private String mVideoURI = null;	

	/**
	 * URI of the gallery.
	 */
	private String mGalleryURI = null;

	/**
	 * Gallery that is being shown.
	 */
	private SubaruGalleryContent mGalleryContent = null;

	/**
	 * The video plays when view is visible
	 */
	private boolean mActive = false;

	/**
	 * Tracks whether the video is currently playing
	 */
	private boolean mVideoPlaying = false;

	/**
	 * The time when the playback was paused, the playback is started
	 * from this position when its resumed
	 */
	private int mCurrentPosition = 0;

	private ProgressBar mProgressBar = null;

	/**
	 * Controller + SeekBar that controls the video playback.
	 */
	private SubaruMediaController mController;
	/**
	 * Set on the first start(); later refreshes only reload and seek.
	 */
	private boolean mVideoStarted = false;

	/**
	 * Fetched again on each onResume and may be null, so every use checks it.
	 */
	private TopBarFragment mTopBarFragment = null;
	private LinearLayout mTopBar;

	private Handler mProgressBarHandler;
	private int mHandlerInterval = 500;
	private int mPosition = 0;

	///////////////////////////////////////////////////////////////////////////////////////////////
	// MEMBER METHODS
	///////////////////////////////////////////////////////////////////////////////////////////////

	@SuppressLint("setOnInfoListener")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
    	// Request full screen mode
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
   		 		 		   , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		super.onCreate(savedInstanceState);

		// Set theme for the activity so that action bar can be
		// hidden automatically when activity changes.
		setTheme(R.style.AppTheme);
		
		setContentView(R.layout.activity_video2d);

		mVideoView = (VideoView) findViewById(R.id.videoview_2d);
		mController = new SubaruMediaController(this);
		mController.setMediaPlayer(mVideoView);
		
		FrameLayout main = (FrameLayout) findViewById(R.id.main_container);
		mController.setAnchorView(main);
		// Controls are visible for 3000 ms when the activity opens.
		mController.show(3000);

		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
		mProgressBarHandler = new Handler();
		
	    // Callback that handles showing and hiding of the media player
	    // controller view when user clicks on the video view.	    
	    mVideoView.setOnTouchListener(new View.OnTouchListener() {

	    	// Coordinates of the last ACTION_DOWN, compared on the following ACTION_UP.
	    	private float mDownX;
	    	private float mDownY;
	    	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
		            mDownX = event.getX();
		            mDownY = event.getY();
		            
				} else if (event.getAction() == MotionEvent.ACTION_UP ) {
					
		            //If finger is lifted no further than CLICK_SENSITIVITY pixels in either direction;
		            // its a click 
		     		if ( Math.abs( mDownX - event.getX() ) < CLICK_SENSITIVITY && 
		     			 Math.abs( mDownY - event.getY() ) < CLICK_SENSITIVITY ) {
		     			
		     			// Both offsets must be strictly below 30 px. A lift 29 px right and 5 px
		     			// down is a click; one 30 px away is a drag.
		     			Log.d(TAG, "CLICKED");
		     			if (!mController.isShowing()) {
		     				Log.v(TAG, "Show controls");
		     				mController.show();
		     				if (mTopBarFragment != null) {
		     					mTopBarFragment.showTopBar(true);
		     				}
		     			} else {
		     				Log.v(TAG, "Hide controls");
		     				mController.hide();
		     				if (mTopBarFragment != null) {
		     					mTopBarFragment.hideTopBar(true);
		     				}
		     			}
		            }
		     		
		     		// Consuming every event keeps the VideoView's own touch handling from also
		     		// toggling the controller. Returning true on ACTION_DOWN is also what makes
		     		// ACTION_UP arrive here.
		     		return true;
				}
				
				return true;
			}
	    });

	    // VideoView.setOnInfoListener exists only from API 17 (JELLY_BEAN_MR1), so older devices
	    // attach the listener to the MediaPlayer once it is prepared.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
	    	mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	    		@Override
	    		public void onPrepared(final MediaPlayer mp) {
	    			mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
	    				@Override
	    				public boolean onInfo(MediaPlayer mp, int what, int extra) {
	    					switch (what) {
	    					case(MediaPlayer.MEDIA_INFO_BUFFERING_START):
	    						mProgressBar.setVisibility(View.VISIBLE);
	    						break;
	    					case(MediaPlayer.MEDIA_INFO_BUFFERING_END):
	    						mProgressBar.setVisibility(View.GONE);
	    					}

	    					return true;
	    				}
	    			});
	    		}
	    	});
	    } else {		
		    mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					
					switch (what) {
							case(MediaPlayer.MEDIA_INFO_BUFFERING_START):
								mProgressBar.setVisibility(View.VISIBLE);
								break;
							case(MediaPlayer.MEDIA_INFO_BUFFERING_END):
								mProgressBar.setVisibility(View.GONE);
					}
					
		            return true;
				}		    	
		    });
	    }
		
		// Set listener called when video playback ends.
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Video playback has ended, return to previous activity
				Video2DActivity.this.onBackPressed();
			}
		});

		// Get extras from the intent
		Intent intent = getIntent();
		// The activity expects at least one of KEY_VIDEO_URI or KEY_GALLERY_URI among the intent
		// extras.
		Bundle extras = intent.getExtras();
		
		// See if video URI was given
		String videoURI = extras.getString(KEY_VIDEO_URI);		
		// A missing or empty video URI falls back to the gallery URI.
		if (videoURI != null && videoURI.length() > 0) {
			setVideoURI(videoURI);
		} 
		else {
			// See if gallery content ID was given
			mGalleryURI = extras.getString(KEY_GALLERY_URI);
			// The answer arrives later through onGalleryReady or onGalleryRetrievalError.
			if (mGalleryURI != null) {
				// Make gallery content request asynchronically
				SubaruApplication.getGalleryContentManager().request(mGalleryURI, this);
			}
		}	
		// A gallery's video is known only when the gallery is ready
		String title = (mVideoURI != null) ? mVideoURI : mGalleryURI;
		
		HashMap<String, Object> videoMap = new HashMap<String, Object>();
		videoMap.put("SubaruMotorSports.play2Dvideo.item", title);
		Analytics.trackAction("SubaruMotorSports.Play2DVideo", videoMap);
		
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplied each time focus returns so the bars stay hidden after dialogs or app
            // switches; sticky mode lets a swipe show them only briefly.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                           | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                           | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                           | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                           | View.SYSTEM_UI_FLAG_FULLSCREEN                       
                                                           | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
			
	@Override
	public void onResume() {
		super.onResume();
		// mActive must be set before refreshPlayback, since shouldPlay reads it.
		mActive = true;
		refreshPlayback();

		// Stays visible until mProgressChecker sees playback advance.
		mProgressBar.setVisibility(View.VISIBLE);
		mTopBarFragment = SubaruApplication.getInstance().getTopBarFragment();
		if (mTopBarFragment != null) {
			mTopBarFragment.clearTopBarMenuTitle();
		}
		
		// Check now and every 500ms whether playback has started
		mProgressChecker.run();

		Config.collectLifecycleData(this);
	}

	@Override
	public void onPause() {
		mActive = false;
		// Position is read before refreshPlayback suspends the view; the next resume seeks back to
		// it.
		mCurrentPosition = mVideoView.getCurrentPosition();
		refreshPlayback();
		super.onPause();

		Config.pauseCollectingLifecycleData();
	}

	@Override
	protected void onDestroy() {
		if (mController != null) {
			mController.disableMediaController();
		}
		if (mGalleryContent != null) {
			// Release gallery
			mGalleryContent.release(this);
		}
		mVideoView.stopPlayback();
		super.onDestroy();
	}

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }
	
	/**
	 * Sets new video URI.
	 * @param videoURI New video URI.
	 */
	private void setVideoURI(String videoURI) {
		// A null URI is stored but leaves the view untouched.
		mVideoURI = videoURI;
		if (mVideoURI != null) {
			mVideoView.setVideoURI(Uri.parse(mVideoURI));
			mVideoView.requestFocus();
			refreshPlayback();
		}
	}
	
	/**
	 * Brings the view in line with shouldPlay (URI known and activity resumed). Only the two
	 * transitions act, so repeated calls change nothing. start() runs only on the first play;
	 * later resumes reload the URI and seek.
	 */
	private void refreshPlayback() {
		boolean shouldPlay = mVideoURI != null && mActive;
		if (mVideoPlaying == false && shouldPlay) {
			// The suspend() in the other branch releases the player, so the URI is set again
			// before seeking to the saved position.
			mVideoView.setVideoURI(Uri.parse(mVideoURI));
			mVideoView.seekTo(mCurrentPosition);
			if (!mVideoStarted) {
				mVideoView.start();
				mVideoStarted = true;
			}
			mVideoPlaying = true;
		} else if (mVideoPlaying == true && shouldPlay == false) {
			mVideoView.suspend();
			mVideoPlaying = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.video2d, menu);

	    MenuItem item = menu.findItem(R.id.action_share);
        setShareActionProvider((ShareActionProvider) item.getActionProvider());

        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.action_share:
	    	 return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}	
	
	/**
	 * Handle native Action Bar item(s) clicks.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		switch (item.getItemId()) {
		// Back button on the action bar
        case android.R.id.home:
            onBackPressed();
            break;
		}
		// Every item counts as handled, so none reaches the superclass handler.
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Go to the parent activity and apply a custom exit transition.
		super.onBackPressed();
		// Must follow super.onBackPressed, which finishes the activity; the override applies to
		// that pending exit animation.
		overridePendingTransition(R.anim.slide_enter_left, R.anim.slide_leave_right);
	}


	@Override
	public void onGalleryDownloadProgress(SubaruGalleryContent gallery,
			int current, int total) {
		// Not needed
	}

	@Override
	public void onGalleryDownloadRedirected(SubaruGalleryContent content,
			String newUri) {
		// Not needed
	}

	@Override
	public void onGalleryReady(SubaruGalleryContent content) {
		// Just in case...
		if (mGalleryContent == null) {
			
			mGalleryContent = content;
			
			SubaruGallery gallery = content.getGallery();
			
			// Get the first video	
			if (gallery.videoCount > 0) {
				// Only the first video of the gallery is played.
				SubaruGalleryVideo video = gallery.getVideo(0);
				
				String videoPath = video.getMp4VideoPath();
				
				if (videoPath != null) {
					// The gallery path is relative and is prefixed with the video base string
					// resource.
					setVideoURI(getString(R.string.content_url_base_video) + videoPath);
				} else {
					Logger.logD(TAG, "Could not get video file URI for gallery: " + content.getURI());
					// Cannot retrieve video URI, exit
					finish();
				}
			} else {
				// Nothing to play, exit
				finish();
			}
		}
	}	
	
	@Override
	public void onGalleryRetrievalError(SubaruGalleryContent content) {
		Logger.logE(TAG, "Could not retrieve gallery: " + mGalleryURI);
		// Cannot retrieve gallery, exit.
		finish();
	}	

	@Override
	public void onGalleryDestroy(SubaruGalleryContent content) {
		// Cleared so onDestroy does not release the gallery again.
		mGalleryContent = null;
		
		mVideoView.stopPlayback();
		mVideoView.suspend();
		finish();
	}

	
	@Override
	protected void doHideControls() {
		mController.hide();
	}
	
	/**
	 * Polls every mHandlerInterval ms while the activity is active. With mPosition at 0, any
	 * position above 0 or a playing player counts as started and hides the spinner. Once mActive
	 * is false the loop stops rescheduling itself.
	 */
	Runnable mProgressChecker = new Runnable() {
	    @Override
	    public void run() {

	    	Logger.logD(TAG, "Checking if playback has started...");
	    	
	    	int newPosition = mVideoView.getCurrentPosition();
	    	
	    	if (newPosition <= mPosition && !mVideoView.isPlaying()) {
	    		//player still buffering, check again
	    		if (mActive) {
	    			Logger.logD(TAG, "Still buffering.");
	    			mProgressBarHandler.postDelayed(mProgressChecker, mHandlerInterval);
	    		} else {
	    			Logger.logD(TAG, "Progress checker canceled");
	    		}
	    	} else {
	    		//player started playback, hide progress bar
	    		Logger.logD(TAG, "Now playing video.");
	    		// Drops any tick still queued, so only one loop survives repeated resumes.
	    		mProgressBarHandler.removeCallbacks(mProgressChecker);
	    		mProgressBar.setVisibility(View.GONE);
	    	}
	    }
	};

	@Override
	public boolean onShareTargetSelected(ShareActionProvider source, Intent intent){
		//Emulate copying of the image if possible.
		Logger.logD(TAG, "onShareTargetSelected()");
		if(mPrivateShareImagePath != null){
			copyFile(mPrivateShareImagePath, (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
		}
		else{
			Logger.logW(TAG, "Share selected but item is null!");
		}

		// Playback pauses while the share target takes over.
		mVideoView.pause();

		return false;
	}

}
