/*
 * Shows the shop screen: a fullscreen activity whose main container holds a ShopFragment, with the
 * top bar spacer enabled.
 */
package com.melrelix.motorsports;

import android.os.Bundle;
import android.view.WindowManager;

import fi.solnotec.log.Logger;

/**
 * Activity that hosts the shop page.
 */
public class ShopActivity extends BaseActivityWithMenu {

    private static final String TAG = "ShopActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logD(TAG, "onCreate()");

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_shop);

        // The fragment is added only on first creation, because the fragment manager restores it
        // after recreation.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.main_container, new ShopFragment()).commit();
        }

        setTopBarSpacerEnabled(true);
    }
}
