/*
 * Gives a short haptic tick, but only when the user has checked the vibrate preference.
 */
package com.ralvitor.flashlight.marcasralib.audio

import android.content.Context
import android.os.Vibrator

import androidx.preference.PreferenceManager

class Vibration(val context: Context) {

    private var VIBRATION_MILLISECONDS = 5L
    /**
     * Reads the preference on every call with a default of off, so nothing vibrates until the box
     * is checked; each pulse lasts 5 ms.
     */
    fun vibrate() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val checkVibration: Boolean = prefs.getBoolean("check_box_preference_vibrate", false)
        if(checkVibration){
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(VIBRATION_MILLISECONDS)
        }
    }
}
