// Stand-in for a Play services ads internal, which no registry serves: only the members that
// com/google/android/gms/ads/{InterstitialAd,AdRequest,g}.java use; the ad service is not rebuilt.
package com.google.android.gms.ads.internal.client;

import android.content.Context;

/** A request as it is handed to the service. */
public final class t {
    public final e a;

    private t(e request) {
        a = request;
    }

    public static t a(Context context, e request) {
        return new t(request);
    }
}
