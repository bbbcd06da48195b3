/*
 * Holds at most one loaded interstitial ad and one loaded rewarded ad, and decides when to load or
 * show them. A rewarded load reports its outcome as a "REWARD_LOADED" or "REWARD_FAILED" broadcast
 * on the given context. The earned flag is reset on every load and set by the show listener, so
 * callers load, wait for the broadcast, show, then poll rewardEarned. Interstitials are paced by
 * checkTime, which compares wall-clock timestamps against a show interval and a one-minute load
 * throttle.
 */
package miralor.wallhaven;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdsManager {

    private InterstitialAd mInterstitialAd;
    private RewardedAd mRewardedAd;

    /**
     * Both timestamps start when the manager is created, so the first interstitial can be loaded
     * only after one minute and shown only after the interval has passed.
     */
    private long adShowTime = System.currentTimeMillis();
    private long adLoadTime = System.currentTimeMillis();
    /**
     * Minimum gap in milliseconds between interstitial shows; 120000 ms is two minutes.
     */
    private long timeDifference = 120000;

     private boolean REWARD_EARNED = false;

    public boolean rewardEarned(){
        return REWARD_EARNED;
    }

    public void loadRewarded(Context context, Activity activity) {

        // Reset before each load so a reward earned from an earlier ad does not count for the next
        // one.
        REWARD_EARNED = false;
        AdRequest adRequest = new AdRequest.Builder().build();

        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
            }
        };

        RewardedAd.load(context, "REWARDED_AD_UNIT_ID",
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);

                        Intent intent = new Intent("REWARD_FAILED");
                        context.sendBroadcast(intent);

                    }

                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        // Replaces any previously held rewarded ad; the attached dismiss callback
                        // only runs the default behaviour.
                        mRewardedAd = rewardedAd;
                        mRewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
                        Intent intent = new Intent("REWARD_LOADED");
                        context.sendBroadcast(intent);
                    }
                });
    }

    /**
     * Does nothing until a rewarded ad has loaded; the broadcasts from loadRewarded tell the
     * caller when that has happened.
     */
    public void showRewardedAd(Context context, Activity activity){

        if (mRewardedAd != null) {

            OnUserEarnedRewardListener onUserEarnedRewardListener = new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Runs from the ad's reward callback, which can fire after show() has
                    // returned, so rewardEarned() may still read false straight after showing.
                    REWARD_EARNED = true;
                }
            };
             mRewardedAd.show(activity, onUserEarnedRewardListener);
        }
    }

    // Shows a ready interstitial once the interval has passed; otherwise loads one, at most once a minute.
    public void checkTime(Context context, Activity activity){

        // Example: last show at t=0 and a call at t=130000 gives 130000 > 120000, so this branch
        // runs.
        if (System.currentTimeMillis() - adShowTime > timeDifference){

            if (mInterstitialAd != null){

                showInterstitial(activity);
                // The show time moves only when an ad is actually shown, so once a load finishes,
                // the next call shows it at once.
                adShowTime = System.currentTimeMillis();

            } else {

                // Limits requests to one per 60000 ms while no ad is ready, so repeated screen
                // openings do not each start a load.
                if (System.currentTimeMillis() - adLoadTime > 60000){

                    loadInterstitial(context);
                    adLoadTime = System.currentTimeMillis();
                }
            }
        }
    }

    public void loadInterstitial(Context context){

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(context,"INTERSTITIAL_AD_UNIT_ID",adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // Kept for a later checkTime call; a failed load leaves the field null, so
                // checkTime tries again after the throttle.
                mInterstitialAd = interstitialAd;
            }
        });
    }

    public void showInterstitial(Activity activity){

        if (mInterstitialAd != null) {
            mInterstitialAd.show(activity);

            // Cleared once shown because an interstitial is shown a single time; the next one has
            // to be loaded through checkTime.
            mInterstitialAd = null;

        }
    }
}
