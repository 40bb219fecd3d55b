package com.calvabex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.fragments.AlarmFragment;
import com.calvabex.mflib_common.R;
import com.google.android.material.timepicker.MaterialTimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The start's alarm form: shows the alarm screen in MFFragmentActivity, as the app's settings open it,
 * acts for the user only where told, and prints the screen, the pending alarms and the notifications.
 *   mvn -q test -Dtest=AlarmStart -Dalarm.time=7:30 -Dalarm.days=Mon,Wed -Dalarm.steps=set,open,fire,delete
 * alarm.time (H:mm) is picked with the time picker, alarm.days (Sun ... Sat) are tapped, alarm.label is
 * typed, alarm.snooze=N turns snooze on at "N mins". Steps: set / delete / cancel press that button,
 * open shows the screen again, fire makes the first pending alarm go off.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmStart {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private MFFragmentActivity activity;

    @Test
    public void start() throws Exception {
        HostSupport.startProviders();
        ShadowAlarmManager.setCanScheduleExactAlarms(true); // the user allowed alarms and reminders
        open();
        String time = System.getProperty("alarm.time");
        if (time != null) {
            // The looper is not run while the picker is open: its layout takes a minute under Robolectric.
            int hour = Integer.parseInt(time.split(":")[0]);
            activity.findViewById(R.id.tvAlarmTime).performClick();
            MaterialTimePicker picker = (MaterialTimePicker) activity.getSupportFragmentManager().findFragmentByTag("tag");
            picker.setHour(hour);
            picker.setMinute(Integer.parseInt(time.split(":")[1]));
            picker.requireView().findViewById(hour < 12 ? com.google.android.material.R.id.material_clock_period_am_button
                    : com.google.android.material.R.id.material_clock_period_pm_button).performClick();
            picker.requireView().findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        }
        if (System.getProperty("alarm.days") != null) {
            click(R.id.tvRepeat);
            for (String day : System.getProperty("alarm.days").split(",")) {
                click(app.getResources().getIdentifier("tv" + day.trim(), "id", app.getPackageName()));
            }
        }
        if (System.getProperty("alarm.label") != null) {
            ((TextView) activity.findViewById(R.id.edtAlarmLabel)).setText(System.getProperty("alarm.label"));
        }
        if (System.getProperty("alarm.snooze") != null) {
            click(R.id.snoozeOnOffSwitch);
            Spinner snooze = activity.findViewById(R.id.spSnoozeTime);
            snooze.setSelection(Integer.parseInt(System.getProperty("alarm.snooze")) - 5); // "5 mins" comes first
        }
        print();
        for (String step : System.getProperty("alarm.steps", "").split(",")) {
            if (step.equals("open")) {
                open();
            } else if (step.equals("fire")) {
                ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
                System.out.println("Alarm " + shadowOf(alarm.operation).getRequestCode() + " goes off");
                alarms.fireAlarm(alarm);
                ShadowLooper.idleMainLooper();
                for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                    System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                            + n.extras.getCharSequence(Notification.EXTRA_TEXT) + (n.actions == null ? "" : " [" + n.actions[0].title + "]"));
                }
            } else if (!step.isEmpty()) {
                System.out.println("Press " + step);
                click(step.equals("set") ? R.id.btnSetAlarm : step.equals("delete") ? R.id.btnDeleteAlarm : R.id.tvCancel);
            }
            print();
        }
    }

    private void open() {
        Intent intent = new Intent(app, MFFragmentActivity.class).putExtra(MFFragmentActivity.EXTRA_FRAGMENT, AlarmFragment.TAG);
        activity = Robolectric.buildActivity(MFFragmentActivity.class, intent).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The screen's visible text (a day chip by its hint, [x] when checked), then the pending alarms. */
    private void print() {
        System.out.println(activity.isFinishing() ? "Alarm screen (closed):" : "Alarm screen:");
        print(activity.getWindow().getDecorView());
        System.out.println("Pending alarms (request code: time):");
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            System.out.println("  " + shadowOf(alarm.operation).getRequestCode() + ": "
                    + new SimpleDateFormat("EEE d MMM yyyy, h:mm a", Locale.US).format(alarm.getTriggerAtMs()));
        }
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof Spinner) {
            System.out.println("  " + ((Spinner) view).getSelectedItem());
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            String checked = view instanceof CompoundButton || view instanceof CheckedTextView
                    ? (((Checkable) view).isChecked() ? " [x]" : " [ ]") : "";
            System.out.println("  " + (shown == null ? "" : shown) + checked);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
