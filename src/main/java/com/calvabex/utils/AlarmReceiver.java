package com.calvabex.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.calvabex.mflib_common.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Receives the alarms AlarmFragment sets (request codes 1-7 a weekday, 8 every day, 9 once): posts a
 * notification with the saved label, offering a snooze while snooze is on, and sets a repeating
 * alarm's next occurrence, as an exact alarm fires once. A snooze fires again with request code 0.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "alarm";
    private static final int NOTIFICATION_ID = 9;
    private static final String ACTION_SNOOZE = "snooze";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_SNOOZE.equals(intent.getAction())) {
            // The alarm fires again after the saved snooze time ("5 mins" is 5 minutes).
            deleteAlarm();
            int minutes = Integer.parseInt(UserPrefs.getSnoozeTime().split(" ")[0]);
            setExactAlarm(context, System.currentTimeMillis() + minutes * 60000L, snoozedAlarm(context));
            return;
        }
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_HIGH).setName(context.getString(R.string.alarm)).build());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(context.getString(R.string.alarm))
                .setContentText(UserPrefs.getAlarmLabelForShowOnLabel());
        if (UserPrefs.getSnoozeToggle()) {
            Intent snooze = new Intent(context, AlarmReceiver.class).setAction(ACTION_SNOOZE);
            builder.addAction(0, context.getString(R.string.snooze),
                    PendingIntent.getBroadcast(context, 0, snooze, PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(NOTIFICATION_ID, builder.build());

        // A repeating alarm's next occurrence at the saved time: every day (8) the next day, a chosen
        // day (1-7, selected_day) the next such day.
        int alarmId = intent.getIntExtra("alarmId", 0);
        if (alarmId >= 1 && alarmId <= 8) {
            Calendar time = Calendar.getInstance();
            try {
                time.setTime(new SimpleDateFormat("h:mm a", Locale.ENGLISH).parse(UserPrefs.getAlarmTime()));
            } catch (ParseException e) {
                Log.w("AlarmReceiver", e);
                return;
            }
            Calendar next = Calendar.getInstance();
            next.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
            next.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
            next.set(Calendar.SECOND, 0);
            next.set(Calendar.MILLISECOND, 0);
            if (alarmId < 8) {
                next.set(Calendar.DAY_OF_WEEK, intent.getIntExtra("selected_day", alarmId));
            }
            if (next.getTimeInMillis() <= System.currentTimeMillis()) {
                next.add(alarmId == 8 ? Calendar.DAY_OF_YEAR : Calendar.WEEK_OF_YEAR, 1);
            }
            setExactAlarm(context, next.getTimeInMillis(),
                    PendingIntent.getBroadcast(context, alarmId, new Intent(intent), PendingIntent.FLAG_IMMUTABLE));
        }
    }

    /** Removes the alarm's notification and a pending snooze. */
    public void deleteAlarm() {
        Context context = MFApp.getContext();
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(snoozedAlarm(context));
    }

    private static PendingIntent snoozedAlarm(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
    }

    private static void setExactAlarm(Context context, long triggerTime, PendingIntent pendingIntent) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
    }
}
