// Stand-in for a Play services ads internal, which no registry serves: only the members that
// com/google/android/gms/ads/{InterstitialAd,AdRequest,g}.java use; the ad service is not rebuilt.
package com.google.android.gms.ads.internal.client;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.b.nv;
import com.google.android.gms.b.sd;
import com.google.android.gms.b.sh;

/** The ad service, answered plainly: it takes every request and counts the shows asked of it. */
public final class w {
    public String adUnitId;
    public t loaded;
    public int shows;

    public static w a(Context context, boolean banner, w$3 creation) {
        creation.a.adUnitId = creation.b;
        return creation.a;
    }

    public final void a(o listener) throws RemoteException {
    }

    public final void a(n listener) throws RemoteException {
    }

    public final void a(v listener) throws RemoteException {
    }

    public final void a(sd listener) throws RemoteException {
    }

    public final void a(sh listener, String publisher) throws RemoteException {
    }

    public final void a(nv listener) throws RemoteException {
    }

    public final void a(y values) throws RemoteException {
    }

    public final void a(com.google.android.gms.ads.internal.reward.client.g listener) throws RemoteException {
    }

    public final boolean a(t request) throws RemoteException {
        loaded = request;
        return true;
    }

    public final void f() throws RemoteException {
        shows++;
    }
}
