/*
 * Shows the attenders of an event as circular profile pictures, given as a list of usernames. Each
 * bind fetches that user through UserAPI.get, loads the picture and sets a tap handler. The tap
 * stores a deferred ProfileFragment in Helper and starts MainActivity. getItemCount also switches
 * Helper's summary list and its "no attender" text between visible and gone.
 */
package com.gallerex.touch.Adapter;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallerex.touch.Entity.User;
import com.gallerex.touch.Fragment.ProfileFragment;
import com.gallerex.touch.Interfaces.UserAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.Setting;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class Summary_Attenders_Adapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Usernames only; each bind turns one into a full User with a network request.
     */
    private List<String> attenders;
    /**
     * A static nested class holds no reference to the adapter; it keeps only the inflated root
     * view.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {

        View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
        }

    }


    public Summary_Attenders_Adapter(Context context, List<String> attenders) {
        this.context = context;
        this.attenders = attenders;
    }


    @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Summary_Attenders_Adapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.summary_attenders_circle, parent, false));
    }

    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final CircleImageView imageView = holder.itemView.findViewById(R.id.summary_attender_item);

        // The username at this position is sent as a text/plain body to fetch that attender's
        // profile.
        RequestBody userIDBody  = RequestBody.create(MediaType.parse("text/plain"), attenders.get(position));

        ServiceGenerator.createService(UserAPI.class).get(Setting.getDeviceToken(context), userIDBody).enqueue(new Callback<User>() {
            @Override
            public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                // Drops the reply if the holder now shows another position, so a late picture or
                // click handler is not put on a reused row.
                if (holder.getAdapterPosition() != position) return;
                if(response.isSuccessful() && response.body() != null) {

                    User user = response.body();
                    // The picture path is built from the fetched user's picture name, and the
                    // image is scaled to 250 by 250.
                    Picasso.get().load("http://app.example/Touch/User_Images/" + user.getPicture()).resize(250, 250).into(imageView);

                    // The tap handler is set only after a successful lookup, so a failed request
                    // leaves the circle without a click action.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only stores the action; when invoked, it builds a ProfileFragment
                            // with the username under key "ID" and puts it in
                            // Helper.mainactivity_start_fragment.
                            Helper.mainactivity_start_todo = () -> {
                                Fragment profileFragmentObj = new ProfileFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("ID", user.getUsername());
                                profileFragmentObj.setArguments(bundle);
                                Helper.mainactivity_start_fragment = profileFragmentObj;
                            };

                            holder.itemView.getContext().startActivity(new Intent(holder.itemView.getContext(), MainActivity.class));
                        }
                    });
                }
                else {
                    MainActivity.log("Error while get parse attender profile");
                }
            }

            @Override
            public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                MainActivity.log("Error while get attender profile");
            }
        });
    }

    @Override public int getItemCount() {
        // RecyclerView can call this many times, and each call sets the visibility again;
        // Helper.summary_recycler_view and summary_no_attender_tv must already be set, or this
        // throws NullPointerException.
        if(attenders.isEmpty()) {
            Helper.summary_recycler_view.setVisibility(View.GONE);
            Helper.summary_no_attender_tv.setVisibility(View.VISIBLE);
        } else {
            Helper.summary_recycler_view.setVisibility(View.VISIBLE);
            Helper.summary_no_attender_tv.setVisibility(View.GONE);
        }
        return attenders.size();
    }

}
