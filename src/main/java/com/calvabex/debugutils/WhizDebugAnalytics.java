package com.calvabex.debugutils;

import android.util.Log;

/**
 * Debug events, written to the log as the event name and its key/value pairs.
 */
public class WhizDebugAnalytics {

    public static void logEvent(String event, String... keyValues) {
        StringBuilder text = new StringBuilder(event);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            text.append(" | ").append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        Log.d("WhizDebugAnalytics", text.toString());
    }
}
