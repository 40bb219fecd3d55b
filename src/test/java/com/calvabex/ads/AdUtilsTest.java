/*
 * Exercises AdUtils' banner and interstitial waterfalls, request building, CCPA settings and
 * ad-position arithmetic. They run against paper-level ad config set in setUp and per-section ad
 * JSON. Banner loads go through banner(), which calls initBannerAdWaterFall and idles the main
 * looper so the listener captures the AdView and its list position. MobileAdsStandIn.setNoFill
 * makes a unit fail, so the next unit in the chain is tried. The preloaded interstitial is read by
 * reflection from AdUtils' private static interstitialAds array. setUp empties that array,
 * AdUtils.objects and the MobileAdsStandIn state so no ad carries over between tests.
 */
package com.calvabex.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.analytics.Blueconic;
import com.calvabex.database.SectionTable;
import com.calvabex.host.HostSupport;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.AdReceivedListener;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.CCPAHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAdsStandIn;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AdUtilsTest {
    private Activity activity;
    private AdView ad;
    private int position;
    /**
     * Keeps the last AdView delivered; the overload without a position records -1, which the
     * sold-unit test checks.
     */
    private final AdReceivedListener listener = new AdReceivedListener() {
        public void onBannerAdReceived(AdView adView, int adPositionInList) { ad = adView; position = adPositionInList; }
        public void onBannerAdReceived(AdView adView) { ad = adView; position = -1; }
    };

    @Before
    public void setUp() throws Exception {
        HostSupport.startProviders();
        MobileAdsStandIn.reset();
        // The interstitial slot is static and outlives each test's activity, so it is emptied
        // here.
        slot()[0] = null;
        AdUtils.objects.clear();
        // Paper defaults: sold and remnant banner units, sold and remnant interstitial units, a
        // large-size flag of '0', photosPerAd 2 and CCPA turned on.
        AppConfig.setConfig(new JSONObject("{bannerAds: {dfp_code_sold: '/p/sold', dfp_code_remnant: '/p/remnant', section_inline_large_size: '0'},"
                + " interstitialAds: {dfp_code_sold: '/p/isold', dfp_code_remnant: '/p/iremnant'}, photosPerAd: 2, ccpaEnabled: true}"));
        activity = Robolectric.buildActivity(MFFragmentActivity.class).setup().get();
    }

    /**
     * Returns the array object itself, so a write through slot() changes AdUtils' own slot.
     */
    private static Object[] slot() throws Exception {
        Field field = AdUtils.class.getDeclaredField("interstitialAds");
        field.setAccessible(true);
        return (Object[]) field.get(null);
    }

    /**
     * A null JSON string means the section supplies no ad settings of that kind.
     */
    private static NewsSection section(int id, String bannerJson, String interstitialJson) {
        NewsSection section = new NewsSection();
        section.mSectionId = id;
        section.mBannerAdJson = bannerJson;
        section.mInterstitialAdJson = interstitialJson;
        return section;
    }

    private AdView banner(NewsSection section, boolean inArticle, int position) {
        ad = null;
        // ad is cleared first, so a load that never reaches the listener returns null rather than
        // an earlier test's banner.
        AdUtils.initBannerAdWaterFall(activity, section, listener, inArticle, position);
        shadowOf(Looper.getMainLooper()).idle();
        return ad;
    }

    private static void assertSize(int width, int height, AdView adView) {
        assertEquals(width + "x" + height, adView.getAdSize().getWidth() + "x" + adView.getAdSize().getHeight());
    }

    @Test
    public void soldUnitFillsWithPhoneBanner() {
        // The section's own sold unit and a large-size flag of '1' give a 300x250 banner on a
        // phone when not in an article.
        AdView adView = banner(section(10, "{dfp_code_sold: '/s/sold', section_inline_large_size: '1'}", null), false, -1);
        assertEquals("/s/sold", adView.getAdUnitId());
        assertSize(300, 250, adView);
        assertEquals(-1, position);
    }

    @Test
    public void soldNoFillFallsBackToRemnant() {
        MobileAdsStandIn.setNoFill("/p/sold", true);
        // A null section uses the paper units. With the sold unit unfilled, the remnant loads at
        // the phone default of 320x50.
        AdView adView = banner(null, false, -1);
        assertEquals("/p/remnant", adView.getAdUnitId());
        assertSize(320, 50, adView);
    }

    @Test
    public void fullPageAdShowsEveryThirdStoryView() throws Exception {
        SectionTable.Section row = new SectionTable.Section();
        row.sectionId = 10;
        // With a frequency of 3, two views leave the count at 2 with an interstitial preloaded,
        // and the third shows it and resets the count to 0. Once both units are unfilled, no new
        // ad loads, so four more views leave the slot empty and the count at 4.
        row.interstitialAdJson = "{app_content_freq: '3'}";
        SectionHandler.initSections(activity, new ArrayList<>(Collections.singletonList(row)));
        openStory();
        openStory();
        InterstitialAd preloaded = (InterstitialAd) slot()[0];
        assertEquals(2, UserPrefs.getStoryViewCount());
        MobileAdsStandIn.setNoFill("/p/isold", true);
        MobileAdsStandIn.setNoFill("/p/iremnant", true);
        openStory();
        assertTrue(preloaded.isShown());
        assertEquals(0, UserPrefs.getStoryViewCount());
        for (int i = 0; i < 4; i++) openStory();
        assertNull(slot()[0]);
        assertEquals(4, UserPrefs.getStoryViewCount());
    }

    private void openStory() {
        // SectionId 10 matches the section row registered with SectionHandler.
        Robolectric.buildActivity(StoryViewActivity.class, new Intent().putExtra("SectionId", 10L)).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sectionFrontShowsAdhesionBanner() {
        SectionFrontActivity front = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout container = front.findViewById(R.id.adhesionBannerAd);
        assertEquals(View.VISIBLE, container.getVisibility());
        AdView adView = (AdView) container.getChildAt(0);
        assertEquals("/p/sold", adView.getAdUnitId());
        View list = front.findViewById(R.id.sfListFragmentContainer);
        // The story list is lifted by the banner's 50 dp, converted with the same rounding of dp
        // times density that scalePixels uses.
        assertEquals(Utils.scalePixels(front, 50), ((RelativeLayout.LayoutParams) list.getLayoutParams()).bottomMargin);
    }

    @Test
    public void requestCarriesKeywordPublisherIdAndCcpaOnlyWhenItApplies() {
        // Until the device is marked as in California, the request carries no AdMob extras. Once
        // it is, it carries rdp 1 and the privacy string "1YYN". The publisher-provided id is the
        // Blueconic profile id.
        AdRequest request = AdUtils.createDFPAdRequest("sports");
        assertEquals(Collections.singleton("sports"), request.getKeywords());
        assertNull(request.getNetworkExtrasBundle(AdMobAdapter.class));
        String profileId = AdUtils.createDFPAdRequest(activity).getPublisherProvidedId();
        assertFalse(profileId.isEmpty());
        assertEquals(Blueconic.getProfileID(activity, true), profileId);
        UserPrefs.setIsCCPADeviceInCA(true);
        Bundle extras = AdUtils.createDFPAdRequest("sports").getNetworkExtrasBundle(AdMobAdapter.class);
        assertEquals(1, extras.getInt("rdp"));
        assertEquals("1YYN", extras.getString("IABUSPrivacy_String"));
    }

    @Test
    public void ccpaSettingsFollowConfigLocationAndAcceptance() throws Exception {
        UserPrefs.setIsCCPADeviceInCA(true);
        // Writes the acceptance flag straight into the preferences; commit is synchronous, so
        // getSettings sees it at once. Acceptance gives rdp 0 and "1YNN", and turning CCPA off in
        // config makes the settings null.
        MFApp.getContext().getSharedPreferences("UserPrefs", 0).edit().putBoolean("ccpaAccepted", true).commit();
        CCPAHelper.Settings settings = CCPAHelper.getSettings();
        assertEquals(0, settings.rdpValue);
        assertEquals("1YNN", settings.iabValue);
        AppConfig.setConfig(new JSONObject("{ccpaEnabled: false}"));
        assertNull(CCPAHelper.getSettings());
    }

    @Test
    public void adJsonFallsBackFieldByFieldAndSearchUsesDfpCode() {
        // The section with id -99 takes its unit from mDfpBannerAd. Section 10 ignores that field,
        // takes the paper's sold unit because its JSON has none, and uses its own remnant after
        // the sold unit fails.
        NewsSection search = section(-99, null, null);
        search.mDfpBannerAd = "/search/sold";
        assertEquals("/search/sold", banner(search, false, 4).getAdUnitId());
        assertEquals(4, position);
        NewsSection other = section(10, "{dfp_code_remnant: '/s/remnant'}", null);
        other.mDfpBannerAd = "/ignored";
        assertEquals("/p/sold", banner(other, false, -1).getAdUnitId());
        MobileAdsStandIn.setNoFill("/p/sold", true);
        assertEquals("/s/remnant", banner(other, false, -1).getAdUnitId());
        assertEquals("/p/sold", AdUtils.getAdUnit(search));
        assertEquals("/s/sold", AdUtils.getAdUnit(section(10, "{dfp_code_sold: '/s/sold'}", null)));
    }

    @Test
    public void phoneSizesFollowInArticleFlagAndLargeSize() {
        // Being in an article, or a large-size flag that is an empty string, keeps the phone size
        // at 320x50.
        assertSize(320, 50, banner(section(10, "{section_inline_large_size: '1'}", null), true, -1));
        assertSize(320, 50, banner(section(10, "{section_inline_large_size: ''}", null), false, -1));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void sevenInchTabletGets468x60() {
        assertSize(468, 60, banner(null, false, -1));
    }

    @Test
    @Config(qualifiers = "sw720dp")
    public void largeTabletGets728x90() {
        assertSize(728, 90, banner(null, false, -1));
    }

    @Test
    public void interstitialPreloadsOnceFromSectionOverPaperAndFallsBack() throws Exception {
        // The section's sold interstitial fails, and the section JSON names no remnant, so the
        // paper's remnant is loaded. A second call with a null section leaves that same object in
        // the slot.
        MobileAdsStandIn.setNoFill("/s/isold", true);
        AdUtils.startInterstitialAdWaterfall(activity, section(10, null, "{dfp_code_sold: '/s/isold'}"));
        shadowOf(Looper.getMainLooper()).idle();
        InterstitialAd loaded = (InterstitialAd) slot()[0];
        assertEquals("/p/iremnant", loaded.getAdUnitId());
        AdUtils.startInterstitialAdWaterfall(activity, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, slot()[0]);
    }

    @Test
    public void frequencyDefaultsToPaperAndZeroTurnsFullPageAdsOff() throws Exception {
        // A frequency of '0' skips counting, leaving the count at 5.
        UserPrefs.setStoryViewCount(5);
        AdUtils.showFullPageAdIfRequired(activity, section(10, null, "{app_content_freq: '0'}"));
        assertEquals(5, UserPrefs.getStoryViewCount());
        UserPrefs.setStoryViewCount(0);
        // With empty JSON, the first call raises the count from 0 to 1. The second shows the
        // preloaded ad, resets the count to 0 and empties the slot.
        NewsSection section = section(10, null, "{}");
        AdUtils.startInterstitialAdWaterfall(activity, section);
        shadowOf(Looper.getMainLooper()).idle();
        AdUtils.showFullPageAdIfRequired(activity, section);
        assertEquals(1, UserPrefs.getStoryViewCount());
        AdUtils.showFullPageAdIfRequired(activity, section);
        assertEquals(0, UserPrefs.getStoryViewCount());
        assertNull(slot()[0]);
    }

    @Test
    public void adPositionsStackFromStartByInterval() {
        // Arguments 3, 5 and 2 give the positions 3, 8 and 13, five apart starting from 3.
        assertEquals(Arrays.asList(3, 8, 13), AdUtils.getAdPositions(3, 5, 2));
    }
}
