/*
 * Full-screen activity that hosts the guestbook fragment under a top-bar spacer, inflates the
 * guestbook options menu, and pauses and resumes analytics lifecycle collection with itself.
 */
package com.melrelix.motorsports;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.WindowManager;

import com.adobe.mobile.Config;

import fi.solnotec.log.Logger;

public class GuestbookActivity extends BaseActivityWithMenu {

    private static final String TAG = "GuestbookActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logD(TAG, "onCreate()");

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_guestbook);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // On recreation the fragment manager restores the existing fragment, so adding one here
        // each time would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.main_container, new GuestbookFragment()).commit();
        }

        setTopBarSpacerEnabled(true);
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // The application's menu history is popped before the default Back handling leaves this
        // screen.
        SubaruApplication.popMenuHistory();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logV(TAG, "onCreateOptionsMenu()");
        getMenuInflater().inflate(R.menu.guestbook, menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Config.collectLifecycleData(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Config.pauseCollectingLifecycleData();
    }
}
