package com.calvabex.pushnotification;

import android.content.Context;
import android.content.Intent;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;

/**
 * Whiz pushes: whether the user has them on, the notification, and the opened event.
 */
public class PushMessageHandler {

    public static boolean isPushEnabled() {
        return UserPrefs.getWhizPushEnabled() == MFApp.getContext().getResources().getInteger(R.integer.pushEnabled);
    }

    /** Sends the package's LOG_PUSH_OPENED broadcast when the app was opened from a push. */
    public static void logPushOpenedEvent(Context context, Intent intent) {
        if (intent.getBooleanExtra("PushNotification", false) || intent.hasExtra("whizStoryXmlUrl")) {
            Intent opened = new Intent(context.getPackageName() + ".LOG_PUSH_OPENED");
            opened.setPackage(context.getPackageName());
            opened.putExtra("push_channel_id", intent.getStringExtra("push_channel_id"));
            context.sendBroadcast(opened);
        }
    }
}
