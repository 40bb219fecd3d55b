/*
 * Robolectric tests of push handling in MyFirebaseMessagingService. Messages are built as
 * RemoteMessage bundles and passed to onMessageReceived. Each test reads back the notification
 * posted and the intent its tap would send. Messages with a uri become notifications on
 * PushMessageHandler.CHANNEL_ID. Push turned off and the UPDATE_CONFIG topic post nothing, and a
 * message marked "_ab" ends up on another channel. The file also covers token storage, the login
 * broadcast changing the Braze user, the Braze provider failing without an API key, and
 * FCMTopicManager's setting broadcasts.
 */
package com.calvabex.brazepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;

import com.braze.Braze;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.host.HostSupport;
import com.calvabex.pushnotification.PushData;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.utils.UserPrefs;
import com.google.firebase.messaging.RemoteMessage;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String BASE = "http://localhost:18765/";
    /**
     * The uri most messages carry. The splash test expects the story opened from it to be BASE +
     * "stories/101".
     */
    private static final String FEED = BASE + "feeds/top.xml";
    private Application app;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;
    private MyFirebaseMessagingService service;
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(ContentServer.DEFAULT_PORT);
        HostSupport.startProviders();
        app = RuntimeEnvironment.getApplication();
        // Clears Braze's stored data, including its current user, so no test sees a user set by an
        // earlier one.
        Braze.wipeData(app);
        manager = app.getSystemService(NotificationManager.class);
        notifications = shadowOf(manager);
        // create() runs the service's onCreate before any message is delivered.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * keyValues alternate key and value; for example, message("123", "uri", FEED) gives from=123
     * and uri=FEED. An odd count throws at keyValues[i + 1].
     */
    private RemoteMessage message(String from, String... keyValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /** Delivers the message and returns the content intent of the one notification it posts, or null. */
    private Intent deliver(RemoteMessage message) {
        // Clears earlier notifications so get(0) below is the one this message posted.
        manager.cancelAll();
        service.onMessageReceived(message);
        List<Notification> posted = notifications.getAllNotifications();
        // getSavedIntent reads the Intent wrapped inside the notification's PendingIntent, that
        // is, what a tap would launch.
        return posted.isEmpty() ? null : shadowOf(posted.get(0).contentIntent).getSavedIntent();
    }

    @Test
    public void whizPushNotificationOpensStory() throws Exception {
        Intent tap = deliver(message("123", "uri", FEED, "t", "Top story"));
        assertEquals(FEED, tap.getStringExtra("whizStoryXmlUrl"));
        assertEquals(PushMessageHandler.CHANNEL_ID, tap.getStringExtra("push_channel_id"));
        assertEquals(PushMessageHandler.CHANNEL_ID, notifications.getAllNotifications().get(0).getChannelId());

        // Launching the splash screen with the tap intent should go on to StoryViewActivity with
        // the pushed story.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, tap).setup().get();
        // A one-element array lets the lambda below store the intent it finds.
        Intent[] next = new Intent[1];
        HostSupport.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(StoryViewActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(BASE + "stories/101", ((ContentTable.ContentItem) next[0].getSerializableExtra("StoryFromPush")).getUri());
    }

    @Test
    public void pushOffPostsNothing() {
        FCMTopicManager.enablePush(false);
        assertNull(deliver(message("123", "uri", FEED)));
    }

    @Test
    public void updateConfigMessagePostsNothing() {
        // A message from the UPDATE_CONFIG topic posts no notification, even though it carries a
        // uri.
        assertNull(deliver(message("/topics/UPDATE_CONFIG", "uri", FEED)));
    }

    @Test
    public void otherMessageGoesToBraze() throws Exception {
        // Nothing is posted during onMessageReceived, so deliver returns null. The Braze
        // notification appears later, hence the wait, and it must not use the app's channel.
        assertNull(deliver(message("123", "_ab", "true", "t", "Sale", "a", "From Braze")));
        HostSupport.waitFor(() -> !notifications.getAllNotifications().isEmpty());
        assertNotEquals(PushMessageHandler.CHANNEL_ID, notifications.getAllNotifications().get(0).getChannelId());
    }

    @Test
    public void newTokenIsStored() {
        service.onNewToken("token-1");
        assertEquals("token-1", app.getSharedPreferences("UserPrefs", 0).getString("pushToken", null));
    }

    @Test
    public void loginChangesBrazeUserAndSetsEmail() throws Exception {
        app.getSharedPreferences("UserPrefs", 0).edit().putString("user", "reader@example.com").commit();
        // The broadcast is limited to the app's own package. After idling, Braze's current user id
        // must be the subscriber id.
        app.sendBroadcast(new Intent(app.getPackageName() + ".WHIZ_LOGGED_IN").setPackage(app.getPackageName()).putExtra("arc_subs_id", "sub-1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sub-1", Braze.getInstance(app).getCurrentUser().getUserId());
        File prefs = new File(app.getDataDir(), "shared_prefs");
        // The email reaches Braze's user cache prefs file some time later, so the test polls the
        // file contents.
        HostSupport.waitFor(() -> userCache(prefs).contains("reader@example.com"));
        assertTrue(userCache(prefs).contains("reader@example.com"));
    }

    /**
     * Joins the text of every file in the prefs folder whose name contains "user_cache"; a file
     * that cannot be read is skipped.
     */
    private static String userCache(File dir) {
        StringBuilder text = new StringBuilder();
        for (File file : dir.listFiles((d, name) -> name.contains("user_cache"))) {
            try {
                text.append(new String(Files.readAllBytes(file.toPath())));
            } catch (java.io.IOException ignored) {
            }
        }
        return text.toString();
    }

    @Test
    public void providerWithoutBrazeKeyReportsFailure() {
        Resources resources = app.getResources();
        // A context whose resources return an empty string for the Braze API key and the normal
        // text for every other id.
        ContextWrapper noKey = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                // Built from the app's own assets, metrics and configuration, so only the
                // overridden lookup differs.
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public CharSequence getText(int id) {
                        return id == R.string.com_braze_api_key ? "" : super.getText(id);
                    }
                };
            }
        };
        BrazePushSDKProvider provider = new BrazePushSDKProvider();
        provider.attachInfo(noKey, null);
        // With an empty key the provider's onCreate must report failure.
        assertFalse(provider.onCreate());
    }

    @Test
    public void soundTagIsNormalised() {
        // An "sd" of "D" is expected to become a "sound" of "default"; any other value, such as
        // "chime", is kept as it is.
        RemoteMessage d = message("123", "uri", FEED, "sd", "D");
        deliver(d);
        assertEquals("default", d.getData().get("sound"));
        RemoteMessage chime = message("123", "uri", FEED, "sd", "chime");
        deliver(chime);
        assertEquals("chime", chime.getData().get("sound"));
    }

    @Test
    public void deepLinkOpensAsViewDataAndXmlUriAsStoryFeed() {
        String story = BASE + "stories/102";
        // A whizAppDeepLink in the "extra" JSON wins over the uri. The tap becomes ACTION_VIEW
        // with that link as data.
        Intent extra = deliver(message("123", "extra", "{\"whizAppDeepLink\":\"" + story + "\"}", "uri", FEED));
        assertEquals(Intent.ACTION_VIEW, extra.getAction());
        assertEquals(story, extra.getDataString());
        // A uri that is not an XML feed is also opened as view data.
        assertEquals("whizapp://story/7", deliver(message("123", "uri", "whizapp://story/7")).getDataString());

        // An XML feed uri gives an intent with no action. SectionId arrives as a long extra, 10,
        // and StoryURL arrives inside the PushData extra.
        Intent xml = deliver(message("123", "uri", FEED, "PushType", "4", "SectionId", "10", "StoryURL", story));
        assertNull(xml.getAction());
        assertEquals(10L, xml.getLongExtra("SectionId", 0));
        assertEquals(story, ((PushData) xml.getSerializableExtra("PUSH_DATA")).getStoryUrl());
    }

    @Test
    public void enablePushStoresSettingAndBroadcastsTopics() {
        // With publication 1 current, the topics broadcast lists "1".
        UserPrefs.setCurrentPubId(1);
        FCMTopicManager.enablePush(false);
        assertFalse(PushMessageHandler.isPushEnabled());
        FCMTopicManager.enablePush(true);
        assertTrue(PushMessageHandler.isPushEnabled());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Enabling push sends two broadcasts, the setting and then the topics, so they are the
        // last two in that order.
        Intent setting = sent.get(sent.size() - 2), topics = sent.get(sent.size() - 1);
        assertEquals(app.getPackageName() + ".WHIZ_PUSH_SETTING_UPDATED", setting.getAction());
        assertTrue(setting.getBooleanExtra("WHIZ_PUSH_SETTING_UPDATED", false));
        assertEquals(app.getPackageName() + ".WHIZ_PUSH_TOPICS_SUBSCRIBED", topics.getAction());
        assertEquals(List.of("1"), topics.getStringArrayListExtra("TOPICS"));
    }
}
