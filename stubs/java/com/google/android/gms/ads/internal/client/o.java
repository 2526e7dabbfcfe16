// Stand-in for a Play services ads internal, which no registry serves: only the members that
// com/google/android/gms/ads/{InterstitialAd,AdRequest,g}.java use; the ad service is not rebuilt.
package com.google.android.gms.ads.internal.client;

/** Wraps a listener for the service. */
public final class o {
    public final Object a;

    public o(Object listener) {
        a = listener;
    }
}
