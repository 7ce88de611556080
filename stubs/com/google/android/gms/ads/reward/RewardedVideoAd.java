// Stand-in for the Google Mobile Ads SDK with no ad service: nothing ever loads, nothing is shown, no callback fires.
// Stands in for the rewarded video ad; the listener is kept but never called.
package com.google.android.gms.ads.reward;

import android.content.Context;
import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
  private RewardedVideoAdListener listener;

  /**
   * Kept but never called, unlike the SDK, which reports load, reward and close.
   */
  public void setRewardedVideoAdListener(RewardedVideoAdListener listener) { this.listener = listener; }
  /** Load request: with no ad service nothing loads. */
  public void loadAd(String adUnitId, AdRequest request) {}
  public boolean isLoaded() { return false; }
  public void show() {}
  public void destroy(Context context) { listener = null; }
  public void pause(Context context) {}
  public void resume(Context context) {}
}
