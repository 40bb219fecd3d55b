/*
 * Stand-in for Google Mobile Ads, whose ad service is not rebuilt: a plain local replacement
 * that fetches and draws nothing.
 * Full-screen ad callbacks; each does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdClicked() {
    }
}
