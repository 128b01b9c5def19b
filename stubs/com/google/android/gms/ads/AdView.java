// Stand-in for Google's Mobile Ads SDK (see MobileAds): the banner is a plain box that logs each
// load it is asked for.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View
{
    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest)
    {
        // Only logs; the SDK fetches an ad.
        Log.i("Ads", "banner loaded");
    }
}
