/*
 * Shows the about screen with a banner ad and a preloaded interstitial, both personalized or not
 * according to the ad-consent status. onCreate applies the status-bar preference and finds the
 * banner view. It then starts two independent asynchronous consent lookups. One feeds loadAds,
 * which loads the banner in mAdView. The other feeds loadAds_Interstitial, which stores a loaded
 * interstitial in mInterstitialAd. onBackPressed shows that interstitial, if one has arrived,
 * before leaving the screen.
 */
package com.ralvitor.flashlight.marcasralib.common.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.preference.PreferenceManager;

import com.ralvitor.flashlight.R;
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

public class aboutTo extends Activity {

    private static final String TAG = "aboutTo";
    private boolean mShowPersonalAds = true;
    private RelativeLayout mBanner;
    private ConsentForm consentForm;
    private AdView mAdView;
    /**
     * Null until an interstitial load succeeds, and reset to null when a load fails.
     */
    private InterstitialAd mInterstitialAd;
    private String SHOW_PERSONAL_ADS_KEY = "show.personal.ads.key";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated layout
        // uses it.
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView; Android throws if window features
        // are requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about);

        //Check if it's to hide or show the device's status/navigation bar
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


        //restore the last activity state
        if (savedInstanceState != null) {
            // Bundle.getBoolean returns false when the key is missing from the saved state.
            mShowPersonalAds = savedInstanceState.getBoolean(SHOW_PERSONAL_ADS_KEY);
        }

        // mAdView must be assigned before checkAdConsent runs, because the consent callback calls
        // loadAds, which uses it.
        mAdView = findViewById(R.id.adView_about);

        // The two consent requests are made separately, one for the banner and one for the
        // interstitial, and each callback loads only its own ad.
        checkAdConsent();
        checkAdConsent_Interstitial();


    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {

        try {
            // When no interstitial has loaded, mInterstitialAd is null and the call throws; the
            // empty catch absorbs that, so super.onBackPressed still runs.
            mInterstitialAd.show(aboutTo.this);
        } catch (Exception exception) {
        }
        super.onBackPressed();
    }

    private void checkAdConsent() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(aboutTo.this);
        // The banner's consent lookup uses this literal publisher id, while the interstitial
        // lookup reads its id from a string resource.
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {

            @Override

            public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                // Only one of these checks matches, since ConsentStatus has just PERSONALIZED,
                // NON_PERSONALIZED and UNKNOWN.
                if (consentStatus == ConsentStatus.PERSONALIZED) {
                    loadAds(true);
                }

                if (consentStatus == ConsentStatus.NON_PERSONALIZED) {

                    //For NON-personalized Ads
                    loadAds(false);
                }

                if (consentStatus == ConsentStatus.UNKNOWN) {
                    // With UNKNOWN consent, the banner loads non-personalized.
                    loadAds(false);
                }
                Log.d(TAG, "onConsentInfoUpdated, Consent Status = " + consentStatus.name());
            }

            // On failure the banner is never loaded and mAdView stays empty.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
    }

    /**
     * The Boolean is unboxed on assignment to mShowPersonalAds, so a null argument would throw;
     * all callers pass literals.
     */
    private void loadAds(Boolean isShowPersonalizedAds) {

        // Records the chosen mode in mShowPersonalAds, which the branch below reads.
        mShowPersonalAds = isShowPersonalizedAds;
        // Set up the ad request based on the consent status.
        if (mShowPersonalAds) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            Bundle extras = new Bundle();
            // The AdMob "npa" extra set to "1" requests non-personalized ads for the banner.
            extras.putString("npa", "1");
            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
            mAdView.loadAd(adRequest);
        }

    }

    private void checkAdConsent_Interstitial() {

        ConsentInformation consentInformation = ConsentInformation.getInstance(aboutTo.this);
        // Unlike the banner lookup, the publisher id here comes from the admob_publisher_id string
        // resource.
        String[] publisherIds = {getResources().getString(R.string.admob_publisher_id)};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {

            @Override

            public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                if (consentStatus == ConsentStatus.PERSONALIZED) {
                    loadAds_Interstitial(true);
                }

                if (consentStatus == ConsentStatus.NON_PERSONALIZED) {

                    //For NON-personalized Ads
                    loadAds_Interstitial(false);
                }

                // UNKNOWN consent is handled like NON_PERSONALIZED, so the interstitial is
                // requested non-personalized.
                if (consentStatus == ConsentStatus.UNKNOWN) {
                    loadAds_Interstitial(false);
                }
                Log.d(TAG, "onConsentInfoUpdated, Consent Status = " + consentStatus.name());
            }

            // If this fails, no interstitial is requested and mInterstitialAd stays null.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
    }

    private void loadAds_Interstitial(Boolean isShowPersonalizedAds) {
        if (isShowPersonalizedAds) {

            AdRequest adRequest = new AdRequest.Builder().build();
            // The ad unit id comes from the fullSCreen string resource, and the load finishes
            // asynchronously in the callback.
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
                    // Clearing the field makes onBackPressed skip showing rather than reuse an
                    // older ad.
                    mInterstitialAd = null;
                }
            });


        } else {
            Bundle extras = new Bundle();
            // The "npa" extra set to "1" marks this interstitial request as non-personalized.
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
