package com.calvabex.analytics;

/**
 * The app's own event log (category, action, label), kept in the BlueConic profile's events.
 */
public class Analytics {

    public static void logEvent(String category, String action, String label) {
        Blueconic.logCustomEvent(category, label == null ? action : action + ": " + label);
    }
}
