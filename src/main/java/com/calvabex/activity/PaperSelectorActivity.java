/*
 * Builds the whole screen in code from the Paper list carried in the publications extra, with no
 * layout resource. An ArrayAdapter shows each paper as one text row, and the click handler reads
 * the same list by position, so row and paper always match.
 */
package com.calvabex.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calvabex.model.Paper;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;

/**
 * Lists the publications; the one tapped is stored as the user's choice and RESULT_OK returned.
 */
public class PaperSelectorActivity extends MFFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<Paper> papers = getIntent().getParcelableArrayListExtra("publications");
        // A missing extra gives an empty list instead of null, so the adapter and the click
        // handler never handle null.
        if (papers == null) {
            papers = new ArrayList<>();
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, papers));
        // A final copy is needed because papers is reassigned above, and the lambda can only
        // capture effectively final locals.
        final ArrayList<Paper> list = papers;
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Paper paper = list.get(position);
            // The result carries no data, so the caller must read the choice from UserPrefs: the
            // id, the name, and a name-to-id entry with the id as a string.
            UserPrefs.setCurrentPubId(paper.getId());
            UserPrefs.setSelectedPapername(paper.getName());
            UserPrefs.setPaperID(paper.getName(), String.valueOf(paper.getId()));
            setResult(RESULT_OK);
            finish();
        });
        setContentView(listView);
    }
}
