// Stand-in for a Play services ads internal, which no registry serves: only the members that
// com/google/android/gms/ads/{InterstitialAd,AdRequest,g}.java use; the ad service is not rebuilt.
package com.google.android.gms.ads.internal.client;

import java.util.Set;

/** The values of a request, as the client keeps them. */
public final class y {
    public final Set<String> a;

    public y(Set<String> values) {
        a = values;
    }
}
