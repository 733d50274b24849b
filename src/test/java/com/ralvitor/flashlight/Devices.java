/*
 * Test helpers over Robolectric shadows: a flash camera registered as id 0, sensors fed with
 * synthetic events, and touch gestures dispatched straight to views. Time moves only through idle,
 * which runs main-looper tasks as the fake clock advances. Handler.postDelayed work, such as
 * strobe steps, therefore fires only when a test idles.
 */
package com.ralvitor.flashlight;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/** The devices the jobs need, set up on Robolectric's shadows, and a finger on the screen. */
final class Devices {

    private Devices() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static CameraManager cameraManager() {
        return (CameraManager) context().getSystemService(Context.CAMERA_SERVICE);
    }

    static void addFlashCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // Registers the camera under id 0, the same id that torchOn reads.
        shadowOf(cameraManager()).addCamera("0", characteristics);
    }

    static boolean torchOn() {
        try {
            return shadowOf(cameraManager()).getTorchMode("0");
        } catch (RuntimeException neverSet) {
            return false;
        }
    }

    static SensorManager sensorManager() {
        return (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
    }

    static Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensorManager()).addSensor(sensor);
        return sensor;
    }

    static void sendSensorEvent(Sensor sensor, float... values) {
        // Delivered to every listener registered on the shadow manager, with an elapsed-realtime
        // timestamp.
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void tap(View view) {
        drag(view, 0);
    }

    /** Presses the view at its middle, moves the finger by dx pixels and lifts it, then lets it settle. */
    static void drag(View view, float dx) {
        long time = SystemClock.uptimeMillis();
        // Presses at the view's centre, so the view must already be laid out.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Lets flings, snapping and delayed posts started by the gesture finish before the caller
        // checks.
        idle(300);
    }

    static int imageOf(ImageView view) {
        // Gives the resource id the drawable was created from, so tests compare images by id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
