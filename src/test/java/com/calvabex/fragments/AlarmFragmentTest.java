/*
 * Robolectric tests of AlarmFragment inside MFFragmentActivity. Tests click the day toggles,
 * snooze controls and the set, delete and cancel buttons, then read the alarms held by the shadow
 * AlarmManager, the notifications posted and what UserPrefs saved. setUp enables exact alarms,
 * opens the screen and writes "7:30 AM" into the time field, so every alarm falls at 7:30. The
 * tests show these request codes: 9 for a one-time alarm, 8 for every day, 2 for Monday, 4 for
 * Wednesday and 0 for a snooze. fire picks alarms by those codes. open can run again to rebuild
 * the screen from what was saved.
 */
package com.calvabex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Checkable;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.host.HostSupport;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;
import com.google.android.material.timepicker.MaterialTimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AlarmFragmentTest {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private MFFragmentActivity activity;
    private View screen;

    @Before
    public void setUp() throws Exception {
        HostSupport.startProviders();
        // Exact alarms are allowed by default; withoutExactAlarmPermission... turns them off
        // again.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        open();
        ((TextView) screen.findViewById(R.id.tvAlarmTime)).setText("7:30 AM"); // as the time picker writes it
    }

    private void open() {
        // The extra tells the activity which fragment to show. The same tag then finds it, and
        // requireView throws if its view was not created.
        Intent intent = new Intent(app, MFFragmentActivity.class).putExtra(MFFragmentActivity.EXTRA_FRAGMENT, AlarmFragment.TAG);
        activity = Robolectric.buildActivity(MFFragmentActivity.class, intent).setup().get();
        screen = activity.getSupportFragmentManager().findFragmentByTag(AlarmFragment.TAG).requireView();
    }

    /**
     * Clicks each view in order, then idles the main looper once so all the resulting work runs.
     */
    private void click(int... ids) {
        for (int id : ids) {
            screen.findViewById(id).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((Checkable) screen.findViewById(id)).isChecked();
    }

    /** The pending alarms as "request code, day, time", each checked to come within a week. */
    private List<String> pending() {
        List<String> list = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Milliseconds until the alarm fires; it must lie in (0, 7 days].
            long in = alarm.getTriggerAtMs() - System.currentTimeMillis();
            assertTrue(in > 0 && in <= 7 * DAY);
            // For example, request code 2 due Monday at 07:30 gives "2 Mon 7:30". Locale.US keeps
            // the day names English under the ja test, and H gives an unpadded 24-hour hour.
            list.add(shadowOf(alarm.operation).getRequestCode() + " " + new SimpleDateFormat("EEE H:mm", Locale.US).format(alarm.getTriggerAtMs()));
        }
        // Sorting as strings makes the order fixed, for example "2 Mon…" before "4 Wed…".
        Collections.sort(list);
        return list;
    }

    private Notification fire(int requestCode) {
        // Fires every scheduled alarm with the code, then returns the first notification; get(0)
        // throws if nothing was posted.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
                alarms.fireAlarm(alarm);
            }
        }
        ShadowLooper.idleMainLooper();
        return notifications.getAllNotifications().get(0);
    }

    @Test
    public void timePickerSetsTheTime() {
        // The main looper is not run while the picker is open: laying out its AM/PM toggle takes about
        // a minute under Robolectric's legacy graphics.
        screen.findViewById(R.id.tvAlarmTime).performClick();
        // "tag" is the fragment tag under which the picker is shown. Choosing 7:05, AM and OK must
        // write "7:05 AM" back into the field.
        MaterialTimePicker picker = (MaterialTimePicker) activity.getSupportFragmentManager().findFragmentByTag("tag");
        picker.setHour(7);
        picker.setMinute(5);
        picker.requireView().findViewById(com.google.android.material.R.id.material_clock_period_am_button).performClick();
        picker.requireView().findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        assertEquals("7:05 AM", text(R.id.tvAlarmTime));
    }

    @Test
    public void setsOneTimeAlarm() {
        click(R.id.btnSetAlarm);
        // With no day picked the alarm is one-time (code 9, saved as "Never") and falls within the
        // next day.
        assertTrue(pending().get(0).matches("9 \\w+ 7:30"));
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis() <= DAY);
        assertEquals(View.VISIBLE, UserPrefs.getAlarmSet());
        assertEquals("Never", UserPrefs.getSelectedDays());
        assertEquals("7:30 AM", UserPrefs.getAlarmTime());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setsEveryDayAlarm() {
        // Checking all seven days reads "Everyday" and schedules a single alarm, code 8, not
        // seven.
        click(R.id.tvSun, R.id.tvMon, R.id.tvTue, R.id.tvWed, R.id.tvThur, R.id.tvFri, R.id.tvSat);
        assertEquals("Everyday", text(R.id.tvRepeatDay));
        click(R.id.btnSetAlarm);
        assertTrue(pending().get(0).matches("8 \\w+ 7:30"));
        assertEquals(1, pending().size());
        assertEquals("Sun, Mon, Tue, Wed, Thur, Fri, Sat", UserPrefs.getSelectedDays());
    }

    @Test
    public void setsAlarmPerChosenDay() {
        // Days are clicked Wednesday first, yet the label lists them in week order, with one alarm
        // per chosen day.
        click(R.id.tvWed, R.id.tvMon);
        assertEquals("Mon, Wed", text(R.id.tvRepeatDay));
        click(R.id.btnSetAlarm);
        assertEquals(List.of("2 Mon 7:30", "4 Wed 7:30"), pending());
        assertEquals("Mon, Wed", UserPrefs.getSelectedDays());
    }

    @Test
    public void reopenShowsSavedAlarm() {
        // Snooze on, and spinner position 2, which reads "7 mins" after reopening.
        click(R.id.tvMon, R.id.tvWed, R.id.snoozeOnOffSwitch);
        ((Spinner) screen.findViewById(R.id.spSnoozeTime)).setSelection(2);
        ((TextView) screen.findViewById(R.id.edtAlarmLabel)).setText("Wake up");
        click(R.id.btnSetAlarm);
        // Reopening must restore every choice and switch the screen to edit mode with a delete
        // button.
        open();
        assertEquals("7:30 AM", text(R.id.tvAlarmTime));
        assertEquals("Mon, Wed", text(R.id.tvRepeatDay));
        assertTrue(checked(R.id.tvMon) && checked(R.id.tvWed) && !checked(R.id.tvTue));
        assertEquals("Wake up", text(R.id.edtAlarmLabel));
        assertTrue(checked(R.id.snoozeOnOffSwitch));
        assertEquals("7 mins", ((Spinner) screen.findViewById(R.id.spSnoozeTime)).getSelectedItem());
        assertEquals("Edit Alarm", text(R.id.tvSetAlarm));
        assertEquals("Save Changes", text(R.id.btnSetAlarm));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnDeleteAlarm).getVisibility());
    }

    @Test
    public void deleteCancelsAllAndResets() {
        click(R.id.tvMon, R.id.tvWed, R.id.btnSetAlarm);
        open();
        // Firing Monday's alarm first leaves a notification, which delete must also remove.
        fire(2);
        click(R.id.btnDeleteAlarm);
        assertEquals(List.of(), pending());
        assertEquals(List.of(), notifications.getAllNotifications());
        assertEquals(View.GONE, UserPrefs.getAlarmSet());
        assertEquals("Never", text(R.id.tvRepeatDay));
        assertEquals("Set Alarm", text(R.id.btnSetAlarm));
        assertEquals(View.GONE, screen.findViewById(R.id.btnDeleteAlarm).getVisibility());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelLeavesWithoutSetting() {
        click(R.id.tvMon, R.id.tvCancel);
        assertTrue(activity.isFinishing());
        assertEquals(List.of(), pending());
    }

    @Test
    public void notificationsOffShowOnlyTheSettingsDialog() {
        // With notifications off, pressing set schedules and saves nothing. Its dialog's allow
        // button opens the app's notification settings.
        notifications.setNotificationsEnabled(false);
        click(R.id.btnSetAlarm);
        assertEquals(List.of(), pending());
        assertEquals(View.GONE, UserPrefs.getAlarmSet());
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.allowNotificationBtn).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void firedAlarmPostsLabelAndSetsNextOne() {
        ((TextView) screen.findViewById(R.id.edtAlarmLabel)).setText("Wake up");
        click(R.id.tvMon, R.id.btnSetAlarm);
        // A fired Monday alarm posts the label as its text and re-arms for the next Monday, so
        // exactly one alarm stays pending.
        Notification notification = fire(2);
        assertEquals("Wake up", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(List.of("2 Mon 7:30"), pending());
    }

    // --- rules ---

    @Test
    public void everyDayAlarmRepeatsAndOneTimeAlarmDoesNot() {
        click(R.id.tvSun, R.id.tvMon, R.id.tvTue, R.id.tvWed, R.id.tvThur, R.id.tvFri, R.id.tvSat, R.id.btnSetAlarm);
        // Firing the every-day alarm leaves another code-8 alarm pending.
        fire(8);
        assertTrue(pending().get(0).matches("8 \\w+ 7:30"));
        open();
        // The reopened screen has all seven days checked, so clicking them all again clears them
        // to "Never", and saving makes a one-time alarm, code 9. Firing it leaves nothing pending.
        click(R.id.tvSun, R.id.tvMon, R.id.tvTue, R.id.tvWed, R.id.tvThur, R.id.tvFri, R.id.tvSat, R.id.btnSetAlarm);
        assertEquals("Never", UserPrefs.getSelectedDays());
        fire(9);
        assertEquals(List.of(), pending());
    }

    @Test
    @Config(qualifiers = "ja")
    public void aDeviceInAnotherLanguageSetsAndRepeatsTheAlarm() {
        // Under the "ja" qualifier the Monday flow must still save the alarm and re-arm after
        // firing.
        click(R.id.tvMon, R.id.btnSetAlarm);
        assertEquals(View.VISIBLE, UserPrefs.getAlarmSet());
        fire(2);
        assertEquals(List.of("2 Mon 7:30"), pending());
    }

    @Test
    public void snoozeFiresAgainAfterSavedMinutes() throws Exception {
        // Snooze on with position 2 (7 minutes). Sending the first action of the fired one-time
        // alarm must clear its notification and schedule code 0 within (6, 7] minutes.
        click(R.id.snoozeOnOffSwitch);
        ((Spinner) screen.findViewById(R.id.spSnoozeTime)).setSelection(2);
        click(R.id.btnSetAlarm);
        fire(9).actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), notifications.getAllNotifications());
        long in = alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(in > 6 * 60000 && in <= 7 * 60000);
        // Firing that snooze alarm posts exactly one notification again.
        fire(0);
        assertEquals(1, notifications.size());
    }

    @Test
    public void withoutExactAlarmPermissionSettingsOpenAndNothingIsSaved() {
        // Without exact-alarm permission, set opens the exact-alarm settings, saves nothing and
        // keeps the screen open.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        click(R.id.btnSetAlarm);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(List.of(), pending());
        assertFalse(activity.isFinishing());
    }
}
