/*
 * Lets the user build a concert event (text fields, picture, date and time, attender count, access
 * type, special-post flag, tags) and upload it to the server. findViews stores every widget in
 * static Helper fields, and handleListeners then attaches behaviour through those same fields, so
 * findViews has to run first. The picker callbacks, onDateSet/onTimeSet and onActivityResult fill
 * the shared fields calendar, image_path, access_type_array_index and attender_selected_number,
 * which the save handler reads. Saving is two chained calls: addConcert returns an item id, and
 * only a valid id triggers editTags, whose result decides between the success flow and an error
 * toast.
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
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Add_Concert_Item_Fragment extends Fragment implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {


  /**
   * Size of the attender wheel, whose options run from 1 to RANGE.
   */
  private static final int RANGE = 20;
  /**
   * Static, so all instances share one picker; onActivityResult reads the chosen path back from
   * this same object.
   */
  private static final ImagePicker imagePicker = new ImagePicker();
  /**
   * Stays null until the date or time picker reports, and save refuses to proceed while it is
   * null.
   */
  private Calendar calendar = null;
  /**
   * Set only in onActivityResult; a null value blocks saving.
   */
  private String image_path = null;
  /**
   * Index into Enums.AccessType.values(), used both for the label text and for the uploaded access
   * type.
   */
  private int access_type_array_index = 1;
  /**
   * Sent as text in the upload; it keeps this default until the wheel is used.
   */
  private int attender_selected_number = 5;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_add__concert__item_, container, false);
    // Must precede handleListeners, which dereferences the Helper fields this call assigns.
    findViews(view);
    handleListeners(view);
    return view;
  }

  private void handleListeners(final View view) {

    Helper.concertRangeTextView.setOnClickListener(v -> {
      // Holds Integers 1..RANGE, so wheel position which maps to value which+1, e.g. which=4 gives
      // 5 people.
      Object[] range = new Object[RANGE];
      for (int i = 1; i <= RANGE; i++) {
        range[i - 1] = i;
      }

      OptionPicker.showReceiveGetByWheel(view.getContext(), "Attenders", range, which -> {
        // Stored separately from the label so the upload sends the bare number rather than the "N
        // People" text.
        attender_selected_number = which + 1;
        Helper.concertRangeTextView.setText(range[which] + " People");
      });

    });


    // Only checking asks the server; the setChecked(false) below and any uncheck send nothing.
    Helper.concert_spacial_post.setOnCheckedChangeListener((buttonView, isChecked) -> {
      // An unchecked toggle produces no request.
      if (!isChecked) return;
      RequestBody getUser = RequestBody
          .create(MediaType.parse("text/plain"),
              Setting.loadSetting(view.getContext(), "user_information_table",
                  "username", "test"));

      ServiceGenerator.createService(UserAPI.class)
          .getSpecPostNumber(Setting.getDeviceToken(view.getContext()), getUser)
          .enqueue(new Callback<Integer>() {
            @Override
            public void onResponse(Call<Integer> call, Response<Integer> response) {
              // A count below 1 reverts the toggle and toasts; a null body is only logged and
              // leaves the toggle checked.
              if (response.body() != null) {
                if (response.body() < 1) {
                  Helper.concert_spacial_post.setChecked(false);
                  MainActivity
                      .toast(view.getContext(),
                          view.getContext().getString(R.string.no_sufficient_special_post));
                }
              } else {
                MainActivity.log("Error while parse get user for check part");
              }
            }

            @Override
            public void onFailure(Call<Integer> call, Throwable t) {
              // On network failure the toggle also stays checked.
              MainActivity.log("Error while get user for check part");
            }
          });

    });


    Helper.concertDateTextView.setOnClickListener(v -> {


      // Both dialogs open together with preset values; their callbacks fill calendar
      // independently, so either one may finish first.
      TimePickerDialog tpd = TimePickerDialog
          .newInstance(this, 15, 0, true);


      DatePickerDialog dpd = DatePickerDialog.newInstance(this, 2019, 4, 15);
      tpd.show(getFragmentManager(), "timePicker");

      dpd.show(getFragmentManager(), "datePicker");

    });


    Helper.concertAccessTypeTextView.setOnClickListener(v -> OptionPicker
        .showReceiveSingleItemDialog(view.getContext(), "Access Type",
            Enums.AccessType.values(), positionOfSingleItem -> {
              // Kept as an index so the save handler can resolve the same enum constant again.
              access_type_array_index = positionOfSingleItem;
              Helper.concertAccessTypeTextView.setText(Setting.
                  toCamelCase(Enums.AccessType.values()[access_type_array_index].toString()));
            }));

    Helper.add_item_save_icon.setOnClickListener(v -> {

      String title = Helper.concertTitleEdittext.getText().toString();
      String description = Helper.concertDescriptionEdittext.getText().toString();
      String singer = Helper.concertSingerEdittext.getText().toString();
      String location = Helper.concertLocationEdittext.getText().toString();

      // calendar is non-null once either picker reports, so picking only a time passes with
      // today's date, and picking only a date passes with the current time of day.
      if (title == null || title.isEmpty()
          || description == null || description.isEmpty()
          || singer == null || singer.isEmpty()
          || location == null || location.isEmpty()
          || calendar == null || image_path == null) {
        MainActivity
            .toast(view.getContext(), getString(R.string.fill_all_the_fields));
      } else {
        // The form is hidden while uploading; both addConcert callbacks restore it.
        Helper.concert_add_progressbar.setVisibility(View.VISIBLE);
        Helper.concert_add_content.setVisibility(View.GONE);
        //Request Body

        RequestBody rb_title = RequestBody
            .create(MediaType.parse("text/plain"),
                Helper.concertTitleEdittext.getText().toString());

        RequestBody rb_description = RequestBody
            .create(MediaType.parse("text/plain"),
                Helper.concertDescriptionEdittext.getText().toString());

        RequestBody rb_singer = RequestBody.create(MediaType.parse("text/plain"),
            Helper.concertSingerEdittext.getText().toString());

        RequestBody rb_location = RequestBody.create(MediaType.parse("text/plain"),
            Helper.concertLocationEdittext.getText().toString());

        // The formatted date comes from Setting.getTime applied to the shared calendar.
        RequestBody rb_concert_date = RequestBody
            .create(MediaType.parse("text/plain"), Setting.getTime(calendar, true));

        RequestBody rb_number = RequestBody
            .create(MediaType.parse("text/plain"), attender_selected_number + "");

        RequestBody rb_username = RequestBody
            .create(MediaType.parse("text/plain"), Setting
                .loadSetting(view.getContext(), "user_information_table",
                    "username",
                    "test"));

        RequestBody rb_type = RequestBody
            .create(MediaType.parse("text/plain"), "concert");

        // Sent as the text "true" or "false" from the toggle's current state.
        RequestBody is_spec = RequestBody
            .create(MediaType.parse("text/plain"), Helper.concert_spacial_post.isChecked() + "");

        // Uses the same index as the label, so the server receives the enum's toString, not the
        // camel-cased display text.
        RequestBody rb_access_type = RequestBody
            .create(MediaType.parse("text/plain"),
                Enums.AccessType.values()[access_type_array_index].toString());

        List<String> tags_list = Helper.concertTagsEdittext.getTags();

        // Replacing null with an empty list lets the loop below run and the tag call still go out
        // with only the id and token.
        if (tags_list == null) {
          tags_list = new LinkedList<>();
        }

        // Tag text becomes a key with the value "1", so duplicate tags collapse into one entry;
        // this map later also becomes the editTags body.
        Map<String, String> tags = new HashMap<>();
        for (String item : tags_list) {
          tags.put(item + "", "1");
        }

        RequestBody item_image = RequestBody
            .create(MediaType.parse("image/*"), new File(image_path));

        // The image is sent under the part name "file" with its original file name.
        MultipartBody.Part fileToUpload = MultipartBody.Part
            .createFormData("file", new File(image_path).getName(), item_image);

        ServiceGenerator.createService(ItemAPI.class)
            .addConcert(Setting.getDeviceToken(view.getContext()), rb_type, rb_singer,
                rb_title,
                rb_description, rb_location, rb_concert_date, rb_number, rb_username,
                rb_access_type, is_spec, fileToUpload).enqueue(new Callback<Integer>() {
          @Override
          public void onResponse(Call<Integer> call, Response<Integer> response) {
            // Restored before any check, so the form reappears whatever the response holds.
            Helper.concert_add_progressbar.setVisibility(View.GONE);
            Helper.concert_add_content.setVisibility(View.VISIBLE);
            if (response.isSuccessful() && response.body() != null) {
              Integer item_id = response.body();
              // -1 is the server's failure value here and leads straight to the error toast.
              if (item_id != -1) {

                // These two keys join the tag entries, so a tag literally named ITEM_ID or Token
                // would be overwritten.
                tags.put("ITEM_ID", item_id.toString());
                tags.put("Token", Setting.getDeviceToken_str(view.getContext()));
                ServiceGenerator.createService(ItemAPI.class).editTags(tags)
                    .enqueue(new Callback<Integer>() {
                      @Override
                      public void onResponse(Call<Integer> call, Response<Integer> response) {
                        if (response.body() != null) {
                          // 0 runs the rate/feedback check, whose callback toasts success and
                          // starts MainActivity; 1 shows an error; any other value does nothing.
                          switch (response.body()) {
                            case 0:

                              MainActivity
                                  .checkForRateAndFeedBack(view.getContext(),
                                      () -> {
                                        MainActivity.toast(view.getContext(),
                                            view.getContext().getString(R.string.event_added_successfully));
                                        view.getContext().startActivity(
                                            new Intent(view.getContext(), MainActivity.class));
                                      });

                              break;
                            case 1:
                              MainActivity
                                  .toast(view.getContext(), view.getContext().getString(R.string.an_error_occurred));
                              break;

                          }
                        } else {
                          // A null body is only logged, so the user sees no message even though
                          // the item already exists.
                          MainActivity.log("Error while parse put tags");
                        }
                      }

                      @Override
                      public void onFailure(Call<Integer> call, Throwable t) {
                        MainActivity.log("Error while put tags");
                      }
                    });
              } else {
                MainActivity.toast(view.getContext(), view.getContext().getString(R.string.an_error_occurred));
              }
            } else {
              // An unsuccessful or empty response is only logged; the user gets the form back with
              // no toast.
              MainActivity.log("Error while addConcert item parse");
            }
          }

          @Override
          public void onFailure(Call<Integer> call, Throwable t) {
            // Network failure likewise only restores the form and logs.
            Helper.concert_add_progressbar.setVisibility(View.GONE);
            Helper.concert_add_content.setVisibility(View.VISIBLE);
            MainActivity.log("Error while addConcert item");
          }
        });
      }
    });

    Helper.concertImage_imageview.setOnClickListener(v -> {
      // Storage permissions are requested before opening the picker; once Dexter reports the
      // check, the picker opens with gallery and camera options and no compression.
      Dexter.withActivity(getActivity())
          .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)
          .withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
              imagePicker.withFragment(Add_Concert_Item_Fragment.this).chooseFromGallery(true)
                  .chooseFromCamera(true).withCompression(false).start();
            }

            @Override
            public void onPermissionRationaleShouldBeShown(
                List<PermissionRequest> permissions, PermissionToken token) {
              // Continuing the request lets the system dialog appear without a custom rationale.
              token.continuePermissionRequest();
            }
          }).check();
    });
  }

  /**
   * Assigns static Helper fields, so any code reading them sees the widgets of the most recently
   * created view.
   */
  private void findViews(View view) {
    Helper.concertTitleEdittext = view.findViewById(R.id.add_concert_item_title);
    Helper.concertDescriptionEdittext = view.findViewById(R.id.add_concert_item_description);
    Helper.concertSingerEdittext = view.findViewById(R.id.add_concert_item_singer);
    Helper.concertLocationEdittext = view.findViewById(R.id.add_concert_item_location);

    Helper.concertDateTextView = view.findViewById(R.id.add_concert_item_choose_date);
    Helper.concertAccessTypeTextView = view.findViewById(R.id.add_concert_item_accesstype);
    Helper.concertRangeTextView = view.findViewById(R.id.add_concert_item_attenders);
    Helper.concertImage_imageview = view.findViewById(R.id.add_concert_item_image);
    Helper.concertAddImage_textview = view.findViewById(R.id.add_concert_add_photo_text);

    Helper.concert_add_progressbar = view.findViewById(R.id.add_concert_item_progress_bar);
    Helper.concert_add_content = view.findViewById(R.id.add_concert_item_linear);
    Helper.concert_spacial_post = view.findViewById(R.id.add_concert_item_special_post);
    Helper.concertTagsEdittext = view.findViewById(R.id.add_concert_item_tags);
  }

  @Override
  public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

    // Lazy creation lets whichever picker answers first set up the instance.
    if (calendar == null) {
      calendar = Calendar.getInstance();
    }
    // Only year, month and day change, so a time already chosen is preserved.
    calendar.set(year, monthOfYear, dayOfMonth);
  }

  @Override
  public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
    if (calendar == null) {
      calendar = Calendar.getInstance();
    }
    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
    calendar.set(Calendar.MINUTE, minute);

    // The label is refreshed only here, so picking just a date leaves the text unchanged.
    Helper.concertDateTextView.setText(Setting.getShownTime(calendar));
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Other request codes and cancelled picks are ignored, leaving image_path as it was.
    if (requestCode == ImagePicker.SELECT_IMAGE && resultCode == Activity.RESULT_OK) {

      image_path = imagePicker.getImageFilePath(data);
      // A reduced bitmap is decoded for display, while the full-size file at image_path is what
      // gets uploaded.
      Bitmap bitmap = Setting.decodeImageReduced(new File(image_path));
      Drawable drawable = new BitmapDrawable(bitmap);
      Helper.concertImage_imageview.setImageDrawable(drawable);
      Helper.concertImage_imageview.setVisibility(View.VISIBLE);
      Helper.concertAddImage_textview.setVisibility(View.GONE);

      // super is reached only for a successful image pick.
      super.onActivityResult(requestCode, resultCode, data);
    }
  }


}
