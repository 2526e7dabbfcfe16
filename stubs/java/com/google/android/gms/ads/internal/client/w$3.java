// Stand-in for a Play services ads internal, which no registry serves: only the members that
// com/google/android/gms/ads/{InterstitialAd,AdRequest,g}.java use; the ad service is not rebuilt.
package com.google.android.gms.ads.internal.client;

import android.content.Context;

/** What the service needs to make a remote ad. */
public final class w$3 {
    final w a;
    final String b;

    public w$3(w service, Context context, AdSizeParcel size, String adUnitId, com.google.android.gms.ads.g holder) {
        a = service;
        b = adUnitId;
    }
}
