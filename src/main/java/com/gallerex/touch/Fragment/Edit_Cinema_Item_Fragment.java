/*
 * A form for editing an existing cinema event item. Creating the view binds its widgets into
 * static Helper fields, fills the access-type and range spinners, then loads the item by ID and,
 * inside that callback, its event, and fills the form from both. The date/time pickers write into
 * the shared calendar field. Saving checks the fields, sends the whole item, and only after a 0
 * reply sends the tags, then returns to MainActivity. The static ID, the Helper views and calendar
 * are the state that links loading, picking and saving.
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
import com.gallerex.touch.Entity.CinemaEvent;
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

/**
 * Implements both picker listeners so this same instance receives the chosen date and time and
 * merges them into one calendar.
 */
public class Edit_Cinema_Item_Fragment extends Fragment implements DatePickerDialog.OnDateSetListener , TimePickerDialog.OnTimeSetListener {

    /**
     * Upper bound of the range spinner, whose entries run from 1 to 30 inclusive, so the entry at
     * position p holds p+1.
     */
    private static final int RANGE =30;
    /**
     * Static, so it is shared by every instance of this fragment; set from the "ID" argument in
     * initialize and read again by the save and tag requests.
     */
    private static int ID;
    /**
     * Stays null until the event's start date is parsed or a picker fires; the save handler
     * refuses to send while it is null.
     */
    private Calendar calendar=null; // get full date and time

    public Edit_Cinema_Item_Fragment() { }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // findViews must run first, because initialize and handleListeners reach the widgets only
        // through the Helper fields it assigns.
        View view= inflater.inflate(R.layout.fragment_edit__cinema__item_, container, false);
        findViews(view);
        initialize(view);
        handleListeners(view);
        return  view;
    }

    /**
     * Loading is asynchronous: the spinners are filled at once, but the text fields, image,
     * selections and calendar are filled only when the server replies.
     */
    private void initialize(View view) {
        // get Id of cinema item
        ID=getArguments().getInt("ID");
        // create access type spinner
        List<String> access_type=new ArrayList<>();
        // One spinner entry per enum constant, in declaration order; on save the selected entry's
        // text is sent as access_type.
        for(Enums.AccessType t:Enums.AccessType.values()){
            access_type.add(t.toString());
        }
        ArrayAdapter<String> accessTypeAdapter=new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item,access_type);
        accessTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Helper.editCinemaAccessTypeSpinner.setAdapter(accessTypeAdapter);
        // Create range spinner
        List<Integer> range=new ArrayList<>();
        // Builds the list 1..RANGE; a loaded range of 5 is later selected at position 4 (range
        // minus one).
        for(int i=1;i<=RANGE;i++){
            range.add(i);
        }
        ArrayAdapter<Integer> rangeAdapter=new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item,range);
        rangeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Helper.editCinemaRangeSpinner.setAdapter(rangeAdapter);

        // get item object and parse event object and set all data
        // get item from server
        RequestBody ID_rb = RequestBody.create(MediaType.parse("text/plain"), ID + "");
        // The ID is sent as a plain-text body, e.g. 42 becomes "42", together with the device
        // token.
        ServiceGenerator.createService(ItemAPI.class)
                .get(Setting.getDeviceToken(view.getContext()) , ID_rb).enqueue(new Callback<Item>() {
            @Override
            public void onResponse(Call<Item> call, Response<Item> response) {
                // Any failed reply or empty body is only logged, so the form stays empty and
                // calendar stays null, which blocks saving.
                if(response.isSuccessful() && response.body() != null){

                    // Final so the nested callbacks can read its event key, access type and tags.
                    final Item item=response.body();
                    // download image of cinema item
                    Picasso.get().load("http://images.example/Touch/Event_Images/" + item.getImage())
                            .resize(250 ,250).into(Helper.editCinemaImage_imageview, new com.squareup.picasso.Callback() {
                        // Both image callbacks hide the progress bar and show the image view, so a
                        // failed download still ends the loading state.
                        @Override
                        public void onSuccess() {
                            // set picture visible and progress bar gone
                            Helper.editCinema_image_progressbar.setVisibility(View.GONE);
                            Helper.editCinemaImage_imageview.setVisibility(View.VISIBLE);
                        }
                        @Override
                        public void onError(Exception e) {
                            // set picture visible and progress bar gone
                            Helper.editCinema_image_progressbar.setVisibility(View.GONE);
                            Helper.editCinemaImage_imageview.setVisibility(View.VISIBLE);
                            MainActivity.log("error while download image cinema edit");
                        }
                    });

                    // get event from server
                    RequestBody key_rb = RequestBody.create(MediaType.parse("text/plain"), item.getEvent());
                    // Nested because it needs the event key from the item; the event request
                    // starts only after the item has arrived.
                    ServiceGenerator.createService(ItemAPI.class)
                            .cinema_getEvent(Setting.getDeviceToken(view.getContext()),key_rb).enqueue(new Callback<CinemaEvent>() {
                        @Override
                        public void onResponse(Call<CinemaEvent> call, Response<CinemaEvent> response) {
                            if(response.isSuccessful() && response.body() != null){
                                // set all data
                                CinemaEvent event=response.body();

                                // The shown date and the calendar are both taken from the event's
                                // start date, so saving works without opening the pickers.
                                Helper.editCinemaDateTextView.setText(Setting.getShownTime(event.getStartDate()));
                                Helper.editCinemaLocationEdittext.setText(event.getLocation());
                                Helper.editCinemaDescriptionEdittext.setText(event.getDescription());
                                Helper.editCinemaTitleEdittext.setText(event.getTitle());
                                Helper.editCinemaFilmNameEdittext.setText(event.getFilmName());
                                // The range selection uses range minus one, so a range of 1 maps
                                // to position 0; access type selects position 0 for "PUBLIC" and 1
                                // for any other value.
                                calendar=Setting.getTime(event.getStartDate(),true);
                                // set range selected
                                Helper.editCinemaRangeSpinner.setSelection(event.getRange()-1);
                                // set access type selected
                                Helper.editCinemaAccessTypeSpinner.setSelection(item.getAccessType().equals("PUBLIC") ? 0:1);

                            }else{
                                MainActivity.log("Error while get parse event");
                            }
                        }
                        @Override
                        public void onFailure(Call<CinemaEvent> call, Throwable t) {
                            MainActivity.log("Error while get event");
                        }
                    });
                    // A null tag list is swapped for an empty one so the toArray call below works;
                    // tags are set straight away and do not wait for the event reply.
                    if(item.getTags() == null){
                        item.setTags(new LinkedList<String>());
                    }
                    // set tags
                    Helper.editCinema_tags.setTags(item.getTags().toArray(new String[item.getTags().size()]));

                }else{
                    MainActivity.log("error while edit parse cinema");
                }
            }
            @Override
            public void onFailure(Call<Item> call, Throwable t) {
                MainActivity.log("error while edit cinema");
            }
        });
    }

    /**
     * Wires two listeners: the date text opens the pickers, and the save icon checks the fields
     * and sends the update.
     */
    private void handleListeners(final View view) {
        // Both dialogs open at fixed start values, not at the date already loaded into calendar;
        // their results arrive in onTimeSet and onDateSet.
        Helper.editCinemaDateTextView.setOnClickListener(v -> {
                    TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                            Edit_Cinema_Item_Fragment.this,
                            15,
                            0,
                            true
                    );
                    timePickerDialog.show(getFragmentManager(), "timePicker");
                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                            Edit_Cinema_Item_Fragment.this,
                            2019,
                            4,
                            15
                    );
                    datePickerDialog.show(getFragmentManager(), "datePicker");
                }
        );
        // The save flow runs two requests in a row: the whole item first, then the tags, and the
        // tags only when the first reply is 0.
        Helper.edit_item_save_icon.setOnClickListener(v -> {
            String title =Helper.editCinemaTitleEdittext.getText().toString();
            String description =Helper.editCinemaDescriptionEdittext.getText().toString();
            String location =Helper.editCinemaLocationEdittext.getText().toString();
            // Title, description, location and a set calendar are required; film name may be empty
            // and is sent as it is.
            if(title ==null || title.isEmpty() || description ==null || description.isEmpty()
                    ||location ==null||location.isEmpty() || calendar ==null){
                MainActivity.toast(view.getContext(),getString(R.string.fill_all_the_fields));
                return;
            }
            // start edit item
            //show progress bar gone content
            Helper.editCinema_add_progressbar.setVisibility(View.VISIBLE);
            // The form is hidden while the request runs; both callbacks of the update call show it
            // again.
            Helper.editCinema_content.setVisibility(View.GONE);
            // prepare parameters
            Map<String,String> edit_param_item =new HashMap<>();
            // The text fields are read again here rather than reused from the checked values; key
            // marks the item as a cinema item.
            edit_param_item.put("ID",ID+"");
            edit_param_item.put("title"                   , Helper.editCinemaTitleEdittext.getText().toString());
            edit_param_item.put("key"                     , "cinema");
            edit_param_item.put("location"                , Helper.editCinemaLocationEdittext.getText().toString());
            edit_param_item.put("description"             , Helper.editCinemaDescriptionEdittext.getText().toString());
            edit_param_item.put("film_name"               , Helper.editCinemaFilmNameEdittext.getText().toString());
            // The start date is formatted from calendar by Setting.getTime, the same helper that
            // parsed it at load time.
            edit_param_item.put("start_date"              , Setting.getTime(calendar,true));
            // Sends the selected entry's text, e.g. position 4 sends "5".
            edit_param_item.put("range_number"            , Helper.editCinemaRangeSpinner.getSelectedItem().toString());
            edit_param_item.put("access_type"             , Helper.editCinemaAccessTypeSpinner.getSelectedItem().toString());
            edit_param_item.put("Token"                   , Setting.getDeviceToken_str(view.getContext()));
            List<String> tags;
            // test if list of tags null then create empty list
            if(Helper.editCinema_tags.getTags()== null){
                tags=new LinkedList<>();
            }else{
                tags=Helper.editCinema_tags.getTags();
            }
            // Each tag becomes a key with value "1", so duplicate tags collapse into one entry;
            // final because the update callback adds to it and sends it.
            final Map<String,String> tags_map=new HashMap<>(); // param request
            // parse list of tags as map to giving it to request
            for (String str:tags) {
                tags_map.put(""+str,"1");
            }
            // handle data and request
            ServiceGenerator.createService(ItemAPI.class)
                            .update_whole_item(edit_param_item).enqueue(new Callback<Integer>() {
                // Reply 0 means success and 1 an error; any other number only restores the form,
                // with no message.
                @Override
                public void onResponse(Call<Integer> call, Response<Integer> response) {
                    // set progress bar gone
                    Helper.editCinema_add_progressbar.setVisibility(View.GONE);
                    // set content visible
                    Helper.editCinema_content.setVisibility(View.VISIBLE);

                    if(response.isSuccessful() && response.body() !=null){
                        switch (response.body()){
                            case 0: // ok
                                // add tags
                                tags_map.put("ITEM_ID",""+ID); // put id and edit tags
                                tags_map.put("Token",Setting.getDeviceToken_str(view.getContext())); // put token
                                // Tags are edited in a separate request, so an item update can
                                // succeed while the tag update fails and is only logged.
                                ServiceGenerator.createService(ItemAPI.class).editTags(tags_map).enqueue(new Callback<Integer>() {
                                    @Override
                                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                                        // Unlike the other callbacks, this one checks only the
                                        // body and not isSuccessful.
                                        if(response.body() !=null){
                                            switch (response.body()){
                                                case 0: // ok
                                                    // The success toast and the return to MainActivity
                                                    // are passed as a callback, so
                                                    // checkForRateAndFeedBack decides when they run.
                                                    MainActivity.checkForRateAndFeedBack(view.getContext(),() ->{
                                                        // toast successfully edited item and start main activity
                                                        MainActivity.toast(view.getContext(), view.getContext().getString(R.string.edited));
                                                        view.getContext().startActivity(new Intent(view.getContext(), MainActivity.class));
                                                    });
                                                    break;
                                                case 1: // unknown
                                                    MainActivity.toast(view.getContext(), view.getContext().getString(R.string.an_error_occurred));
                                                    break;
                                            }
                                        }else{
                                            MainActivity.log("Error while parse put tags");
                                        }
                                    }
                                    @Override
                                    public void onFailure(Call<Integer> call, Throwable t) {
                                        MainActivity.log("Error while put tags");
                                    }
                                });

                                break;
                            case 1: // unknown
                                MainActivity.toast(view.getContext(), v.getContext().getString(R.string.an_error_occurred));
                                break;
                        }
                    }else{
                        MainActivity.log("Error while editCinema item parse");
                    }
                }
                // A transport failure also shows the form again so the user can try to save once
                // more.
                @Override
                public void onFailure(Call<Integer> call, Throwable t) {
                    // set progress bar gone
                    Helper.editCinema_add_progressbar.setVisibility(View.GONE);
                    // set content visible
                    Helper.editCinema_content.setVisibility(View.VISIBLE);
                    MainActivity.log("Error while editCinema item");
                }
            });

        });

    }

    /**
     * The widgets are stored in static Helper fields, which the callbacks and listeners read
     * instead of keeping local references.
     */
    private void findViews(View view) { // get base on id views
        Helper.editCinemaTitleEdittext =view.findViewById(R.id.edit_cinema_item_title);
        Helper.editCinemaDescriptionEdittext =view.findViewById(R.id.edit_cinema_item_description);
        Helper.editCinemaFilmNameEdittext=view.findViewById(R.id.edit_cinema_item_film_name);
        Helper.editCinemaLocationEdittext =view.findViewById(R.id.edit_cinema_item_location);
        Helper.editCinemaDateTextView=view.findViewById(R.id.edit_cinema_item_choose_date);
        Helper.editCinemaAccessTypeSpinner=view.findViewById(R.id.edit_cinema_item_accesstype);
        Helper.editCinemaRangeSpinner =view.findViewById(R.id.edit_cinema_item_attenders);
        Helper.editCinemaImage_imageview = view.findViewById(R.id.edit_cinema_item_image);
        Helper.editCinema_content =view.findViewById(R.id.edit_cinema_item_linear);
        Helper.editCinema_image_progressbar=view.findViewById(R.id.edit_cinema_image_progressbar);
        Helper.editCinema_add_progressbar =view.findViewById(R.id.edit_cinema_item_progress_bar);
        Helper.editCinema_tags=view.findViewById(R.id.edit_cinema_item_tags);
    }

    /**
     * Changes only year, month and day, keeping the hour and minute already in calendar; with no
     * event loaded, it starts from the current time. The shown text is left unchanged here.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // update data
        if(calendar == null) calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
    }

    /**
     * Sets hour and minute, leaving seconds as they were in calendar, then refreshes the shown
     * text; with no calendar yet, the date part is today's.
     */
    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        //updated data
        if(calendar == null) calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY,hourOfDay);
        calendar.set(Calendar.MINUTE,minute);
        Helper.editCinemaDateTextView.setText(Setting.getShownTime(calendar));
    }
}
