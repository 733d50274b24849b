/*
 * Shows the settings screen. It sets the settings theme, hides the action bar, and shows or hides
 * the status bar according to the stored preference. It then places a SettingsFragment into the
 * contentSetting container.
 */
package com.ralvitor.flashlight.marcasralib.common.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.ralvitor.flashlight.R;
import com.marcasralib.systemUI.SystemUIVisibility;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, so the inflated views use it.
        setTheme(R.style.AppThemeSettings);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        //turn off the action bar (top bar with the title)
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        //Check if it's to hide or show the device's status/navigation bar
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so the status bar stays hidden until the user clears the checkbox.
        boolean hideStatusBarPref =
                prefs.getBoolean("check_box_preference_hide_statusbar", true);

        Log.i("AboutTo", "hideStatusBarPref: " + hideStatusBarPref);

        SystemUIVisibility _systemUIvisibility = new SystemUIVisibility(getWindow());
        if (hideStatusBarPref) {
            _systemUIvisibility.hideStatusBar();
        } else {
            _systemUIvisibility.showStatusBar();
        }


        //ajout de la vue fragment (settings)
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.contentSetting, new SettingsFragment()).commit();

    }

}
