/*
 * Reads and writes two boolean settings in the default SharedPreferences. It holds no state of its
 * own, so any number of Config objects see the same values.
 */
package com.marcasralib.flashlight.helpers

import android.content.Context

import androidx.preference.PreferenceManager

/**
 * The flashlight's settings, kept in the default SharedPreferences. Each is false until set.
 */
class Config(context: Context) {

    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    var stroboscope: Boolean
        get() = prefs.getBoolean(STROBOSCOPE, false)
        set(value) = prefs.edit().putBoolean(STROBOSCOPE, value).apply()

    var turnFlashlightOn: Boolean
        get() = prefs.getBoolean(TURN_FLASHLIGHT_ON, false)
        set(value) = prefs.edit().putBoolean(TURN_FLASHLIGHT_ON, value).apply()

    companion object {
        private const val STROBOSCOPE = "stroboscope"
        private const val TURN_FLASHLIGHT_ON = "turn_flashlight_on"
    }
}
