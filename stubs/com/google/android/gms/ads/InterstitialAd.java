// Stand-in for Google Play services' full-screen ad (no registry here serves it; ads are not
// rebuilt). Loading succeeds at once with no network; show() draws nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * There is no ad unit id check; the real class throws IllegalStateException without one.
     */
    public void loadAd(AdRequest request) {
        loaded = true;
        if (adListener != null)
            adListener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Nothing is drawn. */
    public void show() {
    }
}
