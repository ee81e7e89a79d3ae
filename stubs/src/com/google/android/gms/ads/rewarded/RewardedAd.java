// Stand-in for com.google.android.gms.ads.rewarded.RewardedAd (AdMob, decided stand-in): an ad
// that loads at once (reported on the main thread) and, when shown, opens, pays its reward of one
// unit and closes. Like the real ad it can be shown once per load.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;

public class RewardedAd {

    public static final int REWARD_AMOUNT = 1;

    private final String adUnitId;
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            if (callback != null) {
                callback.onRewardedAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        if (callback == null) {
            return;
        }
        if (!loaded) {
            callback.onRewardedAdFailedToShow(new AdError(3, "The ad is not ready.", "com.google.android.gms.ads"));
            return;
        }
        loaded = false;
        callback.onRewardedAdOpened();
        callback.onUserEarnedReward(new RewardItem() {
            @Override
            public int getAmount() {
                return REWARD_AMOUNT;
            }

            @Override
            public String getType() {
                return "reward";
            }
        });
        callback.onRewardedAdClosed();
    }
}
