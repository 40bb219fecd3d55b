/*
 * Stores and reads stories in the "content" SQLite table through Database.getDb(). ContentItem is
 * a row as a Serializable object, and toValues and fromCursor map it to and from the columns,
 * keeping booleans as 1 or 0. Rows are keyed by asset and section together, and
 * Database.saveContent replaces a row that has the same pair. Sections and galleries share the
 * section_id column; is_gallery decides which of the two delete methods removes a row.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The sections' stories, in the "content" table.
 */
public class ContentTable {
    static final String TABLE = "content";
    /**
     * The composite key lets asset 42 be saved in section 1 and in section 7 as two separate rows.
     */
    static final String CREATE_SQL = "CREATE TABLE " + TABLE + " (asset_id INTEGER, section_id INTEGER, title TEXT, uri TEXT,"
            + " share_url TEXT, icon_path TEXT, description TEXT, type INTEGER, is_paid INTEGER, is_gallery INTEGER,"
            + " PRIMARY KEY (asset_id, section_id))";
    /**
     * Created on the first getInstance call; the object holds no data, and every method goes to
     * the shared database.
     */
    private static ContentTable instance;

    public static class ContentItem implements Serializable {
        private long assetId;
        private long sectionId;
        private String title;
        private String uri;
        private String shareUrl;
        private String iconPath;
        private String description;
        private int type;
        private boolean isPaid;
        private boolean isGallery;

        public ContentItem() {
        }

        /** A copy without the story text, for lists. */
        public static ContentItem createMiniCopy(ContentItem item) {
            ContentItem copy = new ContentItem();
            copy.assetId = item.assetId;
            copy.sectionId = item.sectionId;
            copy.title = item.title;
            copy.uri = item.uri;
            copy.shareUrl = item.shareUrl;
            copy.iconPath = item.iconPath;
            copy.type = item.type;
            copy.isPaid = item.isPaid;
            copy.isGallery = item.isGallery;
            return copy;
        }

        public long getAssetId() { return assetId; }
        public void setAssetId(long assetId) { this.assetId = assetId; }
        public long getSectionID() { return sectionId; }
        public void setSectionId(long sectionId) { this.sectionId = sectionId; }
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        public String getUri() { return uri; }
        public void setUrl(String url) { this.uri = url; }
        public String getShareUrl() { return shareUrl; }
        public void setShareUrl(String shareUrl) { this.shareUrl = shareUrl; }
        public String getIconPath() { return iconPath; }
        public void setIconPath(String iconPath) { this.iconPath = iconPath; }
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
        /** 3 = gallery, 5 = video, any other = story. */
        public int getType() { return type; }
        public void setType(int type) { this.type = type; }
        public boolean isPaid() { return isPaid; }
        public void setIsPaid(boolean isPaid) { this.isPaid = isPaid; }
        public void setIsGallery(boolean isGallery) { this.isGallery = isGallery; }
    }

    /**
     * synchronized, so two threads that make the first call at the same time still share one
     * instance.
     */
    public static synchronized ContentTable getInstance() {
        if (instance == null) {
            instance = new ContentTable();
        }
        return instance;
    }

    static ContentValues toValues(ContentItem item) {
        ContentValues values = new ContentValues();
        values.put("asset_id", item.assetId);
        values.put("section_id", item.sectionId);
        values.put("title", item.title);
        values.put("uri", item.uri);
        values.put("share_url", item.shareUrl);
        values.put("icon_path", item.iconPath);
        values.put("description", item.description);
        values.put("type", item.type);
        // Stored as 1 or 0; fromCursor reads any non-zero value back as true.
        values.put("is_paid", item.isPaid ? 1 : 0);
        values.put("is_gallery", item.isGallery ? 1 : 0);
        return values;
    }

    /**
     * Expects a cursor positioned on a row that has every column; getColumnIndexOrThrow throws
     * IllegalArgumentException when one is missing. Without withDescription the description stays
     * null.
     */
    private static ContentItem fromCursor(Cursor c, boolean withDescription) {
        ContentItem item = new ContentItem();
        item.assetId = c.getLong(c.getColumnIndexOrThrow("asset_id"));
        item.sectionId = c.getLong(c.getColumnIndexOrThrow("section_id"));
        item.title = c.getString(c.getColumnIndexOrThrow("title"));
        item.uri = c.getString(c.getColumnIndexOrThrow("uri"));
        item.shareUrl = c.getString(c.getColumnIndexOrThrow("share_url"));
        item.iconPath = c.getString(c.getColumnIndexOrThrow("icon_path"));
        item.type = c.getInt(c.getColumnIndexOrThrow("type"));
        item.isPaid = c.getInt(c.getColumnIndexOrThrow("is_paid")) != 0;
        item.isGallery = c.getInt(c.getColumnIndexOrThrow("is_gallery")) != 0;
        if (withDescription) {
            item.description = c.getString(c.getColumnIndexOrThrow("description"));
        }
        return item;
    }

    /** The saved story with this URL, null when there is none. */
    public ContentItem findStoryContentByUrl(String url) {
        // The limit "1" keeps a single row, and with no ORDER BY nothing decides which row comes
        // back when the URL is saved under several sections. Try-with-resources closes the cursor.
        try (Cursor c = Database.getDb().query(TABLE, null, "uri = ?", new String[]{url}, null, null, null, "1")) {
            return c.moveToFirst() ? fromCursor(c, true) : null;
        }
    }

    /** A section's saved stories in the order they were saved; without their text unless asked. */
    public ArrayList<ContentItem> getAllContentList(long sectionId, boolean withDescription) {
        ArrayList<ContentItem> list = new ArrayList<>();
        // Ordering by rowid gives insertion order; a row that saveContent replaces is deleted and
        // inserted again, so it gets a new rowid and moves to the end.
        try (Cursor c = Database.getDb().query(TABLE, null, "section_id = ?", new String[]{String.valueOf(sectionId)}, null, null, "rowid")) {
            while (c.moveToNext()) {
                list.add(fromCursor(c, withDescription));
            }
        }
        return list;
    }

    public int deleteSectionContent(long sectionId) {
        // Removes only the section's non-gallery rows and returns how many were removed; gallery
        // rows with the same id stay.
        return Database.getDb().delete(TABLE, "section_id = ? AND is_gallery = 0", new String[]{String.valueOf(sectionId)});
    }

    public int deleteGalleryContent(long galleryId) {
        // The gallery id is matched against section_id, and only rows saved with isGallery true
        // are removed.
        return Database.getDb().delete(TABLE, "section_id = ? AND is_gallery = 1", new String[]{String.valueOf(galleryId)});
    }

    public int delete(long assetId, long sectionId) {
        // Removes the single row with this key pair, or returns 0 when there is none.
        return Database.getDb().delete(TABLE, "asset_id = ? AND section_id = ?", new String[]{String.valueOf(assetId), String.valueOf(sectionId)});
    }
}
