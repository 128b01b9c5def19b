// Stand-in for Google's Mobile Ads SDK (see MobileAds): the status of a finished initialisation.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {}
