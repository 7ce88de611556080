// Stand-in for the Google Mobile Ads SDK with no ad service: nothing ever loads, nothing is shown, no callback fires.
// Stands in for the rewarded-video listener.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
  void onRewardedVideoAdClosed();
  void onRewardedVideoAdLoaded();
  void onRewardedVideoAdOpened();
  void onRewardedVideoStarted();
  void onRewardedVideoAdFailedToLoad(int errorCode);
  void onRewarded(RewardItem reward);
  void onRewardedVideoAdLeftApplication();
  void onRewardedVideoCompleted();
}
