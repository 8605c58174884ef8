// Stand-in for Google Mobile Ads' MobileAds (no registry serves the SDK here): does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }

    public static void setAppVolume(float volume) {
    }
}
