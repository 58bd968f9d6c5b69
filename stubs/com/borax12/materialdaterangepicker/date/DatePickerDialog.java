// Stand-in for the borax12 range picker's DatePickerDialog: a dialog with start and end date pickers that reports both on OK.
package com.borax12.materialdaterangepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * This stub stacks two platform spinner DatePickers in a scrolling AlertDialog under Start and End
 * labels. The library instead shows its own material calendar views on separate start and end
 * tabs.
 */
public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth,
                       int yearEnd, int monthOfYearEnd, int dayOfMonthEnd);
    }

    private OnDateSetListener listener;
    private int year, month, day, yearEnd, monthEnd, dayEnd;

    public static DatePickerDialog newInstance(OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth,
                                               int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = callBack;
        dialog.year = year;
        dialog.month = monthOfYear;
        dialog.day = dayOfMonth;
        dialog.yearEnd = yearEnd;
        dialog.monthEnd = monthOfYearEnd;
        dialog.dayEnd = dayOfMonthEnd;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        final DatePicker start = new DatePicker(context, null, 0, android.R.style.Widget_DatePicker);
        start.setCalendarViewShown(false);
        start.init(year, month, day, null);
        final DatePicker end = new DatePicker(context, null, 0, android.R.style.Widget_DatePicker);
        end.setCalendarViewShown(false);
        end.init(yearEnd, monthEnd, dayEnd, null);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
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
                        year = start.getYear();
                        month = start.getMonth();
                        day = start.getDayOfMonth();
                        yearEnd = end.getYear();
                        monthEnd = end.getMonth();
                        dayEnd = end.getDayOfMonth();
                        listener.onDateSet(DatePickerDialog.this, year, month, day, yearEnd, monthEnd, dayEnd);
                    }
                })
                .create();
    }

    private static TextView label(Context context, String text) {
        TextView label = new TextView(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding, padding, 0);
        label.setText(text);
        return label;
    }
}
