package com.calvabex.presenter;

import com.google.android.gms.ads.AdView;

/** Gets a loaded banner, with its position in a list or without one. */
public interface AdReceivedListener {
    void onBannerAdReceived(AdView adView, int adPositionInList);

    void onBannerAdReceived(AdView adView);
}
