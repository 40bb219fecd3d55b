package com.calvabex.brazepush;

import android.util.Log;

import androidx.annotation.NonNull;

import com.braze.push.BrazeFirebaseMessagingService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.UserPrefs;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called if the FCM registration token is updated.
     */
    @Override
    public void onNewToken(@NonNull String token) {

        // Subscribing on each new token keeps this device on UPDATE_CONFIG, whose messages
        // onMessageReceived treats as config refreshes.
        super.onNewToken(token);

        // update remote config
        FirebaseMessaging.getInstance().subscribeToTopic("UPDATE_CONFIG");

        // log
        Log.d(TAG, "onNewToken() "+token);

        // update token in user prefs
        UserPrefs.setPushToken(token);

    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {

        Log.d(TAG, "onMessageReceived()");

        super.onMessageReceived(remoteMessage);

        // track push type
        boolean hasDeepLinkUrl = false;
        // isXmlUrl is needed because an XML-URL push has no whizAppDeepLink key for the later
        // check to find.
        boolean isXmlUrl = false;

        // whiz-app push
        if (remoteMessage.getData().containsKey("extra")) {
            String extra = remoteMessage.getData().get("extra");
            try {
                JSONObject object = new JSONObject(extra);
                // optString returns "" for a missing key, so an empty result means the extra JSON
                // carries no deep link.
                String appDeepLink = object.optString("whizAppDeepLink");
                if (!appDeepLink.isEmpty()) {
                    remoteMessage.getData().put("whizAppDeepLink", appDeepLink);
                    hasDeepLinkUrl = true;
                }

                // set image
                if (!remoteMessage.getData().containsKey(getString(R.string.pushImageTagName))) {
                    String imgUrl = object.optString("appboy_image_url");
                    if (!imgUrl.isEmpty())
                        remoteMessage.getData().put(getString(R.string.pushImageTagName), imgUrl);
                }
            } catch (Exception e) {
                // If extra is not valid JSON, the error is logged and the message continues to the
                // uri check with no deep link set.
                Log.w(getClass().getName(), e);
            }
        }
        // xml push
        if (!hasDeepLinkUrl && remoteMessage.getData().containsKey("uri")) {
            String uri = remoteMessage.getData().get("uri");
            if (uri != null && uri.startsWith("whizapp://")) {
                remoteMessage.getData().put("whizAppDeepLink", uri);
            } else {
                remoteMessage.getData().put("whizStoryXmlUrl", uri);
                isXmlUrl = true;
            }
        }

        // handle whiz push
        if (remoteMessage.getData().containsKey("whizAppDeepLink") || isXmlUrl) {

            String fromTopic = remoteMessage.getFrom();
            // Config-update messages only refresh remote config and show nothing. This check comes
            // before the push-enabled check, so updates still apply when the user has turned push
            // off.
            if (fromTopic != null && fromTopic.contains("UPDATE_CONFIG")) {
                RemoteConfig.init();
                return;
            }

            // isPushEnabled
            boolean pushEnabled = PushMessageHandler.isPushEnabled();

            // if push disabled by user
            if (!pushEnabled) {
                // The user's push setting applies only to app pushes; Braze messages in the else
                // branch never reach this check.
                Log.d(TAG, "onMessageReceived() PUSH DISABLED BY USER");
                return;
            }

            // check if message contains a data payload.
            if (!remoteMessage.getData().isEmpty()) {

                // check if sound tag exist in remote message
                if (remoteMessage.getData().containsKey("sd")) {
                    String soundExt = remoteMessage.getData().get("sd");
                    // "d" or "default", in any case, becomes "default"; any other value, such as
                    // "chime", is copied to "sound" unchanged.
                    if (soundExt != null && (soundExt.equalsIgnoreCase("d") || soundExt.equalsIgnoreCase("default"))) {
                        remoteMessage.getData().put("sound", "default");
                    } else {
                        remoteMessage.getData().put("sound", soundExt);
                    }
                }

                // log
                Log.d(TAG, "onMessageReceived(DATA): " + remoteMessage.getData());

                // create push notification
                try {
                    // A failure while building the notification is logged, and the message is then
                    // dropped.
                    PushMessageHandler.sendNotification(getApplicationContext(), remoteMessage);
                } catch (Exception e) {
                    Log.w(getClass().getName(), e);
                }

            }

            // for Firebase Console push
            if (remoteMessage.getNotification() != null) {
                Log.d(TAG, "onMessageReceived(NOTIFICATION) " + remoteMessage.getNotification().getBody());
            }
        }
        else {
            // The boolean tells whether Braze recognised the message as its own; if not, the
            // message is only logged and nothing is shown.
            if (BrazeFirebaseMessagingService.handleBrazeRemoteMessage(this, remoteMessage)) {
                Log.d(TAG, "onMessageReceived() handled by handleBrazeRemoteMessage");
            }
            else {
                Log.d(TAG, "onMessageReceived() CANNOT HANDLE PUSH");
            }
        }
    }
}
