// Stand-in for the Google Mobile Ads SDK with no ad service: nothing ever loads, nothing is shown, no callback fires.
package com.google.android.gms.ads;

public final class AdRequest {
  private AdRequest() {}

  public static final class Builder {
    public AdRequest build() { return new AdRequest(); }
  }
}
