/*
 * Builds the system notification for a whiz push, reports app opens that came from one, and reads
 * the user's push setting. sendNotification puts the routing extras, the "PushNotification" flag
 * and the channel id on the splash intent. When the splash is opened with that intent,
 * logPushOpenedEvent sees the flag (or the story feed extra) and sends the opened broadcast,
 * carrying that channel id along.
 */
package com.calvabex.pushnotification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Whiz pushes: whether the user has them on, the notification, and the opened event.
 */
public class PushMessageHandler {
    public static final String CHANNEL_ID = "whiz_push";

    public static boolean isPushEnabled() {
        // getWhizPushEnabled falls back to this same resource integer, so pushes count as enabled
        // until some other value is stored.
        return UserPrefs.getWhizPushEnabled() == MFApp.getContext().getResources().getInteger(R.integer.pushEnabled);
    }

    /** Sends the package's LOG_PUSH_OPENED broadcast when the app was opened from a push. */
    public static void logPushOpenedEvent(Context context, Intent intent) {
        if (intent.getBooleanExtra("PushNotification", false) || intent.hasExtra("whizStoryXmlUrl")) {
            Intent opened = new Intent(context.getPackageName() + ".LOG_PUSH_OPENED");
            // Setting the package keeps the broadcast within this app.
            opened.setPackage(context.getPackageName());
            opened.putExtra("push_channel_id", intent.getStringExtra("push_channel_id"));
            context.sendBroadcast(opened);
        }
    }

    /**
     * Shows a whiz push (Braze keys: "t" title, "a" text) that, tapped, opens the splash with the
     * extras its routing reads: the XML story feed or the deep link; PushType, SectionId and (type 4, a
     * story in the feed) StoryURL when the push gives them.
     */
    public static void sendNotification(Context context, RemoteMessage message) {
        Map<String, String> data = message.getData();
        Intent intent = new Intent(context, SplashScreenActivity.class);
        String xmlUrl = data.get("whizStoryXmlUrl");
        // A push with no story feed is routed by its deep link instead, as an ACTION_VIEW intent
        // with that URI as its data.
        if (xmlUrl != null) {
            intent.putExtra("whizStoryXmlUrl", xmlUrl);
        } else {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(data.get("whizAppDeepLink")));
        }
        String pushType = data.get("PushType");
        if (pushType != null) {
            intent.putExtra("PushType", Integer.parseInt(pushType));
        }
        if (data.get("SectionId") != null) {
            intent.putExtra("SectionId", Long.parseLong(data.get("SectionId")));
        }
        if ("4".equals(pushType)) {
            // The feed URL is null here when the push came with a deep link instead of a feed.
            intent.putExtra("PUSH_DATA", new PushData(4, xmlUrl, data.get("StoryURL")));
        }
        intent.putExtra("PushTitle", data.get("t"));
        intent.putExtra("PushNotification", true);
        intent.putExtra("push_channel_id", CHANNEL_ID);
        // NEW_TASK lets this intent start from a context that is not an activity; CLEAR_TOP drops
        // any activities above an existing splash.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The truncated current time is both the PendingIntent request code and the notification
        // id. A new push therefore neither replaces an earlier notification nor, through
        // FLAG_UPDATE_CURRENT, rewrites the extras of the earlier notification's tap intent. Two
        // pushes in the same millisecond would share both.
        int id = (int) System.currentTimeMillis();
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(context.getString(R.string.app_name)).build());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.pub_logo)
                .setContentTitle(data.get("t"))
                .setContentText(data.get("a"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        String sound = data.get("sound");
        if ("default".equals(sound)) {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        } else if (sound != null) {
            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound));
        }
        manager.notify(id, builder.build());
    }
}
