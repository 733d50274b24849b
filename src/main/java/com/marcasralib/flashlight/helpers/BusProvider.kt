/*
 * Holds one Otto bus, so every poster and subscriber in the process meets on the same instance.
 */
package com.marcasralib.flashlight.helpers

import com.squareup.otto.Bus

/**
 * The app's one Otto bus. Events are posted and delivered on the main thread.
 */
object BusProvider {
    private val bus = Bus()

    fun getInstance() = bus
}
