package com.calvabex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.calvabex.brazepush.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start's push form: delivers one FCM message to MyFirebaseMessagingService as FCM would, prints
 * the notification posted and, with -Dtap=true, starts its content intent (the user's tap) and prints
 * each screen that opens (AppStart.follow; the content replacement must be running, as for AppStart).
 * Every -Dpush.KEY=VALUE is a data entry of the message (push.from: its sender).
 *   mvn -q test -Dtest=PushStart -Dpush.uri=http://localhost:18765/feeds/top.xml -Dpush.t=Title -Dtap=true
 */
@RunWith(RobolectricTestRunner.class)
public class PushStart {

    @Test
    public void start() throws Exception {
        HostSupport.startProviders();
        Bundle data = new Bundle();
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("push."))
                .forEach(k -> data.putString(k.substring(5), System.getProperty(k)));
        System.out.println("FCM message: " + data);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        android.app.Application app = RuntimeEnvironment.getApplication();
        Notification tapped = null;
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\n  tap: " + shadowOf(n.contentIntent).getSavedIntent().toUri(0));
            tapped = n;
        }
        if (tapped == null) {
            System.out.println("No notification posted");
        } else if (Boolean.getBoolean("tap")) {
            Intent tap = shadowOf(tapped.contentIntent).getSavedIntent();
            AppStart.follow(Robolectric.buildActivity(Class.forName(tap.getComponent().getClassName()).asSubclass(Activity.class), tap).setup().get(), null, false);
        }
    }
}
