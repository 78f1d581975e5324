/*
 * Edits an existing restaurant item whose numeric ID arrives in the fragment arguments.
 * onCreateView binds the views, then initialize fills three spinners and loads the data in two
 * chained server calls: first the item, then its event. handleListeners wires a date/time chooser
 * and a save button. Saving sends two requests in order: one to update the whole item, then one
 * for its tags. The shared calendar field links the loaded event, the two picker callbacks and the
 * save check.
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
import com.gallerex.touch.Entity.RestaurantEvent;
import com.gallerex.touch.Interfaces.ItemAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Enums;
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

import static com.gallerex.touch.Management.MainActivity.checkForRateAndFeedBack;
import static com.gallerex.touch.Management.MainActivity.log;
import static com.gallerex.touch.Technical.Helper.*;

public class Edit_Restaurant_Item_Fragment extends Fragment implements DatePickerDialog.OnDateSetListener
        , TimePickerDialog.OnTimeSetListener {
    /**
     * Upper bound of the range spinner, which holds the values 1 to RANGE, so a range value r sits
     * at position r - 1.
     */
    private static final int RANGE = 30;
    /**
     * Stays null until the event's start date is loaded or a picker callback fires; the save
     * button refuses to send while it is null.
     */
    private Calendar calendar = null;
    /**
     * Static, so it is shared by every instance of this fragment; initialize sets it and the save
     * requests read it.
     */
    private static int ID;

    public Edit_Restaurant_Item_Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // findViews must run first, because initialize and handleListeners use the view fields
        // that it assigns.
        View view = inflater.inflate(R.layout.fragment_edit__restaurant__item_, container, false);
        findViews(view);
        initialize(view);
        handleListeners(view);
        return view;
    }

    private void initialize(final View view) {
        // The arguments bundle must hold an int under "ID"; Bundle.getInt returns 0 when the key
        // is absent.
        ID = getArguments().getInt("ID");
        MainActivity.toast(view.getContext(), ID + " is");

        //AccessType spinner
        List<String> access_type_adapterlist = new ArrayList<>();
        // Entries follow the enum's declaration order, and the positions later passed to
        // setSelection depend on that order.
        for (Enums.AccessType item : Enums.AccessType.values())
            access_type_adapterlist.add(item.toString());
        ArrayAdapter<String> access_type_adapter = new ArrayAdapter<>(view.getContext(),
                android.R.layout.simple_spinner_item, access_type_adapterlist);
        access_type_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        editRestaurantAccessTypeSpinner.setAdapter(access_type_adapter);

        //Range spinner
        List<Object> range_adapterlist = new ArrayList<>();
        // Position p holds the Integer p + 1; a stored range of 5 is therefore shown by selecting
        // position 4.
        for (int i = 1; i <= RANGE; i++)
            range_adapterlist.add(i);
        ArrayAdapter<Object> range_adapter = new ArrayAdapter<>(view.getContext(),
                android.R.layout.simple_spinner_item, range_adapterlist);
        range_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        editRestaurantRangeSpinner.setAdapter(range_adapter);

        //Meal type spinner
        List<String> mealtype_adapterlist = new ArrayList<>();
        // The selection code in the event callback maps BREAKFAST to 0, LUNCH to 1 and everything
        // else to 2, which matches these positions only while MealMode declares its values in that
        // order.
        for (Enums.MealMode item : Enums.MealMode.values())
            mealtype_adapterlist.add(item.toString());
        ArrayAdapter<String> mealtype_adapter = new ArrayAdapter<>(view.getContext(),
                android.R.layout.simple_spinner_item, mealtype_adapterlist);
        mealtype_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        editRestaurantMealTypeSpinner.setAdapter(mealtype_adapter);

        //Get the restaurant first
        RequestBody ID_part = RequestBody.create(MediaType.parse("text/plain"), ID + "");
        // The ID goes as a text/plain request part together with the device token; the reply is
        // handled asynchronously in the callback below.
        Call<Item> call = ServiceGenerator.createService(ItemAPI.class).get(Setting.getDeviceToken(view.getContext()), ID_part);
        call.enqueue(new Callback<Item>() {
            @Override
            public void onResponse(Call<Item> call, Response<Item> response) {
                // The form is filled only from the second, nested request, which needs the event
                // reference that this item reply carries.
                if (response.isSuccessful() && response.body() != null) {
                    Item item = response.body();

                    //Load the image
                    Picasso.get().load("http://server.example/Touch/Event_Images/" + item.getImage()).resize(250, 250).into(editRestaurantImage_imageview, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            editRestaurant_image_progressbar.setVisibility(View.GONE);
                            editRestaurantImage_imageview.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            editRestaurant_image_progressbar.setVisibility(View.GONE);
                            editRestaurantImage_imageview.setVisibility(View.VISIBLE);
                            log("error while download image restaurant edit");
                        }
                    });

                    //Get the event of the item
                    RequestBody event_part = RequestBody.create(MediaType.parse("text/plain"), item.getEvent());
                    // Fetches the item's event; its fields fill the text inputs and spinners
                    // below.
                    Call<RestaurantEvent> eventCall = ServiceGenerator.createService(ItemAPI.class).restaurant_getEvent(Setting.getDeviceToken(view.getContext()), event_part);
                    eventCall.enqueue(new Callback<RestaurantEvent>() {
                        @Override
                        public void onResponse(Call<RestaurantEvent> call, Response<RestaurantEvent> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                RestaurantEvent restaurantEvent = response.body();

                                //Set the item information to the layout
                                editRestaurantDateTextView.setText(Setting.getShownTime(restaurantEvent.getStartDate()));
                                editRestaurantLocationEdittext.setText(restaurantEvent.getLocation());
                                editRestaurantDescriptionEdittext.setText(restaurantEvent.getDescription());
                                editRestaurantTitleEdittext.setText(restaurantEvent.getTitle());
                                // Seeding calendar from the event's start date lets the user save
                                // without opening the pickers.
                                calendar = Setting.getTime(restaurantEvent.getStartDate(), true);
                                // For example, a meal mode of "lunch" matches LUNCH
                                // case-insensitively and selects position 1; any mode that is
                                // neither breakfast nor lunch selects position 2.
                                editRestaurantMealTypeSpinner.setSelection(restaurantEvent.getMealMode().toString().equalsIgnoreCase("BREAKFAST") ? 0 :
                                        restaurantEvent.getMealMode().toString().equalsIgnoreCase("LUNCH") ? 1 : 2);
                                editRestaurantRangeSpinner.setSelection(restaurantEvent.getRange() - 1);
                                // Any access type other than PUBLIC (case-insensitive) selects
                                // position 1.
                                editRestaurantAccessTypeSpinner.setSelection(!item.getAccessType().equalsIgnoreCase("PUBLIC") ? 1 : 0);
                            } else {
                                log("Error while get parse event");
                            }
                        }

                        @Override
                        public void onFailure(Call<RestaurantEvent> call, Throwable t) {
                            log("Error while get event");
                        }
                    });


                    // A null tag list is replaced with an empty one so that toArray below works.
                    // Tags are set in the item callback, so they can appear before the event
                    // fields arrive.
                    if (item.getTags() == null) {
                        item.setTags(new LinkedList<String>());
                    }
                    editRestaurant_tags.setTags(item.getTags().toArray(new String[item.getTags().size()]));
                } else {
                    log("error while edit parse restaurant");
                }
            }

            @Override
            public void onFailure(Call<Item> call, Throwable t) {
                log("error while edit restaurant");
            }
        });

    }

    private void handleListeners(final View view) {
        editRestaurantDateTextView.setOnClickListener(v -> {
            //Choose the time and then the date
            int hour = 15;
            int minute = 0;
            int day = 15;
            int month = 4;
            int year = 2019;
            TimePickerDialog tpd = TimePickerDialog.newInstance(Edit_Restaurant_Item_Fragment.this, hour, minute, true);
            tpd.show(getFragmentManager(), "timePicker");
            DatePickerDialog dpd = DatePickerDialog.newInstance(Edit_Restaurant_Item_Fragment.this, year, month, day);
            dpd.show(getFragmentManager(), "datePicker");
        });

        edit_item_save_icon.setOnClickListener(v -> {
            final String title, description, location;
            title = editRestaurantTitleEdittext.getText().toString();
            description = editRestaurantDescriptionEdittext.getText().toString();
            location = editRestaurantLocationEdittext.getText().toString();

            // All three text fields and a chosen date are required; otherwise only a toast is
            // shown and nothing is sent.
            if (title == null || title.isEmpty() || description == null || description.isEmpty() ||
                    location == null || location.isEmpty() || calendar == null) {
                MainActivity.toast(view.getContext(), "Fill all the fields !");
            } else {
                // The form is hidden behind the progress bar until the update request answers;
                // both of its callbacks restore it.
                editRestaurant_add_progressbar.setVisibility(View.VISIBLE);
                editRestaurant_content.setVisibility(View.GONE);
                //Create hashmap for retrofit ;
                Map<String, String> hashMap = new HashMap<>();
                // Spinner values are sent as their displayed text: the enum name for meal mode and
                // access type, and the number for range. The start date is formatted from
                // calendar.
                hashMap.put("ID", "" + ID);
                hashMap.put("title", editRestaurantTitleEdittext.getText().toString());
                hashMap.put("key", "restaurant");
                hashMap.put("location", editRestaurantLocationEdittext.getText().toString());
                hashMap.put("description", editRestaurantDescriptionEdittext.getText().toString());
                hashMap.put("meal_mode", editRestaurantMealTypeSpinner.getSelectedItem().toString());
                hashMap.put("start_date", Setting.getTime(calendar,true));
                hashMap.put("range_number", editRestaurantRangeSpinner.getSelectedItem().toString());
                hashMap.put("access_type", editRestaurantAccessTypeSpinner.getSelectedItem().toString());
                hashMap.put("Token",Setting.getDeviceToken_str(view.getContext()));

                List<String> tags = editRestaurant_tags.getTags();
                if (tags == null) {
                    tags = new LinkedList<>();
                }
                // Each tag becomes a key with the value "1", so duplicate tags collapse into one
                // entry.
                final HashMap<String, String> tags_map = new HashMap<>();

                for (String tag : tags) {
                    tags_map.put(tag + "", "1");
                }

                ServiceGenerator.createService(ItemAPI.class).update_whole_item(hashMap).enqueue(new Callback<Integer>() {
                    @Override
                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                        editRestaurant_add_progressbar.setVisibility(View.GONE);
                        editRestaurant_content.setVisibility(View.VISIBLE);
                        if (response.isSuccessful() && response.body() != null) {
                            // The server replies with 0 for success and 1 for failure; any other
                            // value, or an unsuccessful response, changes nothing but the restored
                            // layout and a log line.
                            switch (response.body()) {
                                case 0:
                                    // The item ID and token are added to the tag map only after
                                    // the item update succeeds, so the tag request always follows
                                    // a successful update.
                                    tags_map.put("ITEM_ID", ID + "");
                                    tags_map.put("Token",Setting.getDeviceToken_str(view.getContext()));
                                    ServiceGenerator.createService(ItemAPI.class).editTags(tags_map).enqueue(new Callback<Integer>() {
                                        @Override
                                        public void onResponse(Call<Integer> call, Response<Integer> response) {
                                            // This callback checks only the body, not
                                            // isSuccessful; a null body is logged.
                                            if (response.body() != null) {
                                                switch (response.body()) {
                                                    case 0:
                                                        // After the rate-and-feedback check runs its
                                                        // callback, a toast confirms the edit and
                                                        // MainActivity is started again.
                                                        checkForRateAndFeedBack(view.getContext(), () -> {
                                                            MainActivity.toast(view.getContext(), view.getContext().getString(R.string.edited));
                                                            view.getContext().startActivity(new Intent(view.getContext(), MainActivity.class));
                                                        });
                                                        break;
                                                    case 1:
                                                        MainActivity.toast(view.getContext(), view.getContext().getString(R.string.an_error_occurred));
                                                        break;
                                                }
                                            } else {
                                                log("Error while parse put tags");
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<Integer> call, Throwable t) {
                                            log("Error while put tags");
                                        }
                                    });
                                    break;
                                case 1:
                                    MainActivity.toast(view.getContext(), "Error from server");
                                    break;
                            }
                        } else {
                            log("Error while editRestaurant item parse");
                        }
                    }

                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {
                        // On a network failure the form is shown again so the user can retry.
                        editRestaurant_add_progressbar.setVisibility(View.GONE);
                        editRestaurant_content.setVisibility(View.VISIBLE);
                        log("Error while editRestaurant item");
                    }
                });

            }
        });
    }

    /**
     * Binds the widget fields used by initialize, handleListeners and the callbacks; each ID has
     * to exist in the inflated layout.
     */
    private void findViews(View view) {
        editRestaurantTitleEdittext = view.findViewById(R.id.edit_restaurant_item_title);
        editRestaurantDescriptionEdittext = view.findViewById(R.id.edit_restaurant_item_description);
        editRestaurantMealTypeSpinner = view.findViewById(R.id.edit_restaurant_meal_type);
        editRestaurantLocationEdittext = view.findViewById(R.id.edit_restaurant_item_location);
        editRestaurantDateTextView = view.findViewById(R.id.edit_restaurant_item_choose_date);
        editRestaurantAccessTypeSpinner = view.findViewById(R.id.edit_restaurant_item_accesstype);
        editRestaurantRangeSpinner = view.findViewById(R.id.edit_restaurant_item_attenders);
        editRestaurantImage_imageview = view.findViewById(R.id.edit_restaurant_item_image);
        editRestaurant_content = view.findViewById(R.id.edit_restaurant_item_linear);
        editRestaurant_image_progressbar = view.findViewById(R.id.edit_restaurant_image_progressbar);
        editRestaurant_add_progressbar = view.findViewById(R.id.edit_restaurant_item_progress_bar);
        editRestaurant_tags = view.findViewById(R.id.edit_restaurant_item_tags);
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // Creates the calendar on first use so that picking a date works even before the event has
        // loaded.
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        // Sets only year, month and day; the hour and minute already in calendar are kept, and the
        // shown text is not updated here.
        calendar.set(year, month, day);
    }

    @Override
    public void onTimeSet(RadialPickerLayout radialPickerLayout, int hour, int minute) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        // Only hour and minute change; the date part set by onDateSet or by the loaded event
        // stays. The label is refreshed here from the whole calendar.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        editRestaurantDateTextView.setText(Setting.getShownTime(calendar));

    }
}
