// Stand-in for Google Mobile Ads' InterstitialAd: load hands a stand-in ad, which keeps its request,
// to the callback at once, and show only logs that the ad was shown.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {

    private final String adUnitId;
    private final AdRequest adRequest;

    private InterstitialAd(String adUnitId, AdRequest adRequest) {
        this.adUnitId = adUnitId;
        this.adRequest = adRequest;
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        // The callback runs synchronously here, while the SDK calls back later, once the ad has
        // been fetched.
        callback.onAdLoaded(new InterstitialAd(adUnitId, request));
    }

    public void show(Activity activity) {
        Log.i("InterstitialAd", "shown " + adUnitId + " over " + activity.getClass().getSimpleName());
    }
}
