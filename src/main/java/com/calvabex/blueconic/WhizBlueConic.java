/*
 * Implements BlueconicManager over the BlueConic SDK as a lazily created singleton held in the
 * inherited static blueconicManager field. Each activity-based call first looks up the SDK client
 * through getClient and quietly skips its work when the activity is null or no client is
 * available. Custom events go through the SDK event manager instead, which needs no activity.
 * Login stores the time, ids, email and a forced profile id, then sends a broadcast inside the
 * app.
 */
package com.calvabex.blueconic;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.blueconic.BlueConicClient;
import com.blueconic.BlueConicClientFactory;
import com.blueconic.plugin.events.AdvancedEvent;
import com.blueconic.plugin.events.BlueConicEventFactory;
import com.blueconic.plugin.events.BlueConicEventManager;
import com.calvabex.analytics.BlueconicManager;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WhizBlueConic extends BlueconicManager {
    /**
     * Fetched once in the constructor; LogCustomEvent publishes through it.
     */
    private final BlueConicEventManager blueConicEventManager;

    private final String TAG = getClass().getSimpleName();

    /**
     * Private, so instances come only from getInstance.
     */
    private WhizBlueConic() {
        Log.d(TAG, "WhizBlueConic() constructor");
        blueConicEventManager = BlueConicEventFactory.getInstance();
    }

    /**
     * Returns null when activity is null or the factory throws; callers then skip the client call.
     */
    private BlueConicClient getClient(Activity activity) {
        if (activity != null) {
            try {
                return BlueConicClientFactory.getInstance(activity);
            } catch (Exception e) {
                Log.w(getClass().getName(), e);
            }
        }
        return null;
    }

    @Override
    public void init(final Activity activity) {
        Log.d(TAG, "init()");
    }

    /**
     * The first call creates the instance and stores it in the inherited static field, and later
     * calls return that same object.
     */
    public static BlueconicManager getInstance() {
        if (blueconicManager == null) {
            Log.d("WhizBlueConic","WhizBlueConic.getInstance()");
            blueconicManager = new WhizBlueConic();
        }

        return blueconicManager;
    }

    @Override
    public void LogPageView(Activity activity, String page) {
        Log.d(TAG, "LogPageView() " + page);

        if (activity == null) {
            Log.w(TAG, "LogPageView: Activity is null...");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("screenName", page);

        BlueConicClient client = getClient(activity);
        if (client != null) {
            client.createEvent("PAGEVIEW", params);
        }
    }

    @Override
    public void LogCustomEvent(String eventName, String parameter) {
        Log.d(TAG, "LogCustomEvent() " + eventName + " = " + parameter);
        // A null or empty parameter publishes nothing; otherwise the event carries a one-element
        // list.
        if (!TextUtils.isEmpty(parameter)) {
            List<String> paramList = new ArrayList<>();
            paramList.add(parameter);
            AdvancedEvent advancedEvent = new AdvancedEvent(eventName, paramList);
            blueConicEventManager.publish(advancedEvent);
        }
    }

    @Override
    public void setProperty(Activity activity, String property, String value) {
        Log.d(TAG, "setProperty() " + property + " = " + value);

        if (activity == null) {
            Log.w(TAG, "LogPageView: Activity is null...");

            return;
        }

        // Empty values are never written, so this cannot clear an existing property.
        if (!TextUtils.isEmpty(value)) {
            BlueConicClient client = getClient(activity);
            if (client != null) {
                client.setProfileValue(property, value);
            }
        }
    }

    @Override
    public void setProperties(Activity activity, String property, ArrayList<String>
            propertyList) {
        Log.d(TAG, "setProperties() " + property + " = " + propertyList);

        if (activity == null) {
            Log.w(TAG, "LogPageView: Activity is null...");

            return;
        }

        if (propertyList != null && !propertyList.isEmpty()) {
            BlueConicClient client = getClient(activity);
            if (client != null) {
                client.setProfileValues(property, propertyList);
            }
        }
    }

    @Override
    public String getProperty(Activity activity, String property) {
        if (activity == null) {
            Log.w(TAG, "LogPageView: Activity is null...");
            return "";
        }
        BlueConicClient client = getClient(activity);
        String value = client != null ? client.getProfileValue(property) : null;
        Log.d(TAG, "getProperty() " + property + " = " + value);
        return value != null ? value : "";
    }

    @Override
    public void addProperty(Activity activity, String segmentValue, String segmentCategoryName) {
        Log.d(TAG, "addProperty() " + segmentValue + " = " + segmentCategoryName);
        if (activity == null) {
            Log.w(TAG, "LogPageView: Activity is null...");
            return;
        }
        // segmentValue and segmentCategoryName are passed to addProfileValue in that order;
        // nothing is added when segmentCategoryName is empty.
        if (!TextUtils.isEmpty(segmentCategoryName)) {
            BlueConicClient client = getClient(activity);
            if (client != null) {
                client.addProfileValue(segmentValue, segmentCategoryName);
            }
        }
    }

    @Override
    public String getProfileID(Activity activity, boolean withoutDash) {
        if (activity == null) {
            Log.w(TAG, "LogPageView: Activity is null...");
            return "";
        }
        BlueConicClient client = getClient(activity);

        String profileId = client != null ? client.getProfileId() : "";
        if (TextUtils.isEmpty(profileId)) {
            profileId = "";
        }
        if (withoutDash) {
            profileId = profileId.replace("-", "");
        }
        Log.d(TAG, "getProfileID(" + withoutDash + ") " + profileId);
        return profileId;
    }

    @Override
    public void onLoginSuccess(Activity activity) {
        Log.d(TAG, "onLoginSuccess()");
        setProperty(activity, "last_login_time", "" + System.currentTimeMillis());
        String oldArcId = getProperty(activity, "arc_subs_id");
        String profileId =getProperty(activity, "ForceNewProfile_ID");
        String forcedProfileId = "";
        if(TextUtils.isEmpty(profileId) && !TextUtils.isEmpty(UserPrefs.getUserID())) {
            forcedProfileId = UserPrefs.getUserID() + "_" + System.currentTimeMillis();
        }else if(TextUtils.isEmpty(profileId) && TextUtils.isEmpty(UserPrefs.getUserID()) && !TextUtils.isEmpty(oldArcId)){
            forcedProfileId = oldArcId + "_" + System.currentTimeMillis();
        }
        setProperty(activity, "arc_subs_id", UserPrefs.getUserID());
        setProperty(activity, "email", UserPrefs.getUser());
        // When forcedProfileId is empty, setProperty skips it, so the stored ForceNewProfile_ID
        // stays unchanged.
        setProperty(activity, "ForceNewProfile_ID", forcedProfileId);
        sendBCdataToBraze(UserPrefs.getUserID());
    }

    private static void sendBCdataToBraze(String userId) {
        // The action is the package name plus ".WHIZ_LOGGED_IN"; setPackage limits delivery to
        // this app, and the extra carries the user id.
        Intent intent = new Intent(MFApp.getContext().getPackageName() + ".WHIZ_LOGGED_IN");
        intent.setPackage(MFApp.getContext().getPackageName());
        intent.putExtra("arc_subs_id", userId);
        MFApp.getContext().sendBroadcast(intent);
    }
}
