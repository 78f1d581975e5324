/*
 * Collects a restaurant listing from form fields, option pickers, date and time dialogs and a
 * chosen image, then uploads it as one multipart request. When the server answers with a new item
 * id, a second request sends the entered tags keyed to that id. onCreateView binds the views
 * through findViews before handleListeners attaches the click handlers that read them. The picker
 * callbacks and onActivityResult fill the calendar and image_path fields, which the save handler
 * requires before it sends anything. Checking the special-post box asks the server for the user's
 * remaining count and unchecks the box when none are left.
 */
package com.gallerex.touch.Fragment;

import static com.gallerex.touch.Technical.Helper.*;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.gallerex.touch.Interfaces.ItemAPI;
import com.gallerex.touch.Interfaces.UserAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Enums;
import com.gallerex.touch.Technical.OptionPicker;
import com.gallerex.touch.Technical.Setting;

import in.mayanknagwanshi.imagepicker.imagePicker.ImagePicker;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment is the listener for both picker dialogs, so onDateSet and onTimeSet write into the
 * same calendar field.
 */
public class Add_Restaurant_Item_Fragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {


    /**
     * Size of the attender wheel; the wheel offers the values 1 through 20.
     */
    private static final int RANGE = 20;

    /**
     * Stays null until either picker callback runs, and save is refused while it is null; either
     * the date or the time alone is enough to create it.
     */
    private Calendar calendar = null;

    /**
     * Set only by onActivityResult after a successful pick; a null value blocks save.
     */
    private String image_path = null;

    /**
     * Static, so every instance of this fragment shares one picker.
     */
    private static final ImagePicker imagePicker = new ImagePicker();

    /**
     * Indices into Enums.AccessType.values() and Enums.MealMode.values(); the starting value 1
     * picks the second constant, so saving without choosing needs each enum to have at least two
     * constants.
     */
    private int access_type_array_index = 1;
    private int meal_type_array_index = 1;
    /**
     * Sent as the attender count when the wheel is never touched.
     */
    private int attender_selected_number = 5;


    /**
     * Android re-creates fragments through a public no-argument constructor.
     */
    public Add_Restaurant_Item_Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_add__restaurant__item_, container, false);
        // findViews must run first, since every listener set in handleListeners is attached to a
        // field it assigns.
        findViews(view);
        handleListeners(view);
        return view;
    }

    private void handleListeners(View view){

        restaurantRangeTextView.setOnClickListener(v -> {

            Object[] values = new Object[RANGE];
            // Fills values[i-1] with i, so wheel index n always shows the number n+1.
            for (int i = 1; i <= RANGE ; i++) {
                values[i-1] = i;
            }

            OptionPicker.showReceiveGetByWheel(view.getContext(), "Attenders",
                    values, n -> {
                        // Keeps the stored count equal to the shown value: index 4 shows 5 and
                        // stores 5.
                        attender_selected_number = n + 1;
                        restaurantRangeTextView.setText(values[n] + " People");
                    });

        });

        restaurant_spacial_post.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only checking the box triggers the server check; unchecking sends nothing.
            if (!isChecked) return;

            // The username comes from stored settings, falling back to "test" when none is saved.
            RequestBody name_part = RequestBody.create(MediaType.parse("text/plain"),Setting.loadSetting(view.getContext(),"user_information_table","username","test"));
            ServiceGenerator.createService(UserAPI.class).getSpecPostNumber( Setting.getDeviceToken(view.getContext()) , name_part).enqueue(new Callback<Integer>() {
                @Override
                public void onResponse(Call<Integer> call, Response<Integer> response) {

                    // A null body only logs, leaving the box checked.
                    if(response.body() != null){

                        if(response.body()<1){

                            // The request runs on checking only. A count below 1 forces the box
                            // off and shows the notice.
                            restaurant_spacial_post.setChecked(false);
                            MainActivity.toast(view.getContext(),view.getContext().getString(R.string.no_sufficient_special_post));

                        }

                    }else
                        MainActivity.log("Error while parse get user for check part");

                }

                @Override
                public void onFailure(Call<Integer> call, Throwable t) {
                    MainActivity.log("Error while get user for check part");
                }
            });

        });

        restaurantDateTextView.setOnClickListener(v -> {

            // The time dialog opens at 15:00 in 24-hour mode; both dialogs open from a single
            // click, so one tap sets date and time together.
            TimePickerDialog.newInstance(Add_Restaurant_Item_Fragment.this, 15, 0, true).show(getFragmentManager(), "timePicker");
            DatePickerDialog.newInstance(Add_Restaurant_Item_Fragment.this, 2019, 4, 15).show(getFragmentManager(), "datePicker");

        });


        restaurantAccessTypeTextView.setOnClickListener(v -> {
            OptionPicker.showReceiveSingleItemDialog(view.getContext(), "Access Type",
                    Enums.AccessType.values(),
                    n -> {
                        // The chosen index is kept so save can send the same enum constant's name.
                        access_type_array_index = n;
                        restaurantAccessTypeTextView.setText(Setting.toCamelCase(Enums.AccessType.values()[access_type_array_index].toString()));
                    });
        });

        restaurantMealTypeTextView.setOnClickListener(v -> {
            OptionPicker.showReceiveSingleItemDialog(view.getContext(), "Meal Type",
                    Enums.MealMode.values(),
                    n -> {
                        meal_type_array_index = n;
                        restaurantMealTypeTextView.setText(Setting.toCamelCase(Enums.MealMode.values()[meal_type_array_index].toString()));
                    });
        });


        add_item_save_icon.setOnClickListener(v -> {

            String item_name = restaurantTitleEdittext.getText().toString();
            String item_description = restaurantDescriptionEdittext.getText().toString();
            String item_location = restaurantLocationEdittext.getText().toString();

            // Save needs non-empty title, description and location, a calendar from a picker and a
            // picked image; otherwise only a toast is shown.
            if(item_name != null && !item_name.isEmpty() && item_description != null && !item_description.isEmpty() && item_location != null && !item_location.isEmpty() && calendar != null && image_path != null){

                // The form is hidden while the upload runs; both callbacks below show it again.
                restaurant_add_progressbar.setVisibility(View.VISIBLE);
                restaurant_add_content.setVisibility(View.GONE);

                RequestBody requestBody_title = RequestBody.create(MediaType.parse("text/plain"),restaurantTitleEdittext.getText().toString());
                RequestBody requestBody_desc = RequestBody.create(MediaType.parse("text/plain"),restaurantDescriptionEdittext.getText().toString());
                RequestBody requestBody_loc = RequestBody.create(MediaType.parse("text/plain"),restaurantLocationEdittext.getText().toString());
                RequestBody requestBody_date = RequestBody.create(MediaType.parse("text/plain"),Setting.getTime(calendar,true));
                RequestBody requestBody_number = RequestBody.create(MediaType.parse("text/plain"),""+attender_selected_number);
                RequestBody requestBody_username = RequestBody.create(MediaType.parse("text/plain"), Setting.loadSetting(view.getContext(), "user_information_table", "username", "test"));
                RequestBody requestBody_category = RequestBody.create(MediaType.parse("text/plain"), "restaurant");


                // Sent as the text "true" or "false".
                RequestBody requestBody_spacial_post = RequestBody.create(MediaType.parse("text/plain"), ""+restaurant_spacial_post.isChecked());
                RequestBody requestBody_access_type = RequestBody.create(MediaType.parse("text/plain"), Enums.AccessType.values()[access_type_array_index].toString());
                RequestBody requestBody_meal_type = RequestBody.create(MediaType.parse("text/plain"), Enums.MealMode.values()[meal_type_array_index].toString());

                List<String> tags_list = restaurantTagsEdittext.getTags();
                // A null tag list becomes empty, so the tag request then carries only the item id
                // and token.
                if(tags_list == null)
                    tags_list = new LinkedList<>();

                HashMap<String, String> tags_map = new HashMap<>();
                // Each tag becomes a map key with value "1"; a repeated tag collapses into one
                // key.
                for (String tag : tags_list)
                    tags_map.put("" + tag, "1");

                RequestBody requestBody_image = RequestBody.create(MediaType.parse("image/*"),new File(image_path));
                // The image goes under the form field "file", named after the picked file.
                MultipartBody.Part image = MultipartBody.Part.createFormData("file", new File(image_path).getName(), requestBody_image);

                ServiceGenerator.createService(ItemAPI.class).addRestaurant( Setting.getDeviceToken(view.getContext()) ,
                        requestBody_category, requestBody_meal_type,
                        requestBody_title, requestBody_desc, requestBody_loc,
                        requestBody_date, requestBody_number, requestBody_username,
                        requestBody_access_type, requestBody_spacial_post,
                        image).enqueue(new Callback<Integer>() {
                    @Override
                    public void onResponse(Call<Integer> call, Response<Integer> response) {


                        // The form is restored as soon as any response arrives, before its content
                        // is checked.
                        restaurant_add_progressbar.setVisibility(View.GONE);
                        restaurant_add_content.setVisibility(View.VISIBLE);

                        if(response.isSuccessful() && response.body() != null){

                            // The server answers -1 on failure; any other value is taken as the
                            // new item's id.
                            if(response.body() != -1){

                                // The id and token are added only after creation, so the tag
                                // request is tied to the item just made.
                                tags_map.put("ITEM_ID", String.valueOf(response.body()));
                                tags_map.put("Token", Setting.getDeviceToken_str(view.getContext()));



                                ServiceGenerator.createService(ItemAPI.class).editTags(tags_map).enqueue(new Callback<Integer>() {
                                    @Override
                                    public void onResponse(Call<Integer> call, Response<Integer> response) {

                                        if(response.body() != null){

                                            // Codes other than 0 and 1 do nothing here.
                                            switch (response.body()){

                                                case 0:

                                                    // The success toast and the return to MainActivity
                                                    // wait until the rate and feedback step calls back.
                                                    MainActivity.checkForRateAndFeedBack(view.getContext(), () -> {
                                                        MainActivity.toast(view.getContext(), view.getContext().getString(R.string.event_added_successfully));
                                                        view.getContext().startActivity(new Intent(view.getContext(), MainActivity.class));
                                                    });

                                                    break;

                                                case 1:

                                                    MainActivity.toast(view.getContext(), view.getContext().getString(R.string.an_error_occurred));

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

                            }else
                                MainActivity.toast(view.getContext(), view.getContext().getString(R.string.an_error_occurred));

                        }else
                            MainActivity.log("Error while addRestaurant item parse");

                    }

                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {
                        // Restoring the form on failure leaves the entered data in place for
                        // another save attempt.
                        restaurant_add_progressbar.setVisibility(View.GONE);
                        restaurant_add_content.setVisibility(View.VISIBLE);
                        MainActivity.log("Error while addRestaurant item");
                    }
                });

            }else{

                MainActivity.toast(view.getContext(), getString(R.string.fill_all_the_fields));

            }

    });


        restaurantImage_imageview.setOnClickListener(v -> {

            // Both storage permissions are requested together; onPermissionsChecked starts the
            // picker without reading the report.
            Dexter.withActivity(getActivity())
                    .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new MultiplePermissionsListener() {
                        @Override public void onPermissionsChecked(MultiplePermissionsReport report) {

                            imagePicker.withFragment(Add_Restaurant_Item_Fragment.this).chooseFromGallery(true).chooseFromCamera(true).withCompression(false).start();

                        }
                        @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // Continuing lets the system permission dialog appear without a custom
                            // rationale screen.
                            token.continuePermissionRequest();
                        }
                    }).check();

        });

    }

    /**
     * Assigns the view fields that handleListeners and the callbacks use, so it must run before
     * any listener is attached.
     */
    private void findViews(View view){

        restaurantTitleEdittext = view.findViewById(R.id.add_restaurant_item_title);
        restaurantDescriptionEdittext = view.findViewById(R.id.add_restaurant_item_description);
        restaurantLocationEdittext = view.findViewById(R.id.add_restaurant_item_location);
        restaurantDateTextView = view.findViewById(R.id.add_restaurant_item_choose_date);
        restaurantAccessTypeTextView = view.findViewById(R.id.add_restaurant_item_accesstype);
        restaurantRangeTextView = view.findViewById(R.id.add_restaurant_item_attenders);
        restaurantMealTypeTextView = view.findViewById(R.id.add_restaurant_item_meal_type);

        restaurantImage_imageview = view.findViewById(R.id.add_restaurant_item_image);
        restaurantAddImage_textview = view.findViewById(R.id.add_restaurant_add_photo_text);

        restaurant_add_progressbar = view.findViewById(R.id.add_restaurant_item_progress_bar);
        restaurant_add_content = view.findViewById(R.id.add_restaurant_item_linear);

        restaurant_spacial_post = view.findViewById(R.id.add_trip_restaurant_special_post);

        restaurantTagsEdittext = view.findViewById(R.id.add_restaurant_item_tags);
    }


    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

        // Created lazily because either dialog may report first.
        if(calendar == null)
            calendar = Calendar.getInstance();

        // Only year, month and day change; hour and minute set by onTimeSet stay, and monthOfYear
        // is zero-based as Calendar expects.
        calendar.set(year, monthOfYear, dayOfMonth);

    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {

        if(calendar == null)
            calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        // The label is refreshed only here, so a date picked after the time is not shown until the
        // time is set again.
        restaurantDateTextView.setText(Setting.getShownTime(calendar));

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Other request codes and cancelled picks are ignored, and super is called only inside
        // this branch.
        if(requestCode == ImagePicker.SELECT_IMAGE && resultCode == Activity.RESULT_OK){

            image_path = imagePicker.getImageFilePath(data);
            // A reduced bitmap is decoded for the preview only; the upload reads the full file at
            // image_path.
            Bitmap pic = Setting.decodeImageReduced(new File(image_path));
            restaurantImage_imageview.setImageDrawable(new BitmapDrawable(pic));
            restaurantImage_imageview.setVisibility(View.VISIBLE);
            restaurantAddImage_textview.setVisibility(View.GONE);
            super.onActivityResult(requestCode, resultCode, data);

        }

    }


}
