package com.calvabex.pushnotification;

import java.io.Serializable;

/**
 * What a push carries to the app: its type (4 = single story from a feed), the feed and the story.
 */
public class PushData implements Serializable {
    private final int pushType;
    private final String feedUrl;
    private final String storyUrl;

    public PushData(int pushType, String feedUrl, String storyUrl) {
        this.pushType = pushType;
        this.feedUrl = feedUrl;
        this.storyUrl = storyUrl;
    }

    public int getPushType() {
        return pushType;
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public String getStoryUrl() {
        return storyUrl;
    }
}
