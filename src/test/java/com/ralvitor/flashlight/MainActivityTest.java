/*
 * Drives the main screen under Robolectric through taps, wheel drags, sensor events and lifecycle
 * changes. It checks the torch, the keep-screen-on flag, button images and strobe timing. A fake
 * flash camera is added wherever the torch matters; without one, the screen reports a camera
 * error. Strobe timing is measured by stepping the fake clock and timing the torch's changes, so
 * each strobe assertion shows the delay that a wheel level produced.
 */
package com.ralvitor.flashlight;

import static com.ralvitor.flashlight.Devices.addFlashCamera;
import static com.ralvitor.flashlight.Devices.addSensor;
import static com.ralvitor.flashlight.Devices.context;
import static com.ralvitor.flashlight.Devices.drag;
import static com.ralvitor.flashlight.Devices.idle;
import static com.ralvitor.flashlight.Devices.imageOf;
import static com.ralvitor.flashlight.Devices.sendSensorEvent;
import static com.ralvitor.flashlight.Devices.tap;
import static com.ralvitor.flashlight.Devices.torchOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import com.marcasralib.flashlight.helpers.Config;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The one screen a test starts; it stays null when a test starts none.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @After
    public void closeApp() {
        if (controller != null) {
            // Finishes the lifecycle, so the next test, or a restart within a test, begins from a
            // closed screen.
            controller.pause().stop().destroy();
        }
    }

    private static boolean keptOn(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static void setPref(String key) {
        // commit writes synchronously, so the value is stored before the activity reads it on
        // start.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean(key, true).commit();
    }

    /** Advances the clock until the torch has changed twice, and gives the time between the changes. */
    private static long strobeDelay() {
        boolean lit = torchOn();
        long time = 0;
        long firstChange = -1;
        // Samples every 10 ms for up to 10 s. The first change marks the start and the second
        // gives the answer, so changes at 30 and 1430 give 1400.
        while (time < 10_000) {
            idle(10);
            time += 10;
            if (torchOn() != lit) {
                lit = !lit;
                if (firstChange >= 0) {
                    return time - firstChange;
                }
                firstChange = time;
            }
        }
        // -1 means fewer than two changes in 10 s, which means no stroboscope is running.
        return -1;
    }

    @Test
    public void lightButtonTurnsTheTorchOnAndOffAndKeepsTheScreenOnWhileLit() {
        addFlashCamera();
        MainActivity activity = start();
        ImageView light = activity.findViewById(R.id.light_on_off);

        // The first tap lights the torch, keeps the screen on and shows the green button; the
        // second tap undoes all three.
        tap(light);
        assertTrue(torchOn());
        assertTrue(keptOn(activity));
        assertEquals(R.drawable.button_up_2_green, imageOf(light));

        tap(light);
        assertFalse(torchOn());
        assertFalse(keptOn(activity));
        assertEquals(R.drawable.button_up_2, imageOf(light));
    }

    @Test
    public void onStartSettingLightsTheTorchWhenTheAppStarts() {
        addFlashCamera();
        // A true value under check_box_preference_onStart makes the screen light the torch as it
        // starts.
        setPref("check_box_preference_onStart");
        MainActivity activity = start();
        assertTrue(torchOn());
        assertTrue(keptOn(activity));
    }

    @Test
    public void wheelLevelsDriveTheStroboscopeAndTheTriangle() {
        addFlashCamera();
        MainActivity activity = start();
        View wheel = activity.findViewById(R.id.slotwheel);
        ImageView triangle = activity.findViewById(R.id.iv_triangle);
        // The tests take one level as a fifth of the wheel's width.
        float item = wheel.getWidth() / 5f;

        // A drag that stops between items snaps to the nearest one.
        drag(wheel, -5.3f * item);
        // Level 5 gives the green triangle and a 1400 ms strobe.
        assertEquals(R.drawable.ic_triangle_green_40, imageOf(triangle));
        assertEquals(1400, strobeDelay());

        // From level 5, a drag of 14.6 more items reaches 19.6 and snaps to level 20: red
        // triangle, 2000 ms.
        drag(wheel, -14.6f * item);
        assertEquals(R.drawable.ic_triangle_red_40, imageOf(triangle));
        assertEquals(2000, strobeDelay());

        // Back to 0 by wrapping around: 20 + 2 = 22, which is level 0 again.
        drag(wheel, -2 * item);
        assertEquals(R.drawable.ic_triangle_grey_40, imageOf(triangle));
        // Level 0 turns the stroboscope off and leaves the torch dark.
        assertFalse(torchOn());
        assertEquals(-1, strobeDelay());
    }

    @Test
    public void resumeStopsTheStroboscopeUnlessTheStroboscopeSettingIsOn() {
        addFlashCamera();
        MainActivity activity = start();
        View wheel = activity.findViewById(R.id.slotwheel);
        // A full width is five items, so this starts the strobe at level 5.
        drag(wheel, -wheel.getWidth());

        controller.pause().resume();
        // With the stroboscope setting off, pause and resume stop it.
        assertEquals(-1, strobeDelay());

        new Config(context()).setStroboscope(true);
        // One more item, level 6, restarts it, and with the setting on it survives the resume at
        // 1300 ms.
        drag(wheel, -wheel.getWidth() / 5f);
        controller.pause().resume();
        assertEquals(1300, strobeDelay());
    }

    /** The shake debounce reads the real clock. */
    @Test
    public void hardShakeTogglesTheLightAtMostOnceASecondWhileShakeModeIsOn() throws InterruptedException {
        addFlashCamera();
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        MainActivity activity = start();
        ImageView shake = activity.findViewById(R.id.shake);
        shake.performClick();
        // The green image confirms that shake mode is on.
        assertEquals(R.drawable.button_shake_phone_green, imageOf(shake));

        // Shake mode is kept across a restart of the screen, and the accelerometer is only heard
        // while the screen shows.
        closeApp();
        start();
        controller.pause();
        // While paused, the screen is not registered for sensor events.
        assertFalse(shadowOf(Devices.sensorManager()).hasListener(controller.get()));
        controller.resume();
        // A reading of 20 on z alone does not toggle the light, while 30 on x does.
        sendSensorEvent(accelerometer, 0f, 0f, 20f);
        assertFalse(torchOn());
        sendSensorEvent(accelerometer, 30f, 0f, 0f);
        assertTrue(torchOn());
        // A second hard shake within a second is ignored.
        sendSensorEvent(accelerometer, 30f, 0f, 0f);
        assertTrue(torchOn());
        // Waits out the one-second debounce in real time, after which a shake turns the torch off.
        Thread.sleep(1001);
        sendSensorEvent(accelerometer, 30f, 0f, 0f);
        assertFalse(torchOn());

        ((ImageView) controller.get().findViewById(R.id.shake)).performClick();
        // Shake mode is off now, so even after the debounce a shake changes nothing.
        Thread.sleep(1001);
        sendSensorEvent(accelerometer, 30f, 0f, 0f);
        assertFalse(torchOn());
    }

    @Test
    public void beforeNougatTheStroboscopeWaitsForTheCameraPermission() {
        addFlashCamera();
        MainActivity activity = start();
        View wheel = activity.findViewById(R.id.slotwheel);
        String[] camera = {Manifest.permission.CAMERA};
        int sdk = Build.VERSION.SDK_INT;
        // Pretends the device runs API 23, below Nougat.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            // Moving to level 1 asks for the camera permission instead of starting the strobe.
            drag(wheel, -wheel.getWidth() / 5f);
            assertEquals(camera[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            // Request code 100 with a denial shows the camera_permission toast, and no strobe
            // runs.
            activity.onRequestPermissionsResult(100, camera, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals(activity.getString(R.string.camera_permission), ShadowToast.getTextOfLatestToast());
            assertEquals(-1, strobeDelay());

            // Level 2 asks again; once the permission is granted, the strobe runs at 1700 ms.
            drag(wheel, -wheel.getWidth() / 5f);
            shadowOf((Application) context()).grantPermissions(camera);
            activity.onRequestPermissionsResult(100, camera, new int[]{PackageManager.PERMISSION_GRANTED});
            assertEquals(1700, strobeDelay());
        } finally {
            // Restores the real SDK level even when an assertion fails, so later tests see it.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void mainCompassTurnsAgainstTheHeading() {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        MainActivity activity = start();
        for (int i = 0; i < 10; i++) {
            sendSensorEvent(accelerometer, 0f, 0f, 9.81f);
            // A flat phone with x at -20 and north at 0 is facing east, the same reading that
            // ScreensTest shows as 90° E.
            sendSensorEvent(magnetometer, -20f, 0f, -40f);
        }
        // Facing east, the needle is turned 90 degrees back, so that it points north.
        RotateAnimation turn = (RotateAnimation) activity.findViewById(R.id.compass_image).getAnimation();
        // mToDegrees is RotateAnimation's end angle, checked to within half a degree.
        assertEquals(-90f, ReflectionHelpers.<Float>getField(turn, "mToDegrees"), 0.5f);
    }

    @Test
    public void cameraTroubleShowsTheErrorAndStopsKeepingTheScreenOn() {
        // No camera was added, so starting already shows the camera error.
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.camera_error), ShadowToast.getTextOfLatestToast());
        tap(activity.findViewById(R.id.light_on_off));
        // With no camera, tapping the light does not keep the screen on.
        assertFalse(keptOn(activity));

        closeApp();
        addFlashCamera();
        activity = start();
        tap(activity.findViewById(R.id.light_on_off));
        assertTrue(keptOn(activity));
        // Removing the camera while the light is on, then pausing and resuming, shows the error
        // again and drops keep-on.
        shadowOf(Devices.cameraManager()).removeCamera("0");
        // Clears earlier toasts, so the assertion sees only the one from the resume.
        ShadowToast.reset();
        controller.pause().resume();
        assertEquals(activity.getString(R.string.camera_error), ShadowToast.getTextOfLatestToast());
        assertFalse(keptOn(activity));
    }
}
