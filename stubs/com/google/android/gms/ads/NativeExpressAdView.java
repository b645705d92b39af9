/*
 * Stand-in for Google Mobile Ads (see MobileAds): a native ad view that never loads an ad, so the
 * app keeps it hidden.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class NativeExpressAdView extends AdView {

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
