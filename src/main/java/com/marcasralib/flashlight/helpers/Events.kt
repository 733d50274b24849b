/*
 * Bus event types: StateChanged carries the steady light's new state, and CameraUnavailable
 * carries no data.
 */
package com.marcasralib.flashlight.helpers

class Events {
    class StateChanged(val isEnabled: Boolean)

    class CameraUnavailable
}
