/*
 * Checks under Robolectric when the screens load ads, and whether their requests ask for
 * non-personalised ads, as decided by network country and consent status. Helpers set the network
 * country through the TelephonyManager shadow and set consent in ConsentInformation. They then
 * read each ad's stored request back by reflection. A request with AdMob network extras holding
 * npa "1" is non-personalised, and one with no extras is personalised.
 */
package com.ralvitor.flashlight;

import static com.ralvitor.flashlight.Devices.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.ralvitor.flashlight.marcasralib.common.activities.aboutTo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Banners, interstitials and the consent step, through the ad stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Every screen started in a test, so that closeApp can pause, stop and destroy them all.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /**
     * Captured when the test instance is created, so the German locale set by one test does not
     * leak into the next.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void closeApp() {
        for (ActivityController<? extends Activity> controller : controllers) {
            controller.pause().stop().destroy();
        }
        Locale.setDefault(locale);
    }

    private <T extends Activity> T start(Class<T> type) {
        // setup drives the activity through create, start and resume, so its onCreate ad logic has
        // run by the time this returns.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        controllers.add(controller);
        return controller.get();
    }

    private static void inCountry(String iso) {
        shadowOf(context().getSystemService(TelephonyManager.class)).setNetworkCountryIso(iso);
    }

    private static void consent(ConsentStatus status) {
        ConsentInformation.getInstance(context()).setConsentStatus(status);
    }

    /** The request a banner or an interstitial was loaded with, null while none was loaded. */
    private static AdRequest requestOf(Object ad) {
        // Reads a field named adRequest from the ad view or the interstitial.
        return ReflectionHelpers.getField(ad, "adRequest");
    }

    private static AdRequest bannerRequest(MainActivity activity) {
        return requestOf(activity.findViewById(R.id.adView_Main));
    }

    private static Bundle npaExtras(AdRequest request) {
        // Null when the request was built without AdMobAdapter extras.
        return request.getNetworkExtrasBundle(AdMobAdapter.class);
    }

    private static Bundle npaExtras(MainActivity activity) {
        return npaExtras(bannerRequest(activity));
    }

    @Test
    public void consentStatusDecidesTheBannerRequestInListedCountries() {
        // Germany is a listed country, so the stored status alone picks the kind of request.
        inCountry("de");
        consent(ConsentStatus.PERSONALIZED);
        assertNull(npaExtras(start(MainActivity.class)));

        consent(ConsentStatus.NON_PERSONALIZED);
        assertEquals("1", npaExtras(start(MainActivity.class)).getString("npa"));
        // With a stored status of either kind, no consent form is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unknownConsentOpensTheFormWhoseChoiceLoadsTheBanner() {
        inCountry("de");
        MainActivity activity = start(MainActivity.class);
        // With the status unset, the form shows and the banner waits for an answer.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        assertNull(bannerRequest(activity));

        // Item 1 is the non-personalised choice: it loads the banner with npa and saves
        // NON_PERSONALIZED.
        shadowOf(form).clickOnItem(1);
        assertEquals("1", npaExtras(activity).getString("npa"));
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(context()).getConsentStatus());

        // Resetting to UNKNOWN makes the next screen ask again, and item 0 there gives a
        // personalised request.
        consent(ConsentStatus.UNKNOWN);
        BrightDisplayActivity light = start(BrightDisplayActivity.class);
        form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        assertNull(requestOf(light.findViewById(R.id.adView_BrightDisplayActivity)));
        shadowOf(form).clickOnItem(0);
        assertNull(npaExtras(requestOf(light.findViewById(R.id.adView_BrightDisplayActivity))));
    }

    @Test
    public void greeceAndTheLocaleOfADeviceWithoutNetworkCountryAreListed() {
        // The empty country stands for a device with no network country, where the German default
        // locale applies.
        Locale.setDefault(Locale.GERMANY);
        for (String country : new String[]{"gr", ""}) {
            inCountry(country);
            // Consent is unknown, so the main banner waits for the form. The compass banner, the
            // first child of its container, still loads non-personalised.
            assertNull(bannerRequest(start(MainActivity.class)));
            ViewGroup banner = start(CompassActivity.class).findViewById(R.id.adViewContainer_Compass);
            assertEquals("1", npaExtras(requestOf(banner.getChildAt(0))).getString("npa"));
        }
    }

    @Test
    public void unknownConsentGivesTheAboutAndMagnifierAdsNonPersonalisedRequests() {
        // No country or consent is set here, yet both the about banner and the magnifier
        // interstitial request with npa.
        aboutTo about = start(aboutTo.class);
        assertEquals("1", npaExtras(requestOf(about.findViewById(R.id.adView_about))).getString("npa"));
        MagnifierFragmentActivity magnifier = start(MagnifierFragmentActivity.class);
        // The interstitial is read from the activity field mInterstitialAd.
        assertEquals("1", npaExtras(requestOf(ReflectionHelpers.getField(magnifier, "mInterstitialAd"))).getString("npa"));
    }

    @Test
    public void outsideTheListedCountriesTheBannerLoadsWithoutConsentStep() {
        inCountry("us");
        MainActivity activity = start(MainActivity.class);
        assertNotNull(bannerRequest(activity));
        // Outside the list there are no npa extras and no form, so the request is personalised.
        assertNull(npaExtras(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backFromTheScreenLightShowsTheLoadedInterstitial() {
        BrightDisplayActivity activity = start(BrightDisplayActivity.class);
        // The InterstitialAd log tag serves as the sign that the ad was shown: it is empty before
        // back and filled after.
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        activity.onBackPressed();
        assertFalse(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        assertTrue(activity.isFinishing());
    }
}
