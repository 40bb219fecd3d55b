package com.calvabex.utils;

import android.util.Log;

import com.calvabex.mflib_common.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * App-wide settings from Firebase Remote Config, with the in-app defaults in res/xml/remote_config_defaults.xml
 * (BaseUrl, GroupId, AnimatedSplash).
 */
public class RemoteConfig {

    /** Sets the defaults and starts a fetch; fetched values are activated when it succeeds. */
    public static void init() {
        try {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            remoteConfig.fetchAndActivate().addOnFailureListener(e -> Log.w("RemoteConfig", "fetch failed: " + e));
        } catch (Exception e) {
            Log.w("RemoteConfig", e);
        }
    }

    public static boolean showAnimatedSplash() {
        return FirebaseRemoteConfig.getInstance().getBoolean("AnimatedSplash");
    }

    public static long getLong(String key) {
        return FirebaseRemoteConfig.getInstance().getLong(key);
    }

    public static String getString(String key) {
        return FirebaseRemoteConfig.getInstance().getString(key);
    }
}
