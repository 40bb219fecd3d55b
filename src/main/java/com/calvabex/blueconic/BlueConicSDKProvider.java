/*
 * Content provider used only for onCreate, which Android runs when the app process starts. There
 * it creates the BlueConic manager singleton if the bc_server_url string is non-empty. It exposes
 * no data.
 */
package com.calvabex.blueconic;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class BlueConicSDKProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        Log.d(getClass().getSimpleName(), "onCreate()");
        Context context = getContext();
        if (context != null) {
            String bc_server_url = context.getString(R.string.bc_server_url);
            if (!TextUtils.isEmpty(bc_server_url)) {
                WhizBlueConic.getInstance();
                Log.d(getClass().getSimpleName(), "BlueConic SDK initialized successfully...");
                return true;
            } else {
                Log.w(getClass().getName(), new Exception("BlueConic server url Not found"));
            }
        }
        return false;
    }

    /**
     * The data operations do nothing: insert, getType and query return null, and delete and update
     * report 0 rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

}
