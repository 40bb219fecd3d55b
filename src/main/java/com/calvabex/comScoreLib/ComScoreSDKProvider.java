/*
 * Android calls onCreate when it creates this content provider, and the provider uses that call to
 * configure and start comScore analytics; it serves no data. The publisher id and application name
 * are first read from a JSON string in AppConfig, which is initialised here with the provider's
 * context. If the JSON gives no publisher id, the comScorePublisherId string resource is used
 * instead. With no context, or no id from either source, onCreate returns false and comScore is
 * never started.
 */
package com.calvabex.comScoreLib;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.calvabex.utils.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ComScoreSDKProvider extends ContentProvider {
    @Override
    public boolean onCreate() {

        // fetch context
        Log.d(getClass().getSimpleName(), "onCreate()");
        Context context = getContext();
        if (context != null) {

            // first check in AppConfig
            AppConfig.init(context);
            // The expected shape is {"publisherId": ..., "applicationName": ...}; optString gives
            // "" for a missing key, and the checks below treat "" the same as absent.
            String comScoreConfig = AppConfig.getComScore();
            String comScorePublisherId = null;
            String comScoreAppName = null;

            // parse string to json object
            if (comScoreConfig != null && !comScoreConfig.isEmpty()) {
                try {
                    JSONObject comScore = new JSONObject(comScoreConfig);
                    comScorePublisherId = comScore.optString("publisherId");
                    comScoreAppName = comScore.optString("applicationName");
                } catch (JSONException e) {
                    // Malformed JSON leaves both values null, so the resource fallback is used and
                    // no application name is set.
                    Log.w(getClass().getName(), e);
                }
            }

            // if comScorePublisherId not found in JSON, try string.xml
            if (TextUtils.isEmpty(comScorePublisherId)) {
                // The resource supplies only the publisher id; the application name still comes
                // only from the JSON.
                comScorePublisherId = context.getString(R.string.comScorePublisherId);

                // if comScorePublisherId is not found
                if (TextUtils.isEmpty(comScorePublisherId)) {
                    Log.w(getClass().getName(), new Exception("ComScore PublisherId not set"));
                    return false;
                }
            }

            // The client and the name are configured before Analytics.start, so they are in place
            // when collection begins.
            try {

                // create config
                PublisherConfiguration myPublisherConfig = new PublisherConfiguration.Builder().
                        // Configure the PublisherID
                        publisherId(comScorePublisherId).build();

                // Add the default PublisherConfiguration to libraries
                Analytics.getConfiguration().addClient(myPublisherConfig);

                // Set the Application Name
                if (!TextUtils.isEmpty(comScoreAppName))
                    Analytics.getConfiguration().setApplicationName(comScoreAppName);

                // Implementation Validation Mode
                Analytics.getConfiguration().enableImplementationValidationMode();

                // Start the measurement collection
                Analytics.start(context);

                Log.d(getClass().getSimpleName(), "ComScore SDK initialized successfully...");
            } catch (Exception e) {
                // SDK errors are only logged; onCreate still returns true because a publisher id
                // was found.
                Log.w(getClass().getName(), e);
            }

            return true;
        }
        // Reached only when getContext() returned null.
        return false;
    }

    /**
     * All data-access methods are no-ops that return null or 0.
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
