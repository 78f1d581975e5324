/*
 * Handles sign-in: the login button validates the username and password, posts them, and routes on
 * the integer result code the server returns. Code 1 stores the token and opens
 * CompleteProfileFragment with the credentials as arguments. Code 0 stores the credentials and
 * token, fetches the user record, and opens MainActivity. Codes 2, 3 and any other value show a
 * message. Other controls swap the register or forgot-password fragment into the same frame, on
 * the back stack so back returns here, and toggle password visibility.
 */
package com.gallerex.touch.Fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallerex.touch.Entity.IntTokenResult;
import com.gallerex.touch.Entity.User;
import com.gallerex.touch.Interfaces.DrawableClickListener;
import com.gallerex.touch.Interfaces.UserAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Setting;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.gallerex.touch.Technical.Helper.*;

public class LoginFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login, container, false);

        findViews(view);
        initialize(view);
        // findViews must run before manageListeners, which dereferences the static view fields
        // that findViews assigns.
        manageListeners(view);

        return view;
    }


    private void manageListeners(View view) {

        // Checks run in order: both fields non-empty, then a password of at least 7 characters. A
        // username with password "abc" fails the length check, while an empty username shows the
        // fill-all message whatever the password.
        login_login_tv.setOnClickListener(v -> {

            String username = login_username_et.getText().toString();
            String password = login_password_et.getText().toString();
            if (!username.isEmpty() && !password.isEmpty()) {

                if (password.length() < 7) {
                    MainActivity.toast(view.getContext(), "password length must be at least 7 characters");
                    return;
                }

                // Hiding the button while the request is in flight blocks a second tap. onResponse
                // and onFailure each restore it before anything else.
                login_login_tv.setVisibility(View.GONE);
                login_login_tv_progressbar.setVisibility(View.VISIBLE);

                RequestBody Username = RequestBody.create(MediaType.parse("text/plain"), username);
                RequestBody Password = RequestBody.create(MediaType.parse("text/plain"), password);

                ServiceGenerator.createService(UserAPI.class).login(Username, Password).enqueue(new Callback<IntTokenResult>() {
                    @Override
                    public void onResponse(Call<IntTokenResult> call, Response<IntTokenResult> response) {
                        IntTokenResult body = response.body();
                        Log.d("FFGRT", "IS : " + (body != null ? body.getResult() : null));

                        login_login_tv.setVisibility(View.VISIBLE);
                        login_login_tv_progressbar.setVisibility(View.GONE);

                        if (response.isSuccessful() && response.body() != null) {

                            // The result code arrives as a string and must be a decimal integer;
                            // parseInt throws otherwise.
                            int result = Integer.parseInt(body.getResult());
                            String token = body.getToken();

                            switch (result) {
                                // Only the token is saved on this path. Username and password go
                                // to the profile fragment as arguments instead of being stored,
                                // and login_status is not set.
                                case 1: {

                                    //save token
                                    Setting.saveSetting(view.getContext(), "user_information_table", "token", token);

                                    //redirect to complete profile
                                    Fragment fragment = new CompleteProfileFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("username", username);
                                    bundle.putString("password", password);
                                    fragment.setArguments(bundle);
                                    getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.user_authentication_frame, fragment).addToBackStack(null).commit();
                                    break;
                                }

                                // A fully registered user: all four settings are written before
                                // the user record is fetched. This is the only place in the file
                                // that sets login_status to "USER".
                                case 0: {
                                    //save username,token, password, loginstatus
                                    Setting.saveSetting(view.getContext(), "user_information_table", "username", username);
                                    Setting.saveSetting(view.getContext(), "user_information_table", "password", password);
                                    Setting.saveSetting(view.getContext(), "user_information_table", "login_status", "USER");
                                    Setting.saveSetting(view.getContext(), "user_information_table", "token", token);

                                    // Sends the same Username request body built for the login
                                    // call. The welcome toast and the start of MainActivity happen
                                    // only when a body comes back. A failure here only logs; the
                                    // saved settings stay and the user remains on this screen.
                                    ServiceGenerator.createService(UserAPI.class).get(Setting.getDeviceToken(view.getContext()), Username).enqueue(new Callback<User>() {
                                        @Override
                                        public void onResponse(Call<User> call, Response<User> response) {

                                            if (response.isSuccessful() && response.body() != null) {

                                                User user = response.body();

                                                MainActivity.toast(view.getContext(), "Welcome " + user.getName());

                                                view.getContext().startActivity(new Intent(view.getContext(), MainActivity.class));
                                            } else {
                                                MainActivity.log("Error while parse get login user");
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<User> call, Throwable t) {
                                            MainActivity.log("Error while get login user");
                                        }
                                    });
                                    break;
                                }
                                case 2: {
                                    MainActivity.toast(view.getContext(), view.getContext().getString(R.string.wrong_password));
                                    break;
                                }

                                case 3: {
                                    MainActivity.toast(view.getContext(), view.getContext().getString(R.string.user_not_exist));
                                    break;
                                }
                                default:
                                    MainActivity.toast(view.getContext(), "Unknown error");
                                    break;
                            }


                        } else {
                            // A non-successful status or missing body only logs; the button is
                            // already restored, so the user can try again.
                            MainActivity.log("Error while parse login");
                        }
                    }

                    @Override
                    public void onFailure(Call<IntTokenResult> call, Throwable t) {
                        login_login_tv.setVisibility(View.VISIBLE);
                        login_login_tv_progressbar.setVisibility(View.GONE);
                        MainActivity.log("Error while login");
                    }
                });


            } else
                MainActivity.toast(view.getContext(), "Fill all the fields !");

        });

        login_sign_up_tv.setOnClickListener(v -> {

            getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.user_authentication_frame, new RegisterFragment()).addToBackStack(null).commit();
        });


        // Only taps on the right-hand drawable are handled, and the state is judged by exact input
        // type. Plain TYPE_CLASS_TEXT means the text is visible, so the tap hides it with the
        // password variation, eye_icon and the password transformation. Any other input type
        // counts as hidden and is switched to plain text with eye_einvisible_icon.
        login_password_et.setDrawableClickListener(target -> {
            switch (target) {
                case RIGHT:

                    if (login_password_et.getInputType() == InputType.TYPE_CLASS_TEXT) {

                        login_password_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        login_password_et.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.eye_icon, 0);
                        login_password_et.setTransformationMethod(PasswordTransformationMethod.getInstance());

                    } else {
                        login_password_et.setInputType(InputType.TYPE_CLASS_TEXT);
                        login_password_et.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.eye_einvisible_icon, 0);
                    }

                    break;
                default:
                    break;
            }
        });


        login_forget_password_tv.setOnClickListener(v -> {

            // Passes whatever the username field holds, even an empty string, as ForgetFragment's
            // "username" argument.
            Fragment fragment = new ForgetFragment();
            Bundle bundle = new Bundle();
            bundle.putString("username", login_username_et.getText().toString());
            fragment.setArguments(bundle);
            getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.user_authentication_frame, fragment).addToBackStack(null).commit();
        });


    }

    private void initialize(View view) {


    }

    private void findViews(View view) {

        login_sign_up_tv = view.findViewById(R.id.login_sign_up_tv);
        login_username_et = view.findViewById(R.id.login_username_et);
        login_password_et = view.findViewById(R.id.login_password_et);
        login_forget_password_tv = view.findViewById(R.id.login_forget_password_tv);
        login_login_tv = view.findViewById(R.id.login_login_tv);
        login_login_tv_progressbar = view.findViewById(R.id.login_login_tv_progressbar);
    }

}
