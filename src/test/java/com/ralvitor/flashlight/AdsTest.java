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

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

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

/** Banners, interstitials and the consent step, through the ad stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    @After
    public void closeApp() {
        for (ActivityController<? extends Activity> controller : controllers) {
            controller.pause().stop().destroy();
        }
    }

    private <T extends Activity> T start(Class<T> type) {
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

    /** The request the main screen's banner was loaded with, null while none was loaded. */
    private static AdRequest bannerRequest(MainActivity activity) {
        return ReflectionHelpers.getField(activity.findViewById(R.id.adView_Main), "adRequest");
    }

    private static Bundle npaExtras(MainActivity activity) {
        return bannerRequest(activity).getNetworkExtrasBundle(AdMobAdapter.class);
    }

    @Test
    public void consentStatusDecidesTheBannerRequestInListedCountries() {
        inCountry("de");
        consent(ConsentStatus.PERSONALIZED);
        assertNull(npaExtras(start(MainActivity.class)));

        consent(ConsentStatus.NON_PERSONALIZED);
        assertEquals("1", npaExtras(start(MainActivity.class)).getString("npa"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unknownConsentOpensTheFormWhoseChoiceLoadsTheBanner() {
        inCountry("de");
        MainActivity activity = start(MainActivity.class);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        assertNull(bannerRequest(activity));

        shadowOf(form).clickOnItem(1);
        assertEquals("1", npaExtras(activity).getString("npa"));
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(context()).getConsentStatus());
    }

    @Test
    public void outsideTheListedCountriesTheBannerLoadsWithoutConsentStep() {
        inCountry("us");
        MainActivity activity = start(MainActivity.class);
        assertNotNull(bannerRequest(activity));
        assertNull(npaExtras(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backFromTheScreenLightShowsTheLoadedInterstitial() {
        BrightDisplayActivity activity = start(BrightDisplayActivity.class);
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        activity.onBackPressed();
        assertFalse(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        assertTrue(activity.isFinishing());
    }
}
