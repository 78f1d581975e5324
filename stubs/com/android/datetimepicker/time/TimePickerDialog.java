/*
 * Stand-in for the time dialog of the datetimepicker library (com.android.datetimepicker), which no
 * registry serves: a DialogFragment showing a RadialPickerLayout (an android.widget.TimePicker); OK
 * reports the chosen hour (0-23) and minute to the listener.
 */
package com.android.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener listener;

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = listener;
        Bundle args = new Bundle();
        args.putInt("hour", hourOfDay);
        args.putInt("minute", minute);
        args.putBoolean("is24", is24HourMode);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        RadialPickerLayout layout = new RadialPickerLayout(getActivity());
        layout.picker.setIs24HourView(args.getBoolean("is24"));
        layout.picker.setCurrentHour(args.getInt("hour"));
        layout.picker.setCurrentMinute(args.getInt("minute"));
        // Here the platform TimePicker sits in an AlertDialog with OK and Cancel; the library
        // instead draws a radial clock face with one Done button.
        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (listener != null)
                        listener.onTimeSet(layout, layout.picker.getCurrentHour(), layout.picker.getCurrentMinute());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
