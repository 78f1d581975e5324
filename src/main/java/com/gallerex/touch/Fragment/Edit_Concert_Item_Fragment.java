/*
 * Loads one concert item and its event from the server into an edit form, then sends the edited
 * values back. onCreateView stores the form's views in static Helper fields, fills the two
 * spinners and starts the loading requests, then attaches the click handlers. State is shared
 * through those Helper fields, the static ID and the calendar field. The calendar is filled by the
 * loaded event or by the picker callbacks, and save reads it. Saving is a chain: the whole item is
 * updated first, and the tags are sent only when that update returns 0.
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
import com.gallerex.touch.Entity.ConcertEvent;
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

public class Edit_Concert_Item_Fragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {


    /**
     * Item id read from the fragment arguments. It is used in the load request, in the update body
     * and in the tag map. Being static, it holds the value from the last fragment that ran
     * initialize.
     */
    private static int ID;
    /**
     * Upper bound of the range spinner, which lists 1 through RANGE, so position p holds the value
     * p + 1.
     */
    private static final int RANGE = 30;
    /**
     * Chosen start date and time. It stays null until the event loads or a picker callback fires,
     * and save refuses to run while it is null.
     */
    private Calendar calendar =null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit__concert__item_, container, false);
        // findViews must come first, because initialize and handleListeners read the views through
        // Helper's static fields and would hit nulls otherwise.
        findViews(view);
        initialize(view);
        handleListeners(view);
        return view;
    }

    private void initialize(View view)
    {

        // Throws if the fragment was created without arguments, since getArguments() would then be
        // null.
        ID = getArguments().getInt("ID");
        MainActivity.toast(view.getContext()  ,ID +" is");
        //set access_type spinner values
        List<String> accessTypeList = new ArrayList<>();
        // The spinner shows the enum constants in declaration order, so a position maps back to a
        // constant by that order.
        for (Enums.AccessType accessType : Enums.AccessType.values()) {
            accessTypeList.add(accessType.toString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item, accessTypeList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Helper.editConcertAccessTypeSpinner.setAdapter(adapter);


        //set range spinner values
        List<Integer> list = new ArrayList<>();
        for (int i=1;i<=RANGE;i++)
            list.add(i);
        ArrayAdapter<Integer> adapter_number = new ArrayAdapter<>(view.getContext(),android.R.layout.simple_spinner_item,list);
        adapter_number.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Helper.editConcertRangeSpinner.setAdapter(adapter_number);


        // The id goes out as a text/plain request body together with the device token.
        RequestBody ID_body = RequestBody.create(MediaType.parse("text/plain"),ID+"");
        ServiceGenerator.createService(ItemAPI.class).get(Setting.getDeviceToken(view.getContext()),ID_body).enqueue(
                new Callback<Item>() {
                    @Override
                    public void onResponse(Call<Item> call, Response<Item> response) {


                        // Failed responses and empty bodies only log, so the form keeps its empty
                        // fields and the image progress bar stays up.
                        if (response.isSuccessful()&&response.body()!=null)
                        {
                           final Item item = response.body();
                            //set image to imageview
                            Picasso.get().load("http://media.example/Touch/Event_Images/"+item.getImage())
                                    .resize(250, 250).
                                    into(Helper.editConcertImage_imageview, new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onSuccess() {
                                            // Both outcomes swap the progress bar for the image
                                            // view, so the spinner never stays visible once
                                            // Picasso finishes.
                                            Helper.editConcert_image_progressbar.setVisibility(View.GONE);
                                            Helper.editConcertImage_imageview.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            Helper.editConcert_image_progressbar.setVisibility(View.GONE);
                                            Helper.editConcertImage_imageview.setVisibility(View.VISIBLE);
                                            MainActivity.log("error while download image concert edit");
                                        }
                                    });


                            // This second request is nested here because it needs the event id
                            // taken from the loaded item.
                            RequestBody EVENT_ID_body = RequestBody.create(MediaType.parse("text/plain"),item.getEvent());
                            ServiceGenerator.createService(ItemAPI.class).concert_getEvent(Setting.getDeviceToken(view.getContext()),EVENT_ID_body).enqueue(new Callback<ConcertEvent>() {
                                @Override
                                public void onResponse(Call<ConcertEvent> call, Response<ConcertEvent> response) {
                                    if (response.isSuccessful()&&response.body()!=null)
                                    {
                                        ConcertEvent concertEvent = response.body();
                                        Helper.editConcertDateTextView.setText(Setting.getShownTime(concertEvent.getStartDate()));
                                        Helper.editConcertLocationEdittext.setText(concertEvent.getLocation());
                                        Helper.editConcertDescriptionEdittext.setText(concertEvent.getDescription());
                                        Helper.editConcertTitleEdittext.setText(concertEvent.getTitle());
                                        Helper.editConcertSingerEdittext.setText(concertEvent.getSinger());
                                        // Setting calendar from the loaded start lets the user
                                        // save without opening the pickers, which satisfies the
                                        // null check on save.
                                        calendar = Setting.getTime(concertEvent.getStartDate(),true);
                                        // The range value maps to position value - 1; a range of 5
                                        // selects position 4. A value outside 1..30 would be an
                                        // invalid position.
                                        Helper.editConcertRangeSpinner.setSelection(concertEvent.getRange() - 1);
                                        // Position 0 is chosen when the item's access type equals
                                        // PUBLIC ignoring case, otherwise position 1. This runs
                                        // only after both requests succeed.
                                        Helper.editConcertAccessTypeSpinner.setSelection(item.getAccessType().equalsIgnoreCase("PUBLIC")?0:1);

                                    }else {
                                        MainActivity.log("Error while get parse event");
                                    }
                                }

                                @Override
                                public void onFailure(Call<ConcertEvent> call, Throwable t) {
                                    MainActivity.log("Error while get event");
                                }
                            });


                            //set tags
                            if (item.getTags()==null)
                                item.setTags(new LinkedList<>());
                            // A null tag list is replaced by an empty one first, so toArray yields
                            // an empty array instead of failing.
                            Helper.editConcert_tags.setTags(item.getTags().toArray(new String[item.getTags().size()]));

                        }else {
                            MainActivity.log("error while edit parse concert");
                        }

                    }

                    @Override
                    public void onFailure(Call<Item> call, Throwable t) {
                        MainActivity.log("error while edit concert");
                    }
                }
        );

    }


    private void handleListeners(View view)
    {
        // One click opens both dialogs, the time picker and then the date picker, each with fixed
        // initial values. Each dialog writes its own part into calendar through the callbacks
        // below.
        Helper.editConcertDateTextView.setOnClickListener(v-> {
            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(Edit_Concert_Item_Fragment.this
                    , 15,0 ,true);//Yes 24 hour time
            timePickerDialog.show(Edit_Concert_Item_Fragment.this.getFragmentManager(), "timePicker");

            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(Edit_Concert_Item_Fragment.this, 2019, 4 , 15);
            datePickerDialog.show(this.getFragmentManager() , "datePicker");
        });

        //handle click on save
        Helper.edit_item_save_icon.setOnClickListener(v->
        {
            //first validate all is filled
            String title = Helper.editConcertTitleEdittext.getText().toString();
            String description = Helper.editConcertDescriptionEdittext.getText().toString();
            String singer = Helper.editConcertSingerEdittext.getText().toString();
            String location = Helper.editConcertLocationEdittext.getText().toString();

            // The date check uses calendar, not the label text, so a label filled any other way
            // still fails validation.
            if (title==null||title.isEmpty()||description==null||description.isEmpty()||singer==null||singer.isEmpty()||location==null||location.isEmpty()||calendar==null)
            {
                MainActivity.toast(view.getContext(),"Fill all the fields !");
            }else {
                // The form is hidden while the update runs. Both onResponse and onFailure restore
                // it.
                Helper.editConcert_add_progressbar.setVisibility(View.VISIBLE);
                Helper.editConcert_content.setVisibility(View.GONE);
                Map<String ,String> body_map = new HashMap<>();
                // Field values are read again from the views rather than reused from the validated
                // locals. Nothing changes between the two reads in this handler.
                body_map.put("ID", ID+"");
                body_map.put("title" , Helper.editConcertTitleEdittext.getText().toString());
                body_map.put("key","concert");
                body_map.put("location" ,Helper.editConcertLocationEdittext.getText().toString());
                body_map.put("description",Helper.editConcertDescriptionEdittext.getText().toString());
                body_map.put("singer" , Helper.editConcertSingerEdittext.getText().toString());

                // The calendar is turned back into the server's string form with the same
                // Setting.getTime helper, called with true as on load.
                body_map.put("start_date",Setting.getTime(calendar,true));
                // This sends the selected Integer as text; position 4 sends "5".
                body_map.put("range_number" , Helper.editConcertRangeSpinner.getSelectedItem().toString());
                body_map.put("access_type" , Helper.editConcertAccessTypeSpinner.getSelectedItem().toString());
                body_map.put("Token" , Setting.getDeviceToken_str(view.getContext()));
                List<String>  tags = Helper.editConcert_tags.getTags();
                if (tags==null)
                   tags = new LinkedList<>();
                // Each tag becomes a key with value "1", so duplicate tags collapse into one
                // entry.
                final Map<String ,String > tags_map =   new HashMap<>();
                for (String tag : tags)
                    tags_map.put(tag+"" ,"1");
                // The token travels inside body_map here, while the load requests pass it as a
                // separate argument.
                ServiceGenerator.createService(ItemAPI.class).update_whole_item(body_map).enqueue(new Callback<Integer>() {
                    @Override
                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                        Helper.editConcert_add_progressbar.setVisibility(View.GONE);
                        Helper.editConcert_content.setVisibility(View.VISIBLE);
                        if (response.isSuccessful()&&response.body()!=null)
                        {
                            // Unboxing the Integer body gives 0 for success and 1 for a server
                            // error. Any other code matches no case and shows nothing.
                            switch (response.body())
                            {
                                case 0:  //success
                                    //now put tags
                                    tags_map.put("ITEM_ID",ID+"");
                                    tags_map.put("Token",Setting.getDeviceToken_str(view.getContext()));
                                    ServiceGenerator.createService(ItemAPI.class).editTags(tags_map).enqueue(new Callback<Integer>() {
                                        @Override
                                        public void onResponse(Call<Integer> call, Response<Integer> response) {
                                            // Only a null body is checked here. A non-null body of
                                            // an unsuccessful response still goes through the
                                            // switch.
                                            if (response.body()!=null)
                                            {
                                                switch (response.body())
                                                {
                                                    case 0: //success

                                                        // The success toast and the return to MainActivity
                                                        // are handed to checkForRateAndFeedBack as a
                                                        // callback, not run directly here.
                                                        MainActivity.checkForRateAndFeedBack(view.getContext(), () ->
                                                        {
                                                            MainActivity.toast(view.getContext() ,view.getContext().getString(R.string.edited));
                                                            view.getContext().startActivity(new Intent(view.getContext() ,MainActivity.class));
                                                        });
                                                        break;
                                                    case 1: //error
                                                       MainActivity.toast(view.getContext() ,view.getContext().getString(R.string.an_error_occurred));
                                                        break;
                                                }
                                            }else
                                                MainActivity.log("Error while parse put tags");

                                        }

                                        @Override
                                        public void onFailure(Call<Integer> call, Throwable t) {
                                            MainActivity.log("Error while put tags");
                                        }
                                    });
                                    break;
                                case 1:
                                    MainActivity.toast(view.getContext(),"Error from server");
                                    break;
                            }
                        }
                        else {
                            MainActivity.log("Error while editConcert item parse");
                        }
                    }

                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {

                        Helper.editConcert_add_progressbar.setVisibility(View.GONE);
                        Helper.editConcert_content.setVisibility(View.VISIBLE);
                        MainActivity.log("Error while editConcert item");
                    }
                });
            }
        });
    }

    /**
     * Stores the inflated views in static Helper fields. The network callbacks and listeners reach
     * the views only through these fields.
     */
    private void findViews (View view)
    {
        Helper.editConcertTitleEdittext = view.findViewById(R.id.edit_concert_item_title);
        Helper.editConcertDescriptionEdittext = view.findViewById(R.id.edit_concert_item_description);
        Helper.editConcertSingerEdittext = view.findViewById(R.id.edit_concert_item_singer);
        Helper.editConcertLocationEdittext = view.findViewById(R.id.edit_concert_item_location);
        Helper.editConcertDateTextView = view.findViewById(R.id.edit_concert_item_choose_date);
        Helper.editConcertAccessTypeSpinner = view.findViewById(R.id.edit_concert_item_accesstype);
        Helper.editConcertRangeSpinner = view.findViewById(R.id.edit_concert_item_attenders);
        Helper.editConcertImage_imageview = view.findViewById(R.id.edit_concert_item_image);
        Helper.editConcert_content = view.findViewById(R.id.edit_concert_item_linear);
        Helper.editConcert_image_progressbar = view.findViewById(R.id.edit_concert_image_progressbar);
        Helper.editConcert_add_progressbar = view.findViewById(R.id.edit_concert_item_progress_bar);
        Helper.editConcert_tags = view.findViewById(R.id.edit_concert_item_tags);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth)
    {
        // Either callback may fire first, so each one creates calendar lazily and sets only its
        // own fields.
        if(calendar == null)
            calendar = Calendar.getInstance();
        // This three-argument set changes year, month and day but keeps hour and minute.
        // monthOfYear is zero-based, as Calendar expects.
        calendar.set(year , monthOfYear , dayOfMonth);
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute)
    {

        if(calendar == null)
            calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        // Only the time callback refreshes the label, so a date change alone is not shown until a
        // time is set.
        Helper.editConcertDateTextView.setText(Setting.getShownTime(calendar));
    }

}
