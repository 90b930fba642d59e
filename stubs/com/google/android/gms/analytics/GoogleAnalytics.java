// Stand-in for Google Play services' analytics entry point (no registry here serves it; analytics
// is not rebuilt). Trackers are created and kept locally; nothing is sent.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /**
     * The configuration resource is ignored, whereas the real method reads tracker settings from
     * that XML.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    /** Nothing is sent. */
    public void reportActivityStart(Activity activity) {
    }
}
