/*
 * Shows the preference screen inside this activity and reacts to its three preferences. The
 * fragment shows a toast when the push message or startup sound switch changes. For push messages
 * it also turns push delivery on or off in the main activity, when that activity exists. A click
 * on About opens the about screen with a slide animation.
 */
package com.melrelix.motorsports;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.WindowManager;
import android.widget.Toast;

import fi.solnotec.log.Logger;

/**
 * Activity that shows the application settings: push messages, startup sound and About.
 */
public class SettingsActivity extends BaseActivityWithMenu {

    private static final String TAG = "SettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logD(TAG, "onCreate()");

        // The fullscreen flag and the theme are set before the content view is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_settings);

        // On recreation the fragment manager restores the fragment itself, and adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.preference_view, new SettingsFragment()).commit();
        }

        setTopBarSpacerEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Pops the menu history entry as the activity is left.
        SubaruApplication.popMenuHistory();
        super.onBackPressed();
    }

    /**
     * The preferences of xml/pref_general.
     */
    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);

            findPreference(getString(R.string.pref_key_push_message_notifications)).setOnPreferenceChangeListener(this);
            findPreference(getString(R.string.pref_key_startup_sound)).setOnPreferenceChangeListener(this);
            findPreference(getString(R.string.pref_key_about)).setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Both listened preferences hold booleans; any other value type would make this cast
            // throw.
            boolean on = (Boolean) newValue;
            int message;

            if (preference.getKey().equals(getString(R.string.pref_key_push_message_notifications))) {
                message = on ? R.string.pref_turned_on_push_message_notifications : R.string.pref_turned_off_push_message_notifications;

                // If the main activity is not alive, only the toast is shown and push handling is
                // not changed here.
                IndexActivity mainActivity = SubaruApplication.getInstance().getMainActivity();
                if (mainActivity != null) {
                    if (on) {
                        mainActivity.enablePushwoosh();
                    } else {
                        mainActivity.disablePushwoosh();
                    }
                }
            } else {
                // Any key other than push messages is treated as the startup sound, the only other
                // preference with this listener.
                message = on ? R.string.pref_turned_on_startup_sound : R.string.pref_turned_off_startup_sound;
            }

            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            // Returning true lets the preference save the new value.
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Only the About preference has this listener, so every click opens the about screen.
            // The slide animation replaces the default transition.
            startActivity(new Intent(getActivity(), AboutActivity.class));
            getActivity().overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_leave_left);
            return true;
        }
    }
}
