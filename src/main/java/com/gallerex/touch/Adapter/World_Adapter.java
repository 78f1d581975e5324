/*
 * Shows everyone's items as cards in a RecyclerView, with a loading row at the end while the next
 * page is fetched. Binding a card first sets its style and clears its texts on the spot. It then
 * sends a profile request and one typed event request, and their callbacks fill the name, photo,
 * count, start, category and sticker later. Paging works in a cycle: binding the last row calls
 * the listener once, the caller appends rows and calls notifyDataChanged, and
 * setMoreDataAvailable(false) ends it. Two static dialogs, the item summary and the rate or
 * feedback prompt, can be opened from other screens as well.
 */
package com.gallerex.touch.Adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.gallerex.touch.Activity.Show_Item_Full_Information_Activity;
import com.gallerex.touch.Entity.CinemaEvent;
import com.gallerex.touch.Entity.ConcertEvent;
import com.gallerex.touch.Entity.ConferenceEvent;
import com.gallerex.touch.Entity.Event;
import com.gallerex.touch.Entity.Item;
import com.gallerex.touch.Entity.RestaurantEvent;
import com.gallerex.touch.Entity.TripEvent;
import com.gallerex.touch.Entity.User;
import com.gallerex.touch.Fragment.ProfileFragment;
import com.gallerex.touch.Interfaces.ItemAPI;
import com.gallerex.touch.Interfaces.UserAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.Setting;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import net.hockeyapp.android.FeedbackManager;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The world feed: everyone's items as cards, with a loading row while the next page comes. A tap
 * on a card opens the item's summary; the publisher's photo opens their profile.
 */
public class World_Adapter extends RecyclerView.Adapter {

    /**
     * File names from the server (user pictures, item images) are appended to these folder
     * addresses, and both end with '/', so joining them gives a whole address.
     */
    private static final String USER_IMAGES = "http://media.example/Touch/User_Images/";
    private static final String EVENT_IMAGES = "http://media.example/Touch/Event_Images/";

    /**
     * Also cast to Activity when the publisher photo is tapped, so that tap needs this context to
     * be an Activity.
     */
    private Context context;
    /**
     * Rows are read from this list by position on each bind, so the caller changes it in place and
     * then calls notifyDataChanged.
     */
    private List<Item> items;
    private Home_Adapter.OnLoadMoreListener loadMoreListener;

    /**
     * Codes returned by getItemViewType and matched again in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final int VIEW_ITEM = 1, VIEW_LOAD = 2;
    /**
     * isLoading blocks repeated page requests while one is pending; isMoreDataAvailable false
     * stops them for good.
     */
    private boolean isLoading = false, isMoreDataAvailable = true;

    public World_Adapter(@NonNull Context context, @NonNull List<Item> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // A row flagged loadItem is the placeholder that shows the loading layout; every other row
        // is a real item card.
        return items.get(position).isLoadItem() ? VIEW_LOAD : VIEW_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both holder types and the page listener type are borrowed from Home_Adapter, so the two
        // feeds share layouts and holders.
        if (viewType == VIEW_LOAD)
            return new Home_Adapter.ViewHolder2(LayoutInflater.from(parent.getContext()).inflate(R.layout.load_row, parent, false));
        return new Home_Adapter.ViewHolder1(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment1_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Reaching the last row asks for the next page once, until notifyDataChanged.
        if (position >= getItemCount() - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            // Set before the listener runs, so a bind that happens during onLoadMore cannot ask
            // again. With 20 rows, binding position 19 triggers (19 >= 19), while position 18 does
            // not.
            isLoading = true;
            loadMoreListener.onLoadMore();
        }
        // Loading rows need no data, so only item cards are bound.
        if (holder.getItemViewType() == VIEW_ITEM)
            bindItem((Home_Adapter.ViewHolder1) holder, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Set to false once the last page has arrived; after that, binding the last row asks for
     * nothing, even after notifyDataChanged.
     */
    public void setMoreDataAvailable(boolean moreDataAvailable) {
        isMoreDataAvailable = moreDataAvailable;
    }

    /**
     * Clears isLoading after redrawing, so the next bind of the last row can ask again; if a load
     * never calls this, paging stays stopped.
     */
    public void notifyDataChanged() {
        notifyDataSetChanged();
        isLoading = false;
    }

    public void setLoadMoreListener(Home_Adapter.OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    private void bindItem(Home_Adapter.ViewHolder1 holder, Item item) {
        Context c = holder.view.getContext();
        // Special items get a bordered card and their own sticker background; other items get the
        // plain pair, so a reused holder never keeps the wrong style.
        if (item.isSpecial()) {
            holder.cardView.setBackground(c.getResources().getDrawable(R.drawable.card_border));
            holder.sticker.setBackground(c.getResources().getDrawable(R.drawable.sticker_special));
        } else {
            holder.cardView.setBackground(c.getResources().getDrawable(R.drawable.card_no_border));
            holder.sticker.setBackground(c.getResources().getDrawable(R.drawable.sticker));
        }
        // A reused card may hold the previous item's texts until the requests below answer.
        holder.sticker.setText("");
        holder.publisherName.setText("");
        holder.startDate.setText("");
        holder.category.setText("");
        holder.population.setText("");
        // Restores colour because an expired event turns the image gray, and the holder may be
        // reused.
        Setting.setImageviewColorful(holder.image);

        holder.itemView.setOnClickListener(v -> openInSummaryMode(v, item));

        holder.publisherPhoto.setOnClickListener(v -> {
            // Opens the publisher's profile in the main frame; the "ID" argument carries the
            // publisher's username.
            Fragment fragment = new ProfileFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ID", item.getPublisher());
            fragment.setArguments(bundle);
            ((Activity) context).getFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.main_Activity_frame, fragment)
                    .commit();
        });

        // With no publisher, no profile request is sent and the name stays empty.
        if (item.getPublisher() != null) {
            ServiceGenerator.createService(UserAPI.class)
                    .get(Setting.getDeviceToken(context), RequestBody.create(MediaType.parse("text/plain"), item.getPublisher()))
                    .enqueue(new Callback<User>() {
                        @Override
                        public void onResponse(Call<User> call, Response<User> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                User user = response.body();
                                // Only the first word of the name is shown: the name is split on
                                // spaces and element 0 is kept, so a two-word name shows its first
                                // word.
                                holder.publisherName.setText("" + user.getName().split(" ")[0]);
                                Picasso.get().load(USER_IMAGES + user.getPicture()).resize(250, 250).into(holder.publisherPhoto);
                            } else MainActivity.log("error while get profile parse in world");
                        }

                        @Override
                        public void onFailure(Call<User> call, Throwable t) {
                            MainActivity.log("error while get profile in world");
                        }
                    });
        }

        // Event image, scaled to 450 by 450 pixels.
        Picasso.get().load(EVENT_IMAGES + item.getImage()).resize(450, 450).into(holder.image);

        // EventCallback reads the size of the attenders list and searches it, so a null list is
        // replaced with an empty one first.
        if (item.getAttenders() == null) item.setAttenders(new LinkedList<String>());
        // The event id goes to the typed script as a plain text body.
        RequestBody id = RequestBody.create(MediaType.parse("text/plain"), "" + item.getEvent());
        ItemAPI itemAPI = ServiceGenerator.createService(ItemAPI.class);
        // The key picks the typed script, ignoring case. A key that matches none of the five sends
        // no request, so the count, start, category and sticker stay empty.
        String key = item.getEventKey();

        if (key.equalsIgnoreCase("cinema"))
            itemAPI.cinema_getEvent(Setting.getDeviceToken(context), id).enqueue(new EventCallback<CinemaEvent>(holder, item) {
                @Override
                String category(CinemaEvent event) {
                    return c.getString(R.string.Watch) + " " + event.getFilmName();
                }
            });
        else if (key.equalsIgnoreCase("restaurant"))
            itemAPI.restaurant_getEvent(Setting.getDeviceToken(context), id).enqueue(new EventCallback<RestaurantEvent>(holder, item) {
                @Override
                String category(RestaurantEvent event) {
                    // The meal name is lowercased, so "LUNCH" reads as "lunch" after the prefix.
                    return c.getString(R.string.Serve_for) + " " + event.getMealMode().toLowerCase();
                }
            });
        else if (key.equalsIgnoreCase("conference"))
            itemAPI.conference_getEvent(Setting.getDeviceToken(context), id).enqueue(new EventCallback<ConferenceEvent>(holder, item) {
                @Override
                String category(ConferenceEvent event) {
                    return "Attend " + Setting.toCamelCase(event.getPresenter()) + " conference";
                }
            });
        else if (key.equalsIgnoreCase("concert"))
            itemAPI.concert_getEvent(Setting.getDeviceToken(context), id).enqueue(new EventCallback<ConcertEvent>(holder, item) {
                @Override
                String category(ConcertEvent event) {
                    return c.getString(R.string.Try_concert_of) + " " + Setting.toCamelCase(event.getSinger());
                }
            });
        else if (key.equalsIgnoreCase("trip"))
            itemAPI.trip_getEvent(Setting.getDeviceToken(context), id).enqueue(new EventCallback<TripEvent>(holder, item) {
                @Override
                String category(TripEvent event) {
                    return c.getString(R.string.Trip_to) + " " + event.getLocation();
                }
            });
    }

    /**
     * Fills a card from its event: joined count, start, the type's category line, and the sticker
     * (Expired with a gray image, otherwise Join or Leave for the current user).
     */
    private abstract class EventCallback<T extends Event> implements Callback<T> {
        /**
         * The holder and item are captured at bind time, and the callback writes into this holder
         * when the answer arrives.
         */
        private final Home_Adapter.ViewHolder1 holder;
        private final Item item;

        EventCallback(Home_Adapter.ViewHolder1 holder, Item item) {
            this.holder = holder;
            this.item = item;
        }

        /**
         * The only part that differs by event type: the category line built from the typed event's
         * own field.
         */
        abstract String category(T event);

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            if (response.isSuccessful() && response.body() != null) {
                T event = response.body();
                // The context is taken from the card's view, so it is the one that view was
                // inflated with.
                Context c = holder.view.getContext();
                // With 3 attenders and a range of 10, this reads as the Joined text followed by "
                // : 3 / 10".
                holder.population.setText(c.getString(R.string.Joined) + " : " + item.getAttenders().size() + " / " + event.getRange());
                // The event's start is shown relative to now, using the parsed start time and the
                // current calendar.
                holder.startDate.setText(Setting.getDifferenceBetweenCalendars(c, Setting.getTime(event.getStartDate(), true), Calendar.getInstance()));
                holder.category.setText(category(event));
                // Expiry is checked first, so an expired event shows Expired with a gray image
                // even when the current user has joined it.
                if (event.isExpired(Calendar.getInstance())) {
                    Setting.setImageviewGray(holder.image);
                    // Otherwise the sticker shows Leave if the stored username is in the attenders
                    // list, and Join if it is not.
                    holder.sticker.setText("Expired");
                } else if (item.getAttenders().contains(Setting.loadSetting(c, "user_information_table", "username", "test")))
                    holder.sticker.setText(c.getString(R.string.Leave));
                else
                    holder.sticker.setText(c.getString(R.string.Join));
            } else MainActivity.log("Error while get item parse info in world");
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            MainActivity.log("Error while get event in world");
        }
    }

    /**
     * Shows the item in a dialog: picture, title, start, description and the attenders' photos;
     * the button opens the full information screen. Opening it counts one visit of the item.
     * A null item (nothing loaded yet) opens nothing.
     */
    public static void openInSummaryMode(View view, Item item) {
        if (item == null) return;
        Context context = view.getContext();

        // Inflated with no parent because the AlertDialog hosts it.
        View summary = LayoutInflater.from(context).inflate(R.layout.summary_item_dialog, null);
        ImageView image = summary.findViewById(R.id.summary_item_image);
        TextView title = summary.findViewById(R.id.summary_item_title);
        TextView startDate = summary.findViewById(R.id.summary_item_start_date);
        TextView description = summary.findViewById(R.id.summary_item_description);
        Button more = summary.findViewById(R.id.summary_item_more_btn);
        TextView report = summary.findViewById(R.id.summary_item_report_tv);
        // These static Helper fields point at this dialog's attenders list and its empty text, so
        // code elsewhere can reach them; each opening overwrites them.
        Helper.summary_recycler_view = summary.findViewById(R.id.summary_recycler_view);
        Helper.summary_no_attender_tv = summary.findViewById(R.id.summary_no_attender_tv);

        Picasso.get().load(EVENT_IMAGES + item.getImage()).resize(450, 450).into(image);

        // Same null guard as in bindItem, because the attenders adapter is given this very list.
        if (item.getAttenders() == null) item.setAttenders(new LinkedList<String>());
        Helper.summary_recycler_view.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        Helper.summary_recycler_view.setAdapter(new Summary_Attenders_Adapter(context, item.getAttenders()));

        // The general script takes the type name in camel case and the event id as an int, so
        // event must hold a decimal integer or parseInt throws before the dialog shows.
        ServiceGenerator.createService(ItemAPI.class)
                .general_getEvent(Setting.getDeviceToken_str(context), Setting.toCamelCase(item.getEventKey()), Integer.parseInt(item.getEvent()))
                .enqueue(new Callback<Event>() {
                    @Override
                    public void onResponse(Call<Event> call, Response<Event> response) {
                        // The title, start and description fill in after the dialog is already
                        // showing, and until then they keep the layout's own text.
                        if (response.isSuccessful() && response.body() != null) {
                            Event event = response.body();
                            title.setText(event.getTitle());
                            startDate.setText(Setting.getDifferenceBetweenCalendars(context, Setting.getTime(event.getStartDate(), true), Calendar.getInstance()));
                            description.setText(event.getDescription());
                        } else MainActivity.log("Error while parse get event for summary");
                    }

                    @Override
                    public void onFailure(Call<Event> call, Throwable t) {
                        MainActivity.log("Error while get event for summary");
                    }
                });

        // This one body is sent by both the visit request and the report request.
        RequestBody itemId = RequestBody.create(MediaType.parse("text/plain"), "" + item.getID());
        // A visit is counted each time the dialog opens, before the user does anything; an answer
        // with no body is only logged.
        ServiceGenerator.createService(ItemAPI.class).increaseVisit(Setting.getDeviceToken(context), itemId).enqueue(new Callback<Integer>() {
            @Override
            public void onResponse(Call<Integer> call, Response<Integer> response) {
                if (response.body() == null) MainActivity.log("Error while parse increase visit");
            }

            @Override
            public void onFailure(Call<Integer> call, Throwable t) {
                MainActivity.log("Error while increase visit");
            }
        });

        // Built before the button listeners run, so the more button can dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(context).setView(summary).setCancelable(true).create();

        // The full screen receives the type in camel case and the item's int ID.
        more.setOnClickListener(v -> {
            dialog.dismiss();
            Intent intent = new Intent(context, Show_Item_Full_Information_Activity.class);
            intent.putExtra("type", Setting.toCamelCase(item.getEventKey()));
            intent.putExtra("ID", item.getID());
            context.startActivity(intent);
        });

        // Flags the item as inappropriate once per dialog.
        report.setOnClickListener(v -> {
            // Disabled before the request is sent and never enabled again, so a failed report
            // still allows no second try in this dialog.
            report.setEnabled(false);
            ServiceGenerator.createService(ItemAPI.class).increaseReport(Setting.getDeviceToken(context), itemId).enqueue(new Callback<Integer>() {
                @Override
                public void onResponse(Call<Integer> call, Response<Integer> response) {
                    if (response.body() != null) MainActivity.toast(context, "Reported");
                    else MainActivity.log("Error while parse increase report");
                }

                @Override
                public void onFailure(Call<Integer> call, Throwable t) {
                    MainActivity.log("Error while increase report");
                }
            });
        });

        dialog.show();
    }

    /**
     * Asks the user to rate Touch or send feedback. Rating (any stars) or opening feedback stores
     * configuration_table/rated as "YES", so MainActivity.checkForRateAndFeedBack asks no more;
     * "Later" stores nothing. todo, when given, runs once the dialog closes, whichever way.
     */
    public static void openRateFeedbackDialog(Context context, Runnable todo) {
        // The bar keeps its own width inside a centring frame, so it shows exactly five stars.
        RatingBar ratingBar = new RatingBar(context);
        // A step size of 1 allows whole stars only, so the rating is 0 to 5.
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        FrameLayout frame = new FrameLayout(context);
        frame.addView(ratingBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Rate Touch")
                .setMessage("Do you enjoy Touch? Rate it, or tell us what to improve.")
                .setView(frame)
                .setCancelable(true)
                .setPositiveButton("Rate", (d, which) -> {
                    // Zero stars saves nothing; the button still closes the dialog, so the user
                    // will be asked again later.
                    if (ratingBar.getRating() > 0) {
                        Setting.saveSetting(context, "configuration_table", "rated", "YES");
                        MainActivity.toast(context, "Thank you !");
                    } else MainActivity.toast(context, "Choose the stars first");
                })
                .setNeutralButton("Feedback", (d, which) -> {
                    // Saved before the feedback screen opens, so it counts even if the user then
                    // sends nothing.
                    Setting.saveSetting(context, "configuration_table", "rated", "YES");
                    // Registered before showing, so the feedback screen has a manager set up.
                    FeedbackManager.register(context);
                    FeedbackManager.showFeedbackActivity(context);
                })
                .setNegativeButton("Later", (d, which) -> d.dismiss())
                .create();
        // A dismiss listener runs however the dialog closes, whether by any button, Back or a tap
        // outside.
        dialog.setOnDismissListener(d -> {
            if (todo != null) todo.run();
        });
        dialog.show();
    }
}
