package com.calvabex.network;

import android.content.Context;
import android.util.Log;

import com.calvabex.mflib_common.R;
import com.calvabex.model.Paper;
import com.calvabex.utils.RemoteConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Downloads the list of publications the user can choose from.
 */
public class PubListDownloader {

    /** The publications from the server; empty when the request or the parse fails. */
    public static ArrayList<Paper> downloadPubList(Context context) {
        ArrayList<Paper> papers = new ArrayList<>();
        String url = RemoteConfig.getString("BaseUrl") + "publications?device=android&version=" + context.getString(R.string.appVersionString);
        String json = NetworkHelper.getDataAsString(url);
        try {
            if (json != null) {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    papers.add(new Paper(object.getInt("id"), object.getString("name")));
                }
            }
        } catch (Exception e) {
            Log.w("PubListDownloader", e);
        }
        return papers;
    }
}
