/*
 * Stand-in for the BlueConic SDK, which is not served: a small working local replacement.
 * Published events are only recorded, never sent.
 */
package com.blueconic.plugin.events;

import java.util.ArrayList;
import java.util.List;

public class BlueConicEventManager {
    private final List<AdvancedEvent> publishedEvents = new ArrayList<>();

    /** Made only by BlueConicEventFactory. */
    BlueConicEventManager() {
    }

    public synchronized void publish(AdvancedEvent event) {
        publishedEvents.add(event);
    }

    /** The published events, oldest first. */
    public synchronized List<AdvancedEvent> getPublishedEvents() {
        return new ArrayList<>(publishedEvents);
    }
}
