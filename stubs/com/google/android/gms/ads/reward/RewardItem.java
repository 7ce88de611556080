// Stand-in for the Google Mobile Ads SDK with no ad service: nothing ever loads, nothing is shown, no callback fires.
// Stands in for the reward that a watched video grants; no member of it is read.
package com.google.android.gms.ads.reward;

/**
 * Empty, unlike the SDK's getType and getAmount.
 */
public interface RewardItem {}
