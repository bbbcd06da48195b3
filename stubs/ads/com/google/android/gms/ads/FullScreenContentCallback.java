/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves: only
 * the members that AdsManager calls. Loads answer with an ad on the main thread; nothing is shown.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }
}
