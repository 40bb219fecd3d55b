/*
 * Robolectric tests of the BlueConic glue. They cover the SDK provider starting the profile
 * manager, the login hook writing profile values and broadcasting the login, and the alert plugin
 * showing a dialog. setUp starts the host providers and then a set-up MFFragmentActivity, which
 * every test uses as its context.
 */
package com.calvabex.blueconic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.blueconic.BlueConicClient;
import com.blueconic.BlueConicClientFactory;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.analytics.Blueconic;
import com.calvabex.host.HostSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BlueConicTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        HostSupport.startProviders();
        activity = Robolectric.buildActivity(MFFragmentActivity.class).setup().get();
    }

    @Test
    public void providerWithServerUrlStartsTheManager() {
        // The provider's onCreate must report success before a profile ID can be read.
        assertTrue(Robolectric.setupContentProvider(BlueConicSDKProvider.class).onCreate());
        String profileId = Blueconic.getProfileID(activity, false);
        // Without stripping, the ID holds dashes; with stripping it is the same ID with them
        // removed, for example "a-b" becomes "ab".
        assertTrue(profileId.contains("-"));
        assertEquals(profileId.replace("-", ""), Blueconic.getProfileID(activity, true));
    }

    @Test
    public void loginStoresTheProfileAndTellsBraze() {
        // commit() writes synchronously, so the login hook sees the user id and user before it
        // runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit()
                .putString("userId", "u1").putString("user", "u1@example.com").commit();
        BlueConicClient client = BlueConicClientFactory.getInstance(activity);
        // Clears ForceNewProfile_ID first, so the startsWith check below sees only what the login
        // writes.
        client.setProfileValues("ForceNewProfile_ID", List.of());

        WhizBlueConic.getInstance().onLoginSuccess(activity);

        assertEquals("u1", client.getProfileValue("arc_subs_id"));
        assertEquals("u1@example.com", client.getProfileValue("email"));
        assertTrue(client.getProfileValue("ForceNewProfile_ID").startsWith("u1_"));
        assertTrue(Long.parseLong(client.getProfileValue("last_login_time")) > 0);
        // The login broadcast is the last one sent. Its action is the package name plus
        // ".WHIZ_LOGGED_IN", and it carries the subscriber id.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent sent = broadcasts.get(broadcasts.size() - 1);
        assertEquals(activity.getPackageName() + ".WHIZ_LOGGED_IN", sent.getAction());
        assertEquals("u1", sent.getStringExtra("arc_subs_id"));
    }

    @Test
    public void alertPluginShowsTitleAndContentOnlyWithContent() {
        BlueconicAlertPlugin plugin = new BlueconicAlertPlugin();
        BlueConicClient client = BlueConicClientFactory.getInstance(activity);
        // With a title but no content, onLoad must show no dialog; idling the main looper runs
        // anything onLoad posted before the check.
        plugin.init(client, new BlueConicClient.InteractionContext(Map.of("title", List.of("Hello"))));
        plugin.onLoad();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        // With content present, a dialog shows. It uses the first of the two title values as its
        // title and the content as its message.
        plugin.init(client, new BlueConicClient.InteractionContext(Map.of("title", Arrays.asList("Hello", "x"), "content", List.of("Storm tonight"))));
        plugin.onLoad();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Storm tonight", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Hello", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }
}
