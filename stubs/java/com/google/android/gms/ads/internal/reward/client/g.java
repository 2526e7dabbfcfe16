// Stand-in for a Play services ads internal, which no registry serves: only the members that
// com/google/android/gms/ads/{InterstitialAd,AdRequest,g}.java use; the ad service is not rebuilt.
package com.google.android.gms.ads.internal.reward.client;

/** Wraps a reward listener for the service. */
public final class g {
    public final Object a;

    public g(Object listener) {
        a = listener;
    }
}
