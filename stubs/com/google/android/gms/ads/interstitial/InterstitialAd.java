// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad, no network.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

/** An interstitial that shows nothing: show() only logs under the tag "InterstitialAd". */
public class InterstitialAd {
    private final String adUnitId;

    InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Hands the callback a loaded stand-in on the main looper, later, as a real load would. */
    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new InterstitialAd(adUnitId)));
    }

    public void show(Activity activity) {
        Log.i("InterstitialAd", "Interstitial stand-in shown for " + adUnitId + " over " + activity.getLocalClassName());
    }
}
