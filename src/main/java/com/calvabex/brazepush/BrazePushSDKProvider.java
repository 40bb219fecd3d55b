/*
 * Android calls onCreate when it creates this content provider at process start, and the provider
 * uses that call to pass the current Firebase Cloud Messaging token to the Braze SDK; it serves no
 * data. If there is no context or the Braze API key resource is empty, onCreate returns false
 * before any Firebase call. Fetching the token is asynchronous, so the Braze registration and the
 * push-topic step run later in a success listener. Once the token is set, push topics are enabled
 * only if the stored push preference equals the pushEnabled integer resource.
 */
package com.calvabex.brazepush;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.braze.Braze;
import com.google.firebase.messaging.FirebaseMessaging;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.utils.UserPrefs;

public class BrazePushSDKProvider extends ContentProvider {

    public BrazePushSDKProvider () {
    }

    @Override
    public boolean onCreate() {
        // fetch context
        Context context = getContext();
        if (context != null) {
            // An empty key resource means Braze is not configured, so token registration is
            // skipped.
            if (TextUtils.isEmpty(context.getString(R.string.com_braze_api_key))) {
                Log.w(getClass().getName(), new Exception("Braze SDK Key Not found"));
                return false;
            }
        } else {
            return false;
        }

        // This try only covers requesting the token; an exception inside the success listener is
        // thrown later on the callback and is not caught here.
        try {
            // get current firebase token and set to Braze SDK
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(tk -> {
                Braze.getInstance(context).setRegisteredPushToken(tk);
                Log.i("BrazeSDK", "Braze.setRegisteredPushToken() successfully executed.");

                // enable Push
                boolean pushEnabled = UserPrefs.getWhizPushEnabled() == context.getResources().getInteger(R.integer.pushEnabled);
                // Topics are only switched on here; if the preference does not match, nothing is
                // unsubscribed.
                if (pushEnabled)
                    FCMTopicManager.enablePush(true);
            });
        }
        catch (Exception e) {
            // A failed token request is only logged, and the provider still reports a successful
            // create.
            Log.w(getClass().getName(), e);
        }

        // return success
        return true;
    }

    /**
     * All data-access methods are no-ops: queries, type lookups and inserts return null, and
     * deletes and updates report 0 rows.
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
