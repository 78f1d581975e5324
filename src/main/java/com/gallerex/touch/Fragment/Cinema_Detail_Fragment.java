/*
 * Shows one cinema item read-only. The item id comes from the fragment arguments and is used to
 * fetch the item record, whose event id then drives a second request for the event's title, film,
 * time, place and capacity. The views sit in static Helper fields and switch from progress bars to
 * content as each reply lands. The image loads separately through Picasso, with a fallback
 * drawable on error. Tapping the attenders row opens AttendersListActivity for the same id.
 */
package com.gallerex.touch.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallerex.touch.Activity.AttendersListActivity;
import com.gallerex.touch.Entity.CinemaEvent;
import com.gallerex.touch.Entity.Item;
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

public class Cinema_Detail_Fragment extends Fragment {
    /**
     * Set in initialize and read by the attenders-row click listener; being static, it holds the
     * id from the most recently initialized instance.
     */
    private static int ID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cinema__detail_, container, false);
        /* find views and initialize */
        findViews(view);
        // findViews must run first because initialize writes straight into the Helper view fields.
        initialize(view);

        manageListeners(view);

        return view;
    }

    private void findViews(View view) {
        Helper.detail_cinemaRangeTV = view.findViewById(R.id.detail_cinema_item_attenders);
        Helper.detail_cinemaRangeTV_row = view.findViewById(R.id.detail_cinema_item_attenders_row);
        Helper.detail_cinemaAccessTypeTV = view.findViewById(R.id.detail_cinema_item_accesstype);
        Helper.detail_cinemaDateTextView = view.findViewById(R.id.detail_cinema_item_choose_date);
        Helper.detail_cinemaLocationTV = view.findViewById(R.id.detail_cinema_item_location);
        Helper.detail_cinemaDescriptionTV = view.findViewById(R.id.detail_cinema_item_description);
        Helper.detail_cinemaTitleTV = view.findViewById(R.id.detail_cinema_item_title);
        Helper.detail_cinemaFilmNameTV = view.findViewById(R.id.detail_cinema_item_film_name);
        Helper.detail_cinemaImage_imageview = view.findViewById(R.id.detail_cinema_item_image);
        Helper.detail_cinemaContent = view.findViewById(R.id.detail_cinema_item_linear);
        Helper.detail_cinema_image_progressbar = view.findViewById(R.id.detail_cinema_item_image_progressbar);
        Helper.detail_cinema_detail_progressbar = view.findViewById(R.id.detail_cinema_item_progress_bar);
        Helper.detail_cinema_tags = view.findViewById(R.id.detail_cinema_item_tags);
    }

    private void initialize(View view) {
        /* get the ID from bundle */
        ID = getArguments().getInt("ID");

        /* make progress bar visible */
        Helper.detail_cinema_image_progressbar.setVisibility(View.VISIBLE);
        Helper.detail_cinema_detail_progressbar.setVisibility(View.VISIBLE);

        /* disable to see the info */
        Helper.detail_cinemaContent.setVisibility(View.GONE);
        // Content and image stay hidden until their replies arrive.
        Helper.detail_cinemaImage_imageview.setVisibility(View.GONE);

        // The item id is sent as a plain-text form field.
        RequestBody item_id = RequestBody.create(MediaType.parse("text/plain"), ID + "");
        /* get item info */
        ServiceGenerator.createService(ItemAPI.class).get(Setting.getDeviceToken(view.getContext()), item_id).enqueue(new Callback<Item>() {
            @Override
            public void onResponse(Call<Item> call, Response<Item> response) {
                /* take back to content */
                Helper.detail_cinema_detail_progressbar.setVisibility(View.GONE);
                // The content is shown as soon as the item reply arrives; the event fields fill in
                // later when the second request answers.
                Helper.detail_cinemaContent.setVisibility(View.VISIBLE);

                if (response.isSuccessful() && response.body() != null) {
                    Item item = response.body();

                    /* check if this user can edit or not */
                    if (!item.getPublisher().equals(Setting.loadSetting(view.getContext(), "user_information_table", "username", "test"))) {
                        Helper.show_full_item_edit_button.setVisibility(View.GONE);
                    } else {
                        Helper.show_full_item_edit_button.setVisibility(View.VISIBLE);
                    }

                    /* show extra info from item */
                    Helper.detail_cinemaAccessTypeTV.setText(item.getAccessType());
                    // Null tags are replaced with an empty list so the array conversion below
                    // works.
                    if (item.getTags() == null) item.setTags(new LinkedList<>());
                    Helper.detail_cinema_tags.setTags(item.getTags().toArray(new String[item.getTags().size()]));

                    /* get the json for event */
                    RequestBody event_id = RequestBody.create(MediaType.parse("text/plain"), item.getEvent());
                    // Uses the item's event field as the id for the event request.
                    ServiceGenerator.createService(ItemAPI.class).cinema_getEvent(Setting.getDeviceToken(view.getContext()), event_id).enqueue(new Callback<CinemaEvent>() {
                        @Override
                        public void onResponse(Call<CinemaEvent> call, Response<CinemaEvent> response) {

                            if (response.isSuccessful() && response.body() != null) {
                                CinemaEvent event = response.body();

                                /* show info from event */
                                if (item.getAttenders() == null) item.setAttenders(new LinkedList<>());
                                // For example, 3 attenders and an event range of 10 show "3 / 10".
                                Helper.detail_cinemaRangeTV.setText(item.getAttenders().size() + " / " + event.getRange());
                                Helper.detail_cinemaDateTextView.setText(Setting.getShownTime(event.getStartDate()));
                                Helper.detail_cinemaLocationTV.setText(event.getLocation());
                                Helper.detail_cinemaDescriptionTV.setText(event.getDescription());
                                Helper.detail_cinemaTitleTV.setText(event.getTitle());
                                Helper.detail_cinemaFilmNameTV.setText(event.getFilmName());

                            } else {
                                // On failure the event fields keep whatever the layout holds; the
                                // only trace is the log entry.
                                MainActivity.log("Can not get event in detail cinema parse");
                            }
                        }

                        @Override
                        public void onFailure(Call<CinemaEvent> call, Throwable t) {
                            MainActivity.log("Can not get event in detail cinema");
                        }
                    });

                    /* load image of this item from server */
                    Picasso.get().load("http://events.example/Touch/Event_Images/" + item.getImage()).resize(250, 250).into(Helper.detail_cinemaImage_imageview, new com.squareup.picasso.Callback() {
                        // The image is resized to 250×250 before display; on success the spinner
                        // gives way to the image.
                        @Override
                        public void onSuccess() {
                            /* remove the progress bar, show the image */
                            Helper.detail_cinema_image_progressbar.setVisibility(View.GONE);
                            Helper.detail_cinemaImage_imageview.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            /* remove progress bar, show touch image */
                            Helper.detail_cinema_image_progressbar.setVisibility(View.GONE);
                            Helper.detail_cinemaImage_imageview.setVisibility(View.VISIBLE);
                            // On error the default touch drawable stands in for the item image.
                            Helper.detail_cinemaImage_imageview.setImageResource(R.drawable.touch);

                            MainActivity.log("Error while get pic of detail cinema");
                        }
                    });

                } else {/* parsing failed */
                    // The image spinner is hidden, but the image view stays gone because nothing
                    // was loaded.
                    Helper.detail_cinema_image_progressbar.setVisibility(View.GONE);
                    MainActivity.log("Error while get item parse info");
                }
            }

            @Override
            public void onFailure(Call<Item> call, Throwable t) {
                /* take back to content */
                Helper.detail_cinema_detail_progressbar.setVisibility(View.GONE);
                Helper.detail_cinemaContent.setVisibility(View.VISIBLE);

                Helper.detail_cinema_image_progressbar.setVisibility(View.GONE);

                MainActivity.log("Error while get item info");
            }
        });
    }

    private void manageListeners(View view) {
        // Opens the attenders list for this item, passing ID as a String extra under "ITEM_ID".
        Helper.detail_cinemaRangeTV_row.setOnClickListener(v -> {
            Intent intent = new Intent(view.getContext(), AttendersListActivity.class);
            intent.putExtra("ITEM_ID", ID + "");
            startActivity(intent);
        });
    }

}
