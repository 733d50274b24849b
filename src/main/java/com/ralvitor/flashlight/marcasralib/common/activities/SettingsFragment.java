/*
 * Builds its preference screen from R.xml.preferences, starting at rootKey when one is given, so
 * the rows and their keys come from that XML.
 */
package com.ralvitor.flashlight.marcasralib.common.activities;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.ralvitor.flashlight.R;

/**
 * The settings: sound, vibration, status bar, light at start, and the way to the about screen.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
