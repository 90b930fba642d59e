// Stand-in for Google Play services' analytics tracker (no registry here serves it; analytics is
// not rebuilt). It holds nothing and sends nothing.
package com.google.android.gms.analytics;

/**
 * Lacks the real Tracker's send and set methods.
 */
public class Tracker {
}
