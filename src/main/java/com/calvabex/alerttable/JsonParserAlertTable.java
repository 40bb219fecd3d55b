/*
 * Turns the alerts feed into the rows AlertTableAdapter shows, one AlertTableItem per array entry,
 * kept in feed order.
 */
package com.calvabex.alerttable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Parses the alerts feed: {"alerts": [{"title": ..., "link": ...}, ...]}.
 */
public class JsonParserAlertTable {

    public static ArrayList<AlertTableItem> parseAlertTableData(String json) throws JSONException {
        ArrayList<AlertTableItem> items = new ArrayList<>();
        // A missing or non-array "alerts" gives null, so the method returns an empty list; text
        // that is not a JSON object throws instead.
        JSONArray alerts = new JSONObject(json).optJSONArray("alerts");
        if (alerts != null) {
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject alert = alerts.getJSONObject(i);
                // An entry without a title or link gets "" for it; an entry that is not an object
                // makes getJSONObject throw.
                items.add(new AlertTableItem(alert.optString("title"), alert.optString("link")));
            }
        }
        return items;
    }
}
