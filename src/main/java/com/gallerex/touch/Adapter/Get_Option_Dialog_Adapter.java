/*
 * Lists option labels as buttons in a dialog's RecyclerView. Pressing a button reports its
 * position to the OnSingleChoseDialog callback and then dismisses the dialog held in
 * Helper.get_option_in_dialog_dialog. That static field must point at the open dialog before any
 * button is pressed.
 */
package com.gallerex.touch.Adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gallerex.touch.Interfaces.OnSingleChoseDialog;
import com.gallerex.touch.R;
import com.gallerex.touch.Technical.Helper;

public class Get_Option_Dialog_Adapter extends RecyclerView.Adapter {
    private Context context;
    private Object[] objects;
    private OnSingleChoseDialog onSingleChoseDialog;

    public Get_Option_Dialog_Adapter(Context context , Object[] objects, OnSingleChoseDialog onSingleChoseDialog)
    {
        this.context = context;
        this.objects = objects;
        this.onSingleChoseDialog = onSingleChoseDialog;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.get_option_dialog_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The button is looked up on every bind because the ViewHolder keeps only the row view.
        Button button = holder.itemView.findViewById(R.id.get_option_dialog_btn);
        button.setText(objects[position].toString());
        // The listener captures the position bound here. The callback runs before the dismiss, so
        // the listener sees the choice while the dialog is still showing.
        button.setOnClickListener((v) -> {
            onSingleChoseDialog.onSelectedItemWhenButtonPressed(position);
            Helper.get_option_in_dialog_dialog.dismiss();
        });
    }

    @Override
    public int getItemCount() {
        return objects.length;
    }

    /**
     * Wraps the inflated row and adds no state beyond the base holder.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        private View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
        }
    }
}
