package com.calvabex.alerttable;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The alert table's rows: one line with each item's title. The row layout argument is not used
 * (AlertTable passes 0); rows use the platform's one-line list item.
 */
public class AlertTableAdapter extends ArrayAdapter<AlertTableItem> {

    public AlertTableAdapter(Activity activity, int resource, ArrayList<AlertTableItem> items) {
        super(activity, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getTitle());
        return row;
    }
}
