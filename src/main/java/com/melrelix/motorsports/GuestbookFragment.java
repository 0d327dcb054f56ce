/*
 * Shows the guestbook page, whose URL comes from a string resource, in a WebView with JavaScript
 * on, under a progress dialog. The activity stored in onAttach supplies the resources and the
 * dialog's context in onCreateView. The WebView client keeps link navigation in the same view,
 * dismisses the dialog when a page finishes, swaps its message on a load error, and onDestroy
 * dismisses it if it is still open.
 */
package com.melrelix.motorsports;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fi.solnotec.log.Logger;

public class GuestbookFragment extends Fragment {

    private static final String TAG = "GuestbookFragment";

    /**
     * Set in onAttach, which the framework calls before onCreateView, where it is first used.
     */
    private Activity mActivity     = null;
    private View mRootView  = null;
    private ProgressDialog mProgressDialog = null;
    private String mUrl     = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Logger.logD(TAG, "onCreateView()");
        mRootView = inflater.inflate(R.layout.fragment_guestbook, container, false);

        WebView webView = (WebView) mRootView.findViewById(R.id.guestbook_webview);
        mUrl = mActivity.getResources().getString(R.string.guestbook_url);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // The dialog is shown before loading starts and stays until a page finishes or the
        // fragment is destroyed.
        mProgressDialog = ProgressDialog.show(mActivity, mActivity.getResources().getString(R.string.guestbook_progress_title), mActivity.getResources().getString(R.string.guestbook_progress_loading));

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation inside this WebView
                // instead of handing the URL to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.logD(TAG, "Finished loading URL: " + url);
                // onPageFinished runs for every page, including ones loaded after the dialog was
                // dismissed, so it is checked first.
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.logD(TAG, "Error loading URL: " + failingUrl + ", reason: " + description + ", Errorcode: " + errorCode);
                if (mProgressDialog.isShowing()) {
                    // The dialog stays open with an error message until the next finished page or
                    // onDestroy closes it.
                    mProgressDialog.setMessage(mActivity.getResources().getString(R.string.guestbook_progress_error_message));
                }
            }
        });

        webView.loadUrl(mUrl);
        return mRootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The top-bar title is set on every resume, since the top bar belongs to the application
        // rather than to this screen.
        SubaruApplication.getInstance().getTopBarFragment().setTopBarMenuTitle("Guestbook");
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
