/*
 * Shows who is attending one item, named by the ITEM_ID intent extra, and lets the item's
 * publisher message them. initialize fetches the item asynchronously, fills the broadcast text and
 * the static attender list, hosts the people-list fragment and shows the send button only to the
 * publisher. The send dialog first stores the message on the item. Only if that succeeds does it
 * loop over the attender list, starting for each attender a chain of sender lookup, attender
 * lookup and report, plus a push notification. The static phone_ID and attenders are shared by the
 * fetch and the send path, so a send made before the fetch answers sees whatever the list last
 * held.
 */
package com.gallerex.touch.Activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.gallerex.touch.Entity.Item;
import com.gallerex.touch.Entity.User;
import com.gallerex.touch.Fragment.ShowPeopleListFragment;
import com.gallerex.touch.Interfaces.ItemAPI;
import com.gallerex.touch.Interfaces.ReportAPI;
import com.gallerex.touch.Interfaces.UserAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Enums;
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.Setting;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AttendersListActivity extends AppCompatActivity {
    /**
     * Username of the signed-in user, read in initialize. It is compared with the item's publisher
     * and sent as the sender of messages.
     */
    private static String phone_ID;
    /**
     * Static, so it outlives one activity instance. Each successful item fetch clears and refills
     * it, and the send loop reads it.
     */
    private static List<String> attenders = new LinkedList<>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_attenders__list_);
        findViews();
        initialize();
        manageListeners();
    }
    private void findViews()
    {
        Helper.detail_send_message_btn= findViewById(R.id.detail_send_message_btn);
        Helper.detail_broadcast_message_tv= findViewById(R.id.detail_broadcast_message_tv);
    }
    private void initialize()
    {
        // Falls back to the given default when the settings table holds no username.
        phone_ID = Setting.loadSetting(this,"user_information_table","username","test");
        RequestBody ItemID=RequestBody.create(MediaType.parse("text/plain"),getIntent().getStringExtra("ITEM_ID"));
        // The request runs asynchronously, and Retrofit delivers the callbacks on the main thread,
        // so they may touch views directly.
        ServiceGenerator.createService(ItemAPI.class)
                .get(Setting.getDeviceToken(this),ItemID)
                .enqueue(new Callback<Item>() {
                    @Override
                    public void onResponse(Call<Item> call, Response<Item> response) {
                        if(response.isSuccessful()&&response.body()!=null)
                        {
                            Item item = response.body();
                            // A null or empty broadcast message shows the placeholder text
                            // instead.
                            Helper.detail_broadcast_message_tv.setText(item.getBroadcastMessage()!=null&&!item.getBroadcastMessage().isEmpty()?item.getBroadcastMessage():"Not Set Yet !");
                            attenders.clear();
                            // A null attender list is replaced by an empty one, so addAll below
                            // does not throw and the item stays consistent.
                            if (item.getAttenders()==null)item.setAttenders(new LinkedList<>());
                            attenders.addAll(item.getAttenders());
                            Log.d("DSVXVXCB", ""+attenders.size());

                            ShowPeopleListFragment showPeopleListFragment = new ShowPeopleListFragment();
                            Bundle bundle=new Bundle();
                            bundle.putString("PEOPLE",new GsonBuilder().disableHtmlEscaping().create().toJson(attenders));
                            // Passes the container id to the fragment so it knows which frame
                            // hosts it.
                            bundle.putInt("HOST_FRAGMENT", R.id.detail_attenders_list_fragment);
                            showPeopleListFragment.setArguments(bundle);
                            getFragmentManager()
                                    .beginTransaction()
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                    .replace(R.id.detail_attenders_list_fragment,showPeopleListFragment)
                                    .commit();

                            // Only the publisher sees the send button, so only the publisher can
                            // reach the message dialog.
                            if (item.getPublisher().equals(phone_ID))
                                Helper.detail_send_message_btn.setVisibility(View.VISIBLE);
                            else
                                Helper.detail_send_message_btn.setVisibility(View.GONE);
                        }
                        else
                        {
                            // Reached on an error status or an empty body; the screen keeps its
                            // previous contents.
                            MainActivity.log("Error while parse get attenders in detail");
                        }
                    }

                    @Override
                    public void onFailure(Call<Item> call, Throwable t) {
                        MainActivity.log("Error while get attenders in detail");
                    }
                });

    }
    private void manageListeners()
    {
        // Each click inflates a fresh dialog, so its views and lambdas belong to that one dialog.
        Helper.detail_send_message_btn.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogView = LayoutInflater.from(this)
                    .inflate(R.layout.send_message_to_attenders_layout,null);
            builder.setView(dialogView);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            // The transparent window background leaves the inflated layout's own background as the
            // only visible frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            EditText attenders_send_message_message_et = dialogView.findViewById(R.id.detail_attenders_send_message_message_et);
            ProgressBar attenders_send_message_progressBar = dialogView.findViewById(R.id.detail_attenders_send_message_progressbar);
            TextView send_message_to_attenders_tv = dialogView.findViewById(R.id.detail_attenders_send_message_send_message_tv);

            TextView dismiss_btn = dialogView.findViewById(R.id.detail_attenders_send_message_dismiss_btn);

            send_message_to_attenders_tv.setOnClickListener(v -> {
                // isEmpty does not trim, so a message of only spaces passes this check and is
                // sent.
                if (!attenders_send_message_message_et.getText().toString().isEmpty())
                {
                    // The progress bar replaces the send text until the reply restores it.
                    attenders_send_message_progressBar.setVisibility(View.VISIBLE);
                    send_message_to_attenders_tv.setVisibility(View.GONE);

                    // The message is stored on the item first. The per-attender reports and
                    // notifications start only after the server accepts this update.
                    Map<String, String> option = new HashMap<>();
                    option.put("ID", getIntent().getStringExtra("ITEM_ID"));
                    option.put("To_Attenders_Message", attenders_send_message_message_et.getText().toString());
                    option.put("Token", Setting.getDeviceToken_str(this));
                    ServiceGenerator.createService(ItemAPI.class)
                            .update_item(option)
                            .enqueue(new Callback<Integer>() {
                                @Override
                                public void onResponse(Call<Integer> call, Response<Integer> response) {
                                    // Any successful non-null reply counts as stored; the integer
                                    // value itself is not checked here.
                                    if(response.isSuccessful()&&response.body()!=null)
                                    {
                                        attenders_send_message_progressBar.setVisibility(View.GONE);
                                        send_message_to_attenders_tv.setVisibility(View.VISIBLE);
                                        MainActivity.toast(AttendersListActivity.this, AttendersListActivity.this.getString(R.string.sent));

                                        // Requests for different attenders run in parallel and
                                        // independently. With three attenders, three chains of
                                        // three calls start, plus three notifications, and one
                                        // failing chain does not stop the others.
                                        for (String key_att : attenders)
                                        {
                                            RequestBody Owner=RequestBody.create(MediaType.parse("text/plain"),key_att);
                                            // This first lookup fetches the sender by phone_ID,
                                            // not the attender, so the same user is fetched once
                                            // per attender. Owner, built above, is the attender
                                            // key that receives the report.
                                            ServiceGenerator.createService(UserAPI.class)
                                                    .get(Setting.getDeviceToken(AttendersListActivity.this),
                                                            RequestBody.create(MediaType.parse("text/plain"),phone_ID))
                                                    .enqueue(new Callback<User>() {
                                                        @Override
                                                        public void onResponse(Call<User> call, Response<User> response) {
                                                            // There is no isSuccessful check here; an error
                                                            // status reaches this code with a null body and is
                                                            // logged as a parse error.
                                                            if(response.body()!=null)
                                                            {
                                                                User user = response.body();
                                                                // The report carries the sender's username, the item
                                                                // ID and the MESSAGE_NEWS type name.
                                                                RequestBody Value=RequestBody.create(MediaType.parse("text/plain"),user.getUsername());
                                                                RequestBody SubValue=RequestBody.create(MediaType.parse("text/plain"),AttendersListActivity.this.getIntent().getStringExtra("ITEM_ID"));
                                                                RequestBody Type=RequestBody.create(MediaType.parse("text/plain"),Enums.NotificationSendType.MESSAGE_NEWS.toString());
                                                                // view is the clicked send button, whose context is
                                                                // this activity.
                                                                ServiceGenerator.createService(UserAPI.class)
                                                                        .get(Setting.getDeviceToken(view.getContext()),
                                                                                RequestBody.create(MediaType.parse("text/plain"),key_att))
                                                                        .enqueue(new Callback<User>() {
                                                                            @Override
                                                                            public void onResponse(Call<User> call, Response<User> response) {
                                                                                User attender_user = response.body();
                                                                                // An error status has no body: that attender gets no report.
                                                                                if (attender_user == null)
                                                                                    return;
                                                                                // The attender's image address is a fixed base path
                                                                                // with the attender's picture name appended.
                                                                                RequestBody AttenderImage=RequestBody.create(MediaType.parse("text/plain"),"http://images.example/Touch/User_Images/"+attender_user.getPicture());
                                                                                // The report is filed under the attender key
                                                                                // captured as Owner in the loop.
                                                                                ServiceGenerator.createService(ReportAPI.class)
                                                                                        .add(Setting.getDeviceToken(AttendersListActivity.this),
                                                                                                Owner, Value, SubValue, Type, AttenderImage)
                                                                                        .enqueue(new Callback<Integer>() {
                                                                                            @Override
                                                                                            public void onResponse(Call<Integer> call, Response<Integer> response) {
                                                                                                if(response.body()!=null)
                                                                                                {
                                                                                                    // 0 means the report was stored and 1 that it
                                                                                                    // failed; any other value is ignored.
                                                                                                    switch (response.body())
                                                                                                    {
                                                                                                        case 0:
                                                                                                            // Runs once per successful report, so with several
                                                                                                            // attenders the same text is set several times. The
                                                                                                            // EditText still holds the message after its dialog
                                                                                                            // is dismissed.
                                                                                                            Helper.detail_broadcast_message_tv.setText(attenders_send_message_message_et.getText().toString());
                                                                                                            break;
                                                                                                        case 1:
                                                                                                            MainActivity.log("Error while add report to database");
                                                                                                            break;
                                                                                                    }
                                                                                                }
                                                                                                else
                                                                                                {
                                                                                                    MainActivity.log("Error while parse add message report");
                                                                                                }
                                                                                            }
                                                                                            @Override
                                                                                            public void onFailure(Call<Integer> call, Throwable t) {
                                                                                                MainActivity.log("Error while add message report");
                                                                                            }
                                                                                        });
                                                                            }
                                                                            @Override
                                                                            public void onFailure(Call<User> call, Throwable t) {
                                                                                MainActivity.log("Error while get attender for add report in message");
                                                                            }
                                                                        });
                                                            }
                                                            else
                                                            {
                                                                MainActivity.log("Error while parse get user for add report in message");
                                                            }
                                                        }
                                                        @Override
                                                        public void onFailure(Call<User> call, Throwable t) {
                                                            MainActivity.log("Error while get user for add report in message");
                                                        }
                                                    });
                                            // Sent right after the lookup chain is started,
                                            // without waiting for it. The notification goes out
                                            // even if the report chain for that attender later
                                            // fails. The message is read from the EditText at this
                                            // moment.
                                            Setting.sendMessageNotification(AttendersListActivity.this,phone_ID,key_att,attenders_send_message_message_et.getText().toString());
                                        }

                                        // The dialog closes as soon as all requests are started,
                                        // before any of them answers.
                                        dialog.dismiss();
                                    }
                                    else
                                    {
                                        // On failure the send text comes back and the dialog stays
                                        // open, so the user can retry with the typed message
                                        // intact.
                                        attenders_send_message_progressBar.setVisibility(View.GONE);
                                        send_message_to_attenders_tv.setVisibility(View.VISIBLE);
                                        MainActivity.log("Error while parse update send message part");
                                    }
                                }
                                @Override
                                public void onFailure(Call<Integer> call, Throwable t) {
                                    attenders_send_message_progressBar.setVisibility(View.GONE);
                                    send_message_to_attenders_tv.setVisibility(View.VISIBLE);
                                    MainActivity.log("Error while update send message part");
                                }
                            });
                }
                else
                {
                    MainActivity.toast(this,getString(R.string.no_message_typed));
                }
            });
            dismiss_btn.setOnClickListener(v -> dialog.dismiss());
            dialog.show();
        });
    }
}
