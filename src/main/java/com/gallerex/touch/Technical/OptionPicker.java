/*
 * Builds and shows three kinds of single-choice dialog: a grid, a wheel and a scrolling list. Each
 * method inflates its own layout, creates the AlertDialog, stores the inflated views and the new
 * adapter in static Helper fields, sets the title, gives the window a transparent background and
 * shows it. The grid and wheel dialogs report the chosen index to the listener when their choose
 * label is tapped, then dismiss themselves; the list dialog hands the listener to its adapter
 * instead. Because the Helper fields are static, each call replaces whatever the previous dialog
 * of that kind stored there.
 */
package com.gallerex.touch.Technical;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gallerex.touch.Adapter.Fragment_Wheel_Adapter;
import com.gallerex.touch.Adapter.Get_Option_Dialog_Adapter;
import com.gallerex.touch.Adapter.Grid_Single_Item_Adapter;
import com.gallerex.touch.Interfaces.OnSingleChoseDialog;
import com.gallerex.touch.R;

public class OptionPicker {

    /**
     * The selection is not tracked here: the choose handler asks the grid adapter for
     * getSelected_index() at tap time, so the adapter itself must record the tapped cell.
     */
    public static void showReceiveSingleItemDialog(Context context , String title , final Object[] items , final OnSingleChoseDialog clickListener){
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        Helper.show_single_get_adapter = new Grid_Single_Item_Adapter(context , items);
        View view = LayoutInflater.from(context).inflate(R.layout.single_get_item_layout , null);
        dialog.setView(view);
        dialog.setCancelable(true);
        // The dialog is created before the click handler is attached so the lambda can capture it
        // as a final local and dismiss it after reporting.
        final AlertDialog alertDialog = dialog.create();
        Helper.show_single_get_title_tv = view.findViewById(R.id.get_single_item_title);
        Helper.show_single_get_grid_view = view.findViewById(R.id.get_single_item_items_grid_view);
        TextView choose_tv = view.findViewById(R.id.get_single_item_choose_tv);
        Helper.show_single_get_title_tv.setText(title);
        choose_tv.setOnClickListener(v->{
          // Reads the Helper field when tapped rather than a captured copy, so it uses whichever
          // grid adapter was stored there most recently.
          clickListener.onSelectedItemWhenButtonPressed(Helper.show_single_get_adapter.getSelected_index());
          alertDialog.dismiss();
        });
        Helper.show_single_get_grid_view.setAdapter(Helper.show_single_get_adapter);
        // Needs the dialog to have been created first; the transparent drawable lets the inflated
        // layout's own background show instead of the default dialog frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    public static void showReceiveGetByWheel(Context context , String title , final Object[] items , final OnSingleChoseDialog clickListener){
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        Helper.wheel_get_adapter = new Fragment_Wheel_Adapter(context , items);
        View view = LayoutInflater.from(context).inflate(R.layout.single_get_item_by_wheel_layout , null);
        dialog.setView(view);
        dialog.setCancelable(true);
        final AlertDialog alertDialog = dialog.create();
        Helper.wheel_get_title_tv = view.findViewById(R.id.wheel_item_title);
        Helper.wheel_view = view.findViewById(R.id.wheel_item_wheel_view);
        TextView chose_tv = view.findViewById(R.id.wheel_item_choose_tv);
        Helper.wheel_get_title_tv.setText(title);
        Helper.wheel_view.setAdapter(Helper.wheel_get_adapter);
        chose_tv.setOnClickListener(v -> {
            // Reports the wheel view's current item position, an index rather than the item object
            // itself.
            clickListener.onSelectedItemWhenButtonPressed(Helper.wheel_view.getCurrentItem());
           alertDialog.dismiss();
        });
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * Unlike the other two methods, there is no choose label or dismiss call here; the listener
     * goes to Get_Option_Dialog_Adapter, and the dialog is kept in a static Helper field rather
     * than a local.
     */
    public static void getSingleOptionByDialog(Context context , String title , final Object[] items , final OnSingleChoseDialog clickListener){
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.get_option_dialog_layout , null);
        dialog.setCancelable(true).setView(view);
        Helper.get_option_in_dialog_dialog = dialog.create();
        Helper.get_option_in_dialog_recyclerview = view.findViewById(R.id.get_option_in_dialog_recyclerview);
        Helper.get_option_in_dialog_title_tv = view.findViewById(R.id.get_option_in_dialog_title);

        Helper.get_option_in_dialog_title_tv.setText(title);

        Helper.get_option_in_dialog_layoutmanager = new LinearLayoutManager(context);
        Helper.get_option_in_dialog_recyclerview.setLayoutManager(Helper.get_option_in_dialog_layoutmanager);
        // Declares that item changes don't alter the RecyclerView's own size, letting it skip a
        // full relayout when the adapter updates.
        Helper.get_option_in_dialog_recyclerview.setHasFixedSize(true);

        Helper.get_option_in_dialog_adapter = new Get_Option_Dialog_Adapter(context , items , clickListener);
        Helper.get_option_in_dialog_recyclerview.setAdapter(Helper.get_option_in_dialog_adapter);
        Helper.get_option_in_dialog_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Helper.get_option_in_dialog_dialog.show();
    }

}
