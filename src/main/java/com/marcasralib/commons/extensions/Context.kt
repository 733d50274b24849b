/*
 * Context shortcuts: config builds a fresh Config over the application context on every read, and
 * toast shows a string resource briefly.
 */
package com.marcasralib.commons.extensions

import android.content.Context
import android.widget.Toast

import com.marcasralib.flashlight.helpers.Config

val Context.config: Config get() = Config(applicationContext)

fun Context.toast(id: Int) = Toast.makeText(this, id, Toast.LENGTH_SHORT).show()
