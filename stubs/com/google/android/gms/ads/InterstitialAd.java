// Stand-in for Google's Mobile Ads SDK (see MobileAds): a load finishes at once, and showing the
// ad logs it and closes it straight away.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd
{
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener)
    {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest)
    {
        loaded = true;
        Log.i("Ads", "interstitial " + adUnitId + " loaded");
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public void show()
    {
        loaded = false;
        Log.i("Ads", "interstitial " + adUnitId + " shown");
        // Closes at once; the SDK waits for the user.
        adListener.onAdClosed();
    }
}
