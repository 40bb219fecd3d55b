package com.calvabex.utils;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {
    private static final String TAG = "MF";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /** The chosen publication's id, 0 when none has been chosen. */
    public static int getCurrentPubId() {
        return Math.max(UserPrefs.getCurrentPubId(), 0);
    }

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e);
            return 0;
        }
    }

    /** Converts dp to pixels for the activity's screen. */
    public static int scalePixels(Activity activity, int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Follows one redirect of a shortened link and returns where it leads; null when the link
     * does not redirect or cannot be reached. Runs the request on the calling thread.
     */
    public static String getExpandedBitlyURL(Context context, String shortUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(shortUrl).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400) {
                return connection.getHeaderField("Location");
            }
        } catch (Exception e) {
            Log.w(TAG, "getExpandedBitlyURL: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Keeps the view clear of the status and navigation bars when the app draws edge to edge. A
     * topMargin of -1 takes the status bar's height; another value is used as it is.
     */
    public static void setMarginFromStatusNavigationBar(Activity activity, View view, int topMargin) {
        if (view == null) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.topMargin = topMargin == -1 ? bars.top : topMargin;
            params.bottomMargin = bars.bottom;
            v.setLayoutParams(params);
            return insets;
        });
    }

    /** Opens the URL in the browser (never in this app, whose links lead here). */
    public static void launchUrlInWebkit(Context context, String url, String title, String source, boolean newTask) {
        Log.d(TAG, "launchUrlInWebkit(" + source + "): " + title + " " + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setSelector(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Turns the app's home-screen widgets on or off. */
    public static void enableAppWidget(Context context, boolean enable) {
        PackageManager packageManager = context.getPackageManager();
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        if (widgetManager == null) {
            return;
        }
        for (AppWidgetProviderInfo info : widgetManager.getInstalledProviders()) {
            if (info.provider.getPackageName().equals(context.getPackageName())) {
                packageManager.setComponentEnabledSetting(info.provider, enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        }
    }
}
