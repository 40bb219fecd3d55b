/*
 * Turns every item element of a section's RSS feed into a content item tagged with that section,
 * reading child values through the DOM parser's getValue. parseSuccess belongs to the instance and
 * is only set true after a whole feed has been read.
 */
package com.calvabex.network;

import android.util.Log;

import com.calvabex.alertbar.XmlDOMParser;
import com.calvabex.database.ContentTable;
import com.calvabex.utils.SectionHandler;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.BufferedInputStream;
import java.util.ArrayList;

/**
 * Parses a section's XML feed: RSS items with guid, title, link, description, type, image and paid.
 */
public class XmlParser {
    private boolean parseSuccess = false;

    public boolean isParseSuccess() {
        return parseSuccess;
    }

    /** The feed's items, tagged with the section's id; null when the feed cannot be read. */
    public ArrayList<ContentTable.ContentItem> parseContent(BufferedInputStream in, SectionHandler.NewsSection section) {
        XmlDOMParser parser = new XmlDOMParser();
        // The stream is closed here whether the parse succeeds or fails, so the caller must not
        // read it afterwards.
        try (BufferedInputStream stream = in) {
            NodeList nodes = parser.getDocument(stream).getElementsByTagName("item");
            ArrayList<ContentTable.ContentItem> items = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                ContentTable.ContentItem item = new ContentTable.ContentItem();
                String guid = parser.getValue(e, "guid");
                String link = parser.getValue(e, "link");
                // A numeric guid is the id itself ("12345" gives 12345); any other guid falls back
                // to the link's hashCode, which can be negative.
                item.setAssetId(guid.matches("\\d+") ? Long.parseLong(guid) : link.hashCode());
                item.setSectionId(section.mSectionId);
                item.setTitle(parser.getValue(e, "title"));
                item.setUrl(link);
                item.setShareUrl(link);
                item.setDescription(parser.getValue(e, "description"));
                String type = parser.getValue(e, "type");
                // An empty type means 1; a non-numeric value makes parseInt throw, and the catch
                // then returns null for the whole feed.
                item.setType(type.isEmpty() ? 1 : Integer.parseInt(type));
                item.setIconPath(parser.getValue(e, "image"));
                String paid = parser.getValue(e, "paid");
                // Empty or "0" is free; any other value, such as "1", is paid.
                item.setIsPaid(!paid.isEmpty() && !paid.equals("0"));
                items.add(item);
            }
            parseSuccess = true;
            return items;
        } catch (Exception e) {
            Log.w("XmlParser", e);
            return null;
        }
    }
}
