/*
 * Shows the general preference screen and turns its edits into stored settings, push notification
 * state, a change of UI language, a logout, or account updates sent to the server. onCreate
 * inflates the preferences before initialize and handleListeners, because both look preferences up
 * by key. initialize copies the stored language and notification values into the switch and the
 * checkbox, and handleListeners attaches one handler per key. The account fields (full name,
 * password, email, biography) each post a map of the username, the one changed field and the
 * device token through UserAPI.update, then return false so the screen itself never keeps the
 * typed value.
 */
package com.gallerex.touch.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;

import co.ronash.pushe.Pushe;

import com.gallerex.touch.Interfaces.UserAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Setting;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.hockeyapp.android.FeedbackManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Language codes stored under "lang" in configuration_table; the language switch maps on to
     * English and off to Farsi.
     */
    private static final String FARSI_LOCALE = "fa",
            FRENCH_LOCALE = "fr",
            PORTUGUESE_LOCALE = "pt",
            ENGLISH_LOCALE = "en";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initialize and handleListeners, since findPreference only finds keys
        // that have already been inflated from pref_general.
        addPreferencesFromResource(R.xml.pref_general);
        initialize();
        handleListeners();
    }

    private void initialize() {
        // Registers this activity with the HockeyApp feedback manager that the send_feedback entry
        // later opens.
        FeedbackManager.register(this);
        // Stored language code, with English passed as the fallback when nothing has been saved.
        String lang = Setting.loadSetting(this, "configuration_table", "lang", ENGLISH_LOCALE);
        SwitchPreference langSwitch = (SwitchPreference) findPreference("Lang");
        // The switch is checked only for English; any other stored language unchecks it.
        langSwitch.setChecked(lang.equals(ENGLISH_LOCALE));
        CheckBoxPreference notificationCheckBox = (CheckBoxPreference) findPreference("notification_cb");
        // The flag is kept as text; with no stored value the fallback "true" checks the box, and
        // any text other than "true" (case ignored) unchecks it.
        notificationCheckBox.setChecked(Boolean.parseBoolean(Setting.loadSetting(this, "configuration_table", "notification", "true")));
    }

    private void handleListeners() {

        // Saves the new state as text and then applies it to Pushe, so the stored flag and push
        // delivery agree; returning true lets the checkbox keep its new state.
        findPreference("notification_cb").setOnPreferenceChangeListener((preference, newValue) -> {
            boolean notificationValue = (Boolean) newValue;
            Setting.saveSetting(SettingActivity.this, "configuration_table", "notification", notificationValue + "");
            if (notificationValue)
                Pushe.setNotificationOn(SettingActivity.this);
            else
                Pushe.setNotificationOff(SettingActivity.this);
            return true;
        });

        findPreference("Lang").setOnPreferenceChangeListener((preference, newValue) -> {
            Locale locale;
            // Off means Farsi and on means English; for example, turning the switch off saves
            // "fa".
            if (!(boolean) newValue) {
                locale = new Locale(FARSI_LOCALE);
                Setting.saveSetting(getApplicationContext(), "configuration_table", "lang", FARSI_LOCALE);
            } else {
                locale = new Locale(ENGLISH_LOCALE);
                Setting.saveSetting(getApplicationContext(), "configuration_table", "lang", ENGLISH_LOCALE);
            }
            // The locale that is applied is rebuilt from the stored value, so the saved setting
            // and the active locale match.
            locale = new Locale(Setting.loadSetting(SettingActivity.this, "configuration_table", "lang", ENGLISH_LOCALE));
            // Both the default Java locale and the resources configuration are set, so code that
            // reads either one sees the new language.
            Locale.setDefault(locale);
            Configuration config = getResources().getConfiguration();
            config.locale = locale;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
            // Rebuilds the screen so that its strings load from the newly selected language
            // resources.
            recreate();
            return true;
        });

        // Logout only resets login_status to "NEW" and opens MainActivity, without finishing this
        // activity.
        findPreference("logout").setOnPreferenceClickListener(preference -> {
            Setting.saveSetting(SettingActivity.this, "user_information_table", "login_status", "NEW");
            startActivity(new Intent(SettingActivity.this, MainActivity.class));
            return true;
        });

        // Blank or whitespace-only names are refused with a toast and no request; otherwise the
        // untrimmed text is sent.
        findPreference("full_name").setOnPreferenceChangeListener((preference, newValue) -> {
            if (!newValue.toString().trim().isEmpty()) {
                Map<String, String> fields = new HashMap<>();
                // The username comes from user_information_table, with "test" as the fallback
                // argument.
                fields.put("username", Setting.loadSetting(SettingActivity.this, "user_information_table", "username", "test"));
                fields.put("name", newValue.toString());
                fields.put("Token", Setting.getDeviceToken_str(SettingActivity.this));
                ServiceGenerator.createService(UserAPI.class).update(fields).enqueue(new Callback<Integer>() {
                    @Override
                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                        // Only codes 0 (edited) and 1 (error) show a message; any other code, or an
                        // error status (which has no body), shows nothing.
                        if (response.body() == null)
                            return;
                        switch (response.body()) {
                            case 0:
                                MainActivity.toast(SettingActivity.this, getString(R.string.edited));
                                break;
                            case 1:
                                MainActivity.toast(SettingActivity.this, getString(R.string.an_error_occurred));
                                break;
                        }
                    }

                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {
                        // Network failures are only logged, so the user sees no message.
                        MainActivity.log("error in setting json");
                    }
                });
            } else {
                MainActivity.toast(this, getString(R.string.fill_all_the_fields));
            }
            // Returning false stops the preference from storing the typed value, whatever the
            // server answers.
            return false;
        });
        findPreference("password").setOnPreferenceChangeListener((preference, newValue) -> {
            if (!newValue.toString().trim().isEmpty()) {
                // Length is checked on the trimmed text, but the untrimmed text is sent; for
                // example, "  abc1234 " passes with 7 characters after trimming and is sent with
                // its spaces.
                if (newValue.toString().trim().length() >= 7) {
                    Map<String, String> fields = new HashMap<>();
                    fields.put("username", Setting.loadSetting(SettingActivity.this, "user_information_table", "username", "test"));
                    fields.put("password", newValue.toString());
                    fields.put("Token", Setting.getDeviceToken_str(SettingActivity.this));
                    ServiceGenerator.createService(UserAPI.class).update(fields).enqueue(new Callback<Integer>() {
                        @Override
                        public void onResponse(Call<Integer> call, Response<Integer> response) {
                            if (response.body() == null)
                                return;
                            switch (response.body()) {
                                case 0:
                                    // Success here shows the "changed" message instead of the
                                    // "edited" message used by the other fields.
                                    MainActivity.toast(SettingActivity.this, getString(R.string.changed));
                                    break;
                                case 1:
                                    MainActivity.toast(SettingActivity.this, getString(R.string.an_error_occurred));
                                    break;
                            }
                        }

                        @Override
                        public void onFailure(Call<Integer> call, Throwable t) {
                            MainActivity.log("error in setting json");
                        }
                    });
                } else {
                    MainActivity.toast(this, getString(R.string.password_length_note));
                }
            } else {
                MainActivity.toast(this, getString(R.string.fill_all_the_fields));
            }
            return false;
        });
        // Same request pattern as the name; the only check is that the address is not blank.
        findPreference("email_address").setOnPreferenceChangeListener((preference, newValue) -> {
            if (!newValue.toString().trim().isEmpty()) {
                Map<String, String> fields = new HashMap<>();
                fields.put("username", Setting.loadSetting(SettingActivity.this, "user_information_table", "username", "test"));
                fields.put("email", newValue.toString());
                fields.put("Token", Setting.getDeviceToken_str(SettingActivity.this));
                ServiceGenerator.createService(UserAPI.class).update(fields).enqueue(new Callback<Integer>() {
                    @Override
                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                        if (response.body() == null)
                            return;
                        switch (response.body()) {
                            case 0:
                                MainActivity.toast(SettingActivity.this, getString(R.string.edited));
                                break;
                            case 1:
                                MainActivity.toast(SettingActivity.this, getString(R.string.an_error_occurred));
                                break;
                        }
                    }

                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {
                        MainActivity.log("error in setting json");
                    }
                });
            } else {
                MainActivity.toast(this, getString(R.string.fill_all_the_fields));
            }
            return false;
        });
        // Same request pattern as the name, sending the text under "biography".
        findPreference("biography").setOnPreferenceChangeListener((preference, newValue) -> {
            if (!newValue.toString().trim().isEmpty()) {
                Map<String, String> fields = new HashMap<>();
                fields.put("username", Setting.loadSetting(SettingActivity.this, "user_information_table", "username", "test"));
                fields.put("biography", newValue.toString());
                fields.put("Token", Setting.getDeviceToken_str(SettingActivity.this));
                ServiceGenerator.createService(UserAPI.class).update(fields).enqueue(new Callback<Integer>() {
                    @Override
                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                        if (response.body() == null)
                            return;
                        switch (response.body()) {
                            case 0:
                                MainActivity.toast(SettingActivity.this, getString(R.string.edited));
                                break;
                            case 1:
                                MainActivity.toast(SettingActivity.this, getString(R.string.an_error_occurred));
                                break;
                        }
                    }

                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {
                        MainActivity.log("error in setting json");
                    }
                });
            } else {
                MainActivity.toast(this, getString(R.string.fill_all_the_fields));
            }
            return false;
        });
        // Returning false means the click is not marked as handled, so the preference's default
        // click behaviour still runs after the feedback screen opens.
        findPreference("send_feedback").setOnPreferenceClickListener(preference -> {
            FeedbackManager.showFeedbackActivity(SettingActivity.this);
            return false;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here and removal in onPause are paired, so the listener is attached only
        // while the activity is resumed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * This callback takes no action; preference edits are acted on by the per-key listeners set in
     * handleListeners.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

}
