package com.calvabex.analytics;

import android.app.Activity;

import java.util.ArrayList;

/**
 * The BlueConic profile and events as the app uses them. The BlueConic module sets the one
 * instance (WhizBlueConic) at start-up; Blueconic hands the app's calls on to it.
 */
public abstract class BlueconicManager {
    protected static BlueconicManager blueconicManager;

    public abstract void init(Activity activity);

    public abstract void LogPageView(Activity activity, String page);

    public abstract void LogCustomEvent(String eventName, String parameter);

    public abstract void setProperty(Activity activity, String property, String value);

    public abstract void setProperties(Activity activity, String property, ArrayList<String> propertyList);

    public abstract String getProperty(Activity activity, String property);

    public abstract void addProperty(Activity activity, String segmentValue, String segmentCategoryName);

    public abstract String getProfileID(Activity activity, boolean withoutDash);

    public abstract void onLoginSuccess(Activity activity);
}
