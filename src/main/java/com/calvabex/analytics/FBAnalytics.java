/*
 * Wraps Firebase Analytics for the app. Callers build an Event with EventBuilder, adding Param or
 * string keys, then pass it to logEvent; user properties go through setUserProperty. Each call
 * fetches the FirebaseAnalytics instance from the app context. Any exception is logged as a
 * warning and goes no further, so an analytics failure never reaches the caller.
 */
package com.calvabex.analytics;

import android.os.Bundle;
import android.util.Log;

import com.calvabex.utils.MFApp;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Firebase Analytics: events built with EventBuilder, and user properties.
 */
public class FBAnalytics {

    /**
     * Parameter names that callers outside the package can use through the public add; key is the
     * string sent to Firebase.
     */
    public enum Param {
        SELECTED_LOCATION("selected_location"),
        PLATFORM("platform"),
        CONTENT_URL("content_url"),
        AD_TYPE("ad_type"),
        AD_PROVIDER("ad_provider"),
        ALARM_TYPE("alarm_type");

        final String key;

        Param(String key) {
            this.key = key;
        }
    }

    public static class Event {
        final String name;
        final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    public static class EventBuilder {
        private final String name;
        /**
         * build hands this same Bundle to the Event without copying it, so adds made after build
         * also change the built event.
         */
        private final Bundle params = new Bundle();

        public EventBuilder(String eventName) {
            this.name = eventName;
        }

        /** A null value leaves the parameter out. */
        public EventBuilder add(Param param, String value) {
            if (value != null) {
                params.putString(param.key, value);
            }
            return this;
        }

        /**
         * Package-private string-key form, used by AnalyticsManager and WhizGoogleAnalytics for
         * names that have no Param.
         */
        EventBuilder add(String key, String value) {
            if (value != null) {
                params.putString(key, value);
            }
            return this;
        }

        public Event build() {
            return new Event(name, params);
        }
    }

    /**
     * Looked up on every call through MFApp's context rather than kept in a field.
     */
    private static FirebaseAnalytics analytics() {
        return FirebaseAnalytics.getInstance(MFApp.getContext());
    }

    public static void logEvent(Event event) {
        try {
            analytics().logEvent(event.name, event.params);
        } catch (Exception e) {
            Log.w("FBAnalytics", e);
        }
    }

    public static void setUserProperty(String name, String value) {
        try {
            analytics().setUserProperty(name, value);
        } catch (Exception e) {
            Log.w("FBAnalytics", e);
        }
    }

    /**
     * Stored as the text "true" or "false".
     */
    public static void setLoggedInProperty(boolean loggedIn) {
        setUserProperty("logged_in", String.valueOf(loggedIn));
    }
}
