// Stand-in for the Consent SDK's ConsentForm: it fetches no page; show() offers the enabled options in
// a plain dialog, keeps the option picked and hands it to onConsentFormClosed.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {

    private final Context context;
    private final ConsentFormListener listener;
    private final List<ConsentStatus> options;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        options = builder.options;
    }

    public void load() {
        listener.onConsentFormLoaded();
    }

    public void show() {
        listener.onConsentFormOpened();
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = options.get(i) == ConsentStatus.PERSONALIZED ? "Personalised ads" : "Non-personalised ads";
        }
        new AlertDialog.Builder(context)
                .setTitle("Ads")
                .setCancelable(false)
                .setItems(labels, (dialog, which) -> {
                    ConsentStatus status = options.get(which);
                    ConsentInformation.getInstance(context).setConsentStatus(status);
                    // userPrefersAdFree is always false here, since this form can offer no ad-free
                    // option.
                    listener.onConsentFormClosed(status, false);
                })
                .show();
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;
        private final List<ConsentStatus> options = new ArrayList<>();

        /**
         * privacyUrl is ignored, while the SDK's form links to that page.
         */
        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            options.add(ConsentStatus.PERSONALIZED);
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            options.add(ConsentStatus.NON_PERSONALIZED);
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
