// Stand-in for a Play services ads internal, which no registry serves: only the members that
// com/google/android/gms/ads/{InterstitialAd,AdRequest,g}.java use; the ad service is not rebuilt.
package com.google.android.gms.ads.internal.client;

import android.content.Context;

/** The interstitial client: its unit id, listener slots and the remote ad. */
public final class g {
    public final com.google.android.gms.ads.g a = new com.google.android.gms.ads.g();
    public final Context b;
    public Object c;
    public Object d;
    public w e;
    public String f;
    public String g;
    public Object h;
    public Object i;
    public Object j;
    public Object k;
    public com.google.android.gms.ads.g l;
    public Object m;
    public boolean n;

    public g(Context context) {
        b = context;
    }

    /** Notes a call that wants the ad unit id while none is set. */
    public final void a(String method) {
        if (f == null) {
            com.google.android.gms.ads.internal.util.client.b.a("The ad unit ID is not set before " + method + ".", null);
        }
    }
}
