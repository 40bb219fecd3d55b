/*
 * Loads Google Ad Manager banner and full-page (interstitial) ads for news sections, taking each
 * ad code from the section's own ad JSON and falling back to the paper-wide JSON in AppConfig
 * field by field. For banners, initBannerAdWaterFall merges the codes into an AdDataHolder and
 * passes it to startBannerAdWaterfall and then loadDFP, which retries with the remnant unit when
 * the sold unit fails and hands a loaded view back through AdLoadingListener. For interstitials,
 * startInterstitialAdWaterfall loads one ad into the static single-slot interstitialAds array.
 * showFullPageAdIfRequired counts story views in UserPrefs and shows and empties that slot once
 * the count reaches the configured frequency, so an ad must have been loaded first. Every request
 * is built by createDFPAdRequest, which adds the profile id and CCPA privacy extras.
 */
package com.calvabex.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.Blueconic;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.AdLoadingListener;
import com.calvabex.presenter.AdReceivedListener;
import com.calvabex.presenter.AdRequestResponseListener;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.CCPAHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONObject;

public class AdUtils implements AdLoadingListener {
	/**
	 * Single shared slot for the cached interstitial; null means nothing is ready.
	 * loadDFPInterstitial fills it on load, and it is cleared on show, dismissal or failure to
	 * show, so a given ad is shown at most once.
	 */
	private static final Object[] interstitialAds = new Object[1];

	public static final int MAX_ADS = 5;
	/**
	 * Receives each loaded banner in the initBannerAdWaterFall callback, but that callback clears
	 * it before returning, so it is empty between callbacks.
	 */
	public static ArrayList<View> objects = new ArrayList<View>();

	public AdUtils() {
	}

	public static void initBannerAdWaterFall(Context context, NewsSection section, AdReceivedListener adReceivedListener, boolean showInArticleAds) {
		// A position of -1 makes the callback use the listener overload that takes no list
		// position.
		initBannerAdWaterFall(context, section, adReceivedListener, showInArticleAds, -1);
	}

	/**
	 * Unlike initBannerAdWaterFall, this reads only mBannerAdJson and the sold code, not
	 * mDfpBannerAd. It returns an empty string when parsing throws.
	 */
	public static String getAdUnit(NewsSection newsSection) {
        try {
            AdJSON sectionAds = null;
            if(newsSection != null && !TextUtils.isEmpty(newsSection.mBannerAdJson)){
                sectionAds = new AdJSON(newsSection.mBannerAdJson);
            }
            else{
                sectionAds = new AdJSON("");
            }

            AdJSON paperAds = null;
            if(!TextUtils.isEmpty(AppConfig.getBannerAds())){
                paperAds = new AdJSON(AppConfig.getBannerAds());
            }
            else{
                paperAds = new AdJSON("");
            }


            // Example: section JSON with no sold code and paper JSON with sold "X" gives "X". If
            // both are empty, AdJSON's defaults make the result an empty string, never null.
            return !TextUtils.isEmpty(sectionAds.getDFPCodeSold()) ? sectionAds.getDFPCodeSold() : paperAds.getDFPCodeSold();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

	public static void initBannerAdWaterFall(Context context, NewsSection section, AdReceivedListener adReceivedListener, boolean showInArticleAds, int adPositionInList) {
		try {

			AdJSON sectionAds = null;
			// Section source priority: full banner JSON first, then the single mDfpBannerAd code,
			// and otherwise an empty AdJSON so the paper values win for every field.
			if(section != null && !TextUtils.isEmpty(section.mBannerAdJson)){
				sectionAds = new AdJSON(section.mBannerAdJson);
			} else if(section != null && !TextUtils.isEmpty(section.mDfpBannerAd)) {
				sectionAds = new AdJSON(section);
			} else{
				sectionAds = new AdJSON("");
			}

			AdJSON paperAds = null;
			if(!TextUtils.isEmpty(AppConfig.getBannerAds())){
				paperAds = new AdJSON(AppConfig.getBannerAds());
			}
			else{
				paperAds = new AdJSON("");
			}


			// Each field falls back on its own, so the codes can come from different sources.
			// Example: the section has sold "A" and no remnant, and the paper has remnant "B",
			// giving sold "A" and remnant "B".
			String dfpSold = !TextUtils.isEmpty(sectionAds.getDFPCodeSold()) ? sectionAds.getDFPCodeSold() : paperAds.getDFPCodeSold();
			String dfpRemnant = !TextUtils.isEmpty(sectionAds.getDFPCodeRemnant()) ? sectionAds.getDFPCodeRemnant() : paperAds.getDFPCodeRemnant();
			String fbCode = !TextUtils.isEmpty(sectionAds.getFBAdCode()) ? sectionAds.getFBAdCode() : paperAds.getFBAdCode();

			String isLarge = !TextUtils.isEmpty(sectionAds.getSectionInlineLargeSize()) ? sectionAds.getSectionInlineLargeSize() : paperAds.getSectionInlineLargeSize();

			AdDataHolder adData = new AdDataHolder(dfpSold, dfpRemnant, fbCode, isLarge);
			// loadDFP calls this listener from onAdLoaded, possibly after the sold unit has failed
			// and the remnant unit has loaded instead.
			startBannerAdWaterfall(context, adData, (adView, object) -> {
				if (adView instanceof AdView) {
					objects.add(adView);
                    // Non-negative positions come from list-based callers and select the indexed
                    // callback overload.
                    if (adPositionInList >= 0) {
                        adReceivedListener.onBannerAdReceived((AdView) adView, adPositionInList);
                    }
                    else{
                        adReceivedListener.onBannerAdReceived((AdView) adView);
                    }
				}

				objects.clear();
			} , showInArticleAds);


		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts with the sold unit (true) when one exists, otherwise the remnant unit (false). If
	 * both are empty, no request is made and the listener is never called.
	 */
	public static void startBannerAdWaterfall(Context context, final AdDataHolder adData, AdLoadingListener adLoadingListener, final Boolean showInArticleAds) {
		try {
			if(!TextUtils.isEmpty(adData.getDFP1DAdUnit()))
				loadDFP(context, adData, true, adLoadingListener, true,showInArticleAds);
			else if(!TextUtils.isEmpty(adData.getDFP2DAdUnit()))
				loadDFP(context, adData, false, adLoadingListener, true,showInArticleAds);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAdReady(View adView, AdDataHolder adData) {

	}

	/**
	 * isDFP1or2 true means the sold unit and false means the remnant unit. The view is sized by
	 * device class and orientation, loaded, and only given its failure-fallback listener when
	 * withListener is set.
	 */
	public static void loadDFP(Context context, final AdDataHolder adData, final boolean isDFP1or2, final AdLoadingListener adLoadingListener, final boolean withListener,final Boolean showInArticleAds) {
		final AdView adView = new AdView(context);
		try {

			int orientation = context.getResources().getConfiguration().orientation;

			boolean isLandscape = false;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
				isLandscape = true;

			adView.setAdUnitId(isDFP1or2 ? adData.getDFP1DAdUnit() : adData.getDFP2DAdUnit());

			// Phones use 320x50 inside articles. Elsewhere the size depends on the large flag.
			if (MFApp.isPhone()) {
	            if(showInArticleAds){
	                adView.setAdSize(new AdSize(320, 50));
	            }
	            else{
					int width = 320;
					int height = 50;

					// A large flag of "1" gives 300x250 and "0" keeps 320x50. An empty or any
					// other numeric value takes the resource dimensions, for example "2". A
					// non-numeric flag makes parseInt throw, and the catch below then treats it as
					// a load failure.
					if (!TextUtils.isEmpty(adData.getLarge()) && Integer.parseInt(adData.getLarge()) == 1) {
						width = 300;
						height = 250;
					} else if (TextUtils.isEmpty(adData.getLarge()) || Integer.parseInt(adData.getLarge()) != 0) {
						width = context.getResources().getInteger(R.integer.banner_ad_width);
						height = context.getResources().getInteger(R.integer.banner_ad_height);
					}

					// The resource dimensions can both be set to 0 to request a full-width,
					// auto-height banner instead of a fixed size.
					if (height == 0 && width == 0) {
						adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT));
					} else {
						adView.setAdSize(new AdSize(width, height));
					}
			 }
	        } else if(MFApp.is7InchTab()) {
	            // On a 7-inch tablet, a landscape story view uses the phone banner. Every other
	            // case gets 468x60.
	            if(context instanceof StoryViewActivity && isLandscape){
	                adView.setAdSize(new AdSize(320, 50));
	            }
	            else{
	                
	                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	                Utils.log("Density: " + displayMetrics.density 
	                        + " - ht: " + displayMetrics.heightPixels
	                        + " wd: " + displayMetrics.widthPixels);
	                // This check only logs and does not change the size. Example: density 2 and
	                // width 1100 px give 1200 > 1100, which logs, and 468x60 is still set.
	                if(600 * displayMetrics.density > displayMetrics.widthPixels){
	                    Utils.log("Using phone banner ad. 900x90 doesn't fit here");
	                }
	                adView.setAdSize(new AdSize(468, 60));
	            }
	        } else {
	            // Larger tablets get 728x90, except in landscape story views.
	            if(context instanceof StoryViewActivity && isLandscape){
	                adView.setAdSize(new AdSize(320, 50));
	            }
	            else{
	                adView.setAdSize(new AdSize(728, 90));
	            }
	        }

			// The cast requires an Activity context. Any other context throws here, and the catch
			// block falls back to the remnant unit.
			final AdRequest adRequest = createDFPAdRequest((Activity) context);
			adView.loadAd(adRequest);
			// The request is kept on the view as its tag so callers can read it back from the
			// AdView.
			adView.setTag(adRequest);

			// Without the listener there is no fallback to the remnant unit and no onAdReady
			// callback.
			if (withListener) {
				adView.setAdListener(new AdListener() {

					@Override
					public void onAdFailedToLoad(LoadAdError errorCode) {
						// A failure of the sold unit starts a second loadDFP with the remnant unit
						// from the same holder. A failure of the remnant unit ends the waterfall
						// without telling the listener.
						if (isDFP1or2) {
							Log.w("Current Ad: Google ad", "Google ad 1 failed.");

							if (!TextUtils.isEmpty(adData.mDFP2DAdUnit))
								AdUtils.loadDFP(context, adData, false, adLoadingListener, true, showInArticleAds);
						} else {
							Log.w("Current Ad: Google ad", "Google ad 2 failed.");
						}
					}

					@Override
					public void onAdLoaded() {
						if (isDFP1or2) {
							Log.w("Current Ad: Google ad", "Google ad 1 loaded.");
						} else {
							Log.w("Current Ad: Google ad", "Google ad 2 loaded.");
						}

						// A null listener is allowed; the ad then loads but nobody is notified.
						if (adLoadingListener != null) {
							adLoadingListener.onAdReady(adView, adData);
						}
					}

					@Override
					public void onAdOpened() {
						// A tap on the banner is reported to both analytics backends with the
						// paper name as location.
						Analytics.logEvent("Advertisement Tapped", "Selection", "Banner");
						FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AdTapped")
								.add(FBAnalytics.Param.AD_TYPE, "Banner")
								.add(FBAnalytics.Param.AD_PROVIDER, "DFP")
								.add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
								.add(FBAnalytics.Param.PLATFORM, context.getResources().getString(R.string.platform))
								.build());
						super.onAdOpened();
					}
				});
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// Mirrors onAdFailedToLoad, so setup exceptions such as a bad size flag or a
			// non-Activity context fall back the same way.
			if (isDFP1or2) {
				Log.w("Current Ad: Google ad", "Google ad 1 failed.");

				if (!TextUtils.isEmpty(adData.mDFP2DAdUnit))
					AdUtils.loadDFP(context, adData, false, adLoadingListener, true, showInArticleAds);
			} else {
				Log.w("Current Ad: Google ad", "Google ad 2 failed.");
			}
		}
	}

	/**
	 * Call once per story view. The counter is read from UserPrefs, incremented and written back
	 * unless the frequency is zero or negative.
	 */
	public static void showFullPageAdIfRequired(Activity activity, NewsSection section){

		try {

			if(section == null || TextUtils.isEmpty(section.mInterstitialAdJson))
				return;

			String interstitialAdJson = section.mInterstitialAdJson;

			// The section's app_content_freq overrides the AppConfig default. A missing key keeps
			// the default, and bad JSON or a non-numeric value resets to the default.
			int frequency = AppConfig.getPhotosPerAd();
			try {
				JSONObject obj = new JSONObject(interstitialAdJson);
				String freq = obj.optString("app_content_freq");

				if (!TextUtils.isEmpty(freq)) {
					frequency = Integer.parseInt(freq);
				}

			} catch (Exception e) {
				//If anything goes wrong, we'll return default frequency
				frequency = AppConfig.getPhotosPerAd();
			}

			// A frequency of zero or less turns full-page ads off, and the stored count is then
			// left unchanged.
			if(frequency <= 0)
				return;

			// Example: frequency 3 and stored count 2 give 3, which reaches 3. With an ad cached,
			// it is shown and 0 is stored. With no ad cached, 3 is stored, and the next view (4)
			// shows the ad as soon as one is ready.
			int storyViewCount = UserPrefs.getStoryViewCount();
			++storyViewCount;
			if(storyViewCount >= frequency) {
				Object interstitialAd = AdUtils.interstitialAds[0];
				if (interstitialAd != null) {
					// The slot is emptied and the count reset even if the cached object is not an
					// InterstitialAd.
					if (interstitialAd instanceof InterstitialAd)
						((InterstitialAd) interstitialAd).show(activity);

					AdUtils.interstitialAds[0] = null;
					storyViewCount = 0;
				}
			}

			UserPrefs.setStoryViewCount(storyViewCount);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns early only when an ad is already cached; a load still in progress does not stop
	 * another request.
	 */
	public static void startInterstitialAdWaterfall(Activity activity, NewsSection section){
		try {

			if (AdUtils.interstitialAds[0] != null)
				return;

			AdJSON sectionAds = null;
			if(section != null && !TextUtils.isEmpty(section.mInterstitialAdJson)){
				sectionAds = new AdJSON(section.mInterstitialAdJson);
			}
			else{
				sectionAds = new AdJSON("");
			}

			AdJSON paperAds = null;
			if(!TextUtils.isEmpty(AppConfig.getInterstitialAds())){
				paperAds = new AdJSON(AppConfig.getInterstitialAds());
			}
			else{
				paperAds = new AdJSON("");
			}


			String dfpSold = !TextUtils.isEmpty(sectionAds.getDFPCodeSold()) ? sectionAds.getDFPCodeSold() : paperAds.getDFPCodeSold();
			String dfpRemnant = !TextUtils.isEmpty(sectionAds.getDFPCodeRemnant()) ? sectionAds.getDFPCodeRemnant() : paperAds.getDFPCodeRemnant();
			String fbCode = !TextUtils.isEmpty(sectionAds.getFBAdCode()) ? sectionAds.getFBAdCode() : paperAds.getFBAdCode();

			// The large-size flag has no use for full-page ads, so it is passed as an empty
			// string.
			AdDataHolder adData = new AdDataHolder(dfpSold, dfpRemnant, fbCode, "");

			// Sold code first, then remnant. With neither, nothing is loaded and the slot stays
			// empty.
			if(!TextUtils.isEmpty(dfpSold)){
				loadDFPInterstitial(activity, adData, true);
			}
			else if(!TextUtils.isEmpty(dfpRemnant)){
				loadDFPInterstitial(activity, adData, false);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * DFP1or2 true loads the sold unit and false loads the remnant unit. Failure of the sold unit,
	 * at load or at show time, retries once with the remnant unit.
	 */
	private static void loadDFPInterstitial(final Activity activity, final AdDataHolder adData, final boolean DFP1or2){

		InterstitialAd.load(activity, DFP1or2 ? adData.getDFP1DAdUnit() : adData.getDFP2DAdUnit(),
				createDFPAdRequest(activity), new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						if(DFP1or2){
							Log.w("Current Ad: Google Interstitial Ad", "Google ad 1 loaded.");
						}
						else{
							Log.w("Current Ad: Google Interstitial Ad", "Google ad 2 loaded.");
						}
						// Caches the ad for showFullPageAdIfRequired, replacing whatever the slot
						// held.
						interstitialAds[0] = interstitialAd;

						interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
							@Override
							public void onAdDismissedFullScreenContent() {
								Log.d("Current Ad: Google Interstitial Ad", "The ad was dismissed.");
								// Called when fullscreen content is dismissed.
								// Make sure to set your reference to null so you don't
								// show it a second time.
								interstitialAds[0] = null;
							}

							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								// Called when fullscreen content failed to show.
								// Make sure to set your reference to null so you don't
								// show it a second time.
								interstitialAds[0] = null;

								if(DFP1or2){
									Log.w("Current Ad: Google Interstitial Ad", "Google ad 1 failed.");
									// Loading the remnant unit after a failed show refills the
									// slot for a later story view.
									AdUtils.loadDFPInterstitial(activity, adData, false);
								}
								else{
									Log.w("Current Ad: Google Interstitial Ad", "Google ad 2 failed.");
								}
							}

							@Override
							public void onAdShowedFullScreenContent() {
								if(DFP1or2){
									Log.w("Current Ad: Google Interstitial Ad", "Google ad 1 loaded.");
								}
								else{
									Log.w("Current Ad: Google Interstitial Ad", "Google ad 2 loaded.");
								}
							}

							@Override
							public void onAdClicked() {
								Analytics.logEvent("Advertisement Tapped", "Selection", "Full Page");
								FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AdTapped")
										.add(FBAnalytics.Param.AD_TYPE, "Full Page")
										.add(FBAnalytics.Param.AD_PROVIDER, "DFP")
										.add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
										.add(FBAnalytics.Param.PLATFORM, activity.getResources().getString(R.string.platform))
										.build());
							}
						});
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						if(DFP1or2){
							Log.w("Current Ad: Google Interstitial Ad", "Google ad 1 failed.");
							// Falls back to the remnant unit even if it is empty; the SDK's load
							// failure for that request then ends the chain at the remnant branch.
							AdUtils.loadDFPInterstitial(activity, adData, false);
						}
						else{
							Log.w("Current Ad: Google Interstitial Ad", "Google ad 2 failed.");
						}
					}
				});
	}

    /**
     * Reads one ad config JSON. optString returns "" for missing keys and the fields default to
     * "", so every getter returns a non-null string and callers can test with TextUtils.isEmpty.
     * Malformed JSON leaves every field empty.
     */
    private static class AdJSON{
        private String sDFPCodeSold = "";
        private String sDFPCodeRemnant = "";
        private String sFBAdCode = "";
        private String sSectionInlineLargeSize = "";

        public AdJSON(NewsSection newsSection){
            try {
                // Only the section with id -99 supplies its mDfpBannerAd as the sold code. Every
                // other section yields an all-empty config, so the paper values are used.
                if(!TextUtils.isEmpty(newsSection.mDfpBannerAd) && newsSection.mSectionId == -99){
                    sDFPCodeSold = newsSection.mDfpBannerAd;
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        public AdJSON(String jsonString){
            try {
                if(!TextUtils.isEmpty(jsonString)){
                    JSONObject obj = new JSONObject(jsonString);
                    sDFPCodeSold = obj.optString("dfp_code_sold");
                    sDFPCodeRemnant = obj.optString("dfp_code_remnant");
                    sFBAdCode = obj.optString("fb_android_section_inline_pid");
                    sSectionInlineLargeSize = obj.optString("section_inline_large_size");
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        public String getDFPCodeSold(){
            return sDFPCodeSold;
        }

        public String getDFPCodeRemnant(){
            return sDFPCodeRemnant;
        }

        public String getFBAdCode(){
            return sFBAdCode;
        }

        public String getSectionInlineLargeSize(){
            return sSectionInlineLargeSize;
        }
    }

	/**
	 * Carries the resolved codes into the loaders: DFP1 is the sold unit, DFP2 the remnant unit,
	 * placement ID the FB code, and large the banner size flag ("1", "0" or other).
	 */
	public static class AdDataHolder {
		private String mDFP1DAdUnit;
		private String mDFP2DAdUnit;
		private String mPlacementID;
		private String mIsLarge;

		public AdDataHolder(String adUnitDfp1, String adUnitDfp2, String placementId, String isLarge) {
			mDFP1DAdUnit = adUnitDfp1;
			mDFP2DAdUnit = adUnitDfp2;
			mPlacementID = placementId;
			mIsLarge = isLarge;
		}

		public String getDFP1DAdUnit() {
			return mDFP1DAdUnit;
		}

		public void setDFP1DAdUnit(String DFP1DAdUnit) {
			this.mDFP1DAdUnit = DFP1DAdUnit;
		}

		public String getDFP2DAdUnit() {
			return mDFP2DAdUnit;
		}

		public void setDFP2DAdUnit(String DFP2DAdUnit) {
			this.mDFP2DAdUnit = DFP2DAdUnit;
		}

		public String getPlacementID() {
			return mPlacementID;
		}

		public void setPlacementID(String placementID) {
			this.mPlacementID = placementID;
		}

		public String getLarge() {
			return mIsLarge;
		}

		public void setLarge(String isLarge) {
			mIsLarge = isLarge;
		}
	}

	public static AdRequest createDFPAdRequest(Activity activity) {
		return createDFPAdRequest(activity,null);
	}

	public static AdRequest createDFPAdRequest(String category) {
		return createDFPAdRequest(null,category);
	}

	/**
	 * Either argument may be null. A category becomes a keyword, and an Activity lets the
	 * Blueconic profile ID be sent as the publisher-provided ID.
	 */
	private static AdRequest createDFPAdRequest(Activity activity, String category) {

		final AdManagerAdRequest.Builder adRequestBuilder =
				new AdManagerAdRequest.Builder();

		if(category != null){
			adRequestBuilder.addKeyword(category);
		}

		if(activity != null){
			String blueconicKeyword = Blueconic.getProfileID(activity, true);
			if (!TextUtils.isEmpty(blueconicKeyword)) {
				adRequestBuilder.setPublisherProvidedId(blueconicKeyword);
			}
		}

		CCPAHelper.Settings settings = CCPAHelper.getSettings();

		// When CCPA settings exist, the rdp flag and IAB US privacy string go to the AdMob adapter
		// as network extras. With null settings, the request carries no privacy extras.
		if(settings != null){
			int rdp = settings.rdpValue;
			String iabUsPrivacyString = settings.iabValue;

			Bundle extras = new Bundle();
			extras.putInt("rdp", rdp);
			extras.putString("IABUSPrivacy_String", iabUsPrivacyString);

			adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}

		return adRequestBuilder.build();
	}

	/**
	 * Returns maxFeeds + 1 positions with the largest on top. Example: startFrom 3, interval 5 and
	 * maxFeeds 2 give the stack [3, 8, 13]. A maxFeeds of 0 or less gives only startFrom.
	 */
	public static Stack<Integer> getAdPositions(int startFrom,int interval, int maxFeeds) {
		Stack<Integer> items = new Stack<>();
		items.push(startFrom);
		for (int i = 0; i < maxFeeds; i++) {
			items.push(items.lastElement() + interval);
		}
		return items;
	}

	public static void loadAdhesionBannerAd(final Activity activity, NewsSection newsSection) {
		// Only section fronts have the adhesionBannerAd container and the list container that this
		// code resizes; other activities get no request.
		if (activity instanceof SectionFrontActivity) {
			DfpBannerAdProvider dfpBannerAdProvider = new DfpBannerAdProvider(activity, new AdRequestResponseListener() {
				@Override
				public void onAdReceived(int providerType, int requestcode, View adView, int szId) {
					Log.d("MFDEBUG", getClass().getSimpleName() + "onAdReceived: ");
					// The response may arrive off the main thread, and views may only be changed
					// on the UI thread.
					activity.runOnUiThread(() -> {
						if(adView instanceof AdView){
							AdView adViewDFP = (AdView)adView;
							if(adViewDFP.getAdSize() != null) {
								FrameLayout frameLayout = activity.findViewById(R.id.adhesionBannerAd);
								frameLayout.setVisibility(View.VISIBLE);
								frameLayout.addView(adView);

								// Raises the list's bottom margin by the ad height, scaled by
								// Utils.scalePixels, so the bottom banner does not cover the last
								// list rows. Example: a 50-high ad adds the scaled equivalent of
								// 50.
								int heightOfAd = adViewDFP.getAdSize().getHeight();
								View sfListFragmentContainer = activity.findViewById(R.id.sfListFragmentContainer);
								RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) sfListFragmentContainer.getLayoutParams();
								layoutParams.bottomMargin = Utils.scalePixels(activity, heightOfAd);
								sfListFragmentContainer.setLayoutParams(layoutParams);
							}
						}

					});
				}

				@Override
				public void onAdFailed(int providerType, int requestcode, View adView, int szId) {
					Log.d("MFDEBUG", getClass().getSimpleName() + "onAdFailed: ");
				}
			}, newsSection);
			dfpBannerAdProvider.requestAd();
		}
	}
}
