/*
 * Stand-in for the BlueConic SDK, which is not served: a small working local replacement.
 * The client keeps one local profile (an id and a list of values per property) in memory and
 * saves it in the activity's SharedPreferences "blueconic_profile" so it survives restarts.
 * Events made with createEvent are only recorded, never sent.
 */
package com.blueconic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BlueConicClient {

    /** A plugin that the client starts for an interaction. */
    public interface Plugin {
        void init(BlueConicClient client, InteractionContext context);

        void onLoad();

        void onDestroy();
    }

    /** The parameters of an interaction: each name holds a list of values. */
    public static class InteractionContext {
        private final Map<String, List<String>> parameters;

        public InteractionContext(Map<String, List<String>> parameters) {
            this.parameters = parameters;
        }

        public Map<String, List<String>> getParameters() {
            return parameters;
        }
    }

    /** An event recorded by createEvent. */
    public record Event(String type, Map<String, String> properties) {
    }

    private static final String PREFS_NAME = "blueconic_profile";
    private static final String KEY_PROFILE_ID = "profileId";
    private static final String KEY_VALUES = "values";

    private final Map<String, List<String>> values = new LinkedHashMap<>();
    private final List<Event> createdEvents = new ArrayList<>();
    private String profileId;
    private Activity activity;

    /** Made only by BlueConicClientFactory; loads the saved profile or creates a new one. */
    BlueConicClient(Activity activity) {
        this.activity = activity;
        load();
    }

    synchronized void setActivity(Activity activity) {
        this.activity = activity;
    }

    /** The activity of the latest BlueConicClientFactory.getInstance call. */
    public synchronized Activity getActivity() {
        return activity;
    }

    public synchronized void createEvent(String eventType, Map<String, String> properties) {
        Map<String, String> copy = properties == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        createdEvents.add(new Event(eventType, copy));
    }

    /** The events made with createEvent, oldest first. */
    public synchronized List<Event> getCreatedEvents() {
        return new ArrayList<>(createdEvents);
    }

    /** Replaces the property's values with this one value. */
    public synchronized void setProfileValue(String property, String value) {
        List<String> list = new ArrayList<>();
        list.add(value);
        values.put(property, list);
        save();
    }

    /** Replaces the property's values with the given ones. */
    public synchronized void setProfileValues(String property, Collection<String> newValues) {
        values.put(property, new ArrayList<>(newValues));
        save();
    }

    /** Appends the value to the property unless it is already there. */
    public synchronized void addProfileValue(String property, String value) {
        List<String> list = values.computeIfAbsent(property, k -> new ArrayList<>());
        if (!list.contains(value)) {
            list.add(value);
            save();
        }
    }

    /** The property's first value, or null when it has none. */
    public synchronized String getProfileValue(String property) {
        List<String> list = values.get(property);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public synchronized String getProfileId() {
        return profileId;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void load() {
        SharedPreferences prefs = prefs();
        try {
            JSONObject saved = new JSONObject(prefs.getString(KEY_VALUES, "{}"));
            for (Iterator<String> names = saved.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONArray array = saved.getJSONArray(name);
                List<String> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
                values.put(name, list);
            }
        } catch (JSONException e) {
            // Unreadable saved values: start with an empty profile.
            values.clear();
        }
        profileId = prefs.getString(KEY_PROFILE_ID, null);
        if (profileId == null) {
            profileId = UUID.randomUUID().toString();
            save();
        }
    }

    private void save() {
        JSONObject saved = new JSONObject();
        try {
            for (Map.Entry<String, List<String>> entry : values.entrySet()) {
                saved.put(entry.getKey(), new JSONArray(entry.getValue()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs().edit()
                .putString(KEY_PROFILE_ID, profileId)
                .putString(KEY_VALUES, saved.toString())
                .apply();
    }
}
