/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads): an ad service is not rebuilt here.
 * Nothing is initialised and no ad ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
