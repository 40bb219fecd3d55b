/*
 * Stores the publication's sections in the "sections" table. Database.saveSectionsAsync clears the
 * table and writes every row with toValues. getSectionList reads the rows back, filtered by type,
 * and setLastUpdated stamps a single row. The class holds no data; each call goes through
 * Database.getDb().
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * The publication's sections, in the "sections" table.
 */
public class SectionTable {
    static final String TABLE = "sections";
    /**
     * section_id is the INTEGER PRIMARY KEY, so it is the row id and must be unique; order is
     * quoted because ORDER is an SQL keyword.
     */
    static final String CREATE_SQL = "CREATE TABLE " + TABLE + " (section_id INTEGER PRIMARY KEY, label TEXT, type INTEGER,"
            + " url TEXT, banner_ad_json TEXT, dfp_banner_ad TEXT, interstitial_ad_json TEXT, \"order\" INTEGER, last_updated INTEGER)";
    private static SectionTable instance;

    /**
     * Plain row holder with public fields, filled by JsonParser.parseSections and by
     * getSectionList.
     */
    public static class Section {
        public int sectionId;
        public String label;
        public int type;
        public String url;
        public String bannerAdJson;
        public String dfpBannerAd;
        public String interstitialAdJson;
        public int order;
        public long lastUpdated;
    }

    public static synchronized SectionTable getInstance() {
        if (instance == null) {
            instance = new SectionTable();
        }
        return instance;
    }

    static ContentValues toValues(Section section) {
        ContentValues values = new ContentValues();
        values.put("section_id", section.sectionId);
        values.put("label", section.label);
        values.put("type", section.type);
        values.put("url", section.url);
        values.put("banner_ad_json", section.bannerAdJson);
        values.put("dfp_banner_ad", section.dfpBannerAd);
        values.put("interstitial_ad_json", section.interstitialAdJson);
        // Quoted here as well, because ContentValues keys go into the INSERT as column names.
        values.put("\"order\"", section.order);
        values.put("last_updated", section.lastUpdated);
        return values;
    }

    /** The saved sections of a type (-1 for all), sorted by the given column. */
    public ArrayList<Section> getSectionList(int type, String orderBy) {
        ArrayList<Section> list = new ArrayList<>();
        // -1 drops the WHERE clause so every section comes back; any other value, such as 2,
        // becomes "type = ?" bound to "2".
        String selection = type == -1 ? null : "type = ?";
        String[] args = type == -1 ? null : new String[]{String.valueOf(type)};
        // orderBy goes into ORDER BY exactly as given, so sorting by the order column needs its
        // quoted name; null leaves the order to SQLite.
        try (Cursor c = Database.getDb().query(TABLE, null, selection, args, null, null, orderBy)) {
            while (c.moveToNext()) {
                Section section = new Section();
                section.sectionId = c.getInt(c.getColumnIndexOrThrow("section_id"));
                section.label = c.getString(c.getColumnIndexOrThrow("label"));
                section.type = c.getInt(c.getColumnIndexOrThrow("type"));
                section.url = c.getString(c.getColumnIndexOrThrow("url"));
                section.bannerAdJson = c.getString(c.getColumnIndexOrThrow("banner_ad_json"));
                section.dfpBannerAd = c.getString(c.getColumnIndexOrThrow("dfp_banner_ad"));
                section.interstitialAdJson = c.getString(c.getColumnIndexOrThrow("interstitial_ad_json"));
                // The result column is named order without quotes, so it is looked up that way.
                section.order = c.getInt(c.getColumnIndexOrThrow("order"));
                section.lastUpdated = c.getLong(c.getColumnIndexOrThrow("last_updated"));
                list.add(section);
            }
        }
        return list;
    }

    public void setLastUpdated(long sectionId, long lastUpdated) {
        ContentValues values = new ContentValues();
        values.put("last_updated", lastUpdated);
        // Changes only the row with this id; an unknown id updates nothing and raises no error.
        Database.getDb().update(TABLE, values, "section_id = ?", new String[]{String.valueOf(sectionId)});
    }
}
