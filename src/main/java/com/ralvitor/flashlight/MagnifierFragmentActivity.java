/*
 * Hosts the magnifier fragment, applies the saved status-bar preference to the window, and loads a
 * full-screen interstitial ad whose personalization follows the user's ad-consent status. onCreate
 * installs the fragment through replaceFragment, then starts an asynchronous consent lookup. Its
 * callback calls loadAds_Interstitial, whose load callback stores the ad in mInterstitialAd.
 * onBackPressed later reads that field, so an ad is shown only if a load finished before the user
 * pressed back. mInterstitialAd is the one piece of state these callbacks and the back handler
 * share.
 */
package com.ralvitor.flashlight;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.marcasralib.systemUI.SystemUIVisibility;

public class MagnifierFragmentActivity extends AppCompatActivity
        implements View.OnClickListener {

    private static final String TAG = "Magnifier";
    /**
     * Starts true and is overwritten from the saved bundle on recreation.
     */
    private boolean mShowPersonalAds = true;
    private ConsentForm consentForm;
    private AdView mAdView;
    /**
     * Stays null until an interstitial load succeeds, and is reset to null when a load fails.
     */
    private InterstitialAd mInterstitialAd;
    private String SHOW_PERSONAL_ADS_KEY = "show.personal.ads.key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_magnifier);

        // A new fragment is built on every onCreate, including after a configuration change.
        MagnifierFragment magnifier_fragment = new MagnifierFragment();
        // replace removes whatever fragment sits in the frame, including one the fragment manager
        // restored after recreation, so only this new instance remains.
        replaceFragment(magnifier_fragment);

        //restore the last activity state
        if (savedInstanceState != null) {
            // Bundle.getBoolean returns false when the key is absent from the saved state.
            mShowPersonalAds = savedInstanceState.getBoolean(SHOW_PERSONAL_ADS_KEY);
        }

        // Returns at once; the ad load starts later from the consent callback.
        checkAdConsent_Interstitial();


    }


    /**
     * Besides swapping the fragment, this also applies the status-bar preference, so each call
     * re-reads that setting.
     */
    private void replaceFragment(Fragment fragment) {
        // commit only schedules the transaction; the fragment is attached on a later pass of the
        // main thread.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.magnifier_frame_layout, fragment)
                .commit();
        //personal preferences: Hide or shows Status and Navigation bars
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so the status bar is hidden until the user turns the preference off.
        boolean hideStatusBarPref =
                prefs.getBoolean("check_box_preference_hide_statusbar", true);

        SystemUIVisibility _systemUIvisibility = new SystemUIVisibility(getWindow());

        if (hideStatusBarPref) {
            _systemUIvisibility.hideStatusBar();
        } else {
            _systemUIvisibility.showStatusBar();
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        try {
            // If no ad has loaded, mInterstitialAd is null and the call throws; the empty catch
            // absorbs that and the back press proceeds as normal.
            mInterstitialAd.show(MagnifierFragmentActivity.this);
        } catch (Exception exception) {
        }
    }


    private void checkAdConsent_Interstitial() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(MagnifierFragmentActivity.this);
        // The consent update is requested for this single publisher id.
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {

            @Override

            public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                // Exactly one of these three checks matches, because ConsentStatus has only
                // PERSONALIZED, NON_PERSONALIZED and UNKNOWN.
                if (consentStatus == ConsentStatus.PERSONALIZED) {
                    loadAds_Interstitial(true);
                }

                if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                    //For NON-personalized Ads
                    loadAds_Interstitial(false);
                }

                if (consentStatus == ConsentStatus.UNKNOWN) {
                    // UNKNOWN is treated here the same as NON_PERSONALIZED.
                    loadAds_Interstitial(false);
                }
                // The log line runs right after the load is started, before any ad result arrives.
                Log.d(TAG, "onConsentInfoUpdated, Consent Status = " + consentStatus.name());
            }

            // On failure no load is started, so mInterstitialAd stays null and back presses show
            // nothing.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
    }

    /**
     * The Boolean is auto-unboxed by the if, so a null argument would throw; both callers pass
     * literals.
     */
    private void loadAds_Interstitial(Boolean isShowPersonalizedAds) {
        if (isShowPersonalizedAds) {

            AdRequest adRequest = new AdRequest.Builder().build();
            // The ad unit id comes from the fullSCreen string resource, and the result arrives
            // asynchronously in the callback below.
            InterstitialAd.load(this, getResources().getString(R.string.fullSCreen), adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    // The mInterstitialAd reference will be null until an ad is loaded.
                    mInterstitialAd = interstitialAd;
                    Log.i("AllInOneCompress", "onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Handle the error
                    Log.i("AllInOneCompress", loadAdError.getMessage());
                    // Clearing the field keeps onBackPressed from showing an ad left over from an
                    // earlier load.
                    mInterstitialAd = null;
                }
            });


        } else {
            Bundle extras = new Bundle();
            // The AdMob "npa" extra set to "1" asks for non-personalized ads, matching the consent
            // result.
            extras.putString("npa", "1");

            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            InterstitialAd.load(this, getResources().getString(R.string.fullSCreen), adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    // The mInterstitialAd reference will be null until an ad is loaded.
                    mInterstitialAd = interstitialAd;
                    Log.i("AllInOneCompress", "onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Handle the error
                    Log.i("AllInOneCompress", loadAdError.getMessage());
                    mInterstitialAd = null;
                }
            });
        }

    }


}
