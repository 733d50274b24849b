/*
 * Runs the main flashlight screen. A round button toggles the camera flash through MyCameraImpl,
 * and a horizontal cyclic wheel picks a stroboscope level that maps to a blink delay. An optional
 * accelerometer shake also toggles the flash, and other buttons open the magnifier, bright-screen,
 * compass and settings screens. onCreate wires the views, compass and ad consent. onStart
 * registers with the Otto bus and creates MyCameraImpl when there is none, and onResume repeats
 * camera setup and restarts the compass and shake sensor, which onPause stops. Shared preferences
 * switch sound, vibration, status-bar hiding and flash-on-start, and ads load only after a consent
 * check for countries in a fixed list.
 */
package com.ralvitor.flashlight

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Vibrator
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.ralvitor.flashlight.marcasralib.audio.Sound
import com.ralvitor.flashlight.marcasralib.common.activities.SettingsActivity
import com.ralvitor.flashlight.marcasralib.flashlight.helpers.Compass
import com.ralvitor.flashlight.utils.Constants
import com.ralvitor.flashlight.utils.PrefUtil
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.marcasralib.commons.extensions.config
import com.marcasralib.commons.extensions.toast
import com.marcasralib.flashlight.helpers.BusProvider
import com.marcasralib.flashlight.helpers.Events
import com.marcasralib.flashlight.helpers.MyCameraImpl
import com.marcasralib.flashlight.helpers.isNougatPlus
import com.marcasralib.systemUI.SystemUIVisibility
import com.squareup.otto.Bus
import com.squareup.otto.Subscribe

import java.net.URL
import java.util.Locale

import wheel.widget.OnWheelScrollListener
import wheel.widget.WheelView

/**
 * Implements SensorEventListener so that the activity itself receives the accelerometer readings
 * that initSensor registers.
 */
class MainActivity : AppCompatActivity(), SensorEventListener {

    private var camManager: CameraManager? = null
    private var camera: Camera? = null
    private var parameters: Camera.Parameters? = null
    private var parameters_on: Camera.Parameters? = null
    private var parameters_off: Camera.Parameters? = null

    private var isLightOn = false
    private var light_on_off: ImageView? = null
    var camera_image: ImageView? = null
    var shake_image: ImageView? = null
    var screenlight_image: ImageView? = null
    var settings_display_btn: ImageView? = null
    var triangle_image: ImageView? = null
    var CHECK_CAMERA = 100

    val TAG = "MainActivity"


    /**
     * SHAKE FIELDS
     *
     *
     */
    var sensorManager: SensorManager? = null

    var Brightness: Int = 0

    var alertDialog1: AlertDialog? = null


    /**
     * SEEK CAMPOS
     *
     *
     */
    var prefUtil: PrefUtil? = null
    var screen: ImageView? = null
    var mp: MediaPlayer? = null
    var minus_brightness: ImageView? = null
    var plus_brightness: ImageView? = null

    var playOn = false

    var light_on: TextView? = null
    var done: TextView? = null
    var cancel: LinearLayout? = null
    var color_pick: ImageView? = null
    var morse_btn: ImageView? = null
    var color_bg: RelativeLayout? = null
    var color: Int = 0
    private var txtToConvert: String? = null
    /**
     * Strobe level selector, assigned by initWheel in onCreate; most handlers dereference it with
     * !!, so they need onCreate to have run.
     */
    var wheel: WheelView? = null
    /**
     * Index of the wheel item last read in onScrollingFinished.
     */
    var value: Int = 0
    var manager: LocationManager? = null
    var mediaPlayer: MediaPlayer? = null

    private var mBus: Bus? = null

    /**
     * Created in onStart when null and set back to null by releaseCamera in onDestroy; the
     * handlers use it with !!, so they rely on onStart having run first.
     */
    private var mCameraImpl: MyCameraImpl? = null

    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var mAdView: AdView? = null

    private var mSensorManager: SensorManager? = null

    private var mContext: Context? = null
    private var mActivity: Activity? = null


    /***
     * GENERAL FIELDS
     */
    var t: Thread? = null

    /**
     * Default delay in updateStroboFrecuency, kept when the level matches no case that sets a
     * value.
     */
    private val MAX_STROBO_DELAY = 2000
    private val MIN_STROBO_DELAY = 30


    private var VIBRATION_MILLISECONDS: Long = 5

    /**
     * True from the moment handlePermission sends a request until onRequestPermissionsResult
     * receives GENERIC_PERM_HANDLER.
     */
    var isAskingPermissions: Boolean = false


    /***
     * Adjust Wheel Field
     */

    private var wheelScrolled = false

    /**
     * Callback stored by handlePermission; it is cleared at the start of each handlePermission
     * call, so only the latest request's callback can fire.
     */
    var actionOnPermission: ((Boolean) -> Unit)? = null

    /**
     * Last level string accepted by makeUpdate; it starts at "0", so landing on item 0 before any
     * other level changes nothing.
     */
    private var lastLevel = "0"

    /**
     * Consent
     */

    private var consentForm: ConsentForm? = null

    /**
     * Content display
     */

    var main_content: ScrollView? = null

    /**
     * Maps
     */

    var map_lay: FrameLayout? = null
    var current_location: ImageView? = null
    var cancel_map: ImageView? = null
    var location = ""
    private var currentDegree = 0f // Compass fields
    var myLocation: Location? = null
    private var latitude: Double = 0.toDouble()
    private var longitude: Double = 0.toDouble()

    //GENERAL FIELDS
    private val GENERIC_PERM_HANDLER = 100

    /**
     * Time in milliseconds of the last accepted shake; setUpViewAndSensor ignores readings until
     * MIN_TIME_BETWEEN_SHAKES has passed since it.
     */
    private var lastShakeTime: Long = 0

    /**
     * Compared with the acceleration magnitude minus standard gravity: a reading of (0, 0, 24)
     * gives 24 − 9.81 ≈ 14.19, below the threshold, while (0, 0, 25) gives about 15.19 and counts
     * as a shake.
     */
    val SHAKE_THRESHOLD = 14.25f // m/S**2
    val MIN_TIME_BETWEEN_SHAKES = 1000 // milliseconds

    /**
     * Action on wheel scroll
     */
    var scrolledListener: OnWheelScrollListener = object : OnWheelScrollListener {
        // The flag is set for the span of a scroll and cleared when the scroll finishes.
        override fun onScrollingStarted(wheel: WheelView) {
            wheelScrolled = true
        }

        // Feeds the final item into makeUpdate only after the wheel stops, so the strobe is not
        // retuned for each item the wheel passes.
        override fun onScrollingFinished(wheel: WheelView) {
            wheelScrolled = false

            // The sound preference defaults to false, so no sound plays until the user turns it on
            // in settings; the same check guards every sound in this class.
            if(PreferenceManager.getDefaultSharedPreferences(this@MainActivity).getBoolean("check_box_preference_sound",false)){
                Sound(this@MainActivity).playSound_adjustment_move(this@MainActivity)
            }


            vibrate()
            value = wheel.getCurrentItem()
            // The index is passed as a string because updateStroboFrecuency matches levels as
            // strings, for example item 5 becomes "5".
            makeUpdate(value.toString())

        }
    }

    /**
     * Create only basic fields

     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mBus = BusProvider.getInstance()
        // The wheel is set up before the other views, and its scroll listener can use mCameraImpl
        // only once onStart has created it.
        initWheel(R.id.slotwheel)

        mContext = this
        mActivity = this

        // Holds the persisted "key_shake" flag that both the shake button and onResume read.
        prefUtil = PrefUtil(mContext!!)

        triangle_image = findViewById(R.id.iv_triangle)
        settings_display_btn = findViewById(R.id.settings_display_btn)
        camera_image = findViewById(R.id.camera)
        shake_image = findViewById(R.id.shake)
        screenlight_image = findViewById(R.id.scrrenlight)

        compass_image = findViewById(R.id.compass_image)
        light_on_off = findViewById(R.id.light_on_off)
        // The same view also serves as the compass arrow, assigned after the Compass is built.
        compass_image!!.setOnClickListener { startActivity(Intent(applicationContext, CompassActivity::class.java)) }


        /**
         * Action
         */

        light_on_off!!.setOnTouchListener(View.OnTouchListener { v, event ->
            val lightIsOn = mCameraImpl!!.isFlashlightOn
            // The state is read before the click listener toggles the flash, so each branch shows
            // the image for the state the press will lead to.
            when (event.action) {
                MotionEvent.ACTION_DOWN -> if (lightIsOn) {
                    light_on_off!!.setImageResource(R.drawable.button_down_2_green)
                } else {
                    light_on_off!!.setImageResource(R.drawable.button_down_2)
                }
                // With the flash off, releasing shows the green image ahead of the click that
                // turns it on.
                MotionEvent.ACTION_UP -> if (!lightIsOn) {
                    light_on_off!!.setImageResource(R.drawable.button_up_2_green)
                } else {
                    light_on_off!!.setImageResource(R.drawable.button_up_2)
                }
            }
            // Returning false leaves the touch unconsumed, so the click listener on the same view
            // still runs after ACTION_UP.
            false
        })

        light_on_off!!.setOnClickListener(View.OnClickListener {

            if(PreferenceManager.getDefaultSharedPreferences(this@MainActivity).getBoolean("check_box_preference_sound",false)){
                Sound(this@MainActivity).playSound_toggle(this@MainActivity)
            }

            vibrate()
            // Toggles first and then reads the new state, so the wheel and triangle reset only
            // when this click turned the flash on.
            mCameraImpl!!.toggleFlashlight()

            if (mCameraImpl!!.isFlashlightOn) {
                // Puts the wheel back on level 0 and greys the triangle, because a steady light
                // replaces the strobe.
                wheel!!.setCurrentItem(0)
                triangle_image!!.setImageResource(R.drawable.ic_triangle_grey_40)
            }

        })


        /**
         * Image view
         */


        camera_image!!.setOnClickListener {
            // The green image stays until onResume resets it to white on return.
            camera_image!!.setImageResource(R.drawable.button_search_green)
            vibrate()

            if(PreferenceManager.getDefaultSharedPreferences(this@MainActivity).getBoolean("check_box_preference_sound",false)){
                Sound(this@MainActivity).playSound_adjustment_move(this@MainActivity)
            }
            if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CAMERA
                    )
                    != PackageManager.PERMISSION_GRANTED
            ) {

                // Request code 1235 is answered in onRequestPermissionsResult, which opens the
                // magnifier when the user grants the permission.
                ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.CAMERA),
                        1235
                )

            } else {

                // The permission is already granted here, so the magnifier opens at once.
                light_on_off!!.setImageResource(R.drawable.button_down_2)
                val intent = Intent(applicationContext, MagnifierFragmentActivity::class.java)
                startActivity(intent)

            }
        }
        shake_image!!.setOnClickListener {

            vibrate()

            if(PreferenceManager.getDefaultSharedPreferences(this@MainActivity).getBoolean("check_box_preference_sound",false)){
                Sound(this@MainActivity).playSound_adjustment_move(this@MainActivity)
            }

            // The flag is flipped together with the sensor registration so that onResume can
            // restore the same mode after a pause.
            if(prefUtil!!.getBool("key_shake")){
                releaseSensor()
                prefUtil!!.setBool("key_shake", false);
                shake_image!!.setImageResource(R.drawable.button_shake_phone)
            }
            else{
                initSensor()
                prefUtil!!.setBool("key_shake", true)
                shake_image!!.setImageResource(R.drawable.button_shake_phone_green)
            }

        }


        screenlight_image!!.setOnClickListener {
            // The "on" image is reset to "off" in onResume when this screen returns.
            screenlight_image!!.setImageResource(R.drawable.button_screenlight_on)

            if(PreferenceManager.getDefaultSharedPreferences(this@MainActivity).getBoolean("check_box_preference_sound",false)){
                Sound(this@MainActivity).playSound_adjustment_move(this@MainActivity)
            }

            vibrate()
            startActivity(Intent(applicationContext, BrightDisplayActivity::class.java))
        }


        settings_display_btn!!.setOnClickListener {
            // Reset to grey in onResume after returning from settings.
            settings_display_btn!!.setImageResource(R.drawable.button_settings_green)
            vibrate()

            if(PreferenceManager.getDefaultSharedPreferences(this@MainActivity).getBoolean("check_box_preference_sound",false)){
                Sound(this@MainActivity).playSound_adjustment_move(this@MainActivity)
            }

            launchSettings()
        }

        // The Compass constructor may throw when a sensor is missing; compass then stays null and
        // the null checks in onPause and onResume skip it.
        try {
            compass = Compass(this)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Either accelerometer or magnetic sensor not found", Toast.LENGTH_LONG).show()
        }

        // The safe call skips this assignment when building the compass failed.
        compass?.arrowView = findViewById(R.id.compass_image)

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Users outside the listed countries initialize MobileAds here; users inside it initialize
        // in loadAds after consent is known.
        if (!isEuUser(this)) {
            MobileAds.initialize(this) {}
        }
        if (savedInstanceState != null) {
            // Restores the consent choice saved in onSaveInstanceState before checkAdConsent runs.
            mShowPersonalAds = savedInstanceState.getBoolean(SHOW_PERSONAL_ADS_KEY)
        }
        mAdView = findViewById(R.id.adView_Main)
        checkAdConsent()

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // GENERIC_PERM_HANDLER answers handlePermission, whose stored callback gets the result.
        if (requestCode == GENERIC_PERM_HANDLER) {
            isAskingPermissions = false
            actionOnPermission?.invoke(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        }
        // 1235 is the code sent by the camera button; a denial or a cancelled request does
        // nothing.
        if (requestCode == 1235) {

            // If request is cancelled, the result arrays are empty.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(applicationContext, MagnifierFragmentActivity::class.java)
                startActivity(intent)
            }
        }
    }

    private fun setLightOnOff() {
        light_on_off!!.setImageResource(R.drawable.button_down_2)


        if(PreferenceManager.getDefaultSharedPreferences(this@MainActivity).getBoolean("check_box_preference_sound",false)){
            Sound(this@MainActivity).playSound_toggle(this@MainActivity)
        }


        vibrate()
        mCameraImpl!!.toggleFlashlight()
        if (mCameraImpl!!.isFlashlightOn) {
            light_on_off!!.setImageResource(R.drawable.button_down_2_green)
            wheel!!.setCurrentItem(0)
        }
    }

    /**
     * The camera helper is built only when none exists, so the flash-on-start preference acts once
     * per creation, not on each return to the foreground.
     */
    override fun onStart() {
        super.onStart()
        mBus!!.register(this)
        if (mCameraImpl == null) {
            setupCameraImpl()

            // When this preference is set, the flash turns on and the button shows its green "up"
            // image.
            if(PreferenceManager.getDefaultSharedPreferences(this@MainActivity).getBoolean("check_box_preference_onStart",false)){
                mCameraImpl!!.toggleFlashlight()
                light_on_off!!.setImageResource(R.drawable.button_up_2_green)
            }else{
                light_on_off!!.setImageResource(R.drawable.button_up_2)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Unregistering here balances the register call in onStart, and the bus stops delivery
        // while the screen is hidden.
        mBus!!.unregister(this)
    }

    /**
     * Ads are paused before the superclass call. Any playing media, the compass and the
     * accelerometer are stopped.
     */
    protected override fun onPause() {
        mAdView!!.pause()
        super.onPause()
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.stop()
            }
        }
        if (compass != null)
            compass!!.stop()
        // onResume registers the accelerometer again while shake mode is on.
        releaseSensor()
    }

    /**
     * Destroys the ad before the superclass call, then unregisters the sensor and releases the
     * camera so a later onStart builds a fresh helper.
     */
    protected override fun onDestroy() {
        mAdView!!.destroy()
        super.onDestroy()
        if (sensorManager != null) {
            sensorManager!!.unregisterListener(this)
        }
        releaseCamera()
    }

    private fun launchSettings() {
        val intent = Intent(applicationContext, SettingsActivity::class.java)
        startActivity(intent)
    }

    /***
     * Start and set up camera
     */
    private fun setupCameraImpl() {
        // The helper comes from a factory that takes this activity; config.turnFlashlightOn asks
        // it to turn the flash on straight away.
        mCameraImpl = MyCameraImpl.newInstance(this)
        if (config.turnFlashlightOn) {
            mCameraImpl!!.enableFlashlight()
        }
    }

    private fun toggleStroboscope() {
        // On Nougat and later the strobe starts without a permission check; on older versions it
        // first asks for permission id 3, which maps to CAMERA.
        if (isNougatPlus()) {
            cameraPermissionGranted()
        } else {
            handlePermission(3) { granted ->
                if (granted) {
                    cameraPermissionGranted()
                } else {
                    toast(R.string.camera_permission)
                }
            }
        }
    }

    private fun cameraPermissionGranted() {
        mCameraImpl!!.toggleStroboscope()
    }

    private fun releaseCamera() {
        // The null check makes a second call do nothing, and clearing the field lets onStart know
        // that it must build a new helper.
        if (mCameraImpl != null) {
            mCameraImpl!!.releaseCamera()
            mCameraImpl = null
        }
    }

    @Subscribe
    fun stateChangedEvent(event: Events.StateChanged) {
        checkState(event.isEnabled)
    }

    private fun checkState(isEnabled: Boolean) {
        // An enabled state keeps the screen awake and a disabled one lets it sleep again.
        if (isEnabled) {
            enableFlashlight()
        } else {
            disableFlashlight()
        }
    }

    private fun enableFlashlight() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun disableFlashlight() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Subscribe
    fun cameraUnavailable(event: Events.CameraUnavailable) {
        // Shows the error and lets the screen sleep, since no light is running.
        toast(R.string.camera_error)
        disableFlashlight()
    }
    /**
     * Maps the numeric id through getPermissionString, then asks ContextCompat whether that
     * permission is granted.
     */
    fun Context.hasPermission(permId: Int) =
            ContextCompat.checkSelfPermission(this, getPermissionString(permId)) == PackageManager.PERMISSION_GRANTED

    /**
     * Only ids 1, 2 and 3 map to storage read, storage write and camera permissions.
     */
    fun Context.getPermissionString(id: Int) = when (id) {
        1 -> Manifest.permission.READ_EXTERNAL_STORAGE
        2 -> Manifest.permission.WRITE_EXTERNAL_STORAGE
        3 -> Manifest.permission.CAMERA
        else -> ""
    }
    /**
     * Calls the callback at once when the permission is held; otherwise it stores the callback and
     * sends the request under GENERIC_PERM_HANDLER for onRequestPermissionsResult to answer.
     */
    fun handlePermission(permissionId: Int, callback: (granted: Boolean) -> Unit) {
        actionOnPermission = null
        if (hasPermission(permissionId)) {
            callback(true)
        } else {
            isAskingPermissions = true
            actionOnPermission = callback
            ActivityCompat.requestPermissions(this, arrayOf(getPermissionString(permissionId)), GENERIC_PERM_HANDLER)
        }
    }
                               /***
     * General methods
     */

    fun vibrate() {
        // Vibrates for VIBRATION_MILLISECONDS (5 ms), and only when the vibrate preference is on.
        if(PreferenceManager.getDefaultSharedPreferences(this@MainActivity).getBoolean("check_box_preference_vibrate",false)){
            val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            v.vibrate(VIBRATION_MILLISECONDS)
        }
    }

    override fun onResume() {
        // The ad resumes before the superclass call, mirroring onPause where it is paused first.
        mAdView!!.resume()
        super.onResume()
        // mCameraImpl is used with !!, which relies on onStart, which always runs before onResume,
        // having created it.
        mCameraImpl!!.handleCameraSetup()
        // Syncs the keep-screen-on flag with the flash state that MyCameraImpl reports.
        checkState(MyCameraImpl.isFlashlightOn())
        // When the stroboscope setting is off, any strobe left running is stopped on return.
        if (!config.stroboscope) {
            mCameraImpl!!.stopStroboscope()
        }
        // Status-bar hiding defaults to true, so the bar stays hidden until the user turns the
        // setting off.
        if (PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                .getBoolean("check_box_preference_hide_statusbar", true)) {
            SystemUIVisibility(window).hideStatusBar()
        } else {
            SystemUIVisibility(window).showStatusBar()
        }
        if (compass != null)
            compass!!.start()

        if(prefUtil!!.getBool("key_shake")){
            initSensor()
            // The green icon is restored with the sensor, so the button matches the saved shake
            // mode.
            shake_image!!.setImageResource(R.drawable.button_shake_phone_green)
        }


        // Resets the images that the click handlers changed before starting other screens.
        screenlight_image!!.setImageResource(R.drawable.button_screenlight_off)
        settings_display_btn!!.setImageResource(R.drawable.button_settings_grey)
        camera_image!!.setImageResource(R.drawable.button_search_white)

    }


    private fun initSensor() {
        // The manager is kept in a field so that releaseSensor and onDestroy can unregister the
        // same listener.
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        if (sensorManager != null) {
            val accelerometer = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            // SENSOR_DELAY_NORMAL is a coarse rate, enough for shake detection.
            sensorManager!!.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    private fun releaseSensor() {
        if (sensorManager != null) {
            sensorManager!!.unregisterListener(this)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Only accelerometer events reach the shake logic, even though the listener is shared.
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            setUpViewAndSensor(event)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}


    private fun setUpViewAndSensor(event: SensorEvent) {
        val now = System.currentTimeMillis()
        // Readings within MIN_TIME_BETWEEN_SHAKES (1000 ms) of the last accepted shake are
        // dropped, so a single shake that spans several samples toggles the flash once.
        if (now - lastShakeTime > MIN_TIME_BETWEEN_SHAKES) {
            val x = event.values[0]
            val y = event.values[1]
            val z = event.values[2]

            // The magnitude of (x, y, z) minus standard gravity gives the extra acceleration. A
            // phone at rest gives about zero, so only a strong jolt passes SHAKE_THRESHOLD.
            val acceleration = Math.sqrt(Math.pow(x.toDouble(), 2.0) +
                    Math.pow(y.toDouble(), 2.0) +
                    Math.pow(z.toDouble(), 2.0)) - SensorManager.GRAVITY_EARTH
            if (acceleration > SHAKE_THRESHOLD) {
                // The timestamp is updated even when shake mode is off, so the debounce still
                // applies.
                lastShakeTime = now
                if (prefUtil!!.getBool("key_shake")) {
                    if(PreferenceManager.getDefaultSharedPreferences(this@MainActivity).getBoolean("check_box_preference_sound",false)){
                        Sound(this@MainActivity).playSound_toggle(this@MainActivity)
                    }
                    vibrate()
                    // The image and wheel are set from the state before the toggle, so they show
                    // the state the flash is about to enter.
                    if (mCameraImpl!!.isFlashlightOn) {
                        light_on_off!!.setImageResource(R.drawable.button_down_2)
                        wheel!!.setCurrentItem(0)
                    } else {
                        light_on_off!!.setImageResource(R.drawable.button_up_2_green)
                    }
                    mCameraImpl!!.toggleFlashlight()
                }
            }
        }
    }

private fun initWheel(id: Int) {
    // The wheel is cyclic and horizontal, starts on item 0 and uses SlotMachineAdapter for its
    // items; scrolledListener reports the chosen item.
    wheel = getWheel(id)
    wheel!!.viewAdapter = SlotMachineAdapter(this)
    wheel!!.addScrollingListener(scrolledListener)
    wheel!!.isCyclic = true
    wheel!!.isEnabled = true
    wheel!!.isVertical = false
    wheel!!.currentItem = 0
    wheel!!.interpolator = AnticipateOvershootInterpolator()
}

    private fun getWheel(id: Int): WheelView {
        return findViewById(id) as WheelView
    }


    private fun mixWheel(id: Int) {
        getWheel(id).scroll(-350 + (Math.random() * 50).toInt(), 2000)
    }


    fun makeUpdate(level: String) {

        // Repeated levels are ignored, so stopping on the same item again neither vibrates nor
        // retunes the strobe.
        if (lastLevel != level) {
            vibrate()
            updateStroboFrecuency(level)
            lastLevel = level
        }
    }

    /***
     * Update stroboscope
     */

    fun updateStroboFrecuency(level: String) {

        // Level "0" turns the strobe off. Levels "1" to "18" map to delays that drop by 100 from
        // 1800 to 100, and "19" maps to 50. For example, "5" gives 1400, which is passed to
        // setStroboFrequency.
        var delay = MAX_STROBO_DELAY

        if (level != "0") {
            // The strobe is started only when it is not already running, so changing between
            // non-zero levels just changes the delay.
            if (!mCameraImpl!!.isStroboscopeOn) {
                toggleStroboscope()
                light_on_off!!.setImageResource(R.drawable.button_up_2)
            }
            triangle_image!!.setImageResource(R.drawable.ic_triangle_green_40)
            when (level) {
                "1" -> delay = 1800
                "2" -> delay = 1700
                "3" -> delay = 1600
                "4" -> delay = 1500
                "5" -> delay = 1400
                "6" -> delay = 1300
                "7" -> delay = 1200
                "8" -> delay = 1100
                "9" -> delay = 1000
                "10" -> delay = 900
                "11" -> delay = 800
                "12" -> delay = 700
                "13" -> delay = 600
                "14" -> delay = 500
                "15" -> delay = 400
                "16" -> delay = 300
                "17" -> delay = 200
                "18" -> delay = 100
                "19" -> delay = 50
                "20", "21" -> {
                    triangle_image!!.setImageResource(R.drawable.ic_triangle_red_40)
                }
                else -> delay = 100
            }

            if (mCameraImpl != null) {
                mCameraImpl!!.setStroboFrequency(delay)
            }
        }

        // Any exception from stopping the strobe is swallowed, and the triangle still turns grey.
        if (level == "0") {
            try {
                if (mCameraImpl!!.isStroboscopeOn) {
                    toggleStroboscope()
                }
            } catch (ignored: Exception) {
            }

            triangle_image!!.setImageResource(R.drawable.ic_triangle_grey_40)
        }

    }

    private var adContainerView: FrameLayout? = null


    /**
     * AD Methods
     */

    private fun checkAdConsent() {
        // Only users in the listed countries go through the consent service; everyone else gets
        // personalized ads straight away.
        if (isEuUser(this)) {
            val consentInformation = ConsentInformation.getInstance(this)
            val publisherIds = arrayOf("pub-0000000000000000")
            consentInformation.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
                override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                    when (consentStatus) {
                        ConsentStatus.PERSONALIZED -> loadAds(true)
                        ConsentStatus.NON_PERSONALIZED -> loadAds(false)
                        // An unknown status opens the consent form, whose close callback then
                        // loads the ads.
                        ConsentStatus.UNKNOWN -> displayConsentForm()
                    }
                }

                // When the update fails, no ad request is made.
                override fun onFailedToUpdateConsentInfo(errorDescription: String) {}
            })
        } else {
            loadAds(true)
        }
    }

    private var mShowPersonalAds = true

    /**
     * EU users initialize MobileAds here, after consent, rather than in onCreate; the choice is
     * also stored in mShowPersonalAds for onSaveInstanceState.
     */
    private fun loadAds(showPersonalAds: Boolean) {
        if (isEuUser(this)) {
            MobileAds.initialize(this) {}
        }
        val adRequest: AdRequest
        mShowPersonalAds = showPersonalAds
        if (showPersonalAds) {
            adRequest = AdRequest.Builder().build()
        } else {
            // Non-personalized requests carry the AdMob "npa" extras bundle.
            adRequest = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, getNonPersonalizedAdsBundle())
                    .build()
        }
        mAdView!!.setAdListener(object : AdListener() {
            override fun onAdClosed() {

            }
        })
        mAdView!!.loadAd(adRequest)
    }

    private fun getNonPersonalizedAdsBundle(): Bundle {
        val extras = Bundle()
        // The AdMob adapter reads "npa" set to "1" as a request for non-personalized ads.
        extras.putString("npa", "1")
        return extras
    }

    private val SHOW_PERSONAL_ADS_KEY = "show.personal.ads.key"

    private fun displayConsentForm() {
        // The form loads asynchronously and is shown from onConsentFormLoaded through the
        // consentForm field, so the field must be set before form.load() is called.
        val form = ConsentForm.Builder(this, URL(Constants.PRIVACY_POLICY_URL))
                .withListener(object : ConsentFormListener() {
                    override fun onConsentFormOpened() {
                        super.onConsentFormOpened()
                    }

                    override fun onConsentFormLoaded() {
                        super.onConsentFormLoaded()
                        consentForm?.show()
                    }

                    override fun onConsentFormError(reason: String?) {
                        super.onConsentFormError(reason)
                        val consentInformation = ConsentInformation.getInstance(this@MainActivity)
                        // A load error records PERSONALIZED in the consent service, but no ad
                        // request is made on this path.
                        consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED)
                    }

                    override fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {
                        super.onConsentFormClosed(consentStatus, userPrefersAdFree)
                        // A null ad-free answer is treated as false. An UNKNOWN status, a form
                        // closed without a choice, loads non-personalized ads.
                        if (userPrefersAdFree == null || !userPrefersAdFree) {
                            when (consentStatus) {
                                ConsentStatus.PERSONALIZED -> loadAds(true)
                                ConsentStatus.NON_PERSONALIZED -> loadAds(false)
                                ConsentStatus.UNKNOWN -> loadAds(false)
                            }
                        }
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build()
        // Stored before load so that the loaded callback can reach the form.
        consentForm = form
        form.load()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the current ad choice so that onCreate can restore it after recreation.
        outState.putBoolean(SHOW_PERSONAL_ADS_KEY, mShowPersonalAds)
    }

    /**
     * Takes the country from the mobile network, or from the default locale when that is null or
     * empty, and compares it uppercased against the list.
     */
    fun isEuUser(context: Context): Boolean {
        // get country code.
        var countryCode: String? = null
        // Called from onCreate, checkAdConsent and loadAds, so the country lookup runs several
        // times per launch.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val networkCountryIso = tm.networkCountryIso
        if (!networkCountryIso.isNullOrEmpty()) {
            countryCode = networkCountryIso
        } else {
            countryCode = Locale.getDefault().country
        }

        // The list holds 31 two-letter country codes.
        val countryList = listOf("BE", "GR", "LT", "PT",
                "BG", "ES", "LU", "RO", "CZ", "FR", "HU", "SI", "DK",
                "HR", "MT", "SK", "DE", "IT", "NL", "FI", "EE", "CY",
                "AT", "SE", "IE", "LV", "PL", "CH", "NO", "IS", "LI")


        for (eachCountry in countryList) {
            // The country code is uppercased before it is compared, so a network value of "de"
            // becomes "DE" and matches.
            if (eachCountry.equals(countryCode!!.uppercase())) {
                return true
            }
        }
        return false
    }

    /**
     * Maps
     */


    // COMPASS VAR
    private var compass: Compass? = null
    private var compass_image: ImageView? = null


    companion object {

        /**
         * Morse timings are derived from a 500 ms dot with integer Long arithmetic: a dash and the
         * gap between letters are 750, the gap inside a letter and TIME_UNIT are 250, and the gap
         * between words is 1750.
         */
        private const val DOT_DELAY: Long = 500
        private const val DASH_DELAY = DOT_DELAY * 3 / 2
        private const val INTRA_LETTER_DELAY = DOT_DELAY / 2
        private const val INTER_LETTER_DELAY = DOT_DELAY * 3 / 2
        private const val INTER_WORD_DELAY = DOT_DELAY * 7 / 2
        private const val TIME_UNIT = DOT_DELAY / 2

        private const val LOCATION_REQUEST_CODE = 101

        protected const val REQUEST_CHECK_SETTINGS = 1

    }

}
