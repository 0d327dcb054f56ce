/*
 * Shows the app's About screen: a full-screen activity that hosts a single fragment whose text
 * comes from string resources and from one downloaded HTML resource. On resume the fragment asks
 * the shared RawContentManager for the About text and shows a progress dialog. The RawContent
 * callbacks then update that dialog and fill the body text, using the bundled text if retrieval or
 * decoding fails. On pause the content is released and pending click callbacks are cleared. Eleven
 * quick taps on the layout copy the main activity's push token to the clipboard.
 */
package com.melrelix.motorsports;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.mobile.Config;

import fi.solnotec.content.RawContent;
import fi.solnotec.content.RawContentManager;
import fi.solnotec.log.Logger;

/**
 * Adds nothing to the base menu activity beyond the full-screen window, the About menu and keeping
 * the app's own menu history in step with back navigation.
 */
public class AboutActivity extends BaseActivityWithMenu {
	private static final String TAG = "AboutActivity";
	
	// ========================================================================
	// Android activity lifecycle methods
	// ========================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logV(TAG, "onCreate() - IN");
		super.onCreate(savedInstanceState);
		
		// Request fullscreen include hiding topbar
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The theme is applied before setContentView so that the inflated layout uses it.
		setTheme(R.style.AppTheme);
		setContentView(R.layout.activity_about);

		// On recreation the fragment manager restores the existing AboutFragment itself, so a
		// fragment is added only on a fresh start; adding it again would stack a second copy in
		// main_container.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.main_container, new AboutFragment()).commit();
		}
		Logger.logV(TAG, "onCreate() - OUT");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.logV(TAG, "onCreateOptionsMenu()");
		getMenuInflater().inflate(R.menu.about, menu);
		return true;
	}

	/**
	 * The application keeps its own menu history stack, so each back press pops one entry before
	 * the default handling runs.
	 */
	@Override
	public void onBackPressed() {
		// Manage our history manually
		SubaruApplication.popMenuHistory();

		super.onBackPressed();
	}

	// ========================================================================
	// Fragments
	// ========================================================================

	public static class AboutFragment extends Fragment implements RawContent.UpdateListener {
		
		/**
		 * Kept so the network callbacks and setDefaultAboutText can find body_text after
		 * onCreateView has returned.
		 */
		private View mRootView = null;
		/**
		 * Stays null until the first content arrives and is never cleared afterwards, so only one
		 * download is ever applied to this fragment instance; it is also handed back to the
		 * manager in onPause, possibly still null.
		 */
		private RawContent mRawContent = null;
		private ProgressDialog mProgress = null;
		/**
		 * Set in onAttach and used by onResume and the tap handler, so it is only valid while the
		 * fragment is attached.
		 */
		Activity mActivity;

		/**
		 * Created in onCreateView on the UI thread, so the reset runnable runs on that thread as
		 * well.
		 */
		Handler mClickHandler;		
	    /**
	     * Counts quick successive taps on about_container; the reset runnable sets it back to zero
	     * 500 ms after the last tap.
	     */
	    int mClickCount = 0;
	    protected Runnable mClickResetRunnable = new Runnable() {
			@Override
			public void run() {
				mClickCount = 0;
			}
		};
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			Logger.logV(TAG, "onCreateView() - IN");
			
			// Inflate the layout for this fragment
			mRootView = inflater.inflate(R.layout.fragment_about, container,
					false);
			
			mClickHandler = new Handler();
		    RelativeLayout clickableLayout = (RelativeLayout) mRootView.findViewById(R.id.about_container);
		    clickableLayout.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		            // Each tap cancels the pending reset, increments the count and schedules a new
		            // reset. Ten taps with less than 500 ms between them bring the count from 0 to
		            // 10, so the eleventh tap takes this branch; a longer pause resets the count
		            // to 0 and the sequence starts again.
		            if(mClickCount == 10) {
		            	// Copy to clipboard
		            	String pushWooshToken = SubaruApplication.getInstance().getMainActivity().getPushwooshToken();
		            	SubaruApplication.getInstance().copyStringToClipboard(pushWooshToken);

		            	// Show toast feedback
		        		Toast.makeText(getActivity(), "..", Toast.LENGTH_SHORT).show();
		        		// Restarts the sequence right away; a reset still pending from the tenth
		        		// tap only sets zero again.
		        		mClickCount = 0;
		            	
		        		// Vibrate
		        		((Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(250);

		            } else {
			        	// Remove custom reset callbacks
			        	mClickHandler.removeCallbacksAndMessages(null);

		                mClickCount++;
		                
		                // Create custom reset callback
			            mClickHandler.postDelayed(mClickResetRunnable, 500);
		            }
		        }
		    });
		    
			// Initialize fonts
			Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
					String.format("fonts/%s", getResources().getString(
							R.string.bodytext_activity_about_fontname)));

			// Initialize text
			TextView bodyTextView = (TextView) mRootView
					.findViewById(R.id.body_text);
			// The typeface file is found in assets as fonts/ followed by the name stored in a
			// string resource, and the same typeface is applied to every text view below.
			bodyTextView.setTypeface(tf);

			// Initialize text
			TextView copyTextView = (TextView) mRootView
					.findViewById(R.id.copyright_text);
			copyTextView.setText(Html.fromHtml(getResources().getString(
					R.string.about_copyright)));
			copyTextView.setTypeface(tf);
			
			// Initialize links-enabled text
			TextView thirdpartyTextView = (TextView) mRootView
					.findViewById(R.id.thirdparty_text);
			thirdpartyTextView.setText(Html.fromHtml(getResources().getString(
					R.string.about_3rdparty)));
			thirdpartyTextView.setTypeface(tf);
			thirdpartyTextView.setMovementMethod(LinkMovementMethod
					.getInstance());
			
			// Initialize links-enabled text
			TextView pushwooshTextView = (TextView) mRootView
					.findViewById(R.id.pushwoosh_text);
			pushwooshTextView.setText(Html.fromHtml(getResources().getString(
					R.string.about_pushwoosh)));
			pushwooshTextView.setTypeface(tf);
			pushwooshTextView.setMovementMethod(LinkMovementMethod
					.getInstance());
			
			// Initialize links-enabled text
			TextView gsonTextView = (TextView) mRootView
					.findViewById(R.id.gson_text);
			gsonTextView.setText(Html.fromHtml(getResources().getString(
					R.string.about_gson)));
			gsonTextView.setTypeface(tf);
			gsonTextView.setMovementMethod(LinkMovementMethod
					.getInstance());
			
			// Initialize links-enabled text
			TextView robotoFontTextView = (TextView) mRootView
					.findViewById(R.id.robotofont_text);
			robotoFontTextView.setText(Html.fromHtml(getResources().getString(
					R.string.about_robotofont)));
			robotoFontTextView.setTypeface(tf);
			robotoFontTextView.setMovementMethod(LinkMovementMethod
					.getInstance());
			
			// Initialize links-enabled text
			TextView ubivueTextView = (TextView) mRootView
					.findViewById(R.id.ubivue_text);
			ubivueTextView.setText(Html.fromHtml(getResources().getString(
					R.string.about_ubivue)));
			ubivueTextView.setTypeface(tf);
			ubivueTextView.setMovementMethod(LinkMovementMethod.getInstance());					

			// Initialize text
			TextView disclaimerTextView = (TextView) mRootView
					.findViewById(R.id.disclaimer_text);
			disclaimerTextView.setText(Html.fromHtml(getResources().getString(
					R.string.about_disclaimer)));
			disclaimerTextView.setTypeface(tf);

			// Version info
			TextView versionTextView = (TextView) mRootView
					.findViewById(R.id.version_text);
			// These defaults remain if the lookup throws partway; for example, if getPackageInfo
			// fails after build is set, the result is build "Release" or "Debug", an empty name
			// and code -1.
			String versionName = "";
			int versionCode = -1;
			String build = "";
			try {
				build = SubaruApplication.getInstance().isReleaseBuild() ? "Release" : "Debug";
				versionName = getActivity().getPackageManager()
						.getPackageInfo(getActivity().getPackageName(), 0).versionName;
				versionCode = getActivity().getPackageManager()
						.getPackageInfo(getActivity().getPackageName(), 0).versionCode;
			} catch (Exception exp) {
				Logger.logE(TAG,
						"Error in extracting version info", exp);							
			}

			// The about_version resource is filled in order with build, versionName and
			// versionCode, then parsed as HTML.
			versionTextView.setText(Html.fromHtml(
					String.format(
							getResources().getString(R.string.about_version),
					build, versionName, versionCode)
					));
			
			versionTextView.setTypeface(tf);

			Logger.logV(TAG, "onCreateView() - OUT");

			return mRootView;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			mActivity = activity;
		}

		
		@Override
		public void onResume() {
			Logger.logV(TAG, "onResume() - IN");

			super.onResume();
			
			// Enable topbar spacer
			((BaseActivity) mActivity).setTopBarSpacerEnabled(true);
			SubaruApplication.getInstance().getTopBarFragment().setTopBarMenuTitle("About");
			
			// Try to retrieve latest About text from network
			RawContentManager rcm = SubaruApplication.getRawContentManager();
			// This fragment is passed as the listener, so the RawContent callbacks below receive
			// the result of this request.
			rcm.request(getActivity().getResources().getString(R.string.bodytext_activity_about_url), this);

			// Create and show progress dialog while retrieving resource
			mProgress = new ProgressDialog(getActivity());
			// The maximum of 100 is only a starting value; onRawDownloadProgress replaces it with
			// the real size once data arrives.
			mProgress.setMax(100);
			mProgress.setProgress(0);
			mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The user can close the dialog; the download keeps running and its callbacks still
			// dismiss and update the same dialog object.
			mProgress.setCancelable(true);
			mProgress.setMessage(getActivity().getResources().getString(R.string.bodytext_activity_about_loading));
			mProgress.show();

			Logger.logV(TAG, "onResume() - OUT");

            // Adobe Analytics start
            Config.collectLifecycleData();
            // Adobe Analytics end
		}

		@Override
		public void onPause() {
			super.onPause();

			// Release the remote content
			RawContentManager rcm = SubaruApplication.getRawContentManager();
			// Releases this listener's claim on the same URL that onResume requested, passing the
			// content that was received, or null if none arrived yet.
			rcm.release(getActivity().getResources().getString(R.string.bodytext_activity_about_url), this, mRawContent);

			// Remove progress indicator; onResume shows a new one
			mProgress.dismiss();
		
	    	// Clear custom reset callbacks
	    	mClickHandler.removeCallbacksAndMessages(null);

            // Adobe Analytics start
            Config.pauseCollectingLifecycleData();
            // Adobe Analytics end
		}

		@Override
		public void onRawDownloadProgress(RawContent rc, int progress, int size) {
			Logger.logD(TAG, "Retrieving About text from network: " + progress
					+ "/" + size);
			// The bar uses raw byte counts as its scale; for example, progress 512 with size 2048
			// shows it a quarter full.
			mProgress.setMax(size);
			mProgress.setProgress(progress);
		}

		@Override
		public void onRawDownloadRedirected(RawContent rc, String location) {
			// Not relevant for us
		}

		@Override
		public boolean onRawContentDownloadReady(RawContent rc) {
			// Returns true for every download, without checking rc.
			return true;
		}

		@Override
		public boolean onRawContentReady(RawContent rc) {
			Logger.logD(TAG, "About text loaded from network.");

			// Remove progress indicator
			mProgress.dismiss();

			// Only apply the first content received
			if (mRawContent == null) {
				// Store new raw content
				mRawContent = rc;

				// Every delivery dismisses the dialog, but the text is replaced only while
				// mRawContent is still null; later deliveries, including those after a pause and
				// resume, leave the text as it is.
				TextView bodyTextView = (TextView) mRootView
						.findViewById(R.id.body_text);
				// The bytes are decoded with the platform default charset before parsing as HTML;
				// any exception here falls back to the bundled text.
				try {
					// Create whole string from data
					String aboutText = new String(rc.getBytes());
					// Set string as text, support html
					bodyTextView.setText(Html.fromHtml(aboutText));
				} catch (Exception e) {
					Logger.logE(TAG,
							"Failed to apply remote About text", e);
					setDefaultAboutText();
				}
			}
			return true;
		}

		@Override
		public boolean onRawContentRetrievalError(RawContent content) {
			// The progress dialog is closed and the bundled text is shown instead, so the screen
			// never stays empty after a failure.
			Logger.logE(TAG, "Failed to retrieve About text from network.");

			// Remove progress indicator
			mProgress.dismiss();

			// Show local About text
			setDefaultAboutText();

			return true;
		}

		private void setDefaultAboutText() {
			TextView bodyTextView = (TextView) mRootView
					.findViewById(R.id.body_text);
			// The null check covers a layout without body_text, in which case the current text is
			// left unchanged.
			if (bodyTextView != null) {
				bodyTextView.setText(Html.fromHtml(getString(R.string.bodytext_activity_about)));
			}
		}


	}
}
