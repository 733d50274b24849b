/*
 * Gives access by key to boolean flags in the default SharedPreferences, the same store that
 * Config uses.
 */
package com.ralvitor.flashlight.utils

import android.content.Context

import androidx.preference.PreferenceManager

/**
 * Flags kept in the default SharedPreferences. An unset flag reads false.
 */
class PrefUtil(context: Context) {

    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    fun getBool(key: String) = prefs.getBoolean(key, false)

    /**
     * Written with apply, so later reads see the value at once while the disk write happens in the
     * background.
     */
    fun setBool(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
}
