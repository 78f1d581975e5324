/*
 * Stand-in for the time picking view of the datetimepicker library (com.android.datetimepicker),
 * which no registry serves: a FrameLayout holding android.widget.TimePicker. TimePickerDialog shows
 * it and passes it to OnTimeSetListener.onTimeSet.
 */
package com.android.datetimepicker.time;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TimePicker;

public class RadialPickerLayout extends FrameLayout {
    final TimePicker picker;

    public RadialPickerLayout(Context context) {
        super(context);
        picker = new TimePicker(context);
        addView(picker);
    }
}
