package com.calvabex.analytics;

import android.app.Activity;

/**
 * Starts the analytics and sends page views to each of them.
 */
public class AnalyticsManager {

    public static void initAnalytics(Activity activity) {
        Blueconic.init(activity);
    }

    /** 1 for a subscriber, 0 otherwise. */
    public static void setUserSubscriberStatus(int status) {
        FBAnalytics.setUserProperty("subscriber", String.valueOf(status));
    }

    public static void logPageView(Activity activity, String title, String url, String section, String author) {
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("page_view").add("title", title).add("url", url)
                .add("section", section).add("author", author).build());
        Blueconic.logPageView(activity, title);
    }
}
