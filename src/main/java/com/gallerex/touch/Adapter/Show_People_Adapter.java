/*
 * Shows a list of User records as cards with a name, a picture and a follow-state button, and
 * opens a profile when a card is tapped. Each bind sends a UserAPI.get for the listed user. The
 * button is hidden on the signed-in user's own row and reads "Unfollow" when the signed-in
 * username is among that user's followers. Otherwise a second get of the signed-in profile chooses
 * between "Requested" and "Follow". Unfollow sends two updates: the listed user's followers list,
 * then the signed-in user's followings list. Follow appends to the signed-in user's
 * followings_queue and sends a follow-request notification once the server answers 0.
 */
package com.gallerex.touch.Adapter;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.gallerex.touch.Entity.User;
import com.gallerex.touch.Fragment.ProfileFragment;
import com.gallerex.touch.Interfaces.UserAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Enums;
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.Setting;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Show_People_Adapter extends RecyclerView.Adapter {

    /**
     * Used in the network callbacks for the device token and for settings lookups, instead of a
     * view's context.
     */
    private Context context;
    /**
     * The caller's list reference is kept as given; rows are read from it by adapter position, and
     * its size is the item count.
     */
    private List<User> list;
    @IdRes private int card_clicked_fragment_host;

    /**
     * Only holds the inflated root; onBindViewHolder finds the child views through itemView again
     * on every bind.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        private View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
        }

    }

    public Show_People_Adapter(Context context, List<User> list, @IdRes int card_clicked_fragment_host) {
        this.context = context;
        this.list = list;
        this.card_clicked_fragment_host = card_clicked_fragment_host;
    }

    @NonNull
    @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        return new Show_People_Adapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.people_layout_item, parent, false));
    }

    /**
     * Binds the name and picture right away, sets up the card tap, and then resolves the button
     * state through one or two chained asynchronous profile requests.
     */
    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        TextView people_nameTV = holder.itemView.findViewById(R.id.people_item_name);
        CircleImageView people_image = holder.itemView.findViewById(R.id.people_item_image);
        Button people_item_button = holder.itemView.findViewById(R.id.people_item_button);
        CardView people_item_card = holder.itemView.findViewById(R.id.people_item_card);

        people_nameTV.setText(list.get(position).getName());
        // The stored picture name is appended to the fixed user-image path, and Picasso scales the
        // image to 250 by 250 before placing it in the circle view.
        Picasso.get().load("http://app.example/Touch/User_Images/" + list.get(position).getPicture()).resize(250, 250).into(people_image);

        // A tap does not build the profile screen directly; it leaves a deferred action in Helper
        // and starts MainActivity.
        people_item_card.setOnClickListener(view -> {
            // The lambda is only stored here, not run; when invoked, it creates a ProfileFragment
            // with the row's username under key "ID" and puts it in
            // Helper.mainactivity_start_fragment.
            Helper.mainactivity_start_todo = () -> {
                Fragment profileFragmentObj = new ProfileFragment();
                Bundle bundle = new Bundle();
                // Reads the list at the position captured at bind time, not at the holder's
                // current position.
                bundle.putString("ID" , list.get(position).getUsername());
                profileFragmentObj.setArguments(bundle);

                Helper.mainactivity_start_fragment = profileFragmentObj;
            };

            holder.itemView.getContext().startActivity(new Intent(holder.itemView.getContext(), MainActivity.class));
        });

        // A one-element array, so the nested lambdas and callbacks can assign it while the local
        // variable stays effectively final.
        final boolean[] isFollow = new boolean[1];

        // Signed-in username from the stored settings table, with "test" returned when no value is
        // saved.
        String phone_id = Setting.loadSetting(holder.itemView.getContext(), "user_information_table", "username", "test");


        // The listed user's username is sent as a text/plain body to look up that user's current
        // followers.
        RequestBody userIDBody = RequestBody.create(MediaType.parse("text/plain"), list.get(position).getUsername());

        ServiceGenerator.createService(UserAPI.class).get(Setting.getDeviceToken(context) ,userIDBody).enqueue(new Callback<User>() {
            @Override
            public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                // The holder may have been recycled for another row before the reply arrives; a
                // mismatch drops the reply so it cannot overwrite that row's button.
                if (holder.getAdapterPosition() != position) return;
                if(response.isSuccessful() && response.body() != null) {

                    final User user = response.body();

                    // A missing followers list is replaced by an empty one so the contains and
                    // remove calls below work; a new user with no followers then falls through to
                    // the follow path.
                    if (user.getFollowers() == null) {
                        user.setFollowers(new LinkedList<>());
                    }

                    // Comparing the row's username with the signed-in one hides the button on the
                    // user's own entry.
                    if (list.get(position).getUsername().equals(phone_id)) {
                        people_item_button.setVisibility(View.GONE);
                    } else {
                        people_item_button.setVisibility(View.VISIBLE);


                        // Follow state comes from the followers snapshot fetched during this bind
                        // and is not refreshed until the row is bound again.
                        if (user.getFollowers().contains(phone_id)) {
                            people_item_button.setText("Unfollow");

                            people_item_button.setOnClickListener(v -> {

                                // Checked again against the same in-memory user object, so after
                                // one unfollow a second tap finds the name gone and only logs.
                                if (user.getFollowers().contains(phone_id)) {
                                    // Removes the first matching String by value, since phone_id
                                    // is an object argument rather than an index.
                                    user.getFollowers().remove(phone_id);

                                    Map<String, String> jsonParams = new HashMap<>();
                                    jsonParams.put("username", user.getUsername());
                                    // The full followers list is sent as a JSON array string; HTML
                                    // escaping is off, so characters such as < > & = keep their
                                    // literal form.
                                    jsonParams.put("followers", (new GsonBuilder()).disableHtmlEscaping().create().toJson(user.getFollowers()));
                                    jsonParams.put("Token" , Setting.getDeviceToken_str(context));

                                    // Only a reply of 1 is logged here; 0 and any other code are
                                    // ignored, and the button text is changed later by the
                                    // followings update.
                                    ServiceGenerator.createService(UserAPI.class).update(jsonParams).enqueue(new Callback<Integer>() {
                                        @Override
                                        public void onResponse(@NonNull Call<Integer> call, @NonNull Response<Integer> response) {
                                            if(response.isSuccessful() && response.body() != null) {
                                                switch (response.body()) {
                                                    case 1:
                                                        MainActivity.log("Can not be updated-1 !");
                                                        break;
                                                }
                                            }
                                            else {
                                                MainActivity.log("Error while parse update in shoe people");
                                            }
                                        }

                                        @Override
                                        public void onFailure(@NonNull Call<Integer> call, @NonNull Throwable t) {
                                            MainActivity.log("Error while update in shoe people");
                                        }
                                    });



                                    // Shadows the outer body; this one carries the signed-in
                                    // username so the signed-in profile can be fetched fresh.
                                    RequestBody userIDBody = RequestBody.create(MediaType.parse("text/plain"), phone_id);

                                    // The signed-in profile is re-read from the server at click
                                    // time so its followings list is current before it is edited.
                                    ServiceGenerator.createService(UserAPI.class).get(Setting.getDeviceToken(context), userIDBody).enqueue(new Callback<User>() {
                                        @Override
                                        public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                                            if (response.isSuccessful() && response.body() != null) {

                                                User myProfile = response.body();

                                                if (myProfile.getFollowings() == null) {
                                                    myProfile.setFollowings(new LinkedList<>());
                                                }

                                                HashMap<String, String> jsonParams = new HashMap<>();
                                                jsonParams.put("username", phone_id);

                                                // The followings update is sent only when the listed
                                                // username is really in the signed-in user's
                                                // followings; otherwise nothing is written and an
                                                // error is logged.
                                                if(myProfile.getFollowings().contains(user.getUsername())) {

                                                    myProfile.getFollowings().remove(user.getUsername());

                                                    jsonParams.put("followings", (new GsonBuilder()).disableHtmlEscaping().create().toJson(myProfile.getFollowings()));
                                                    jsonParams.put("Token" , Setting.getDeviceToken_str(context));

                                                    ServiceGenerator.createService(UserAPI.class).update(jsonParams).enqueue(new Callback<Integer>() {
                                                        @Override
                                                        public void onResponse(@NonNull Call<Integer> call, @NonNull Response<Integer> response) {
                                                            if(response.isSuccessful() && response.body() != null) {
                                                                switch (response.body()) {
                                                                    case 0:
                                                                        // The button changes to "Follow" only after the
                                                                        // server confirms the followings update with 0.
                                                                        people_item_button.setText("Follow");
                                                                        // Rebinds every row of the adapter stored in Helper,
                                                                        // so each row's state is fetched again from the
                                                                        // server.
                                                                        Helper.showPeopleRecyclerView_adapter.notifyDataSetChanged();
                                                                        break;
                                                                    case 1:
                                                                        MainActivity.log("Can not be updated-2 !");
                                                                        break;
                                                                }
                                                            }
                                                            else {
                                                                MainActivity.log("Error while parse update in shoe people");
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(@NonNull Call<Integer> call, @NonNull Throwable t) {
                                                            MainActivity.log("Error while update in shoe people");
                                                        }
                                                    });
                                                }
                                                else {
                                                    MainActivity.log("Error occured2z !");
                                                }
                                            }
                                            else {
                                                MainActivity.log("Error while parse get my profile");
                                            }
                                        }

                                        @Override
                                        public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                                            MainActivity.log("Error while get my profile");
                                        }
                                    });

                                } else {
                                    MainActivity.log("Error occured2 !");
                                }
                            });

                        } else {

                            // Fetch own profile to see whether a follow request is already pending
                            ServiceGenerator.createService(UserAPI.class).get(Setting.getDeviceToken(context), RequestBody.create(MediaType.parse("text/plain"),
                                    Setting.loadSetting(context, "user_information_table", "username", "test"))).enqueue(new Callback<User>() {
                                @Override
                                public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                                    // Same stale-row check as the first reply, because this second
                                    // lookup can also arrive after the holder has been reused.
                                    if (holder.getAdapterPosition() != position) return;
                                    if(response.isSuccessful() && response.body() != null) {

                                        // A pending request is shown when the listed username is
                                        // in the signed-in user's followings_queue; a null queue
                                        // counts as no request.
                                        if(response.body().getFollowings_queue() != null && response.body().getFollowings_queue().contains(list.get(position).getUsername())) {
                                            people_item_button.setText("Requested");
                                            // Disables clicks so a pending request cannot be sent
                                            // twice from this row.
                                            people_item_button.setClickable(false);
                                        } else {

                                            people_item_button.setText("Follow");

                                            people_item_button.setOnClickListener(v -> {

                                                // Each tap fetches the signed-in profile again, so
                                                // the queue check below uses server state rather
                                                // than the bind-time snapshot.
                                                ServiceGenerator.createService(UserAPI.class).get(Setting.getDeviceToken(context), RequestBody.create(MediaType.parse("text/plain"), phone_id)).enqueue(new Callback<User>() {
                                                    @Override
                                                    public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {

                                                        if(response.isSuccessful() && response.body() != null) {

                                                            User myProfile = response.body();

                                                            if (myProfile.getFollowings() == null) {
                                                                myProfile.setFollowings(new LinkedList<>());
                                                            }

                                                            // A missing queue becomes an empty list, so the
                                                            // contains and add calls below cannot hit null.
                                                            if (myProfile.getFollowings_queue() == null) {
                                                                myProfile.setFollowings_queue(new LinkedList<>());
                                                            }

                                                            // Already queued means true, and no update is sent;
                                                            // this stops a repeated tap from adding a duplicate
                                                            // entry.
                                                            if (myProfile.getFollowings_queue().contains(user.getUsername())) {
                                                                isFollow[0] = true;
                                                            } else {
                                                                isFollow[0] = false;
                                                            }


                                                            if (!isFollow[0]) {

                                                                HashMap<String, String> jsonParams = new HashMap<>();
                                                                jsonParams.put("username", phone_id);
                                                                // The name is appended locally and the whole queue
                                                                // is then serialized, so the server receives the
                                                                // full updated list, not a single addition.
                                                                myProfile.getFollowings_queue().add(user.getUsername());

                                                                jsonParams.put("followings_queue", (new GsonBuilder()).disableHtmlEscaping().create().toJson(myProfile.getFollowings_queue()));
                                                                jsonParams.put("Token", Setting.getDeviceToken_str(context));

                                                                ServiceGenerator.createService(UserAPI.class).update(jsonParams).enqueue(new Callback<Integer>() {
                                                                    @Override
                                                                    public void onResponse(@NonNull Call<Integer> call, @NonNull Response<Integer> response) {
                                                                        if (response.isSuccessful() && response.body() != null) {
                                                                            switch (response.body()) {
                                                                                case 0:
                                                                                    people_item_button.setText("Requested");
                                                                                    // The follow-request notification is sent only after
                                                                                    // the server accepts the queue update with 0, from
                                                                                    // the signed-in username to the listed one.
                                                                                    Setting.sendNotification(context, Enums.NotificationSendType.FOLLOW_REQUEST, myProfile.getUsername(), user.getUsername(), null);
                                                                                    break;
                                                                                case 1:
                                                                                    MainActivity.log("Can not be updated-2 !");
                                                                                    break;
                                                                            }
                                                                        } else {
                                                                            MainActivity.log("Error while parse update in shoe people");
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onFailure(@NonNull Call<Integer> call, @NonNull Throwable t) {
                                                                        MainActivity.log("Error while update in shoe people");
                                                                    }
                                                                });
                                                            }
                                                        }
                                                        else {
                                                            MainActivity.log("Error while parse get my profile");
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                                                        MainActivity.log("Error while get my profile");
                                                    }
                                                });
                                            });
                                        }
                                    }
                                    else {
                                        MainActivity.log("Error while parse get profile status for list people");
                                    }
                                }

                                @Override
                                public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                                    MainActivity.log("Error while get profile status for list people");
                                }
                            });
                        }
                    }
                }
                else {
                    MainActivity.log("Error while parse get self user in show people");
                }
            }
            @Override
            public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                MainActivity.log("Error while get self user in show people");
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts every user in the list, including the signed-in user's own row, whose button is
        // hidden.
        return list.size();
    }
}
