package com.calvabex.presenter;

import android.view.View;

/** The result of an ad provider's request. */
public interface AdRequestResponseListener {
    void onAdReceived(int providerType, int requestcode, View adView, int szId);

    void onAdFailed(int providerType, int requestcode, View adView, int szId);
}
