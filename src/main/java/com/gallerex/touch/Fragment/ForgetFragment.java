/*
 * First step of password recovery: takes a username and a phone number, fetches the account by
 * username and, when both match, opens EnterCodeFragment with the two values as its arguments. The
 * username field is prefilled from the "username" argument, so arguments must be set before the
 * fragment is shown. The widgets live in static Helper fields set by findViews, which onCreateView
 * calls before initialize and manageListeners.
 */
package com.gallerex.touch.Fragment;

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

public class ForgetFragment extends Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_forget, container, false);
        findViews(view);
        initialize(view);
        manageListeners(view);
        return view;
    }

    private void manageListeners(View view) {
        // check if the information is correct
        Helper.forget_check_btn.setOnClickListener(v -> {

            final String username = Helper.forget_username_et.getText().toString();
            final String phone = Helper.forget_phone_number_et.getText().toString();
            // Both fields must be non-empty, and then the username must pass
            // Setting.checkUsernameFormat; either failure shows a toast and sends no request.
            if (!username.isEmpty() && !phone.isEmpty()) {
                if (!Setting.checkUsernameFormat(username))
                    MainActivity.toast(view.getContext(), view.getContext().getString(R.string.username_note));
                else {
                    // The account is looked up by username only; the phone number is checked
                    // against the returned user.
                    ServiceGenerator.createService(UserAPI.class)
                            .get(
                                    Setting.getDeviceToken(view.getContext()),
                                    RequestBody.create(MediaType.parse("text/plain"), username))
                            .enqueue(new Callback<User>() {
                                @Override
                                public void onResponse(Call<User> call, Response<User> response) {

                                    if (response.isSuccessful() && response.body() != null) {
                                        User user = response.body();
                                        // if information is correct
                                        if (username.equals(user.getUsername()) && phone.equals(user.getPhoneNumber())) {
                                            // The next screen receives the same username and phone
                                            // number under the keys that EnterCodeFragment reads.
                                            Fragment fragment = new EnterCodeFragment();
                                            Bundle bundle = new Bundle();
                                            bundle.putString("username", username);
                                            bundle.putString("phone_number", phone);
                                            fragment.setArguments(bundle);
                                            // Replaces this screen in the authentication frame and
                                            // keeps it on the back stack, so Back returns here.
                                            getFragmentManager()
                                                    .beginTransaction()
                                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                                    .replace(R.id.user_authentication_frame, fragment)
                                                    .addToBackStack(null).commit();
                                        } else
                                            MainActivity.toast(view.getContext(), view.getContext().getString(R.string.wrong_information));
                                    } else
                                        MainActivity.log("Error while parse forget get");
                                }

                                @Override
                                public void onFailure(Call<User> call, Throwable t) {
                                    // A network failure is only logged, and no toast tells the
                                    // user.
                                    MainActivity.log("Error while forget get");
                                }
                            });
                }

            } else
                MainActivity.toast(view.getContext(), getString(R.string.fill_all_the_fields));
        });
    }

    private void initialize(View view) {
        // getArguments() is used directly, so the fragment must be created with arguments; a
        // missing "username" key gives null.
        Helper.forget_username_et.setText(getArguments().getString("username"));
    }

    private void findViews(View view) {
        // Assigns the static Helper fields that initialize and manageListeners read, so this must
        // run before either of them.
        Helper.forget_username_et = view.findViewById(R.id.forget_user_name_et);
        Helper.forget_phone_number_et = view.findViewById(R.id.forget_phone_et);
        Helper.forget_check_btn = view.findViewById(R.id.forget_check_btn);
    }
}
