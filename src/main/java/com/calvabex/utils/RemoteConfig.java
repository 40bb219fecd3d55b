package com.calvabex.utils;

import android.util.Log;

import com.calvabex.mflib_common.R;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * App-wide settings from Firebase Remote Config, with the in-app defaults in res/xml/remote_config_defaults.xml
 * (BaseUrl, GroupId, AnimatedSplash).
 */
public class RemoteConfig {
    private static Task<Void> defaults;

    /** Sets the defaults and starts a fetch; fetched values are activated when it succeeds. */
    public static void init() {
        try {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            defaults = remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            remoteConfig.fetchAndActivate().addOnFailureListener(e -> Log.w("RemoteConfig", "fetch failed: " + e));
        } catch (Exception e) {
            Log.w("RemoteConfig", e);
        }
    }

    /**
     * The first time, Firebase writes the defaults in the background before it can give them: wait
     * for that (it completes off the calling thread, so the UI thread may wait too).
     */
    private static FirebaseRemoteConfig config() {
        Task<Void> task = defaults;
        if (task != null && !task.isComplete()) {
            CountDownLatch written = new CountDownLatch(1);
            task.addOnCompleteListener(Runnable::run, t -> written.countDown());
            try {
                written.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return FirebaseRemoteConfig.getInstance();
    }

    public static boolean showAnimatedSplash() {
        return config().getBoolean("AnimatedSplash");
    }

    public static long getLong(String key) {
        return config().getLong(key);
    }

    public static String getString(String key) {
        return config().getString(key);
    }
}
