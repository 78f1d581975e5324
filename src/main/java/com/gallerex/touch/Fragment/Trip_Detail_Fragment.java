/*
 * Shows the details of one trip item, chosen by the "ID" argument. It follows the same chain as
 * Restaurant_Detail_Fragment but asks for a trip event and has no meal field. Widgets are kept in
 * static Helper fields that findViews sets, and initialize and its callbacks read them. The item
 * request comes first because it yields the event id and image name. The event request and the
 * Picasso image load then run at the same time, each updating its own widgets. A click on the
 * attenders row opens AttendersListActivity for this ID.
 */
package com.gallerex.touch.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallerex.touch.Activity.AttendersListActivity;
import com.gallerex.touch.Entity.Item;
import com.gallerex.touch.Entity.TripEvent;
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

public class Trip_Detail_Fragment extends Fragment {

    /**
     * Shared by all instances; the attenders click sends the ID of the instance that last ran
     * initialize.
     */
    private static int ID;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trip__detail_, container, false);
        findViews(view);
        // Runs after findViews because it reads the Helper widgets that findViews just set.
        initialize(view);
        manageListeners(view);
        return view;
    }

    private void findViews(@NonNull View view) {
        // Static Helper fields outlive this view; callbacks write to whatever view last set them.
        Helper.detail_tripRangeTV = view.findViewById(R.id.detail_trip_item_attenders);
        Helper.detail_tripRangeTV_row = view.findViewById(R.id.detail_trip_item_attenders_row);
        Helper.detail_tripAccessTypeTV = view.findViewById(R.id.detail_trip_item_accesstype);
        Helper.detail_tripDateTextView = view.findViewById(R.id.detail_trip_item_choose_date);
        Helper.detail_tripLocationTV = view.findViewById(R.id.detail_trip_item_location);
        Helper.detail_tripDescriptionTV = view.findViewById(R.id.detail_trip_item_description);
        Helper.detail_tripTitleTV = view.findViewById(R.id.detail_trip_item_title);
        Helper.detail_tripImage_imageview = view.findViewById(R.id.detail_trip_item_image);
        Helper.detail_tripContent = view.findViewById(R.id.detail_trip_item_linear);
        Helper.detail_trip_image_progressbar = view.findViewById(R.id.detail_trip_item_image_progressbar);
        Helper.detail_trip_detail_progressbar = view.findViewById(R.id.detail_trip_item_progress_bar);
        Helper.detail_trip_tags = view.findViewById(R.id.detail_trip_item_tags);

    }

    private void initialize(View view) {
        // A missing "ID" argument reads as 0 through Bundle.getInt.
        ID = getArguments().getInt("ID");

        // Spinners show and the content and image are hidden until a callback changes them.
        Helper.detail_trip_image_progressbar.setVisibility(View.VISIBLE);
        Helper.detail_trip_detail_progressbar.setVisibility(View.VISIBLE);

        Helper.detail_tripContent.setVisibility(View.GONE);
        Helper.detail_tripImage_imageview.setVisibility(View.GONE);

        // The id is sent as plain text, e.g. 7 becomes "7".
        RequestBody item_id = RequestBody.create(MediaType.parse("text/plain"), ID + "");
        ItemAPI itemAPI = ServiceGenerator.createService(ItemAPI.class);
        Call<Item> callItem = itemAPI.get(Setting.getDeviceToken(view.getContext()), item_id);
        callItem.enqueue(new Callback<Item>() {
            @Override
            public void onResponse(@NonNull Call<Item> call, @NonNull Response<Item> response) {
                // The content is shown on any response, parsed or not, so the screen never stays
                // in the loading state.
                Helper.detail_trip_detail_progressbar.setVisibility(View.GONE);
                Helper.detail_tripContent.setVisibility(View.VISIBLE);
                if (response.isSuccessful() && response.body()!=null) {
                    Item item = response.body();
                    // The edit button is visible only to the user whose stored username matches
                    // the item's publisher.
                    if (!item.getPublisher().equals(Setting.loadSetting(view.getContext(),"user_information_table","username","test")))
                    {
                        Helper.show_full_item_edit_button.setVisibility(View.GONE);
                    }
                    else
                    {
                        Helper.show_full_item_edit_button.setVisibility(View.VISIBLE);
                    }
                    Helper.detail_tripAccessTypeTV.setText(item.getAccessType());
                    // A null tag list is replaced by an empty one so the tag view receives a
                    // zero-length array.
                    if(item.getTags() == null) item.setTags(new LinkedList<>());
                    Helper.detail_trip_tags.setTags(item.getTags().toArray(new String[item.getTags().size()]));
                    // The event id exists only on the fetched item, which is why this second
                    // request is nested here.
                    RequestBody event_id = RequestBody.create(MediaType.parse("text/plain"), item.getEvent());
                    ItemAPI itemAPI = ServiceGenerator.createService(ItemAPI.class);
                    Call<TripEvent> callEvent = itemAPI.trip_getEvent(Setting.getDeviceToken(view.getContext()), event_id);
                    callEvent.enqueue(new Callback<TripEvent>() {
                        @Override
                        public void onResponse(@NonNull Call<TripEvent> call, @NonNull Response<TripEvent> response) {
                            if (response.isSuccessful() && response.body()!=null) {
                                TripEvent event = response.body();
                                // With no attenders list the count reads 0, e.g. "0 / 5" for a
                                // range of 5.
                                if(item.getAttenders() == null) item.setAttenders(new LinkedList<>());
                                // Joins the attender count and the event range, e.g. 2 and 6 give
                                // "2 / 6".
                                Helper.detail_tripRangeTV.setText(item.getAttenders().size()+" / "+event.getRange());
                                Helper.detail_tripDateTextView.setText(Setting.getShownTime(event.getStartDate()));
                                Helper.detail_tripLocationTV.setText(event.getLocation());
                                Helper.detail_tripDescriptionTV.setText(event.getDescription());
                                Helper.detail_tripTitleTV.setText(event.getTitle());
                            } else MainActivity.log("Can not get event in detail trip parse");
                        }
                        @Override
                        public void onFailure(@NonNull Call<TripEvent> call, Throwable t) {
                            MainActivity.log("Can not get event in detail trip");
                        }
                    });
                    // The image is fetched in parallel with the event, scaled to 250 by 250, and
                    // only this callback hides the image spinner.
                    Picasso.get()
                            .load("http://media.example/Touch/Event_Images/" + item.getImage())
                            .resize(250,250)
                            .into(Helper.detail_tripImage_imageview, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    Helper.detail_trip_image_progressbar.setVisibility(View.GONE);
                                    Helper.detail_tripImage_imageview.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    Helper.detail_trip_image_progressbar.setVisibility(View.GONE);
                                    Helper.detail_tripImage_imageview.setVisibility(View.VISIBLE);
                                    // A failed load still shows the image view, filled with the
                                    // bundled drawable.
                                    Helper.detail_tripImage_imageview.setImageResource(R.drawable.touch);
                                    MainActivity.log("Error while get pic of detail trip");
                                }
                            });
                } else {
                    // Only the image spinner is cleared, so the image area stays hidden after an
                    // unparsable reply.
                    Helper.detail_trip_image_progressbar.setVisibility(View.GONE);
                    MainActivity.log("Error while get item parse info");
                }

            }
            @Override
            public void onFailure(@NonNull Call<Item> call, Throwable t) {
                // A network failure ends every spinner and leaves the content visible but
                // unfilled.
                Helper.detail_trip_detail_progressbar.setVisibility(View.GONE);
                Helper.detail_tripContent.setVisibility(View.VISIBLE);
                Helper.detail_trip_image_progressbar.setVisibility(View.GONE);
                MainActivity.log("Error while get item info");
            }
        });
    }

    private void manageListeners(View view) {

            Helper.detail_tripRangeTV_row.setOnClickListener(v ->
            {
                Intent intent = new Intent(view.getContext(), AttendersListActivity.class);
                // The extra carries the ID as text under "ITEM_ID", and the debug log records the
                // same value.
                intent.putExtra("ITEM_ID",ID+"");
                Log.d("DSVXVXCB","IS : "+ID);
                startActivity(intent);
            });
    }
}
