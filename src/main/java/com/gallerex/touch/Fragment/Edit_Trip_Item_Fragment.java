/*
 * Loads a trip item by its numeric ID for editing, fills the form from the item and its linked
 * event, and sends the edited values back to the server. onCreateView binds the layout's widgets
 * into static Helper fields. Then initialize fills the spinners and starts the item request, whose
 * callback starts a second request for the event, and handleListeners wires the date label and the
 * save icon. The calendar field is shared by the event callback and both picker callbacks, and it
 * must be non-null before saving is allowed. Saving takes two requests: the whole item is updated
 * first, and only a result of 0 leads to the tag update.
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
import com.gallerex.touch.Entity.Item;
import com.gallerex.touch.Entity.TripEvent;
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

/**
 * Acts as the listener for both picker dialogs, so their results arrive in onDateSet and onTimeSet
 * on this fragment.
 */
public class Edit_Trip_Item_Fragment extends Fragment implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {
    /**
     * Static, so it is shared by every instance of this fragment; initialize sets it from the "ID"
     * argument, and the save handler sends it both as the item's "ID" and as the tag request's
     * ITEM_ID.
     */
    private static int ID;
    /**
     * Upper bound of the range spinner, which lists 1 to RANGE, so position i holds the value i +
     * 1.
     */
    private static final int RANGE = 30;
    /**
     * Start date and time being edited; it stays null until the event loads or a picker reports a
     * value, and the save handler refuses to send while it is null.
     */
    private Calendar calendar = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_edit__trip__item_, container, false);
        // findViews must run first, because initialize and handleListeners reach the widgets only
        // through the Helper fields it assigns.
        findViews(view);
        initialize(view);
        handleListeners(view);

        return view;
    }

    private void initialize(final View view) {

        // Bundle.getInt returns 0 when the "ID" key is absent, so a missing argument makes every
        // request use item 0.
        ID = getArguments().getInt("ID");
        List<String> accessTypeList = new ArrayList<>();
        // Spinner entries follow AccessType.values() declaration order, and the fixed 0/1
        // selection made when the event loads depends on that order.
        for (Enums.AccessType accessType : Enums.AccessType.values())
            accessTypeList.add(accessType.toString());

        ArrayAdapter<String> accessTypeAdapter =
                new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, accessTypeList);
        accessTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Helper.editTripAccessTypeSpinner.setAdapter(accessTypeAdapter);

        List<Integer> rangeList = new ArrayList<>();
        for (int i = 1; i <= RANGE; i++)
            rangeList.add(i);

        ArrayAdapter<Integer> rangeAdapter =
                new ArrayAdapter<Integer>(view.getContext(), android.R.layout.simple_spinner_item, rangeList);
        rangeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Helper.editTripRangeSpinner.setAdapter(rangeAdapter);

        // The item ID goes to the server as a text/plain request body built from its decimal
        // string.
        RequestBody id =
                RequestBody.create(MediaType.parse("text/plain"), "" + ID);

        // The request runs asynchronously and Retrofit delivers the callbacks on the main thread,
        // so the form stays empty until the response arrives.
        ServiceGenerator.createService(ItemAPI.class)
                .get(Setting.getDeviceToken(view.getContext()), id)
                .enqueue(new Callback<Item>() {
                    @Override
                    public void onResponse(Call<Item> call, Response<Item> response) {

                        // A failed status or an empty body is only logged; the form then stays
                        // blank and calendar stays null, so saving is blocked until a date or time
                        // is picked.
                        if (response.isSuccessful() && response.body() != null) {

                            Item item = response.body();
                            // get image and display in image_view
                            Picasso.get()
                                    .load("http://server.example/Touch/Event_Images/" + item.getImage())
                                    .resize(250, 250)
                                    .into(Helper.editTripImage_imageview, new com.squareup.picasso.Callback() {
                                        // Both outcomes hide the spinner and show the image view,
                                        // so the view is made visible even when the download
                                        // fails.
                                        @Override
                                        public void onSuccess() {
                                            Helper.editTrip_image_progressbar.setVisibility(View.GONE);
                                            Helper.editTripImage_imageview.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            Helper.editTrip_image_progressbar.setVisibility(View.GONE);
                                            Helper.editTripImage_imageview.setVisibility(View.VISIBLE);
                                            MainActivity.log("error while download image trip edit");
                                        }
                                    });

                            // The event request needs the event ID stored on the item, so it can
                            // only start inside this callback, after the item has arrived.
                            RequestBody trip_id = RequestBody.create(MediaType.parse("text/plain"), item.getEvent());
                            ServiceGenerator
                                    .createService(ItemAPI.class)
                                    .trip_getEvent(Setting.getDeviceToken(view.getContext()), trip_id)
                                    .enqueue(new Callback<TripEvent>() {
                                        @Override
                                        public void onResponse(Call<TripEvent> call, Response<TripEvent> response) {
                                            if (response.isSuccessful() && response.body() != null) {
                                                // set edit trip trip fields
                                                TripEvent event = response.body();
                                                Helper.editTripDateTextView.setText(Setting.getShownTime(event.getStartDate()));
                                                Helper.editTripLocationEdittext.setText(event.getLocation());
                                                Helper.editTripDescriptionEdittext.setText(event.getDescription());
                                                Helper.editTripTitleEdittext.setText(event.getTitle());
                                                // range and access type spinners
                                                Helper.editTripRangeSpinner.setSelection(event.getRange() - 1);
                                                // Only the exact, case-sensitive string "PUBLIC"
                                                // selects position 0, the first AccessType entry;
                                                // every other value selects position 1.
                                                Helper.editTripAccessTypeSpinner.setSelection(item.getAccessType().equals("PUBLIC") ? 0 : 1);

                                                // Seeds calendar from the event's start date, so the
                                                // user can save without reopening the pickers.
                                                calendar = Setting.getTime(event.getStartDate(), true);
                                            } else
                                                MainActivity.log("Error while get parse event");

                                        }

                                        @Override
                                        public void onFailure(Call<TripEvent> call, Throwable t) {
                                            MainActivity.log("Error while get event");
                                        }
                                    });

                            // A null tag list is replaced with an empty one, so the array
                            // conversion below always has a list to copy.
                            if (item.getTags() == null)
                                item.setTags(new LinkedList<String>());
                            Helper.editTrip_tags.setTags(item.getTags().toArray(new String[item.getTags().size()]));

                        } else
                            MainActivity.log("error while edit parse trip");
                    }

                    @Override
                    public void onFailure(Call<Item> call, Throwable t) {
                        MainActivity.log("error while edit trip");
                    }
                });

    }

    private void handleListeners(final View view) {

        // One click opens both the time dialog and the date dialog, and each reports to this
        // fragment; the two callbacks update the same calendar independently.
        Helper.editTripDateTextView.setOnClickListener(v -> {
            // These arguments only set where the dialogs start; they are not read from calendar.
            TimePickerDialog timePickerDialog =
                    TimePickerDialog.newInstance(Edit_Trip_Item_Fragment.this, 15, 0, true);
            timePickerDialog.show(getFragmentManager(), "timePicker");
            DatePickerDialog datePickerDialog =
                    DatePickerDialog.newInstance(Edit_Trip_Item_Fragment.this, 2019, 4, 15);
            datePickerDialog.show(getFragmentManager(), "datePicker");
        });

        Helper.edit_item_save_icon.setOnClickListener(v -> {

            final String title = Helper.editTripTitleEdittext.getText().toString();
            String description = Helper.editTripDescriptionEdittext.getText().toString();
            String location = Helper.editTripLocationEdittext.getText().toString();

            // getText().toString() does not return null, so only the empty checks and the calendar
            // check can reject; tags, range and access type are not validated.
            if (title == null || title.isEmpty() ||
                    description == null || description.isEmpty() ||
                    location == null || location.isEmpty() || calendar == null) {
                MainActivity.toast(view.getContext(), "Fill all the fields !");
            } else {
                // edit trip item fields
                Helper.editTrip_add_progressbar.setVisibility(View.VISIBLE);
                // The form stays hidden behind the progress bar until the update request ends;
                // both update callbacks undo this before any tag request starts.
                Helper.editTrip_content.setVisibility(View.GONE);
                // Form fields for update_whole_item; the values are read again from the widgets,
                // and "key" is always "trip".
                Map<String, String> body = new HashMap<>();
                body.put("title", Helper.editTripTitleEdittext.getText().toString());
                body.put("ID", ID + "");
                body.put("key", "trip");
                body.put("location", Helper.editTripLocationEdittext.getText().toString());
                body.put("description", Helper.editTripDescriptionEdittext.getText().toString());
                body.put("start_date", Setting.getTime(calendar, true));
                // Sends the spinner's value, not its position; for example, position 4 sends "5".
                body.put("range_number", Helper.editTripRangeSpinner.getSelectedItem().toString());
                body.put("access_type", Helper.editTripAccessTypeSpinner.getSelectedItem().toString());
                body.put("Token", Setting.getDeviceToken_str(view.getContext()));

                // list of tags
                List<String> tagList = Helper.editTrip_tags.getTags();
                if (tagList == null)
                    tagList = new LinkedList<>();
                // Each tag becomes a key with the value "1", so duplicate tags collapse into one
                // entry; for example, the tags a, b, a give {a=1, b=1}.
                final HashMap<String, String> tags = new HashMap<>();
                for (String tag : tagList)
                    tags.put(tag + "", "1");

                ServiceGenerator.createService(ItemAPI.class)
                        .update_whole_item(body)
                        .enqueue(new Callback<Integer>() {
                            @Override
                            public void onResponse(Call<Integer> call, Response<Integer> response) {
                                Helper.editTrip_add_progressbar.setVisibility(View.GONE);
                                Helper.editTrip_content.setVisibility(View.VISIBLE);
                                // Only a body of 0 counts as success and triggers the tag request;
                                // 1 shows an error toast, and any other value does nothing.
                                if (response.isSuccessful() && response.body() != null) {

                                    switch (response.body()) {
                                        case 0:
                                            // ITEM_ID and Token go into the same map that holds
                                            // the tags, so the tag request carries the item ID
                                            // from the static ID field alongside them.
                                            tags.put("ITEM_ID", ID + "");
                                            tags.put("Token", Setting.getDeviceToken_str(view.getContext()));
                                            ServiceGenerator.createService(ItemAPI.class)
                                                    .editTags(tags)
                                                    .enqueue(new Callback<Integer>() {
                                                        @Override
                                                        public void onResponse(Call<Integer> call, Response<Integer> response) {

                                                            // The status code is not checked here, only that a
                                                            // body was parsed; 0 finishes the edit and 1 reports
                                                            // an error.
                                                            if (response.body() != null) {

                                                                switch (response.body()) {
                                                                    case 0:
                                                                        // The success toast and the return to MainActivity
                                                                        // are passed as a callback to
                                                                        // checkForRateAndFeedBack instead of running here.
                                                                        MainActivity.checkForRateAndFeedBack(view.getContext(), () -> {
                                                                            MainActivity.toast(view.getContext(), view.getContext().getString(R.string.edited));
                                                                            // Starts a new MainActivity from the view's context;
                                                                            // this fragment's activity is not finished here.
                                                                            view.getContext().startActivity(new Intent(view.getContext(), MainActivity.class));
                                                                        });
                                                                        break;
                                                                    case 1:
                                                                        MainActivity.toast(view.getContext(), view.getContext().getString(R.string.an_error_occurred));
                                                                        break;
                                                                }

                                                            } else
                                                                MainActivity.log("Error while parse put tags");

                                                        }

                                                        @Override
                                                        public void onFailure(Call<Integer> call, Throwable t) {
                                                            MainActivity.log("Error while put tags");
                                                        }
                                                    });
                                            break;
                                        case 1:
                                            MainActivity.toast(view.getContext(), view.getContext().getString(R.string.an_error_occurred));
                                            break;
                                    }

                                } else
                                    MainActivity.log("Error while editTrip item parse");

                            }

                            @Override
                            public void onFailure(Call<Integer> call, Throwable t) {
                                // Restores the form on a network failure as well, so the save icon
                                // can be tapped again.
                                Helper.editTrip_add_progressbar.setVisibility(View.GONE);
                                Helper.editTrip_content.setVisibility(View.VISIBLE);
                                MainActivity.log("Error while editTrip item");
                            }
                        });
            }

        });

    }

    private void findViews(View view) {

        // Each widget is stored in a static Helper field, which the rest of this class and its
        // callbacks read instead of local references; a later inflate of this layout overwrites
        // them.
        Helper.editTripTitleEdittext = view.findViewById(R.id.edit_trip_item_title);
        Helper.editTripDescriptionEdittext = view.findViewById(R.id.edit_trip_item_description);
        Helper.editTripLocationEdittext = view.findViewById(R.id.edit_trip_item_location);
        Helper.editTripDateTextView = view.findViewById(R.id.edit_trip_item_choose_date);
        Helper.editTripAccessTypeSpinner = view.findViewById(R.id.edit_trip_item_accesstype);
        Helper.editTripRangeSpinner = view.findViewById(R.id.edit_trip_item_attenders);
        Helper.editTripImage_imageview = view.findViewById(R.id.edit_trip_item_image);
        Helper.editTrip_content = view.findViewById(R.id.edit_trip_item_linear);
        Helper.editTrip_image_progressbar = view.findViewById(R.id.edit_trip_image_progressbar);
        Helper.editTrip_add_progressbar = view.findViewById(R.id.edit_trip_item_progress_bar);
        Helper.editTrip_tags = view.findViewById(R.id.edit_trip_item_tags);

    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // Creates calendar on demand, starting from the current time, when a picker fires before
        // the event has loaded.
        if (calendar == null)
            calendar = Calendar.getInstance();
        // Sets only the year, month and day, and keeps any hour and minute already chosen.
        calendar.set(year, month, day);

    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hour, int minute) {
        if (calendar == null)
            calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // The label is refreshed only here, so a date picked on its own is not shown until a time
        // is picked.
        Helper.editTripDateTextView.setText(Setting.getShownTime(calendar));
    }
}
