/*
 * Opens each secondary screen the way a user does, from a click on the main screen or in the
 * settings, and checks what it shows and does. A screen asked for by a click is built from the
 * exact Intent the click started, after its target class is checked. Sensors, camera info, media
 * players and the vibrator come from Robolectric shadows. Every started screen is closed after
 * each test.
 */
package com.ralvitor.flashlight;

import static com.ralvitor.flashlight.Devices.addSensor;
import static com.ralvitor.flashlight.Devices.context;
import static com.ralvitor.flashlight.Devices.idle;
import static com.ralvitor.flashlight.Devices.sendSensorEvent;
import static com.ralvitor.flashlight.Devices.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.ralvitor.flashlight.marcasralib.common.activities.SettingsActivity;
import com.ralvitor.flashlight.marcasralib.common.activities.aboutTo;
import com.skydoves.colorpickerview.ColorPickerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The screens that the main screen opens, reached as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    @After
    public void closeApp() {
        // Closes the newest screens first, so each screen outlives the ones it opened.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            controllers.get(i).pause().stop().destroy();
        }
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    private MainActivity startMain() {
        return start(MainActivity.class, null);
    }

    /** Clicks the view and starts the screen that the click asked for, checking that it is of the type given. */
    private <T extends Activity> T open(Activity from, View view, Class<T> type) {
        view.performClick();
        return startNext(from, type);
    }

    private <T extends Activity> T startNext(Activity from, Class<T> type) {
        // Takes the Intent off the shadow's queue of started activities, so each call consumes
        // one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was opened", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    private static String faceCompass(CompassActivity activity, float north, float east) {
        // Uses the sensors that the test registered with addSensor.
        Sensor accelerometer = Devices.sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = Devices.sensorManager().getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        for (int i = 0; i < 10; i++) {
            sendSensorEvent(accelerometer, 0f, 0f, 9.81f);
            // The phone lies flat; its top points north (y) or east (x to the south).
            sendSensorEvent(magnetometer, -east, north, -40f);
        }
        // Returns the heading label, for example 90° E for north 0 and east 20.
        return ((TextView) activity.findViewById(R.id.textView_degrees)).getText().toString();
    }

    @Test
    public void compassScreenOpensFromTheMainCompassAndShowsTheHeading() {
        addSensor(Sensor.TYPE_ACCELEROMETER);
        addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        MainActivity main = startMain();
        CompassActivity compass = open(main, main.findViewById(R.id.compass_image), CompassActivity.class);

        // An east-facing field gives 90° E and sets the hands turning.
        assertEquals("90\u00B0 E", faceCompass(compass, 0f, 20f));
        assertNotNull(compass.findViewById(R.id.main_image_hands).getAnimation());
        // A new screen facing north reads 0° N.
        compass = start(CompassActivity.class, null);
        assertEquals("0\u00B0 N", faceCompass(compass, 20f, 0f));
    }

    @Test
    public void compassScreenWithoutMagnetometerSaysSoAndStillOpens() {
        addSensor(Sensor.TYPE_ACCELEROMETER);
        CompassActivity compass = start(CompassActivity.class, null);
        // With no magnetometer, a toast says so, yet the screen stays open.
        assertEquals("Either accelerometer or magnetic sensor not found", ShadowToast.getTextOfLatestToast());
        assertFalse(compass.isFinishing());
    }

    @Test
    public void screenLightIsBrightTogglesItsButtonsAndTintsWithThePickedColour() throws IllegalAccessException {
        MainActivity main = startMain();
        // The screen light opens from the main screen's scrrenlight button.
        BrightDisplayActivity light = open(main, main.findViewById(R.id.scrrenlight), BrightDisplayActivity.class);
        WindowManager.LayoutParams window = light.getWindow().getAttributes();
        // Full brightness, keep-on and full-screen are all set as the screen opens.
        assertEquals(1f, window.screenBrightness, 0f);
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((light.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        View fab = light.findViewById(R.id.fab);
        View banner = light.findViewById(R.id.adView_BrightDisplayActivity);
        // A tap on the screen hides the colour button and the banner while keeping their space,
        // and a second tap shows them.
        light.findViewById(R.id.layout_bright_display).performClick();
        assertEquals(View.INVISIBLE, fab.getVisibility());
        assertEquals(View.INVISIBLE, banner.getVisibility());
        light.findViewById(R.id.layout_bright_display).performClick();
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(View.VISIBLE, banner.getVisibility());

        fab.performClick();
        // Lets the dialog finish showing before it is looked up.
        idle(100);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        ColorPickerView colors = picker.findViewById(com.skydoves.colorpickerview.R.id.colorPickerView);
        // Picks red and confirms, and the display holder's tint becomes red.
        colors.selectByHsvColor(Color.RED);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(Color.RED, light.findViewById(R.id.display_holder).getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void cameraButtonOpensTheMagnifierAtTheLargestZoomOnceCameraIsGranted() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as back-facing, so backCameraId picks it.
        ShadowCamera.addCameraInfo(0, back);
        Camera probe = Camera.open(0);
        Camera.Parameters parameters = probe.getParameters();
        // Marks zoom as supported with a maximum of 10, and the test later expects the magnifier's
        // zoom to equal it.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "10");
        probe.release();

        MainActivity main = startMain();
        main.findViewById(R.id.camera).performClick();
        // Without the permission, the click first asks for CAMERA.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA);
        // Granting with request code 1235 opens the magnifier.
        main.onRequestPermissionsResult(1235, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Consumes that Intent, so the next click's Intent is the one opened.
        startNext(main, MagnifierFragmentActivity.class);

        // Now that the permission is held, a click opens the magnifier directly.
        MagnifierFragmentActivity magnifier = open(main, main.findViewById(R.id.camera), MagnifierFragmentActivity.class);
        Object fragment = ((FragmentActivity) magnifier).getSupportFragmentManager().findFragmentById(R.id.magnifier_frame_layout);
        SurfaceView preview = magnifier.findViewById(R.id.magnifier_preview);
        SurfaceHolder holder = preview.getHolder();
        // Fires surfaceCreated on every registered callback, so the fragment gets its holder and
        // starts the preview.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(fragment, "camera");
        // The preview runs at zoom 10, the maximum set above.
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(10, camera.getParameters().getZoom());

        // Pauses the magnifier and takes it off the list, so closeApp does not pause it twice. The
        // pause releases the camera.
        controllers.remove(controllers.size() - 1).pause();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void settingsSetSoundVibrationAndStatusBarAndLeadToTheAboutScreen() {
        List<MediaPlayer> players = new ArrayList<>();
        // Every fake media source lasts 300 ms, and each new player is collected so the sound of a
        // tap can be found.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Devices.addFlashCamera();
        MainActivity main = startMain();
        SettingsActivity settings = open(main, main.findViewById(R.id.settings_display_btn), SettingsActivity.class);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.contentSetting);
        // Lets the preference list lay out its rows before they are clicked.
        idle(100);
        // The rows: sound, vibration, status bar, light at start, about.
        fragment.getListView().getChildAt(0).performClick();
        fragment.getListView().getChildAt(1).performClick();
        fragment.getListView().getChildAt(2).performClick();
        // The sound row turned its setting on.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("check_box_preference_sound", false));
        View screen = main.getWindow().getDecorView();
        // The main screen keeps its bars hidden until it resumes. After pause and resume they
        // show, following the status bar row's change.
        assertTrue((screen.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        controllers.get(0).pause().resume();
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, screen.getSystemUiVisibility());

        // Drops the players made so far, so the last one is the tap's.
        players.clear();
        tap(main.findViewById(R.id.light_on_off));
        ShadowMediaPlayer toggle = shadowOf(players.get(players.size() - 1));
        // The tap played the button sound and vibrated for 5 ms.
        assertEquals(R.raw.zapsplat_button, toggle.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, toggle.getState());
        assertEquals(5, shadowOf((Vibrator) context().getSystemService(Vibrator.class)).getMilliseconds());

        // Row 4 opens the about screen, whose ad view shows the text Ad.
        fragment.getListView().getChildAt(4).performClick();
        aboutTo about = startNext(settings, aboutTo.class);
        assertEquals("Ad", ((TextView) about.findViewById(R.id.adView_about)).getText().toString());
        about.onBackPressed();
        // Backing out of the about screen logs under InterstitialAd, the sign that an interstitial
        // was shown.
        assertFalse(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
    }
}
