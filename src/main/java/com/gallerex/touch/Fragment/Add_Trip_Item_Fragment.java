/*
 * Builds the form for publishing a trip. It binds the form's views into static fields of Helper
 * and wires their listeners. On save it uploads the text fields, chosen start time, attender
 * limit, access type, special-post flag and picked image as one multipart request. findViews must
 * run before handleListeners, because every listener reads those Helper fields, and the picker
 * callbacks and the image result store their choices in instance fields that the save handler
 * checks. When the server answers with the new item's id, a second request attaches the tags, and
 * only a success there leads back to MainActivity.
 */
package com.gallerex.touch.Fragment;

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
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.OptionPicker;
import com.gallerex.touch.Technical.Setting;

import in.mayanknagwanshi.imagepicker.imagePicker.ImagePicker;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements both picker listeners so that `this` can be handed to the date and time dialogs;
 * their callbacks fill the same calendar field.
 */
public class Add_Trip_Item_Fragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    /**
     * Upper bound of the attender wheel, which offers the values 1 through RANGE.
     */
    private static final int RANGE = 30;
    /**
     * Static, so one picker object is shared by every instance; onActivityResult reads the chosen
     * path from the same object that started the pick.
     */
    private static final ImagePicker imagePicker = new ImagePicker();
    /**
     * Stays null until the date or time picker reports a choice; the save handler refuses to send
     * while it is null.
     */
    private Calendar calendar = null;
    /**
     * Path of the picked image file, set only in onActivityResult; saving requires it to be
     * non-null.
     */
    private String image_path = null;
    /**
     * Position in Enums.AccessType.values(); the default of 1 selects the second constant until
     * the user picks one.
     */
    private int access_type_array_index = 1;
    /**
     * Attender limit sent to the server as the range field; the default 5 equals what wheel
     * position 4 would give.
     */
    private int attender_selected_number = 5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add__trip__item_, container, false);

        /* find views and handle listeners */
        findViews(view);
        // Must come after findViews, since every listener registered here is attached to a Helper
        // field that findViews assigns.
        handleListeners(view);

        return view;
    }

    private void handleListeners(View view) {
        Helper.tripRangeTextView.setOnClickListener(v -> {
            // The wheel items are the Integers 1..RANGE, where slot i-1 holds i.
            Object[] attenders_items = new Object[RANGE];
            for (int i = 1; i <= RANGE; ++i) {
                attenders_items[i - 1] = i;
            }
            OptionPicker.showReceiveGetByWheel(view.getContext(), "Attenders", attenders_items,
                    index -> {
                        // The wheel index is zero-based, so index 0 gives 1 person and index 29
                        // gives 30.
                        attender_selected_number = index + 1;
                        Helper.tripRangeTextView.setText(attender_selected_number + " People");
                    });
        });

        Helper.trip_spacial_post.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Switching off needs no server check. The setChecked(false) below re-enters this
            // listener with isChecked false and stops here, so it sends no second request.
            if (!isChecked) return;
            // Username comes from stored settings and falls back to "test" when none is saved.
            RequestBody username = RequestBody.create(MediaType.parse("text/plain"), Setting.loadSetting(view.getContext(), "user_information_table", "username", "test"));

            ServiceGenerator.createService(UserAPI.class).getSpecPostNumber(Setting.getDeviceToken(view.getContext()), username).enqueue(new Callback<Integer>() {
                @Override
                public void onResponse(Call<Integer> call, Response<Integer> response) {
                    if (response.body() != null) {/* successful operation */
                        int posts_number_may_publish = response.body();

                        // The server reports how many special posts the user may still publish;
                        // zero or less flips the switch back off and tells the user why.
                        if (posts_number_may_publish < 1) {/* reject turning special post on */
                            Helper.trip_spacial_post.setChecked(false);
                            MainActivity.toast(view.getContext(), view.getContext().getString(R.string.no_sufficient_special_post));
                        }
                    }
                    else {/* parsing failed */
                        // A null body, whether from an error status or a failed parse, is only
                        // logged, and the switch stays on.
                        MainActivity.log("Error while parse get user for check part");
                    }
                }

                @Override
                public void onFailure(Call<Integer> call, Throwable t) {/* failed connection */
                    MainActivity.log("Error while get user for check part");
                }
            });
        });

        Helper.tripDateTextView.setOnClickListener(v -> {
            // Both dialogs report to this fragment, and each callback creates the calendar if
            // needed, so either one alone lets save proceed. The time dialog opens preset to 15:00
            // in 24-hour mode.
            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(this, 15, 0, true);
            timePickerDialog.show(getFragmentManager(), "timePicker");
            // The month argument is zero-based like Calendar's, so 4 presets the fifth month.
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, 2019, 4, 15);
            datePickerDialog.show(getFragmentManager(), "datePicker");
        });

        Helper.tripAccessTypeTextView.setOnClickListener(v -> OptionPicker.showReceiveSingleItemDialog(view.getContext(), "Access Type",
                Enums.AccessType.values(), index -> {
                    // The stored index is read again on save to choose the enum name sent to the
                    // server.
                    access_type_array_index = index;
                    Helper.tripAccessTypeTextView.setText(Setting.toCamelCase(Enums.AccessType.values()[access_type_array_index].toString()));
                }));

        Helper.add_item_save_icon.setOnClickListener(v -> {
            /* get texts */
            String tripTitle = Helper.tripTitleEdittext.getText().toString();
            String tripDescription = Helper.tripDescriptionEdittext.getText().toString();
            String tripLocation = Helper.tripLocationEdittext.getText().toString();

            // Saving needs all three texts non-empty, a calendar and a picked image; otherwise the
            // else branch only shows a toast.
            if (!tripTitle.isEmpty() && !tripDescription.isEmpty() && !tripLocation.isEmpty() && calendar != null && image_path != null) {

                /* change layout to be ready to complete */
                Helper.trip_add_progressbar.setVisibility(View.VISIBLE);
                // The form is hidden behind the progress bar until the addTrip callback restores
                // it in both onResponse and onFailure.
                Helper.trip_add_content.setVisibility(View.GONE);

                /* hold the info in the request body */
                RequestBody title = RequestBody.create(MediaType.parse("text/plain"), Helper.tripTitleEdittext.getText().toString());
                RequestBody description = RequestBody.create(MediaType.parse("text/plain"), Helper.tripDescriptionEdittext.getText().toString());
                RequestBody location = RequestBody.create(MediaType.parse("text/plain"), Helper.tripLocationEdittext.getText().toString());
                RequestBody startDate = RequestBody.create(MediaType.parse("text/plain"), Setting.getTime(calendar, true));
                RequestBody range = RequestBody.create(MediaType.parse("text/plain"), attender_selected_number + "");
                RequestBody publisher = RequestBody.create(MediaType.parse("text/plain"), Setting.loadSetting(view.getContext(), "user_information_table", "username", "test"));
                RequestBody type = RequestBody.create(MediaType.parse("text/plain"), "trip");
                // Appending the boolean to "" sends the text "true" or "false".
                RequestBody spacial_post = RequestBody.create(MediaType.parse("text/plain"), Helper.trip_spacial_post.isChecked() + "");
                // Sends the enum's own toString, while the label shows the camel-cased form of the
                // same constant.
                RequestBody access_type = RequestBody.create(MediaType.parse("text/plain"), Enums.AccessType.values()[access_type_array_index].toString());

                /* insert tags */
                List<String> listTags = Helper.tripTagsEdittext.getTags();
                // getTags may return null, which becomes an empty list so that no tag entries are
                // added.
                if (listTags == null) listTags = new LinkedList<>();
                final Map<String, String> tags = new HashMap<>();
                for (String s : listTags) {
                    // Each tag becomes a key with the value "1", so duplicate tags collapse into a
                    // single entry.
                    tags.put(s + "", "1");
                }

                /* finally insert image */
                RequestBody image = RequestBody.create(MediaType.parse("image/*"), new File(image_path));
                // The multipart part is named "file" and carries the picked file's own name.
                MultipartBody.Part image_to_upload = MultipartBody.Part.createFormData("file", new File(image_path).getName(), image);

                /* send the data to the server */
                ServiceGenerator.createService(ItemAPI.class).addTrip(Setting.getDeviceToken(view.getContext()), type, title, description, location, startDate, range, publisher,
                        access_type, spacial_post, image_to_upload).enqueue(new Callback<Integer>() {
                    @Override
                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                        /* return to previous layout */
                        Helper.trip_add_progressbar.setVisibility(View.GONE);
                        // Restored before the outcome is checked, so the form is usable again
                        // after every reply.
                        Helper.trip_add_content.setVisibility(View.VISIBLE);

                        if (response.isSuccessful() && response.body() != null) {
                            // A body of -1 means the server did not create the item; any other
                            // value is taken as the new item's id.
                            if (response.body() == -1) {
                                MainActivity.toast(view.getContext(), view.getContext().getString(R.string.an_error_occurred));
                            } else {/* successful operation */
                                /* create the item, send tags to server now */
                                tags.put("ITEM_ID", response.body() + "");
                                tags.put("Token", Setting.getDeviceToken_str(view.getContext()));
                                ServiceGenerator.createService(ItemAPI.class).editTags(tags).enqueue(new Callback<Integer>() {
                                    @Override
                                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                                        if (response.body() != null) {
                                            // Code 0 means success and 1 gives an error toast; any
                                            // other code is silently ignored.
                                            switch (response.body()) {
                                                case 0:/* successful operation */
                                                    // The success toast and the navigation to
                                                    // MainActivity run inside the callback handed to
                                                    // checkForRateAndFeedBack.
                                                    MainActivity.checkForRateAndFeedBack(view.getContext(), () -> {
                                                        MainActivity.toast(view.getContext(), view.getContext().getString(R.string.event_added_successfully));
                                                        view.getContext().startActivity(new Intent(view.getContext(), MainActivity.class));
                                                    });
                                                    break;
                                                case 1:
                                                    MainActivity.toast(view.getContext(), view.getContext().getString(R.string.an_error_occurred));
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else {/* parsing failed */
                                            MainActivity.log("Error while parse put tags");
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Integer> call, Throwable t) {/* failed connection */
                                        MainActivity.log("Error while put tags");
                                    }
                                });
                            }
                        } else {/* parsing failed */
                            // An error status or a null body is only logged; the form is visible
                            // again but the user gets no message.
                            MainActivity.log("Error while addTrip item parse");
                        }

                    }

                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {/* failed connection */
                        /* return to previous layout */
                        Helper.trip_add_progressbar.setVisibility(View.GONE);
                        Helper.trip_add_content.setVisibility(View.VISIBLE);

                        MainActivity.log("Error while addTrip item");
                    }
                });

            } else {/* show message */
                MainActivity.toast(view.getContext(), getString(R.string.fill_all_the_fields));
            }
        });

        /* state that what do when the user click on the image */
        Helper.tripImage_imageview.setOnClickListener(v -> {
            /* request permission to get the image */
            Dexter.withActivity(getActivity()).withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
                // Starts the image picker whenever the permission check completes, whatever the
                // report holds; the picked image comes back through onActivityResult.
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    /* get the image */
                    imagePicker.withFragment(Add_Trip_Item_Fragment.this)
                            .chooseFromGallery(true)
                            .chooseFromCamera(true)
                            .withCompression(false)
                            .start();
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    // Continues the request so that the system permission dialog is shown without
                    // any custom rationale.
                    token.continuePermissionRequest();
                }
            }).check();
        });

    }

    /**
     * Stores the views in static Helper fields, which outlive this view, and must run before
     * handleListeners wires them.
     */
    private void findViews(View view) {
        Helper.tripTitleEdittext = view.findViewById(R.id.add_trip_item_title);
        Helper.tripDescriptionEdittext = view.findViewById(R.id.add_trip_item_description);
        Helper.tripLocationEdittext = view.findViewById(R.id.add_trip_item_location);
        Helper.tripDateTextView = view.findViewById(R.id.add_trip_item_choose_date);
        Helper.tripAccessTypeTextView = view.findViewById(R.id.add_trip_item_accesstype);
        Helper.tripRangeTextView = view.findViewById(R.id.add_trip_item_attenders);
        Helper.tripImage_imageview = view.findViewById(R.id.add_trip_item_image);
        Helper.tripAddImage_textview = view.findViewById(R.id.add_trip_add_photo_text);
        Helper.trip_add_progressbar = view.findViewById(R.id.add_trip_item_progress_bar);
        Helper.trip_add_content = view.findViewById(R.id.add_trip_item_linear);
        Helper.trip_spacial_post = view.findViewById(R.id.add_trip_item_special_post);
        Helper.tripTagsEdittext = view.findViewById(R.id.add_trip_item_tags);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Either the date or the time callback may arrive first, so each one creates the calendar
        // on demand.
        if (calendar == null)
            calendar = Calendar.getInstance();

        // Sets only the date; hour and minute keep their values from an earlier onTimeSet or from
        // the moment of creation.
        calendar.set(year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        if (calendar == null)
            calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        // The label is updated only here, so a date-only pick leaves it unchanged even though save
        // would accept the calendar.
        Helper.tripDateTextView.setText(Setting.getShownTime(calendar));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled picks are ignored and keep the previous image_path.
        if (requestCode == ImagePicker.SELECT_IMAGE && resultCode == Activity.RESULT_OK) {
            image_path = imagePicker.getImageFilePath(data);
            // The reduced bitmap is only a preview; the upload reads the original file through
            // image_path.
            Bitmap image = Setting.decodeImageReduced(new File(image_path));

            Helper.tripImage_imageview.setImageDrawable(new BitmapDrawable(image));

            Helper.tripImage_imageview.setVisibility(View.VISIBLE);
            // Replaces the add-photo hint text with the preview image.
            Helper.tripAddImage_textview.setVisibility(View.GONE);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
