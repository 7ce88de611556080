// Stand-in for the Google Mobile Ads SDK with no ad service: nothing ever loads, nothing is shown, no callback fires.
// Stands in for the banner view: a real View that measures to zero size and draws nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
  public AdView(Context context) { super(context); }
  public void setAdUnitId(String adUnitId) {}
  public void setAdSize(AdSize size) {}
  public void loadAd(AdRequest request) {}
  /**
   * Always 0x0, unlike the real banner.
   */
  @Override protected void onMeasure(int widthSpec, int heightSpec) { setMeasuredDimension(0, 0); }
}
