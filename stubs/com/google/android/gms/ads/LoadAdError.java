// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad, no network.
package com.google.android.gms.ads;

/** The stand-in never fails a load, so nothing makes one of these. */
public class LoadAdError {
}
