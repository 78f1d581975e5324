/*
 * Backs a grid of single-choice items. The chosen cell is drawn filled with white text and every
 * other cell is drawn white with green text. The choice lives in selected_index and starts at the
 * first item. A click updates the choice, repaints the visible cells through the grid kept in
 * Helper.show_single_get_grid_view, and then asks Helper.show_single_get_adapter to redraw.
 */
package com.gallerex.touch.Adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gallerex.touch.R;
import com.gallerex.touch.Technical.Helper;

public class Grid_Single_Item_Adapter extends BaseAdapter {
    private Context context;
    private Object [] items;
    /**
     * Index of the chosen item, read through getSelected_index. It stays 0, the first item, until
     * a cell is clicked.
     */
    private int selected_index = 0;

    public Grid_Single_Item_Adapter(Context context , Object [] items)
    {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int i) {
        return items[i];
    }

    public int getSelected_index() {
        return selected_index;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if(view == null)
            view = LayoutInflater.from(context).inflate(R.layout.grid_single_item,viewGroup,false);
        final View rowView = view;

        TextView tv = view.findViewById(R.id.grid_item_tv);
        tv.setText(items[i].toString());
        // The same test picks both background and text colour, so a recycled view is always
        // repainted for its new position.
        tv.setBackground(view.getResources().getDrawable(i == selected_index ? R.drawable.rounded_textview_single_choose : R.drawable.rounded_textview_single_choose_white));
        tv.setTextColor(view.getResources().getColor(i == selected_index ? R.color.white : R.color.green_a));

        tv.setOnClickListener((v) -> {
            selected_index =i;
            tv.setBackground(rowView.getResources().getDrawable(R.drawable.rounded_textview_single_choose));
            tv.setTextColor(rowView.getResources().getColor(R.color.white));

            Log.d("ASDCXX","IS : "  + items.length  + "   " + i);
            // Child views cover only the visible rows, so the child index plus
            // getFirstVisiblePosition gives the item index. For example, with first visible 6,
            // child 2 is item 8. Every visible cell except the clicked one is reset to the
            // unselected look.
            for(int index = 0; index < Helper.show_single_get_grid_view.getChildCount(); index++)
            {
                if(i != Helper.show_single_get_grid_view.getFirstVisiblePosition() + index)
                {
                    TextView otherTv = Helper.show_single_get_grid_view.getChildAt(index).findViewById(R.id.grid_item_tv);
                    Log.d("ASDCXX","LL : "  + otherTv.getText());
                    otherTv.setBackground(rowView.getResources().getDrawable(R.drawable.rounded_textview_single_choose_white));
                    otherTv.setTextColor(rowView.getResources().getColor(R.color.green_a));
                }
            }
            // The redraw rebinds every visible cell through getView, which repaints each one from
            // selected_index.
            Helper.show_single_get_adapter.notifyDataSetChanged();
        });

        return view;
    }
}
