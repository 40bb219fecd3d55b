/*
 * Receives app-internal broadcasts whose action is the package name plus a fixed suffix, and
 * copies each event into the current Braze user: push opt-in state, subscribed topics, login and
 * logout markers, the BlueConic alias and push-open logging. Dispatch is a chain of equality
 * checks, so an action that matches none of them does nothing. Every branch runs inside one try,
 * so a failing step is logged and the rest of that branch is skipped instead of crashing the
 * receiver. On login the user is switched with changeUser before any attribute is written, and FCM
 * topics are re-enabled if push is on.
 */
package com.calvabex.brazepush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.braze.Braze;
import com.braze.BrazeUser;
import com.braze.enums.NotificationSubscriptionType;
import com.calvabex.analytics.Blueconic;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;

public class MFlibBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // ensure valid data
        if (intent == null)
            return;

        // make sure valid action
        String action = intent.getAction();
        // An intent without an action cannot match any branch, so it is dropped early.
        if (action == null)
            return;

        try {
            // whiz push setting updated
            if (action.equals(context.getPackageName() + ".WHIZ_PUSH_SETTING_UPDATED")) {
                // If the extra is missing, the value defaults to false, so the user is marked
                // unsubscribed.
                boolean isPushEnabled = intent.getBooleanExtra("WHIZ_PUSH_SETTING_UPDATED", false);
                Braze.getInstance(context).getCurrentUser().setPushNotificationSubscriptionType(isPushEnabled ? NotificationSubscriptionType.OPTED_IN : NotificationSubscriptionType.UNSUBSCRIBED);
                Log.d("Braze-Whiz", "push enabled: "+isPushEnabled);
            }
            // push topics subscribed
            else if (action.equals(context.getPackageName() + ".WHIZ_PUSH_TOPICS_SUBSCRIBED")) {
                ArrayList<String> topics = intent.getStringArrayListExtra("TOPICS");
                // When the TOPICS extra is absent, the Braze attribute is left unchanged; an empty
                // list writes an empty array.
                if (topics != null) {
                    Braze.getInstance(context).getCurrentUser().setCustomAttributeArray("push_subscriptions", topics.toArray(new String[0]));
                    Log.d("Braze-Whiz", "push topic subscribed >> " + topics);
                }
            }
            // when user logged in
            else if (action.equals(context.getPackageName()+".WHIZ_LOGGED_IN")) {

                // get arcSubsId
                String arcSubsId = intent.getStringExtra("arc_subs_id");
                Log.d(getClass().getSimpleName(), "arc_subs_id: "+arcSubsId);

                // change user id
                Braze.getInstance(context).changeUser(arcSubsId);
                // changeUser must run before getCurrentUser so that the email, login time, alias
                // and flag below go to the profile for arcSubsId and not to the previous user.
                BrazeUser user = Braze.getInstance(context).getCurrentUser();

                // set email
                String email = UserPrefs.getUser();
                // The email comes from stored prefs, not from the intent; if it is null or empty,
                // the Braze email is left as it was.
                if (email != null && !email.isEmpty()) {
                    user.setEmail(email);
                }

                // set custom attributes - Last login date and time
                user.setCustomUserAttribute("last_login", System.currentTimeMillis());

                // set and add alias - blueconic_id
                String blcId = Blueconic.getProfileID(MFApp.getInstance().getCurrentForegroundActivity(true), false);
                // The BlueConic profile id is read through the current foreground activity and
                // attached under the alias label "blueconic_id".
                user.addAlias(blcId, "blueconic_id");

                // user has logged in or not
                user.setCustomUserAttribute("app_logged_in", true);


                // enable push
                boolean pushEnabled = PushMessageHandler.isPushEnabled();
                // This only enables topics; a disabled setting is not applied here.
                if (pushEnabled)
                    FCMTopicManager.enablePush(true);
            }
            // when user logged out
            else if (action.equals(context.getPackageName()+".WHIZ_LOGGED_OUT")) {

                // get user
                BrazeUser user = Braze.getInstance(context).getCurrentUser();

                // set and add alias - blueconic_id
                String blcId = Blueconic.getProfileID(MFApp.getInstance().getCurrentForegroundActivity(true), false);
                // Logout does not call changeUser, so the same Braze profile keeps the alias and
                // only app_logged_in flips to false.
                user.addAlias(blcId, "blueconic_id");

                // user has logged in or not
                user.setCustomUserAttribute("app_logged_in", false);

            }
            // add blueconic id alias
            else if (action.equals(context.getPackageName()+".ADD_ALIAS_BC_ID")) {

                // set and add alias - blueconic_id
                String blcId = Blueconic.getProfileID(MFApp.getInstance().getCurrentForegroundActivity(true), false);
                // This action only refreshes the alias, without touching the login state.
                Braze.getInstance(context).getCurrentUser().addAlias(blcId, "blueconic_id");

            } else if (action.equals(context.getPackageName() + ".LOG_PUSH_OPENED")) {
                // log push opened in Braze
                String channelId = intent.getStringExtra("push_channel_id");
                // The channel id is passed as read from the push_channel_id extra.
                Braze.getInstance(context).logPushNotificationOpened(channelId);
            }
        }
        catch (Exception e) {
            // One catch covers every branch, so Braze or BlueConic failures only produce a
            // warning.
            Log.w(getClass().getName(), e);
        }

    }
}
