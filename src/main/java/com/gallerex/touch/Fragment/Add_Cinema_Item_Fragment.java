/*
 * Form for creating a cinema event. findViews stores the widgets in static Helper fields, and
 * handleListeners then wires pickers and buttons to them, so that order is required. The user's
 * choices build up in this fragment's fields through the option pickers, onDateSet, onTimeSet and
 * onActivityResult. Saving checks the required fields and uploads a multipart addCinema request.
 * If that returns an item ID, the tags are sent with that ID through editTags, and MainActivity is
 * reopened. Ticking the special-post box asks the server whether the user has any special posts
 * left.
 */
package com.gallerex.touch.Fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import com.gallerex.touch.Technical.Helper;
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

public class Add_Cinema_Item_Fragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Number of attender choices offered, from 1 up to RANGE.
     */
    private static final int RANGE = 15;
    /**
     * Static, so all instances of this fragment share one picker; withFragment rebinds it to the
     * current fragment on each use.
     */
    private static final ImagePicker imagePicker = new ImagePicker();
    /**
     * Stays null until the date or time picker reports a value; the save check relies on that.
     */
    private Calendar calendar = null;
    /**
     * Path of the chosen image file. It stays null until onActivityResult receives a picked image,
     * and saving requires it.
     */
    private String image_path = null;
    /**
     * These are the values sent if the user never opens their pickers: index 1 of
     * Enums.AccessType.values() and 5 attenders.
     */
    private int access_type_array_index = 1, attender_selected_number = 5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add__cinema__item_, container, false);
        // Must run before handleListeners, because the listeners are set on Helper fields that
        // only findViews assigns for this view.
        findViews(view);
        handleListeners(view);
        return view;
    }

    private void handleListeners(View view) {
        //Cinema attender btn click listener
        Helper.cinemaRangeTextView.setOnClickListener(v -> {
            Object[] ranges = new Object[RANGE];
            // The wheel returns a zero-based index. Picking index 4 shows ranges[4] = 5 and stores
            // attender_selected_number 5.
            for (int i = 1; i <= RANGE; i++)
                ranges[i - 1] = i;
            OptionPicker.showReceiveGetByWheel(view.getContext(), "Attenders", ranges, selected -> {
                attender_selected_number = selected + 1;
                Helper.cinemaRangeTextView.setText(ranges[selected] + " People");
            });
        });
        //Cinema special post check change listener
        Helper.cinema_spacial_post.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Only checking the box queries the server; unchecking does nothing. The user name
                // comes from saved settings, or "test" if none is stored.
                RequestBody user_name = RequestBody.create(MediaType.parse("text/plain"), Setting.loadSetting(view.getContext(), "user_information_table", "username", "test"));
                ServiceGenerator.createService(UserAPI.class).getSpecPostNumber(Setting.getDeviceToken(view.getContext()),user_name).enqueue(new Callback<Integer>() {
                    @Override
                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                        if(response.body()!=null){
                            // With fewer than one special post left, the box is unchecked again.
                            // That re-enters this listener with isChecked false, so no second
                            // request is sent. A null body or network failure is only logged, and
                            // the box stays checked.
                            if(response.body()<1){
                                Helper.cinema_spacial_post.setChecked(false);
                                MainActivity.toast(view.getContext(), view.getContext().getString(R.string.no_sufficient_special_post));
                            }
                        }
                        else {
                            MainActivity.log("Error while parse get user for check part");
                        }

                    }

                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {
                        MainActivity.log("Error while get user for check part");
                    }
                });

            }
        });
        //Cinema accessType btn click listener
        Helper.cinemaAccessTypeTextView.setOnClickListener(v -> {
            OptionPicker.showReceiveSingleItemDialog(view.getContext(), "Access Type", Enums.AccessType.values(), selected -> {
                // Keeps the index rather than the enum value; saving reads the value back from
                // values().
                access_type_array_index = selected;
                Helper.cinemaAccessTypeTextView.setText(Setting.toCamelCase(Enums.AccessType.values()[access_type_array_index].toString()));
            });
        });
        //Cinema timePicker and datePicker btn click listener
        Helper.cinemaDateTextView.setOnClickListener(v -> {
            // Opens both pickers at once. The time picker starts at 15:00 in 24-hour mode, and the
            // date picker starts at a preset date. Each result arrives separately in onTimeSet or
            // onDateSet.
            TimePickerDialog.newInstance(this, 15, 0, true).
                    show(getFragmentManager(), "timePicker");
            DatePickerDialog.newInstance(this,
                    2019,
                    4,
                    15)
                    .show(getFragmentManager(), "datePicker");
        });

        //cinema add btn click listener
        Helper.add_item_save_icon.setOnClickListener(v -> {

            String title = Helper.cinemaTitleEdittext.getText().toString();
            String description = Helper.cinemaDescriptionEdittext.getText().toString();
            String address = Helper.cinemaLocationEdittext.getText().toString();
            // Film name and tags are optional. calendar becomes non-null after either picker, so
            // choosing only a time passes with today's date, and choosing only a date keeps the
            // clock time from when calendar was created.
            if (title.isEmpty() || description.isEmpty() || address.isEmpty() || calendar == null || image_path == null) {
                MainActivity.toast(view.getContext(), getString(R.string.fill_all_the_fields));
            } else {
                // Hides the form and shows progress while the upload runs; both addCinema
                // callbacks restore them.
                Helper.cinema_add_progressbar.setVisibility(View.VISIBLE);
                Helper.cinema_add_content.setVisibility(View.GONE);

                RequestBody cinema_title_rb = RequestBody.create(MediaType.parse("text/plain"), Helper.cinemaTitleEdittext.getText().toString());
                RequestBody cinema_description_rb = RequestBody.create(MediaType.parse("text/plain"), Helper.cinemaDescriptionEdittext.getText().toString());
                RequestBody cinema_film_name_rb = RequestBody.create(MediaType.parse("text/plain"), Helper.cinemaFilmNameEdittext.getText().toString());
                RequestBody cinema_location_rb = RequestBody.create(MediaType.parse("text/plain"), Helper.cinemaLocationEdittext.getText().toString());
                // The chosen Calendar is formatted as text by Setting.getTime before it is sent.
                RequestBody cinema_time_rb = RequestBody.create(MediaType.parse("text/plain"), Setting.getTime(calendar, true));
                // Sent as a decimal string; for example, 5 attenders is sent as "5".
                RequestBody cinema_range_rb = RequestBody.create(MediaType.parse("text/plain"), attender_selected_number + "");
                RequestBody user_name = RequestBody.create(MediaType.parse("text/plain"), Setting.loadSetting(view.getContext(), "user_information_table", "username", "test"));
                RequestBody cinema_event_key = RequestBody.create(MediaType.parse("text/plain"), "cinema");
                // Sent as the text "true" or "false".
                RequestBody cinema_is_special_post = RequestBody.create(MediaType.parse("text/plain"), Helper.cinema_spacial_post.isChecked() + "");
                // Sends the name of the chosen AccessType constant.
                RequestBody cinema_access_type = RequestBody.create(MediaType.parse("text/plain"), Enums.AccessType.values()[access_type_array_index].toString());
                List<String> tags_list = Helper.cinemaTagsEdittext.getTags();
                // The tag editor may return null. An empty list then means the tag request carries
                // only the item ID and token entries.
                if (tags_list == null)
                    tags_list = new LinkedList<>();
                HashMap<String, String> tags_map = new HashMap<>();
                for (String tag : tags_list) {
                    // Each tag becomes a key with value "1", so duplicate tags collapse into one
                    // key. A tag named "ITEM_ID" or "Token" is overwritten when those entries are
                    // added after the upload.
                    tags_map.put(tag + "", "1");
                }

                // create RequestBody instance from file
                RequestBody image_contents_rb = RequestBody.create(
                        MediaType.parse("image/*"),
                        new File(image_path));

                // MultipartBody.Part is used to send also the actual file name
                MultipartBody.Part image_multipart_body = MultipartBody.Part.createFormData("file", new File(image_path).getName(), image_contents_rb);


                // Sends the device token and every form part in one request. The Integer result is
                // either the new item's ID or -1.
                ServiceGenerator.createService(ItemAPI.class).addCinema(Setting.getDeviceToken(view.getContext()),cinema_event_key, cinema_film_name_rb, cinema_title_rb, cinema_description_rb, cinema_location_rb, cinema_time_rb, cinema_range_rb, user_name, cinema_access_type, cinema_is_special_post, image_multipart_body).enqueue(new Callback<Integer>() {
                    @Override
                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                        Helper.cinema_add_progressbar.setVisibility(View.GONE);
                        Helper.cinema_add_content.setVisibility(View.VISIBLE);

                        if (response.isSuccessful() && response.body() != null) {
                            // -1 means the server did not create the item. Any other value is
                            // taken as the new item's ID and used to attach the tags.
                            if(response.body()!=-1) {
                                tags_map.put("ITEM_ID", response.body() + "");
                                tags_map.put("Token", Setting.getDeviceToken_str(view.getContext()));

                                    // Tags can only be sent once the item exists, because the map
                                    // needs its ITEM_ID. They go as one map together with the
                                    // device token.
                                    ServiceGenerator.createService(ItemAPI.class).editTags(tags_map).enqueue(new Callback<Integer>() {
                                        @Override
                                        public void onResponse(Call<Integer> call, Response<Integer> response) {
                                            if (response.body() != null) {
                                                // 0 means success: the rate-and-feedback check runs
                                                // first, and its callback shows the toast and opens
                                                // MainActivity. 1 shows an error toast. Any other
                                                // code does nothing.
                                                switch (response.body()) {
                                                    case 0:
                                                        MainActivity.checkForRateAndFeedBack(view.getContext(), () -> {
                                                            MainActivity.toast(view.getContext(), view.getContext().getString(R.string.event_added_successfully));
                                                            view.getContext().startActivity(new Intent(view.getContext(), MainActivity.class));
                                                        });
                                                        break;
                                                    case 1:
                                                        MainActivity.toast(view.getContext(), view.getContext().getString(R.string.an_error_occurred));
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
                            }
                            else{
                                MainActivity.toast(view.getContext(), view.getContext().getString(R.string.an_error_occurred));

                            }

                        } else {
                            // An unsuccessful HTTP status or empty body is only logged; the form
                            // was already restored above.
                            MainActivity.log("Error while addCinema item parse");
                        }
                    }

                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {
                        Helper.cinema_add_progressbar.setVisibility(View.GONE);
                        Helper.cinema_add_content.setVisibility(View.VISIBLE);
                        MainActivity.log("Error while addCinema item");
                    }
                });
            }

        }
        );
        //cinema pick image button
        Helper.cinemaImage_imageview.setOnClickListener(v -> {
            // Dexter requests the two storage permissions before the picker opens.
            Dexter.withActivity(getActivity())
                    .withPermissions(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    // Runs once Dexter has its report and opens the picker without looking at the
                    // report. Gallery and camera are both allowed, and the image is not
                    // compressed.
                    imagePicker.withFragment(Add_Cinema_Item_Fragment.this).
                            chooseFromGallery(true).
                            chooseFromCamera(true).
                            withCompression(false).
                            start();
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    // Continuing lets the system permission dialog still appear after a rationale
                    // would be shown.
                    token.continuePermissionRequest();
                }
            }).check();

        });
    }

    /**
     * Each widget goes into a static Helper field so listeners and callbacks can reach it. Each
     * new inflation overwrites the previous references.
     */
    private void findViews(View view) {
        Helper.cinemaTitleEdittext = view.findViewById(R.id.add_cinema_item_title);
        Helper.cinemaDescriptionEdittext = view.findViewById(R.id.add_cinema_item_description);
        Helper.cinemaFilmNameEdittext = view.findViewById(R.id.add_cinema_item_film_name);
        Helper.cinemaLocationEdittext = view.findViewById(R.id.add_cinema_item_location);
        Helper.cinemaDateTextView = view.findViewById(R.id.add_cinema_item_choose_date);
        Helper.cinemaAccessTypeTextView = view.findViewById(R.id.add_cinema_item_accesstype);
        Helper.cinemaRangeTextView = view.findViewById(R.id.add_cinema_item_attenders);
        Helper.cinemaImage_imageview = view.findViewById(R.id.add_cinema_item_image);
        Helper.cinemaAddImage_textview = view.findViewById(R.id.add_cinema_add_photo_text);
        Helper.cinema_add_progressbar = view.findViewById(R.id.add_cinema_item_progress_bar);
        Helper.cinema_add_content = view.findViewById(R.id.add_cinema_item_linear);
        Helper.cinema_spacial_post = view.findViewById(R.id.add_cinema_item_special_post);
        Helper.cinemaTagsEdittext = view.findViewById(R.id.add_cinema_item_tags);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        if (calendar == null)
            calendar = Calendar.getInstance();
        // monthOfYear is zero-based, as Calendar expects. set(year, month, day) leaves hour and
        // minute alone, so it does not matter which picker reports first.
        calendar.set(year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        if (calendar == null)
            calendar = Calendar.getInstance();
        // Seconds and milliseconds keep whatever Calendar.getInstance gave them when calendar was
        // first created.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        // The label is refreshed only when the time is set.
        Helper.cinemaDateTextView.setText(Setting.getShownTime(calendar));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled picks are ignored, so any previously chosen image
        // stays.
        if (requestCode == ImagePicker.SELECT_IMAGE && resultCode == Activity.RESULT_OK) {
            image_path = imagePicker.getImageFilePath(data);
            // The reduced bitmap is only for the on-screen preview; the upload reads the full file
            // at image_path.
            Bitmap bitmap = Setting.decodeImageReduced(new File(image_path));
            Drawable drawable = new BitmapDrawable(bitmap);
            Helper.cinemaImage_imageview.setImageDrawable(drawable);
            Helper.cinemaImage_imageview.setVisibility(View.VISIBLE);
            // The "add photo" text is hidden once the preview is showing.
            Helper.cinemaAddImage_textview.setVisibility(View.GONE);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
