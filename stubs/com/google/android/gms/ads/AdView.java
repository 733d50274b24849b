// Stand-in for Google Mobile Ads' AdView (the ads SDK is not served here): it loads nothing from any
// network; loadAd keeps the request and shows a plain placeholder that says it is an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private AdRequest adRequest;
    private AdListener adListener;
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void loadAd(AdRequest request) {
        adRequest = request;
        setText("Ad");
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    /**
     * These do nothing here, while the SDK's AdView pauses, resumes and releases its ad through
     * them.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
