/*
 * Shows a full-screen compass alongside a banner ad and an interstitial ad. onCreate builds a
 * Compass from the device sensors and hands it the arrow image and the degree text view; onResume
 * and onPause start and stop it. Ad loading goes through checkAdConsent. For countries in the
 * isEuUser list it waits for an asynchronous consent answer before calling loadAds, and for all
 * other countries it calls loadAds at once. loadAds builds one AdRequest, personalized or not,
 * uses it for both the adaptive banner and the interstitial, and stores the loaded interstitial
 * for onBackPressed to show.
 */
package com.ralvitor.flashlight

import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.ralvitor.flashlight.marcasralib.flashlight.helpers.Compass
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import java.util.Locale

class CompassActivity : AppCompatActivity() {

    companion object {
        private val TAG = "CompassActivity"
    }

    private lateinit var adContainerView: FrameLayout
    /**
     * Null when the Compass constructor threw because a sensor is missing; every use goes through
     * a safe call, so the screen still opens without a compass.
     */
    private var compass: Compass? = null
    private lateinit var mAdView: AdView
    /**
     * Stays null until InterstitialAd.load reports success, and is set back to null when a load
     * fails.
     */
    private var mInterstitialAd: InterstitialAd? = null

    /**
     * Holds the last personalization choice passed to loadAds; it is written to the saved state
     * under SHOW_PERSONAL_ADS_KEY.
     */
    private var mShowPersonalAds = true
    private val SHOW_PERSONAL_ADS_KEY = "show.personal.ads.key"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_compass)

        //Full SCreen
        val decorView = window.decorView
        // Only the fullscreen flag is set, which hides the status bar for this window.
        val uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
        decorView.systemUiVisibility = uiOptions

        // Compass throws during construction when either sensor is absent. The exception is caught
        // here so the activity still opens, showing a toast instead of a working compass.
        try {
            compass = Compass(this)
        }catch (e: Exception){
            e.printStackTrace()
            Toast.makeText(this, "Either accelerometer or magnetic sensor not found", Toast.LENGTH_LONG).show()
        }
        // If construction failed these safe calls do nothing; with a Compass, the arrow and the
        // degree text are updated on each successful sensor reading.
        compass?.arrowView = findViewById<ImageView>(R.id.main_image_hands)
        compass?.mDegreeTextView = findViewById<TextView>(R.id.textView_degrees)

        // Restores the choice saved by onSaveInstanceState; loadAds overwrites it again whenever
        // it runs.
        savedInstanceState?.let {
            mShowPersonalAds = it.getBoolean(SHOW_PERSONAL_ADS_KEY)
        }

        // Google Banner Ad
        adContainerView = findViewById(R.id.adViewContainer_Compass)
        // The AdView is created in code; its size is set in loadAds just before loadAd is called.
        mAdView = AdView(this)
        adContainerView.addView(mAdView)
        mAdView.adUnitId = "ca-app-pub-3940256099942544/6300978111"
        checkAdConsent()

    }

    override fun onResume() {
        super.onResume()
        // Sensor listening follows the resumed state: it registers here and unregisters in
        // onPause, so no readings arrive while the activity is paused.
        compass?.start()
    }

    override fun onPause() {
        super.onPause()
        compass?.stop()
    }

    override fun onBackPressed() {
        try {
            // The !! throws while no interstitial has loaded. The empty catch absorbs that, so the
            // back navigation below still runs.
            mInterstitialAd!!.show(this)
        }catch (e: Exception){
        }
        super.onBackPressed()
    }

    private fun checkAdConsent() {
        // Countries in the isEuUser list wait for a consent answer; all others get personalized
        // ads immediately.
        if(isEuUser(this)){
            val consentInfo = ConsentInformation.getInstance(this)
            // The update is asynchronous. Ads are loaded only from the success callback, so if the
            // update fails, no banner or interstitial is requested for this screen.
            consentInfo.requestConsentInfoUpdate(
                arrayOf("pub-XXXXXXXXXXXXXXXX"), object : ConsentInfoUpdateListener{
                    override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                        when (consentStatus) {
                            ConsentStatus.PERSONALIZED -> {
                                loadAds(showPersonalAds = true)
                            }
                            ConsentStatus.NON_PERSONALIZED -> {
                                loadAds(showPersonalAds = false)
                            }
                            // An unknown status is handled like a refusal and gets
                            // non-personalized ads.
                            ConsentStatus.UNKNOWN -> {
                                loadAds(showPersonalAds = false)

                            }
                        }
                        Log.d(TAG, "onConsentInfoUpdated, Consent Status = ${consentStatus.name}")
                    }

                    override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                        Log.d(TAG, "onFailedToUpdateConsentInfo - $errorDescription")

                    }

                })
        }
        else {
            loadAds(showPersonalAds = true)
        }
    }

    /**
     * Converts the available width from pixels to dp for the adaptive banner. The container still
     * has width 0 during onCreate, so the screen width is used. Example: a 1080 px screen at
     * density 2.75 gives 1080 / 2.75 = 392.7, which is truncated to 392 dp.
     */
    private fun getAdSize(): AdSize? {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        var adWidthPixels = adContainerView.width.toFloat()

        // If the ad hasn't been laid out, default to the full screen width
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private fun loadAds(showPersonalAds: Boolean){
        mShowPersonalAds = showPersonalAds

        // One request serves both the banner and the interstitial, so both follow the same
        // personalization choice.
        val adRequest: AdRequest = if(showPersonalAds){
            AdRequest.Builder().build()
        }else{
            // Non-personalized requests carry the bundle from getNonPersonalizedAdsBundle as AdMob
            // network extras.
            AdRequest.Builder().addNetworkExtrasBundle(
                AdMobAdapter::class.java, getNonPersonalizedAdsBundle()).build()
        }
        mAdView.adListener = object : AdListener(){
            override fun onAdClosed() {
                Log.d(TAG, "onAdClosed Banner Ad")
            }

            override fun onAdFailedToLoad(p0: LoadAdError) {
                super.onAdFailedToLoad(p0)
                Log.d(TAG, "onAdFailedToLoad Banner Ad")

            }

        }
        val adSize = getAdSize()
        adSize?.let { mAdView.setAdSize(it) }
        mAdView.loadAd(adRequest)

        //Load Ads Full Screen
        InterstitialAd.load(
            this,
            resources.getString(R.string.fullSCreen),
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // The mInterstitialAd reference will be null until
                    // an ad is loaded.
                    mInterstitialAd = ad
                    Log.i(TAG, "onAdLoaded")
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Handle the error
                    Log.i(TAG, adError.message)
                    // With the reference cleared, the next back press falls through to the catch
                    // in onBackPressed.
                    mInterstitialAd = null

                }
            })

    }
    private fun getNonPersonalizedAdsBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString("npa", "1")
        return bundle
    }

    /**
     * Saves mShowPersonalAds so that onCreate can restore it after the activity is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(SHOW_PERSONAL_ADS_KEY, mShowPersonalAds)
    }

    /**
     * Matches a two-letter country code against the list as written. The network country is tried
     * first and the default locale is used when it is null or empty. The result is upper-cased
     * because the list is upper case.
     */
    fun isEuUser(context: Context): Boolean {
        val euCountries = listOf<String>("BE", "GR", "LT", "PT", "BG", "ES",
            "LU", "RO", "CZ", "FR", "HU", "SI", "DK", "HR", "MT", "SK",
            "DE", "IT", "NL", "FI", "EE", "CY", "AT", "SE", "IE", "LV",
            "PL", "CH", "NO", "IS", "LI")
        val telephonyManager = context.getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        val networkCountryIso: String? = telephonyManager.networkCountryIso
        // Example: if the network country is empty and the default locale is fr_FR, the code gives
        // "FR", which is in the list.
        val countryCode: String? = if(!networkCountryIso.isNullOrEmpty()) networkCountryIso else Locale.getDefault().country
        return euCountries.contains(countryCode!!.uppercase())

        }
}
