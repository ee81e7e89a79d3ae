// Stand-in for com.google.android.gms.ads.rewarded.RewardItem (AdMob, decided stand-in).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {

    int getAmount();

    String getType();
}
