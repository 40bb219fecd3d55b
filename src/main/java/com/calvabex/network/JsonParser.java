/*
 * Reads a whole server response as UTF-8 text and builds model objects from it. parseSections
 * returns SectionTable rows and sets AppConfig, while parseContent returns the ContentTable items
 * of one category. Both catch any failure, log it and return null. parseSuccess is set only on
 * success and never reset, so one instance keeps reporting true once any call has succeeded.
 */
package com.calvabex.network;

import android.content.Context;
import android.util.Log;

import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.utils.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Parses the server's JSON: a publication ({"config": {...}, "sections": [...]}) and a category's
 * contents ({"id": categoryId, "items": [...]}).
 */
public class JsonParser {
    private boolean parseSuccess = false;

    public boolean isParseSuccess() {
        return parseSuccess;
    }

    /**
     * Stops when read returns -1 at the end of the stream; the stream is not closed here.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        // Bytes are decoded only at the end, so a multi-byte character split across two buffers
        // still decodes correctly.
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /** Stores the publication's config in AppConfig and returns its sections; null on failure. */
    public ArrayList<SectionTable.Section> parseSections(Context context, BufferedInputStream in) {
        try {
            JSONObject publication = new JSONObject(read(in));
            JSONArray array = publication.getJSONArray("sections");
            ArrayList<SectionTable.Section> sections = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                SectionTable.Section section = new SectionTable.Section();
                section.sectionId = object.getInt("id");
                section.label = object.optString("label");
                // A missing type defaults to 1. A missing id, or a sections entry that is not an
                // object, throws and the whole parse fails.
                section.type = object.optInt("type", 1);
                // These optString calls give null, not "", when the key is missing.
                section.url = object.optString("url", null);
                section.bannerAdJson = object.optString("bannerAds", null);
                section.dfpBannerAd = object.optString("dfpBannerAd", null);
                section.interstitialAdJson = object.optString("interstitialAds", null);
                // A section without an order field takes its position in the array, for example 0
                // for the first entry.
                section.order = object.optInt("order", i);
                sections.add(section);
            }
            JSONObject config = publication.optJSONObject("config");
            // A missing config still gives AppConfig an empty object; this runs only after every
            // section has parsed, so a failed parse leaves AppConfig untouched.
            AppConfig.setConfig(config != null ? config : new JSONObject());
            parseSuccess = true;
            return sections;
        } catch (Exception e) {
            Log.w("JsonParser", e);
            return null;
        }
    }

    /**
     * The category's items, tagged with its id. With skipDescription the story texts are left out.
     * Returns null on failure, including a null stream.
     */
    public ArrayList<ContentTable.ContentItem> parseContent(BufferedInputStream in, boolean isGallery, boolean skipDescription) {
        try {
            JSONObject category = new JSONObject(read(in));
            // A missing category id gives 0, and every item gets that value as its section id.
            long categoryId = category.optLong("id");
            JSONArray array = category.getJSONArray("items");
            ArrayList<ContentTable.ContentItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                ContentTable.ContentItem item = new ContentTable.ContentItem();
                // An item without an id throws, which fails the whole list.
                item.setAssetId(object.getLong("id"));
                item.setSectionId(categoryId);
                item.setTitle(object.optString("title"));
                item.setUrl(object.optString("url"));
                item.setShareUrl(object.optString("shareUrl", null));
                item.setIconPath(object.optString("icon", null));
                item.setType(object.optInt("type", 1));
                item.setIsPaid(object.optBoolean("paid"));
                // isGallery comes from the caller, not from the JSON, and decides which delete in
                // ContentTable later removes these rows.
                item.setIsGallery(isGallery);
                if (!skipDescription) {
                    item.setDescription(object.optString("description"));
                }
                items.add(item);
            }
            parseSuccess = true;
            return items;
        } catch (Exception e) {
            Log.w("JsonParser", e);
            return null;
        } finally {
            // Closes the stream after both success and failure; an error while closing is ignored.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
