package com.calvabex.alerttable;

/**
 * One alert of the alert table: its text and the link it opens.
 */
public class AlertTableItem {
    private final String title;
    private final String link;

    public AlertTableItem(String title, String link) {
        this.title = title;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }
}
