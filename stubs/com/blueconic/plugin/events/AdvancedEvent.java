/*
 * Stand-in for the BlueConic SDK, which is not served: a small working local replacement.
 * A named event with a list of context values.
 */
package com.blueconic.plugin.events;

import java.util.List;

public class AdvancedEvent {
    private final String eventName;
    private final List<String> context;

    public AdvancedEvent(String eventName, List<String> context) {
        this.eventName = eventName;
        this.context = context;
    }

    public String getEventName() {
        return eventName;
    }

    public List<String> getContext() {
        return context;
    }
}
