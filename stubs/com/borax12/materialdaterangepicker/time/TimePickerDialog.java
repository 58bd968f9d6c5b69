// Stand-in for the borax12 range picker's TimePickerDialog: a dialog with start and end time pickers that reports both on OK.
package com.borax12.materialdaterangepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

/**
 * This stub stacks two Holo spinner TimePickers in a scrolling AlertDialog. The library instead
 * shows radial clock faces on separate start and end tabs, and onTimeSet here receives the stub's
 * plain vertical layout as its view.
 */
public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd);
    }

    private OnTimeSetListener listener;
    private int hour, minute, hourEnd, minuteEnd;
    private boolean is24HourMode;

    public static TimePickerDialog newInstance(OnTimeSetListener callback, int hourOfDay, int minute,
                                               boolean is24HourMode, int hourOfDayEnd, int minuteEnd) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = callback;
        dialog.hour = hourOfDay;
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        dialog.hourEnd = hourOfDayEnd;
        dialog.minuteEnd = minuteEnd;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        final TimePicker start = picker(context, hour, minute);
        final TimePicker end = picker(context, hourEnd, minuteEnd);

        final RadialPickerLayout layout = new RadialPickerLayout(context);
        layout.addView(label(context, "Start"));
        layout.addView(start);
        layout.addView(label(context, "End"));
        layout.addView(end);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);

        return new AlertDialog.Builder(context)
                .setView(scrollView)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        hour = start.getCurrentHour();
                        minute = start.getCurrentMinute();
                        hourEnd = end.getCurrentHour();
                        minuteEnd = end.getCurrentMinute();
                        listener.onTimeSet(layout, hour, minute, hourEnd, minuteEnd);
                    }
                })
                .create();
    }

    private TimePicker picker(Context context, int hourOfDay, int minuteOfHour) {
        // The Holo theme gives the compact spinner picker instead of the large clock.
        TimePicker picker = new TimePicker(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light));
        picker.setIs24HourView(is24HourMode);
        picker.setCurrentHour(hourOfDay);
        picker.setCurrentMinute(minuteOfHour);
        return picker;
    }

    private static TextView label(Context context, String text) {
        TextView label = new TextView(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding, padding, 0);
        label.setText(text);
        return label;
    }
}
