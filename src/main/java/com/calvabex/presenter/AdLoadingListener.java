package com.calvabex.presenter;

import android.view.View;

import com.calvabex.ads.AdUtils;

/** Told when a banner of the waterfall has loaded. */
public interface AdLoadingListener {
    void onAdReady(View adView, AdUtils.AdDataHolder adData);
}
