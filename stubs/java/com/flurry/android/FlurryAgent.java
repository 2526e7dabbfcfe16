// Stand-in for Flurry analytics: the served Flurry packages lack these members. It sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void logEvent(String event, Map parameters) {
    }
}
