/*
 * Runs the launch screen: it may play a launch sound, starts a looping logo animation, initialises
 * remote config, analytics and the push token, then hands the launching intent to a DoWork task.
 * DoWork works out on a worker thread whether the launch came from a single-story push, an audio
 * player notification, a push flag or an ACTION_VIEW deep link. It records the result in the
 * shared fields mStoryUrlFromPush, pushType, mSectionIdFromPush and pushStoryTitle. Its
 * onPostExecute logs the launch and picks the next step: open the story, call finishSplash, call
 * downloadAppConfig when online, or show the retry panel. downloadAppConfig either opens
 * PaperSelectorActivity with request 104, which onActivityResult answers by running
 * downloadAppConfig again, or fetches sections and calls finishSplash. finishSplash waits 500 ms
 * on a new thread, opens the home, setup or deep-link target and then finishes the activity.
 */
package com.calvabex.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.core.splashscreen.SplashScreen;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.model.Paper;
import com.calvabex.network.NetworkHelper;
import com.calvabex.network.PubListDownloader;
import com.calvabex.pushnotification.PushData;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.setuppage.SetupActivity;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SplashScreenActivity extends MFFragmentActivity {
	/**
	 * Set by DoWork from the "AudioPlayer" extra; when true, getStoryUrlFromIntent ignores story
	 * links and finishSplash opens SectionFrontActivity in audio mode.
	 */
	private boolean isFromAudioPlayerNotification = false;
    /**
     * Route code read by checkForDeepLinking: 1 is resolved through readPushDetailsForContentPush,
     * 3 opens a story, 5 a section front, 8 the video player and 9 the URL in webkit.
     */
    private int pushType;
    /**
     * An empty URL together with a section id of 0 or less sends finishSplash down the normal
     * home-screen path instead of the deep-link path.
     */
    private String mStoryUrlFromPush = null; 
	private String pushStoryTitle = null;
	/**
	 * Read from the "SectionId" extra and 0 when absent; a positive value counts as a push target
	 * even without a story URL.
	 */
	private long mSectionIdFromPush = 0;
	/**
	 * The layout listener stays registered and fires on every layout change, so this flag keeps
	 * the animation from restarting.
	 */
	private boolean isAnimationStarted = false;
	/**
	 * Created on a worker thread in playAudioOnSplashScreen and released by its own completion
	 * listener.
	 */
	private MediaPlayer mediaPlayer;

	/**
	 * Called by DoWork only when no whizStoryXmlUrl was present. weblink is the deep-link URI or
	 * null. Example: PushType 1, WhizStoryUrl "x", no SectionId gives pushType 1 and URL "x",
	 * which checkForDeepLinking later resolves. A non-null deep link instead forces pushType to 3.
	 */
	private void getStoryUrlFromIntent(Intent dataIntent, String weblink) {
		// Cleared first so a value left by an earlier DoWork run cannot leak into this launch.
		mStoryUrlFromPush = null;
		pushType = dataIntent.getIntExtra("PushType", 0);
		mSectionIdFromPush = dataIntent.getLongExtra("SectionId", 0);
        if(!isFromAudioPlayerNotification) {
         if (weblink == null) {
		    weblink = dataIntent.getStringExtra("WhizStoryUrl");
	     } else {
		    pushType = 3;
	     }
        }
		// A positive section id alone is enough to take this branch, so the URL may be stored as
		// null or empty.
		if(!TextUtils.isEmpty(weblink) || mSectionIdFromPush > 0) {
			mStoryUrlFromPush = weblink;
			pushStoryTitle = dataIntent.getStringExtra("PushTitle");
		} else {
			//Check for Analytics Deep Linking
			String urlString = dataIntent.getStringExtra("StoryURL");
			if(!TextUtils.isEmpty(urlString)) {
				// If expansion returns nothing, the raw StoryURL value is kept, so a non-empty
				// input always yields a non-empty URL.
				mStoryUrlFromPush = Utils.getExpandedBitlyURL(this, urlString);
				if(TextUtils.isEmpty(mStoryUrlFromPush)) {
					mStoryUrlFromPush = urlString;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("SplashScreenActivity", "onCreate");
		// The androidx splash screen must be installed before super.onCreate.
		SplashScreen.installSplashScreen(this);
		super.onCreate(savedInstanceState);
		EdgeToEdge.enable(this);
		setPortraitOnlyOnPhone();
		setContentView(R.layout.splash);
		Utils.setMarginFromStatusNavigationBar(this, findViewById(R.id.relativeLayout), -1);
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		// A setting of 0 leaves the user preference alone. On later launches 1 stores enabled and
		// any other non-zero value stores disabled.
		if (this.getResources().getInteger(R.integer.app_launch_sound_setting) != 0 && !UserPrefs.isFirstLaunch()){
			UserPrefs.setAppLaunchSoundEnabled(this.getResources().getInteger(R.integer.app_launch_sound_setting) == 1);
		}

		// The sound plays only when the resource setting is non-zero, the ringer is in normal
		// mode, the preference is on and the app is not in picture-in-picture.
		if (this.getResources().getInteger(R.integer.app_launch_sound_setting) != 0 && ringerMode == AudioManager.RINGER_MODE_NORMAL && UserPrefs.isAppLaunchSoundEnabled() && !MFApp.isIsPiP()) {
			playAudioOnSplashScreen();
		}
		startSplashImageAnimation();
		UIUtils.setAppColor((ProgressBar) findViewById(android.R.id.progress));
		setPaperName();
		RemoteConfig.init();
		// Reset on every launch, so no section is remembered as last open from a previous session.
		UserPrefs.setLastOpenSectionId(0);
		Intent dataIntent = getIntent();
		DoWork  work = new DoWork();
		// The task reads the intent off the UI thread; its onPostExecute decides where the app
		// goes next.
		work.execute(dataIntent);
		//Save the FCM push token
		saveFCMPushToken();
		//Initialise analytics
		AnalyticsManager.initAnalytics(this);
		// Any one of the three login flags marks the user as a subscriber (1); otherwise 0.
		AnalyticsManager.setUserSubscriberStatus((UserPrefs.isLoggedIn()||UserPrefs.getAuthorisation()||UserPrefs.isAuth0LoggedIn()) ? 1 : 0);
		UserPrefs.setAppStartCount(UserPrefs.getAppStartCount() + 1);
		// A stored value of 0 is treated as a fresh install, so the timestamp is written only
		// once.
		if (UserPrefs.getDaysTimeStamp() == 0) {
			//Fresh install
			UserPrefs.setDaysTimeStamp(System.currentTimeMillis());
		}
		FBAnalytics.setLoggedInProperty(!TextUtils.isEmpty(UserPrefs.getUser()));
	}

	/**
	 * Player creation runs on its own thread; any exception, including one raised after a failed
	 * create, is only logged, and launch continues without sound.
	 */
	private void playAudioOnSplashScreen() {
		Thread thread = new Thread(() -> {
			try {
				mediaPlayer = MediaPlayer.create(SplashScreenActivity.this, Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/raw/app_launch_sound"));
				// The player releases itself when the clip ends, so it is never started a second
				// time.
				mediaPlayer.setOnCompletionListener(MediaPlayer::release);
				mediaPlayer.start();
			} catch (Exception e) {
				Log.w(this.getClass().getName(), e);
			}
		});
		thread.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void startSplashImageAnimation() {
		// When remote config turns the animation off, the logo stays still and no listener is
		// added.
		if (!RemoteConfig.showAnimatedSplash())
			return;

		ImageView view= findViewById(R.id.pub_image);

		// Starting from a layout-change listener means the animation only begins once the content
		// view has been laid out.
		findViewById(android.R.id.content).addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			if (isAnimationStarted) return;
			Log.d("SplashScreenActivity",left+", "+top+", , "+right +", "+bottom);

			Animation animation = AnimationUtils.loadAnimation(this, R.anim.splash_animation);
			// Each pass lasts 2000 ms; INFINITE with REVERSE plays it forward and back until the
			// activity finishes.
			animation.setDuration(2000);
			animation.setRepeatCount(Animation.INFINITE);
			animation.setRepeatMode(Animation.REVERSE);
			animation.setFillEnabled(false);
			animation.setInterpolator(new LinearInterpolator());
			view.startAnimation(animation);
			isAnimationStarted = true;
		});
	}

	/**
	 * The paper name is shown only when remote config has a positive GroupId, the view exists and
	 * the name is non-empty; otherwise visibility is left as the layout sets it. It is called
	 * again after a paper is chosen.
	 */
	private void setPaperName() {
		if (0 < RemoteConfig.getLong("GroupId")) {
			TextView paperName = findViewById(R.id.tvPaperName);
			if (paperName != null) {
				String name = AppConfig.getPaperName();
				if (!TextUtils.isEmpty(name)) {
					paperName.setVisibility(View.VISIBLE);
					paperName.setText(name);
				}
			}
		}
	}

	/**
	 * Both requests are asynchronous and only success is handled, so nothing is stored when the
	 * token task fails.
	 */
	private void saveFCMPushToken(){
		//Getting FCM instance and assigning the task of retrieving the token when it's ready
		FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
			Log.d("MF", "FirebaseMessaging.getInstance().getToken() - "+token);
			//Once ready, save the token locally and use it as the Crashlytics user id.
			UserPrefs.setPushToken(token);
			FirebaseCrashlytics.getInstance().setUserId(token);
		});
		FirebaseInstallations.getInstance().getId().addOnSuccessListener(token -> Log.d("MF", "FirebaseInstallations.getInstance().getId() - "+token));
	}

	@Override
	protected void onResume() {
		Log.i("SplashScreenActivity", "onResume");
		super.onResume();
	}

	/**
	 * When showHomePage is false, nothing is launched and the splash just finishes. The activity
	 * is finished on every path, even after an exception. Activities are started from this
	 * background thread.
	 */
	private void finishSplash(boolean showHomePage) {
		Thread thread = new Thread(() -> {
			try {
				//Short delay before launching the next screen
				Thread.sleep(500);
				if(showHomePage) {
					if(isFromAudioPlayerNotification){
						Intent intent = new Intent(SplashScreenActivity.this, SectionFrontActivity.class);
						intent.putExtra("SectionId", mSectionIdFromPush);
						intent.putExtra("AudioPlayer", true);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else {
						// Home routing: a setup page position above 2, or a stored paper id for
						// the selected paper name, opens the section front; otherwise setup
						// starts.
						if (TextUtils.isEmpty(mStoryUrlFromPush) && mSectionIdFromPush <= 0) {
							//Relay the ball to the Home screen.
							if (UserPrefs.getSetupPagePosition() > 2) {
								UIUtils.launchSectionFront(this);
							} else if (UserPrefs.getPaperID(UserPrefs.getSelectedPapername()) != null) {
								UIUtils.launchSectionFront(this);
							} else {
								Intent intent = new Intent(SplashScreenActivity.this, SetupActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						} else {
							//Got the Story URL. Show the Story page
							checkForDeepLinking(mStoryUrlFromPush, mSectionIdFromPush);
						}
					}
				}
			} catch (Exception e) {
				Log.w(this.getClass().getName(), e);
			}
			finish();
		});
		thread.start();
	}

	// Resolves the push type for a content URL; 9 means the content wasn't found.
	private int readPushDetailsForContentPush(String url) {
		int type = 1;
		if (!TextUtils.isEmpty(url)) {
			List<SectionHandler.NewsSection> list = SectionHandler.getSectionList();
			SectionHandler.NewsSection section;
			if (list == null) {
				// Sections are loaded first so getSection and getFirstListSection have data to
				// search.
				SectionHandler.initSections(MFApp.getContext(), null);
			}
			if (mSectionIdFromPush > 0) {
				section = SectionHandler.getSection(mSectionIdFromPush);
			} else {
				section = null;
			}
			if (section == null)
				section = SectionHandler.getFirstListSection();
			boolean isFound = false;
			ContentTable.ContentItem contentItem = null;
			ContentTable table = ContentTable.getInstance();
			// With no section to look in, the item stays unfound and the result becomes 9.
			if (section != null) {
				//Check inside Local database first
				contentItem = table.findStoryContentByUrl(url);
				if (contentItem != null) {
					isFound = true;
				} else {
					//Not in the database; look in the section's online content
					ArrayList<ContentTable.ContentItem> alList = NetworkHelper.getSectionContents(MFApp.getContext(), section, false);
					if (alList != null) {
						for (int index = 0; index < alList.size(); ++index) {
							contentItem = alList.get(index);
							if (contentItem.getUri().equals(url)) {
								if (contentItem.getType() == 3) {
									type = 6;
								} else if (contentItem.getType() == 5) {
									type = 8;
								} else
									type = 3;
								isFound = true;
								break;
							}
						}
					}
				}
			}
			// Repeats the type mapping so a hit from the local database gets the same code as a
			// hit from the downloaded list.
			if (isFound) {
				if (contentItem.getUri().equals(url)) {
					if (contentItem.getType() == 3) {
						type = 6;
					} else if (contentItem.getType() == 5) {
						type = 8;
					} else
						type = 3;
				}
			} else {
				type = 9;
			}
		}
		return type;
	}
	/**
	 * Launches the screen for pushType after resolving code 1 into a concrete code. Codes not
	 * handled below launch nothing.
	 */
	private void checkForDeepLinking(String url, long sectionId) {
		if (pushType == 1) {
			pushType = readPushDetailsForContentPush(url);
		}
		if(pushType == 5) {
			Intent intent = new Intent(this, SectionFrontActivity.class);
			intent.putExtra("SectionId", sectionId);
			intent.putExtra("PushNotification", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (pushType == 9) {
			Log.d("", "checkForDeepLinking() - Article not found. Opening in webkit");
			AnalyticsManager.logPageView(this,  pushStoryTitle, url, "Push Notification", "");
			Utils.launchUrlInWebkit(this, url, pushStoryTitle, "Push Notification", true);
		} else if(pushType == 8) {
			VideoPlayerActivity.startActivity(this, 3, pushStoryTitle, url, null);
		} else if (pushType == 3) {
				// A section id of 0 is replaced by the first list section's id when one exists.
				if (sectionId == 0) {
					SectionHandler.NewsSection firstSection = SectionHandler.getFirstListSection();
					if ((firstSection != null)) {
						sectionId = firstSection.mSectionId;
					}
				}
				SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);
				boolean isFound = false;
				ContentTable.ContentItem contentItem = ContentTable.getInstance().findStoryContentByUrl(url);
				if (contentItem != null) {
					// Found
					sectionId = (int) contentItem.getSectionID();
					section = SectionHandler.getSection(sectionId);
					// The whole section list is passed so the story view can page through it. If
					// the URL is not in that list, a one-item list at index 0 is used instead.
					ArrayList<ContentTable.ContentItem> alStoryList = ContentTable.getInstance().getAllContentList(sectionId, false);

					int currentIndex = -1;
					for (int index = 0; index < alStoryList.size(); ++index) {
						String currUrl = alStoryList.get(index).getUri();
						if (url.equals(currUrl)) {
							currentIndex = index;
							break;
						}
					}
					if (currentIndex >= 0) {
						StoryViewActivity.launchActivityForPushNotification(this, section, alStoryList, currentIndex);
					} else {
						alStoryList = new ArrayList<ContentTable.ContentItem>(1);
						alStoryList.add(contentItem);
						StoryViewActivity.launchActivityForPushNotification(this, section, alStoryList, 0);
					}
					isFound = true;

				}
				// if not found in the list try to download it
				if (!isFound) {
					// Fallback: fetch the section's contents online; a type 5 item opens the video
					// player, any other opens the story view at the matching index.
					ArrayList<ContentTable.ContentItem> alList = NetworkHelper.getSectionContents(this, section, false);
					if (alList != null) {
						for (int index = 0; index < alList.size(); ++index) {
							contentItem = alList.get(index);
							if (contentItem.getUri().equals(url)) {
								if (contentItem.getType() == 5) {
									VideoPlayerActivity.startActivity(this, 3, pushStoryTitle, url, null);
								} else {
									StoryViewActivity.launchActivityForPushNotification(this, section, alList, index);
								}
								isFound = true;
								break;
							}
						}
					}
				}

				// Nothing matched locally or online, so the page view is logged and the URL opens
				// in webkit.
				if (!isFound) {
					// open in web
					Log.d("", "checkForDeepLinking() - Article not found. Opening in webkit");
					AnalyticsManager.logPageView(this, pushStoryTitle, url, "Push Notification", "");
					Utils.launchUrlInWebkit(this, url, pushStoryTitle, "Push Notification", true);
				}
			}
		}
		/**
		 * Runs on a named background thread. Publication id 0 means no paper is chosen yet: online
		 * it downloads the list and opens the selector with request 104, offline it shows the
		 * retry panel on the UI thread. Otherwise sections are fetched and finishSplash is called.
		 * An exception is only logged, and finishSplash is then not called.
		 */
		private void downloadAppConfig() {
			Thread downloadThread = new Thread("downloadAppConfig") {
				public void run() {
					try {
						boolean bShowHomePage;
						if (Utils.getCurrentPubId() == 0) {
							if (NetworkHelper.isNetworkConnected(SplashScreenActivity.this, true)) {
								ArrayList<Paper> list = PubListDownloader.downloadPubList(SplashScreenActivity.this);
								//Show the paper selector screen for the first time
								Intent intent = new Intent(SplashScreenActivity.this, PaperSelectorActivity.class);
								intent.putParcelableArrayListExtra("publications",list);
								startActivityForResult(intent, 104);
							} else {
								runOnUiThread(SplashScreenActivity.this::showRetryOption);
							}
						} else {
							//Update the MF Web services information
							ArrayList<SectionTable.Section> alSections = NetworkHelper.getSections(SplashScreenActivity.this, true);
							// The app widget is enabled only when a weather URL is configured.
							Utils.enableAppWidget(SplashScreenActivity.this, !TextUtils.isEmpty(AppConfig.getWeatherUrl()));

							// Location detection runs only when CCPA is enabled, not yet accepted
							// and a detector URL exists; in every other case the in-California
							// flag is cleared.
							if (AppConfig.isCCPAEnabled() && !UserPrefs.isCCPAAccpeted() && !TextUtils.isEmpty(AppConfig.getCcpaDetectorUrl())) {
								NetworkHelper.detectCcpaDeviceLocation(SplashScreenActivity.this);
							} else {
								UserPrefs.setIsCCPADeviceInCA(false);
							}

							// Example: no sections and no cache gives false, so finishSplash only
							// closes the splash.
							if (alSections == null || alSections.isEmpty()) {
								//No sections received; continue only if cached data is available.
								bShowHomePage = UserPrefs.isCacheAvilable();
							} else {
								bShowHomePage = true;
								SectionHandler.initSections(SplashScreenActivity.this, alSections);
								// The first section is prefetched and home sections are set up
								// only on launches without a story URL.
								if (TextUtils.isEmpty(mStoryUrlFromPush)) {
									//Download the first section contents for faster load
									SectionHandler.downloadFirstSectionContentIfNotTimeline(SplashScreenActivity.this);
									SectionHandler.initHomePageSections(alSections);
								}
							}
							finishSplash(bShowHomePage);
						}
					} catch (Exception e) {
						Log.w(getClass().getName(), e);
					}

				}
			};
			downloadThread.start();

		}
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode == 104) {
				if (resultCode == RESULT_OK) {
					int paperId = UserPrefs.getCurrentPubId();
					if (paperId != -1) {
						setPaperName();
						UserPrefs.setCurrentPubId(paperId);
						downloadAppConfig();
					} else {
						finish();
					}
				} else {
					finish();
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

		/**
		 * Waits 500 ms, then opens the story view with the pushed URL and item, or the section
		 * front when the item is null. From onPostExecute it is called only with a non-null item.
		 * The activity finishes afterwards on every path.
		 */
		private void launchStoryViewForPush(ContentTable.ContentItem contentItem) {
			Thread thread = new Thread(() -> {
                try {
                    //Short delay before launching the next screen
                    Thread.sleep(500);
                    if (contentItem == null) {
                        UIUtils.launchSectionFront(SplashScreenActivity.this);
                    } else {
                        Intent intent = new Intent(SplashScreenActivity.this, StoryViewActivity.class);
                        intent.putExtra("whizStoryXmlUrl", mStoryUrlFromPush);
                        intent.putExtra("StoryFromPush", contentItem);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("PushNotification", true);
                        startActivity(intent);
                    }
                }catch (Exception e) {
                    Log.w(SplashScreenActivity.this.getClass().getName(), e);
                }
                finish();
            });
			thread.start();
		}
		/**
		 * Changes views, so it must run on the UI thread; downloadAppConfig posts it through
		 * runOnUiThread.
		 */
		private void showRetryOption() {
			findViewById(android.R.id.progress).setVisibility(View.GONE);
			findViewById(R.id.errMsgLayout).setVisibility(View.VISIBLE);
			Button retry = findViewById(R.id.retry);
			Button cancel = findViewById(R.id.cancel);
			retry.setOnClickListener(v -> {
				findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
				findViewById(R.id.errMsgLayout).setVisibility(View.GONE);
				// A new task is created for each retry because an AsyncTask instance can only be
				// executed once.
				DoWork work=new DoWork();
				work.execute(getIntent());
			});


			cancel.setOnClickListener(v -> finish());
		}

		/**
		 * storyItem and isSingleStoryPush carry the result of doInBackground over to
		 * onPostExecute.
		 */
		private class DoWork extends AsyncTask<Intent,Void,Boolean>{

			ContentTable.ContentItem storyItem=null;
			private boolean isSingleStoryPush=false;

			@Override
			protected Boolean doInBackground(Intent... intents) {

				boolean isFromPush = false;
				String weblink=null;
				String deepLink=null;
				Intent dataIntent = intents[0];
				if(dataIntent != null) {
					PushMessageHandler.logPushOpenedEvent(SplashScreenActivity.this, dataIntent);
					SectionHandler.NewsSection section;
					weblink = dataIntent.getStringExtra("whizStoryXmlUrl");
					if(!TextUtils.isEmpty(weblink)) {
						mStoryUrlFromPush = weblink;
						storyItem = (ContentTable.ContentItem) dataIntent.getSerializableExtra("StoryFromPush");
						if (storyItem == null) {
							PushData pushData = (PushData) dataIntent.getSerializableExtra("PUSH_DATA");
							// Push type 4 with both a feed URL and a story URL fetches that story
							// directly. If nothing comes back, pushType becomes 9 and the story
							// URL replaces weblink. Online, this later leads through
							// downloadAppConfig and finishSplash to a webkit page.
							if (pushData != null && pushData.getPushType() == 4) {
								String feedUrl = pushData.getFeedUrl();
								String url = pushData.getStoryUrl();
								if (!TextUtils.isEmpty(feedUrl) && !TextUtils.isEmpty(url)) {
									//Fetch the single story content
									section = StoryViewActivity.createSingleStoryPushSection(SplashScreenActivity.this, weblink);
									storyItem = NetworkHelper.getSingleStoryPushContent(SplashScreenActivity.this, section, url);
									if (storyItem == null) {
										pushType = 9;
										mStoryUrlFromPush = url;
										weblink = url; // try to open in webview
									}
									isFromPush = true;
								}
							}
							// Reached when there is no type 4 data to use; the story is fetched
							// from weblink alone, and 9 marks the webkit fallback.
							if(!isFromPush) {
								//Just try to launch the story
								section = StoryViewActivity.createSingleStoryPushSection(SplashScreenActivity.this, weblink);
								storyItem = NetworkHelper.getSingleStoryPushContent(SplashScreenActivity.this, section);
								if (storyItem == null) {
									pushType = 9; // try to open in webview
								}
							}
						}
						// Only a fetched or passed-in item leads to launchStoryViewForPush;
						// otherwise the URL path through finishSplash handles the launch.
						if (storyItem != null) {
							isSingleStoryPush = true;
						}
						isFromPush = true;
					} else {
						isFromAudioPlayerNotification = dataIntent.getBooleanExtra("AudioPlayer", false);
						mSectionIdFromPush = dataIntent.getLongExtra("SectionId", 0);
						if(!isFromAudioPlayerNotification) {
							isFromPush = dataIntent.getBooleanExtra("PushNotification", false);
							String action = dataIntent.getAction();
							if (action != null && action.equals(Intent.ACTION_VIEW)) {
								//It is a deep link URL
								Uri uri = dataIntent.getData();
								if (uri != null) {
									pushType = 3;
									deepLink = uri.toString();
									//Clear the deep link so it isn't handled again.
									dataIntent.setAction(null);
									dataIntent.setData(null);
									// showRetryOption runs DoWork again on getIntent(), so the
									// stored intent must no longer carry the deep link or
									// NEW_TASK.
									dataIntent.setFlags(dataIntent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
									SplashScreenActivity.this.setIntent(dataIntent);
									isFromPush = true;
								}
							}
						}
					}
				}
				// A null weblink means the whizStoryXmlUrl branch was not taken, so the story URL,
				// section and title come from the other extras or the deep link.
				if(isFromPush && weblink == null) {
					getStoryUrlFromIntent(dataIntent, deepLink);
				}
				return isFromPush;
			}

			@Override
			protected void onPostExecute(Boolean isFromPushValue) {

				if(isFromPushValue){
					// Read from getIntent(), so a deep-link intent that was cleared and replaced
					// still carries its other extras here.
					boolean isGeofenceNotification = getIntent().getBooleanExtra("isFromGeofence", false);
					if (isGeofenceNotification) {
						FBAnalytics.logEvent(new FBAnalytics.EventBuilder("GeofenceNotificationOpened").add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName()).add(FBAnalytics.Param.PLATFORM, SplashScreenActivity.this.getResources().getString(R.string.platform)).build());
					} else {
						FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AppLaunchDeepLink").add(FBAnalytics.Param.CONTENT_URL, mStoryUrlFromPush).add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName()).add(FBAnalytics.Param.PLATFORM, SplashScreenActivity.this.getResources().getString(R.string.platform)).build());
					}
					Analytics.logEvent("Application Launch", "Deep Link", mStoryUrlFromPush);
					WhizGoogleAnalytics.logEvent("Application Launch", "Deep Link", mStoryUrlFromPush);
				} else if (!isFromAudioPlayerNotification) {
					FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AppLaunchUser").add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName()).add(FBAnalytics.Param.PLATFORM, SplashScreenActivity.this.getResources().getString(R.string.platform)).build());
					Analytics.logEvent("Application Launch", "Home Screen", null);
					WhizGoogleAnalytics.logEvent("Application Launch", "Home Screen", null);
				}

				if(isSingleStoryPush){
					launchStoryViewForPush(storyItem);
				}else if(isFromAudioPlayerNotification){
					SectionHandler.initSections(SplashScreenActivity.this, null);
					finishSplash(true);
				}
				else if(NetworkHelper.isNetworkConnected(SplashScreenActivity.this,false)){
					downloadAppConfig();
				}else if(!UserPrefs.isCacheAvilable()){
					showRetryOption();
				}else {
					//Go to app directly with old data without showing an error dialog box
					showToast("Error fetching data from server. Loading app with cached data...");
					// Sections are loaded from cached data (null list) before the home screen is
					// opened.
					SectionHandler.initSections(SplashScreenActivity.this, null);
					finishSplash(true);
				}
				super.onPostExecute(isFromPushValue);
			}
		}
	}
