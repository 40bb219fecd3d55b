package com.calvabex.network;

/**
 * Parses a home-page section's XML feed, which has the same items as any section feed.
 */
public class XmlParserHomePage extends XmlParser {
}
