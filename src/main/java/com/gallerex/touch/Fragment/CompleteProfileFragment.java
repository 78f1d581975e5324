/*
 * Collects a user's full name, birthday, gender and optional adviser code, then completes the
 * profile on the server through a chain of asynchronous calls. onCreateView stores the views in
 * shared Helper fields, reads the username and password passed as arguments, and attaches the
 * click listeners. The date picker callback fills the calendar field that the submit check depends
 * on. Submitting sends an update; on result 0 it may first submit the adviser code, then fetches
 * the user, saves the credentials and login status to settings, and replaces the authentication
 * frame with ImportContactsFragment. Each network step starts only from the success branch of the
 * step before it.
 */
package com.gallerex.touch.Fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.datetimepicker.date.DatePickerDialog;
import com.gallerex.touch.Entity.User;
import com.gallerex.touch.Interfaces.UserAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.Setting;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompleteProfileFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    /**
     * These are static, so every instance shares one username and password. initialize overwrites
     * them from each new fragment's arguments, and the nested callbacks read them later when they
     * save settings.
     */
    private static String username , password;
    /**
     * Stays null until the user picks a date in onDateSet, and the submit handler will not send
     * anything while it is null.
     */
    private Calendar calendar = null;

    public CompleteProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_complete_profile, container, false);

        // The order matters: the Helper view references must be assigned before initialize and
        // manageListeners use them.
        findViews(rootView);
        initialize(rootView);
        manageListeners(rootView);

        return rootView;
    }

    /**
     * Each view is stored in a static Helper field rather than in this fragment, so the callbacks
     * reach it through Helper. Inflating this layout again replaces the references.
     */
    private void findViews(View view){
        Helper.complete_complete_tv = view.findViewById(R.id.complete_complete_tv);
        Helper.complete_complete_tv_progressbar = view.findViewById(R.id.complete_complete_tv_progressbar);
        Helper.complete_date_layout = view.findViewById(R.id.complete_date_row);
        Helper.complete_male_rb = view.findViewById(R.id.complete_male_rb);
        Helper.complete_fullName_et = view.findViewById(R.id.complete_full_name_et);
        Helper.adviser_code_et = view.findViewById(R.id.adviser_code_et);
        Helper.complete_date_tv = view.findViewById(R.id.complete_date_tv);
    }

    private void initialize(View view) {
        // The fragment needs an arguments bundle holding "username" and "password". getArguments()
        // returns null when no bundle was set, and this call would then throw while the view is
        // being created.
        username = getArguments().getString("username");
        password = getArguments().getString("password");
    }

    private void manageListeners(View view) {

        // An empty name is reported first and a missing birthday second; a request is sent only
        // when both checks pass. The adviser code is read at tap time and captured by the
        // callbacks, so editing the field afterwards does not change what is submitted.
        Helper.complete_complete_tv.setOnClickListener(v -> {

            String name = Helper.complete_fullName_et.getText().toString() ;
            String adviser_code = Helper.adviser_code_et.getText().toString();

            if (name.isEmpty()) {
                MainActivity.toast(view.getContext(),"Type your name please");
            } else if (calendar == null) {
                MainActivity.toast(view.getContext(),"Select your birthday please");
            } else {

                // The button is hidden while the update is in flight so it cannot be tapped again.
                // Both outcome callbacks of this first call bring it back.
                Helper.complete_complete_tv.setVisibility(View.GONE);
                Helper.complete_complete_tv_progressbar.setVisibility(View.VISIBLE);

                // Form fields for the update call. Gender depends on the male radio button alone,
                // so any state other than that button being checked sends FEMALE.
                Map<String, String> params = new HashMap<>();
                params.put("username", username);
                params.put("name", name);
                params.put("Token", Setting.getDeviceToken_str(view.getContext()));
                // The birthday is formatted from the calendar that onDateSet filled in.
                params.put("birthdate", Setting.getTime(calendar));
                params.put("gender", Helper.complete_male_rb.isChecked() ? "MALE" : "FEMALE");

                Call<Integer> call = ServiceGenerator.createService(UserAPI.class).update(params);
                call.enqueue(new Callback<Integer>() {
                    @Override
                    public void onResponse(Call<Integer> call, Response<Integer> response) {

                        // The button is restored before the body is inspected, so it comes back
                        // whether the result is 0, 1 or unreadable. The later nested calls do not
                        // touch it again.
                        Helper.complete_complete_tv.setVisibility(View.VISIBLE);
                        Helper.complete_complete_tv_progressbar.setVisibility(View.GONE);

                        if (response.isSuccessful() && response.body() != null) {

                            // The server answers with an integer: 0 means the profile was
                            // completed and 1 means it was refused. Any other value matches no
                            // case, so nothing further happens.
                            switch (response.body()) {
                                case 0: // complete done

                                    // When an adviser code was typed, it is submitted first and
                                    // the user is fetched only if the code is accepted. When the
                                    // field is empty, the else branch fetches the user straight
                                    // away.
                                    if(!adviser_code.isEmpty()) {

                                        // The code and the username are each sent as plain-text
                                        // request parts.
                                        RequestBody code = RequestBody.create(MediaType.parse("text/plain"), adviser_code);
                                        RequestBody user = RequestBody.create(
                                                MediaType.parse("text/plain"),
                                                username);

                                        Call<Integer> codeCall = ServiceGenerator.createService(UserAPI.class).updateCodeAndGetStars(
                                                Setting.getDeviceToken(view.getContext()),
                                                user,code);
                                        codeCall.enqueue(new Callback<Integer>() {
                                            @Override
                                            public void onResponse(Call<Integer> call, Response<Integer> response) {
                                                // This reply is not checked with isSuccessful, only
                                                // for a non-null body.
                                                if (response.body() != null) {
                                                    // Result 0 accepts the code and continues to the
                                                    // user fetch. Result 1 only shows a toast, so the
                                                    // profile stays updated on the server but the
                                                    // credentials are not saved and the screen does not
                                                    // change. Other values do nothing.
                                                    switch (response.body()) {
                                                        case 0:

                                                            RequestBody usernameBody = RequestBody.create(MediaType.parse("text/plain"), username);
                                                            // Runs the same fetch, save and navigate sequence as
                                                            // the no-code branch below.
                                                            Call<User> call_user = ServiceGenerator.createService(UserAPI.class).get(Setting.getDeviceToken(view.getContext()),usernameBody);
                                                            call_user.enqueue(new Callback<User>() {
                                                                @Override
                                                                public void onResponse(Call<User> call, Response<User> response) {

                                                                    if (response.isSuccessful() && response.body() != null) {
                                                                        User user = response.body();

                                                                        MainActivity.toast(view.getContext(),"Welcome " + user.getName());

                                                                        // Credentials and the USER login status are written
                                                                        // only after the user fetch succeeds. A failure at
                                                                        // any earlier step leaves the stored login state as
                                                                        // it was.
                                                                        Setting.saveSetting(view.getContext(), "user_information_table", "username", username);
                                                                        Setting.saveSetting(view.getContext(), "user_information_table", "password", password);
                                                                        Setting.saveSetting(view.getContext(), "user_information_table", "login_status", "USER");

                                                                        // Replaces the authentication container with
                                                                        // ImportContactsFragment and adds the change to the
                                                                        // back stack, so Back returns to this form.
                                                                        getFragmentManager().beginTransaction()
                                                                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                                                                .replace(R.id.user_authentication_frame, new ImportContactsFragment())
                                                                                .addToBackStack(null)
                                                                                .commit();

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

                                                        case 1: //error

                                                            MainActivity.toast(view.getContext(),"Invalid adviser code");

                                                            break;
                                                    }
                                                } else {
                                                    MainActivity.log("Invalid parse advise code response");
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<Integer> call, Throwable t) {
                                                MainActivity.log("Invalid advise code response");
                                            }
                                        });


                                    } else {

                                        // Reached when the adviser code field is empty. It fetches
                                        // the user by username, then saves and navigates exactly
                                        // as it does after an accepted code.
                                        RequestBody usernameBody = RequestBody.create(MediaType.parse("text/plain"), username);
                                        Call<User> call_user = ServiceGenerator.createService(UserAPI.class).get(Setting.getDeviceToken(view.getContext()),usernameBody);
                                        call_user.enqueue(new Callback<User>() {
                                            @Override
                                            public void onResponse(Call<User> call, Response<User> response) {

                                                if (response.isSuccessful() && response.body() != null) {
                                                    User user = response.body();

                                                    MainActivity.toast(view.getContext(),"Welcome " + user.getName());

                                                    Setting.saveSetting(view.getContext(), "user_information_table", "username", username);
                                                    Setting.saveSetting(view.getContext(), "user_information_table", "password", password);
                                                    Setting.saveSetting(view.getContext(), "user_information_table", "login_status", "USER");

                                                    getFragmentManager().beginTransaction()
                                                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                                            .replace(R.id.user_authentication_frame, new ImportContactsFragment())
                                                            .addToBackStack(null)
                                                            .commit();

                                                } else {
                                                    MainActivity.log("Error while parse get login user");
                                                }

                                            }

                                            @Override
                                            public void onFailure(Call<User> call, Throwable t) {

                                                MainActivity.log("Error while get login user");

                                            }
                                        });

                                    }

                                    break;

                                // The profile was not completed. The button is already visible
                                // again, so the user can correct the form and retry.
                                case 1: // cant complete
                                    MainActivity.toast(view.getContext(),"can not complete your profile");

                                    break;
                            }

                        } else {
                            MainActivity.log("Error while parse update complete");
                        }
                    }

                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {

                        // A transport failure also restores the button so the user can retry. It
                        // only writes a log entry and shows no toast.
                        Helper.complete_complete_tv.setVisibility(View.VISIBLE);
                        Helper.complete_complete_tv_progressbar.setVisibility(View.GONE);

                        MainActivity.log("Error while update complete");
                    }
                });

            }
        });


        // Opens the picker preset to year 1990, month index 10 and day 15, with this fragment as
        // the listener, so the chosen date arrives in onDateSet.
        Helper.complete_date_tv.setOnClickListener(v -> DatePickerDialog.newInstance(CompleteProfileFragment.this,1990,10,15).show(getFragmentManager(),"datePicker"));

    }

    /**
     * Builds a fresh Calendar from the chosen date; the time of day stays at the moment of
     * picking. The date is shown as year/month/day, with 1 added because Calendar months are
     * zero-based. Picking month index 10 of 1990, day 15, shows "1990/11/15".
     */
    @Override
    public void onDateSet(com.android.datetimepicker.date.DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {

        calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);

        Helper.complete_date_tv.setText(calendar.get(Calendar.YEAR)+"/"+ (calendar.get(Calendar.MONTH)+1) +"/"+calendar.get(Calendar.DAY_OF_MONTH));

    }
}
