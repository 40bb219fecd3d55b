package com.calvabex.network;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps one download at a time per section.
 */
public class DownloadTracker {
    private static final Set<Long> downloading = new HashSet<>();

    /** False when the section is already downloading; otherwise marks it and returns true. */
    public static synchronized boolean startDownload(long sectionId) {
        return downloading.add(sectionId);
    }

    public static synchronized void finishDownload(long sectionId) {
        downloading.remove(sectionId);
    }
}
