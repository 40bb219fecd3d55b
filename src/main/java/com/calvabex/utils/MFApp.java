package com.calvabex.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.calvabex.network.NetworkHelper;

/**
 * The Application: gives the app context to code without one and keeps track of the activity in
 * the foreground.
 */
public class MFApp extends Application {
    private static MFApp instance;
    private Activity currentActivity;
    private boolean currentActivityResumed;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
                currentActivityResumed = true;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity == currentActivity) {
                    currentActivityResumed = false;
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity == currentActivity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

            @Override
            public void onActivityStarted(Activity activity) { }

            @Override
            public void onActivityStopped(Activity activity) { }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        });
    }

    public static MFApp getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * The resumed activity, or with includePaused the last one resumed while it is not destroyed.
     */
    public Activity getCurrentForegroundActivity(boolean includePaused) {
        return currentActivityResumed || includePaused ? currentActivity : null;
    }

    /** True while the foreground activity is in picture-in-picture mode. */
    public static boolean isIsPiP() {
        Activity activity = instance == null ? null : instance.currentActivity;
        return activity != null && activity.isInPictureInPictureMode();
    }

    /** Phones are below 600dp on the smallest side. */
    public static boolean isPhone() {
        return getContext().getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /** 7-inch tablets are from 600dp up to 720dp on the smallest side. */
    public static boolean is7InchTab() {
        int width = getContext().getResources().getConfiguration().smallestScreenWidthDp;
        return width >= 600 && width < 720;
    }

    public static boolean isOnline() {
        return NetworkHelper.isNetworkConnected(getContext(), false);
    }
}
