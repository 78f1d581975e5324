/*
 * Shows a list of Item objects as image tiles. Each tile loads its item's image from the server
 * with Picasso, scaled to 250 by 250. If the load fails, the tile shows the app icon instead.
 * Tapping a tile opens Show_Item_Full_Information_Activity for that item. The list is held by
 * reference, so its size at each getItemCount call sets how many rows the RecyclerView shows.
 */
package com.gallerex.touch.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gallerex.touch.Activity.Show_Item_Full_Information_Activity;
import com.gallerex.touch.Entity.Item;
import com.gallerex.touch.R;
import com.gallerex.touch.Technical.Setting;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class World_Suggestion_Adapter extends RecyclerView.Adapter {

    /**
     * Context used only to get the layout inflater in onCreateViewHolder.
     */
    private Context context;
    private List<Item> list;

    public World_Suggestion_Adapter(Context context, List<Item> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        final View view = inflater.inflate(R.layout.world_suggestion_item, parent, false);
        return new World_Suggestion_Adapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        final ImageView imageView = holder.itemView.findViewById(R.id.world_suggestion_image_item);
        // The URL is a fixed server path plus the item's image name. The resize makes every tile
        // decode at the same 250 by 250 size.
        Picasso.get().load("http://touch-server.example/Touch/Event_Images/" + list.get(position).getImage()).resize(250, 250).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception e) {
                // The fallback icon means a failed load still leaves a picture in the tile.
                imageView.setImageResource(R.drawable.touch_icon);
            }
        });
        // Uses the position given to this bind; the extras "type" (camel-cased event key) and "ID" tell the
        // opened activity which item to show.
        imageView.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), Show_Item_Full_Information_Activity.class);
            intent.putExtra("type", Setting.toCamelCase(list.get(position).getEventKey()));
            intent.putExtra("ID", list.get(position).getID());
            v.getContext().startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Only wraps the inflated row; binding finds the ImageView through itemView on each bind.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        private View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
        }
    }
}
