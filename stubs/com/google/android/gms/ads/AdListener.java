/*
 * Stand-in for Google Mobile Ads, whose ad service is not rebuilt: a plain local replacement
 * that fetches and draws nothing.
 * Banner callbacks; each does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
