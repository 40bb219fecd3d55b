package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calvabex.host.HostSupport;
import com.calvabex.utils.UserPrefs;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(ContentServer.DEFAULT_PORT);
        HostSupport.startProviders();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void coldStartOpensPaperSelector() throws Exception {
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(controller.get()).getNextStartedActivity();
        }
        assertEquals(PaperSelectorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(-1, UserPrefs.getCurrentPubId());
    }
}
