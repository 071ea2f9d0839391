// Stand-in for com.google.android.gms.ads.rewarded.RewardItem (Google Mobile Ads), not the real
// library: the reward a watched rewarded ad grants; the app reads nothing from it.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
    RewardItem() {
    }
}
