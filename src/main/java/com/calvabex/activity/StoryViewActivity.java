/*
 * Chooses one story, with StoryFromPush taking priority over StoryList at StoryIndex. A story
 * without a description is swapped for the copy saved under the same URL. Title and text views are
 * built in code inside a ScrollView, then the full-page ad calls run for the section named by
 * SectionId. The static helpers build the intent and a one-story section used when opening from a
 * push.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvabex.ads.AdUtils;
import com.calvabex.database.ContentTable;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;

/**
 * Shows one story: its title and text. The story comes as StoryFromPush, or as StoryIndex in the
 * StoryList the screen was given.
 */
public class StoryViewActivity extends MFFragmentActivity {
    /** Section id of the one-story section built for a push. */
    private static final int PUSH_SECTION_ID = -97;

    /**
     * SectionId is the section's id widened to long, or 0 with no section; onCreate looks it up
     * again for the ads.
     */
    public static void launchActivityForPushNotification(Activity activity, SectionHandler.NewsSection section,
                                                         ArrayList<ContentTable.ContentItem> stories, int index) {
        Intent intent = new Intent(activity, StoryViewActivity.class);
        intent.putExtra("SectionId", section != null ? (long) section.mSectionId : 0L);
        intent.putExtra("StoryList", stories);
        intent.putExtra("StoryIndex", index);
        intent.putExtra("PushNotification", true);
        activity.startActivity(intent);
    }

    /** A section holding only the story feed at this URL. */
    public static SectionHandler.NewsSection createSingleStoryPushSection(Activity activity, String feedUrl) {
        // The section has the fixed id PUSH_SECTION_ID, list type, the label "Push", and the feed
        // URL as its only source.
        SectionHandler.NewsSection section = new SectionHandler.NewsSection();
        section.mSectionId = PUSH_SECTION_ID;
        section.mSectionType = SectionHandler.TYPE_LIST;
        section.mLabel = "Push";
        section.mUrl = feedUrl;
        return section;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContentTable.ContentItem story = (ContentTable.ContentItem) getIntent().getSerializableExtra("StoryFromPush");
        ArrayList<ContentTable.ContentItem> stories = (ArrayList<ContentTable.ContentItem>) getIntent().getSerializableExtra("StoryList");
        // StoryIndex defaults to 0, the list's first story, when absent.
        if (story == null && stories != null) {
            story = stories.get(getIntent().getIntExtra("StoryIndex", 0));
        }
        // If no saved copy has this URL, the original story is kept and its text view shows
        // nothing.
        if (story != null && story.getDescription() == null) {
            ContentTable.ContentItem saved = ContentTable.getInstance().findStoryContentByUrl(story.getUri());
            if (saved != null) {
                story = saved;
            }
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        // setTextSize(float) takes sp, so the title is 22 sp.
        title.setTextSize(22);
        TextView text = new TextView(this);
        layout.addView(title);
        layout.addView(text);
        // With no story at all, both views stay empty, yet the screen and ad calls still run.
        if (story != null) {
            title.setText(story.getTitle());
            text.setText(story.getDescription());
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
        // A story view counts towards the next full-page ad; one is preloaded for a later view.
        SectionHandler.NewsSection section = SectionHandler.getSection(getIntent().getLongExtra("SectionId", 0));
        AdUtils.showFullPageAdIfRequired(this, section);
        AdUtils.startInterstitialAdWaterfall(this, section);
    }
}
