/*
 * Robolectric tests of the alert bar in SectionFrontActivity. Each test points AppConfig's
 * alertTableUrl at a path on a local ContentServer, builds the activity, and then checks the bar's
 * rows, visibility and tap intents. feed must run before start builds the activity. It can run
 * again later to change what the next update fetches. tearDown pauses and destroys AlertTable
 * before stopping the server, so no test leaves a live alert table behind.
 */
package com.calvabex.alerttable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.host.HostSupport;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;

import contentserver.ContentServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AlertTableTest {
    private ContentServer server;
    private ActivityController<SectionFrontActivity> controller;
    private SectionFrontActivity activity;

    @Before
    public void setUp() throws Exception {
        // A new server is made for each test; tearDown stops it.
        server = new ContentServer(ContentServer.DEFAULT_PORT);
        HostSupport.startProviders();
    }

    @After
    public void tearDown() {
        // Pause comes before destroy here, and both run before the server stops.
        AlertTable.pause();
        AlertTable.destroy();
        server.stop();
    }

    private void feed(String path) throws Exception {
        // Replaces the whole config with one holding only alertTableUrl; for example, "alerts"
        // gives server.baseUrl() + "alerts".
        AppConfig.setConfig(new JSONObject().put("alertTableUrl", server.baseUrl() + path));
    }

    private void start(String path) throws Exception {
        feed(path);
        // Robolectric's setup() takes the activity through create, start and resume, so the bar
        // begins loading from the config set just before.
        controller = Robolectric.buildActivity(SectionFrontActivity.class).setup();
        activity = controller.get();
    }

    /** Waits until the bar lists count rows. */
    private ListView awaitRows(int count) throws Exception {
        ListView list = activity.findViewById(R.id.alert_table_list);
        // The wait ends once an adapter is set and holds the wanted count. The assert after it
        // fails with the real count if that never happens.
        HostSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        assertEquals(count, list.getAdapter().getCount());
        return list;
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void feedItemsShowInBar() throws Exception {
        start("alerts");
        // The "alerts" feed has two items, and the first row's text is that item's title.
        ListView list = awaitRows(2);
        assertEquals(View.VISIBLE, visibility(R.id.alertTable));
        assertEquals("Storm warning until 9 pm", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // With only two rows the more indicator stays hidden; compare
        // maxItemsLimitHeightAndShowMoreIndicator, where four rows show it.
        assertEquals(View.GONE, visibility(R.id.moreVertical));
    }

    @Test
    public void emptyFeedLeavesBarHidden() throws Exception {
        start("alerts-empty");
        // Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each time so
        // posted UI work runs. It stops early once the divider is GONE.
        for (int i = 0; i < 100 && visibility(R.id.abDivider1) != View.GONE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, visibility(R.id.abDivider1));
        assertEquals(View.GONE, visibility(R.id.alertTable));
    }

    @Test
    public void tapOpensAppLinkThroughLaunchAndWebLinkInBrowser() throws Exception {
        start("alerts");
        ListView list = awaitRows(2);
        // Row 0 is an app link, so the expected intent goes through SplashScreenActivity as
        // ACTION_VIEW with the whizapp URI as data.
        shadowOf(list).performItemClick(0);
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), app.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("whizapp://section?id=11", app.getDataString());
        // Row 1 is a web link, so the intent has no component and its data is the story URL on the
        // server.
        shadowOf(list).performItemClick(1);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertNull(web.getComponent());
        assertEquals(server.baseUrl() + "stories/102", web.getDataString());
    }

    @Test
    public void closedByUserUpdateDoesNothing() throws Exception {
        start("alerts");
        awaitRows(2);
        // After the user closes the bar, an update against the changed feed must neither show the
        // bar nor reload the list.
        AlertTable.closeAlertTable();
        feed("alerts-changed");
        AlertTable.update();
        // Gives any background fetch time to finish before the looper is idled, so a wrong reload
        // would show in the asserts.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, visibility(R.id.alertTable));
        assertEquals(2, ((ListView) activity.findViewById(R.id.alert_table_list)).getAdapter().getCount());
    }

    @Test
    public void afterPauseAndResumeChangedFeedShows() throws Exception {
        start("alerts");
        awaitRows(2);
        feed("alerts-changed");
        // Moves the last update back by one interval so the resume below finds an update due.
        AlertTable.getAlertTable().lastUpdatedTimestamp -= AlertTable.UPDATE_INTERVAL; // two minutes on
        // The pause/resume cycle should fetch "alerts-changed", which has four rows.
        controller.pause().resume();
        awaitRows(4);
    }

    @Test
    public void maxItemsLimitHeightAndShowMoreIndicator() throws Exception {
        start("alerts-changed");
        ListView list = awaitRows(4);
        View row = list.getAdapter().getView(0, null, list);
        // measure(0, 0) is UNSPECIFIED in both directions, so this gives the row's natural height.
        // The list is then expected to be three rows tall although it holds four items.
        row.measure(0, 0);
        assertEquals(3 * row.getMeasuredHeight(), list.getLayoutParams().height);
        assertEquals(View.VISIBLE, visibility(R.id.moreVertical));
    }
}
