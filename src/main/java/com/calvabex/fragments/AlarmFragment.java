/*
 * Lets the user set, edit or delete one alarm at a time of day, firing once, every day or on
 * chosen weekdays, with an optional label and snooze length. onCreateView builds the screen, then
 * fills it from UserPrefs when a saved alarm is marked as set. The time label and the checked day
 * chips hold the working state. Saving parses that label, cancels every earlier PendingIntent and
 * schedules exact AlarmManager broadcasts to AlarmReceiver, using request code 9 for a one-time
 * alarm, 8 for every day and 1 to 7 for single weekdays. Deleting cancels the same codes, clears
 * the stored settings and leaves the screen.
 */
package com.calvabex.fragments;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.calvabex.adapter.CustomSpinnerAdapter;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AlarmReceiver;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Handles clicks on the time label and on the set, delete and cancel buttons itself; the day chips
 * and the repeat toggles use method references instead.
 */
public class AlarmFragment extends MFFragment implements View.OnClickListener {
    public static final String TAG = "ALARM_SETTINGS_FRAGMENT";

    private View mParentView = null;
    private AppCompatTextView tvAlarmTime, tvRepeatDay;
    private AppCompatButton btnSetAlarm, btnDeleteAlarm;
    private AppCompatTextView tvActiveAlarmText, tvSetAlarmLabel;
    private Spinner spSnoozeTime;
    private SwitchCompat snoozeOnOffSwitch;
    private CheckedTextView tvSun, tvMon, tvTue, tvWed, tvThur, tvFri, tvSat;
    private AppCompatEditText edtAlarmLabel;
    private View alarmRepeatSettingsLayout;
    private AppCompatImageView imgExpandDaysList, ivSnoozeOptionsDropDownHandle;
    /**
     * Day names taken from the chips' hints, kept in week order for the repeat label; filled by
     * chip clicks and by restoring saved days.
     */
    private final List<String> selectedDayString = new ArrayList<>();
    /**
     * Calendar day numbers (Sunday 1 through Saturday 7) restored from saved days; chip clicks
     * don't change it, and scheduling reads the chips' checked state instead.
     */
    private final List<Integer> selectedDayList = new ArrayList<>();
    /**
     * Set by the picker's OK button, but scheduling parses the time label rather than reading
     * these.
     */
    private int alarmHours = 0, alarmMinutes = 0;
    private CustomSpinnerAdapter snoozeOptionsAdapter;
    /**
     * Fetched in onCreateView and fetched again by each scheduling method before use.
     */
    AlarmManager alarmManager;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParentView = inflater.inflate(R.layout.fragment_alarm, container, false);
        alarmManager = (AlarmManager) requireContext().getSystemService(Context.ALARM_SERVICE);
        // initView must run first, because the restore step reads the views and the snooze adapter
        // that it creates.
        initView();
        // Changes the screen only if a saved alarm is marked as set; otherwise the defaults from
        // initView stay.
        retrieveAndUpdateSharedPreferences();
        printAlarmInfoDebug();
        return mParentView;
    }

    private void initView() {
        btnSetAlarm = mParentView.findViewById(R.id.btnSetAlarm);
        UIUtils.setAppColor(btnSetAlarm);
        btnDeleteAlarm = mParentView.findViewById(R.id.btnDeleteAlarm);
        UIUtils.setAppColor(btnDeleteAlarm);
        AppCompatButton tvCancel = mParentView.findViewById(R.id.tvCancel);
        tvCancel.setTextColor(AppConfig.getAppColorScheme());
        ivSnoozeOptionsDropDownHandle = mParentView.findViewById(R.id.ivSnoozeOptionsDropDownHandle);
        UIUtils.setAppColor(ivSnoozeOptionsDropDownHandle);
        tvAlarmTime = mParentView.findViewById(R.id.tvAlarmTime);
        tvSetAlarmLabel = mParentView.findViewById(R.id.tvSetAlarm);
        tvRepeatDay = mParentView.findViewById(R.id.tvRepeatDay);
        AppCompatTextView tvRepeat = mParentView.findViewById(R.id.tvRepeat);
        tvActiveAlarmText = mParentView.findViewById(R.id.tvActiveText);
        spSnoozeTime = mParentView.findViewById(R.id.spSnoozeTime);
        imgExpandDaysList = mParentView.findViewById(R.id.imgExpandDaysList);
        UIUtils.setAppColor(imgExpandDaysList);
        edtAlarmLabel = mParentView.findViewById(R.id.edtAlarmLabel);
        snoozeOnOffSwitch = mParentView.findViewById(R.id.snoozeOnOffSwitch);
        alarmRepeatSettingsLayout = mParentView.findViewById(R.id.containView);
        tvSun = mParentView.findViewById(R.id.tvSun);
        tvMon = mParentView.findViewById(R.id.tvMon);
        tvTue = mParentView.findViewById(R.id.tvTue);
        tvWed = mParentView.findViewById(R.id.tvWed);
        tvThur = mParentView.findViewById(R.id.tvThur);
        tvFri = mParentView.findViewById(R.id.tvFri);
        tvSat = mParentView.findViewById(R.id.tvSat);

        // Snooze controls are shown only when the alarmSnoozeVisibility resource is true;
        // otherwise they keep the visibility from the layout.
        if (getResources().getBoolean(R.bool.alarmSnoozeVisibility)) {
            ivSnoozeOptionsDropDownHandle.setVisibility(View.VISIBLE);
            spSnoozeTime.setVisibility(View.VISIBLE);
            snoozeOnOffSwitch.setVisibility(View.VISIBLE);
            mParentView.findViewById(R.id.tvSnoozeTime).setVisibility(View.VISIBLE);
            mParentView.findViewById(R.id.divider4).setVisibility(View.VISIBLE);
            mParentView.findViewById(R.id.tvSnooze).setVisibility(View.VISIBLE);
        }

        btnSetAlarm.setOnClickListener(this);
        btnDeleteAlarm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        // The arrow, the repeat caption and the days label all toggle the same day panel.
        imgExpandDaysList.setOnClickListener(this::handleAlarmRepeatButtonClick);
        tvRepeat.setOnClickListener(this::handleAlarmRepeatButtonClick);
        tvRepeatDay.setOnClickListener(this::handleAlarmRepeatButtonClick);
        tvAlarmTime.setOnClickListener(this);

        tvSun.setOnClickListener(this::handleCheckboxClick);
        tvMon.setOnClickListener(this::handleCheckboxClick);
        tvTue.setOnClickListener(this::handleCheckboxClick);
        tvWed.setOnClickListener(this::handleCheckboxClick);
        tvThur.setOnClickListener(this::handleCheckboxClick);
        tvFri.setOnClickListener(this::handleCheckboxClick);
        tvSat.setOnClickListener(this::handleCheckboxClick);

        // A new alarm starts at the current hour and minute, so 14:07 shows as 2:07 PM through
        // setAlarmTimeToTextView.
        Calendar c = Calendar.getInstance();
        setAlarmTimeToTextView(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));

        // The listener is attached before the saved state is restored, so a restored checked
        // switch also reveals the snooze time views; the call below hides them until then.
        clickOnSnoozeToggle();
        checkSnoozeOnOff(false);

        // These texts are what UserPrefs stores as the snooze time. Restore finds the spinner
        // position by equal text, so these entries and the "5 mins" default in
        // deleteAndUpdateDefault must stay in step.
        snoozeOptionsAdapter = new CustomSpinnerAdapter(getContext(), Arrays.asList("5 mins", "6 mins", "7 mins", "8 mins", "9 mins", "10 mins"));
        spSnoozeTime.setAdapter(snoozeOptionsAdapter);
    }


    private void clickOnSnoozeToggle() {
        snoozeOnOffSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> checkSnoozeOnOff(isChecked));
    }

    /**
     * Only the snooze time caption, its arrow and the spinner follow the switch; the switch and
     * its own caption keep what initView set.
     */
    private void checkSnoozeOnOff(boolean isChecked) {
        AppCompatTextView tvSnoozeTime = mParentView.findViewById(R.id.tvSnoozeTime);
        tvSnoozeTime.setVisibility(isChecked ? View.VISIBLE: View.GONE);
        ivSnoozeOptionsDropDownHandle.setVisibility(isChecked ? View.VISIBLE: View.GONE);
        spSnoozeTime.setVisibility(isChecked ? View.VISIBLE: View.GONE);
    }

    /**
     * Toggles one day chip and rebuilds the repeat label from all chosen days. The chip's hint is
     * used as the day name, so it must be one of the names in the sequence below. Example:
     * choosing Wed, then Mon, gives "Mon, Wed"; clearing both gives "Never".
     */
    private void handleCheckboxClick(View v) {
        StringBuilder selectedDays = new StringBuilder();
        CheckedTextView textView = (CheckedTextView) v;

        if(textView.isChecked()) {
            textView.setCheckMarkDrawable(null);
            textView.setChecked(false);
            selectedDayString.remove(textView.getHint().toString());
        } else {
            Drawable addCheck = ContextCompat.getDrawable(v.getContext(), R.drawable.ic_check_chips);
            // If the check drawable can't be loaded, the chip stays unchecked and its day isn't
            // added.
            if (addCheck != null) {
                addCheck.setColorFilter(AppConfig.getAppColorScheme(), PorterDuff.Mode.SRC_IN);
                textView.setCheckMarkDrawable(addCheck);
                textView.setChecked(true);
                selectedDayString.add(textView.getHint().toString());
            }

        }

        // Sorting by this fixed order keeps the label in week order whatever order the chips were
        // tapped. A name not in the list gets index -1 and sorts first.
        String[] sequence = {"Sun", "Mon", "Tue", "Wed", "Thur", "Fri", "Sat"};
        selectedDayString.sort((a, b) -> {
            int indexA = Arrays.asList(sequence).indexOf(a);
            int indexB = Arrays.asList(sequence).indexOf(b);
            return Integer.compare(indexA, indexB);
        });
        for (String day: selectedDayString) {
            selectedDays.append(day).append(", ");
        }

        // Remove the last comma and space
        if (selectedDays.length() > 2) {
            selectedDays.setLength(selectedDays.length() - 2);
        }
        String daysText = selectedDays.toString();
        // "Never" is also the text loadAlarmDataUpdateUI compares against to log a non-repeating
        // alarm, so the two literals must match.
        if(daysText.isEmpty()) {
            daysText = "Never";
        }

        // When all seven days are chosen, the label shows the everyday string instead of the list.
        if (selectedDayString.size() == 7) {
            tvRepeatDay.setText(getResources().getString(R.string.everyday));
        } else {
            tvRepeatDay.setText(daysText);
        }
    }

    /**
     * Restores a saved alarm into the form and switches the title, caption and buttons to edit
     * mode.
     */
    private void retrieveAndUpdateSharedPreferences() {

        int alarmExists = UserPrefs.getAlarmSet();
        // UserPrefs stores View.VISIBLE as the set marker, written by saveSelectedDays, and the
        // same value then becomes the delete button's visibility.
        if (alarmExists != View.VISIBLE) return;
        String selectedDays = UserPrefs.getSelectedDays();
        // "Never" means no repeat days, so no chip is checked and the label keeps its default.
        if (!selectedDays.equals("Never")) {
            getSelectedDaysAndShow(selectedDays);
        }
        boolean snoozeToggle = UserPrefs.getSnoozeToggle();
        String alarmTime = UserPrefs.getAlarmTime();
        String alarmLabel = UserPrefs.getAlarmLabel();
        String snoozeTime = UserPrefs.getSnoozeTime();
        // Relies on the stored text matching one of the spinner entries.
        int snoozeTimePosition = snoozeOptionsAdapter.getPosition(snoozeTime);
        spSnoozeTime.setSelection(snoozeTimePosition);
        edtAlarmLabel.setText(alarmLabel);
        tvAlarmTime.setText(alarmTime);
        // Setting the switch runs the listener from clickOnSnoozeToggle when its state changes,
        // which shows or hides the snooze time views.
        snoozeOnOffSwitch.setChecked(snoozeToggle);
        btnDeleteAlarm.setVisibility(alarmExists);
        tvActiveAlarmText.setText(R.string.active_alarm);
        tvSetAlarmLabel.setText(R.string.edit_alarm);
        btnSetAlarm.setText(R.string.save_changes);

    }

    /**
     * Parses a saved list into names and day numbers, checks the matching chips and shows the
     * saved text as the repeat label. Example: "Mon, Wed" gives the names Mon and Wed and the
     * numbers 2 and 4, and it checks tvMon and tvWed.
     */
    private void getSelectedDaysAndShow(String selectedDays) {
        String[] selectedString = selectedDays.split(",");
        for (String day : selectedString) {
            String trimmedDay = day.trim();
            selectedDayString.add(trimmedDay);
            // Empty pieces are kept out of the day-number list. Names that match no day map to -1,
            // and the range check below drops them.
            if (!trimmedDay.isEmpty()) {
                selectedDayList.add(getSelectedDayFromName(trimmedDay));
            }
        }

        // The array runs Sunday to Saturday, matching Calendar's numbering, so the day number
        // minus one is the index.
        CheckedTextView[] checkBoxes = {tvSun, tvMon, tvTue, tvWed, tvThur, tvFri, tvSat};
        // Clears every chip first so that only the restored days end up checked.
        for (CheckedTextView textView: checkBoxes) {
            textView.setCheckMarkDrawable(null);
            textView.setChecked(false);
        }

        for (Integer selectedDayId: selectedDayList) {
            int index = selectedDayId - 1;
            if (index >= 0 && index < 7) {
                CheckedTextView textView = checkBoxes[index];
                Drawable addCheck = ContextCompat.getDrawable(mParentView.getContext(), R.drawable.ic_check_chips);
                if (addCheck != null) {
                    addCheck.setColorFilter(AppConfig.getAppColorScheme(), PorterDuff.Mode.SRC_IN);
                    textView.setCheckMarkDrawable(addCheck);
                    textView.setChecked(true);
                }
            }
        }
        if (selectedDayString.isEmpty()) {
            tvRepeatDay.setText(getResources().getString(R.string.never));
        }
        // Seven saved names show the everyday string; any other count shows the saved text exactly
        // as it was stored.
        if (selectedDayString.size() == 7) {
            tvRepeatDay.setText(getResources().getString(R.string.everyday));
        } else {
            tvRepeatDay.setText(selectedDays);
        }
    }

    /**
     * Maps a chip name to Calendar's day constant and returns -1 for any other text, including the
     * empty string.
     */
    private int getSelectedDayFromName(String day) {
        switch (day) {
            case "Sun":
                return Calendar.SUNDAY;
            case "Mon":
                return Calendar.MONDAY;
            case "Tue":
                return Calendar.TUESDAY;
            case "Wed":
                return Calendar.WEDNESDAY;
            case "Thur":
                return Calendar.THURSDAY;
            case "Fri":
                return Calendar.FRIDAY;
            case "Sat":
                return Calendar.SATURDAY;
            default: return -1;
        }
    }

    /**
     * Writes a 24-hour time to the label in 12-hour form. Traces: 0:15 gives 12 and AM, 12:30
     * gives 12 and PM, and 13:05 gives 1 and PM. The result must stay parseable by the "h:mm a"
     * pattern in loadAlarmDataUpdateUI.
     */
    private void setAlarmTimeToTextView(int hour, int min) {
        String meridiem = "AM";
        if (hour >= 12) {
            meridiem = "PM";
        }
        if (hour > 12) {
            hour -= 12;
        } else if (hour == 0) {
            hour = 12;
        }
        String alarmTime = getString(R.string.time_format, hour, min, meridiem);
        tvAlarmTime.setText(alarmTime);
    }

    /**
     * Builds the repeat label from Calendar day numbers and appends each name to
     * selectedDayString. Example: [2, 4] gives "Mon, Wed". An empty list gives "Never", which is
     * how deleteAndUpdateDefault resets the label.
     */
    private void setSelectedDayToRepeatTextView(List<Integer> selectedDayList) {
        StringBuilder selectedDays = new StringBuilder();
        for (Integer selectedDay : selectedDayList) {
            Log.d("SelectedId", String.valueOf(selectedDay));
            switch (selectedDay) {
                case Calendar.SUNDAY:
                    selectedDays.append("Sun");
                    selectedDayString.add("Sun");
                    break;
                case Calendar.MONDAY:
                    selectedDays.append("Mon");
                    selectedDayString.add("Mon");
                    break;
                case Calendar.TUESDAY:
                    selectedDays.append("Tue");
                    selectedDayString.add("Tue");
                    break;
                case Calendar.WEDNESDAY:
                    selectedDays.append("Wed");
                    selectedDayString.add("Wed");
                    break;
                case Calendar.THURSDAY:
                    selectedDays.append("Thur");
                    selectedDayString.add("Thur");
                    break;
                case Calendar.FRIDAY:
                    selectedDays.append("Fri");
                    selectedDayString.add("Fri");
                    break;
                case Calendar.SATURDAY:
                    selectedDays.append("Sat");
                    selectedDayString.add("Sat");
                    break;
                default:
                    break;
            }
            selectedDays.append(", ");
        }

        // Remove the last comma and space
        String daysText = selectedDays.toString();
        if (!daysText.isEmpty()) {
            daysText = daysText.substring(0, daysText.length() - 2);
        } else {
            daysText = "Never";
        }
        tvRepeatDay.setText(daysText);
    }

    /**
     * Routes clicks from the time label and from the set, delete and cancel buttons.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tvAlarmTime) {
            openTimePickerDialog();
        } else if (view.getId() == R.id.btnSetAlarm) {
            // From Android 12, exact alarms need the user's permission. Without it, the system
            // settings screen opens and nothing is saved, so the user must tap the button again
            // after granting it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (alarmManager.canScheduleExactAlarms()) {
                    loadAlarmDataUpdateUI();
                } else {
                    // Guide the user to enable exact alarms
                    Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    mParentView.getContext().startActivity(intent);
                }
            } else {
                loadAlarmDataUpdateUI();
            }
        }  else if (view.getId() == R.id.btnDeleteAlarm) {
            deleteAndUpdateDefault();
        } else if (view.getId() == R.id.tvCancel) {
            // Cancel leaves the screen through the back dispatcher without saving.
            if(getActivity() != null) {
                getActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        }


    }

    /**
     * Saves the form and schedules the alarm. With notifications off, it only hides the keyboard
     * and shows the dialog, and no setting is written. Otherwise it writes the settings, logs the
     * event, parses the label time, schedules through setAlarmAll, and lets callUIUpdate store the
     * days and mark the alarm set.
     */
    private void loadAlarmDataUpdateUI() {
        // Check if the user has enabled notifications
        boolean isNotificationEnabled = NotificationManagerCompat.from(mParentView.getContext()).areNotificationsEnabled();

        // Hiding the keyboard is best effort; any error is only logged.
        try {
            InputMethodManager imm = (InputMethodManager) mParentView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mParentView.getWindowToken(), 0);
        }catch (Exception ex){
            Log.e("Error", ex.getMessage());
        }

        if (!isNotificationEnabled) {
            showNotificationPermissionDialog();
        } else {

            // These settings are written before the parse, so they stay stored even if the time
            // parse below fails.
            UserPrefs.setSnoozeToggle(snoozeOnOffSwitch.isChecked());
            UserPrefs.setAlarmLabel(String.valueOf(edtAlarmLabel.getText()));
            UserPrefs.setAlarmTime(tvAlarmTime.getText().toString());
            UserPrefs.setAlarmLabelForShowOnLabel(String.valueOf(edtAlarmLabel.getText()));

            String time = tvAlarmTime.getText().toString();
            // Compares against the literal label written by handleCheckboxClick and
            // setSelectedDayToRepeatTextView.
            boolean isNonRepeating = tvRepeatDay.getText().toString().equals("Never");

            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Alarm")
                    .add(FBAnalytics.Param.ALARM_TYPE, isNonRepeating ? "Non-Repeating" : "Repeating")
                    .build());

            try {
                // The label's AM/PM markers are the English ones that setAlarmTimeToTextView writes,
                // whatever the device language.
                SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
                Calendar cal = Calendar.getInstance();
                // The parsed date is the epoch day, and only its hour and minute are read back.
                // If parsing fails, a warning is logged, no alarm is scheduled and the screen
                // does not mark one as set.
                cal.setTime(sdf.parse(time));
                // Example: the label "7:45 PM" parses to HOUR_OF_DAY 19 and MINUTE 45.
                setAlarmAll(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
            } catch (ParseException e) {
                Log.w(this.getClass().getSimpleName(), e);
                return;
            }

            // Runs only after scheduling. It writes the selected days, the time and the set marker
            // that retrieveAndUpdateSharedPreferences reads the next time the screen opens.
            callUIUpdate();
        }
    }

    /**
     * Tells the user that notifications are off and offers a way to the app's notification
     * settings.
     */
    private void showNotificationPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = getLayoutInflater().inflate(R.layout.notification_permission_dialog, null);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();

        if(dialog.getWindow() != null) {
            // A transparent window background lets the dialog layout's own background show
            // through.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView allowNotificationBtn = dialogView.findViewById(R.id.allowNotificationBtn);
        TextView cancelNotificationBtn = dialogView.findViewById(R.id.cancelNotificationBtn);

        UIUtils.setAppColor(allowNotificationBtn);
        UIUtils.setAppColor(cancelNotificationBtn);

        allowNotificationBtn.setOnClickListener(v -> {
            // The dialog closes after the settings screen starts. The alarm isn't saved, so the
            // user must tap the set button again.
            openNotificationSettings();
            dialog.dismiss();
        });

        cancelNotificationBtn.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Opens this app's page in the system notification settings. A failure to start it, such as no
     * matching activity, is logged and ignored.
     */
    private void openNotificationSettings() {

        try {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, mParentView.getContext().getPackageName());
            mParentView.getContext().startActivity( intent );
        }catch (Exception ex){
            Log.w(this.getClass().getSimpleName(), ex);
        }
    }

    /**
     * Cancels the alarm, resets the form to a new-alarm state, clears the stored settings, then
     * leaves the screen.
     */
    public void deleteAndUpdateDefault() {
        btnDeleteAlarm.setVisibility(View.GONE);
        tvActiveAlarmText.setText(R.string.activeText);
        tvSetAlarmLabel.setText(R.string.set_alarm);
        btnSetAlarm.setText(R.string.set_alarm);
        // Cancelling comes before the form reset, and the reset doesn't depend on it.
        deleteAndCancelAlarm();
        Calendar c = Calendar.getInstance();
        setAlarmTimeToTextView(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        selectedDayList.clear();
        // An empty list makes the repeat label "Never".
        setSelectedDayToRepeatTextView(selectedDayList);
        edtAlarmLabel.setText(null);
        edtAlarmLabel.setHint(getString(R.string.label));
        // Resets the snooze choice by text, which must match an entry of the adapter list built in
        // initView.
        int snoozeTimePosition = snoozeOptionsAdapter.getPosition("5 mins");
        spSnoozeTime.setSelection(snoozeTimePosition);
        UserPrefs.clearAlarmSharedPreferences();
        Log.d("AlarmUpdate", "Alarm Delete Successfully");
        if(getActivity() != null) {
            getActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * Cancels every request code the scheduling methods use: 1 to 7 for weekdays, 8 for every day
     * and 9 for a one-time alarm. PendingIntent matching ignores extras, so this plain intent
     * matches the ones scheduled with alarmId and selected_day. Afterwards it calls
     * AlarmReceiver's deleteAlarm.
     */
    public void deleteAndCancelAlarm() {
        for (int i = 1; i <= 9; i++) {
            AlarmManager alarmManager = (AlarmManager) requireActivity().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(getContext(), AlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), i, intent, PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntent);
            // Also cancels the PendingIntent object itself, not only the scheduled alarm.
            pendingIntent.cancel();
        }
        new AlarmReceiver().deleteAlarm();
    }

    /**
     * Replaces any scheduled alarm with one built from the given time and the checked chips. All
     * old codes are cancelled first, so switching, say, from weekdays to a one-time alarm leaves
     * no earlier alarm behind.
     */
    private void setAlarmAll(int alarmHours, int alarmMinutes) {
        deleteAndCancelAlarm();
        ComponentName receiver = new ComponentName( mParentView.getContext(), AlarmReceiver.class);
        PackageManager pm = requireContext().getPackageManager();
        // Enables the AlarmReceiver component so its broadcasts are delivered; DONT_KILL_APP keeps
        // the app's process alive during the change.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        // The snooze length is stored only while the switch is on; otherwise the earlier stored
        // value stays.
        if (snoozeOnOffSwitch.isChecked()) {
            UserPrefs.setSnoozeTime(spSnoozeTime.getSelectedItem().toString());
        }
        // No chip checked gives a one-time alarm with code 9. All seven checked give one every-day
        // alarm with code 8. Any other mix schedules one alarm per checked day, using that day's
        // Calendar number as its code.
        if (!tvSun.isChecked() && !tvMon.isChecked() && !tvTue.isChecked() && !tvWed.isChecked() && !tvThur.isChecked() && !tvFri.isChecked() && !tvSat.isChecked()) {
            //No Repeat
            setNormalAlarm(alarmHours, alarmMinutes, 9);
        }  else if (tvSun.isChecked() && tvMon.isChecked() && tvTue.isChecked() && tvWed.isChecked() && tvThur.isChecked() && tvFri.isChecked() && tvSat.isChecked()) {
            //Repeat every day
            setRepeatingAlarmForAllDays(alarmHours, alarmMinutes, 8);
        } else {
            if(tvSun.isChecked()) {
                setRepeatAlarmForAParticularDay(Calendar.SUNDAY, alarmHours, alarmMinutes, 1);
                Log.d("DaysAlarm", "Sun");
            }
            if (tvMon.isChecked()) {
                setRepeatAlarmForAParticularDay(Calendar.MONDAY, alarmHours, alarmMinutes, 2);
                Log.d("DaysAlarm", "Mon");
            }
            if (tvTue.isChecked()) {
                setRepeatAlarmForAParticularDay(Calendar.TUESDAY, alarmHours, alarmMinutes, 3);
                Log.d("DaysAlarm", "Tue");
            }
            if (tvWed.isChecked()) {
                setRepeatAlarmForAParticularDay(Calendar.WEDNESDAY, alarmHours, alarmMinutes, 4);
                Log.d("DaysAlarm", "Wed");
            }
            if (tvThur.isChecked()) {
                setRepeatAlarmForAParticularDay(Calendar.THURSDAY, alarmHours, alarmMinutes, 5);
                Log.d("DaysAlarm", "Thur");
            }
            if (tvFri.isChecked()) {
                setRepeatAlarmForAParticularDay(Calendar.FRIDAY, alarmHours, alarmMinutes, 6);
                Log.d("DaysAlarm", "Fri");
            }
            if (tvSat.isChecked()) {
                setRepeatAlarmForAParticularDay(Calendar.SATURDAY, alarmHours, alarmMinutes, 7);
                Log.d("DaysAlarm", "Sat");
            }

        }
        // The button text tells an edit apart from a new alarm, but only for this log message.
        if (btnSetAlarm.getText().toString().equals(getString(R.string.save_changes))) {
            Log.d("AlarmUpdate", "Alarm Update Successfully");
        } else {
            Log.d("AlarmUpdate", "Alarm Set Successfully");
        }

        // Leaves the screen after scheduling; the caller, loadAlarmDataUpdateUI, still runs
        // callUIUpdate afterwards.
        if(getActivity() != null) {
            getActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }



    /**
     * Shows or hides the weekday chips, turning the arrow to 270 degrees when open and 180 when
     * closed.
     */
    private void handleAlarmRepeatButtonClick(View v) {
        if (alarmRepeatSettingsLayout.getVisibility() == View.VISIBLE) {
            alarmRepeatSettingsLayout.setVisibility(View.GONE);
            imgExpandDaysList.setRotation(180);
        } else {
            alarmRepeatSettingsLayout.setVisibility(View.VISIBLE);
            imgExpandDaysList.setRotation(270);
        }

    }

    /**
     * Shows a 12-hour Material time picker that starts at the current time, not at the label's
     * time. OK writes the picked time to the label, and the label is what gets saved.
     */
    private void openTimePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY); // Get the current hour
        int minute = calendar.get(Calendar.MINUTE); // Get the current minute

        MaterialTimePicker picker =
                new MaterialTimePicker.Builder()
                        .setHour(hour)
                        .setMinute(minute)
                        .setTimeFormat(TimeFormat.CLOCK_12H)
                        .setTitleText(" ")
                        .setTheme(R.style.BaseTheme_TimePicker)
                        .build();

        if (getActivity() != null) {
            picker.show(requireActivity().getSupportFragmentManager(), "tag");
            // Running the pending transaction now creates the picker's view, so getView below can
            // return it instead of null.
            getActivity().getSupportFragmentManager().executePendingTransactions();
        }

        View pickerView = picker.getView();
        if (pickerView != null) {
            // The buttons can be found only after layout, so recolouring waits for the first
            // global layout pass.
            pickerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Button cancelButton = pickerView.findViewById(com.google.android.material.R.id.material_timepicker_cancel_button);
                    Button okButton = pickerView.findViewById(com.google.android.material.R.id.material_timepicker_ok_button);

                    int color = AppConfig.getAppColorScheme();

                    if (okButton != null) {
                        okButton.setTextColor(color);
                    }

                    if (cancelButton != null) {
                        cancelButton.setTextColor(color);
                    }

                    // Remove listener to ensure it's only called once
                    pickerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        picker.addOnPositiveButtonClickListener(v -> {
            // The picker gives hours from 0 to 23, so the label conversion applies; for example,
            // 21:10 shows as 9:10 PM.
            setAlarmTimeToTextView(picker.getHour(), picker.getMinute());
            alarmHours = picker.getHour();
            alarmMinutes = picker.getMinute();
        });


    }

    /**
     * Stores the repeat days, the time label and the set marker. When the label reads Everyday, it
     * is expanded back to all seven names so getSelectedDaysAndShow can check each chip later.
     */
    private void saveSelectedDays() {
        String selectedDays = tvRepeatDay.getText().toString().equals("Everyday") ?
                "Sun, Mon, Tue, Wed, Thur, Fri, Sat" : tvRepeatDay.getText().toString();
        String selectedAlarmTime = tvAlarmTime.getText().toString();
        UserPrefs.setSelectedDays(selectedDays);
        UserPrefs.setAlarmTime(selectedAlarmTime);
        UserPrefs.setAlarmSet(View.VISIBLE);
    }

    // Method to set a one-time alarm based on the current time
    private void setNormalAlarm(int selectedHour, int selectedMinute, int id) {
        // Stores "1" as the alarm value; the every-day and single-day methods store "7" and "2".
        alarmManager = (AlarmManager) requireContext().getSystemService(Context.ALARM_SERVICE);
        UserPrefs.setAlarmValue("1");
        // Get the current time
        Calendar currentTime = Calendar.getInstance();
        int currentHour = currentTime.get(Calendar.HOUR_OF_DAY);
        int currentMinute = currentTime.get(Calendar.MINUTE);

        // The selected time on the current day
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.set(Calendar.HOUR_OF_DAY, selectedHour);
        alarmTime.set(Calendar.MINUTE, selectedMinute);
        alarmTime.set(Calendar.SECOND, 0);
        alarmTime.set(Calendar.MILLISECOND, 0);

        // Compares hours and minutes only, so a time equal to the current minute counts as passed.
        // Example: at 07:30, choosing 7:30 or 6:00 schedules tomorrow, while choosing 7:31
        // schedules today.
        if (selectedHour < currentHour || (selectedHour == currentHour && selectedMinute <= currentMinute)) {
            // The alarm time has already passed today.
            // Set the alarm to the same time, but on the next day.
            alarmTime.add(Calendar.DAY_OF_YEAR, 1);
        }

        // Create an intent for the AlarmReceiver
        Intent intent = new Intent(getContext(), AlarmReceiver.class);
        // The request code and the alarmId extra are the same number, so the loop in
        // deleteAndCancelAlarm finds this alarm by its code.
        intent.putExtra("alarmId", id);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), id, intent, PendingIntent.FLAG_IMMUTABLE);

        long whenToTriggerAlarm = alarmTime.getTimeInMillis();
        // Set the exact alarm
        setExactAlarm(whenToTriggerAlarm, pendingIntent);
        // The id is stored as text in UserPrefs only after the alarm is scheduled.
        UserPrefs.setAlarmID(String.valueOf(id));
        printAlarmInfoDebug();
    }

    private void printAlarmInfoDebug() {
    }

    /**
     * Switches the screen to edit mode, then saves the days so the next opening restores this
     * alarm.
     */
    private void callUIUpdate() {
        btnSetAlarm.setText(R.string.save_changes);
        tvActiveAlarmText.setText(R.string.active_alarm);
        tvSetAlarmLabel.setText(R.string.edit_alarm);
        btnDeleteAlarm.setVisibility(View.VISIBLE);
        saveSelectedDays();
    }

    // Method to set the alarm for all days of the week
    private void setRepeatingAlarmForAllDays(int hour, int minute, int id) {
        // Stores "7" as the alarm value, against "1" for one-time and "2" for single-day alarms.
        alarmManager = (AlarmManager) requireContext().getSystemService(Context.ALARM_SERVICE);
        UserPrefs.setAlarmValue("7");
        Intent intent = new Intent(getContext(), AlarmReceiver.class);
        // Cancel the existing alarm if any
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), id, intent, PendingIntent.FLAG_IMMUTABLE);
        // Cancels any earlier alarm with code 8 before scheduling; setAlarmAll has already
        // cancelled all codes by this point.
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
        // Set the calendar to the selected time today
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.set(Calendar.HOUR_OF_DAY, hour);
        startCalendar.set(Calendar.MINUTE, minute);
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);
        // Get the current time
        Calendar currentTime = Calendar.getInstance();
        // Compares full timestamps, so a time in the current minute whose second zero has passed
        // moves to tomorrow. Example: at 07:30:20, choosing 7:30 gives tomorrow at 07:30:00.
        if (startCalendar.before(currentTime)) {
            // If the alarm time has already passed today, set the alarm for the next day
            startCalendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        // Create an intent for the AlarmReceiver with the alarm id
        Intent alarmIntent = new Intent(getContext(), AlarmReceiver.class);
        alarmIntent.putExtra("alarmId", id);
        // setExactAndAllowWhileIdle fires once, so this schedules only the next occurrence, with
        // code 8 carried as alarmId.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(getContext(), id, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
        // Schedule the exact alarm
        setExactAlarm(startCalendar.getTimeInMillis(), alarmPendingIntent);
        printAlarmInfoDebug();
        UserPrefs.setAlarmID(String.valueOf(id));
    }

    // Method to set the alarm for a particular day of the week
    private void setRepeatAlarmForAParticularDay(int dayOfWeek, int hour, int minute, int id) {
        // Stores "2" as the alarm value; every checked day writes the same value again.
        alarmManager = (AlarmManager) requireContext().getSystemService(Context.ALARM_SERVICE);
        UserPrefs.setAlarmValue("2");
        // Set the calendar to the selected day and time of this week
        Calendar startCalendar = Calendar.getInstance();
        // Setting DAY_OF_WEEK moves the date within the calendar's current week, which can land
        // before or after today. Example: on a Wednesday, Monday lands two days back at the chosen
        // time, so the check below adds a week.
        startCalendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        startCalendar.set(Calendar.HOUR_OF_DAY, hour);
        startCalendar.set(Calendar.MINUTE, minute);
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);
        // If that time has already passed this week, move it to next week
        if (startCalendar.getTimeInMillis() < System.currentTimeMillis()) {
            startCalendar.add(Calendar.WEEK_OF_YEAR, 1);
        }
        // Set an extra data
        Intent intent = new Intent(getContext(), AlarmReceiver.class);
        intent.putExtra("alarmId", id);
        // Carries the day number as selected_day beside the alarmId, which here equals that same
        // day number.
        intent.putExtra("selected_day", dayOfWeek);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), id, intent, PendingIntent.FLAG_IMMUTABLE);
        // Schedule the exact alarm
        setExactAlarm(startCalendar.getTimeInMillis(), pendingIntent);
        printAlarmInfoDebug();
        UserPrefs.setAlarmID(String.valueOf(id));
    }

    /**
     * RTC_WAKEUP takes wall-clock milliseconds and wakes the device, and the allow-while-idle
     * variant can fire even in Doze.
     */
    private void setExactAlarm(long triggerTime, PendingIntent pendingIntent) {
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
    }

}
