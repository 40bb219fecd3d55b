/*
 * Holds the configuration JSON in a static cache backed by the "config" key of the AppConfig
 * preferences file. Every getter goes through config(), which fills the cache from the stored text
 * on first use. setConfig writes the text and replaces the cache, and init empties the cache so
 * the next getter reloads it. Missing keys come back as the opt defaults: "", false or 0.
 */
package com.calvabex.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.calvabex.mflib_common.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chosen publication's configuration, as the server sends it with the sections. It is kept in
 * SharedPreferences, so it is there from the next start on, before the first download.
 */
public class AppConfig {
    private static final String PREFS_NAME = "AppConfig";
    private static Context context;
    private static JSONObject config;

    public static void init(Context ctx) {
        // The application context is kept so that the static field does not hold on to an
        // activity.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        config = null;
    }

    /** Stores a newly downloaded configuration. */
    public static void setConfig(JSONObject newConfig) {
        getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("config", newConfig.toString()).apply();
        // Setting the cache right away lets getters see the new values without waiting for the
        // asynchronous apply.
        config = newConfig;
    }

    private static Context getContext() {
        return context != null ? context : MFApp.getContext();
    }

    /**
     * Synchronized, so concurrent first reads load the stored text only once.
     */
    private static synchronized JSONObject config() {
        if (config == null) {
            String json = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("config", null);
            try {
                // No stored text, or text that is not JSON, gives an empty object, so every getter
                // returns its default instead of failing.
                config = TextUtils.isEmpty(json) ? new JSONObject() : new JSONObject(json);
            } catch (JSONException e) {
                Log.w("AppConfig", e);
                config = new JSONObject();
            }
        }
        return config;
    }

    public static String getPaperName() {
        return config().optString("paperName");
    }

    /** The comScore settings as JSON text (publisherId, applicationName), "" when there are none. */
    public static String getComScore() {
        return config().optString("comScore");
    }

    public static String getWeatherUrl() {
        return config().optString("weatherUrl");
    }

    public static String getZipCode() {
        return config().optString("zipCode");
    }

    public static boolean isCCPAEnabled() {
        return config().optBoolean("ccpaEnabled");
    }

    public static String getCcpaDetectorUrl() {
        return config().optString("ccpaDetectorUrl");
    }

    /** The paper-wide banner ad JSON (dfp_code_sold, dfp_code_remnant, ...). */
    public static String getBannerAds() {
        return config().optString("bannerAds");
    }

    public static String getInterstitialAds() {
        return config().optString("interstitialAds");
    }

    /** How many story views between full-page ads by default. */
    public static int getPhotosPerAd() {
        return config().optInt("photosPerAd");
    }

    public static String getAlertTableUrl() {
        return config().optString("alertTableUrl");
    }

    public static String getLiveVideoUrl() {
        return config().optString("liveVideoUrl");
    }

    public static boolean useInAppParsing() {
        return config().optBoolean("useInAppParsing");
    }

    public static int getAppColorScheme() {
        String color = config().optString("appColorScheme");
        try {
            if (!TextUtils.isEmpty(color)) {
                // A colour string such as "#1A2B3C" is parsed; an empty or unparsable one falls
                // back to the appColor resource.
                return Color.parseColor(color);
            }
        } catch (IllegalArgumentException e) {
            Log.w("AppConfig", e);
        }
        return ContextCompat.getColor(getContext(), R.color.appColor);
    }
}
