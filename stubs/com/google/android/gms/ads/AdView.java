/*
 * Stand-in for Google Mobile Ads (see MobileAds): a banner view that never loads an ad, so it
 * stays empty.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    /** No ad loads, so the listener is never called. */
    public void setAdListener(AdListener adListener) {
    }
}
