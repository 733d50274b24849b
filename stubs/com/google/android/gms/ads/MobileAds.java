// Stand-in for Google Mobile Ads' MobileAds: there is nothing to start, so initialize reports at once.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public interface OnInitializationCompleteListener {
        /**
         * The SDK's callback also receives an InitializationStatus.
         */
        void onInitializationComplete();
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete();
    }
}
