// Stand-in for a Play services ads internal, which no registry serves: only the members that
// com/google/android/gms/ads/{InterstitialAd,AdRequest,g}.java use; the ad service is not rebuilt.
package com.google.android.gms.ads.internal.client;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** An ad request: the values its builder collected. */
public final class e {
    public static final String a = "TEST_DEVICE";
    public final y i;

    public e(a_2 builder) {
        i = new y(Collections.unmodifiableSet(new HashSet<String>(builder.a)));
    }

    public static final class a_2 {
        public final Set<String> a = new HashSet<String>();

        public final void a(String value) {
            a.add(value);
        }
    }
}
