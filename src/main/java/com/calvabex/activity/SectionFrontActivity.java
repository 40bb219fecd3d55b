/*
 * Builds the section front: takes over the alert bar, resolves the section to show, and binds an
 * empty title adapter to the story list. It then requests a banner and fills the titles from a
 * background thread. onResume and onPause keep the alert bar updated while the screen is visible
 * and paused otherwise.
 */
package com.calvabex.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calvabex.ads.AdUtils;
import com.calvabex.alerttable.AlertTable;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The section front: the titles of a section's stories (the SectionId extra, else the home page's
 * first section), from the database or, when none are saved, downloaded.
 */
public class SectionFrontActivity extends MFFragmentActivity {
    private SectionHandler.NewsSection section;
    private ArrayAdapter<String> titles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.section_front);
        // The alert bar is bound to the screen that shows it: a new section front takes it over.
        AlertTable.pause();
        AlertTable.destroy();
        // This follows setContentView, so the layout holding R.id.alertTable is already set when
        // the new bar is created.
        AlertTable.getInstance(this, R.id.alertTable);
        // Sections are loaded only when no list exists yet.
        if (SectionHandler.getSectionList() == null) {
            SectionHandler.initSections(this, null);
        }
        // An absent SectionId reads as 0. When no section matches, the fallback below takes the
        // first home page section, or the first list section if the home page has none.
        section = SectionHandler.getSection(getIntent().getLongExtra("SectionId", 0));
        List<SectionHandler.NewsSection> homePage = SectionHandler.getHomePageSections();
        if (section == null) {
            section = homePage != null && !homePage.isEmpty() ? homePage.get(0) : SectionHandler.getFirstListSection();
        }
        titles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ((ListView) findViewById(R.id.storyList)).setAdapter(titles);
        // The banner is requested even when section is still null.
        AdUtils.loadAdhesionBannerAd(this, section);
        // With no section, the title stays as it was and the list stays empty.
        if (section != null) {
            setTitle(section.mLabel);
            loadStories();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AlertTable.update();
    }

    @Override
    protected void onPause() {
        // The alert bar is paused before super.onPause, while this screen is still its owner.
        AlertTable.pause();
        super.onPause();
    }

    private void loadStories() {
        new Thread(() -> {
            // The database read runs off the main thread. A download happens only when the
            // database has nothing for this section, and a null download leaves the empty list.
            ArrayList<ContentTable.ContentItem> items = ContentTable.getInstance().getAllContentList(section.mSectionId, false);
            if (items.isEmpty()) {
                ArrayList<ContentTable.ContentItem> downloaded = NetworkHelper.getSectionContents(this, section, false);
                if (downloaded != null) {
                    items = downloaded;
                }
            }
            List<String> list = new ArrayList<>();
            for (ContentTable.ContentItem item : items) {
                list.add(item.getTitle());
            }
            // The ArrayAdapter change notifies the ListView, so it runs on the UI thread; clear
            // then addAll replaces any earlier titles.
            runOnUiThread(() -> {
                titles.clear();
                titles.addAll(list);
            });
        }).start();
    }
}
