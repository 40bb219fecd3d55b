/*
 * Stand-in for Google Mobile Ads, whose ad service is not rebuilt: a plain local replacement
 * that fetches and draws nothing.
 * loadAd answers on the main thread: it fails for an empty or no-fill ad unit, otherwise it
 * shows a blank grey placeholder of the ad size and reports the ad as loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** The ad size, or null until set. */
    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** The listener is the one set when the answer runs, so it may be set after this call. */
    public void loadAd(AdRequest request) {
        final String unit = adUnitId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (MobileAdsStandIn.isNoFill(unit)) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(new LoadAdError(
                            MobileAdsStandIn.ERROR_CODE_NO_FILL, "No fill for ad unit: " + unit));
                }
                return;
            }
            showPlaceholder();
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    private void showPlaceholder() {
        float density = getResources().getDisplayMetrics().density;
        int width = LayoutParams.MATCH_PARENT;
        int height = LayoutParams.MATCH_PARENT;
        if (adSize != null) {
            if (adSize.getWidth() != AdSize.FULL_WIDTH) {
                width = Math.round(adSize.getWidth() * density);
            }
            height = Math.round(adSize.getHeight() * density);
        }
        View blank = new View(getContext());
        blank.setBackgroundColor(Color.LTGRAY);
        removeAllViews();
        addView(blank, new LayoutParams(width, height));
    }
}
