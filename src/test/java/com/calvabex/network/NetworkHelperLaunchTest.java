/*
 * Robolectric tests of NetworkHelper fetching publication 1's config and sections, and a section's
 * stories, from the local ContentServer. The getSections tests empty AppConfig and check whether
 * the paper name comes back, which tells a refresh from a read of saved sections. Such a refresh
 * is seen on a first call, on a changed stored or server Last-Modified, and on a changed stored
 * version. getSectionContents uses the XML feed when useInAppParsing is set and the feed loads,
 * and otherwise JSON. Stories are then saved to ContentTable in the background, which saved waits
 * for.
 */
package com.calvabex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.calvabex.database.ContentTable;
import com.calvabex.host.HostSupport;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** NetworkHelper's part in the launch: the publication's config and sections, and a section's contents. */
@RunWith(RobolectricTestRunner.class)
public class NetworkHelperLaunchTest {
    private ContentServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(ContentServer.DEFAULT_PORT);
        HostSupport.startProviders();
        app = RuntimeEnvironment.getApplication();
        // Makes publication 1 current, so its file publication/1.json is what the server reports
        // on.
        UserPrefs.setCurrentPubId(1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SectionHandler.NewsSection section(int id, String url) {
        SectionHandler.NewsSection section = new SectionHandler.NewsSection();
        section.mSectionId = id;
        // A null url stays null, giving a section with no feed.
        section.mUrl = url == null ? null : server.baseUrl() + url;
        return section;
    }

    /** The section's saved stories once the background save has run. */
    private ArrayList<ContentTable.ContentItem> saved(int sectionId) throws InterruptedException {
        // The wait ends only when the list has items, so it suits sections expected to have saved
        // stories.
        HostSupport.waitFor(() -> !ContentTable.getInstance().getAllContentList(sectionId, true).isEmpty());
        return ContentTable.getInstance().getAllContentList(sectionId, true);
    }

    @Test
    public void getSectionsRefreshesOnNewLastModifiedOrAppVersionAndReadsDatabaseOtherwise() throws Exception {
        // The first call refreshes, returning three sections and storing the config with its paper
        // name.
        assertEquals(3, NetworkHelper.getSections(app, true).size());
        assertEquals("Daily Courier", AppConfig.getPaperName());

        AppConfig.setConfig(new JSONObject()); // only a refresh stores the config again
        // The sections still come back, but the paper name stays empty, so no refresh happened.
        assertEquals("Local", NetworkHelper.getSections(app, true).get(1).label);
        assertEquals("", AppConfig.getPaperName());

        // A stored Last-Modified of 1 differs from the server's value, so the next call refreshes.
        UserPrefs.setLastModified(1);
        NetworkHelper.getSections(app, true);
        assertEquals("Daily Courier", AppConfig.getPaperName());

        // the server's Last-Modified (an HTTP-date) moves on when the publication changes
        AppConfig.setConfig(new JSONObject());
        Path publication = ContentServer.DATA.resolve("publication/1.json");
        FileTime modified = Files.getLastModifiedTime(publication);
        // Moves the file's time 60 s on, so the server's Last-Modified changes. The finally block
        // restores it even if the call throws.
        Files.setLastModifiedTime(publication, FileTime.fromMillis(modified.toMillis() + 60000));
        try {
            NetworkHelper.getSections(app, true);
        } finally {
            Files.setLastModifiedTime(publication, modified);
        }
        assertEquals("Daily Courier", AppConfig.getPaperName());

        AppConfig.setConfig(new JSONObject());
        // A stored version of 1 differs from the app's, which forces a refresh.
        UserPrefs.setLastModifiedVersion(1);
        NetworkHelper.getSections(app, true);
        assertEquals("Daily Courier", AppConfig.getPaperName());
    }

    @Test
    public void getSectionsWithoutCheckSkipsTheRequestForTwoHours() {
        NetworkHelper.getSections(app, true);
        // Right after a refresh, a call without the check returns null.
        assertNull(NetworkHelper.getSections(app, false));
        // Dates the last update 2 hours (7,200,000 ms) plus 1 ms ago, just past the limit, so the
        // request is made again.
        UserPrefs.setConfigLastUpdated(System.currentTimeMillis() - 2 * 60 * 60 * 1000 - 1);
        assertEquals(3, NetworkHelper.getSections(app, false).size());
    }

    @Test
    public void getSectionContentsTakesTheXmlFeedFirstAndSavesIt() throws Exception {
        AppConfig.setConfig(new JSONObject("{\"useInAppParsing\": true}"));
        // The XML feed gives three stories.
        ArrayList<ContentTable.ContentItem> items = NetworkHelper.getSectionContents(app, section(11, "feeds/top.xml"), false);

        assertEquals(3, items.size());
        assertNull(items.get(0).getDescription()); // the caller gets short copies
        // The stored copy keeps the full description.
        assertEquals("The council voted to turn the old rail yard into a park.", saved(11).get(0).getDescription());
    }

    @Test
    public void getSectionContentsFallsBackToJson() throws Exception {
        AppConfig.setConfig(new JSONObject("{\"useInAppParsing\": true}"));
        // A feed that fails to load falls back to JSON, which has two stories.
        assertEquals("School board elects new chair", NetworkHelper.getSectionContents(app, section(11, "feeds/missing.xml"), false).get(0).getTitle());
        assertEquals(2, saved(11).size());
        // so do a section without a feed and a config without in-app parsing
        assertEquals(2, NetworkHelper.getSectionContents(app, section(11, null), false).size());
        AppConfig.setConfig(new JSONObject());
        assertEquals(2, NetworkHelper.getSectionContents(app, section(11, "feeds/top.xml"), false).size());
    }

    @Test
    public void jsonFallbackSendsItsCredentials() throws Exception {
        // Frees the port so a recorder can listen there instead. It logs each request's
        // Authorization header and answers 404.
        server.stop();
        List<String> authorization = new ArrayList<>();
        HttpServer recorder = HttpServer.create(new InetSocketAddress("localhost", ContentServer.DEFAULT_PORT), 0);
        recorder.createContext("/", exchange -> {
            authorization.add(exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        recorder.start();
        try {
            NetworkHelper.getSectionContents(app, section(11, null), false);
        } finally {
            // Stopped in finally so the port is released even if the call throws.
            recorder.stop(0);
        }
        // Exactly one request is expected, carrying Basic plus the Base64 of the configured
        // credential string.
        assertEquals(List.of("Basic " + Base64.getEncoder().encodeToString("<username>:<password>".getBytes())), authorization);
    }
}
