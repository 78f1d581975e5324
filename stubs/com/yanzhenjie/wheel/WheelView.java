/*
 * Stand-in for the wheel picker of the wheel library (com.yanzhenjie.wheel), which no registry
 * serves: a vertical scrolling list of the adapter's item views; tapping an item makes it the
 * current item, marked with the wheel_val background.
 */
package com.yanzhenjie.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.yanzhenjie.wheel.adapters.AbstractWheelAdapter;

public class WheelView extends ScrollView {
    private final LinearLayout container;
    private int currentItem = 0;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(AbstractWheelAdapter adapter) {
        container.removeAllViews();
        currentItem = 0;
        for (int i = 0; i < adapter.getItemsCount(); i++) {
            final int index = i;
            View item = adapter.getItem(i, null, container);
            item.setOnClickListener(v -> select(index));
            container.addView(item);
        }
        select(0);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    private void select(int index) {
        currentItem = index;
        for (int i = 0; i < container.getChildCount(); i++)
            container.getChildAt(i).setBackgroundResource(i == index ? R.drawable.wheel_val : 0);
    }
}
