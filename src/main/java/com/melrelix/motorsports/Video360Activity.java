/*
 * Plays a 360 degree video from the URI in the launching intent. onCreate reads an optional mesh
 * density and mesh parts from the intent into a copy of the view's configuration, adds the field
 * of view from resources and applies the result. It then attaches a media controller and starts
 * playback. Afterwards the activity forwards pause and resume to the video view, hides the
 * controller on request, shows a progress bar while buffering and goes back when the video ends.
 */
package com.melrelix.motorsports;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import fi.solnotec.log.Logger;
import fi.solnotec.orion360.OrionVideoView;
import fi.solnotec.orion360.OrionVideoView.LicenseVerificationException;
import fi.solnotec.orion360.OrionViewConfig;
import fi.solnotec.orion360.OrionViewConfig.Layout;
import fi.solnotec.orion360.OrionViewConfig.NotSupportedException;

/**
 * This is activity used for playing 360 degree video.
 */
public class Video360Activity extends BaseActivity implements OrionVideoView.VideoListener {

	private static final String TAG = "Video360Activity";

	/**
	 * Names of the intent extras: the video URI, the sphere mesh density ("cols,rows")
	 * and the mesh parts (each "x,y,w,h,u0,v0,u1,v1", tabs allowed).
	 */
	public static final String KEY_VIDEO_URI = "VideoURI";
	public static final String KEY_MESH_DENSITY = "MeshDensity";
	public static final String KEY_MESH_PARTS = "MeshParts";

	private OrionVideoView mVideoView = null;
	private SubaruMediaController mController = null;
	private View mProgressBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both window flags are set before super.onCreate and before the content view;
		// keep-screen-on stops the display from sleeping during playback.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		setContentView(R.layout.activity_video360);

		mVideoView = (OrionVideoView) findViewById(R.id.videoview);
		mVideoView.setVideoListener(this);
		mProgressBar = findViewById(R.id.progressbarHMD);

		Intent intent = getIntent();
		try {
			// The configuration is edited on a copy and applied as a whole. If it is not
			// supported, the error is only logged and playback still goes on.
			mVideoView.applyConfig(readConfig(intent, mVideoView.getCurrentConfigCopy()));
		} catch (NotSupportedException e) {
			Logger.logE(TAG, "View configuration is not supported: " + e.getMessage());
		}

		mController = new SubaruMediaController(this);
		mController.setMediaPlayer(mVideoView);
		mController.setOrionPlayer(mVideoView);
		mController.setAnchorView((FrameLayout) findViewById(R.id.videoframe));

		try {
			// Playback starts right after the URI is set. A license failure from either call shows
			// its message and closes the activity.
			mVideoView.setVideoURI(Uri.parse(intent.getStringExtra(KEY_VIDEO_URI)));
			mVideoView.start();
		} catch (LicenseVerificationException e) {
			// No valid license: tell the user and go back
			Logger.logE(TAG, "Cannot play 360 video: " + e.getMessage());
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Applies the mesh density and parts of the intent and the field of view to a view configuration.
	 */
	private OrionViewConfig readConfig(Intent intent, OrionViewConfig config) {
		String density = intent.getStringExtra(KEY_MESH_DENSITY);
		if (density != null) {
			// Example: "32, 16" splits into "32" and " 16", which are trimmed to 32 columns and 16
			// rows.
			String[] values = density.split(",");
			config.setSphereMeshDensity(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()));
		}

		String[] parts = intent.getStringArrayExtra(KEY_MESH_PARTS);
		if (parts != null) {
			// Clearing first makes the intent's parts replace, rather than extend, the parts
			// already in the copy.
			config.resetSphereMeshParts();
			for (String part : parts) {
				// Example: "0,0,32,16,0.0,0.0,1.0,0.5" adds the mesh cells from (0, 0) with width
				// 32 and height 16, textured from (0, 0) to (1, 0.5).
				String[] v = part.split(",");
				config.addSphereMeshPart(
						Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()),
						Integer.parseInt(v[2].trim()), Integer.parseInt(v[3].trim()),
						Float.parseFloat(v[4].trim()), Float.parseFloat(v[5].trim()),
						Float.parseFloat(v[6].trim()), Float.parseFloat(v[7].trim()));
			}
		}

		// The field of view and its limits always come from integer resources, whatever the intent
		// holds.
		config.setFov(getResources().getInteger(R.integer.video360_fov_init),
				getResources().getInteger(R.integer.video360_fov_min),
				getResources().getInteger(R.integer.video360_fov_max));
		return config;
	}

	/**
	 * Switches the view between the split (VR glasses) layout and the full layout.
	 * @param enabled True for VR glasses mode
	 */
	public void onSetVRGlasses(boolean enabled) {
		try {
			// A support failure is only logged, while a license failure shows its message to the
			// user.
			mVideoView.setTargetLayout(enabled ? Layout.SPLIT_HORIZONTAL : Layout.FULL);
		} catch (NotSupportedException e) {
			Logger.logE(TAG, "VR glasses mode is not supported: " + e.getMessage());
		} catch (LicenseVerificationException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The video view is resumed after the activity and paused before it.
		mVideoView.onResume();
	}

	@Override
	public void onPause() {
		mVideoView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mController != null) {
			// The controller is created in onCreate, so it is null only if creation stopped before
			// that point.
			mController.disableMediaController();
		}
		super.onDestroy();
	}

	@Override
	protected void doHideControls() {
		mController.hide();
	}

	@Override
	public void onBufferingStatusChanged(boolean buffering) {
		// The progress bar is visible only while the video buffers.
		mProgressBar.setVisibility(buffering ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onCompletion() {
		// Video playback has ended, return to previous activity
		onBackPressed();
	}

	@Override
	public void onError(int what, int extra) {
		// Errors are only logged, and the activity stays open.
		Logger.logE(TAG, "Video playback error: " + what + ", " + extra);
	}
}
