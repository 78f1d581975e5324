/*
 * Loads one conference item, chosen by the integer "ID" in the fragment arguments, into an edit
 * form and sends the edited values back to the server. onCreateView inflates the layout, then
 * findViews stores each widget in a static Helper field. initialize fills the two spinners and
 * chains two asynchronous requests: the item first, then its event, which fill the image, text
 * fields, date, spinners and tags. handleListeners wires the date picker and the save icon. Saving
 * chains update_whole_item and then editTags, and editTags is sent only when the first call
 * returns 0. Instances share the static ID, while the calendar field holds the chosen start time.
 */
package com.gallerex.touch.Fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.gallerex.touch.Entity.ConferenceEvent;
import com.gallerex.touch.Entity.Item;
import com.gallerex.touch.Interfaces.ItemAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Enums;
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.Setting;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Edit_Conference_Item_Fragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Static, so it is shared by every instance of this fragment. initialize sets it from the
     * arguments, and both save requests read it as the item identifier.
     */
    private static int ID;
    /**
     * Null until the loaded event's start date is parsed or a picker callback creates it. While it
     * stays null, save refuses to submit.
     */
    private Calendar calendar = null;

    /**
     * Upper bound of the range spinner. Its entries run from 1 to RANGE, so the entry at position
     * p has value p + 1.
     */
    private static final int RANGE = 30;

    @Override
    public View onCreateView (LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_edit__conference__item_ , container , false);

        // Must run before initialize and handleListeners, because both read the Helper widget
        // fields that this call assigns.
        findViews(view);

        initialize(view);

        handleListeners(view);

        return view;
    }

    private void initialize (View view) {
        // Needs an arguments bundle that has been set on the fragment. Bundle.getInt gives 0 when
        // the "ID" key is absent.
        ID = getArguments().getInt("ID");
        MainActivity.toast(view.getContext() , ID + " is");
        // Spinner entries follow the enum's declaration order. The event callback later selects
        // position 0 for an item whose access type equals "PUBLIC", ignoring case, and position 1
        // otherwise, so that choice depends on this order.
        List<String> accessSet = new ArrayList<>();
        for (Enums.AccessType accessType : Enums.AccessType.values()) {
            accessSet.add(accessType.toString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(view.getContext() ,
                android.R.layout.simple_spinner_item ,
                accessSet);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Helper.editConferenceAccessTypeSpinner.setAdapter(adapter);
        // Builds the list 1..30. The event callback selects position range - 1, so an event range
        // of 5 selects position 4, which shows 5.
        List<Integer> rangeSet = new ArrayList<>();
        for(int i = 1; i <= RANGE; i++){
            rangeSet.add(i);
        }

        ArrayAdapter<Integer> rangeAdapter = new ArrayAdapter<Integer>(view.getContext() ,
                android.R.layout.simple_spinner_item ,
                rangeSet);
        rangeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Helper.editConferenceRangeSpinner.setAdapter(rangeAdapter);


        // The item ID is sent as a plain-text request body, so ID 42 becomes the text "42".
        RequestBody id = RequestBody.create(MediaType.parse("text/plain"), ID + "");
        ItemAPI itemAPI = ServiceGenerator.createService(ItemAPI.class);
        // Asynchronous. Retrofit delivers these callbacks on the Android main thread, so they can
        // update the Helper widgets directly.
        itemAPI.get(Setting.getDeviceToken(view.getContext()) , id)
                .enqueue(new Callback<Item>() {
                    @Override
                    public void onResponse(Call<Item> call, Response<Item> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            Item item = response.body();
                            // image
                            Picasso.get().load("http://touch-server.example/Touch/Event_Images/" + item.getImage())
                                    .resize(250 , 250)
                                    .into(Helper.editConferenceImage_imageview , new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onSuccess() {
                                            // The progress bar is hidden and the image view shown
                                            // in both onSuccess and onError, so the spinner never
                                            // stays up after a failed download.
                                            Helper.editConference_image_progressbar.setVisibility(View.GONE);
                                            Helper.editConferenceImage_imageview.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            Helper.editConference_image_progressbar.setVisibility(View.GONE);
                                            Helper.editConferenceImage_imageview.setVisibility(View.VISIBLE);
                                            MainActivity.log("error while download image conference edit");
                                        }
                                    });
                            // getting the event
                            RequestBody eventId = RequestBody.create(MediaType.parse("text/plain"), item.getEvent());
                            ItemAPI itemAPI = ServiceGenerator.createService(ItemAPI.class);
                            itemAPI.conference_getEvent(Setting.getDeviceToken(view.getContext()), eventId)
                                    .enqueue(new Callback<ConferenceEvent>() {
                                        @Override
                                        public void onResponse(Call<ConferenceEvent> call, Response<ConferenceEvent> response) {
                                            if(response.isSuccessful()&& response.body() != null){
                                                ConferenceEvent event = response.body();
                                                // The date label and calendar are both built from
                                                // the same start date. Because calendar becomes
                                                // non-null here, the user can save without opening
                                                // the pickers again.
                                                Helper.editConferenceDateTextView.setText(Setting.getShownTime(event.getStartDate()));
                                                Helper.editConferenceLocationEdittext.setText(event.getLocation());
                                                Helper.editConferenceDescriptionEdittext.setText(event.getDescription());
                                                Helper.editConferenceTitleEdittext.setText(event.getTitle());
                                                Helper.editConferencePresenterEdittext.setText(event.getPresenter());
                                                calendar = Setting.getTime(event.getStartDate() , true);
                                                // Range values from 1 to RANGE map to spinner
                                                // positions 0 to RANGE-1.
                                                Helper.editConferenceRangeSpinner.setSelection(event.getRange() - 1);
                                                Helper.editConferenceAccessTypeSpinner.setSelection(item.getAccessType().equalsIgnoreCase("PUBLIC") ? 0 : 1);
                                            } else {
                                                MainActivity.log("Error while get parse event");

                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ConferenceEvent> call, Throwable t) {
                                            MainActivity.log("Error while get event");
                                        }
                                    });
                            // getting conference tags
                            if(item.getTags() == null){
                                // A missing tag list is replaced by an empty one, so the array
                                // conversion below works and the tag view is set to no tags.
                                item.setTags(new LinkedList<>());
                            }
                            Helper.editConference_tags.setTags(item.getTags().toArray(new String[item.getTags().size()]));
                        } else {
                            // If the item response is unsuccessful or has no body, the failure is
                            // only logged, and the form keeps its empty fields and visible image
                            // progress bar.
                            MainActivity.log("error while edit parse conference");

                        }
                    }

                    @Override
                    public void onFailure(Call<Item> call, Throwable t) {
                        // A network failure on the item request is only logged; nothing on screen
                        // changes.
                        MainActivity.log("error while edit conference");
                    }
                });
    }

    private void handleListeners (View view) {
        // Tapping the date label opens a time picker and a date picker together. Their callbacks,
        // onTimeSet and onDateSet, each update the shared calendar independently. The dialogs open
        // at fixed initial values rather than the loaded start time.
        Helper.editConferenceDateTextView.setOnClickListener(v -> {
            TimePickerDialog.newInstance(Edit_Conference_Item_Fragment.this, 15, 0, true)
                    .show(getFragmentManager(), "timePicker");
            DatePickerDialog.newInstance(Edit_Conference_Item_Fragment.this, 2019, 4, 15)
                    .show(getFragmentManager(), "datePicker");
        });

        // Save reads the four text fields and refuses to submit when any of them is empty or no
        // start time has been set.
        Helper.edit_item_save_icon.setOnClickListener(v -> {
            String title = Helper.editConferenceTitleEdittext.getText().toString();
            String description = Helper.editConferenceDescriptionEdittext.getText().toString();
            String presenter = Helper.editConferencePresenterEdittext.getText().toString();
            String location = Helper.editConferenceLocationEdittext.getText().toString();

            if(title == null || title.isEmpty() || description == null ||
                    description.isEmpty() || presenter == null || presenter.isEmpty() ||
                    location == null || location.isEmpty() || calendar == null){
                MainActivity.toast(view.getContext() , "Fill all the fields !");
            } else {
                // The form is hidden behind the progress bar until the update request answers.
                // Both callbacks below restore it.
                Helper.editConference_add_progressbar.setVisibility(View.VISIBLE);
                Helper.editConference_content.setVisibility(View.GONE);

                // Form fields are keyed by the server's parameter names. "key" marks the item
                // kind, and "ID" identifies the item to update.
                Map<String , String> conference = new HashMap<>();
                conference.put("ID" , ID + "");
                conference.put("title" , Helper.editConferenceTitleEdittext.getText().toString());
                conference.put("key" , "conference");
                conference.put("location" , Helper.editConferenceLocationEdittext.getText().toString());
                conference.put("description" , Helper.editConferenceDescriptionEdittext.getText().toString());
                conference.put("presenter" , Helper.editConferencePresenterEdittext.getText().toString());
                // The start date is formatted from the calendar, which is either loaded from the
                // event or built by the pickers.
                conference.put("start_date" , Setting.getTime(calendar , true));
                // The selected entry's text is sent, so position 4 sends "5".
                conference.put("range_number" , Helper.editConferenceRangeSpinner.getSelectedItem().toString());
                conference.put("access_type" , Helper.editConferenceAccessTypeSpinner.getSelectedItem().toString());
                conference.put("Token" , Setting.getDeviceToken_str(view.getContext()));
                List<String> tags = Helper.editConference_tags.getTags();
                if(tags == null){
                    tags = new LinkedList<>();
                }
                // Each tag becomes a map key with value "1", so duplicate tags are sent only once.
                Map<String , String> newTags = new HashMap<>();
                for(String tag : tags){
                    newTags.put(tag + "" , "1");
                }
                ItemAPI itemAPI = ServiceGenerator.createService(ItemAPI.class);
                itemAPI.update_whole_item(conference)
                        .enqueue(new Callback<Integer>() {
                            @Override
                            public void onResponse(Call<Integer> call, Response<Integer> response) {
                                // The form is restored before the result is checked, so the user
                                // can retry after any reply.
                                Helper.editConference_add_progressbar.setVisibility(View.GONE);
                                Helper.editConference_content.setVisibility(View.VISIBLE);
                                if(response.isSuccessful() && response.body() != null){
                                    // Only result 0 leads to the tag update. Result 1 shows a
                                    // toast, and 2 or any other value does nothing.
                                    switch (response.body()){
                                        case 0:
                                            // ITEM_ID and Token are added to the same map as the
                                            // tag keys. A tag spelled exactly like either key is
                                            // overwritten by it.
                                            newTags.put("ITEM_ID" , ID + "");
                                            newTags.put("Token" , Setting.getDeviceToken_str(view.getContext()));
                                            ItemAPI itemAPI = ServiceGenerator.createService(ItemAPI.class);
                                            itemAPI.editTags(newTags)
                                                    .enqueue(new Callback<Integer>() {
                                                        @Override
                                                        public void onResponse(Call<Integer> call, Response<Integer> response) {
                                                            // Only a null body is checked here. An unsuccessful
                                                            // response that has no body is logged.
                                                            if(response.body() != null) {
                                                                switch (response.body()) {
                                                                    case 0:
                                                                        // On 0, the rate-and-feedback check runs first, and
                                                                        // its callback shows the "edited" message and starts
                                                                        // MainActivity.
                                                                        MainActivity.checkForRateAndFeedBack(view.getContext(), () -> {
                                                                            MainActivity.toast(view.getContext(), view.getContext().getString(R.string.edited));
                                                                            view.getContext().startActivity(new Intent(view.getContext(), MainActivity.class));
                                                                        });
                                                                        break;
                                                                    case 1:
                                                                        MainActivity.toast(view.getContext(), view.getContext().getString(R.string.an_error_occurred));
                                                                        break;
                                                                    // Result 3 is accepted silently. Other values apart
                                                                    // from 0 and 1 also fall through without action.
                                                                    case 3:
                                                                        break;
                                                                }
                                                            } else {
                                                                MainActivity.log("Error while parse put tags");

                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Call<Integer> call, Throwable t) {
                                                            MainActivity.log("Error while put tags");
                                                        }
                                                    });
                                            break;
                                        case 1:
                                            MainActivity.toast(view.getContext() , "Error from server");
                                            break;
                                        case 2:
                                            break;
                                    }
                                } else {
                                    // An unsuccessful update response or a null body is only
                                    // logged, after the form has already been restored above.
                                    MainActivity.log("Error while editConference item parse");                            }
                            }

                            @Override
                            public void onFailure(Call<Integer> call, Throwable t) {
                                // On a network failure the form is also restored, so the progress
                                // bar never stays up.
                                Helper.editConference_add_progressbar.setVisibility(View.GONE);
                                Helper.editConference_content.setVisibility(View.VISIBLE);
                                MainActivity.log("Error while editConference item");
                            }
                        });

            }

        });
    }


    /**
     * The widgets are kept in static Helper fields rather than fragment fields. Each new view
     * overwrites them, and the callbacks above always write to the most recently found widgets.
     */
    private void findViews (View view) {
        Helper.editConferenceTitleEdittext = view.findViewById(R.id.edit_conference_item_title);
        Helper.editConferenceDescriptionEdittext = view.findViewById(R.id.edit_conference_item_description);
        Helper.editConferencePresenterEdittext = view.findViewById(R.id.edit_conference_item_presenter);
        Helper.editConferenceLocationEdittext = view.findViewById(R.id.edit_conference_item_location);
        Helper.editConferenceDateTextView = view.findViewById(R.id.edit_conference_item_choose_date);
        Helper.editConferenceAccessTypeSpinner = view.findViewById(R.id.edit_conference_item_accesstype);
        Helper.editConferenceRangeSpinner = view.findViewById(R.id.edit_conference_item_attenders);
        Helper.editConferenceImage_imageview = view.findViewById(R.id.edit_conference_item_image);
        Helper.editConference_content = view.findViewById(R.id.edit_conference_item_linear);
        Helper.editConference_image_progressbar = view.findViewById(R.id.edit_conference_image_progressbar);
        Helper.editConference_add_progressbar = view.findViewById(R.id.edit_conference_item_progress_bar);
        Helper.editConference_tags = view.findViewById(R.id.edit_conference_item_tags);
    }

    @Override
    public void onDateSet (DatePickerDialog view , int year , int monthOfYear , int dayOfMonth) {
        // Either picker may fire before the event has loaded. The calendar is then created lazily
        // at the current time, so the other fields start from now.
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        // The month is zero-based, as the Calendar API uses. This set call changes only the date
        // and keeps the hour and minute already in the calendar.
        calendar.set(year , monthOfYear , dayOfMonth);
    }

    @Override
    public void onTimeSet (RadialPickerLayout view , int hourOfDay , int minute) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        // Only the hour and minute change, and the date is kept. The label is refreshed only here,
        // so a date picked without a later time pick is not shown until the time is set.
        calendar.set(Calendar.HOUR_OF_DAY , hourOfDay);
        calendar.set(Calendar.MINUTE , minute);
        Helper.editConferenceDateTextView.setText(Setting.getShownTime(calendar));
    }

}
