/*
 * Shows imported contacts as rows with a picture, a name and a button whose label reflects whether
 * the signed-in user, read from settings as phone_id, follows that contact. A press first fetches
 * the contact's current profile from the server. If phone_id is among the contact's followers, the
 * code removes it there and removes the contact from the user's own followings, each through its
 * own update call. Otherwise it toggles the contact in the user's followings_queue: it either adds
 * the contact and sends a follow-request notification, or removes it. Every request is
 * asynchronous, and the label changes only after an update answers 0.
 */
package com.gallerex.touch.Adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.gallerex.touch.Entity.User;
import com.gallerex.touch.Interfaces.UserAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Enums;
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

public class ImportContactListAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Rows in display order. Each User supplies the picture file name, display name, username and
     * followers list used below.
     */
    private List<User> list;

    public ImportContactListAdapter(Context context, List<User> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.contact_import_item , parent ,false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CircleImageView circleImageView = holder.itemView.findViewById(R.id.import_contact_item_image);
        TextView textView = holder.itemView.findViewById(R.id.import_contact_item_name_tv);
        final Button button = holder.itemView.findViewById(R.id.import_contact_item_btn);

        // The signed-in user's id, with a fixed fallback when the setting is missing. It is used
        // to choose the label and as the username in the user's own profile requests.
        String phone_id = Setting.loadSetting(holder.itemView.getContext(), "user_information_table", "username", "test");

        // The picture file name from the User is appended to the image path, and the image is
        // resized to 350 by 350 pixels before it fills the circular view.
        Picasso.get().load("http://images.example/Touch/User_Images/"+list.get(position).getPicture()).resize(350,350).into(circleImageView);
        textView.setText(list.get(position).getName());
        // A null followers list counts as not followed, so the label starts as Follow. The label
        // comes from the list copy, which may be older than the profile fetched on press.
        button.setText(list.get(position).getFollowers() != null && list.get(position).getFollowers().contains(phone_id) ? "Unfollow" : "Follow");
        // The listener captures position, button and holder at bind time. A recycled row gets a
        // new listener on its next bind, which replaces this one.
        button.setOnClickListener((v) -> {
            // The contact's profile is fetched again by username, so the toggle decision uses the
            // server's current followers rather than the list's copy.
            Call<User> call = ServiceGenerator.createService(UserAPI.class).get(Setting.getDeviceToken(holder.itemView.getContext()), RequestBody.create(MediaType.parse("text/plain"),list.get(position).getUsername()));
            call.enqueue(new Callback<User>() {
                @Override
                public void onResponse(Call<User> call, Response<User> response) {
                    // A failed status or an empty body falls through to the log line and leaves
                    // the button unchanged.
                    if(response.isSuccessful() && response.body() != null)
                    {
                        User user = response.body();
                        // Missing lists are replaced with empty ones, so the contains, remove and
                        // add calls below never meet null.
                        if (user.getFollowers() == null)
                            user.setFollowers(new LinkedList<>());
                        if (user.getFollowings() == null)
                            user.setFollowings(new LinkedList<>());
                        if (user.getFollowings_queue() == null)
                            user.setFollowings_queue(new LinkedList<>());

                        // Only membership in followers leads to an unfollow. Otherwise the press
                        // toggles a pending request instead of following directly.
                        if(user.getFollowers().contains(phone_id))
                        {
                            user.getFollowers().remove(phone_id);
                            Map<String,String>  map = new HashMap<>();
                            map.put("username", user.getUsername());
                            // The server receives the whole remaining followers list as a JSON
                            // array string, not a single removal. For example, followers [a,
                            // phone_id, b] is sent as the JSON text of [a, b].
                            map.put("followers", new GsonBuilder().disableHtmlEscaping().create().toJson(user.getFollowers()));
                            map.put("Token", Setting.getDeviceToken_str(holder.itemView.getContext()));

                            // This update and the fetch of the user's own profile below are both
                            // started without waiting for each other, so they may finish in either
                            // order.
                            ServiceGenerator.createService(UserAPI.class).update(map).enqueue(new Callback<Integer>() {
                                @Override
                                public void onResponse(Call<Integer> call, Response<Integer> response) {
                                    if (response.isSuccessful() && response.body() != null) {
                                        // Only an answer of 1 is acted on here, by logging. An
                                        // answer of 0 or any other value does nothing, and the
                                        // label is not touched by this call.
                                        switch (response.body()) {
                                            case 1: {
                                                MainActivity.log("Can not be updated-1 !");
                                                break;
                                            }

                                        }
                                    } else {
                                        MainActivity.log("Error while parse update in shoe people");
                                    }
                                }

                                @Override
                                public void onFailure(Call<Integer> call, Throwable t) {
                                    MainActivity.log("Error while update in shoe people");
                                }
                            });

                            RequestBody phone_id_request_body = RequestBody.create(MediaType.parse("text/plain"), phone_id);
                            // The user's own profile is fetched so the contact can be removed from
                            // its followings, the other side of the unfollow.
                            ServiceGenerator.createService(UserAPI.class).get(Setting.getDeviceToken(holder.itemView.getContext()),phone_id_request_body).enqueue(new Callback<User>() {
                                @Override
                                public void onResponse(Call<User> call, Response<User> response) {
                                    if(response.isSuccessful() && response.body()!=null)
                                    {
                                        User my_profile = response.body();
                                        if(my_profile.getFollowings() == null)
                                            my_profile.setFollowings(new LinkedList<>());

                                        HashMap<String,String> map = new HashMap<>();
                                        map.put("username", phone_id);
                                        // When the contact is not in the user's followings, no
                                        // update is sent and only a log line is written, so the
                                        // label stays as it was.
                                        if(my_profile.getFollowings().contains(user.getUsername())) {
                                            my_profile.getFollowings().remove(user.getUsername());
                                            map.put("followings", new GsonBuilder().disableHtmlEscaping().create().toJson(my_profile.getFollowings()));
                                            map.put("Token", Setting.getDeviceToken_str(holder.itemView.getContext()));

                                            ServiceGenerator.createService(UserAPI.class).update(map).enqueue(new Callback<Integer>() {
                                                @Override
                                                public void onResponse(Call<Integer> call, Response<Integer> response) {
                                                    if (response.isSuccessful() && response.body() != null) {
                                                        // An answer of 0 means the update succeeded and sets
                                                        // the label to Follow. An answer of 1 is logged, and
                                                        // any other value is ignored.
                                                        switch (response.body()) {
                                                            case 0: {
                                                                button.setText("Follow");
                                                                break;
                                                            }

                                                            case 1: {
                                                                MainActivity.log("Can not be updated-2 !");
                                                                break;
                                                            }

                                                        }
                                                    } else {
                                                        MainActivity.log("Error while parse update in shoe people");
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<Integer> call, Throwable t) {
                                                    MainActivity.log("Error while update in shoe people");
                                                }
                                            });
                                        }
                                        else
                                            MainActivity.log("Error occured2z !");
                                    }
                                    else
                                        MainActivity.log("Error while parse get my profile");
                                }

                                @Override
                                public void onFailure(Call<User> call, Throwable t) {
                                    MainActivity.log("Error while get my profile");
                                }
                            });
                        }
                        else {
                            // In the request branch, the user's own profile is fetched because
                            // pending follow requests are stored in the requester's
                            // followings_queue.
                            RequestBody phone_id_request_body = RequestBody.create(MediaType.parse("text/plain"), phone_id);
                            ServiceGenerator.createService(UserAPI.class).get(Setting.getDeviceToken(holder.itemView.getContext()),phone_id_request_body).enqueue(new Callback<User>() {
                                @Override
                                public void onResponse(Call<User> call, Response<User> response) {
                                    if(response.isSuccessful() && response.body()!=null)
                                    {
                                        User my_profile = response.body();
                                        if(my_profile.getFollowings() == null)
                                            my_profile.setFollowings(new LinkedList<>());
                                        if(my_profile.getFollowings_queue() == null)
                                            my_profile.setFollowings_queue(new LinkedList<>());

                                        // The queue works as a toggle. If the contact is absent, a
                                        // request is sent; if present, the request is withdrawn.
                                        if(!my_profile.getFollowings_queue().contains(user.getUsername())) {
                                            HashMap<String,String> map = new HashMap<>();
                                            map.put("username", phone_id);
                                            my_profile.getFollowings_queue().add(user.getUsername());
                                            Log.d("XXXXXX", new GsonBuilder().disableHtmlEscaping().create().toJson(my_profile.getFollowings_queue()));
                                            // HTML escaping is disabled, so characters such as <,
                                            // > or = in usernames stay literal in the JSON text
                                            // instead of becoming unicode escapes.
                                            map.put("followings_queue", new GsonBuilder().disableHtmlEscaping().create().toJson(my_profile.getFollowings_queue()));
                                            map.put("Token", Setting.getDeviceToken_str(holder.itemView.getContext()));

                                            ServiceGenerator.createService(UserAPI.class).update(map).enqueue(new Callback<Integer>() {
                                                @Override
                                                public void onResponse(Call<Integer> call, Response<Integer> response) {
                                                    if (response.isSuccessful() && response.body() != null) {
                                                        switch (response.body()) {
                                                            // Only after the server answers 0 does the label
                                                            // become Requested and a FOLLOW_REQUEST notification
                                                            // go from my_profile to the contact. The last
                                                            // argument is passed as null.
                                                            case 0: {
                                                                button.setText("Requested");
                                                                Setting.sendNotification(holder.itemView.getContext(),
                                                                        Enums.NotificationSendType.FOLLOW_REQUEST,
                                                                        my_profile.getUsername(),
                                                                        user.getUsername(),
                                                                        null);
                                                                break;
                                                            }

                                                            case 1: {
                                                                MainActivity.log("Can not be updated-2 !");
                                                                break;
                                                            }

                                                        }
                                                    } else {
                                                        MainActivity.log("Error while parse update in shoe people");
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<Integer> call, Throwable t) {
                                                    MainActivity.log("Error while update in shoe people");
                                                }
                                            });
                                        }
                                        else {
                                            HashMap<String,String> map = new HashMap<>();
                                            map.put("username", phone_id);
                                            // The contact is removed from the queue to withdraw
                                            // the pending request. No notification is sent for a
                                            // withdrawal.
                                            my_profile.getFollowings_queue().remove(user.getUsername());
                                            Log.d("XXXXXX1", new GsonBuilder().disableHtmlEscaping().create().toJson(my_profile.getFollowings_queue()));
                                            map.put("followings_queue", new GsonBuilder().disableHtmlEscaping().create().toJson(my_profile.getFollowings_queue()));
                                            map.put("Token", Setting.getDeviceToken_str(holder.itemView.getContext()));

                                            ServiceGenerator.createService(UserAPI.class).update(map).enqueue(new Callback<Integer>() {
                                                @Override
                                                public void onResponse(Call<Integer> call, Response<Integer> response) {
                                                    if (response.isSuccessful() && response.body() != null) {
                                                        switch (response.body()) {
                                                            case 0: {
                                                                // An answer of 0 resets the label to Follow, the
                                                                // state before any request was made.
                                                                button.setText("Follow");
                                                                break;
                                                            }

                                                            case 1: {
                                                                MainActivity.log("Can not be updated-2 !");
                                                                break;
                                                            }

                                                        }
                                                    } else {
                                                        MainActivity.log("Error while parse update in shoe people");
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<Integer> call, Throwable t) {
                                                    MainActivity.log("Error while update in shoe people");
                                                }
                                            });
                                        }
                                    }
                                    else
                                        MainActivity.log("Error while parse get my profile");
                                }

                                @Override
                                public void onFailure(Call<User> call, Throwable t) {
                                    MainActivity.log("Error while get my profile");
                                }
                            });
                        }
                    }
                    else
                        MainActivity.log("Error while parse get user profile in info");
                }

                // If the first fetch fails on the network, the failure is only logged and the
                // label is kept, so the press can simply be repeated.
                @Override
                public void onFailure(Call<User> call, Throwable t) {
                    MainActivity.log("Error while get user profile in info");
                }
            });
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Static, so it keeps no link to the adapter. It holds only the row view, and binding looks up
     * its widgets through itemView.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        private View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
        }
    }
}
