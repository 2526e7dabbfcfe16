/*
 * Wraps a client object g that holds the ad unit ID, the listeners and a remote interface e that
 * is created lazily; the public methods read and change that shared object. setAdUnitId has to
 * come before loadAd. loadAd builds e on its first call, attaches the configured listeners and
 * then sends the request, and show acts through the same e. A remote failure in loadAd or show is
 * logged and swallowed, not thrown to the caller.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.AdSizeParcel;
import com.google.android.gms.ads.internal.client.e;
import com.google.android.gms.ads.internal.client.n;
import com.google.android.gms.ads.internal.client.o;
import com.google.android.gms.ads.internal.client.t;
import com.google.android.gms.ads.internal.client.v;
import com.google.android.gms.ads.internal.client.w;
import com.google.android.gms.ads.internal.client.w$3;
import com.google.android.gms.ads.internal.client.x;
import com.google.android.gms.ads.internal.util.client.b;
import com.google.android.gms.b.nv;
import com.google.android.gms.b.sd;
import com.google.android.gms.b.sh;

public final class InterstitialAd
{
    public final com.google.android.gms.ads.internal.client.g a;

    /**
     * Constructs an interstitial ad for the given context.
     */
    public InterstitialAd(final Context context) {
        super();
        this.a = new com.google.android.gms.ads.internal.client.g(context);
    }

    /**
     * Set the ad unit ID for the
     * interstitial ad.
     */
    public final void setAdUnitId(final String adUnitId) {
        final com.google.android.gms.ads.internal.client.g client = this.a;
        // Any non-null ID blocks later calls, even an identical one, while passing null leaves f
        // null, so an ID can still be set afterwards.
        if (client.f != null) {
            throw new IllegalStateException("The ad unit ID can only be set once on InterstitialAd.");
        }
        client.f = adUnitId;
    }

    /**
     * Loads a new interstitial ad with the given request.
     */
    public final void loadAd(final AdRequest adRequest) {
        final com.google.android.gms.ads.internal.client.g client = this.a;
        final e client2 = adRequest.b;
        try {
            // e is built only once, so later loads reuse it and skip the listener wiring below,
            // and listeners set on the client afterwards are not attached by this method.
            if (client.e == null) {
                if (client.f == null) {
                    client.a("loadAd");
                }
                final AdSizeParcel adSize;
                if (client.n) {
                    adSize = AdSizeParcel.b();
                }
                else {
                    adSize = new AdSizeParcel();
                }
                final w b2 = x.b();
                final Context b3 = client.b;
                client.e = w.a(b3, false, new w$3(b2, b3, adSize, client.f, client.a));
                // Each optional field is attached only when it is non-null; a null field is
                // skipped, not cleared on e.
                if (client.c != null) {
                    client.e.a(new o(client.c));
                }
                if (client.d != null) {
                    client.e.a(new n(client.d));
                }
                if (client.h != null) {
                    client.e.a(new v(client.h));
                }
                if (client.j != null) {
                    client.e.a(new sd(client.j));
                }
                if (client.i != null) {
                    // Unlike the other registrations, this one also passes client.g alongside the
                    // wrapped listener.
                    client.e.a(new sh(client.i), client.g);
                }
                if (client.k != null) {
                    client.e.a(new nv(client.k));
                }
                if (client.l != null) {
                    client.e.a(client.l.a);
                }
                if (client.m != null) {
                    client.e.a(new com.google.android.gms.ads.internal.reward.client.g(client.m));
                }
            }
            // client2.i is copied into client.a.a only when the remote call returns true; a false
            // result leaves it unchanged.
            if (client.e.a(t.a(client.b, client2))) {
                client.a.a = client2.i;
            }
        }
        catch (RemoteException ex) {
            // A RemoteException at any step, including while wiring listeners, stops the rest of
            // the load and is only logged.
            b.a("Failed to load ad.", ex);
        }
    }

    /**
     * Displays the interstitial ad.
     */
    public final void show() {
        final com.google.android.gms.ads.internal.client.g client = this.a;
        try {
            // client.a is called with the operation name before e is used, just as loadAd does
            // when no ad unit ID is set.
            client.a("show");
            client.e.f();
        }
        catch (RemoteException ex) {
            b.a("Failed to show interstitial.", ex);
        }
    }

}
