// Stand-in for Google's Mobile Ads SDK (see MobileAds): told when an interstitial closes.
package com.google.android.gms.ads;

public abstract class AdListener
{
    public void onAdClosed() {}
}
