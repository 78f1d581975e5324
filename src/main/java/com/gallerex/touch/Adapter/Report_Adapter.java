/*
 * Binds each Report to a RecyclerView row and fills the row from the server according to the
 * report's type string. onBindViewHolder sets the date label and picture at once. Then, per type,
 * it enqueues Retrofit calls for the user, item and event that the report's value and sub-value
 * name. Their callbacks fill the title and text and install card and button listeners, and each
 * first checks that the holder still sits at the bound position. A long press offers deletion on
 * the server; when the server answers 0, the entry is removed from the list and the shared list
 * and empty-text views kept in Helper are toggled.
 */
package com.gallerex.touch.Adapter;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gallerex.touch.Activity.Show_Item_Full_Information_Activity;
import com.gallerex.touch.Entity.Event;
import com.gallerex.touch.Entity.Item;
import com.gallerex.touch.Entity.Report;
import com.gallerex.touch.Entity.User;
import com.gallerex.touch.Fragment.ProfileFragment;
import com.gallerex.touch.Interfaces.ItemAPI;
import com.gallerex.touch.Interfaces.ReportAPI;
import com.gallerex.touch.Interfaces.UserAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Enums;
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.Setting;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Report_Adapter extends RecyclerView.Adapter {
    /**
     * Used for the device token and for toasts in the accept and delete callbacks.
     */
    private Context context;
    /**
     * Held by reference, not copied: the delete path removes entries from this same list, so the
     * caller's list changes with it.
     */
    private List<Report> list;

    public Report_Adapter(Context context, List<Report> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View row = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.report_item, viewGroup, false);
        return new Report_Adapter.ViewHolder(row);
    }

    /**
     * Keeps the inflated row in view; binding reads holder.itemView, which is the same row.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        private View view;

        public ViewHolder(View itemView) {
            super(itemView);

            view = itemView;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The row's views are looked up on every bind rather than stored in the holder.
        final CardView notified_card = holder.itemView.findViewById(R.id.report_card);
        final TextView notified_title = holder.itemView.findViewById(R.id.report_title);
        final TextView notified_text = holder.itemView.findViewById(R.id.report_text);
        final TextView notified_date = holder.itemView.findViewById(R.id.report_date);
        final CircleImageView notified_picture = holder.itemView.findViewById(R.id.report_picture);
        final Button notified_btn = holder.itemView.findViewById(R.id.report_btn);

        // Matched case-insensitively against NotificationSendType names. A type matching none of
        // the five branches leaves the title, text and button as the recycled row last had them;
        // only the date, picture and listeners are set.
        String type = list.get(position).getType();

        // Turns the report's "Y-M-D H:M:S" timestamp into an age label such as "5 m" or "3 d".
        notified_date.setText(getReportDate(list.get(position).getTimeStamp()));

        // Scaled to 300x300 before it is put into the round image view.
        Picasso.get().load(list.get(position).getPicture_link()).resize(300, 300).into(notified_picture);

        // FOLLOW_REQUEST Notification
        if(type.equalsIgnoreCase(Enums.NotificationSendType.FOLLOW_REQUEST.toString())) {
            // Every branch sets the button's visibility because rows are recycled and would
            // otherwise keep the last row's state.
            notified_btn.setVisibility(View.VISIBLE);
            notified_btn.setText(holder.itemView.getContext().getString(R.string.CONFIRM));

            // This first lookup only fills the title with the first space-separated word of the
            // name (for example "first second" gives "first") plus the fixed request text.
            ServiceGenerator.createService(UserAPI.class).get(Setting.getDeviceToken(holder.itemView.getContext()),
                    RequestBody.create(MediaType.parse("text/plain"), list.get(position).getValue())).enqueue(new Callback<User>() {
                @Override
                public void onResponse(Call<User> call, Response<User> response) {
                    // A holder that was rebound to another row, or removed, reports a different
                    // position (or NO_POSITION), so a late answer is dropped instead of being
                    // written into the wrong row.
                    if (holder.getAdapterPosition() != position) return;
                    User user = response.body();

                    if (user != null) {
                        notified_title.setText(user.getName().split(" ")[0]);
                        notified_text.setText(R.string.sent_you_following_request);
                    } else MainActivity.log("Error while parse get user for notification");
                }

                @Override
                public void onFailure(Call<User> call, Throwable t) {

                }
            });

            // The requester is fetched again, by the username in the report's value, for the
            // confirm button and the card.
                RequestBody username = RequestBody.create(MediaType.parse("text/plain"), list.get(position).getValue());

                ServiceGenerator.createService(UserAPI.class).get(Setting.getDeviceToken(holder.itemView.getContext()), username).enqueue(new Callback<User>() {
                    @Override
                    public void onResponse(Call<User> call, Response<User> response) {
                        if (holder.getAdapterPosition() != position) return;
                        if (response.body() != null) {
                            User requester = response.body();
                            // True only when the requester's followings queue holds the username
                            // stored in settings. The value is fixed when this response arrives,
                            // not when the button is tapped.
                            boolean isFollower = requester.getFollowings_queue().contains(Setting.loadSetting(holder.itemView.getContext(), "user_information_table", "username", "test"));

                            // Installed once the requester arrives; a tap sends the accept request.
                            notified_btn.setOnClickListener(view -> {
                                if (isFollower) {
                                    RequestBody ownUsername = RequestBody.create(MediaType.parse("text/plain"), Setting.loadSetting(holder.itemView.getContext(), "user_information_table", "username", "test"));
                                    RequestBody requesterUsername = RequestBody.create(MediaType.parse("text/plain"), requester.getUsername());

                                    // Sends the own username and the requester's username
                                    // together; the token comes from the adapter's context rather
                                    // than the row's context.
                                    ServiceGenerator.createService(UserAPI.class).moveFromQueueToMainAndAddToOtherMain(Setting.getDeviceToken(context), ownUsername, requesterUsername).enqueue(new Callback<Integer>() {
                                        @Override
                                        public void onResponse(Call<Integer> call, Response<Integer> response) {
                                            // Success needs a 2xx status and a non-null body; the
                                            // integer in the body is not inspected.
                                            if (response.isSuccessful() && response.body() != null) {
                                                MainActivity.toast(context, "Accepted Successfully !");


                                                // Once the accept succeeds, the report at the bound
                                                // position is deleted on the server.
                                                ServiceGenerator.createService(ReportAPI.class).delete(Setting.getDeviceToken_str(holder.itemView.getContext()), list.get(position).getId()).enqueue(new Callback<Integer>() {
                                                    @Override
                                                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                                                        if (response.body() != null) {
                                                            // Any non-null body triggers a full redraw through
                                                            // the adapter kept in Helper.
                                                            Helper.report_recyclerview_adapter.notifyDataSetChanged();
                                                        } else MainActivity.log("Error while parse delete report after confirm");
                                                    }

                                                    @Override
                                                    public void onFailure(Call<Integer> call, Throwable t) {
                                                        MainActivity.log("Error while delete report after confirm");
                                                    }
                                                });
                                            } else MainActivity.log("Error while parse follow operation !");
                                        }

                                        @Override
                                        public void onFailure(Call<Integer> call, Throwable t) {
                                            MainActivity.log("Error while follow operation !");
                                        }
                                    });
                                } else
                                    MainActivity.toast(holder.itemView.getContext(), holder.itemView.getContext().getString(R.string.an_error_occurred));
                            });

                            // Replaces the timestamp toast set at the end of onBindViewHolder.
                            // Until this response arrives, a tap shows the timestamp instead.
                            notified_card.setOnClickListener(view -> {
                                // Only a task is stored in Helper; the ProfileFragment with the
                                // requester's username as "ID" is built when that task runs, and
                                // MainActivity is started right after.
                                Helper.mainactivity_start_todo = () -> {
                                    Fragment fragment = new ProfileFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("ID", requester.getUsername());
                                    fragment.setArguments(bundle);

                                    Helper.mainactivity_start_fragment = fragment;
                                };

                                holder.itemView.getContext().startActivity(new Intent(holder.itemView.getContext(), MainActivity.class));

                            });
                        } else {
                            MainActivity.log("Error while parse get user for notification");
                        }
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        MainActivity.log("Error while get user for notification");
                    }
                });
        }

        // ATTEND_NEWS Notification
        else if(type.equalsIgnoreCase(Enums.NotificationSendType.ATTEND_NEWS.toString())) {
            // Attend rows have no action, so the button is hidden.
            notified_btn.setVisibility(View.GONE);

            // value is the attender's username and subValue the item's id.
            RequestBody username = RequestBody.create(MediaType.parse("text/plain"), list.get(position).getValue());
            RequestBody item_id = RequestBody.create(MediaType.parse("text/plain"), list.get(position).getSubValue());

            ServiceGenerator.createService(UserAPI.class).get(Setting.getDeviceToken(holder.itemView.getContext()), username).enqueue(new Callback<User>() {
                @Override
                public void onResponse(Call<User> call, Response<User> response) {
                    if (holder.getAdapterPosition() != position) return;
                    if (response.body() != null) {
                        User attender = response.body();

                        notified_title.setText(attender.getName().split(" ")[0]);

                        // Nested inside the user callback, so the item is fetched only after the
                        // attender has arrived.
                        ServiceGenerator.createService(ItemAPI.class).get(Setting.getDeviceToken(holder.itemView.getContext()), item_id).enqueue(new Callback<Item>() {
                            @Override
                            public void onResponse(Call<Item> call, Response<Item> response) {
                                if (holder.getAdapterPosition() != position) return;
                                if (response.body() != null) {
                                    Item local_item = response.body();

                                    // Opens the item's details, passing the camel-cased event key
                                    // as "type" and the item's ID.
                                    notified_card.setOnClickListener(view -> {
                                        Intent intent = new Intent(view.getContext(), Show_Item_Full_Information_Activity.class);
                                        intent.putExtra("type", Setting.toCamelCase(local_item.getEventKey()));
                                        intent.putExtra("ID", local_item.getID());
                                        view.getContext().startActivity(intent);
                                    });

                                    // getEvent is parsed as a decimal int here; a non-numeric
                                    // value throws inside this callback and the event is never
                                    // requested.
                                    ServiceGenerator.createService(ItemAPI.class).general_getEvent(Setting.getDeviceToken_str(holder.itemView.getContext()), Setting.toCamelCase(local_item.getEventKey()), Integer.parseInt(local_item.getEvent())).enqueue(new Callback<Event>() {
                                        @Override
                                        public void onResponse(Call<Event> call, Response<Event> response) {
                                            if (holder.getAdapterPosition() != position) return;
                                            if (response.body() != null) {
                                                Event event = response.body();
                                                // The text is filled only at this third step: user,
                                                // then item, then event.
                                                notified_text.setText("attended to event ' "+event.getTitle()+" '");
                                            } else MainActivity.log("Error while parse get event in notification");
                                        }

                                        @Override
                                        public void onFailure(Call<Event> call, Throwable t) {
                                            MainActivity.log("Error while get event in notification");
                                        }
                                    });
                                } else {
                                    MainActivity.log("Error while parse get item for notification");
                                }
                            }

                            @Override
                            public void onFailure(Call<Item> call, Throwable t) {
                                MainActivity.log("Error while get item for notification");
                            }
                        });
                    } else {
                        MainActivity.log("Error while parse get user for notification");
                    }
                }

                @Override
                public void onFailure(Call<User> call, Throwable t) {
                    MainActivity.log("Error while get user for notification");
                }
            });
        }

        // CAPACITY_NEWS Notification
        else if(type.equalsIgnoreCase(Enums.NotificationSendType.CAPACITY_NEWS.toString())) {
            notified_btn.setVisibility(View.GONE);

            // Capacity rows carry the item id in value, not subValue, and fetch no user.
            RequestBody item_id = RequestBody.create(MediaType.parse("text/plain"), list.get(position).getValue());
            ServiceGenerator.createService(ItemAPI.class).get(Setting.getDeviceToken(holder.itemView.getContext()), item_id).enqueue(new Callback<Item>() {
                @Override
                public void onResponse(Call<Item> call, Response<Item> response) {
                    if (holder.getAdapterPosition() != position) return;
                    if (response.body() != null) {
                        Item local_item = response.body();

                        notified_card.setOnClickListener(view -> {
                            Intent intent = new Intent(view.getContext(), Show_Item_Full_Information_Activity.class);
                            intent.putExtra("type", Setting.toCamelCase(local_item.getEventKey()));
                            intent.putExtra("ID", local_item.getID());
                            view.getContext().startActivity(intent);
                        });

                        // The title is the item's camel-cased event key, not a person's name.
                        notified_title.setText(Setting.toCamelCase(local_item.getEventKey()));
                        notified_text.setText("reached to maximum attenders !");
                    } else {
                        MainActivity.log("Error while parse get user for notification");
                    }
                }

                @Override
                public void onFailure(Call<Item> call, Throwable t) {
                    MainActivity.log("Error while get user for notification");
                }
            });
        }

        // MESSAGE_NEWS Notification
        else if(type.equalsIgnoreCase(Enums.NotificationSendType.MESSAGE_NEWS.toString())) {
            notified_btn.setVisibility(View.VISIBLE);

            // value names the sender and subValue the item holding the broadcast message.
            RequestBody username = RequestBody.create(MediaType.parse("text/plain"), list.get(position).getValue());
            RequestBody item_id = RequestBody.create(MediaType.parse("text/plain"), list.get(position).getSubValue());

            ServiceGenerator.createService(UserAPI.class).get(Setting.getDeviceToken(holder.itemView.getContext()), username).enqueue(new Callback<User>() {
                @Override
                public void onResponse(Call<User> call, Response<User> response) {
                    if (holder.getAdapterPosition() != position) return;
                    if (response.body() != null) {
                        User sender = response.body();

                        notified_title.setText(sender.getName().split(" ")[0]);

                        ServiceGenerator.createService(ItemAPI.class).get(Setting.getDeviceToken(holder.itemView.getContext()), item_id).enqueue(new Callback<Item>() {
                            @Override
                            public void onResponse(Call<Item> call, Response<Item> response) {
                                if (holder.getAdapterPosition() != position) return;
                                if (response.body() != null) {
                                    Item local_item = response.body();

                                    String message = local_item.getBroadcastMessage();
                                    // Shows at most the first 50 characters and adds " ..." only
                                    // when cut. For example, a 60-character message shows 50
                                    // characters plus " ...", and a 30-character message is shown
                                    // whole.
                                    notified_text.setText(("sent you message ' "+message.substring(0, Math.min(message.length(), 50))+" '")+(message.length()>50?" ...":""));

                                    notified_card.setOnClickListener(view -> {
                                        Intent intent = new Intent(view.getContext(), Show_Item_Full_Information_Activity.class);
                                        intent.putExtra("type", Setting.toCamelCase(local_item.getEventKey()));
                                        intent.putExtra("ID", local_item.getID());
                                        view.getContext().startActivity(intent);
                                    });

                                    // The button's label and its dialog are set only once the item
                                    // arrives. The dialog shows the full, uncut message.
                                    notified_btn.setText("display");
                                    notified_btn.setOnClickListener(view -> {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(holder.itemView.getContext());
                                        builder.setTitle("broadcast message");
                                        builder.setMessage(local_item.getBroadcastMessage());
                                        builder.setIcon(android.R.drawable.ic_dialog_info);
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                    });
                                } else {
                                    MainActivity.log("Error while parse get item for notification");
                                }
                            }

                            @Override
                            public void onFailure(Call<Item> call, Throwable t) {
                                MainActivity.log("Error while get item for notification");
                            }
                        });
                    } else {
                        MainActivity.log("Error while parse get user for notification");
                    }
                }

                @Override
                public void onFailure(Call<User> call, Throwable t) {
                    MainActivity.log("Error while get user for notification");
                }
            });
        }

        // UPDATE_NEWS Notification
        else if(type.equalsIgnoreCase(Enums.NotificationSendType.UPDATE_NEWS.toString())) {
            notified_btn.setVisibility(View.VISIBLE);
            notified_title.setText("Touch");
            notified_text.setText("Get the newest version right now!");
            notified_btn.setText("receive");
            // Opens the store page for this app's own package through a market: URI.
            notified_btn.setOnClickListener(view -> holder.itemView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + holder.itemView.getContext().getPackageName()))));

            // A tap on the card does what the button does; the timestamp toast below is not set.
            notified_card.setOnClickListener(view -> notified_btn.callOnClick());
        }

        // Set on card click listener
        if (!type.equalsIgnoreCase(Enums.NotificationSendType.UPDATE_NEWS.toString()))
            notified_card.setOnClickListener(view -> MainActivity.toast(holder.itemView.getContext(), list.get(position).getTimeStamp()));

        // Set on card long click listener
        notified_card.setOnLongClickListener(view -> {
            // The dialog has a single choice, so the index passed to the click handler is not
            // checked.
            String[] items = new String[]{"Delete"};

            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setCancelable(true);
            builder.setItems(items, (dialog, which) -> {
                // Deletes the report at the position captured when this row was bound, using the
                // adapter's context for the token.
                ServiceGenerator.createService(ReportAPI.class).delete(Setting.getDeviceToken_str(context), list.get(position).getId()).enqueue(new Callback<Integer>() {
                    @Override
                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                        if(response.isSuccessful() && response.body() != null) {
                            // The server's integer decides the outcome: 0 removes the entry, 1
                            // shows an error toast, and any other value does nothing.
                            switch (response.body()) {
                                case 0:
                                    // Removes by the bind-time position, then redraws through the
                                    // shared adapter rather than this instance.
                                    list.remove(position);
                                    Helper.report_recyclerview_adapter.notifyDataSetChanged();

                                    // Swaps the shared RecyclerView and its "no event" text so
                                    // that exactly one of them is visible.
                                    if (!list.isEmpty()) {
                                        Helper.report_recyclerview.setVisibility(View.VISIBLE);
                                        Helper.report_no_event_tv.setVisibility(View.GONE);
                                    } else {
                                        Helper.report_recyclerview.setVisibility(View.GONE);
                                        Helper.report_no_event_tv.setVisibility(View.VISIBLE);
                                    }

                                    break;

                                case 1:
                                    MainActivity.toast(holder.itemView.getContext(), view.getContext().getString(R.string.an_error_occurred));
                                    break;
                            }
                        } else MainActivity.log("Error while parse delete item");
                    }

                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {
                        MainActivity.log("Error while delete item");
                    }
                });
                // Dismissed right after the request is enqueued, before the server answers.
                dialog.dismiss();
            });

            AlertDialog dialog = builder.create();
            dialog.show();
            // Returning true consumes the long press so the card's click listener does not fire as
            // well.
            return true;
        });
    }

    /**
     * Parses the "Y-M-D H:M:S" string, rebuilds it with the month lowered by one, hands it to
     * Setting.getTime, and labels the absolute distance from now in the largest whole unit that is
     * at least one.
     */
    private String getReportDate(String date /*Y-M-D H:M:S*/) {
        // The month is the second dash-separated field of the date part.
        int month = Integer.parseInt(date.split(" ")[0].split("-")[1]);
        Log.d("SSDDSS", ""+month);

        // Lowers the month by one and zero-pads results below 10: "05" becomes "04", "11" becomes
        // "10" and "01" becomes "00". The year, day and time are copied unchanged.
        date = ""+date.split(" ")[0].split("-")[0]+"-"+((month-1<10?"0":"") + (month-1))+"-"+date.split(" ")[0].split("-")[2] + " " + date.split(" ")[1];
        Log.d("SSDDSS", date);

        Calendar time = Setting.getTime(date, true);
        Calendar now = Calendar.getInstance();

        // Absolute, so a time in the future gets the same label as one equally far in the past.
        long diff = Math.abs(time.getTimeInMillis()-now.getTimeInMillis());

        Log.d("DDFFDD", date+"               "+now);
        // Each unit truncates: 90 minutes gives hours = 1.
        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(diff);
        int hours = (int) TimeUnit.MILLISECONDS.toHours(diff);
        int days = (int) TimeUnit.MILLISECONDS.toDays(diff);
        // A month counts as 30 days and a year as 12 such months, that is 360 days: 45 days gives
        // "1 M", 400 days gives "1 y" and 29 days gives "29 d".
        int months = days/30;
        int years = months/12;

        Log.d("DDFFDD", minutes+" "+hours+" "+months+" "+years);

        // Under an hour the label is in minutes: a 59-minute gap gives "59 m" and a 60-minute gap
        // gives "1 h".
        if(years < 1 && months < 1 && days < 1 && hours < 1)
            return minutes+" m";

        if(years < 1 && months < 1 && days < 1)
            return hours+" h";

        if(years < 1 && months < 1)
            return days+" d";

        if(years < 1)
            return months+" M";

        return years+" y";
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Maps the remainder of number divided by 6 to one of six rounded backgrounds: for example 7
     * gives 1, which is green. A negative number yields a negative remainder and so -1.
     */
    private int getBackgroundColor(int number) {
        int r = number % 6;
        if(r == 0) return R.drawable.rounded_textview_yellow;
        else if(r == 1) return R.drawable.rounded_textview_green;
        else if(r == 2) return R.drawable.rounded_textview_orange;
        else if(r == 3) return R.drawable.rounded_textview_blue;
        else if(r == 4) return R.drawable.rounded_textview_red;
        else if(r == 5) return R.drawable.rounded_textview_dark_blue;
        else return -1;
    }
}
