// Stand-in for Google Play services' ad request (no registry here serves it; ads are not rebuilt).
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    /**
     * The real builder has setters such as addKeyword; this one only builds an empty request.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
