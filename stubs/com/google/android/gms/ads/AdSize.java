// Stand-in for the Google Mobile Ads SDK with no ad service: nothing ever loads, nothing is shown, no callback fires.
// Stands in for the ad size type; g is the 320x50 banner size.
package com.google.android.gms.ads;

public final class AdSize {
  public static final AdSize g = new AdSize(320, 50);
  public final int width, height;

  public AdSize(int width, int height) { this.width = width; this.height = height; }
}
