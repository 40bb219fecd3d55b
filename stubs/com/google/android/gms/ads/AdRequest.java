/*
 * Stand-in for Google Mobile Ads, whose ad service is not rebuilt: a plain local replacement
 * that fetches and draws nothing.
 * A request keeps what it was built with; the stand-in never sends it.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdRequest {
    private final Set<String> keywords;
    private final String publisherProvidedId;
    private final Map<Class<?>, Bundle> networkExtras;

    protected AdRequest(Set<String> keywords, String publisherProvidedId,
            Map<Class<?>, Bundle> networkExtras) {
        this.keywords = Collections.unmodifiableSet(new LinkedHashSet<>(keywords));
        this.publisherProvidedId = publisherProvidedId;
        this.networkExtras = Collections.unmodifiableMap(new LinkedHashMap<>(networkExtras));
    }

    public Set<String> getKeywords() {
        return keywords;
    }

    /** The publisher-provided id, or null when none was set. */
    public String getPublisherProvidedId() {
        return publisherProvidedId;
    }

    /** The extras bundle added for the adapter class, or null. */
    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }
}
