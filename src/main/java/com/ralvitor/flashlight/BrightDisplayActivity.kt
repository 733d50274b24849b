/*
 * Shows a full-screen coloured panel at forced full brightness so the screen can serve as a light,
 * and runs the ad and consent flow beside it. Tapping the panel shows or hides the banner and the
 * colour button. The button opens a colour picker whose choice tints display_holder. onResume and
 * onPause switch keep-screen-on and the brightness override on and off as the activity enters and
 * leaves the foreground. onCreate calls checkAdConsent, which either loads ads at once or first
 * resolves consent; loadAds then loads the banner and the interstitial that onBackPressed shows.
 */
package com.ralvitor.flashlight

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Vibrator
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.ralvitor.flashlight.marcasralib.audio.Sound
import com.ralvitor.flashlight.utils.Constants
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.kizitonwose.colorpreference.ColorDialog
import com.skydoves.colorpickerview.ColorEnvelope
import com.skydoves.colorpickerview.ColorPickerDialog
import com.skydoves.colorpickerview.flag.BubbleFlag
import com.skydoves.colorpickerview.flag.FlagMode
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

/**
 * Also implements ColorDialog.OnColorSelectedListener, so a ColorDialog tagged
 * BACKGROUND_PICKER_TAG can tint the panel through onColorSelected; the fab's picker goes through
 * setLayoutColor instead.
 */
class BrightDisplayActivity : AppCompatActivity(), ColorDialog.OnColorSelectedListener {
    /**
     * These view fields are assigned in onCreate, and later handlers dereference them with !!, so
     * they depend on the layout holding these ids and on onCreate having run.
     */
    var fab: ImageView? = null
    var adView_BrightDisplayActivity: AdView? = null
    var display_holder: FrameLayout? = null
    var layout_bright_display: RelativeLayout? = null
    /**
     * Vibration length in milliseconds, used only by vibrate().
     */
    private var VIBRATION_MILLISECONDS:Long = 50
    private val TOOLBAR_PICKER_TAG = "toolbar"
    private val BACKGROUND_PICKER_TAG = "background"
    private var mAdView : AdView? = null
    /**
     * Stays null until the load callback in loadAds succeeds, and is reset to null when a load
     * fails; onBackPressed relies on this.
     */
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * loadAds sets this from the consent outcome. It is saved in onSaveInstanceState and read back
     * in onCreate.
     */
    private var mShowPersonalAds = true
    private val SHOW_PERSONAL_ADS_KEY = "show.personal.ads.key"

    val TAG = "BrightDisplayActivity"
    private var consentForm: ConsentForm? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bright_display)
        supportActionBar?.hide()

        fab = findViewById(R.id.fab)
        adView_BrightDisplayActivity = findViewById(R.id.adView_BrightDisplayActivity)
        display_holder = findViewById(R.id.display_holder)
        layout_bright_display = findViewById(R.id.layout_bright_display)
        // Tapping the display toggles the banner and the color button
        layout_bright_display!!.setOnClickListener {
            // The fab's visibility is the only state checked, and both views are always changed
            // together, so they stay in step. INVISIBLE keeps their layout space, so the panel
            // does not shift.
            if(fab!!.visibility == View.VISIBLE){
                adView_BrightDisplayActivity!!.visibility = View.INVISIBLE
                fab!!.visibility = View.INVISIBLE
            }
            else{
                adView_BrightDisplayActivity!!.visibility = View.VISIBLE
                fab!!.visibility = View.VISIBLE
            }
        }

        fab!!.setOnClickListener {
            val settings = PreferenceManager.getDefaultSharedPreferences(this)
            // Sound and vibration are each opt-in preferences that default to off; vibrate() reads
            // its own preference.
            if(settings.getBoolean("check_box_preference_sound",false))
                Sound(this).playSound_adjustment_move(this)
            vibrate()
            val builder = ColorPickerDialog.Builder(this)
            val colorPickerView = builder.colorPickerView
            val flag = BubbleFlag(this)
            flag.flagMode = FlagMode.FADE
            colorPickerView.flagView = flag
            builder.setTitle("")

                    .setPreferenceName("MyColorPickerDialog")// Set a name for the color preference helper.

                    .setPositiveButton(R.string.color_picker_ok,
                            object : ColorEnvelopeListener {
                                override fun onColorSelected(envelope: ColorEnvelope?, fromUser: Boolean) {
                                    // Only the positive button applies the picked colour. The
                                    // negative button just dismisses, so the current tint stays.
                                    setLayoutColor(envelope)
                                }
                            })
                    .setNegativeButton(R.string.color_picker_cancel
                    ) { dialogInterface, i -> dialogInterface.dismiss() }
                    .attachAlphaSlideBar(false)
                    .attachBrightnessSlideBar(true)
                    .setBottomSpace(12) // set a bottom space between the last slidebar and buttons.
            builder.show()
        }

        // A saved flag exists only when the activity is being recreated; on a fresh start the
        // field keeps its default of true.
        if(savedInstanceState != null){
            mShowPersonalAds = savedInstanceState.getBoolean(SHOW_PERSONAL_ADS_KEY)
        }

        mAdView = findViewById(R.id.adView_BrightDisplayActivity)
        // Consent is checked on every onCreate, so a rotation or other recreation repeats the
        // consent request and the ad loads.
        checkAdConsent()
    }

    /**
     * Reapplies the status-bar preference before tinting, using the same branch as onResume and
     * onColorSelected. The default of true means fullscreen unless the user has switched it off.
     * The envelope must be non-null because of the !! below.
     */
    fun setLayoutColor(envelope: ColorEnvelope?) {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        if(settings.getBoolean("check_box_preference_hide_statusbar",true) ) {
            val decorView = window.decorView
            val uiOptions: Int = View.SYSTEM_UI_FLAG_FULLSCREEN
            decorView.setSystemUiVisibility(uiOptions)
        }
        else{
            val decorView = window.decorView
            val uiOptions: Int = View.SYSTEM_UI_FLAG_VISIBLE
            decorView.setSystemUiVisibility(uiOptions)
        }
        display_holder!!.backgroundTintList = ColorStateList.valueOf(envelope!!.getColor())
    }

    /**
     * Acts only for the tag BACKGROUND_PICKER_TAG; a colour arriving with any other tag is
     * ignored.
     */
    override fun onColorSelected(newColor: Int, tag: String) {
        if (tag.equals(BACKGROUND_PICKER_TAG)) {
            val settings = PreferenceManager.getDefaultSharedPreferences(this)
            if(settings.getBoolean("check_box_preference_hide_statusbar",true) ) {
                val decorView = window.decorView
                val uiOptions: Int = View.SYSTEM_UI_FLAG_FULLSCREEN
                decorView.setSystemUiVisibility(uiOptions)
            }
            else{
                val decorView = window.decorView
                val uiOptions: Int = View.SYSTEM_UI_FLAG_VISIBLE
                decorView.setSystemUiVisibility(uiOptions)
            }
            Log.i("onColorSelected: ","enter")
            display_holder!!.backgroundTintList = ColorStateList.valueOf(newColor)
            Log.i("onColorSelected: ","tag: $tag"+"newColor: $newColor")
        }
    }

    /**
     * Keep-screen-on and full brightness are set here and cleared in onPause, so they apply only
     * while the activity is in the foreground.
     */
    override  fun onResume() {
        super.onResume()
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        if(settings.getBoolean("check_box_preference_hide_statusbar",true) ) {
            val decorView = window.decorView
            val uiOptions: Int = View.SYSTEM_UI_FLAG_FULLSCREEN
            decorView.setSystemUiVisibility(uiOptions)
        }
        else{
            val decorView = window.decorView
            val uiOptions: Int = View.SYSTEM_UI_FLAG_VISIBLE
            decorView.setSystemUiVisibility(uiOptions)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        toggleBrightness(true)
    }

    override fun onPause() {
        super.onPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        toggleBrightness(false)
    }

    /**
     * When no interstitial has loaded, the !! throws, the empty catch swallows it and back still
     * goes ahead. When one has loaded, it is shown as the activity finishes.
     */
    override fun onBackPressed() {
        try{
            mInterstitialAd!!.show(this)
        }
        catch (e: Exception){
        }

        super.onBackPressed()
    }

    private fun toggleBrightness(increase: Boolean) {
        val attributes = window.attributes
        // Full brightness is forced for this window only. Clearing the override lets the system
        // brightness setting apply again.
        attributes.screenBrightness = if (increase) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
                else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        // The attributes object is a copy, so it must be assigned back to the window for the new
        // brightness to take effect.
        window.attributes = attributes
    }

    /**
     * Vibrates for VIBRATION_MILLISECONDS, 50 ms, but only when the vibrate preference is on; it
     * defaults to off.
     */
    fun vibrate() {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        if(settings.getBoolean("check_box_preference_vibrate",false) ) {
            val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(VIBRATION_MILLISECONDS)
        }
    }

    /**
     * For users in the listed countries, ads wait for the consent status: PERSONALIZED and
     * NON_PERSONALIZED load ads at once, and UNKNOWN opens the consent form. All other users get
     * personalised ads straight away.
     */
    private fun checkAdConsent() {
        if (isEuUser(this)) {
            ConsentInformation.getInstance(this).requestConsentInfoUpdate(arrayOf("pub-0000000000000000"),
                    object : ConsentInfoUpdateListener {
                        override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                            when (consentStatus) {
                                ConsentStatus.PERSONALIZED -> loadAds(true)
                                ConsentStatus.NON_PERSONALIZED -> loadAds(false)
                                // UNKNOWN means the user has not chosen yet, so the form asks first.
                                ConsentStatus.UNKNOWN -> displayConsentForm()
                            }
                            Log.d(TAG, "onConsentInfoUpdated, Consent Status = ${consentStatus.name}")
                        }

                        // A failed consent update only logs, so no banner or interstitial is
                        // loaded during this activity instance.
                        override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                            Log.d(TAG, "onFailedToUpdateConsentInfo - $errorDescription")
                        }
                    }
            )

        } else {
            loadAds(true)
        }
    }

    /**
     * One AdRequest serves both the banner and the interstitial, so both follow the same
     * personalisation choice. Each call replaces the banner listener and starts fresh loads.
     */
    private fun loadAds(showPersonalisedAds: Boolean) {
        mShowPersonalAds = showPersonalisedAds
        val adRequest: AdRequest
        if (showPersonalisedAds) {
            adRequest = AdRequest.Builder().build()
        } else {
            // The non-personalised request carries the AdMob extras bundle from
            // getNonPersonalizedAdsBundle.
            adRequest = AdRequest.Builder().addNetworkExtrasBundle(
                    AdMobAdapter::class.java, getNonPersonalizedAdsBundle())
                    .build()
        }

        mAdView!!.setAdListener(object: AdListener() {
            override fun onAdClosed() {
                Log.d(TAG, "onAdClosed Banner Ad")
            }

            override fun onAdFailedToLoad(adError : LoadAdError) {
                super.onAdFailedToLoad(adError)
                Log.d(TAG, "onAdFailedToLoad Banner Ad")
            }
        })
        mAdView!!.loadAd(adRequest)

        // The interstitial ad unit id comes from the string resource fullSCreen.
        InterstitialAd.load(
            this,
            resources.getString(R.string.fullSCreen),
            adRequest ,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    // The mInterstitialAd reference will be null until
                    // an ad is loaded.
                    mInterstitialAd = interstitialAd
                    Log.i(TAG, "onAdLoaded")
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.i(TAG, loadAdError.message)
                    mInterstitialAd = null
                }
            })
    }

    private fun getNonPersonalizedAdsBundle(): Bundle {
        val extras = Bundle()
        // With npa set to "1", AdMob serves non-personalised ads for requests that carry this
        // bundle.
        extras.putString("npa", "1")

        return extras
    }

    /**
     * The URL constructor throws MalformedURLException if Constants.PRIVACY_POLICY_URL is not a
     * valid URL.
     */
    @Throws(MalformedURLException::class)
    private fun displayConsentForm() {
        // The consent callback arrives asynchronously, so the form is not built if the activity is
        // already finishing.
        if (!isFinishing) {
            consentForm = ConsentForm.Builder(this, URL(Constants.PRIVACY_POLICY_URL)).withListener(object: ConsentFormListener() {
                override fun onConsentFormLoaded() {
                    super.onConsentFormLoaded()
                    Log.d(TAG, "Requesting Consent: onConsentFormLoaded")
                    // The form can be shown only after it finishes loading, and that load is
                    // started by consentForm!!.load() at the end of this method.
                    consentForm?.show()
                }

                override fun onConsentFormError(reason: String?) {
                    super.onConsentFormError(reason)
                    // On a form error the stored status is set to PERSONALIZED, but no loadAds
                    // call happens here, so ads stay unloaded until the next onCreate reads that
                    // status.
                    ConsentInformation.getInstance(this@BrightDisplayActivity).consentStatus = ConsentStatus.PERSONALIZED
                    Log.d(TAG, "Requesting Consent: onConsentFormError. ${reason}")
                }

                override fun onConsentFormOpened() {
                    super.onConsentFormOpened()
                    Log.d(TAG, "Requesting Consent: onConsentFormOpened")
                }

                override fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {
                    super.onConsentFormClosed(consentStatus, userPrefersAdFree)
                    Log.d(TAG, "Requesting Consent: onConsentFormClosed")
                    // When the user prefers ad-free, nothing is loaded, so the banner stays empty
                    // and no interstitial is shown on back.
                    if (userPrefersAdFree == true) {
                        Log.d(TAG, "Requesting Consent: User prefers AdFree")
                    } else {
                        Log.d(TAG, "Requesting Consent: onConsentFormClosed. Consent Status = $consentStatus")
                        when (consentStatus) {
                            ConsentStatus.PERSONALIZED -> loadAds(true)
                            ConsentStatus.NON_PERSONALIZED -> loadAds(false)
                            // A form closed without a choice leaves UNKNOWN, which loads
                            // non-personalised ads. A null status matches no branch and loads nothing.
                            ConsentStatus.UNKNOWN -> loadAds(false)
                        }
                    }
                }
            })
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .build()

            consentForm!!.load()
        }
    }

    /**
     * Stores the current personalisation flag so onCreate can restore it after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(SHOW_PERSONAL_ADS_KEY, mShowPersonalAds)
    }

    // Uses the network country, falling back to the device locale
    fun isEuUser(context: Context) : Boolean {
        // Example: a network ISO of "fr" is upper-cased to "FR", found in the list, and gives
        // true. An empty ISO falls back to the locale country, so a device set to "US" gives
        // false.
        var manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        var userCountry = manager.networkCountryIso
        if (userCountry.isNullOrEmpty()) {
            userCountry = Locale.getDefault().country
        }
        // Contains two-letter ISO country codes, matched against the upper-cased country.
        val EuCountries = listOf("BE", "GR", "LT", "PT","BG", "ES", "LU", "RO","CZ", "FR", "HU", "SI",
                "DK", "HR", "MT", "SK","DE", "IT", "NL", "FI","EE", "CY", "AT", "SE","IE", "LV", "PL",
                "CH", "NO", "IS", "LI")


        if (EuCountries.contains(userCountry!!.toUpperCase())) {
            return true
        }
        return false
    }

}
