/*
 * Shows one item's full details: the detail fragment chosen by the intent's type fills the frame,
 * and a header bar offers back, edit and a Join/Leave toggle. The item id and type arrive as
 * intent extras and are kept in static fields that initialize and every click handler read.
 * findViews stores the views in Helper's static fields, so it has to run before manageListeners
 * and before any callback touches the join label. Both initialize and the join click chain two
 * requests, first the item and then its event by key and id, and the join label is shown only
 * while that event has not expired.
 */
package com.gallerex.touch.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.gallerex.touch.Entity.Event;
import com.gallerex.touch.Entity.Item;
import com.gallerex.touch.Fragment.Cinema_Detail_Fragment;
import com.gallerex.touch.Fragment.Concert_Detail_Fragment;
import com.gallerex.touch.Fragment.Conference_Detail_Fragment;
import com.gallerex.touch.Fragment.Restaurant_Detail_Fragment;
import com.gallerex.touch.Fragment.Trip_Detail_Fragment;
import com.gallerex.touch.Interfaces.ItemAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.Setting;
import com.gallerex.touch.Technical.TextViewPlus;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Show_Item_Full_Information_Activity extends AppCompatActivity {

    /**
     * Static, so these are shared by every instance: opening the screen again overwrites the
     * values that earlier handlers read.
     */
    private static int id;
    private static String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show__item__full__information_);

        // Extras "type" and "ID" are read here; a missing ID becomes -1.
        type = getIntent().getStringExtra("type");
        id = getIntent().getIntExtra("ID", -1);
        Fragment fragment = null;
        // Type is compared ignoring case; for example, "Concert" selects Concert_Detail_Fragment.
        if (type.equalsIgnoreCase("cinema")) {
            fragment = new Cinema_Detail_Fragment();
        } else if (type.equalsIgnoreCase("trip")) {
            fragment = new Trip_Detail_Fragment();
        } else if (type.equalsIgnoreCase("restaurant")) {
            fragment = new Restaurant_Detail_Fragment();
        } else if (type.equalsIgnoreCase("concert")) {
            fragment = new Concert_Detail_Fragment();
        } else if (type.equalsIgnoreCase("conference")) {
            fragment = new Conference_Detail_Fragment();
        }
        // The fragment receives the same id in its arguments, under the key "ID".
        Bundle bundle = new Bundle();
        bundle.putInt("ID", id);
        fragment.setArguments(bundle);
        // replace swaps out whatever fragment already occupies detail_item_frame.
        getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.detail_item_frame, fragment)
                .commit();
        // findViews must come before manageListeners, which sets listeners on the views it stores,
        // and before initialize, whose callbacks change the join label.
        findViews();
        initialize();
        manageListeners();

    }

    private void initialize() {
        // The item id is sent as a text/plain request body and the token comes from
        // getDeviceToken; the event request below uses getDeviceToken_str instead.
        ServiceGenerator.createService(ItemAPI.class).get(
                Setting.getDeviceToken(this),//token
                RequestBody.create(MediaType.parse("text/plain"), "" + id)//item id
        ).enqueue(new Callback<Item>() {

            @Override
            public void onResponse(Call<Item> call, Response<Item> response) {

                if (response.body() != null) {

                    final Item item = response.body();

                    // Logs the whole item as JSON under the tag DDCXCX.
                    Log.d("DDCXCX", new Gson().toJson(item));

                    // The event is looked up by the item's event key, converted by
                    // Setting.toCamelCase, and by its event id, which is parsed from a string into
                    // an int.
                    ServiceGenerator.createService(ItemAPI.class).general_getEvent(
                            Setting.getDeviceToken_str(Show_Item_Full_Information_Activity.this),//token
                            Setting.toCamelCase(item.getEventKey()),
                            Integer.parseInt(item.getEvent())//id event
                    ).enqueue(new Callback<Event>() {
                        @Override
                        public void onResponse(Call<Event> call, Response<Event> response) {

                            if (response.body() != null) {

                                final Event event = response.body();

                                Log.d("DDCXCX1", new Gson().toJson(event));

                                // Expiry is judged against the device's current time; for an
                                // expired event the join label is hidden.
                                if (!event.isExpired(Calendar.getInstance())) {
                                    // A missing attender list is replaced on the item by an empty
                                    // one so the membership check can run, which means the user is
                                    // offered "Join".
                                    if (item.getAttenders() == null)
                                        item.setAttenders(new LinkedList<String>());
                                    Helper.show_full_item_join_tv.setVisibility(View.VISIBLE);
                                    // The current user is matched by the stored username, with
                                    // "test" as the fallback argument.
                                    if (item.getAttenders().contains(Setting.loadSetting(Show_Item_Full_Information_Activity.this, "user_information_table", "username", "test"))) {
                                        Helper.show_full_item_join_tv.setText("Leave");
                                    } else
                                        Helper.show_full_item_join_tv.setText("Join");
                                } else
                                    Helper.show_full_item_join_tv.setVisibility(View.GONE);

                            } else
                                MainActivity.log("Error while parse event for full information");


                        }

                        @Override
                        public void onFailure(Call<Event> call, Throwable t) {
                            MainActivity.log("Error while event for full information");
                        }
                    });







                } else
                    MainActivity.log("Error while parse item for full information");
            }

            @Override
            public void onFailure(Call<Item> call, Throwable t) {
                MainActivity.log("Error whileitem for full information");
            }

        });
    }

    private void findViews() {
        Helper.show_full_item_back_button = findViewById(R.id.show_item_full_item_back_icon);
        Helper.show_full_item_edit_button = findViewById(R.id.show_item_full_item_save_text);
        Helper.show_full_item_join_tv = findViewById(R.id.show_item_full_item_back_join_tv);
    }

    private void manageListeners() {
        // Back goes through onBackPressed, so it opens MainActivity instead of simply closing this
        // screen.
        Helper.show_full_item_back_button.setOnClickListener(v -> onBackPressed());
        // Edit passes the same id and type to EditItemActivity and finishes this screen.
        Helper.show_full_item_edit_button.setOnClickListener(v -> {
            Intent intent = new Intent(Show_Item_Full_Information_Activity.this, EditItemActivity.class);
            intent.putExtra("ID", id);
            intent.putExtra("type", type);
            startActivity(intent);
            finish();
        });
        // Each tap fetches the item and its event again instead of reusing what initialize loaded,
        // so the toggle works on the server's current attender list.
        Helper.show_full_item_join_tv.setOnClickListener(v -> {

            RequestBody itemId = RequestBody.create(MediaType.parse("text/plain"), "" + id);

            ServiceGenerator.createService(ItemAPI.class).get(
                    Setting.getDeviceToken(this),//token
                    itemId//item id
            ).enqueue(new Callback<Item>() {

                @Override
                public void onResponse(Call<Item> call, Response<Item> response) {
                    if (response.body() != null) {
                        final Item item = response.body();
                        // Used below to re-fetch this item.
                        final int fetchedItemId = item.getID();
                        ServiceGenerator.createService(ItemAPI.class).general_getEvent(
                                Setting.getDeviceToken_str(v.getContext()),//token
                                Setting.toCamelCase(item.getEventKey()),
                                Integer.parseInt(item.getEvent())//id event
                        ).enqueue(new Callback<Event>() {
                            @Override
                            public void onResponse(Call<Event> call, Response<Event> response) {
                                if (response.body() != null) {
                                    Event event = response.body();
                                    // An expired event refuses the toggle and shows the
                                    // expired_item toast.
                                    if (!event.isExpired(Calendar.getInstance())) {

                                        // Unlike in initialize, a null list here is replaced only
                                        // in the local variable and not on the item.
                                        List<String> attenders = item.getAttenders();

                                        if (attenders == null)
                                            attenders = new LinkedList<String>();

                                        // With HTML escaping off, characters such as '<', '>' and
                                        // '=' in usernames stay as written in the JSON instead of
                                        // being turned into unicode escapes.
                                        Gson gson = new GsonBuilder()
                                                .disableHtmlEscaping()
                                                .create();

                                        final String phone_ID = Setting.loadSetting(v.getContext(), "user_information_table", "username", "test");

                                        Map<String, String> fields = new HashMap<>();

                                        // Only ID, attenders and Token are sent; the update
                                        // carries the whole new attender list.
                                        fields.put("ID", "" + item.getID());

                                        // The event counts as full when the list size equals its
                                        // range and the user is not in the list. With range 3 and
                                        // [a, b, c], user d is refused with a toast, while user b
                                        // is removed, leaving [a, c]. A user who is already listed
                                        // can always leave.
                                        if (event.getRange() == attenders.size() && !attenders.contains(phone_ID))
                                            MainActivity.toast(v.getContext(), v.getContext().getString(R.string.full_event_msg));
                                        else {

                                            // Membership toggles: a user who is present is
                                            // removed, and a user who is absent is appended.
                                            if (attenders.contains(phone_ID))
                                                attenders.remove(phone_ID);
                                            else
                                                attenders.add(phone_ID);

                                            fields.put("attenders", gson.toJson(attenders));

                                            fields.put("Token", Setting.getDeviceToken_str(v.getContext()));

                                            ServiceGenerator.createService(ItemAPI.class).update_item(
                                                    fields

                                            ).enqueue(new Callback<Integer>() {
                                                @Override
                                                public void onResponse(Call<Integer> call, Response<Integer> response) {
                                                    // Error statuses and empty bodies are only logged;
                                                    // code 0 leads to the refresh and code 1 is logged
                                                    // as a failed update.
                                                    if (response.isSuccessful() && response.body() != null) {
                                                        switch (response.body()) {
                                                            case 0:


                                                                // The label is set from a fresh fetch rather than
                                                                // from the local list, so it shows what the server
                                                                // actually stored.
                                                                ServiceGenerator.createService(ItemAPI.class).get(
                                                                        Setting.getDeviceToken(Show_Item_Full_Information_Activity.this),//token
                                                                        RequestBody.create(MediaType.parse("text/plain"), "" + fetchedItemId)//item id
                                                                ).enqueue(new Callback<Item>() {
                                                                    @Override
                                                                    public void onResponse(Call<Item> call, Response<Item> response) {
                                                                        if (response.body() != null) {
                                                                            // An item with no attender list has no one to leave it.
                                                                            Helper.show_full_item_join_tv.setText(response.body().getAttenders() != null && response.body().getAttenders().contains(phone_ID) ? "Leave" : "Join");
                                                                        } else
                                                                            MainActivity.log("Error while parse get item new in full information");
                                                                    }

                                                                    @Override
                                                                    public void onFailure(Call<Item> call, Throwable t) {
                                                                        MainActivity.log("Error while get item new in full information");
                                                                    }
                                                                });


                                                                break;
                                                            case 1:
                                                                MainActivity.log("failed to update_item item in home");
                                                                break;
                                                        }
                                                    } else
                                                        MainActivity.log("Error while update_item");
                                                }

                                                @Override
                                                public void onFailure(Call<Integer> call, Throwable t) {
                                                    // Update failures are only logged to the debug log.
                                                    Log.d("ASDAS", "ERRROR!");
                                                }
                                            });
                                        }
                                    } else
                                        MainActivity.toast(v.getContext(), v.getContext().getString(R.string.expired_item));

                                } else
                                    MainActivity.log("Error while get event in summary");
                            }

                            @Override
                            public void onFailure(Call<Event> call, Throwable t) {
                                MainActivity.log("Error while parse get event in summary");
                            }
                        });
                    } else
                        MainActivity.log("Error while parse get item for show full information");
                }

                @Override
                public void onFailure(Call<Item> call, Throwable t) {
                    MainActivity.log("Error while get item for show full information");
                }
            });


        });
    }

    /**
     * Back always opens MainActivity and finishes this screen, instead of returning to whatever
     * screen launched it.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(Show_Item_Full_Information_Activity.this, MainActivity.class));
        finish();
    }
}
