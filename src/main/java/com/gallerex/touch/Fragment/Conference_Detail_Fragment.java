/*
 * Shows the details of one conference item, chosen by an integer ID passed in the fragment
 * arguments. initialize fetches the item first. From its event reference it then requests the
 * conference event, while Picasso loads the item's image in parallel. The results fill static
 * Helper views. Progress bars cover the content and image until their callbacks return. Tapping
 * the attenders row opens AttendersListActivity with the same ID.
 */
package com.gallerex.touch.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallerex.touch.Activity.AttendersListActivity;
import com.gallerex.touch.Entity.ConferenceEvent;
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

public class Conference_Detail_Fragment extends Fragment {

    /**
     * Static and shared by every instance, so it holds whichever ID was read last. The attenders
     * row handler reads it when tapped.
     */
    private static int ID;

    public Conference_Detail_Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_conference__detail_, container, false);

        // Binding must come first, because initialize's callbacks write into the Helper views that
        // findViews assigns.
        findViews(view);
        initialize(view);
        manageListeners(view);

        return view;
    }

    /**
     * Each view reference lives in a static Helper field so that the callbacks, which run after
     * onCreateView returns, can reach it.
     */
    private void findViews(View view) {

        Helper.detail_conferenceRangeTV = view.findViewById(R.id.detail_conference_item_attenders);
        Helper.detail_conferenceRangeTV_row = view.findViewById(R.id.detail_conference_item_attenders_row);
        Helper.detail_conferenceAccessTypeTV = view.findViewById(R.id.detail_conference_item_accesstype);
        Helper.detail_conferenceDateTextView = view.findViewById(R.id.detail_conference_item_choose_date);
        Helper.detail_conferenceLocationTV = view.findViewById(R.id.detail_conference_item_location);
        Helper.detail_conferenceDescriptionTV = view.findViewById(R.id.detail_conference_item_description);
        Helper.detail_conferenceTitleTV = view.findViewById(R.id.detail_conference_item_title);
        Helper.detail_conferencePresenterTV = view.findViewById(R.id.detail_conference_item_presenter);
        Helper.detail_conferenceImage_imageview = view.findViewById(R.id.detail_conference_item_image);
        Helper.detail_conferenceContent = view.findViewById(R.id.detail_conference_item_linear);
        Helper.detail_conference_image_progressbar = view.findViewById(R.id.detail_conference_item_image_progressbar);
        Helper.detail_conference_detail_progressbar = view.findViewById(R.id.detail_conference_item_progress_bar);
        Helper.detail_conference_tags = view.findViewById(R.id.detail_conference_item_tags);

    }

    private void initialize(View view) {

        // An "ID" int argument is required. A missing key yields 0, which is then sent as the item
        // ID.
        ID = getArguments().getInt("ID");

        Helper.detail_conference_image_progressbar.setVisibility(View.VISIBLE);
        Helper.detail_conference_detail_progressbar.setVisibility(View.VISIBLE);

        Helper.detail_conferenceContent.setVisibility(View.GONE);
        Helper.detail_conferenceImage_imageview.setVisibility(View.GONE);

        // The ID goes out as a plain-text request part; an ID of 7 is sent as "7".
        RequestBody id = RequestBody.create(MediaType.parse("text/plain"), ID+"");
        Call<Item> call_item = ServiceGenerator.createService(ItemAPI.class).get(Setting.getDeviceToken(view.getContext()), id);
        call_item.enqueue(new Callback<Item>() {
            @Override
            public void onResponse(Call<Item> call, Response<Item> response) {

                // The main spinner is hidden and the content revealed before the body is checked.
                // If the body is unusable, the content stays visible with empty fields.
                Helper.detail_conference_detail_progressbar.setVisibility(View.GONE);
                Helper.detail_conferenceContent.setVisibility(View.VISIBLE);

                if (response.isSuccessful() && response.body() != null) {

                    Item item = response.body();

                    // The edit button appears only for the item's publisher, compared against the
                    // username saved in settings, with a fixed fallback name when none is stored.
                    // The button is not part of this layout; it is reached through its Helper
                    // reference.
                    if (!item.getPublisher().equals(Setting.loadSetting(view.getContext(), "user_information_table", "username", "test"))) {
                        Helper.show_full_item_edit_button.setVisibility(View.GONE);
                    } else {
                        Helper.show_full_item_edit_button.setVisibility(View.VISIBLE);
                    }

                    Helper.detail_conferenceAccessTypeTV.setText(item.getAccessType());

                    // Null tags become an empty list so toArray and setTags get a real, possibly
                    // empty, array.
                    if (item.getTags() == null) {
                        item.setTags(new LinkedList<String>());
                    }

                    Helper.detail_conference_tags.setTags(item.getTags().toArray(new String[item.getTags().size()]));

                    // The event request depends on the item's event reference, so it is nested
                    // here. The image load below starts at the same time and is not ordered
                    // against it.
                    RequestBody id = RequestBody.create(MediaType.parse("text/plain"), item.getEvent());
                    Call<ConferenceEvent> call_event = ServiceGenerator.createService(ItemAPI.class).conference_getEvent(Setting.getDeviceToken(view.getContext()), id);
                    call_event.enqueue(new Callback<ConferenceEvent>() {
                        @Override
                        public void onResponse(Call<ConferenceEvent> call, Response<ConferenceEvent> response) {

                            if (response.isSuccessful() && response.body() != null) {

                                ConferenceEvent conferenceEvent = response.body();

                                // With no attenders list the count is 0. The row reads count over
                                // the event's range, so 12 attenders and a range of 100 show "12 /
                                // 100".
                                if(item.getAttenders() == null) {
                                    item.setAttenders(new LinkedList<String>());
                                }

                                Helper.detail_conferenceRangeTV.setText(item.getAttenders().size() + " / " + conferenceEvent.getRange());
                                Helper.detail_conferenceDateTextView.setText(Setting.getShownTime(conferenceEvent.getStartDate()));
                                Helper.detail_conferenceLocationTV.setText(conferenceEvent.getLocation());
                                Helper.detail_conferenceDescriptionTV.setText(conferenceEvent.getDescription());
                                Helper.detail_conferenceTitleTV.setText(conferenceEvent.getTitle());
                                // Shows the presenter where the concert screen shows the singer.
                                Helper.detail_conferencePresenterTV.setText(conferenceEvent.getPresenter());

                            } else {
                                MainActivity.log("Can not get event in detail conference parse");
                            }

                        }

                        @Override
                        public void onFailure(Call<ConferenceEvent> call, Throwable t) {
                            MainActivity.log("Can not get event in detail conference");
                        }
                    });

                    // The image is loaded by the item's image name at 250 by 250 pixels. Success
                    // and error both hide the image spinner and show the image view, and an error
                    // sets the app's drawable in its place.
                    Picasso.get().load("http://events.example/Touch/Event_Images/" + item.getImage())
                            .resize(250, 250).into(Helper.detail_conferenceImage_imageview, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {

                            Helper.detail_conference_image_progressbar.setVisibility(View.GONE);
                            Helper.detail_conferenceImage_imageview.setVisibility(View.VISIBLE);

                        }

                        @Override
                        public void onError(Exception e) {

                            Helper.detail_conference_image_progressbar.setVisibility(View.GONE);
                            Helper.detail_conferenceImage_imageview.setVisibility(View.VISIBLE);
                            Helper.detail_conferenceImage_imageview.setImageResource(R.drawable.touch);

                            MainActivity.log("Error while get pic of detail conference");
                        }
                    });

                } else {
                    // The image load never started on this path, so its spinner is hidden
                    // directly.
                    Helper.detail_conference_image_progressbar.setVisibility(View.GONE);
                    MainActivity.log("Error while get item parse info");
                }

            }

            @Override
            public void onFailure(Call<Item> call, Throwable t) {

                // On a transport failure, every spinner is hidden and the empty content is shown.
                // Only a log entry records the failure.
                Helper.detail_conference_detail_progressbar.setVisibility(View.GONE);
                Helper.detail_conferenceContent.setVisibility(View.VISIBLE);

                Helper.detail_conference_image_progressbar.setVisibility(View.GONE);

                MainActivity.log("Error while get item info");

            }
        });

    }

    private void manageListeners(View view) {

        // Sends the static ID to the attenders screen as a string extra under ITEM_ID.
        Helper.detail_conferenceRangeTV_row.setOnClickListener(v -> {

            Intent intent = new Intent(view.getContext(), AttendersListActivity.class);

            intent.putExtra("ITEM_ID", ID+"");

            startActivity(intent);
        });

    }

}
