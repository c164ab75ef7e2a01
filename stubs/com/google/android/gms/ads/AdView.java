// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad, no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

/** The banner: a plain grey strip that says where an ad would be. */
public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER);
        setText("Ad");
    }

    public void setAdUnitId(String adUnitId) {
        setContentDescription(adUnitId);
    }

    public void setAdSize(AdSize adSize) {
        setMinHeight(Math.round(adSize.heightDp * getResources().getDisplayMetrics().density));
    }

    public void loadAd(AdRequest adRequest) {
        Log.i("AdView", "Banner stand-in: no ad is loaded");
    }
}
