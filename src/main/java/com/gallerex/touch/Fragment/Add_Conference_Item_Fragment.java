/*
 * Builds and submits a form for creating a conference item, with text fields, a date and time, an
 * attendee count, an access type, a special-post flag, tags and one image. onCreateView binds the
 * layout views into static Helper fields through findViews and then wires their listeners, so
 * those fields must be set before handleListeners runs. The pickers and the image result write the
 * fragment's own fields, which the save handler reads. Saving is a chain of two Retrofit calls:
 * addConference uploads the item as multipart parts and returns its id, and only then does
 * editTags send the tags with that id.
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

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Add_Conference_Item_Fragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener  {


    /**
     * Static, so one picker instance is shared by every instance of this fragment;
     * onActivityResult reads the chosen file path from this same instance.
     */
    private static final ImagePicker imagePicker = new ImagePicker();
    /**
     * Stays null until the date or time dialog reports a value; the save handler uses null to mean
     * no date was chosen.
     */
    private Calendar calendar = null;
    /**
     * Upper bound of the attendee wheel, which offers the values 1 through 20.
     */
    private static final int RANGE = 20;
    /**
     * Set only by onActivityResult; a null value blocks saving.
     */
    private String image_path = null;
    /**
     * Index into Enums.AccessType.values(); it keeps 1 until the user picks another entry.
     */
    private int access_type_array_index = 1;
    /**
     * Sent as the total attendee count; the starting value 5 matches wheel index 4.
     */
    private int attender_selected_number = 5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is passed to findViews and handleListeners, and its context is
        // captured by every listener and callback below.
        View view = inflater.inflate(R.layout.fragment_add__conference__item_, container, false);
        findViews(view);
        handleListeners(view);
        return view;
    }

    private void handleListeners(View view) {

        Helper.conferenceRangeTextView.setOnClickListener(v ->{

            // Wheel position i holds the value i + 1, so index 0 shows 1 and index 19 shows 20.
            Object[] attendersArray = new Object[RANGE];

            for (int index = 1 ; index <= RANGE ; index += 1)
                attendersArray[index - 1] = index;

            OptionPicker.showReceiveGetByWheel(view.getContext(), "Attenders", attendersArray, (i) -> {

                        // The wheel reports a zero-based index, so picking the fifth row (i = 4)
                        // stores 5 and shows "5 People".
                        attender_selected_number = i + 1;
                        Helper.conferenceRangeTextView.setText(attendersArray[i] + " People");

                    }
            );
        });

        // Runs on checking only. If the server reports fewer than 1 special post left, the box is
        // forced off.
        Helper.conference_spacial_post.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Unchecking needs no server check. It also ends the second run of this listener,
            // which happens when the response handler below unchecks the box.
            if (!isChecked) return;

            // Falls back to "test" when no username is stored in the user_information_table
            // settings.
            String sent_username = Setting.loadSetting(view.getContext(), "user_information_table", "username", "test");
            RequestBody username = RequestBody.create(MediaType.parse("text/plain"), sent_username);

            ServiceGenerator.createService(UserAPI.class)
                .getSpecPostNumber(Setting.getDeviceToken(view.getContext()) , username)
                .enqueue(new Callback<Integer>() {

                    @Override
                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                        // A null body only logs, and the box stays checked.
                        if(response.body() != null) {

                            Integer spec_counter = response.body();

                            // For example, a count of 0 unchecks the box and shows a toast. A
                            // count of 1 or more leaves it checked.
                            if (spec_counter < 1) {
                                Helper.conference_spacial_post.setChecked(false);
                                MainActivity.toast(view.getContext(), view.getContext().getString(R.string.no_sufficient_special_post));
                            }

                        }
                        else{
                            MainActivity.log("Error while parse get user for check part");
                        }}

                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {
                        MainActivity.log("Error while get user for check part");
                    }

                });
        });

        Helper.conferenceDateTextView.setOnClickListener(v -> {

            // Both dialogs report to this fragment, and the calendar is assembled from whichever
            // callbacks fire. The visible text is refreshed only by onTimeSet.
            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(this, 15, 0, true);
            timePickerDialog.show(getFragmentManager(), "timePicker");

            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, 2019, 4, 15);
            datePickerDialog.show(getFragmentManager(), "datePicker");

        });

        Helper.conferenceAccessTypeTextView.setOnClickListener(v -> {

            Enums.AccessType[] items = Enums.AccessType.values();

            // The callback gets the chosen position in the same values() array, so the stored
            // index maps straight back to an enum constant when saving.
            OptionPicker.showReceiveSingleItemDialog(view.getContext(), "Access Type", items, (i) -> {

                access_type_array_index = i;
                // Only the visible label is converted with toCamelCase; the request sends the
                // constant's plain toString().
                Helper.conferenceAccessTypeTextView.setText(Setting.toCamelCase(items[access_type_array_index].toString()));

            });

        });

        Helper.add_item_save_icon.setOnClickListener(v -> {

            String title = Helper.conferenceTitleEdittext.getText().toString();
            String description = Helper.conferenceDescriptionEdittext.getText().toString();
            String presenter = Helper.conferencePresenterEdittext.getText().toString();
            String location = Helper.conferenceLocationEdittext.getText().toString();

            // A null calendar means neither picker has reported a value, and a null image_path
            // means no image was picked. Tags and the attendee count are not checked, since they
            // always have a value.
            if(title == null || title.isEmpty() || description == null || description.isEmpty() || presenter == null || presenter.isEmpty() || location == null || location.isEmpty() || calendar == null || image_path == null){
                MainActivity.toast(view.getContext(),getString(R.string.fill_all_the_fields));
                return;
            }

            // Shows the progress bar and hides the form until addConference answers. Both of its
            // callbacks undo this, but editTags does not touch it.
            Helper.conference_add_progressbar.setVisibility(View.VISIBLE);
            Helper.conference_add_content.setVisibility(View.GONE);

            // The fields are read again here instead of reusing the checked strings, so a field
            // cleared in between would be sent empty.
            RequestBody a_title = RequestBody.create(MediaType.parse("text/plain"), Helper.conferenceTitleEdittext.getText().toString());
            RequestBody a_description = RequestBody.create(MediaType.parse("text/plain"), Helper.conferenceDescriptionEdittext.getText().toString());
            RequestBody a_presenter_name = RequestBody.create(MediaType.parse("text/plain"), Helper.conferencePresenterEdittext.getText().toString());
            RequestBody a_location = RequestBody.create(MediaType.parse("text/plain"), Helper.conferenceLocationEdittext.getText().toString());
            // The chosen moment is formatted by Setting.getTime; the flag passed with it is
            // forwarded as given.
            RequestBody a_date = RequestBody.create(MediaType.parse("text/plain"), Setting.getTime(calendar, true));
            // Concatenating with an empty string sends the count as decimal text, for example "5".
            RequestBody a_total_attendee = RequestBody.create(MediaType.parse("text/plain"), attender_selected_number + "");

            String sent_username = Setting.loadSetting(view.getContext(), "user_information_table", "username", "test");
            RequestBody username = RequestBody.create(MediaType.parse("text/plain"), sent_username);

            RequestBody type = RequestBody.create(MediaType.parse("text/plain"), "conference");
            // Sends the text "true" or "false" from the checkbox state at save time.
            RequestBody part_important_item = RequestBody.create(MediaType.parse("text/plain"), Helper.conference_spacial_post.isChecked() + "");
            // Sends the enum constant's toString() at the stored index, not the camel-cased label
            // shown on screen.
            RequestBody access_type = RequestBody.create(MediaType.parse("text/plain"), Enums.AccessType.values()[access_type_array_index].toString());

            List<String> tags_list = Helper.conferenceTagsEdittext.getTags();

            // A null tag list becomes an empty one, so the loop below adds nothing and editTags
            // later gets only the id and token keys.
            if(tags_list == null){
                tags_list = new LinkedList<>();
            }

            // every tag is sent as a key with the value "1"
            HashMap<String, String> tagObject = new HashMap<>();
            // The map is keyed by tag text, so a tag entered twice ends up as a single entry.
            for(String item : tags_list)
                tagObject.put(item + "", "1");

            // The same path yields the file body and its name; the part is named "file" on the
            // form and keeps the picked file's own name.
            RequestBody item_image = RequestBody.create(MediaType.parse("image/*"), new File(image_path));
            MultipartBody.Part image = MultipartBody.Part.createFormData("file", new File(image_path).getName(), item_image);

            // The device token travels as its own argument. The fields go as separate text parts
            // in the order the ItemAPI method declares.
            ServiceGenerator.createService(ItemAPI.class)
                    .addConference(Setting.getDeviceToken(view.getContext()) , type, a_presenter_name, a_title, a_description, a_location, a_date, a_total_attendee, username, access_type, part_important_item, image)
                    .enqueue(new Callback<Integer>() {
                                 @Override
                                 public void onResponse(Call<Integer> call, Response<Integer> response) {

                                     // Restores the form before checking the answer, so every
                                     // outcome of this call leaves it visible.
                                     Helper.conference_add_progressbar.setVisibility(View.GONE);
                                     Helper.conference_add_content.setVisibility(View.VISIBLE);

                                     if(response.isSuccessful() && response.body() != null) {

                                         // The server returns -1 to signal a failed insert. This
                                         // gives a toast, and the tags are not sent.
                                         if (response.body() == -1) {
                                             MainActivity.toast(view.getContext(), view.getContext().getString(R.string.an_error_occurred));
                                             return;
                                         }

                                         Integer return_item_id = response.body();

                                         // The tag map gets two extra keys, the new item's id and
                                         // the device token as a string, so editTags can attach
                                         // the tags to that item. A tag with the same text as one
                                         // of these keys would be replaced.
                                         tagObject.put("ITEM_ID", return_item_id + "");
                                         tagObject.put("Token", Setting.getDeviceToken_str(view.getContext()));


                                         // Starts only after addConference has returned an id,
                                         // because the tag request needs that id.
                                         ServiceGenerator.createService(ItemAPI.class)
                                                 .editTags(tagObject)
                                                 .enqueue(new Callback<Integer>() {
                                                              @Override
                                                              public void onResponse(Call<Integer> call, Response<Integer> response) {

                                                                  if(response.body() != null) {

                                                                      // A reply of 0 means success and 1 means failure.
                                                                      // Any other value, like a null body, gives no
                                                                      // message to the user.
                                                                      switch(response.body()){
                                                                          case 0:

                                                                              // The toast and the return to MainActivity run
                                                                              // inside the callback given to
                                                                              // checkForRateAndFeedBack, so they happen when that
                                                                              // method invokes it.
                                                                              MainActivity.checkForRateAndFeedBack(view.getContext(), () -> {
                                                                                  MainActivity.toast(view.getContext(), view.getContext().getString(R.string.event_added_successfully));
                                                                                  Intent intent = new Intent(view.getContext(), MainActivity.class);
                                                                                  view.getContext().startActivity(intent);
                                                                                  }
                                                                              );
                                                                              break;
                                                                          case 1: MainActivity.toast(view.getContext(), view.getContext().getString(R.string.an_error_occurred)); break;
                                                                      }

                                                                  }else{
                                                                      MainActivity.log("Error while parse put tags");
                                                                  }}

                                                              @Override
                                                              public void onFailure(Call<Integer> call, Throwable t) {
                                                                  MainActivity.log("Error while put tags");
                                                              }

                                                          }
                                                 );

                                     }else{
                                         // Covers both an unsuccessful HTTP status and a missing
                                         // body; only a log line is written.
                                         MainActivity.log("Error while addConference item parse");
                                     }

                                 }

                                 @Override
                                 public void onFailure(Call<Integer> call, Throwable t) {

                                     Helper.conference_add_progressbar.setVisibility(View.GONE);
                                     Helper.conference_add_content.setVisibility(View.VISIBLE);

                                     MainActivity.log("Error while addConference item");
                                 }

                             }
                    );
        });

        Helper.conferenceImage_imageview.setOnClickListener(v -> {


            // Asks for read and write storage permission before opening the picker, since it can
            // read from the gallery and save a camera shot.
            Dexter.withActivity(getActivity())
                    .withPermissions(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new MultiplePermissionsListener() {

                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {

                            // Starts after Dexter's check returns without reading the report. The
                            // result comes back through this fragment's onActivityResult, with the
                            // image left uncompressed.
                            imagePicker
                                    .withFragment(Add_Conference_Item_Fragment.this)
                                    .chooseFromGallery(true)
                                    .chooseFromCamera(true)
                                    .withCompression(false)
                                    .start();


                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // Continues the request without showing any rationale, so the system
                            // permission dialog appears directly.
                            token.continuePermissionRequest();
                        }

                    }).check();


        });

    }

    /**
     * Each lookup stores a view from this layout in a static Helper field; the listeners,
     * callbacks and result handlers read the views only through those fields.
     */
    private void findViews(View view) {

        Helper.conferenceTitleEdittext = view.findViewById(R.id.add_conference_item_title);
        Helper.conferenceDescriptionEdittext = view.findViewById(R.id.add_conference_item_description);
        Helper.conferencePresenterEdittext = view.findViewById(R.id.add_conference_item_presenter);
        Helper.conferenceLocationEdittext = view.findViewById(R.id.add_conference_item_location);


        Helper.conferenceDateTextView = view.findViewById(R.id.add_conference_item_choose_date);
        Helper.conferenceAccessTypeTextView = view.findViewById(R.id.add_conference_item_accesstype);
        Helper.conferenceRangeTextView = view.findViewById(R.id.add_conference_item_attenders);
        Helper.conferenceImage_imageview = view.findViewById(R.id.add_conference_item_image);
        Helper.conferenceAddImage_textview = view.findViewById(R.id.add_conference_add_photo_text);

        Helper.conference_add_progressbar = view.findViewById(R.id.add_conference_item_progress_bar);
        Helper.conference_add_content = view.findViewById(R.id.add_conference_item_linear);

        Helper.conference_spacial_post = view.findViewById(R.id.add_conference_item_special_post);
        Helper.conferenceTagsEdittext = view.findViewById(R.id.add_conference_item_tags);

    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

        // Created lazily, so a date picked before a time keeps the current clock time until
        // onTimeSet replaces it.
        if(calendar == null) calendar = Calendar.getInstance();
        // Calendar months are zero-based, matching the monthOfYear value the picker reports; this
        // call leaves the time of day unchanged.
        calendar.set(year, monthOfYear, dayOfMonth);

    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {

        // Seconds and milliseconds keep their values from when the calendar was created, because
        // only hour and minute are set.
        if(calendar == null) calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        // Only this callback updates the visible date text, so a date picked alone leaves the
        // label as it was.
        Helper.conferenceDateTextView.setText(Setting.getShownTime(calendar));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores other request codes and cancelled picks, which leave any earlier image and path
        // as they were.
        if (requestCode == ImagePicker.SELECT_IMAGE && resultCode == Activity.RESULT_OK) {

            this.image_path = imagePicker.getImageFilePath(data);
            // The reduced bitmap is only for the preview. The upload reads the full file from
            // image_path.
            Bitmap bitmap = Setting.decodeImageReduced(new File(image_path));

            Helper.conferenceImage_imageview.setImageDrawable(new BitmapDrawable(bitmap));
            Helper.conferenceImage_imageview.setVisibility(View.VISIBLE);
            // Hides the "add photo" prompt once an image is shown in its place.
            Helper.conferenceAddImage_textview.setVisibility(View.GONE);

            // The superclass is called only for a successful image pick; other results never reach
            // it.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


}
