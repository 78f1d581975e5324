/*
 * Acts as the app's main screen. It applies the saved language and sends users whose stored login
 * status is "NEW" to the authentication screen; otherwise it hosts one fragment at a time in a
 * frame that a four-tab bottom bar switches. Views are looked up once and stored in static fields
 * of Helper, which initialize, manageListeners and the network callbacks then read, so findViews
 * has to run first. A timer polls the server for the stored user every 5 seconds. It stops in
 * onPause, onStop and onDestroy and starts again in onResume, while other server calls fill the
 * tab description with counts, show a special-day snackbar and back the top icon's option menu.
 */
package com.gallerex.touch.Management;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import co.ronash.pushe.Pushe;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.gallerex.touch.Activity.SettingActivity;
import com.gallerex.touch.Activity.UserAuthenticationActivity;
import com.gallerex.touch.Adapter.World_Adapter;
import com.gallerex.touch.Entity.CountStatistic;
import com.gallerex.touch.Entity.EncryptedString;
import com.gallerex.touch.Entity.Occasion;
import com.gallerex.touch.Entity.User;
import com.gallerex.touch.Fragment.DayPost_Fragment;
import com.gallerex.touch.Fragment.HomeFragment;
import com.gallerex.touch.Fragment.NotificationFragment;
import com.gallerex.touch.Fragment.ProfileFragment;
import com.gallerex.touch.Fragment.WorldFragment;
import com.gallerex.touch.Interfaces.OccasionAPI;
import com.gallerex.touch.Interfaces.PublicAPI;
import com.gallerex.touch.Interfaces.ReportAPI;
import com.gallerex.touch.Interfaces.UserAPI;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.OptionPicker;
import com.gallerex.touch.Technical.Setting;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends  AppCompatActivity {
    private static int key = 0;
    /**
     * Shared by all the lifecycle methods: initialize and onResume put in a new instance before
     * scheduling, and the stop methods cancel whichever instance is current.
     */
    Timer timer =new Timer();
    // The 5 s poll, kept so that onResume can schedule it again after onPause cancelled its timer.
    private TimerTask check;

    @Override
     protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Pushe.initialize(this, true);
        log(Setting.loadSetting(this, "configuration_table","lang","en"));
        // The language code comes from the "lang" entry of "configuration_table", with "en" as the
        // default. The base context's configuration is rewritten with it, including the layout
        // direction, so a right-to-left language mirrors the layout.
        Locale myLocale = new Locale(Setting.loadSetting(this, "configuration_table", "lang", "en"));
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = myLocale;
        config.setLayoutDirection(myLocale);
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        // A missing login_status also reads as "NEW", so a first run lands on the authentication
        // screen. finish() only marks the activity to close, so the setup below still runs for
        // this instance.
        if(Setting.loadSetting(this,"user_information_table","login_status","NEW").equalsIgnoreCase("NEW")){
           startActivity(new Intent(MainActivity.this, UserAuthenticationActivity.class));
           finish();
       }
       Setting.updateLocale(this,getResources());
       setContentView(R.layout.activity_main);
       // Order matters: findViews needs the layout from setContentView, and initialize and
       // manageListeners read the Helper view fields that findViews fills.
       findViews();//init all views
       initialize();
       manageListeners();
        //check if there is any runnable do this every time main opened
       if(Helper.mainactivity_start_todo !=null){
            Helper.mainactivity_start_todo.run();
            getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.main_Activity_frame, Helper.mainactivity_start_fragment).commit();
            Helper.mainactivity_start_todo =null;
            Helper.mainactivity_start_fragment=null;
        }else {
           getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.main_Activity_frame, new HomeFragment()).commit();

       }
    }

    public static void checkForRateAndFeedBack(Context context,@NonNull Runnable todo ){
        if(Setting.loadSetting(context,"configuration_table","rated","NO").equals("NO")){
            World_Adapter.openRateFeedbackDialog(context,todo);
        }else if(todo!=null){
            todo.run();
        }
    }
    @Override
    protected void onPause() {
        // Stops the 5 s poll while the activity is not in the foreground; onResume starts it again.
        // Cancel is repeated in onStop and onDestroy, and cancelling an already cancelled timer has
        // no effect.
        try {
            timer.cancel();
            timer.purge();
        }catch (Exception ex){
            log("Error while stop timer");
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the timer as onPause does, then unregisters the update manager after the
        // superclass teardown.
        try {
            timer.cancel();
            timer.purge();
        }catch (Exception ex){
            log("Error while stop timer");
        }
        super.onDestroy();
        unregisterManagers();
    }

    @Override
    protected void onStop() {
        try {
            timer.cancel();
            timer.purge();
        }catch (Exception ex){
            log("Error while stop timer");
        }
        super.onStop();
    }

    /**
     * Cancels any earlier timer before scheduling, so a second call does not leave two polls
     * running. The poll first runs 1000 ms after scheduling and then every 5000 ms.
     */
    private void initialize(){
        try {
            timer.cancel(); // Terminates this timer,discarding any currently scheduled tasks.
            timer.purge(); // Removes all cancelled tasks from this timer's task queue.
            timer =new Timer();
        }catch(Exception ex){
            log("Error while stop timer");
        }
        //auto check login user
        timer.schedule(check = new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the timer's background thread, so the view animation
                // is posted to the UI thread.
                runOnUiThread(() -> {
                    // The shine view slides right by twice the top icon's width. With a 48 px icon
                    // it moves 96 px over 700 ms, and setFillAfter(false) puts it back at its
                    // start when the animation ends.
                    Animation moveX = new TranslateAnimation(0.0f, ((float) Helper.mainactivity_top_touch_icon.getWidth() + (float) Helper.mainactivity_top_touch_icon.getWidth()), 0.0f, 0.0f);
                    moveX.setDuration(700);
                    moveX.setFillAfter(false);
                    moveX.setInterpolator(new AccelerateDecelerateInterpolator());
                    Helper.mainactivity_top_touch_icon_shine.startAnimation(moveX);
                });

                // Fetches the stored user, with "test" as the default username, using the device
                // token. Retrofit delivers the callback on the main thread, so recreate can be
                // called from it.
                ServiceGenerator.createService(UserAPI.class)
                        .get(Setting.getDeviceToken(MainActivity.this), RequestBody.create(MediaType.parse("text/plain"),Setting.loadSetting(MainActivity.this,"user_information_table","username","test"))).enqueue(new Callback<User>() {
                    @Override
                    public void onResponse(Call<User> call, Response<User> response) {
                        // A username of "BUG" in the reply resets login_status to "NEW" and
                        // recreates the activity, so onCreate then redirects to the authentication
                        // screen. Any other reply, and any failure, leaves the session as it is.
                        if(response.body() != null && response.body().getUsername().equalsIgnoreCase("BUG")){
                            Setting.saveSetting(MainActivity.this,"user_information_table","login_status","NEW");
                            recreate();
                        }
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        log("bError while get regular self user");
                    }
                });
            }
        },1000,5000);

        RequestBody Username = RequestBody.create(MediaType.parse("text/plain"),Setting.loadSetting(this,"user_information_table","username","test"));
        //get counts and show them under the tab name
        ServiceGenerator.createService(ReportAPI.class).getAllCountsFromEveryTable(Setting.getDeviceToken(MainActivity.this),Username).enqueue(new Callback<CountStatistic>() {
            @Override
            public void onResponse(Call<CountStatistic> call, Response<CountStatistic> response) {
                if(response.isSuccessful() && response.body()!=null){
                    CountStatistic counts = response.body();
                    int world_count = counts.getWorld_count();
                    int home_count = counts.getHome_count();
                    int users_count = counts.getUsers_count();
                    int reports_count = counts.getUser_reports_count();
                    // The current tab picks the text: tab 0 shows home items, tab 1 shows people
                    // and world items, and tab 3 shows reports. Tab 2 has no case, so the
                    // description keeps what it showed before. The counts are loaded only once,
                    // here, so the text matches the tab that is selected when the reply arrives.
                    switch (Helper.mainactivity_bottombar.getCurrentItem()) {
                        case 0:
                            Helper.mainactivity_tabName_description.setVisibility(View.VISIBLE);
                            Helper.mainactivity_tabName_description.setText(Setting.getRoundedUnitedNumber(home_count) + " " + MainActivity.this.getString(R.string.items));
                            break;
                        case 1:
                            Helper.mainactivity_tabName_description.setVisibility(View.VISIBLE);
                            Helper.mainactivity_tabName_description.setText(Setting.getRoundedUnitedNumber(users_count) + " " + MainActivity.this.getString(R.string.people) + ", " + Setting.getRoundedUnitedNumber(world_count) + " " + MainActivity.this.getString(R.string.items));
                          break;
                        case 3:
                            Helper.mainactivity_tabName_description.setVisibility(View.VISIBLE);
                            Helper.mainactivity_tabName_description.setText(Setting.getRoundedUnitedNumber(reports_count) + " " + MainActivity.this.getString(R.string.Reports));
                            break;

                    }
                }else {
                    log("Error while parse get counts !");
                }
            }

            @Override
            public void onFailure(Call<CountStatistic> call, Throwable t) {
                log("Error while get counts !");
            }
        });
        // Asks whether the current time is a special day, sending the device token as a plain
        // string and the time formatted by Setting.getTime.
        ServiceGenerator.createService(PublicAPI.class).isSpecialDay_Alpha(Setting.getDeviceToken_str(this), Setting.getTime(Calendar.getInstance())).enqueue(new Callback<Integer>() {
            @Override
            public void onResponse(Call<Integer> call, Response<Integer> response) {
                if (response.body() != null) {
                    // Only a body of exactly 1 sets the flag; 0 or any other number clears it. The
                    // result stays in the static Helper field after this callback.
                    Helper.specialDay_Alpha = response.body() == 1;
                    if (Helper.specialDay_Alpha) {
                        // The Open action starts ACTION_VIEW on a fixed web address, so whichever
                        // app handles that address opens it.
                        Snackbar.make(MainActivity.this.findViewById(R.id.view_MainActivity), "Happy Best Day !\nWe have a special gift for you !", Snackbar.LENGTH_LONG)
                                .setAction("Open", view -> {
                                    Intent browse = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.gift-host.example/best_gift.html"));
                                    MainActivity.this.startActivity(browse);
                                }).show();
                    }
                } else {
                    log("Error while parse get alpha special day");
                }
            }

            @Override
            public void onFailure(Call<Integer> call, Throwable t) {
                log("Error while get alpha special day");
            }
        });

        // The order in which items are added fixes tab positions 0 to 3 (home, world, profile,
        // reports), and both the counts switch and the tab listener rely on it.
        Helper.mainactivity_item1 = new AHBottomNavigationItem("HomeFragment", R.mipmap.home_icon);
        Helper.mainactivity_item2 = new AHBottomNavigationItem("WorldFragment", R.mipmap.world_icon);
        Helper.mainactivity_item3 = new AHBottomNavigationItem("ProfileFragment", R.mipmap.profile_icon);
        Helper.mainactivity_item4 = new AHBottomNavigationItem("Reports", R.mipmap.bell);

        Helper.mainactivity_bottombar.addItem(Helper.mainactivity_item1);
        Helper.mainactivity_bottombar.addItem(Helper.mainactivity_item2);
        Helper.mainactivity_bottombar.addItem(Helper.mainactivity_item3);
        Helper.mainactivity_bottombar.addItem(Helper.mainactivity_item4);
        // Set background color
        Helper.mainactivity_bottombar.setDefaultBackgroundColor(getResources().getColor(R.color.white));

        // Disable the translation inside the CoordinatorLayout
        Helper.mainactivity_bottombar.setBehaviorTranslationEnabled(false);
        Helper.mainactivity_bottombar.setSoundEffectsEnabled(false);
        Helper.mainactivity_bottombar.setForceTint(false);
        Helper.mainactivity_bottombar.setForceTint(true);

        Helper.mainactivity_bottombar.setTranslucentNavigationEnabled(true);

// Manage titles
        Helper.mainactivity_bottombar.setTitleState(AHBottomNavigation.TitleState.ALWAYS_HIDE);
        Helper.mainactivity_bottombar.setColored(false);
        Helper.mainactivity_bottombar.setAccentColor(getResources().getColor(R.color.green_i));
        Helper.mainactivity_bottombar.setInactiveColor(getResources().getColor(R.color.gray_f));
        // Each tab switch builds a new fragment instead of reusing one and adds nothing to the
        // back stack. The group icon in the header shows only on tab 0.
        Helper.mainactivity_bottombar.setOnTabSelectedListener((position, wasSelected) -> {
            Fragment selectedFragment = null;
            Helper.mainactivity_touch_group_icon.setVisibility(position==0?View.VISIBLE:View.GONE);
            switch (position){
                case 0:
                    selectedFragment =new HomeFragment();
                    break;
                case 1:
                    selectedFragment =new WorldFragment();
                    break;
                case 2:
                    ProfileFragment fragment = new ProfileFragment();
                    Bundle args = new Bundle();
                    // The profile tab opens the user's own profile by passing the stored username,
                    // default "test", as the "ID" argument.
                    args.putString("ID", Setting.loadSetting(this,"user_information_table","username","test"));
                    fragment.setArguments(args);
                    selectedFragment =fragment;
                    break;
                case 3:
                    selectedFragment =new NotificationFragment();
                    break;
            }
            // Positions outside 0 to 3 would leave selectedFragment null, and replace would throw.
            getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.main_Activity_frame, selectedFragment).commit();
            return true;
        });
    }

    private void manageListeners() {
        Helper.mainactivity_setting_icon.setOnClickListener(view -> {
            startActivity(new Intent(this, SettingActivity.class));
        });

        Helper.mainactivity_top_touch_icon.setOnClickListener(view -> {
            // The picker reports the index of the chosen entry, and the switch below uses the same
            // order as this array.
            OptionPicker.getSingleOptionByDialog(this, "Choose Option",
                    new Object[]{"Day Post", "Day Occasion", "Generate Invite Code", "Buy Special Post Right", "RATE Touch"},
                    position -> {
                        Log.d("DFGCVBB",""+position);
                        switch (position) {
                            case 0:
                                // Day Post is the only option added to the back stack. From it,
                                // onBackPressed sees a fragment that is not HomeFragment and
                                // switches to the home tab.
                                getFragmentManager().beginTransaction().addToBackStack(null).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.main_Activity_frame, new DayPost_Fragment()).commit();
                                break;
                            case 1:
                                // Today's occasion is looked up by the current time. A reply whose
                                // title is null shows a fallback toast, and an empty body is only
                                // logged.
                                RequestBody time = RequestBody.create(MediaType.parse("text/plain"), Setting.getTime(Calendar.getInstance()));
                                ServiceGenerator.createService(OccasionAPI.class).getOccasion(Setting.getDeviceToken(this), time).enqueue(new Callback<Occasion>() {
                                    @Override
                                    public void onResponse(Call<Occasion> call, Response<Occasion> response) {
                                        if (response.body() != null) {
                                            Occasion occasion = response.body();
                                            if (occasion.getTitle() != null) {
                                                toast(MainActivity.this, occasion.getTitle());
                                            } else {
                                                toast(MainActivity.this, "No special events yet !");
                                            }
                                        } else {
                                            log("Error while parse get today occasion");
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Occasion> call, Throwable t) {
                                        log("Error while get today occasion");
                                    }
                                });
                                break;
                            case 2:
                                // An invite code takes two calls in sequence. The stored user is
                                // fetched first for its phone number, then the code is requested
                                // with the same username body and that number. If either step
                                // fails or returns no body, nothing is shown and only a log line
                                // is written.
                                RequestBody Username = RequestBody.create(MediaType.parse("text/plain"), Setting.loadSetting(this, "user_information_table", "username", "test"));
                                ServiceGenerator.createService(UserAPI.class).get(Setting.getDeviceToken(this), Username).enqueue(new Callback<User>() {
                                    @Override
                                    public void onResponse(Call<User> call, Response<User> response) {
                                        if (response.body() != null) {
                                            User user = response.body();
                                            RequestBody phoneNumber = RequestBody.create(MediaType.parse("text/plain"), user.getPhoneNumber());

                                            ServiceGenerator.createService(UserAPI.class).generateInviteCode(Setting.getDeviceToken(MainActivity.this), Username, phoneNumber).enqueue(new Callback<EncryptedString>() {
                                                @Override
                                                public void onResponse(Call<EncryptedString> call, Response<EncryptedString> response) {
                                                    if (response.body() != null) {
                                                        EncryptedString encryptedString = response.body();
                                                        // The code is never displayed; the Copy action puts
                                                        // its enc_str value on the clipboard and confirms
                                                        // with a toast.
                                                        Snackbar.make(MainActivity.this.findViewById(R.id.main_Activity_frame), "Generated Successfully !", Snackbar.LENGTH_LONG).setAction("Copy", actionView -> {
                                                            Setting.copyToClipboard(MainActivity.this, encryptedString.getEnc_str());
                                                            toast(MainActivity.this, "copied");
                                                        }).show();
                                                    } else {
                                                        log("Error while parse get invite code generation");
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<EncryptedString> call, Throwable t) {
                                                    log("Error while get invite code generation");
                                                }
                                            });

                                        } else {
                                            log("Error while parse get self user for invite");
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<User> call, Throwable t) {
                                        log("Error while get self user for invite");
                                    }
                                });
                                break;
                            case 3:
                                toast(this, "Coming Soon :)\nTry inviting instead !");
                                break;
                            case 4:
                                // Unlike checkForRateAndFeedBack, this opens the dialog whatever
                                // the "rated" setting holds, and with no follow-up task.
                                World_Adapter.openRateFeedbackDialog(view.getContext(), null);break;

                        }
                    }
            );
        });
    }

    /**
     * Stores each view in a static Helper field, so the listeners and callbacks here, and any
     * other class that uses Helper, can reach the views without holding the activity. The fields
     * are overwritten each time the activity is created.
     */
    private void findViews() {
        Helper.mainactivity_bottombar =findViewById(R.id.main_Activity_bottom_bar);
        Helper.mainactivity_setting_icon = findViewById(R.id.main_Activity_setting_icon);
        Helper.mainactivity_tabName =findViewById(R.id.main_Activity_tab_name);
        Helper.mainactivity_tabName_description =findViewById(R.id.main_Activity_tab_name_desc);
        Helper.mainactivity_top_touch_icon=findViewById(R.id.main_Activity_top_touch_icon);
        Helper.mainactivity_top_touch_icon_shine=findViewById(R.id.shine);
        Helper.mainactivity_touch_group_icon = findViewById(R.id.mainactivity_touch_group_icon);
    }
    private void hideStatusBar(){
        // Below API 16 the window's full-screen flag hides the status bar; from 16 on, the decor
        // view's system UI flag does it.
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            // Hide the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }
    public static void log(String logged) {
        // Appending "" turns a null argument into the text "null" before logging, and every
        // message shares the _TOUCH_TAG tag.
        Log.d("_TOUCH_TAG", logged+"");
    }
    public static void toast(Context context, String toasted) {
        // As with log, a null text is shown as "null".
        Toast.makeText(context, toasted+"", Toast.LENGTH_SHORT).show();
    }
    public static void snack(View view, String snacked) {
        Snackbar.make(view, snacked, Snackbar.LENGTH_SHORT).show();
    }
    @Override
    public void onBackPressed() {
        // Back on the home fragment calls finishAffinity, which closes this activity and any below
        // it in the same task. From any other fragment it returns to the home tab instead.
        Fragment selectedFragment = getFragmentManager().findFragmentById(R.id.main_Activity_frame);
        if(selectedFragment instanceof HomeFragment){
            finishAffinity();
        }else {
            // The home tab's listener shows a new HomeFragment, and the bar and header follow.
            Helper.mainactivity_bottombar.setCurrentItem(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the crash reporter again on every resume.
        checkForCrashes();
        // The poll that onPause stopped starts again, on a fresh timer: a cancelled one takes no tasks.
        timer.cancel();
        timer = new Timer();
        // A TimerTask cannot be scheduled twice, so the task kept in check is wrapped in a new one
        // and run directly on the new timer's thread, with the same 1000 ms delay and 5000 ms
        // period. Because onResume follows onCreate, this schedule also replaces the one that
        // initialize has just set up.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                check.run();
            }
        }, 1000, 5000);
    }

    private void checkForCrashes() {
        CrashManager.register(this);
    }

    private void unregisterManagers() {
        // Called from onDestroy to release the update manager's registration.
        UpdateManager.unregister();
    }
}
