/*
 * Second step of password recovery: checks a code the user types against the account fetched by
 * username and, when it matches, shows a blocking dialog and then returns to the login screen. The
 * fragment expects "username" and "phone_number" arguments from the previous screen. It keeps its
 * two widgets in static Helper fields set by findViews.
 */
package com.gallerex.touch.Fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallerex.touch.Entity.User;
import com.gallerex.touch.Interfaces.UserAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.Setting;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EnterCodeFragment extends Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enter_code, container, false);
        // findViews must run before manageListeners, which reads the button and the text field
        // through Helper.
        findViews(view);
        initialize();
        manageListeners(view);
        return view;
    }

    private void manageListeners(View view) {
        Helper.enter_code_enter_btn.setOnClickListener(v -> {

            // An empty code only shows a toast and sends no request.
            if (!Helper.enter_code_conf_code_et.getText().toString().isEmpty()) {
                final String code = Helper.enter_code_conf_code_et.getText().toString();
                // The user is looked up by the "username" argument, sent with the device token as
                // a text/plain body.
                ServiceGenerator
                        .createService(UserAPI.class)
                        .get(Setting.getDeviceToken(view.getContext()), RequestBody.create(MediaType.parse("text/plain"), getArguments().getString("username")))
                        .enqueue(new Callback<User>() {
                            @Override
                            public void onResponse(Call<User> call, Response<User> response) {

                                if (response.isSuccessful() && response.body() != null) {
                                    User user = response.body();
                                    // The typed code must exactly equal the account's push ID, and
                                    // the stored phone number must equal the "phone_number"
                                    // argument; otherwise a wrong-information toast is shown.
                                    if (user.getPushID().equals(code) && user.getPhoneNumber().equals(getArguments().getString("phone_number"))) {

                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());
                                        alertDialogBuilder.setTitle("Alert");
                                        alertDialogBuilder.setMessage("Your password is : " + user.getPassword());
                                        alertDialogBuilder.setPositiveButton("Continue",
                                                (dialog, which) -> {
                                                    // Continue replaces this fragment with a new
                                                    // LoginFragment in the authentication frame, adds
                                                    // the change to the back stack, and then dismisses
                                                    // the dialog.
                                                    getFragmentManager()
                                                            .beginTransaction()
                                                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                                            .replace(R.id.user_authentication_frame, new LoginFragment())
                                                            .addToBackStack(null).commit();
                                                    dialog.dismiss();
                                                });
                                        // The dialog can't be cancelled, so Continue is the only
                                        // way to leave it.
                                        alertDialogBuilder.setCancelable(false).create().show();
                                    } else
                                        MainActivity.toast(view.getContext(), view.getContext().getString(R.string.wrong_information));
                                } else
                                    MainActivity.log("Error while parse get user enter code");
                            }

                            @Override
                            public void onFailure(Call<User> call, Throwable t) {
                                // A network failure is only logged, and the user sees no message.
                                MainActivity.log("Error while get user enter code");
                            }
                        });
            } else
                MainActivity.toast(view.getContext(), getString(R.string.fill_all_the_fields));
        });
    }

    private void findViews(View view) {
        Helper.enter_code_enter_btn = view.findViewById(R.id.enter_code_enter_btn);
        Helper.enter_code_conf_code_et = view.findViewById(R.id.enter_code_conf_code_et);
    }

    private void initialize() {

    }
}
