/*
 * Answers whether the device runs API 24 or later, from Build.VERSION.SDK_INT.
 */
package com.marcasralib.flashlight.helpers

import android.os.Build

fun isNougatPlus() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
