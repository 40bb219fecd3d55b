package com.calvabex.analytics;

import android.app.Activity;

/**
 * Static entry to BlueConic; does nothing while the BlueConic module has not started.
 */
public class Blueconic {

    public static void init(Activity activity) {
        if (BlueconicManager.blueconicManager != null) {
            BlueconicManager.blueconicManager.init(activity);
        }
    }

    public static void logPageView(Activity activity, String page) {
        if (BlueconicManager.blueconicManager != null) {
            BlueconicManager.blueconicManager.LogPageView(activity, page);
        }
    }

    public static void logCustomEvent(String eventName, String parameter) {
        if (BlueconicManager.blueconicManager != null) {
            BlueconicManager.blueconicManager.LogCustomEvent(eventName, parameter);
        }
    }

    /** The BlueConic profile id, "" when BlueConic has not started or there is no activity. */
    public static String getProfileID(Activity activity, boolean withoutDash) {
        if (BlueconicManager.blueconicManager == null) {
            return "";
        }
        return BlueconicManager.blueconicManager.getProfileID(activity, withoutDash);
    }
}
