/*
 * Applies the user's push choice in a single call: it stores the setting, changes the topic and
 * sends two broadcasts.
 */
package com.calvabex.fcm;

import android.content.Context;
import android.content.Intent;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

/**
 * Turns whiz push on or off: stores the setting, (un)subscribes the app's FCM topic (the chosen
 * publication's id; UPDATE_CONFIG stays subscribed) and tells MFlibBroadcastReceiver, which updates Braze.
 */
public class FCMTopicManager {

    public static void enablePush(boolean enable) {
        Context context = MFApp.getContext();
        // Stores pushEnabled when push is on and one less when it is off; with pushEnabled 1,
        // turning push off stores 0.
        int on = context.getResources().getInteger(R.integer.pushEnabled);
        UserPrefs.setWhizPushEnabled(enable ? on : on - 1);

        ArrayList<String> topics = new ArrayList<>();
        // With no chosen publication (id 0 or less) no topic changes and the topic list stays
        // empty.
        if (Utils.getCurrentPubId() > 0) {
            String topic = String.valueOf(Utils.getCurrentPubId());
            if (enable) {
                // The subscribe and unsubscribe calls return tasks that are not awaited, so the
                // broadcasts below go out before Firebase finishes.
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
                topics.add(topic);
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            }
        }

        String pkg = context.getPackageName();
        context.sendBroadcast(new Intent(pkg + ".WHIZ_PUSH_SETTING_UPDATED").setPackage(pkg)
                .putExtra("WHIZ_PUSH_SETTING_UPDATED", enable));
        // TOPICS lists only the topic just subscribed, so it is empty whenever push is turned off.
        context.sendBroadcast(new Intent(pkg + ".WHIZ_PUSH_TOPICS_SUBSCRIBED").setPackage(pkg)
                .putStringArrayListExtra("TOPICS", topics));
    }
}
