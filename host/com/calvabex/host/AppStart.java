package com.calvabex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.blueconic.BlueConicClient;
import com.blueconic.BlueConicClientFactory;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.blueconic.BlueconicAlertPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's start, Robolectric being its host (README, "Run the app"). It launches SplashScreenActivity with the
 * intent of the command line: -Dstart.data (a VIEW URL), -Dstart.extras (key=value;... where true/false is a
 * boolean, 12 an int, 12L a long, anything else a string), with the network off if -Dstart.offline=true. It acts
 * for the user only where told: -Dstart.pick names the paper to tap in the paper selector; -Dstart.retry=true taps
 * Retry once, the network being back on. -Dstart.interaction="title=TEXT;content=TEXT" plays BlueConic's part once
 * the screens have settled: it loads BlueconicAlertPlugin with those parameters over the screen shown.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        HostSupport.startProviders();
        setOnline(!Boolean.getBoolean("start.offline"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        String data = System.getProperty("start.data", "");
        if (!data.isEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data));
        for (String pair : System.getProperty("start.extras", "").split(";")) {
            String[] kv = pair.split("=", 2);
            if (kv.length < 2) continue;
            String v = kv[1];
            if (v.matches("true|false")) intent.putExtra(kv[0], Boolean.parseBoolean(v));
            else if (v.matches("-?\\d+L")) intent.putExtra(kv[0], Long.parseLong(v.substring(0, v.length() - 1)));
            else if (v.matches("-?\\d+")) intent.putExtra(kv[0], Integer.parseInt(v));
            else intent.putExtra(kv[0], v);
        }
        Activity screen = follow(Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get(),
                System.getProperty("start.pick"), Boolean.getBoolean("start.retry"));
        String interaction = System.getProperty("start.interaction");
        if (interaction != null) showInteraction(screen, interaction);
    }

    /**
     * Does BlueConic's part for an interaction: creates BlueconicAlertPlugin, calls init with the screen's client and
     * the parameters (name=value;...), then onLoad, lets the looper run and prints the dialog that shows, if any.
     */
    private static void showInteraction(Activity screen, String parameters) {
        Map<String, List<String>> values = new HashMap<>();
        for (String pair : parameters.split(";")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) values.put(kv[0], List.of(kv[1]));
        }
        Dialog before = ShadowDialog.getLatestDialog();
        BlueconicAlertPlugin plugin = new BlueconicAlertPlugin();
        plugin.init(BlueConicClientFactory.getInstance(screen), new BlueConicClient.InteractionContext(values));
        plugin.onLoad();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || dialog == before || !dialog.isShowing()) {
            System.out.println("== no dialog showed");
            return;
        }
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        System.out.println("== dialog" + (title != null && title.isShown() && title.length() > 0 ? "\n  title: " + title.getText() : "")
                + "\n  message: " + message.getText());
    }

    /** Turns the device's network on or off. */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Lets the looper run from this screen on: opens each screen that the app starts, printing the one it leaves,
     * gives a finished screen's result to the screen that asked for it, prints toasts and browser URLs, and stops
     * once nothing has happened for 3 s. Prints and returns the last screen.
     */
    public static Activity follow(Activity screen, String pick, boolean retry) throws Exception {
        List<Activity> callers = new ArrayList<>();
        List<Intent> requests = new ArrayList<>();
        int toasts = ShadowToast.shownToastCount();
        for (int quiet = 0; quiet < 30; quiet++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            Intent next = app.getNextStartedActivity();
            ShadowActivity.IntentForResult forResult = app.peekNextStartedActivityForResult();
            if (next != null && forResult != null && forResult.intent == next && app.getNextStartedActivityForResult().requestCode >= 0) {
                callers.add(0, screen);
                requests.add(0, next);
            }
            View retryButton = null;
            AdapterView<?> list = null;
            for (View view : views(screen.getWindow().getDecorView(), new ArrayList<>())) {
                if (view instanceof TextView && ((TextView) view).getText().toString().equals("Retry")) retryButton = view;
                for (int i = 0; pick != null && view instanceof AdapterView && i < ((AdapterView<?>) view).getCount(); i++) {
                    if (pick.equals(item((AdapterView<?>) view, i))) list = (AdapterView<?>) view;
                }
            }
            if (next != null && next.getComponent() == null) {
                System.out.println("browser: " + next.getData());
            } else if (next != null) {
                printScreen(screen);
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            } else if (screen.isFinishing() && !requests.isEmpty() && requests.get(0) == screen.getIntent()) {
                ShadowActivity finished = shadowOf(screen);
                screen = callers.remove(0);
                shadowOf(screen).receiveResult(requests.remove(0), finished.getResultCode(), finished.getResultIntent());
            } else if (list != null) {
                printScreen(screen);
                for (int i = 0; i < list.getCount(); i++) {
                    if (pick.equals(item(list, i))) list.performItemClick(null, i, i);
                }
                pick = null;
            } else if (retry && retryButton != null && retryButton.isShown()) {
                printScreen(screen);
                retry = false;
                setOnline(true);
                retryButton.performClick();
            } else {
                continue;
            }
            quiet = 0;
        }
        printScreen(screen);
        return screen;
    }

    /** Prints the screen's name, its intent's data and extras, and the text it shows. */
    public static void printScreen(Activity screen) {
        StringBuilder out = new StringBuilder("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : ""));
        Intent intent = screen.getIntent();
        if (intent.getData() != null) out.append("\n  data: ").append(intent.getData());
        for (String key : intent.getExtras() == null ? new ArrayList<String>() : intent.getExtras().keySet()) {
            Object v = intent.getExtras().get(key);
            boolean plain = v == null || v instanceof String || v instanceof Number || v instanceof Boolean;
            out.append("\n  extra ").append(key).append(" = ").append(plain ? v : v.getClass().getSimpleName());
        }
        for (View view : views(screen.getWindow().getDecorView(), new ArrayList<>())) {
            for (int i = 0; view.isShown() && view instanceof AdapterView && i < ((AdapterView<?>) view).getCount(); i++) {
                out.append("\n  - ").append(item((AdapterView<?>) view, i));
            }
            if (view.isShown() && view instanceof TextView && ((TextView) view).length() > 0) {
                out.append("\n  ").append(((TextView) view).getText());
            }
        }
        System.out.println(out);
    }

    /** The text that a list shows for an item. */
    private static String item(AdapterView<?> list, int position) {
        StringBuilder out = new StringBuilder();
        for (View view : views(list.getAdapter().getView(position, null, list), new ArrayList<>())) {
            if (view instanceof TextView && ((TextView) view).length() > 0) {
                out.append(out.length() > 0 ? " " : "").append(((TextView) view).getText());
            }
        }
        return out.toString();
    }

    /** The view and the views inside it, leaving out a list's item views. */
    private static List<View> views(View view, List<View> out) {
        out.add(view);
        for (int i = 0; view instanceof ViewGroup && !(view instanceof AdapterView) && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
