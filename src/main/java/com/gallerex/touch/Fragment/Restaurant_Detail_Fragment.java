/*
 * Shows the details of one restaurant item, chosen by the "ID" argument, by chaining two network
 * calls and an image load. findViews puts the inflated widgets into static Helper fields, and
 * initialize and every callback then read them from there. initialize fetches the item first,
 * because the item supplies the event id and the image name. Only then does it fetch the
 * restaurant event and start Picasso, and these two run side by side and fill separate widgets.
 * manageListeners makes the attenders row open AttendersListActivity for the same ID.
 */
package com.gallerex.touch.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallerex.touch.Activity.AttendersListActivity;
import com.gallerex.touch.Entity.Item;
import com.gallerex.touch.Entity.RestaurantEvent;
import com.gallerex.touch.Interfaces.ItemAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.Setting;
import com.squareup.picasso.Picasso;

import java.util.LinkedList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Restaurant_Detail_Fragment extends Fragment {

    /**
     * Static, so every instance shares it: it holds the ID of whichever instance ran initialize
     * last, and the attenders click sends that value.
     */
    private static int ID;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_restaurant__detail_, container, false);
        // findViews must run first: initialize and manageListeners use the Helper fields it fills
        // and would hit null widgets otherwise.
        findViews(view);
        initialize(view);
        manageListeners(view);
        return view;
    }

    private void findViews(@NonNull View view) {
        // These are shared static fields, so the callbacks below update whichever view last ran
        // findViews, not always the view that started the request.
        Helper.detail_restaurantRangeTV = view.findViewById(R.id.detail_restaurant_item_attenders);
        Helper.detail_restaurantRangeTV_row = view.findViewById(R.id.detail_restaurant_item_attenders_row);
        Helper.detail_restaurantAccessTypeTV = view.findViewById(R.id.detail_restaurant_item_accesstype);
        Helper.detail_restaurantDateTextView = view.findViewById(R.id.detail_restaurant_item_choose_date);
        Helper.detail_restaurantLocationTV = view.findViewById(R.id.detail_restaurant_item_location);
        Helper.detail_restaurantDescriptionTV = view.findViewById(R.id.detail_restaurant_item_description);
        Helper.detail_restaurantTitleTV = view.findViewById(R.id.detail_restaurant_item_title);
        Helper.detail_restaurantMealModeTV = view.findViewById(R.id.detail_restaurant_item_meal_type);
        Helper.detail_restaurantImage_imageview = view.findViewById(R.id.detail_restaurant_item_image);
        Helper.detail_restaurantContent = view.findViewById(R.id.detail_restaurant_item_linear);
        Helper.detail_restaurant_image_progressbar = view.findViewById(R.id.detail_restaurant_item_image_progressbar);
        Helper.detail_restaurant_detail_progressbar = view.findViewById(R.id.detail_restaurant_item_progress_bar);
        Helper.detail_restaurant_tags = view.findViewById(R.id.detail_restaurant_item_tags);
    }

    private void initialize(View view) {
        // Bundle.getInt returns 0 when "ID" is absent, so a missing argument requests item 0.
        ID = getArguments().getInt("ID");

        // Loading state: both spinners show and the content and image stay hidden until the
        // callbacks switch them.
        Helper.detail_restaurant_image_progressbar.setVisibility(View.VISIBLE);
        Helper.detail_restaurant_detail_progressbar.setVisibility(View.VISIBLE);

        Helper.detail_restaurantContent.setVisibility(View.GONE);
        Helper.detail_restaurantImage_imageview.setVisibility(View.GONE);

        // The id goes as a text/plain part, e.g. ID 42 is sent as the body "42".
        RequestBody item_id = RequestBody.create(MediaType.parse("text/plain"), ID + "");
        ItemAPI itemAPI = ServiceGenerator.createService(ItemAPI.class);
        Call<Item> callItem = itemAPI.get(Setting.getDeviceToken(view.getContext()), item_id);
        callItem.enqueue(new Callback<Item>() {
            @Override
            public void onResponse(@NonNull Call<Item> call, @NonNull Response<Item> response) {
                // The content is revealed whether or not the body parsed, so a bad reply shows
                // empty fields instead of a spinner that never stops.
                Helper.detail_restaurant_detail_progressbar.setVisibility(View.GONE);
                Helper.detail_restaurantContent.setVisibility(View.VISIBLE);
                if (response.isSuccessful() && response.body()!=null) {
                    Item item = response.body();
                    // The edit button shows only when the item's publisher equals the username
                    // stored in settings; loadSetting's fallback value is used when no username is
                    // saved.
                    if (!item.getPublisher().equals(Setting.loadSetting(view.getContext(),"user_information_table","username","test")))
                    {
                        Helper.show_full_item_edit_button.setVisibility(View.GONE);
                    }
                    else
                    {
                        Helper.show_full_item_edit_button.setVisibility(View.VISIBLE);
                    }
                    Helper.detail_restaurantAccessTypeTV.setText(item.getAccessType());
                    // A missing tag list becomes empty, so setTags gets a zero-length array
                    // instead of toArray failing on null.
                    if(item.getTags() == null) item.setTags(new LinkedList<>());
                    Helper.detail_restaurant_tags.setTags(item.getTags().toArray(new String[item.getTags().size()]));
                    // The event request needs the event id carried by the item, so it can only
                    // start inside this callback.
                    RequestBody event_id = RequestBody.create(MediaType.parse("text/plain"), item.getEvent());
                    ItemAPI itemAPI = ServiceGenerator.createService(ItemAPI.class);
                    Call<RestaurantEvent> callEvent = itemAPI.restaurant_getEvent(Setting.getDeviceToken(view.getContext()), event_id);
                    callEvent.enqueue(new Callback<RestaurantEvent>() {
                        @Override
                        public void onResponse(@NonNull Call<RestaurantEvent> call, @NonNull Response<RestaurantEvent> response) {
                            if (response.isSuccessful() && response.body()!=null) {
                                RestaurantEvent event = response.body();
                                // Null attenders count as zero, e.g. no attenders and a range of 8
                                // shows "0 / 8".
                                if(item.getAttenders() == null) item.setAttenders(new LinkedList<>());
                                // Shows attenders over capacity, e.g. 3 attenders and a range of
                                // 10 give "3 / 10".
                                Helper.detail_restaurantRangeTV.setText(item.getAttenders().size()+" / "+event.getRange());
                                Helper.detail_restaurantDateTextView.setText(Setting.getShownTime(event.getStartDate()));
                                Helper.detail_restaurantLocationTV.setText(event.getLocation());
                                Helper.detail_restaurantDescriptionTV.setText(event.getDescription());
                                Helper.detail_restaurantTitleTV.setText(event.getTitle());
                                Helper.detail_restaurantMealModeTV.setText(event.getMealMode());
                            } else MainActivity.log("Can not get event in detail restaurant parse");
                        }
                        @Override
                        public void onFailure(@NonNull Call<RestaurantEvent> call, Throwable t) {
                            MainActivity.log("Can not get event in detail restaurant");
                        }
                    });
                    // Runs at the same time as the event request; the picture is resized to 250 by
                    // 250 before it is shown, and its own spinner is hidden only in this callback.
                    Picasso.get()
                            .load("http://media.example/Touch/Event_Images/" + item.getImage())
                            .resize(250,250)
                            .into(Helper.detail_restaurantImage_imageview, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    Helper.detail_restaurant_image_progressbar.setVisibility(View.GONE);
                                    Helper.detail_restaurantImage_imageview.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    Helper.detail_restaurant_image_progressbar.setVisibility(View.GONE);
                                    Helper.detail_restaurantImage_imageview.setVisibility(View.VISIBLE);
                                    // On a failed download the image is still revealed, showing
                                    // the bundled drawable instead.
                                    Helper.detail_restaurantImage_imageview.setImageResource(R.drawable.touch);
                                    MainActivity.log("Error while get pic of detail restaurant");
                                }
                            });
                } else {
                    // The image view stays GONE here; only its spinner is removed, so no
                    // placeholder appears.
                    Helper.detail_restaurant_image_progressbar.setVisibility(View.GONE);
                    MainActivity.log("Error while get item parse info");
                }

            }
            @Override
            public void onFailure(@NonNull Call<Item> call, Throwable t) {
                // A transport failure clears both spinners and shows the empty content, and the
                // image view stays hidden.
                Helper.detail_restaurant_detail_progressbar.setVisibility(View.GONE);
                Helper.detail_restaurantContent.setVisibility(View.VISIBLE);
                Helper.detail_restaurant_image_progressbar.setVisibility(View.GONE);
                MainActivity.log("Error while get item info");
            }
        });
    }

    private void manageListeners(View view) {
        // ID is sent as a string extra, e.g. 42 becomes "42" under "ITEM_ID".
        Helper.detail_restaurantRangeTV_row.setOnClickListener(v ->
        {
            Intent intent = new Intent(view.getContext(), AttendersListActivity.class);
            intent.putExtra("ITEM_ID",ID+"");
            startActivity(intent);
        });
    }
}
