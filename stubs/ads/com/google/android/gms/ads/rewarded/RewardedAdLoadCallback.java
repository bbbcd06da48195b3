/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves: only
 * the members that AdsManager calls. Loads answer with an ad on the main thread; nothing is shown.
 */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {

    public void onAdLoaded(RewardedAd rewardedAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
