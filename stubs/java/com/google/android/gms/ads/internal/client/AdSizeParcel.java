// Stand-in for a Play services ads internal, which no registry serves: only the members that
// com/google/android/gms/ads/{InterstitialAd,AdRequest,g}.java use; the ad service is not rebuilt.
package com.google.android.gms.ads.internal.client;

/** The size of an ad; b() gives the full-screen size. */
public final class AdSizeParcel {
    public final boolean fullScreen;

    public AdSizeParcel() {
        this(false);
    }

    private AdSizeParcel(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public static AdSizeParcel b() {
        return new AdSizeParcel(true);
    }
}
