/*
 * Shows a user's items as image cards and, for each one, fetches the event record that matches its
 * eventKey. The key chooses among five ItemAPI calls, and any other key sends no request. Tapping
 * a card opens the item through World_Adapter.openInSummaryMode. A long press offers a Delete
 * dialog that calls ItemAPI.delete. When the server answers 0, the item is removed from the shared
 * list and Helper.show_other_profile_recyclerview_adapter is refreshed.
 */
package com.gallerex.touch.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gallerex.touch.Entity.CinemaEvent;
import com.gallerex.touch.Entity.ConcertEvent;
import com.gallerex.touch.Entity.ConferenceEvent;
import com.gallerex.touch.Entity.Item;
import com.gallerex.touch.Entity.RestaurantEvent;
import com.gallerex.touch.Entity.TripEvent;
import com.gallerex.touch.Interfaces.ItemAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.Setting;
import com.squareup.picasso.Picasso;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Show_Profile_Information_Adapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * The caller's list is held by reference; a delete removes entries from this same list, so the
     * caller sees the change.
     */
    private List<Item> items;

    /**
     * Only holds the inflated root view; the image and card are looked up through itemView on each
     * bind.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        private View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
        }

    }

    public Show_Profile_Information_Adapter(Context context, List<Item> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated without attaching it, leaving that to RecyclerView.
        return new Show_Profile_Information_Adapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.show_profile_information_item, parent, false));
    }

    /**
     * Sets the image, starts the event lookup chosen by the key, and then attaches the tap and
     * long-press handlers; none of these wait for the network reply.
     */
    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ImageView show_profile_information_item_image = holder.itemView.findViewById(R.id.show_profile_information_item_image);
        CardView show_profile_information_item_card = holder.itemView.findViewById(R.id.show_profile_information_item_card);

        // The item's image name is appended to the fixed event-image path and scaled to 250 by 250
        // by Picasso.
        Picasso.get().load("http://app.example/Touch/Event_Images/" + items.get(position).getImage()).resize(250, 250).into(show_profile_information_item_image);

        // Keys are matched exactly and are case-sensitive, so "Cinema" matches no branch and sends
        // no request.
        if (items.get(position).getEventKey().equals("cinema")) {

            // The item's event identifier is sent as a text/plain body to the endpoint for that
            // event type.
            RequestBody eventIDBody = RequestBody.create(MediaType.parse("text/plain"), items.get(position).getEvent());

            ServiceGenerator.createService(ItemAPI.class).cinema_getEvent(Setting.getDeviceToken(context), eventIDBody).enqueue(new Callback<CinemaEvent>() {
                @Override
                public void onResponse(@NonNull Call<CinemaEvent> call, @NonNull Response<CinemaEvent> response) {
                    if (response.isSuccessful() && response.body() != null) {

                        CinemaEvent cinemaEvent = response.body();

                        // Expects startDate to hold a date and a time separated by a single space;
                        // a value of the form "D T" gives "D" and "T", and a value with no space
                        // makes index 1 throw ArrayIndexOutOfBoundsException.
                        String date = cinemaEvent.getStartDate().split(" ")[0];
                        String time = cinemaEvent.getStartDate().split(" ")[1];

                    } else {
                        MainActivity.log("Error while parse get item type in profile items");
                    }
                }

                @Override
                public void onFailure(@NonNull Call<CinemaEvent> call, @NonNull Throwable t) {
                    MainActivity.log("Error while get item type in profile items");
                }
            });
        }
        else if (items.get(position).getEventKey().equals("restaurant")) {

            RequestBody eventIDBody = RequestBody.create(MediaType.parse("text/plain"), items.get(position).getEvent());

            ServiceGenerator.createService(ItemAPI.class).restaurant_getEvent(Setting.getDeviceToken(context), eventIDBody).enqueue(new Callback<RestaurantEvent>() {
                @Override
                public void onResponse(@NonNull Call<RestaurantEvent> call, @NonNull Response<RestaurantEvent> response) {
                    if (response.isSuccessful() && response.body() != null) {

                        RestaurantEvent restaurantEvent = response.body();

                        // Same space-based split of startDate as in the cinema branch.
                        String date = restaurantEvent.getStartDate().split(" ")[0];
                        String time = restaurantEvent.getStartDate().split(" ")[1];

                    } else {
                        MainActivity.log("Error while parse get item type in profile items");
                    }
                }

                @Override
                public void onFailure(@NonNull Call<RestaurantEvent> call, @NonNull Throwable t) {
                    MainActivity.log("Error while get item type in profile items");
                }
            });
        }
        else if (items.get(position).getEventKey().equals("conference")) {

            RequestBody eventIDBody = RequestBody.create(MediaType.parse("text/plain"), items.get(position).getEvent());

            ServiceGenerator.createService(ItemAPI.class).conference_getEvent(Setting.getDeviceToken(context), eventIDBody).enqueue(new Callback<ConferenceEvent>() {
                @Override
                public void onResponse(@NonNull Call<ConferenceEvent> call, @NonNull Response<ConferenceEvent> response) {
                    if (response.isSuccessful() && response.body() != null) {

                        ConferenceEvent conferenceEvent = response.body();

                        // Same space-based split of startDate as in the cinema branch.
                        String date = conferenceEvent.getStartDate().split(" ")[0];
                        String time = conferenceEvent.getStartDate().split(" ")[1];

                    } else {
                        MainActivity.log("Error while parse get item type in profile items");
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ConferenceEvent> call, @NonNull Throwable t) {
                    MainActivity.log("Error while get item type in profile items");
                }
            });
        }
        else if (items.get(position).getEventKey().equals("concert")) {

            RequestBody eventIDBody = RequestBody.create(MediaType.parse("text/plain"), items.get(position).getEvent());

            ServiceGenerator.createService(ItemAPI.class).concert_getEvent(Setting.getDeviceToken(context), eventIDBody).enqueue(new Callback<ConcertEvent>() {
                @Override
                public void onResponse(@NonNull Call<ConcertEvent> call, @NonNull Response<ConcertEvent> response) {
                    if (response.isSuccessful() && response.body() != null) {

                        ConcertEvent concertEvent = response.body();

                        // Same space-based split of startDate as in the cinema branch.
                        String date = concertEvent.getStartDate().split(" ")[0];
                        String time = concertEvent.getStartDate().split(" ")[1];

                    } else {
                        MainActivity.log("Error while parse get item type in profile items");
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ConcertEvent> call, @NonNull Throwable t) {
                    MainActivity.log("Error while get item type in profile items");
                }
            });
        }
        else if (items.get(position).getEventKey().equals("trip")) {

            RequestBody eventIDBody = RequestBody.create(MediaType.parse("text/plain"), items.get(position).getEvent());

            ServiceGenerator.createService(ItemAPI.class).trip_getEvent(Setting.getDeviceToken(context), eventIDBody).enqueue(new Callback<TripEvent>() {
                @Override
                public void onResponse(@NonNull Call<TripEvent> call, @NonNull Response<TripEvent> response) {
                    if (response.isSuccessful() && response.body() != null) {

                        TripEvent tripEvent = response.body();

                        // Same space-based split of startDate as in the cinema branch.
                        String date = tripEvent.getStartDate().split(" ")[0];
                        String time = tripEvent.getStartDate().split(" ")[1];

                    } else {
                        MainActivity.log("Error while parse get item type in profile items");
                    }
                }

                @Override
                public void onFailure(@NonNull Call<TripEvent> call, @NonNull Throwable t) {
                    MainActivity.log("Error while get item type in profile items");
                }
            });
        }

        // Passes the row view and the Item at its bind-time position to the shared summary opener
        // in World_Adapter.
        show_profile_information_item_card.setOnClickListener(v -> World_Adapter.openInSummaryMode(holder.itemView, items.get(position)));

        show_profile_information_item_card.setOnLongClickListener(v -> {

            // The dialog has one entry, so the click listener below acts without checking which.
            String[] options = {"Delete"};

            AlertDialog.Builder build = new AlertDialog.Builder(v.getContext());
            build.setCancelable(true);

            build.setItems(options, (dialog, which) -> {
                // Deletes by the item's ID, using the string form of the device token rather than
                // the one used for the lookups.
                ServiceGenerator.createService(ItemAPI.class).delete(Setting.getDeviceToken_str(context), items.get(position).getID()).enqueue(new Callback<Integer>() {
                    @Override public void onResponse(@NonNull Call<Integer> call, @NonNull Response<Integer> response) {
                        // Only the body is checked; any non-null integer reply is handled by the
                        // switch, whatever the HTTP status.
                        if(response.body() !=  null) {
                            switch (response.body()) {
                                case 0:
                                    // Removes by int index using the position captured at bind
                                    // time, and then refreshes the adapter stored in Helper rather
                                    // than this instance.
                                    items.remove(position);
                                    Helper.show_other_profile_recyclerview_adapter.notifyDataSetChanged();
                                    break;
                                case 1:
                                    // A reply of 1 shows the localized generic error toast; other
                                    // codes do nothing.
                                    MainActivity.toast(holder.itemView.getContext(), v.getContext().getString(R.string.an_error_occurred));
                                    break;
                            }
                        }
                        else {
                            MainActivity.log("Error while parse delete item");
                        }
                    }

                    @Override public void onFailure(@NonNull Call<Integer> call, @NonNull Throwable t) {
                        MainActivity.log("Error while delete item");
                    }
                });

                // The dialog closes as soon as the request is queued, before the server replies.
                dialog.dismiss();
            });

            build.create().show();

            // Returning true consumes the long press, so the ordinary click handler does not also
            // fire.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
