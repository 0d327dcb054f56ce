package com.melrelix.motorsports;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fi.solnotec.log.Logger;

/**
 * Shows the shop site in a WebView, with a progress dialog that stays up until the first page
 * finishes loading.
 */
public class ShopFragment extends Fragment {
	private static final String TAG = "ShopFragment";

	private View mRootView;
	private Activity mActivity;
	private String mUrl;
	private ProgressDialog mProgressDialog;

	public ShopFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Logger.logD(TAG, "onCreateView()");
		mRootView = inflater.inflate(R.layout.fragment_shop, container, false);

		// WebView to navigate through the SHOP
		WebView webView = (WebView) mRootView.findViewById(R.id.shop_webview);
		// Together with the wide viewport below, lays the page out at its own viewport width and
		// zooms it out to fit the screen.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);

			mUrl = "http://shop.example/default.aspx";


		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		//Configure and show the loading bar
		mProgressDialog = ProgressDialog.show(mActivity, mActivity.getResources().getString(R.string.shop_progress_title),
				mActivity.getResources().getString(R.string.shop_progress_loading));
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps every followed link inside this
				// WebView.
				view.loadUrl(url);
				return true;
			}
			//On a completed page loading, hide the loading bar
			@Override
			public void onPageFinished(WebView view, String url) {
				Logger.logD(TAG, "Finished loading URL: " + url);
				// Runs for every page; the dialog exists only for the first load, so later pages
				// find it already dismissed.
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
			//An error occurred, display it to the user
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Logger.logD(TAG, "Error loading URL: " + failingUrl +
						", reason: " + description +
						", Errorcode: " + errorCode);
				// The error text replaces the loading message only while the dialog still shows;
				// later errors are only logged.
				if (mProgressDialog.isShowing()) {
					mProgressDialog.setMessage(mActivity.getResources().getString(R.string.shop_progress_error_message));
				}
			}
		});

		webView.loadUrl(mUrl);

		return mRootView;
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
		// onCreateView needs this reference for the dialog and its strings; onAttach runs first.
		mActivity = activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The top bar is shared, so the title is set again on every resume.
		SubaruApplication.getInstance().getTopBarFragment().setTopBarMenuTitle("Shop");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Remove the loading bar of a page that did not finish loading
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}
}
