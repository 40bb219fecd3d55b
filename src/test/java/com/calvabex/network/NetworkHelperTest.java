/*
 * Tests NetworkHelper's fetch, parse and connectivity methods against a local ContentServer that
 * serves files from ContentServer.DATA, with each "{base}" placeholder replaced by the server's
 * URL. setUp creates the server first, then reads the publication config into AppConfig, because
 * read needs base. Each method is checked on success, while offline, on requests to paths the
 * server lacks, and while DownloadTracker marks a section as downloading. Weather results arrive
 * through a listener, so the weather helper waits on a latch.
 */
package com.calvabex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.host.HostSupport;
import com.calvabex.model.WeatherDataModel;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.weather.Weather;

import contentserver.ContentServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkHelperTest {
    private ContentServer server;
    private Context context;
    private String base;
    private ConnectivityManager cm;

    @Before
    public void setUp() throws Exception {
        // A new server is made for every test, and tearDown stops it after each one.
        server = new ContentServer(ContentServer.DEFAULT_PORT);
        HostSupport.startProviders();
        context = RuntimeEnvironment.getApplication();
        // Kept so that tests can change the active network through Robolectric's shadow of this
        // manager.
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        RemoteConfig.init();   // BaseUrl, as at the app's start
        // This must be set before read is called, since read puts it in place of "{base}".
        base = server.baseUrl();
        AppConfig.setConfig(new JSONObject(read("publication/1.json")).getJSONObject("config"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String read(String file) throws Exception {
        // Each "{base}" in the file becomes the server URL, so "{base}alerts" turns into base +
        // "alerts". The bytes are decoded as UTF-8.
        return new String(Files.readAllBytes(ContentServer.DATA.resolve(file)), "UTF-8").replace("{base}", base);
    }

    /**
     * Sets only the id, type and feed URL; every other field keeps its default.
     */
    private SectionHandler.NewsSection section(int id, int type, String url) {
        SectionHandler.NewsSection section = new SectionHandler.NewsSection();
        section.mSectionId = id;
        section.mSectionType = type;
        section.mUrl = url;
        return section;
    }

    /** The weather call's outcome: the model, or null after the error callback. */
    private List<WeatherDataModel> weather(String url) throws Exception {
        List<WeatherDataModel> results = new ArrayList<>();
        // Each callback adds one entry and counts down, so a second callback would leave two
        // entries in the list.
        CountDownLatch done = new CountDownLatch(1);
        NetworkHelper.getWeather(context, url, "10001", new Weather.OnWeatherLoadedListner() {
            public void onWeatherLoaded(WeatherDataModel model) { results.add(model); done.countDown(); }
            public void onErrorInWeatherLoad() { results.add(null); done.countDown(); }
        });
        // The test fails if no callback arrives within five seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Callers compare the result with a one-element list, so this pause turns a late second
        // callback into a failure.
        Thread.sleep(300);   // a second callback would arrive by now
        return results;
    }

    @Test
    public void galleryComesFromParentIdEndpointAndIsSavedUnderGalleryId() throws Exception {
        // The items come back directly, but their save to ContentTable under gallery id 121 may
        // finish later.
        ArrayList<ContentTable.ContentItem> items = NetworkHelper.getGalleryContents(context, 12, 121);
        assertEquals("Boats leaving the harbour", items.get(0).getTitle());
        assertEquals(2, items.size());
        // Polls up to 50 times at 100 ms, about five seconds in all, until two rows are stored
        // under 121.
        for (int i = 0; i < 50 && ContentTable.getInstance().getAllContentList(121, false).size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(base + "images/1212.jpg", ContentTable.getInstance().getAllContentList(121, false).get(1).getUri());
    }

    @Test
    public void sectionImageIsFirstIconOfPhotoFeed() {
        assertEquals(base + "images/121.jpg", NetworkHelper.getSectionImage(context, section(12, 2, base + "feeds/photos.xml"), false));
    }

    @Test
    public void singleStoryPushContentIsFirstOrMatchingItemAndIsSaved() {
        SectionHandler.NewsSection top = section(10, 1, base + "feeds/top.xml");
        // With no link, the first story of the feed is returned (asset 101). With a story link,
        // the matching one is returned (102).
        assertEquals(101, NetworkHelper.getSingleStoryPushContent(context, top).getAssetId());
        assertEquals(102, NetworkHelper.getSingleStoryPushContent(context, top, base + "stories/102").getAssetId());
        // Finds a saved row by its video URL and checks that it carries section id 10.
        assertEquals(10, ContentTable.getInstance().findStoryContentByUrl(base + "videos/103.mp4").getSectionID());
    }

    @Test
    public void ccpaDetectorStoresCaliforniaFlag() {
        NetworkHelper.detectCcpaDeviceLocation(context);
        assertTrue(UserPrefs.isCCPADeviceInCA());
    }

    @Test
    public void liveTvFeedGivesFirstItem() {
        ContentTable.ContentItem item = NetworkHelper.getAlertBarLiveTVFeed(context);
        assertEquals(base + "videos/live.m3u8", item.getUri());
        assertEquals("Live: evening news", item.getTitle());
        assertEquals(base + "live", item.getShareUrl());
        assertTrue(item.isPaid());
    }

    @Test
    public void alertsTableFeedGivesAlerts() {
        // Checks the second alert's link, so the alerts must be parsed in feed order.
        assertEquals(base + "stories/102", NetworkHelper.getAlertsTableFeed(context).get(1).getLink());
    }

    @Test
    public void dataAsStringIsExactlyTheBody() throws Exception {
        // After placeholder substitution the body must match the file exactly, with no trimming.
        assertEquals(read("alerts.json"), NetworkHelper.getDataAsString(base + "alerts"));
    }

    @Test
    public void weatherReachesListenerWithZipCode() throws Exception {
        // The zip code is passed as the string "10001", and the model must report it as the int
        // 10001.
        WeatherDataModel model = weather(null).get(0);
        assertEquals("New York", model.getCity());
        assertEquals(10001, model.getZip_code());
    }

    @Test
    public void connectivityFollowsActiveNetwork() {
        // Robolectric's default active network counts as connected but not as Wi-Fi. Setting a
        // connected TYPE_WIFI network flips isOnWiFi.
        assertTrue(NetworkHelper.isNetworkConnected(context, false));
        assertFalse(NetworkHelper.isOnWiFi());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkHelper.isOnWiFi());
    }

    @Test
    public void offlineCallsGiveNothing() throws Exception {
        // Setting the flag to true first means the false at the end shows that the detector
        // cleared it.
        UserPrefs.setIsCCPADeviceInCA(true);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).clearAllNetworks();
        // The connectivity check runs against a real activity. Its toast only shows once the main
        // looper is idled.
        MFFragmentActivity activity = Robolectric.buildActivity(MFFragmentActivity.class).setup().get();
        assertFalse(NetworkHelper.isNetworkConnected(activity, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cannot connect to internet. Please try again later...", ShadowToast.getTextOfLatestToast());
        assertNull(NetworkHelper.getGalleryContents(context, 12, 121));
        assertNull(NetworkHelper.getSectionImage(context, section(12, 2, base + "feeds/photos.xml"), false));
        assertNull(NetworkHelper.getSingleStoryPushContent(context, section(10, 1, base + "feeds/top.xml")));
        NetworkHelper.detectCcpaDeviceLocation(context);
        assertFalse(UserPrefs.isCCPADeviceInCA());
        assertNull(NetworkHelper.getDataAsString(base + "alerts"));
        // Offline, the weather call ends in the error callback exactly once.
        assertEquals(Collections.singletonList(null), weather(null));
    }

    @Test
    public void failedRequestsGiveNothing() throws Exception {
        UserPrefs.setIsCCPADeviceInCA(true);
        String missing = base + "missing";
        // Every configured URL now points at a path the server does not serve.
        AppConfig.setConfig(new JSONObject().put("ccpaDetectorUrl", missing).put("alertTableUrl", missing).put("liveVideoUrl", missing).put("useInAppParsing", true));
        // An unknown gallery gives an empty list, whereas offline gives null.
        assertTrue(NetworkHelper.getGalleryContents(context, 12, 999).isEmpty());
        // The section image falls back to the JSON listing (parent_id with forceRefresh) when the feed fails.
        assertEquals(base + "images/1211-small.jpg", NetworkHelper.getSectionImage(context, section(121, 2, missing), true));
        // The feed fails, so no story can match the link.
        assertNull(NetworkHelper.getSingleStoryPushContent(context, section(10, 1, missing), base + "stories/102"));
        NetworkHelper.detectCcpaDeviceLocation(context);
        assertFalse(UserPrefs.isCCPADeviceInCA());
        assertNull(NetworkHelper.getAlertBarLiveTVFeed(context));
        assertTrue(NetworkHelper.getAlertsTableFeed(context).isEmpty());
        assertNull(NetworkHelper.getDataAsString(missing));
        assertEquals(Collections.singletonList(null), weather(missing));
        server.stop();   // and so does a request that gets no answer
        // The weather URL, which answers while the server runs, now gets no response and still
        // yields one error callback.
        assertEquals(Collections.singletonList(null), weather(base + "weather"));
    }

    @Test
    public void sectionAlreadyDownloadingGivesNull() {
        // Both ids are marked as downloading, and the test expects each call to return null.
        DownloadTracker.startDownload(12);
        DownloadTracker.startDownload(121);
        try {
            assertNull(NetworkHelper.getSectionImage(context, section(12, 2, base + "feeds/photos.xml"), false));
            assertNull(NetworkHelper.getGalleryContents(context, 12, 121));
        } finally {
            // Cleared in finally, so that later tests do not find 12 and 121 still marked when an
            // assertion fails.
            DownloadTracker.finishDownload(12);
            DownloadTracker.finishDownload(121);
        }
    }
}
