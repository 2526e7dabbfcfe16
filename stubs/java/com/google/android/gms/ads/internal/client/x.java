// Stand-in for a Play services ads internal, which no registry serves: only the members that
// com/google/android/gms/ads/{InterstitialAd,AdRequest,g}.java use; the ad service is not rebuilt.
package com.google.android.gms.ads.internal.client;

/** Hands out the ad service. */
public final class x {
    private static final w service = new w();

    public static w b() {
        return service;
    }
}
