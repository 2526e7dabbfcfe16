// Stand-in for a Play services ads internal, which no registry serves: only the members that
// com/google/android/gms/ads/{InterstitialAd,AdRequest,g}.java use; the ad service is not rebuilt.
package com.google.android.gms.ads.internal.util.client;

import android.util.Log;

/** The ad library log. */
public final class b {
    public static void a(String message, Throwable error) {
        Log.w("Ads", message, error);
    }
}
