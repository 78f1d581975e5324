/*
 * Shows user suggestions as rows, reading each row and the count directly from the suggestions
 * list passed in. Tapping a row stores a task in Helper that builds a ProfileFragment for that
 * user's username, resets the shared search text and starts MainActivity.
 */
package com.gallerex.touch.Adapter;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gallerex.touch.Entity.User;
import com.gallerex.touch.Fragment.ProfileFragment;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Technical.Helper;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class Search_Adapter extends ArrayAdapter {
    private Context context;
    private List<User> suggestions;

    public Search_Adapter(Context context, List<User> suggestions) {
        // ArrayAdapter gets only the layout and no data; getItem and getCount are overridden to
        // use suggestions instead.
        super(context, R.layout.search_layout);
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
        // A recycled row is reused as it is; only a missing one is inflated.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_layout, parent, false);
        }

        TextView tv_name = view.findViewById(R.id.search_name_tv);
        TextView tv_id = view.findViewById(R.id.search_id_tv);
        CardView search_user_card = view.findViewById(R.id.search_user_card);
        // Rebound on every getView so that the listener points at this row's position.
        search_user_card.setOnClickListener(v -> {
            Helper.mainactivity_start_todo = () -> {
                Fragment fragment = new ProfileFragment();
                Bundle bundle = new Bundle();
                // The username is read when the stored task runs, not when the row is tapped.
                bundle.putString("ID", suggestions.get(position).getUsername());
                fragment.setArguments(bundle);

                Helper.mainactivity_start_fragment = fragment;
            };

            // The shared search field is set to "Touch" before MainActivity is started.
            Helper.world_search_people_auto_tv.setText("Touch");
            context.startActivity(new Intent(context, MainActivity.class));
        });
        CircleImageView image = view.findViewById(R.id.search_image_iv);

        tv_name.setText(suggestions.get(position).getName());
        tv_id.setText(suggestions.get(position).getUsername());
        // The user's picture name is appended to a fixed image path and scaled to 250x250.
        Picasso.get().load("http://media.example/Touch/User_Images/"+suggestions.get(position).getPicture()).resize(250, 250).into(image);

        return view;
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }
}
