package com.calvabex.pushnotification;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.utils.Utils;

/**
 * Opens a tapped alert's link: an app link (whizapp://...) goes through the launch routing as a
 * deep link, any other link opens in the browser.
 */
public class SchemeUrlHandler {

    public static void handleSchemeUrlClick(Activity activity, AlertTableItem item) {
        String link = item.getLink();
        if (link.startsWith("whizapp://")) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link), activity, SplashScreenActivity.class));
        } else {
            Utils.launchUrlInWebkit(activity, link, item.getTitle(), "Alert Table", false);
        }
    }
}
