package com.calvabex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvabex.brazepush.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start's push form: delivers one FCM message to MyFirebaseMessagingService as FCM would, prints
 * the notification posted and, with -Dtap=true, starts its content intent (the user's tap) and prints
 * each screen that opens. Every -Dpush.KEY=VALUE is a data entry of the message (push.from: its sender).
 *   mvn -q test -Dtest=PushStart -Dpush.uri=http://localhost:18765/feeds/top.xml -Dpush.t=Title -Dtap=true
 */
@RunWith(RobolectricTestRunner.class)
public class PushStart {

    @Test
    public void start() throws Exception {
        ContentServer server = new ContentServer(ContentServer.DEFAULT_PORT);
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
            Intent next = shadowOf(tapped.contentIntent).getSavedIntent();
            while (next != null) {
                if (next.getComponent() == null) {
                    System.out.println("Opens " + next.toUri(0));
                    break;
                }
                Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                System.out.println("Screen " + screen.getClass().getSimpleName() + ":");
                print(screen.getWindow().getDecorView());
                next = null;
                for (int i = 0; i < 100 && next == null; i++) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idle();
                    next = shadowOf(app).getNextStartedActivity();
                }
            }
        }
        server.stop();
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
