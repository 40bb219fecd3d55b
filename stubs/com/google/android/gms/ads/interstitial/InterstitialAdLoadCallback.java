/*
 * Stand-in for Google Mobile Ads, whose ad service is not rebuilt: a plain local replacement
 * that fetches and draws nothing.
 * Interstitial load callbacks; each does nothing unless overridden.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
