/*
 * Stand-in for the BlueConic SDK, which is not served: a small working local replacement.
 * Hands out the one BlueConicEventManager of the process.
 */
package com.blueconic.plugin.events;

public final class BlueConicEventFactory {
    private static BlueConicEventManager manager;

    private BlueConicEventFactory() {
    }

    public static synchronized BlueConicEventManager getInstance() {
        if (manager == null) {
            manager = new BlueConicEventManager();
        }
        return manager;
    }
}
