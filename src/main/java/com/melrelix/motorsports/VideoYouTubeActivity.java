package com.melrelix.motorsports;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import fi.solnotec.log.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity that plays a YouTube video in YouTube's embedded player.
 */
public class VideoYouTubeActivity extends BaseActivity {

	private static final String TAG = "VideoYouTubeActivity";

	/**
	 * Name of the intent extra that holds the URI of the video.
	 */
	public static final String KEY_VIDEO_URI = "VideoURI";

	/**
	 * YouTube addresses: youtube.com/watch?v=ID, youtu.be/ID and youtube.com/embed/ID.
	 */
	private static final Pattern YOUTUBE_URI = Pattern.compile(
			"^(?:https?://)?(?:www\\.|m\\.)?(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/)|youtu\\.be/)([A-Za-z0-9_-]+).*$");

	private WebView mPlayerView = null;

	/**
	 * @param uri Video URI
	 * @return True if the URI names a YouTube video.
	 */
	public static boolean isVideoURIValid(String uri) {
		return getVideoId(uri) != null;
	}

	/**
	 * @param uri Video URI
	 * @return The YouTube video id that the URI names, or null.
	 */
	private static String getVideoId(String uri) {
		if (uri == null) {
			return null;
		}
		Matcher matcher = YOUTUBE_URI.matcher(uri.trim());
		return matcher.matches() ? matcher.group(1) : null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		setContentView(R.layout.activity_video_youtube);

		String videoId = getVideoId(getIntent().getStringExtra(KEY_VIDEO_URI));
		Logger.logD(TAG, "Playing YouTube video: " + videoId);

		mPlayerView = (WebView) findViewById(R.id.youtube_player_view);
		mPlayerView.getSettings().setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mPlayerView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		mPlayerView.setWebChromeClient(new WebChromeClient());
		mPlayerView.loadUrl("https://www.youtube.com/embed/" + videoId + "?autoplay=1");
	}

	@Override
	public void onPause() {
		mPlayerView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mPlayerView.onResume();
	}
}
