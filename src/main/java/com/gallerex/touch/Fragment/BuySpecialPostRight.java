/*
 * Shows how many special posts the user has left and prices a purchase as the typed count times
 * POST_COST. initialize asks the server for the remaining count. manageListeners keeps the buy
 * button enabled only while the typed value has one to three characters and writes the price onto
 * the button's label. Pressing the button validates the number and answers only with a toast.
 */
package com.gallerex.touch.Fragment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;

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

public class BuySpecialPostRight extends AppCompatActivity {
    /**
     * Price of one special post in USD, kept as a float.
     */
    private static final float POST_COST = 0.99F;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_special);

        /* find views, initialize and handle listeners */
        findViews();
        // Runs after findViews because both initialize and manageListeners use the Helper fields
        // that findViews assigns.
        initialize();
        manageListeners();
    }

    private void findViews() {
        Helper.buySpecial_buy_btn = findViewById(R.id.buy_special_buy_btn);
        Helper.buySpecial_remained_tv = findViewById(R.id.buy_special_remained_tv);
        Helper.buySpecial_num_to_buy_et = findViewById(R.id.buy_special_num_to_buy_et);
    }

    private void initialize() {
        /* get amount of remained posts */

        RequestBody username = RequestBody.create(MediaType.parse("text/plain"), Setting.loadSetting(BuySpecialPostRight.this, "user_information_table", "username", "test"));
        // Asynchronous: the label changes only when the reply arrives, for example a body of 4
        // shows "4 remained".
        ServiceGenerator.createService(UserAPI.class).getSpecPostNumber(Setting.getDeviceToken(this), username).enqueue(new Callback<Integer>() {
            @Override
            public void onResponse(Call<Integer> call, Response<Integer> response) {
                if (response.body() != null) {/* successful operation */
                    Helper.buySpecial_remained_tv.setText(String.valueOf(response.body()) + " remained");
                } else {/* failed parsing */
                    MainActivity.log("Error while parse get user info for pre payment");
                }
            }

            @Override
            public void onFailure(Call<Integer> call, Throwable t) {/* failed connection */
                MainActivity.log("Error while get user info for pre payment");
            }
        });

    }

    private void manageListeners() {
        /* enable buying only for a non-empty number of at most three digits */
        Helper.buySpecial_num_to_buy_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Accepts one to three characters, which caps a numeric entry at 999; empty text
                // disables the button.
                if (!Helper.buySpecial_num_to_buy_et.getText().toString().isEmpty() && Helper.buySpecial_num_to_buy_et.getText().toString().length() <= 3) {
                    /* enable the button to buy, time to get the price */
                    Helper.buySpecial_buy_btn.setBackgroundColor(getResources().getColor(R.color.green_a));
                    Helper.buySpecial_buy_btn.setEnabled(true);

                    try {
                        // For example, 3 gives 3 × 0.99, about 2.97, printed with float
                        // formatting. Text that parseInt rejects shows an "Error" toast, while the
                        // button stays enabled.
                        Helper.buySpecial_buy_btn.setText("Buy ( $ " + (Integer.parseInt(Helper.buySpecial_num_to_buy_et.getText().toString()) * POST_COST) + " USD )");
                    } catch (Exception e) {
                        MainActivity.toast(BuySpecialPostRight.this, "Error");
                    }

                } else {
                    // Empty text or more than three characters greys out and disables the button.
                    Helper.buySpecial_buy_btn.setBackgroundColor(getResources().getColor(R.color.grey_a));
                    Helper.buySpecial_buy_btn.setEnabled(false);
                }
            }
        });

        Helper.buySpecial_buy_btn.setOnClickListener(v -> {
            /* validate the number to buy */
            if (Helper.buySpecial_num_to_buy_et.getText().toString().isEmpty()) {
                MainActivity.toast(BuySpecialPostRight.this, "Empty number field");
            } else {
                // Zero or a negative number gives "Wrong number ..."; any positive number only
                // shows "Bought".
                if (Integer.parseInt(Helper.buySpecial_num_to_buy_et.getText().toString()) > 0)
                    MainActivity.toast(BuySpecialPostRight.this, "Bought");
                else
                    MainActivity.toast(BuySpecialPostRight.this, "Wrong number ...");
            }
        });
    }
}
