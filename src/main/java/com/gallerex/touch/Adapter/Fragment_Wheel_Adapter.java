/*
 * Supplies wheel rows from a fixed array: each row reuses the recycled view when one is passed,
 * otherwise inflates wheel_item, and shows the element at that index as text.
 */
package com.gallerex.touch.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallerex.touch.R;
import com.yanzhenjie.wheel.adapters.AbstractWheelAdapter;

public class Fragment_Wheel_Adapter extends AbstractWheelAdapter {
    private Context context;
    private Object [] items;

    public Fragment_Wheel_Adapter(Context context , Object [] items)
    {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public View getItem(int i, View view, ViewGroup viewGroup) {
        if(view == null)
            view = LayoutInflater.from(context).inflate(R.layout.wheel_item,viewGroup,false);

        TextView textView = view.findViewById(R.id.wheel_item);
        // Concatenating with an empty string turns any element into text, so a null entry shows as
        // "null" instead of throwing.
        textView.setText(""+items[i]);
        return view;
    }
}
