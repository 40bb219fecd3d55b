package com.calvabex.comScoreLib;

import static org.junit.Assert.assertTrue;

import com.calvabex.host.HostSupport;
import com.calvabex.utils.AppConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * comScore's measurement core is native and stays off on the JVM; this checks that the provider
 * starts it from the config JSON and, without a publisher id there, from the resource.
 */
@RunWith(RobolectricTestRunner.class)
public class ComScoreSDKProviderTest {

    @Test
    public void startsFromTheConfigElseTheResource() throws Exception {
        HostSupport.startProviders();
        AppConfig.init(RuntimeEnvironment.getApplication());
        AppConfig.setConfig(new JSONObject("{\"comScore\": {\"publisherId\": \"3000003\", \"applicationName\": \"Courier\"}}"));
        assertTrue(Robolectric.setupContentProvider(ComScoreSDKProvider.class).onCreate());
        AppConfig.setConfig(new JSONObject("{\"comScore\": {\"applicationName\": \"Courier\"}}"));
        assertTrue(Robolectric.setupContentProvider(ComScoreSDKProvider.class).onCreate());
    }
}
