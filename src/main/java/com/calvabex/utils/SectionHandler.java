/*
 * Turns SectionTable rows into NewsSection objects held in two static lists. sectionList, filled
 * by initSections, serves lookups by id and the search for the first list section.
 * homePageSections, filled separately by initHomePageSections, keeps only the list sections. Both
 * lists are null until their init call, and each init replaces its list whole.
 */
package com.calvabex.utils;

import android.content.Context;

import com.calvabex.database.SectionTable;
import com.calvabex.network.NetworkHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The publication's sections as the screens use them, built from the section table.
 */
public class SectionHandler {
    /**
     * Types 1 and 4 are the sections that list stories; 4 is the timeline, which
     * downloadFirstSectionContentIfNotTimeline skips.
     */
    public static final int TYPE_LIST = 1;
    public static final int TYPE_TIMELINE = 4;

    private static List<NewsSection> sectionList;
    private static List<NewsSection> homePageSections;

    public static class NewsSection {
        public int mSectionId;
        public int mSectionType;
        public String mLabel;
        public String mUrl;
        public String mSearchTerm;
        public String mBannerAdJson;
        public String mDfpBannerAd;
        public String mInterstitialAdJson;

        public NewsSection() {
        }

        /**
         * Copies the row's fields; mSearchTerm is not in the row and stays null.
         */
        NewsSection(SectionTable.Section section) {
            mSectionId = section.sectionId;
            mSectionType = section.type;
            mLabel = section.label;
            mUrl = section.url;
            mBannerAdJson = section.bannerAdJson;
            mDfpBannerAd = section.dfpBannerAd;
            mInterstitialAdJson = section.interstitialAdJson;
        }
    }

    public static List<NewsSection> getSectionList() {
        return sectionList;
    }

    /** Takes the given sections, or with null the ones saved in the database. */
    public static void initSections(Context context, ArrayList<SectionTable.Section> sections) {
        // Passing null reloads the saved sections rather than clearing the list.
        if (sections == null) {
            sections = SectionTable.getInstance().getSectionList(-1, "\"order\"");
        }
        sectionList = toNewsSections(sections);
    }

    private static List<NewsSection> toNewsSections(List<SectionTable.Section> sections) {
        List<NewsSection> list = new ArrayList<>(sections.size());
        for (SectionTable.Section section : sections) {
            list.add(new NewsSection(section));
        }
        return list;
    }

    /**
     * A linear scan that compares the int id with the long argument; it returns null when the id
     * is unknown or initSections has not run.
     */
    public static NewsSection getSection(long sectionId) {
        if (sectionList != null) {
            for (NewsSection section : sectionList) {
                if (section.mSectionId == sectionId) {
                    return section;
                }
            }
        }
        return null;
    }

    private static boolean isListSection(NewsSection section) {
        return section.mSectionType == TYPE_LIST || section.mSectionType == TYPE_TIMELINE;
    }

    /** The first section that lists stories, null when there is none. */
    public static NewsSection getFirstListSection() {
        // Sections of other types that come before it are passed over: with types 2, 4 and 1 in
        // that order, the type 4 section is returned.
        if (sectionList != null) {
            for (NewsSection section : sectionList) {
                if (isListSection(section)) {
                    return section;
                }
            }
        }
        return null;
    }

    /** Fetches the first list section's stories ahead of the section front, unless it is a timeline. */
    public static void downloadFirstSectionContentIfNotTimeline(Context context) {
        NewsSection first = getFirstListSection();
        // When the first list section is a timeline, nothing is fetched, even if a later list
        // section is not a timeline.
        if (first != null && first.mSectionType != TYPE_TIMELINE) {
            NetworkHelper.getSectionContents(context, first, false);
        }
    }

    /** The sections of the home page: the list sections, in order. */
    public static void initHomePageSections(ArrayList<SectionTable.Section> sections) {
        List<NewsSection> list = new ArrayList<>();
        // The order is that of the given rows, and the result does not depend on sectionList.
        for (NewsSection section : toNewsSections(sections)) {
            if (isListSection(section)) {
                list.add(section);
            }
        }
        homePageSections = list;
    }

    public static List<NewsSection> getHomePageSections() {
        return homePageSections;
    }
}
