package com.calvabex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;

/**
 * The app's SQLite database: the sections of the chosen publication and their stories.
 */
public class Database extends SQLiteOpenHelper {
    private static final String DB_NAME = "news.db";
    private static final int DB_VERSION = 1;
    private static Database instance;

    private Database(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    static synchronized SQLiteDatabase getDb() {
        if (instance == null) {
            instance = new Database(MFApp.getContext());
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SectionTable.CREATE_SQL);
        db.execSQL(ContentTable.CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + SectionTable.TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + ContentTable.TABLE);
        onCreate(db);
    }

    /**
     * Replaces the saved sections with these, marks the cache as available and returns them.
     * Runs on the calling thread, which is a background one.
     */
    public static ArrayList<SectionTable.Section> saveSectionsAsync(ArrayList<SectionTable.Section> sections) {
        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            db.delete(SectionTable.TABLE, null, null);
            for (SectionTable.Section section : sections) {
                db.insert(SectionTable.TABLE, null, SectionTable.toValues(section));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        UserPrefs.setCacheAvilable(true);
        return sections;
    }

    /** Saves the stories, replacing a saved one with the same asset and section. */
    public static boolean saveContent(ArrayList<ContentTable.ContentItem> items) {
        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            for (ContentTable.ContentItem item : items) {
                db.insertWithOnConflict(ContentTable.TABLE, null, ContentTable.toValues(item), SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Log.w("Database", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }
}
