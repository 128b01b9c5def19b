// Stand-in for Google's Mobile Ads SDK, which no registry reachable here serves: it shows no ads
// and only lets the game run. Initialising finishes at once.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds
{
    public static void initialize(Context context, OnInitializationCompleteListener listener)
    {
        // Synchronous; the SDK completes asynchronously.
        listener.onInitializationComplete(new InitializationStatus() {});
    }
}
