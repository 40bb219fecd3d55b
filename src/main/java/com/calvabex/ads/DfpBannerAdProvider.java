package com.calvabex.ads;

import android.app.Activity;

import com.calvabex.presenter.AdReceivedListener;
import com.calvabex.presenter.AdRequestResponseListener;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.google.android.gms.ads.AdView;

/**
 * Requests a section's banner through AdUtils' waterfall (sold, then remnant) and reports the
 * loaded AdView. The waterfall reports no failure, so onAdFailed is not called from here.
 */
public class DfpBannerAdProvider implements AdReceivedListener {
    /** The providerType reported: DFP is the only provider. */
    private static final int PROVIDER_DFP = 1;

    private final Activity activity;
    private final AdRequestResponseListener listener;
    private final NewsSection section;

    public DfpBannerAdProvider(Activity activity, AdRequestResponseListener listener, NewsSection section) {
        this.activity = activity;
        this.listener = listener;
        this.section = section;
    }

    public void requestAd() {
        AdUtils.initBannerAdWaterFall(activity, section, this, false);
    }

    @Override
    public void onBannerAdReceived(AdView adView, int adPositionInList) {
        onBannerAdReceived(adView);
    }

    @Override
    public void onBannerAdReceived(AdView adView) {
        listener.onAdReceived(PROVIDER_DFP, 0, adView, 0);
    }
}
