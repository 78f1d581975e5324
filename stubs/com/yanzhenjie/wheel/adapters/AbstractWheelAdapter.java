/*
 * Stand-in for the adapter base of the wheel library (com.yanzhenjie.wheel), which no registry
 * serves: supplies the item count and one view per item to a WheelView.
 */
package com.yanzhenjie.wheel.adapters;

import android.view.View;
import android.view.ViewGroup;

public abstract class AbstractWheelAdapter {

    public abstract int getItemsCount();

    /** The view for item index; convertView is a view to reuse, or null. */
    public abstract View getItem(int index, View convertView, ViewGroup parent);
}
