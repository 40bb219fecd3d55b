/*
 * Fetches remote content over HTTP(S) and turns it into section lists, story lists, alerts,
 * live-TV items and weather data, storing results through the database helpers and user
 * preferences. Low-level helpers open a GET connection with timeouts, a User-Agent suffix and
 * optional Basic authorization, and hand back a buffered stream. That stream feeds either the XML
 * and JSON parsers or readInputStream. Section and gallery fetches pass through DownloadTracker,
 * which refuses a second fetch of a section id while one is running. They try the section's XML
 * page first, fall back to a JSON category endpoint, then save rows on a background thread under a
 * lock on the class. getSections decides whether to re-parse the publication config by comparing
 * the Last-Modified header and the app version code with values kept in UserPrefs, and
 * connectivity checks gate most fetches.
 */
package com.calvabex.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.alertbar.XmlDOMParser;
import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.alerttable.JsonParserAlertTable;
import com.calvabex.database.ContentTable;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.debugutils.WhizDebugAnalytics;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.model.WeatherDataModel;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.calvabex.weather.Weather;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds only static members, so every caller shares the same helpers; the process-wide keep-alive
 * setting and the class lock in getContents are its only shared state.
 */
public class NetworkHelper {
    /**
     * Milliseconds, used as both the connect and the read timeout by the two URLConnection
     * builders; the OkHttp clients keep their own defaults.
     */
    public static final int CONNECTION_TIME_OUT = 8000;
    public static final int MAX_MEDIA_ITEMS = 100, MAX_STORIES = 100;

    /**
     * Opens an HTTPS GET and sends it at once, so the returned connection already has its status
     * line. A non-200 status is only logged; the caller still gets the connection, and reading its
     * input stream is what fails for error statuses. Returns null only when URL parsing, opening
     * or the cast fails; a failure after that returns the partly used connection.
     */
    private static HttpsURLConnection createHTTPSConnection(String urlString, String username, String password) {
        HttpsURLConnection conn = null;

        try {
            URL url = new URL(urlString);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECTION_TIME_OUT);
            conn.setReadTimeout(CONNECTION_TIME_OUT);
            conn.setDoOutput(false);
            conn.setDoInput(true);

            // The platform's default agent string gets a fixed suffix, so every request from these
            // helpers carries the same agent.
            String userAgentString = System.getProperty("http.agent");
            userAgentString += " Whiz-App";
            conn.setRequestProperty("User-Agent", userAgentString);

            conn.setRequestMethod("GET");
            // This property is process-wide, so after the first call every later URLConnection in
            // the app opens a fresh socket instead of reusing one.
            System.setProperty("http.keepAlive", "false");

            // Set request header for userName/password
            if (username != null && password != null) {
                // Builds the standard Basic credential from "user:password" bytes; for example
                // "a:b" encodes to "YTpi". NO_WRAP keeps Base64 from adding a line break, which
                // would corrupt the header.
                String auth = username + ":" + password;
                String encodedAuth = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", "Basic " + encodedAuth);
            }

            // Calling getResponseCode sends the request and reads the status, so a network failure
            // surfaces here and is caught below.
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Utils.log(urlString + "\nHTTP Error " + responseCode + ": " + responseCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return conn;
    }

    /**
     * Same steps as the HTTPS builder for plain connections. getInputStreamFromURL picks between
     * the two by the URL's prefix.
     */
    private static HttpURLConnection createHTTPConnection(String urlString, String username, String password) {
        HttpURLConnection conn = null;

        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECTION_TIME_OUT);
            conn.setReadTimeout(CONNECTION_TIME_OUT);
            conn.setDoOutput(false);
            conn.setDoInput(true);

            String userAgentString = System.getProperty("http.agent");
            userAgentString += " Whiz-App";
            conn.setRequestProperty("User-Agent", userAgentString);

            conn.setRequestMethod("GET");
            System.setProperty("http.keepAlive", "false");

            // Set request header for userName/password
            if (username != null && password != null) {
                String auth = username + ":" + password;
                String encodedAuth = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", "Basic " + encodedAuth);
            }

            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Utils.log(urlString + "\nHTTP Error " + responseCode + ": " + responseCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return conn;
    }

    /**
     * Credential-free variant: with null username and password no Authorization header is set.
     */
    private static BufferedInputStream getInputStreamFromURL(String urlString) {
        return getInputStreamFromURL(urlString, null, null);
    }

    /**
     * Returns a stream the caller must close, or null when the URL is null, the connection could
     * not be made, or getInputStream throws (for instance on a 4xx or 5xx status). No exception
     * reaches the caller.
     */
    private static BufferedInputStream getInputStreamFromURL(String urlString, String username, String password) {
        BufferedInputStream in = null;
        try {
            if (urlString.startsWith("https")) {
                HttpsURLConnection con = createHTTPSConnection(urlString, username, password);
                if (con != null) {
                    in = new BufferedInputStream(con.getInputStream());
                }
            } else {
                HttpURLConnection con = createHTTPConnection(urlString, username, password);
                if (con != null) {
                    in = new BufferedInputStream(con.getInputStream());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return in;
    }

    /**
     * Reads the stream into a string. A positive maxLength limits the read to maxLength + 1 bytes,
     * otherwise up to 65536 bytes are read. Returns null on failure.
     *
     * @param maxLength
     */
    protected static String readInputStream(InputStream inputStream, long maxLength) {
        String response;

        // try-with-resources closes the stream on every path. A null stream is allowed as a
        // resource, but the read below then throws and the method returns null.
        try (InputStream in = inputStream) {
            int INITIAL_READ_LENGTH = 65536;
            // The extra byte lets an over-long body be detected. With maxLength 1024 the buffer
            // holds 1025 bytes: a 1024-byte body fits, while a 2000-byte body fills all 1025 slots
            // and ends in null.
            long readSize = maxLength > 0 ? maxLength + 1 : INITIAL_READ_LENGTH;
            int bufferLength = (int) readSize;   // Minimize usages of (int)

            byte[] buffer = new byte[bufferLength];
            int totalSize = 0;
            while (true) {
                // Each read appends at offset totalSize. Once the buffer is full the requested
                // length is 0, so read returns 0 and the loop ends through the branch below.
                int size = in.read(buffer, totalSize, bufferLength - totalSize);
                if (size <= 0) {
                    // Exactly the bytes read are taken; a completely filled buffer fails here and gives null.
                    response = new String(buffer, 0, totalSize < bufferLength ? totalSize : -1);
                    break;
                }

                totalSize += size;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.log("readInputStream():failed...");
            return null;
        }

        return response;
    }

    /**
     * OkHttp calls the authenticator only after a 401 challenge. The first request therefore goes
     * out without credentials and is retried with the Basic header, and each call builds a new
     * client.
     */
    static public OkHttpClient createAuthenticatedClient(final String username, final String password) {
        return new OkHttpClient.Builder()
                .authenticator((route, response) -> {
                    String credential = Credentials.basic(username, password);
                    return response.request().newBuilder()
                            .header("Authorization", credential)
                            .build();
                }).build();
    }

    /**
     * Returns the section list or null. Null comes from the two-hour skip, from an exception, or
     * from a refresh whose parse produced nothing. Passing true for checkLastModified bypasses the
     * time window and always asks the server.
     */
    public static ArrayList<SectionTable.Section> getSections(Context applicationContext, boolean checkLastModified)
    {
        // A stored value of 0 means no check has run yet; the finally block below writes the first
        // timestamp.
        long lastCheckedTimeMillis = UserPrefs.getConfigLastUpdated();

        // The skip applies only to non-forced calls after at least one earlier check. For example,
        // if the last check ran 1 hour ago (3,600,000 ms), the call returns null without touching
        // the network.
        if (!checkLastModified && lastCheckedTimeMillis > 0) {
            // Check last fetched time
            // If checked <2hrs ago then skip.
            long nowTime = new Date().getTime();
            // The stored value is in milliseconds, written from Date.getTime(). The window is
            // 2 * 60 * 60 * 1000 = 7,200,000 ms.
            if ((nowTime - lastCheckedTimeMillis) < 2 * 60 * 60 * 1000) {
                return null;
            }
        }

        int pubId = Utils.getCurrentPubId();
        // With pubId 12 this gives BaseUrl + "publication/12?limit=0&device=android&version=..."
        // using the app's version string resource.
        String urlString = RemoteConfig.getString("BaseUrl") + "publication/" + pubId + "?limit=0&" + getAnalyticsData(applicationContext);
        Log.d("MF", urlString);

        Request request = new Request.Builder().url(urlString).build();

        BufferedInputStream in = null;

        try {
            boolean refreshDB = false;
            long lastModified = -1;

            // execute() blocks the calling thread until the response headers arrive.
            Response response = createAuthenticatedClient("<username>", "<password>").newCall(request).execute();
            Utils.log("getSections()::" + response);

            String lastModifiedHeader = response.header("Last-Modified");
            try {
                // An HTTP-date or a number of milliseconds. A missing or unreadable Last-Modified
                // header leaves lastModified at -1. That still counts as a change unless -1 was the
                // value saved before.
                Date lastModifiedDate = response.headers().getDate("Last-Modified");
                lastModified = lastModifiedDate != null ? lastModifiedDate.getTime() : Long.parseLong(lastModifiedHeader);
            } catch (Exception e) {
                e.printStackTrace();
            }

            InputStream inputStream = null;

            // A different version code forces a re-parse even when the server's Last-Modified is
            // unchanged.
            int currentAppVersion = Utils.getAppVersionCode(applicationContext);
            int lastAppVersion = UserPrefs.getLastModifiedVersion();
            Log.d("createConnection()", "LastVersion: " + lastAppVersion + " / CurrentVersion: " + currentAppVersion);

            // The db was saved with an older version of the app, refresh now
            if (currentAppVersion != lastAppVersion) {
                refreshDB = true;
            }

            // With the same version, any difference in Last-Modified forces a refresh. For
            // example, saved 1000 against header 1000 keeps the database, while saved 1000 against
            // 2000 re-parses.
            if (!refreshDB) {
                long savedLastModified = UserPrefs.getLastModified();
                Log.d("createConnection()", "Last-Modified: " + lastModified + " / Last-Saved: " + savedLastModified);
                if (lastModified != savedLastModified) {
                    refreshDB = true;
                }
            }

            if (response.body() != null) {
                inputStream = response.body().byteStream();
            }

            if (inputStream != null) {
                in = new BufferedInputStream(inputStream);
            }

            // No refresh: the sections already stored are returned, sorted by the "order" column.
            // The quotes are needed because ORDER is an SQL keyword.
            if (!refreshDB) {
                // db already updated
                LoginManager.reLogin(applicationContext);
                return SectionTable.getInstance().getSectionList(-1, "\"order\"");
            } else {
                if (in != null) {
                    // parse file
                    ArrayList<SectionTable.Section> sections = new JsonParser().parseSections(applicationContext, in);
                    // The three preferences are written only after a non-empty parse. A failed or
                    // empty parse leaves the old markers, so the next call compares against them
                    // and tries again.
                    if (sections != null && !sections.isEmpty()) {
                        UserPrefs.setLastModified(lastModified);
                        UserPrefs.setLastModifiedVersion(currentAppVersion);
                        // This timestamp starts a new two-hour window for non-forced calls.
                        UserPrefs.setConfigLastUpdated((new Date()).getTime());
                        LoginManager.reLogin(applicationContext);
                        // Returns whatever saveSectionsAsync hands back for the parsed list.
                        return Database.saveSectionsAsync(sections);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // On the very first call the timestamp is stamped even when the fetch failed, so later
            // non-forced calls still wait two hours.
            if (lastCheckedTimeMillis == 0) {
                UserPrefs.setConfigLastUpdated((new Date()).getTime());
            }

            // Closing the buffered stream also closes the OkHttp response body beneath it.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached on every path that did not return a list. The toast shows only on the splash
        // screen, and the cast relies on that activity being an MFFragmentActivity.
        if (applicationContext instanceof SplashScreenActivity) {
            MFFragmentActivity activity = (MFFragmentActivity) applicationContext;
            if (UserPrefs.isCacheAvilable()) {
                activity.showToastOnUiThread("Error fetching data from server. Loading app with cached data...");
            } else {
                activity.showToastOnUiThread("Error fetching data from server. Please try again later...");
            }
        }
        return null;
    }

    /**
     * Always takes the non-gallery path, so any JSON fallback asks for category/<id>.
     */
    public static ArrayList<ContentTable.ContentItem> getSectionContents(Context context, SectionHandler.NewsSection section, boolean forceRefresh)
    {
        return getContents(context, section, false);
    }

    /**
     * Builds a bare section carrying only the gallery id. getContents then uses the parent_id JSON
     * query and clears gallery rows before saving.
     */
    public static ArrayList<ContentTable.ContentItem> getGalleryContents(Context context, long parentId, long galleryId)
    {
        SectionHandler.NewsSection section = new SectionHandler.NewsSection();
        section.mSectionId = (int) galleryId;
        return getContents(context, section, true);
    }

    /**
     * Fetches a section's items only to find an icon. It returns the first non-empty icon path, ""
     * when none is found, and null when offline, when the type is not 2, when a download of that
     * id is running, or on an exception. Nothing is saved to the database here.
     */
    public static String getSectionImage(Context context, SectionHandler.NewsSection section,boolean forceRefresh)
    {
        String iconPath ="";

        // These two checks return before the tracker is taken, so there is nothing to release on
        // those paths.
        if (!NetworkHelper.isNetworkConnected(context, true)) {
            return null;
        }

        if (section.mSectionType != 2) {
            return null;
        }

        if (!DownloadTracker.startDownload(section.mSectionId)) {
            Log.d("NetworkHelper", "Download already in progress for section " + section.mLabel);
            return null;
        }
        try {
            boolean useXmlParsing = AppConfig.useInAppParsing();

            ArrayList<ContentTable.ContentItem> contentItems = null;

            // First try to parse and XML page instead of fetching a JSON file.
            // This might fail if our zone page is heavily customized. In that
            // case we get all the content from the JSON file (old method).
            if (section.mUrl != null && (useXmlParsing || section.mSectionId == -99L) || section.mSectionId == -98L) {
                try {
                    String urlString = section.mUrl;
                    // The search term is appended as is. For example, mUrl "...?q=" with term
                    // "storm" gives "...?q=storm".
                    if (section.mSectionId == -99L) {
                        // Search Section
                        urlString += section.mSearchTerm;
                    }

                    Utils.log(urlString);
                    BufferedInputStream in = getInputStreamFromURL(urlString);
                    if (in != null) {
                        XmlParserHomePage whizParser = new XmlParserHomePage();
                        contentItems = whizParser.parseContent(in, section);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // If in-app XML parsing failed then use JSON files for populating the sections.
            if (contentItems == null && section.mSectionId != -99L && section.mSectionId != -98L) {
                String urlString;
                // forceRefresh picks the parent_id query form instead of the single-category path.
                if (forceRefresh) {
                    urlString = RemoteConfig.getString("BaseUrl") + "category?parent_id=" + section.mSectionId + '&' + getAnalyticsData(context);
                } else {
                    urlString = RemoteConfig.getString("BaseUrl") + "category/" + section.mSectionId + '?' + getAnalyticsData(context);
                }

                Utils.log("Json fallback: " + urlString);

                try {
                    BufferedInputStream in = getInputStreamFromURL(urlString, "<username>", "<password>");
                    JsonParser parser = new JsonParser();
                    contentItems = parser.parseContent(in, forceRefresh, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The first item with a non-empty icon wins. For icons "", "a.png", "b.png" the result
            // is "a.png".
            if(contentItems != null){
                for(int i=0; i<contentItems.size(); i++){
                    if(!TextUtils.isEmpty(contentItems.get(i).getIconPath())){
                        iconPath = contentItems.get(i).getIconPath();
                        break;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            // Releases the tracker on every path once startDownload has succeeded, including
            // exceptions and the normal return.
            DownloadTracker.finishDownload(section.mSectionId);
        }
        return iconPath;

    }

    /**
     * Stores whether the server's JSON reports "ca" as true. Any failure leaves the preference
     * false: offline, no stream, a body over 1024 bytes (readInputStream gives null), bad JSON or
     * a missing key.
     */
    public static void detectCcpaDeviceLocation(Context context) {
        try {
            if (NetworkHelper.isNetworkConnected(context, true)) {
                BufferedInputStream in = getInputStreamFromURL(AppConfig.getCcpaDetectorUrl());
                if (in != null) {
                    // The 1024 limit makes a buffer of 1025 bytes, so a reply longer than 1024
                    // bytes is rejected as null.
                    String response = readInputStream(in, 1024);
                    if (response != null) {
                        JSONObject jsonRes = new JSONObject(response);
                        UserPrefs.setIsCCPADeviceInCA(jsonRes.getBoolean("ca"));
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Default to NOT CCPA
        UserPrefs.setIsCCPADeviceInCA(false);
    }

    /**
     * Returns lightweight copies of the fetched items and saves the full items in the background.
     * It returns null only when the tracker refuses, when offline, or on an exception. When
     * neither parser produces a list and neither reports success, the result is an empty list and
     * the database is left alone.
     */
    private static ArrayList<ContentTable.ContentItem> getContents(Context context, SectionHandler.NewsSection section, boolean isGallery)
    {
        ArrayList<ContentTable.ContentItem> contentItems = null;
        boolean isParseSuccess = false;

        // The tracker is taken before the connectivity test, so the offline branch must release it
        // itself; the finally block is not yet in effect there.
        if (!DownloadTracker.startDownload(section.mSectionId)) {
            Log.d("NetworkHelper", "Download already in progress for section " + section.mLabel);
            return null;
        }

        if (!NetworkHelper.isNetworkConnected(context, true)) {
            DownloadTracker.finishDownload(section.mSectionId);
            return null;
        }

        try {
            boolean useXmlParsing = AppConfig.useInAppParsing();
            // Special sections -99 (search) and -98 skip the JSON endpoint and always go through
            // the XML branch.
            boolean useJsonFallback = section.mSectionId != -99L && section.mSectionId != -98L;   // Skip for search

            // First try to parse an XML page instead of fetching a JSON file.
            // This might fail if our zone page is heavily customized. In that
            // case we get all the content from the JSON file (old method).
            if (section.mUrl != null && (useXmlParsing || !useJsonFallback)) {
                try {
                    WhizDebugAnalytics.logEvent("DownloadSectionContent", "Section", section.mLabel, "Section Url", section.mUrl, "JSON fallback", "NO");

                    String urlString = section.mUrl;
                    if (section.mSectionId == -99L) {
                        // Search Section
                        urlString += section.mSearchTerm;
                    }

                    Utils.log(urlString);
                    Log.d("MF", "Section Url: " + urlString);

                    BufferedInputStream in = getInputStreamFromURL(urlString);
                    if (in != null) {
                        XmlParser whizParser = new XmlParser();
                        contentItems = whizParser.parseContent(in, section);
                        // A successful XML parse turns off the fallback even when it produced no
                        // list; the empty-list step below then treats that as "no items".
                        if (whizParser.isParseSuccess()) {
                            isParseSuccess = true;
                            useJsonFallback = false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    WhizDebugAnalytics.logEvent("DownloadSectionContent", "Error", e.getMessage(), "Section", section.mLabel, "Section Url", section.mUrl, "JSON fallback", "NO");
                }
            }

            // If in-app XML parsing failed then use JSON files for populating the sections.
            if (contentItems == null && useJsonFallback) {
                String urlString;
                if (isGallery) {
                    urlString = RemoteConfig.getString("BaseUrl") + "category?parent_id=" + section.mSectionId + '&' + getAnalyticsData(context);
                } else {
                    urlString = RemoteConfig.getString("BaseUrl") + "category/" + section.mSectionId + '?' + getAnalyticsData(context);
                }

                Utils.log("Json fallback: " + urlString);
                Log.d("MF", "Section Url (JSON): " + urlString);

                WhizDebugAnalytics.logEvent("DownloadSectionContent", "JSON Fallback", "TRUE", "Section", section.mLabel, "Section Url", section.mUrl, "Fallback Url", urlString);

                try {
                    BufferedInputStream in = getInputStreamFromURL(urlString, "<username>", "<password>");
                    JsonParser parser = new JsonParser();
                    contentItems = parser.parseContent(in, isGallery, false);
                    // Success is judged by the JSON parser alone here, replacing any XML result.
                    isParseSuccess = parser.isParseSuccess();
                } catch (Exception e) {
                    e.printStackTrace();

                    WhizDebugAnalytics.logEvent("DownloadSectionContent", "Error", e.getMessage(), "JSON Fallback", "TRUE", "Section", section.mLabel, "Section Url", section.mUrl, "Fallback Url", urlString);
                }
            }

            // Distinguishes "server has no items" from failure. A successful parse with no list
            // becomes an empty list, so the save below deletes the old rows and writes none, while
            // a failed parse leaves stored rows untouched.
            if (isParseSuccess && contentItems == null) {
                contentItems = new ArrayList<>(0);
            }

            final ArrayList<ContentTable.ContentItem> tempContentList = new ArrayList<>(0);

            if (contentItems != null) {
                // Minimize cursor by using only mini objects
                int count = contentItems.size();
                for (int i = 0; i < count; i++) {
                    // Stamping the special id makes the saved rows carry the same id that the
                    // delete step below targets.
                    if (section.mSectionId == -99L) {
                        contentItems.get(i).setSectionId(-99L);
                    } else if (section.mSectionId == -98L) {
                        contentItems.get(i).setSectionId(-98L);
                    }

                    // The caller gets only mini copies; the full items go to the database thread.
                    tempContentList.add(ContentTable.ContentItem.createMiniCopy(contentItems.get(i)));
                }

                // Save section stories and update of saved_at field in sectiontable.
                final ArrayList<ContentTable.ContentItem> finalContentItems = contentItems;

                // The download guard is released in the finally block as soon as this method
                // returns, while this thread may still be deleting and saving rows. A second fetch
                // for the same section can therefore start before this write ends, so the writes
                // take turns and never mix.
                Thread thr = new Thread("Database.saveContent()") {
                    @Override
                    public void run() {
                        synchronized (NetworkHelper.class) {
                            if (isGallery) {
                                // Remove old entries with these ids before inserting all new entries
                                ContentTable.getInstance().deleteGalleryContent(section.mSectionId);
                            } else {
                                // Remove old entries with these ids before inserting all new entries
                                ContentTable.getInstance().deleteSectionContent(section.mSectionId);
                            }

                            // The section's last-updated time moves only when saveContent reports
                            // success, so a failed save keeps the old timestamp.
                            if (Database.saveContent(finalContentItems)) {
                                long lastUpdated = (new Date()).getTime();
                                SectionTable.getInstance().setLastUpdated(section.mSectionId, lastUpdated);
                            }
                        }
                    }
                };

                // The method returns without waiting for this thread. A caller that reads the
                // database right away may still see the old rows, which is why the in-memory list
                // is returned.
                thr.start();
            }

            return tempContentList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            DownloadTracker.finishDownload(section.mSectionId);
        }
    }

    /**
     * Looks up one story by URI in the section's XML feed; with a null or empty URI and no
     * first-item fallback, nothing can match and null is returned.
     */
    public static ContentTable.ContentItem getSingleStoryPushContent(Context context, SectionHandler.NewsSection section, String contentUri)
    {
        return getSingleStoryPushContent(context, section, contentUri, false);
    }

    /**
     * Takes the first story of the section's feed.
     */
    public static ContentTable.ContentItem getSingleStoryPushContent(Context context, SectionHandler.NewsSection section)
    {
        return getSingleStoryPushContent(context, section, null, true);
    }

    /**
     * Parses the feed and picks the matching item. It then deletes that item's old row and saves
     * the whole fetched list on the calling thread, outside the class lock used by getContents.
     * Returns null when offline, on an empty feed, on no match or on an exception.
     */
    private static ContentTable.ContentItem getSingleStoryPushContent(Context context, SectionHandler.NewsSection section, String contentUri, boolean getFirstItem)
    {
        // Uses the app-level online flag rather than isNetworkConnected, so no toast can appear.
        if (!MFApp.isOnline()) {
            return null;
        }

        ArrayList<ContentTable.ContentItem> contentItems;

        try {
            Utils.log(section.mUrl);
            BufferedInputStream in = getInputStreamFromURL(section.mUrl);
            if (in != null) {
                XmlParser whizParser = new XmlParser();
                contentItems = whizParser.parseContent(in, section);
            } else {
                contentItems = null;
            }

            if (contentItems == null || contentItems.isEmpty()) {
                return null;
            }

            ContentTable.ContentItem item = null;
            // A non-empty URI always goes to the search loop, even when first-item mode is on.
            if ((contentUri == null || contentUri.isEmpty()) && getFirstItem) {
                item = contentItems.get(0);
            } else {
                for (ContentTable.ContentItem contentItem : contentItems) {
                    if (contentItem.getUri().equals(contentUri)) {
                        item = contentItem;
                        break;
                    }
                }
            }

            if (item != null) {
                // The single row is removed by asset and section id before the full list is saved,
                // so the returned story is stored fresh.
                ContentTable.getInstance().delete(item.getAssetId(), item.getSectionID());
                Database.saveContent(contentItems);
                return item;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the first <item> of the live-video feed. Its description is taken as the playback URL,
     * and title and link fill the title and share URL. Returns null when the feed yields no items
     * or any step throws, including a missing stream.
     */
    public static ContentTable.ContentItem getAlertBarLiveTVFeed(Context context) {
        ContentTable.ContentItem liveTvItem = null;
        try {
            String alertBarUrl = AppConfig.getLiveVideoUrl();

            BufferedInputStream inputReader = getInputStreamFromURL(alertBarUrl);

            XmlDOMParser parser = new XmlDOMParser();

            NodeList nodeList = parser.getDocument(inputReader).getElementsByTagName("item");

            if (nodeList != null && nodeList.getLength() > 0) {
                Utils.log("live tv feed NOT empty");
                liveTvItem = new ContentTable.ContentItem();
                Element e = (Element) nodeList.item(0);
                String url = parser.getValue(e, "description");
                String title = parser.getValue(e, "title");
                String shareUrl = parser.getValue(e, "link");
                String isPaid = parser.getValue(e, "paid");
                liveTvItem.setUrl(url);
                liveTvItem.setTitle(title);
                liveTvItem.setShareUrl(shareUrl);
                // TODO: Verify if isPaid is accurately set from xml
                if (!StringUtils.isEmpty(isPaid) && !isPaid.equals("0")) {
                    liveTvItem.setIsPaid(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return liveTvItem;
    }

    /**
     * Returns an empty list when the download or read fails, and otherwise whatever the
     * alert-table parser returns.
     */
    public static ArrayList<AlertTableItem> getAlertsTableFeed(Context context) {
        ArrayList<AlertTableItem> alertsTableItems = new ArrayList<>();
        try {
            // A limit of 0 means the 65536-byte buffer. A body of 65536 bytes or more fills it and
            // reads as null, and a null stream also yields null, so both end in the empty list.
            String fileContent = readInputStream(getInputStreamFromURL(AppConfig.getAlertTableUrl()), 0);

            if (!TextUtils.isEmpty(fileContent)) {
                alertsTableItems = JsonParserAlertTable.parseAlertTableData(fileContent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return alertsTableItems;
    }

    /**
     * Uses the application context, which is not an activity, so the offline check never shows a
     * toast. The result is null when offline or when the body is 65536 bytes or more.
     */
    public static String getDataAsString(String urlString)
    {
        if (!NetworkHelper.isNetworkConnected(MFApp.getContext(), false)) {
            return null;
        }

        String result = null;

        try {
            result = readInputStream(getInputStreamFromURL(urlString), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Loads weather for an explicit URL, or for one built from the configured endpoint and a zip
     * code. The listener gets onErrorInWeatherLoad when offline, when no endpoint is configured,
     * on a non-success status, and on a transport failure.
     */
    public static void getWeather(Context context, String url, String zipCode, final Weather.OnWeatherLoadedListner onWeatherLoadedListner) {
        if (!NetworkHelper.isNetworkConnected(context, false)) {
            if (onWeatherLoadedListner != null) {
                onWeatherLoadedListner.onErrorInWeatherLoad();
            }
            return;
        }

        try {
            String configUrl = AppConfig.getWeatherUrl();

            String zip;

            // Zip priority: the argument, then the user's saved default location, then the
            // configured zip code.
            if (TextUtils.isEmpty(zipCode)) {
                if (TextUtils.isEmpty(UserPrefs.getDefaultWeatherLocation())) {
                    zip = AppConfig.getZipCode();
                } else {
                    zip = UserPrefs.getDefaultWeatherLocation();
                }
            } else {
                zip = zipCode + "";
            }

            if (TextUtils.isEmpty(url)) {
                // A configured value of the literal text "null" is treated like a missing
                // endpoint.
                if (configUrl == null || configUrl.length() == 0 || configUrl.equalsIgnoreCase("null")) {
                    if (onWeatherLoadedListner != null) {
                        onWeatherLoadedListner.onErrorInWeatherLoad();
                    }
                    return;
                }
                url = configUrl + "?" + "zip_code=" + zip;
            }
            Log.d("MFDEBUG", "NetworkHelper::getWeather(): " + url);

            String finalZipCode = zip;
            final String finalUrl = url;
            // enqueue is asynchronous, so this thread ends at once. The listener runs on OkHttp's
            // callback thread, not the UI thread, and hears of a transport failure in onFailure.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder().url(finalUrl).build();
                        Call weatherCall = client.newCall(request);
                        weatherCall.enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                if (onWeatherLoadedListner != null) {
                                    onWeatherLoadedListner.onErrorInWeatherLoad();
                                }
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                try {
                                    if (response.isSuccessful()) {
                                        if (response.body() != null) {
                                            Type type = new TypeToken<WeatherDataModel>() {
                                            }.getType();

                                            Gson gson = new Gson();
                                            WeatherDataModel weatherModel = gson.fromJson(response.body().string(), type);
                                            // The model's zip is set from the chosen zip code
                                            // rather than from the response body.
                                            weatherModel.setZip_code(Integer.parseInt(finalZipCode));
                                            if (onWeatherLoadedListner != null) {
                                                onWeatherLoadedListner.onWeatherLoaded(weatherModel);
                                            }
                                        }
                                    } else {
                                        System.out.println("Test: Result: " + response.message());
                                        if (onWeatherLoadedListner != null) {
                                            onWeatherLoadedListner.onErrorInWeatherLoad();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.e("Exception", "failed to load weather");
            e.printStackTrace();
            if (onWeatherLoadedListner != null) {
                onWeatherLoadedListner.onErrorInWeatherLoad();
            }
        }
    }

    //To test if we are connected to internet or not
    public static boolean isNetworkConnected(Context context, boolean showToast) {
        // The active network is checked first, then every known network, so a connected or
        // connecting secondary network still counts. A failure such as a missing permission is
        // caught and counts as not connected.
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNet = cm.getActiveNetworkInfo();
            if (activeNet != null && activeNet.isConnectedOrConnecting())
            {
                return true;
            }

            Network[] nets = cm.getAllNetworks();
            for (Network n : nets) {

                NetworkInfo ni = cm.getNetworkInfo(n);
                if (ni != null && ni.isConnectedOrConnecting()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The toast needs both the flag and an MFFragmentActivity context, so calls with the
        // application context never show it.
        if (showToast && context instanceof MFFragmentActivity) {
            MFFragmentActivity activity = (MFFragmentActivity) context;
            activity.showToastOnUiThread("Cannot connect to internet. Please try again later...");
        }
        return false;
    }

    /**
     * True only when the active network is connected or connecting and its type is Wi-Fi; mobile
     * data, other types, no network or an exception give false.
     */
    public static boolean isOnWiFi()
    {
        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) MFApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = cm.getActiveNetworkInfo();
            if (active != null && active.isConnectedOrConnecting()) {
                result = active.getType() == ConnectivityManager.TYPE_WIFI;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds the query fragment "device=android&version=..." from the version string resource. It
     * has no leading separator, so each caller adds "?" or "&" before it.
     */
    private static String getAnalyticsData(Context context) {
        return "device=android&version=" + context.getString(R.string.appVersionString);
    }
}
