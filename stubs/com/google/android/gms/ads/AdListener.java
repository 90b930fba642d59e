// Stand-in for Google Play services' ad listener (no registry here serves it; ads are not rebuilt).
package com.google.android.gms.ads;

/**
 * Only onAdLoaded here; the real listener also has onAdClosed and failure callbacks.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
