// Stand-in for the Google Mobile Ads SDK with no ad service: nothing ever loads, nothing is shown, no callback fires.
// Stands in for the SDK's reward item type (obfuscated name kept).
package com.google.android.gms.ads.f;

public class b_2 {}
