package com.calvabex.analytics;

/**
 * Google Analytics events (category, action, label), sent through Firebase Analytics.
 */
public class WhizGoogleAnalytics {

    public static void logEvent(String category, String action, String label) {
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder(category.replaceAll("[^A-Za-z0-9_]", "_"))
                .add("action", action).add("label", label).build());
    }
}
