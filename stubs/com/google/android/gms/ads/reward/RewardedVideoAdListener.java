// Stand-in for the Google Mobile Ads SDK with no ad service: nothing ever loads, nothing is shown, no callback fires.
// Stands in for the rewarded-video listener (obfuscated callback names kept).
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.f.b_2;

public interface RewardedVideoAdListener {
  void C();
  void E();
  void O();
  void a();
  void a(int code);
  void a(b_2 reward);
  void b();
  void x();
}
