/*
 * Adapts a list of strings for a Spinner. The platform's dropdown item layout serves both the
 * closed view and the open list rows.
 */
package com.calvabex.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter showing a list of texts.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> {

    public CustomSpinnerAdapter(Context context, List<String> items) {
        super(context, android.R.layout.simple_spinner_dropdown_item, items);
    }
}
