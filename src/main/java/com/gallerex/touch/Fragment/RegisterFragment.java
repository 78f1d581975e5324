/*
 * Runs the sign-up screen. A sign-up click validates three fields, asks the user to accept a
 * data-use alert, then sends the username with a leading '&', the password, the phone number and
 * the Pushe id, plus a multipart image only when a picture has been picked. Result code 0 opens a
 * recovery-code dialog: continue saves the returned token and opens CompleteProfileFragment with
 * the prefixed username and password, while cancel sends a delete request with the device token
 * and the Pushe id. Tapping the image asks for storage permissions, then opens the picker, whose
 * result reaches onActivityResult and sets image_path for the next sign-up. findViews must run
 * before manageListeners, because the listeners are set on the Helper fields it fills.
 */
package com.gallerex.touch.Fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import co.ronash.pushe.Pushe;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.gallerex.touch.Entity.IntTokenResult;
import com.gallerex.touch.Interfaces.UserAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.Setting;

import in.mayanknagwanshi.imagepicker.imagePicker.ImagePicker;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterFragment extends Fragment {

    /**
     * Static, so every instance of this fragment shares one picker; onActivityResult reads the
     * chosen file path back from it.
     */
    private static final ImagePicker imagePicker = new ImagePicker();

    /**
     * Stays null until a picture is picked, and that null check decides which register overload is
     * called.
     */
    private String image_path;

    public RegisterFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        findViews(view);
        initialize(view);
        manageListeners(view);
        return view;
    }

    private void manageListeners(final View view) {
        // The checks run in order, and the first failing one shows its toast and stops: any empty
        // field, then the username format, then a password under seven characters (six characters
        // is rejected, seven passes).
        Helper.register_sign_up_tv.setOnClickListener(v -> {
            final String username = Helper.register_username_et.getText().toString();
            final String password = Helper.register_password_et.getText().toString();
            String phone_number = Helper.register_phone_number_et.getText().toString();

            if (username.isEmpty() || password.isEmpty() || phone_number.isEmpty())
                MainActivity.toast(view.getContext(), getString(R.string.fill_all_the_fields));
            else if (!Setting.checkUsernameFormat(username))
                MainActivity.toast(view.getContext(), view.getContext().getString(R.string.username_note));
            else if (password.length() < 7)
                MainActivity.toast(view.getContext(), view.getContext().getString(R.string.password_length_note));
            else {
                // Nothing is sent until "I Agree" is pressed; the dialog is not cancelable, so
                // back or an outside tap cannot close it.
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle("Alert");
                builder.setMessage(R.string.register_data_use_alert);
                builder.setCancelable(false);
                builder.setPositiveButton("I Agree", (dialog, which) -> {
                    // The button is hidden behind a progress bar while the request runs, so it
                    // cannot be pressed again; both onResponse and onFailure restore it.
                    Helper.register_sign_up_tv.setVisibility(View.GONE);
                    Helper.register_sign_up_tv_pb.setVisibility(View.VISIBLE);
                    // usernames are sent to the server with a leading '&'
                    RequestBody username_rb = RequestBody.create(MediaType.parse("text/plain"), "&" + username);
                    RequestBody password_rb = RequestBody.create(MediaType.parse("text/plain"), password);
                    RequestBody phone_number_rb = RequestBody.create(MediaType.parse("text/plain"), phone_number);
                    // The same Pushe id is later shown to the user as the recovery code and reused
                    // in the delete request.
                    RequestBody pusheId_rb = RequestBody.create(MediaType.parse("text/plain"), Pushe.getPusheId(view.getContext()));

                    // No picture picked: the four-part register overload is used.
                    if (image_path == null) {
                        ServiceGenerator.createService(UserAPI.class).register(username_rb, password_rb, phone_number_rb, pusheId_rb)
                                .enqueue(new Callback<IntTokenResult>() {

                                    @Override
                                    public void onResponse(Call<IntTokenResult> call, Response<IntTokenResult> response) {
                                        Helper.register_sign_up_tv.setVisibility(View.VISIBLE);
                                        Helper.register_sign_up_tv_pb.setVisibility(View.GONE);
                                        // A missing body, as with an error status, is only logged;
                                        // the button has already been restored above.
                                        if (response.body() == null)
                                            MainActivity.log("Error while register parse");
                                        else {
                                            IntTokenResult result = response.body();
                                            Log.d("FFGG", ": " + result.getResult());
                                            String resultCode = result.getResult();
                                            final String token = result.getToken();

                                            // Result codes: 0 registered, 1 username taken, 2
                                            // server full, and anything else shows the generic
                                            // error toast.
                                            switch (Integer.parseInt(resultCode)) {
                                                case 0:
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                                    builder.setTitle("Alert");
                                                    builder.setMessage("Please save and keep code " + Pushe.getPusheId(view.getContext()) + " in somewhere and use it when you forgot the password." +
                                                            "Note : THERE WILL BE NO OTHER WAY TO RECOVER THE PASSWORD BUT THE GENERATED CODE ");
                                                    // Not cancelable, so the user must pick continue or
                                                    // cancel.
                                                    builder.setCancelable(false);
                                                    builder.setPositiveButton("OK, Continue", (dialog, which) -> {
                                                        // The token is saved only on continue, so cancelling
                                                        // never stores it.
                                                        Setting.saveSetting(view.getContext(), "user_information_table", "token", token);
                                                        final Fragment fragment = new CompleteProfileFragment();
                                                        Bundle args = new Bundle();
                                                        // The username passed on keeps the same '&' prefix
                                                        // that was sent at registration.
                                                        args.putString("username", "&" + username);
                                                        args.putString("password", password);
                                                        fragment.setArguments(args);
                                                        // Replacing the content of user_authentication_frame
                                                        // and adding the change to the back stack lets back
                                                        // return to this form.
                                                        getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.user_authentication_frame, fragment).addToBackStack(null).commit();
                                                        dialog.dismiss();
                                                    });
                                                    builder.setNegativeButton("Cancel", (dialog, which) -> {
                                                        // The delete request reuses pusheId_rb and sends the
                                                        // device token. The dialog is dismissed right after
                                                        // enqueueing, without waiting for the reply, so the
                                                        // dismiss on a 0 reply repeats it.
                                                        ServiceGenerator.createService(UserAPI.class).delete(Setting.getDeviceToken(view.getContext()), pusheId_rb)
                                                                .enqueue(new Callback<Integer>() {

                                                                    @Override
                                                                    public void onResponse(Call<Integer> call, Response<Integer> response) {

                                                                        // A body of 0 means deleted; 1, or no body (an error
                                                                        // status), is only logged. Any other value does nothing.
                                                                        switch (response.body() != null ? response.body() : 1) {
                                                                            case 0:
                                                                                dialog.dismiss();
                                                                                break;
                                                                            case 1:
                                                                                MainActivity.log("Can not do parse request");
                                                                                break;
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onFailure(Call<Integer> call, Throwable t) {
                                                                        MainActivity.log("Can not do request");
                                                                    }
                                                                });
                                                        dialog.dismiss();
                                                    });
                                                    // The result of create() is discarded; show() builds
                                                    // and shows its own dialog.
                                                    builder.create();
                                                    builder.show();
                                                    break;
                                                case 1:
                                                    MainActivity.toast(view.getContext(), view.getContext().getString(R.string.choose_another_username));
                                                    break;
                                                case 2:
                                                    MainActivity.toast(view.getContext(), view.getContext().getString(R.string.server_is_full));
                                                    break;
                                                default:
                                                    MainActivity.toast(view.getContext(), v.getContext().getString(R.string.an_error_occurred));
                                                    break;
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<IntTokenResult> call, Throwable t) {
                                        Helper.register_sign_up_tv.setVisibility(View.VISIBLE);
                                        Helper.register_sign_up_tv_pb.setVisibility(View.GONE);
                                        MainActivity.log("Error while register");
                                    }

                                });

                    } else {
                        RequestBody imageBody = RequestBody.create(MediaType.parse("image/*"), new File(image_path));
                        MultipartBody.Part rb_image = MultipartBody.Part.createFormData("file", new File(image_path).getName(), imageBody);


                        // The five-part overload carries the image; the result handling below
                        // mirrors the no-image branch apart from the debug log.
                        ServiceGenerator.createService(UserAPI.class).register(username_rb, password_rb, phone_number_rb, pusheId_rb, rb_image)
                                .enqueue(new Callback<IntTokenResult>() {

                                    @Override
                                    public void onResponse(Call<IntTokenResult> call, Response<IntTokenResult> response) {
                                        Helper.register_sign_up_tv.setVisibility(View.VISIBLE);
                                        Helper.register_sign_up_tv_pb.setVisibility(View.GONE);
                                        if (response.body() == null)
                                            MainActivity.log("Error while register parse");
                                        else {
                                            IntTokenResult result = response.body();
                                            String resultCode = result.getResult();
                                            final String token = result.getToken();

                                            switch (Integer.parseInt(resultCode)) {
                                                case 0:
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                                    builder.setTitle("Alert");
                                                    builder.setMessage("Please save and keep code " + Pushe.getPusheId(view.getContext()) + " in somewhere and use it when you forgot the password." +
                                                            "Note : THERE WILL BE NO OTHER WAY TO RECOVER THE PASSWORD BUT THE GENERATED CODE ");
                                                    builder.setCancelable(false);
                                                    builder.setPositiveButton("OK, Continue", (dialog, which) -> {
                                                        Setting.saveSetting(view.getContext(), "user_information_table", "token", token);
                                                        Fragment fragment = new CompleteProfileFragment();
                                                        Bundle args = new Bundle();
                                                        args.putString("username", "&" + username);
                                                        args.putString("password", password);
                                                        fragment.setArguments(args);
                                                        getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.user_authentication_frame, fragment).addToBackStack(null).commit();
                                                        dialog.dismiss();
                                                    });
                                                    // As in the no-image branch, cancel sends a delete
                                                    // request with the device token and the Pushe id,
                                                    // then dismisses at once.
                                                    builder.setNegativeButton("Cancel", (dialog, which) -> {
                                                        ServiceGenerator.createService(UserAPI.class).delete(Setting.getDeviceToken(view.getContext()), pusheId_rb)
                                                                .enqueue(new Callback<Integer>() {

                                                                    @Override
                                                                    public void onResponse(Call<Integer> call, Response<Integer> response) {

                                                                        // A missing body counts as 1 and is logged; 0
                                                                        // dismisses the dialog again, and any other value
                                                                        // does nothing.
                                                                        switch (response.body() != null ? response.body() : 1) {
                                                                            case 0:
                                                                                dialog.dismiss();
                                                                                break;
                                                                            case 1:
                                                                                MainActivity.log("Can not do parse request");
                                                                                break;
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onFailure(Call<Integer> call, Throwable t) {
                                                                        MainActivity.log("Can not do request");
                                                                    }
                                                                });
                                                        dialog.dismiss();
                                                    });
                                                    builder.create();
                                                    builder.show();
                                                    break;
                                                case 1:
                                                    MainActivity.toast(view.getContext(), view.getContext().getString(R.string.choose_another_username));
                                                    break;
                                                case 2:
                                                    MainActivity.toast(view.getContext(), view.getContext().getString(R.string.server_is_full));
                                                    break;
                                                default:
                                                    MainActivity.toast(view.getContext(), view.getContext().getString(R.string.an_error_occurred));
                                                    break;
                                            }
                                        }

                                    }

                                    @Override
                                    public void onFailure(Call<IntTokenResult> call, Throwable t) {
                                        Helper.register_sign_up_tv.setVisibility(View.VISIBLE);
                                        Helper.register_sign_up_tv_pb.setVisibility(View.GONE);
                                        MainActivity.log("Error while register");
                                    }

                                });
                    }
                });
                // Declining sends nothing, and the sign-up button stays visible.
                builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
                builder.create();
                builder.show();
            }
        });

        // Asks for read and write storage together; onPermissionsChecked opens the picker without
        // looking at the report, so it runs whether or not the permissions were granted.
        Helper.register_image_civ.setOnClickListener(v -> Dexter.withActivity(getActivity()).withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {

            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // withFragment sends the picker's result to this fragment's onActivityResult;
                // gallery and camera are both offered, and no compression is applied.
                imagePicker.withFragment(RegisterFragment.this).chooseFromGallery(true).chooseFromCamera(true).withCompression(false).start();
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, final PermissionToken token) {
                // Continuing the request lets the system permission prompt appear again without a
                // rationale screen first.
                token.continuePermissionRequest();
            }
        }).check());

        // The terms dialog can be closed by back, by an outside tap or by its "got it" button.
        Helper.register_terms_of_use_tv.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            View popup_terms_of_use = LayoutInflater.from(view.getContext()).inflate(R.layout.terms_of_use_layout, null);
            AlertDialog dialog = builder.setView(popup_terms_of_use).setCancelable(true).create();
            Button gotItButton = popup_terms_of_use.findViewById(R.id.terms_of_use_got_it_btn);
            gotItButton.setOnClickListener(v1 -> dialog.dismiss());
            dialog.show();
        });

    }

    /**
     * These static Helper fields are where manageListeners and the register callbacks find the
     * widgets, so this must run first.
     */
    private void findViews(View view) {
        Helper.register_username_et = view.findViewById(R.id.register_username_et);
        Helper.register_password_et = view.findViewById(R.id.register_password_et);
        Helper.register_phone_number_et = view.findViewById(R.id.register_phone_number_et);
        Helper.register_terms_of_use_tv = view.findViewById(R.id.register_terms_of_use_tv);
        Helper.register_image_civ = view.findViewById(R.id.register_image_civ);
        Helper.register_sign_up_tv = view.findViewById(R.id.register_sign_up_tv);
        Helper.register_sign_up_tv_pb = view.findViewById(R.id.register_sign_up_tv_progressbar);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful picker result is handled; other request codes and failed results are
        // ignored and never reach super.
        if ((requestCode == ImagePicker.SELECT_IMAGE) && (resultCode == Activity.RESULT_OK)) {
            image_path = imagePicker.getImageFilePath(data);
            // The reduced decode only feeds the preview; the full file at image_path is what gets
            // uploaded.
            Bitmap bitmap = Setting.decodeImageReduced(new File(image_path));
            Helper.register_image_civ.setImageBitmap(bitmap);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Has no body; onCreateView still calls it between findViews and manageListeners.
     */
    private void initialize(View view) {
    }
}
