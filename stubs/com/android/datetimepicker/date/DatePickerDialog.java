/*
 * Stand-in for the date dialog of the datetimepicker library (com.android.datetimepicker), which no
 * registry serves: a DialogFragment showing android.widget.DatePicker; OK reports the chosen date
 * (month zero-based, as Calendar) to the listener.
 */
package com.android.datetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", monthOfYear);
        args.putInt("day", dayOfMonth);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        DatePicker picker = new DatePicker(getActivity());
        picker.updateDate(args.getInt("year"), args.getInt("month"), args.getInt("day"));
        // Here the platform DatePicker sits in an AlertDialog with OK and Cancel; the library
        // instead draws its own calendar and year views with one Done button.
        return new AlertDialog.Builder(getActivity())
                .setView(picker)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (listener != null)
                        listener.onDateSet(this, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
