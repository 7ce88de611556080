// Stand-in for the Google Mobile Ads SDK with no ad service: nothing ever loads, nothing is shown, no callback fires.
// Stands in for the ad size type; SMART_BANNER spans the screen width.
package com.google.android.gms.ads;

public final class AdSize {
  public static final AdSize SMART_BANNER = new AdSize(-1, -2);
  public final int width, height;

  public AdSize(int width, int height) { this.width = width; this.height = height; }
}
