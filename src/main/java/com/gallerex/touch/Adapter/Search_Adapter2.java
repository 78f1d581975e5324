/*
 * Shows item suggestions whose titles come from a separate event lookup. getView takes the Item
 * from suggestions, blanks the row and asks the server for the item's event; the answer fills the
 * title, type and image. Tapping a row opens the item's full-information screen with the
 * camel-cased event key and the item's ID.
 */
package com.gallerex.touch.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gallerex.touch.Activity.Show_Item_Full_Information_Activity;
import com.gallerex.touch.Entity.Event;
import com.gallerex.touch.Entity.Item;
import com.gallerex.touch.Interfaces.ItemAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Setting;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Search_Adapter2 extends ArrayAdapter {
    private Context context;
    private List<Item> suggestions;

    public Search_Adapter2(Context context, List<Item> suggestions) {
        // ArrayAdapter gets only the layout; getItem and getCount are overridden to read
        // suggestions.
        super(context, R.layout.search_layout2);
        this.context = context;
        this.suggestions = suggestions;
    }

    @Nullable
    @Override
    public Object getItem(int position) {
        return suggestions.get(position);
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View view, @NonNull ViewGroup parent) {
        // A recycled row is reused and is reset below before any data arrives.
        if (view == null)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_layout2, parent, false);

        TextView type = view.findViewById(R.id.search2_type_tv);
        TextView title = view.findViewById(R.id.search2_title_tv);
        CardView card = view.findViewById(R.id.search_item_card);
        // Passes the same "type" and "ID" extras that the notification rows use to open an item.
        card.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), Show_Item_Full_Information_Activity.class);
            intent.putExtra("type", Setting.toCamelCase(suggestions.get(position).getEventKey()));
            intent.putExtra("ID", suggestions.get(position).getID());
            v.getContext().startActivity(intent);
        });
        CircleImageView image = view.findViewById(R.id.search2_image_iv);
        final Item item = suggestions.get(position);
        // The tag holds the Item object itself, and the callback compares against it by reference.
        title.setTag(item);
        // Blanks the text and shows the app icon so that a recycled row does not keep showing the
        // previous item while the request runs.
        title.setText("");
        type.setText("");
        image.setImageResource(R.drawable.touch_icon);

        // Every getView call, including each reuse of a recycled view, sends one event request.
        // Title, type and image are set only when it answers, and only while the view still shows
        // this item. getEvent must hold a decimal integer or parseInt throws.
        ServiceGenerator.createService(ItemAPI.class).general_getEvent(Setting.getDeviceToken_str(context), Setting.toCamelCase(suggestions.get(position).getEventKey()), Integer.parseInt(suggestions.get(position).getEvent())).enqueue(new Callback<Event>() {
            @Override
            public void onResponse(Call<Event> call, Response<Event> response) {
                if (title.getTag() != item) return;
                if (response.body() != null) {
                    Event event = response.body();
                    title.setText(event.getTitle());
                    // Shows the raw event key between asterisks: key "x" becomes "* x *".
                    type.setText("* "+suggestions.get(position).getEventKey()+" *");
                    // The item's image name is appended to a fixed event-image path and scaled to
                    // 250x250.
                    Picasso.get().load("http://media.example/Touch/Event_Images/" + suggestions.get(position).getImage()).resize(250, 250).into(image);
                } else {
                    MainActivity.log("Error while parse get event in suggestion");
                }
            }

            @Override
            public void onFailure(Call<Event> call, Throwable t) {
                MainActivity.log("Error while get event in suggestion");
            }
        });

        return view;
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }
}
