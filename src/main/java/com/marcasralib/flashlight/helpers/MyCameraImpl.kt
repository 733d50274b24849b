/*
 * Switches a flash camera's torch on, off or blinking, and announces changes to the steady light
 * on the shared bus. The steady light's flag sits in the companion, while the stroboscope flag,
 * camera id and delay belong to each instance. Strobe steps are Runnables posted on a main-looper
 * Handler, so they run on the main thread, and each step queues the next only while setTorch
 * succeeds. Any camera failure goes through cameraUnavailable, which clears both modes, so callers
 * learn of it only from the event.
 */
package com.marcasralib.flashlight.helpers

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper

/**
 * Drives the torch of the first camera that has a flash, through CameraManager.setTorchMode. The
 * light's state is shared by every instance. Each change that toggleFlashlight or enableFlashlight
 * makes is posted as Events.StateChanged, and a camera that can't be used as
 * Events.CameraUnavailable, on the bus.
 */
class MyCameraImpl private constructor(context: Context) {

    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Found lazily by findCamera and cached. Null means no lookup yet or none found, so the next
     * setTorch looks again.
     */
    private var cameraId: String? = null
    /**
     * Half a blink period: the torch stays lit this long, then dark as long. For example, 1000
     * gives one flash every 2 s.
     */
    private var stroboDelay = 1000L
    /**
     * Mirrors the last torch mode that was set successfully, so a strobe step knows which way to
     * flip.
     */
    private var isTorchLit = false

    var isStroboscopeOn = false
        private set

    val isFlashlightOn get() = isFlashlightEnabled

    /** One stroboscope step: the torch goes on or off, and the next step waits stroboDelay ms. */
    private val stroboStep = object : Runnable {
        override fun run() {
            // A failed setTorch ends the chain here, because cameraUnavailable has already cleared
            // isStroboscopeOn and removed pending steps.
            if (setTorch(!isTorchLit)) handler.postDelayed(this, stroboDelay)
        }
    }

    companion object {
        private var isFlashlightEnabled = false

        fun newInstance(context: Context) = MyCameraImpl(context)

        fun isFlashlightOn() = isFlashlightEnabled
    }

    fun toggleFlashlight() {
        if (isFlashlightEnabled) disableFlashlight() else enableFlashlight()
    }

    /** Lighting the torch stops a running stroboscope. */
    fun enableFlashlight() {
        stopStroboscope()
        // The flag and the event follow only a successful torch change, so a missing camera leaves
        // the light reported off.
        if (setTorch(true)) {
            isFlashlightEnabled = true
            post(Events.StateChanged(true))
        }
    }

    private fun disableFlashlight() {
        // Cleared before the torch call, so the flag is off even when setTorch fails.
        isFlashlightEnabled = false
        setTorch(false)
        post(Events.StateChanged(false))
    }

    /** Finds the camera again, as after a pause. Without one, Events.CameraUnavailable is posted. */
    fun handleCameraSetup() {
        // Dropping the cached id makes findCamera query CameraManager again, which picks up a
        // camera that appeared or vanished meanwhile.
        cameraId = null
        findCamera()
    }

    fun releaseCamera() {
        stopStroboscope()
        if (isFlashlightEnabled) disableFlashlight()
    }

    fun toggleStroboscope() {
        if (isStroboscopeOn) {
            stopStroboscope()
        } else {
            if (isFlashlightEnabled) disableFlashlight()
            isStroboscopeOn = true
            // Runs the first step at once: it flips the torch and queues the next step after
            // stroboDelay. With no camera it fails, and cameraUnavailable sets isStroboscopeOn
            // back to false.
            stroboStep.run()
        }
    }

    fun stopStroboscope() {
        if (isStroboscopeOn) {
            isStroboscopeOn = false
            // Removes the pending step before darkening the torch, so no queued step can light it
            // again.
            handler.removeCallbacks(stroboStep)
            setTorch(false)
        }
    }

    /** Sets the delay in ms between torch on and torch off. A running stroboscope takes it at once. */
    fun setStroboFrequency(delay: Int) {
        stroboDelay = delay.toLong()
        if (isStroboscopeOn) {
            // Drops the step queued under the old delay and restarts the wait. A change from 2000
            // to 500 then shows within 500 ms instead of waiting out 2000.
            handler.removeCallbacks(stroboStep)
            handler.postDelayed(stroboStep, stroboDelay)
        }
    }

    private fun findCamera(): String? {
        if (cameraId == null) {
            cameraId = try {
                // Takes the first listed id whose characteristics report a flash. An absent key
                // gives null, which == true treats as no flash.
                cameraManager.cameraIdList.firstOrNull {
                    cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                }
            } catch (e: Exception) {
                null
            }
            if (cameraId == null) cameraUnavailable()
        }
        return cameraId
    }

    /** Returns false when the torch can't be set. */
    private fun setTorch(on: Boolean): Boolean {
        // With no camera this fails without touching the torch, and findCamera has already posted
        // CameraUnavailable.
        val id = findCamera() ?: return false
        return try {
            cameraManager.setTorchMode(id, on)
            // Set only after setTorchMode returns, so an exception leaves the old value.
            isTorchLit = on
            true
        } catch (e: Exception) {
            cameraUnavailable()
            false
        }
    }

    /** A camera that can't be used leaves the light and the stroboscope off. */
    private fun cameraUnavailable() {
        isFlashlightEnabled = false
        isStroboscopeOn = false
        // Stops a strobe chain that is already queued, so no pending step retries the camera.
        handler.removeCallbacks(stroboStep)
        post(Events.CameraUnavailable())
    }

    /** Every call comes on the main thread: from the activity, or a step on the main looper. */
    private fun post(event: Any) = BusProvider.getInstance().post(event)
}
