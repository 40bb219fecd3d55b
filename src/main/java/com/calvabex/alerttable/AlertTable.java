/*
 * Keeps one shared alert bar per process. getInstance creates it only when an alert-table URL is
 * configured, and gives it a timer task that calls updateAlertTable. startAlertBar runs that task
 * at once and then every two minutes. Each run fetches the feed on a background thread, then on
 * the UI thread either shows the list or reports GONE to the listener. hide and pause cancel the
 * timer. A hide by the user stops update() from restarting it and keeps the results of fetches
 * still in flight hidden.
 */
package com.calvabex.alerttable;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pushnotification.SchemeUrlHandler;
import com.calvabex.utils.AppConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AlertTable {

    /**
     * Callback for visibility changes; in this class it is called only with View.GONE, when there
     * is nothing to show.
     */
    public interface OnVisibilityChangedListener {

        void onVisibilityChanged(AlertTable view, int visibility);
    }

    /**
     * Last fetched feed, shared statically and replaced by each background fetch; it can be null
     * when the fetch returns null, which the UI step checks for.
     */
    public static ArrayList<AlertTableItem> alertTableList = new ArrayList<>();

    /**
     * 2 * 60 * 1000 = 120000 ms, used both as the timer period and as the minimum gap between
     * successful fetches.
     */
    protected static final int UPDATE_INTERVAL = 2 * 60 * 1000;

    /**
     * The single shared instance, created by getInstance and cleared by destroy.
     */
    private static AlertTable alertTable = null;

    protected final Activity parent;
    protected final int alertTableResId;

    protected OnVisibilityChangedListener onVisibilityChangedListener;

    protected boolean isVisible = false;
    /**
     * Set by hide; while true, update() does not restart updates and fetched results are not
     * shown.
     */
    protected boolean isClosedByUser = false;
    private boolean isStopped = true;
    /**
     * Time in ms of the last successful show; 0 means nothing has been shown yet, so no throttling
     * applies.
     */
    protected long lastUpdatedTimestamp = 0;
    /**
     * True while a background fetch runs, so overlapping timer runs return early.
     */
    protected boolean isUpdating = false;

    private TimerTask updaterTask = null;
    /**
     * Non-null exactly while updates are scheduled; scheduleAutoUpdate and disableAutoUpdate use
     * it as the on/off flag.
     */
    private Timer updateTimer = null;

    public AlertTable(Activity parent, int alertTableResid) {
        this.parent = parent;
        this.alertTableResId = alertTableResid;
    }

    /**
     * Restarts scheduling unless the user closed the bar; it does nothing while a timer already
     * exists.
     */
    public static void update() {
        if (alertTable != null && !alertTable.isClosedByUser) {
            alertTable.startAlertBar();
        }
    }

    /**
     * Cancels the timer but keeps the instance and the user-closed flag.
     */
    public static void pause() {
        if (alertTable != null) {
            alertTable.stopAlertTable();
        }
    }

    public static AlertTable getAlertTable() {
        return alertTable;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public static void closeAlertTable() {
        if (alertTable != null) {
            alertTable.hide(true);
        }
    }

    public Activity getParent() {
        return parent;
    }

    /**
     * Stops updates before hiding the table and both dividers; passing false clears the
     * user-closed flag, so update() can restart the bar later.
     */
    public void hide(boolean hideByUser) {
        stopAlertTable();
        View alertTable = parent.findViewById(alertTableResId);
        alertTable.setVisibility(View.GONE);
        parent.findViewById(R.id.abDivider1).setVisibility(View.GONE);
        parent.findViewById(R.id.abDivider).setVisibility(View.GONE);
        isVisible = false;
        this.isClosedByUser = hideByUser;
    }

    /**
     * show the AlertTable bar
     *
     * @param alertTables list of items to show in the table
     */
    public void show(ArrayList<AlertTableItem> alertTables) {
        // With an empty list no view is changed; only the listener hears GONE.
        if (!alertTables.isEmpty()) {
            Activity activity = parent;
            View alertTableActionBar = activity.findViewById(alertTableResId);

            alertTableActionBar.setVisibility(View.VISIBLE);
            // The table's container is also made visible and raised above its siblings, so the bar
            // is not hidden behind other views.
            ViewGroup parentBar = (ViewGroup) alertTableActionBar.getParent();
            parentBar.setVisibility(View.VISIBLE);
            parentBar.bringToFront();
            isVisible = true;
            ListView viewListAlertTable = parent.findViewById(R.id.alert_table_list);

            // A new adapter is built on each call, and the height limit is applied before it is
            // set on the list.
            AlertTableAdapter adapter = new AlertTableAdapter(parent, 0, alertTables);
            limitHeightOfListView(adapter, viewListAlertTable, parentBar, activity);

            viewListAlertTable.setAdapter(adapter);

            // Inside the lambda, parent is the AdapterView, not the Activity field, which is why
            // the local activity is used; the position indexes the same list that was passed in.
            viewListAlertTable.setOnItemClickListener((parent, view, position, id) -> {
                AlertTableItem alertTableItem = alertTables.get(position);
                SchemeUrlHandler.handleSchemeUrlClick(activity, alertTableItem);
            });
        } else {
            if (onVisibilityChangedListener != null) {
                onVisibilityChangedListener.onVisibilityChanged(alertTable, View.GONE);
            }
        }
    }

    /**
     * When the item count reaches the configured maximum, the list gets a fixed height of maximum
     * × first-row height and the moreVertical view is shown. For example, with a maximum of 3 and
     * a first row measuring 60 px, the list is 180 px high for 3 or for 10 items. This assumes
     * every row is as high as row 0.
     */
    private void limitHeightOfListView(AlertTableAdapter adapter, ListView viewListAlertTable, View parentBar, Context context) {
        int max_items_table = context.getResources().getInteger(R.integer.alert_table_max_items);
        if (adapter.getCount() >= max_items_table) {
            View listItem = adapter.getView(0, null, viewListAlertTable);
            // measure(0, 0) uses UNSPECIFIED for both dimensions, giving the row its natural
            // height.
            listItem.measure(0, 0);

            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            max_items_table * listItem.getMeasuredHeight());
            // The new params replace the list's existing ones, so only the rules added here apply;
            // ALIGN_PARENT_END is set to 0, which turns it off.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, R.id.moreVertical);

            viewListAlertTable.setLayoutParams(layoutParams);
            parentBar.findViewById(R.id.moreVertical).setVisibility(View.VISIBLE);
        } else {
            // Fewer items than the maximum: the list wraps them again after an earlier fixed height.
            ViewGroup.LayoutParams layoutParams = viewListAlertTable.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            viewListAlertTable.setLayoutParams(layoutParams);
            parentBar.findViewById(R.id.moreVertical).setVisibility(View.GONE);
        }
    }

    /**
     * Once an instance exists, the activity and resource id passed in are ignored. Null is
     * returned when none exists and no alert-table URL is configured. Exceptions are printed, and
     * the current value is returned.
     */
    public static AlertTable getInstance(Activity activity, int alertTableResId) {
        try {
            if (alertTable == null) {
                if (TextUtils.isEmpty(AppConfig.getAlertTableUrl())) {
                    return null;
                }
                alertTable = new AlertTable(activity, alertTableResId);
                // The task reads the static field each time it runs, so after destroy() it does
                // nothing.
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (alertTable != null) {
                            alertTable.updateAlertTable();
                        }
                    }
                };
                alertTable.setUpdaterTask(timerTask);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return alertTable;
    }

    private void updateAlertTable() {

        if (isUpdating) {
            return;
        }

        // The throttle applies only after a successful show and while the bar is not user-closed.
        // For example, with the last show at 1000000 ms and now at 1100000, 1120000 > 1100000, so
        // the run is skipped.
        if (lastUpdatedTimestamp > 0 && !isClosedByUser) {
            long currentTimestamp = new Date().getTime();
            if (lastUpdatedTimestamp + UPDATE_INTERVAL > currentTimestamp) {
                return;
            }
        }
        Log.d("", "Checking alert table...");
        // isUpdating is cleared in finally, so a failing fetch does not block later runs.
        Thread thread = new Thread(() -> {
            isUpdating = true;
            try {
                Activity parent = getParent();
                alertTableList = NetworkHelper.getAlertsTableFeed(parent);

                // The fetch runs off the UI thread, so view changes are posted back to it. A close
                // by the user during the fetch keeps the table hidden.
                parent.runOnUiThread(() -> {
                    if (!isClosedByUser && alertTableList != null && !alertTableList.isEmpty()) {
                        show(alertTableList);
                        // Usually a no-op because the timer exists; it reschedules if updates were
                        // paused during the fetch.
                        startAlertBar();
                        // Recorded only after a show, so empty or failed fetches do not delay the
                        // next attempt.
                        lastUpdatedTimestamp = new Date().getTime();
                    } else {
                        // This branch covers a null or empty feed and a user-closed bar; only the
                        // divider is hidden here, and the table view keeps its current visibility.
                        parent.findViewById(R.id.abDivider1).setVisibility(View.GONE);
                        if (onVisibilityChangedListener != null) {
                            onVisibilityChangedListener.onVisibilityChanged(alertTable, View.GONE);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                isUpdating = false;
            }
        });
        thread.start();
    }

    public void bringToFront() {
        parent.findViewById(alertTableResId).bringToFront();

    }

    /**
     * Exceptions such as a missing updater task are printed, not thrown to the caller.
     */
    public void startAlertBar() {
        try {
            scheduleAutoUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopAlertTable() {
        disableAutoUpdate();
    }

    /**
     * The next getInstance builds a new instance; a still-scheduled task then finds the field null
     * and does nothing.
     */
    public static void destroy() {
        alertTable = null;
    }

    /**
     * must be called before startAlertBar()
     *
     * @param updaterTask TimerTask with code to update alertTable
     */
    public void setUpdaterTask(TimerTask updaterTask) {
        this.updaterTask = updaterTask;
    }

    /**
     * Does nothing while a timer exists, so repeated start calls do not stack timers.
     */
    private void scheduleAutoUpdate() throws Exception {
        if (updateTimer == null) {
            if (updaterTask == null) {
                throw new Exception("Updater task not initialized. setUpdaterTask() must be called before " +
                        "scheduleAutoUpdate().");
            }
            updateTimer = new Timer();
            // A delay of 0 runs the first check immediately. A non-null updateTimer means updates
            // are scheduled. Each timer gets a fresh task that runs updaterTask, because a
            // cancelled TimerTask cannot be scheduled again (after pause() or hide()).
            updateTimer.schedule(new TimerTask() { @Override public void run() { updaterTask.run(); } }, 0, UPDATE_INTERVAL);
        }
    }

    /**
     * When nothing is scheduled, updateTimer.cancel() throws a NullPointerException, which is
     * logged, so repeated pause() or hide() calls have no further effect.
     */
    private void disableAutoUpdate() {
        try {
            updaterTask.cancel();
            updateTimer.cancel();
            updateTimer = null;
        } catch (Exception e) {
            Log.w(getClass().getName(), e);
        }
    }

}
