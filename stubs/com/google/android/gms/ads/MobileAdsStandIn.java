/*
 * Stand-in for Google Mobile Ads, whose ad service is not rebuilt: a plain local replacement
 * that fetches and draws nothing.
 * The no-fill switch: only tests mark ad units; the app never calls this class.
 */
package com.google.android.gms.ads;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class MobileAdsStandIn {
    /** The code passed in the LoadAdError of an ad unit that gets no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private static final Set<String> noFillUnits = ConcurrentHashMap.newKeySet();

    private MobileAdsStandIn() {
    }

    /** Marks (or unmarks) an ad unit so that loading it fails with no fill. */
    public static void setNoFill(String adUnitId, boolean noFill) {
        if (noFill) {
            noFillUnits.add(adUnitId);
        } else {
            noFillUnits.remove(adUnitId);
        }
    }

    /** Unmarks every ad unit. */
    public static void reset() {
        noFillUnits.clear();
    }

    /** True when the ad unit is empty or marked no-fill; used by the stand-in's loaders. */
    public static boolean isNoFill(String adUnitId) {
        return adUnitId == null || adUnitId.isEmpty() || noFillUnits.contains(adUnitId);
    }
}
