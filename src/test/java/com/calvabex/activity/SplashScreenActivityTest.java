/*
 * Drives SplashScreenActivity under Robolectric and checks which screen it starts next for each
 * kind of launch. The launches covered are a cold start, offline starts with and without cached
 * sections, deep links, push extras and the audio-player notification, plus the splash's own rules
 * for setup, animation and launch sound. Each test builds the splash with start(). next() then
 * polls the application's started-activity queue until an intent appears, so a check still holds
 * when the splash decides its next screen after start() has returned. setUp opens a ContentServer
 * whose baseUrl prefixes the story, video and feed links, and tearDown stops it, since every test
 * opens one on the same default port.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.database.ContentTable;
import com.calvabex.database.Database;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.host.AppStart;
import com.calvabex.host.HostSupport;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.setuppage.SetupActivity;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.UserPrefs;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import contentserver.ContentServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    private ContentServer server;
    private String base;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Every link the tests build starts with base, so each story, video or feed request goes
        // to this server.
        server = new ContentServer(ContentServer.DEFAULT_PORT);
        base = server.baseUrl();
        HostSupport.startProviders();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * setup() runs the activity through create, start and resume before get() hands it back, so
     * the splash has begun its start-up work by the time a test checks anything.
     */
    private Activity start(Intent intent) {
        return Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
    }

    private Intent splash() {
        return new Intent(app, SplashScreenActivity.class);
    }

    /** Waits for the next screen the app starts. */
    private Intent next() throws InterruptedException {
        // A one-element array lets the lambda store the intent it polled. Robolectric's
        // getNextStartedActivity removes the intent it returns, so each call to next() yields the
        // following started screen.
        Intent[] next = new Intent[1];
        HostSupport.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private void assertOpens(Class<?> screen, Intent next) {
        // Reads the explicit component's class name; a browser intent has no component and would
        // fail here, so the browser tests check getComponent and the action instead.
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    /**
     * Stores a chosen paper, its name and its name-to-id mapping. Tests that call this start as a
     * returning user. The setup test stores only the id and expects SetupActivity.
     */
    private void choosePaper() {
        UserPrefs.setCurrentPubId(1);
        UserPrefs.setSelectedPapername("Daily Courier");
        UserPrefs.setPaperID("Daily Courier", "1");
    }

    // --- jobs ---

    @Test
    public void coldStartGoesThroughPaperSelectorToSectionFront() throws Exception {
        // Follows the screens from the splash, picking "Daily Courier", until the walk ends on the
        // last activity.
        Activity last = AppStart.follow(start(splash()), "Daily Courier", false);

        assertTrue(last instanceof SectionFrontActivity);
        // The section front's list and ContentTable, read with a limit of 10, must both hold the
        // same three stories.
        assertEquals(3, ((ListView) last.findViewById(R.id.storyList)).getCount());
        assertEquals(1, UserPrefs.getCurrentPubId());
        assertEquals("Daily Courier", AppConfig.getPaperName());
        assertEquals(3, ContentTable.getInstance().getAllContentList(10, false).size());
    }

    @Test
    public void offlineWithCacheShowsToastAndSectionFront() throws Exception {
        choosePaper();
        // Fetches the sections once while online so a cached copy exists before the network is
        // cut.
        assertNotNull(NetworkHelper.getSections(app, true));
        AppStart.setOnline(false);
        start(splash());

        assertOpens(SectionFrontActivity.class, next());
        assertEquals("Error fetching data from server. Loading app with cached data...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineWithoutCacheShowsRetryAndRetryStartsAgain() throws Exception {
        AppStart.setOnline(false);
        Activity splash = start(splash());
        // The retry and cancel buttons must appear, and while offline no screen may start.
        HostSupport.waitFor(() -> splash.findViewById(R.id.retry).isShown());
        assertTrue(splash.findViewById(R.id.retry).isShown() && splash.findViewById(R.id.cancel).isShown());
        assertNull(shadowOf(app).getNextStartedActivity());

        AppStart.setOnline(true);
        // With the network back, retry runs the start again; no paper is chosen, so it leads to
        // the paper selector.
        splash.findViewById(R.id.retry).performClick();
        assertOpens(PaperSelectorActivity.class, next());
    }

    @Test
    public void deepLinkToSavedStoryOpensStoryView() throws Exception {
        choosePaper();
        // The saved story's URL equals the deep link's data. The splash is expected to find it
        // locally and open it with its section id and its place in the story list.
        ContentTable.ContentItem story = new ContentTable.ContentItem();
        story.setAssetId(111);
        story.setSectionId(11);
        story.setTitle("Saved story");
        story.setUrl(base + "stories/111");
        Database.saveContent(new ArrayList<>(List.of(story)));
        start(splash().setAction(Intent.ACTION_VIEW).setData(Uri.parse(base + "stories/111")));

        Intent next = next();
        assertOpens(StoryViewActivity.class, next);
        assertEquals(11L, next.getLongExtra("SectionId", 0));
        List<?> stories = (List<?>) next.getSerializableExtra("StoryList");
        // StoryIndex defaults to -1, so a missing index makes get throw instead of passing by
        // chance.
        assertEquals("Saved story", ((ContentTable.ContentItem) stories.get(next.getIntExtra("StoryIndex", -1))).getTitle());
    }

    @Test
    public void contentPushForVideoOpensVideoPlayer() throws Exception {
        choosePaper();
        // PushType 1 together with a video URL must lead to the video player, with the URL passed
        // on as VideoUrl.
        start(splash().putExtra("WhizStoryUrl", base + "videos/103.mp4").putExtra("PushType", 1).putExtra("PushNotification", true));

        Intent next = next();
        assertOpens(VideoPlayerActivity.class, next);
        assertEquals(base + "videos/103.mp4", next.getStringExtra("VideoUrl"));
    }

    @Test
    public void deepLinkNotFoundOpensBrowser() throws Exception {
        choosePaper();
        start(splash().setAction(Intent.ACTION_VIEW).setData(Uri.parse(base + "stories/999")));

        Intent next = next();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(base + "stories/999", next.getDataString());
        // A null component means an implicit VIEW intent for the browser, not a screen of this
        // app.
        assertNull(next.getComponent());
    }

    @Test
    public void sectionPushOpensThatSection() throws Exception {
        choosePaper();
        // PushType 5 carries a SectionId; the section front must receive the same id, 11.
        start(splash().putExtra("PushType", 5).putExtra("SectionId", 11L).putExtra("PushNotification", true));

        Intent next = next();
        assertOpens(SectionFrontActivity.class, next);
        assertEquals(11L, next.getLongExtra("SectionId", 0));
    }

    @Test
    public void singleStoryXmlPushOpensFetchedStory() throws Exception {
        // No paper is chosen here. The story parsed from the feed still opens, handed over whole
        // in the StoryFromPush extra.
        start(splash().putExtra("whizStoryXmlUrl", base + "feeds/top.xml"));

        Intent next = next();
        assertOpens(StoryViewActivity.class, next);
        assertEquals("City council approves new park", ((ContentTable.ContentItem) next.getSerializableExtra("StoryFromPush")).getTitle());
    }

    @Test
    public void storyPushWhoseLinkHoldsNoStoryOpensTheLinkInTheBrowser() throws Exception {
        choosePaper();
        // The link leads to no story, so the push falls back to a VIEW intent for the same URL.
        start(splash().putExtra("whizStoryXmlUrl", base + "stories/999"));

        Intent next = next();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(base + "stories/999", next.getDataString());
    }

    @Test
    public void audioPlayerNotificationOpensSectionFront() throws Exception {
        choosePaper();
        // The AudioPlayer flag must be passed on to the section front.
        start(splash().putExtra("AudioPlayer", true).putExtra("SectionId", 10L));

        Intent next = next();
        assertOpens(SectionFrontActivity.class, next);
        assertTrue(next.getBooleanExtra("AudioPlayer", false));
    }

    // --- rules ---

    @Test
    public void withoutAStoredPaperTheStartOpensSetup() throws Exception {
        // Only the publication id is stored, with no paper name, which must send the user to
        // setup.
        UserPrefs.setCurrentPubId(1);
        start(splash());
        assertOpens(SetupActivity.class, next());
    }

    @Test
    public void splashAnimatesAndNamesThePaperOnlyWhenRemoteConfigSaysSo() throws Exception {
        AppConfig.setConfig(new JSONObject("{\"paperName\": \"Daily Courier\"}"));
        // setDefaultsAsync completes asynchronously, so the loop waits for it before the splash
        // reads the values. Animation off and GroupId 0 give an unanimated logo and a hidden paper
        // name.
        Task<Void> off = FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("AnimatedSplash", false, "GroupId", 0));
        while (!off.isComplete()) Thread.sleep(10);
        Activity splash = start(splash());
        // Runs the work the splash posted to the main looper, so the animation and the name's
        // visibility are settled before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(splash.findViewById(R.id.pub_image).getAnimation());
        assertEquals(View.GONE, splash.findViewById(R.id.tvPaperName).getVisibility());

        // the splash's RemoteConfig.init() brings the in-app values (animation on, a group app) for the next start
        for (int i = 0; i < 50 && !RemoteConfig.showAnimatedSplash(); i++) Thread.sleep(100);
        // Polls up to 50 times at 100 ms, about five seconds, for the fetched values to take
        // effect.
        splash = start(splash());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(splash.findViewById(R.id.pub_image).getAnimation());
        assertEquals("Daily Courier", ((TextView) splash.findViewById(R.id.tvPaperName)).getText().toString());
    }

    @Test
    public void launchSoundPlaysOnlyWithTheRingerOn() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // The shadow player needs media info for any source in order to prepare. The create
        // listener records every MediaPlayer the splash makes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // One start in silent mode and one in normal mode: exactly one player must be created,
        // from the second start.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        start(splash());
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        start(splash());

        for (int i = 0; i < 50 && !played(players); i++) Thread.sleep(100);
        assertEquals(1, players.size());
        assertTrue(played(players));
    }

    private static boolean played(List<MediaPlayer> players) {
        // END counts as played, because the sound may finish and the player be released before the
        // poll sees STARTED.
        ShadowMediaPlayer.State state = players.isEmpty() ? null : shadowOf(players.get(0)).getState();
        // playing, or played to its end and released
        return state == ShadowMediaPlayer.State.STARTED || state == ShadowMediaPlayer.State.END;
    }
}
