/*
 * Shows the home feed as three kinds of rows: a loading row, an "add your own event" prompt and
 * one card per event item. Binding a card starts several network requests that fill in the
 * publisher's name and photo, the event's details, whether it has expired, and a Join or Leave
 * label. Clicks go through an ItemClickSupport attached to the shared home list, and each bind
 * replaces its listener. Tapping a card's sticker toggles the current user in the event's attender
 * list on the server, refreshes the item and may send a notification. Binding the last row asks
 * the OnLoadMoreListener for another page, and the caller must then call notifyDataChanged before
 * the next page can be requested.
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
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.gallerex.touch.Activity.AddItemActivity;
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
import com.gallerex.touch.Technical.Enums;
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.ItemClickSupport;
import com.gallerex.touch.Technical.Setting;
import com.gallerex.touch.Technical.TextViewPlus;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Extends the raw RecyclerView.Adapter, so onBindViewHolder gets a plain ViewHolder and must cast
 * it by its view type before the overloaded handleBindViewHolder methods can be chosen.
 */
public class Home_Adapter extends RecyclerView.Adapter {

    /**
     * Read from Helper.home_recyclerview when the adapter object is created, because field
     * initializers run before the constructor body. The shared list must therefore be set before
     * any adapter is built, and reassigning it later does not reach this field.
     */
    private RecyclerView recyclerView = Helper.home_recyclerview;

    /**
     * Used to get the device token for every request, and cast to Activity when a publisher photo
     * opens a profile, so it must be an Activity for that click to work.
     */
    private Context context;
    /**
     * The caller's own list, not a copy. Join and leave actions edit the attender lists of its
     * items in place, and pages appended by the caller show up after notifyDataChanged.
     */
    private List<Item> items;
    /**
     * Returned by ItemClickSupport.addTo for the shared list. Both bind methods replace its click
     * listener, so the listener installed by the most recent bind handles clicks for every row.
     */
    private final ItemClickSupport listener;
    /**
     * May stay null. In that case binding the last row requests nothing more.
     */
    private OnLoadMoreListener loadMoreListener;
    /**
     * Set on every card bind. The sticker's tap handler reads this field when the tap happens, not
     * when the card is bound, so it finds the listener built later in the same bind.
     */
    private ItemClickSupport.OnItemClickListener onItemClickListener;

    /**
     * Values returned by getItemViewType and matched in onCreateViewHolder and onBindViewHolder.
     * Only these three are ever produced.
     */
    private final int VIEW_ITEM = 1 , VIEW_LOAD = 2 , VIEW_ADD_ITEM = 0;
    /**
     * isLoading stops the load-more callback from firing again while a page is pending.
     * isMoreDataAvailable lets the caller switch paging off once the server has nothing more.
     */
    private boolean isLoading = false , isMoreDataAvailable = true;

    /**
     * Keeps a reference to the given list and attaches click support to the list view read from
     * Helper. Each items.get(position) on a LinkedList walks the nodes, so lookups cost more as
     * the position grows.
     */
    public Home_Adapter (@NonNull Context context , @NonNull LinkedList<Item> items) {
        this.items = items;
        this.context = context;
        listener = ItemClickSupport.addTo(context , recyclerView);
        Log.d("DFXCV" , "SDSDS-1" + items.size());
    }


    /**
     * Chooses the row layout from the item's own flags.
     */
    @Override
    public int getItemViewType(int position) {
        // The load flag is checked first, so an item flagged as both load and add gets VIEW_LOAD.
        // An item with neither flag is an ordinary event card.
        return items.get(position).isLoadItem() ? VIEW_LOAD : (items.get(position).isAddItem() ? VIEW_ADD_ITEM : VIEW_ITEM);
    }

    /**
     * Inflates one of three layouts with attachToRoot set to false, because RecyclerView attaches
     * the row itself.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d("DFXCV" , "SDSDS " + viewType);
        // The trailing null return is reached only for a view type outside the three constants,
        // and getItemViewType returns none.
        switch (viewType) {
            case VIEW_LOAD : return new ViewHolder2(LayoutInflater.from(parent.getContext()).inflate(R.layout.load_row, parent, false));
            case VIEW_ITEM : return new ViewHolder1(LayoutInflater.from(parent.getContext()).inflate( R.layout.fragment1_item_layout , parent, false));
            case VIEW_ADD_ITEM : return new ViewHolder0(LayoutInflater.from(parent.getContext()).inflate( R.layout.fragment1_add_item_layout , parent, false));
        }
        return null;
    }

    /**
     * Triggers paging first, then fills the row by its type.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Fires only when the last row is bound. With 10 items, binding position 9 satisfies 9 >=
        // 10 - 1, while position 8 does not. Setting isLoading first stops a later bind of the
        // same row from asking again until notifyDataChanged clears it.
        if (position >= getItemCount() -1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            isLoading = true;
            loadMoreListener.onLoadMore();
        }
        // Loading rows have no case here, since their layout needs no data.
        switch (holder.getItemViewType()) {
            case VIEW_ITEM : handleBindViewHolder((ViewHolder1)holder , position);break;
            case VIEW_ADD_ITEM : handleBindViewHolder((ViewHolder0)holder , position);break;
        }
    }

    /**
     * Counts the loading and add-prompt placeholder rows along with the real event items.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Passing false stops all further onLoadMore calls until true is passed again.
     */
    public void setMoreDataAvailable(boolean moreDataAvailable) {
        isMoreDataAvailable = moreDataAvailable;
    }

    /**
     * Call this after appending a page. It redraws every row and clears isLoading. Without it,
     * isLoading stays true and no later page is requested.
     */
    public void notifyDataChanged () {
        notifyDataSetChanged();
        isLoading = false;
    }

    /**
     * Replaces any earlier listener. Passing null switches paging off.
     */
    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Called from onBindViewHolder while rows are being bound. An implementation appends items and
     * then calls notifyDataChanged.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Holds the views of the add-event prompt row, which shows the current user's photo over a
     * fixed background image.
     */
    public static class ViewHolder0 extends RecyclerView.ViewHolder {
        public View view;
        public CircleImageView publisherPhoto;
        public TextViewPlus publisherName;
        public TextViewPlus category;
        public ImageView home_add_item_image;
        /**
         * Looks up every child view once so that later binds of this recycled row can reuse them.
         */
        public ViewHolder0(View itemView) {
            super(itemView);
            view = itemView;
            publisherPhoto = itemView.findViewById(R.id.home_add_item_publisher_profile_photo);
            publisherName =  itemView.findViewById(R.id.home_add_item_publisher_name);
            category =  itemView.findViewById(R.id.home_add_item_category);
            home_add_item_image =  itemView.findViewById(R.id.home_add_item_image);
        }
    }

    /**
     * Holds the views of an event card: the event image, the sticker with its Join, Leave or
     * Expired label, the publisher's photo and name, the start-time text, the category line and
     * the attendance count.
     */
    public static class ViewHolder1 extends RecyclerView.ViewHolder {
        public View view;
        public ImageView image;
        public TextViewPlus sticker;
        public TextViewPlus publisherName;
        public CardView cardView;
        public CircleImageView publisherPhoto;
        public TextViewPlus startDate  , category , population ;
        public FrameLayout sticker_layout;

        /**
         * Finds each child view once per row.
         */
        public ViewHolder1(View view) {
            super(view);
            this.view = view;
            cardView = view.findViewById(R.id.home_card_view);
            image = view.findViewById(R.id.home_item_image);
            sticker_layout = view.findViewById(R.id.home_item_sticker);
            publisherPhoto = view.findViewById(R.id.home_item_publisher_profile_photo);
            // The sticker label is looked up inside the sticker frame, not the whole card, so its
            // id only has to be unique within that frame.
            sticker =  sticker_layout.findViewById(R.id.home_sticker_label);
            publisherName = view.findViewById(R.id.home_item_publisher_name);
            startDate = view.findViewById(R.id.home_item_start_date);
            category = view.findViewById(R.id.home_item_category);
            population = view.findViewById(R.id.home_item_attender_population_text);
        }
    }

    /**
     * A loading row needs no child views, only the root view.
     */
    public static class ViewHolder2 extends RecyclerView.ViewHolder {
        public View view;
        public ViewHolder2(View itemView) {
            super(itemView);
            view = itemView;
        }
    }

    /**
     * Fills the add-prompt row: fixed texts, the current user's photo fetched from the server, a
     * background image, and a click listener that opens the event-type dialog.
     */
    private void handleBindViewHolder(@NonNull ViewHolder0 holder, int position) {
        holder.category.setText("What do you want to do ? ");
        holder.publisherName.setText("You");
        // Sends the value stored under "username" in the user_information_table setting as a
        // plain-text body, together with the device token.
        ServiceGenerator.createService(UserAPI.class)
                .get(Setting.getDeviceToken(context) , RequestBody.create(MediaType.parse("text/plain") ,
                        Setting.loadSetting(holder.view.getContext() , "user_information_table" ,
                                "username" , "test")))
                .enqueue(new retrofit2.Callback<User>() {
                    @Override
                    public void onResponse(Call<User> call, Response<User> response) {
                        // The returned picture name is added to the user-image path and scaled to
                        // 250 by 250. An unsuccessful or empty response is only logged, and the
                        // photo keeps whatever it showed before.
                        if (response.isSuccessful() && response.body() != null) {
                            String image = response.body().getPicture();
                            Picasso.get().load("http://media.example/Touch/User_Images/" + image).resize(250 , 250).into(holder.publisherPhoto);
                        }
                        else MainActivity.log("Error while parse get self profile for add");
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        MainActivity.log("Error while get self profile for add");
                    }
                });

        // The background is loaded from a fixed path and scaled to 250 by 250.
        Picasso.get().load("http://media.example/Touch/Application_Images/newhomeaddbackground.jpg").resize(250 , 250)
                .into(holder.home_add_item_image , new com.squareup.picasso.Callback() {
                    // Nothing is needed on success, because Picasso has already set the image.
                    @Override
                    public void onSuccess() {
                    }
                    @Override
                    public void onError(Exception e) {
                        // If loading fails, the bundled item_back drawable is shown instead, so
                        // the prompt does not stay blank.
                        holder.home_add_item_image.setImageResource(R.drawable.item_back);
                    }
                });


        // Replaces the click listener for the whole list. While this one is active, double clicks
        // do nothing on any row.
        listener.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                if(items.get(position) == null) MainActivity.log("SDDDDDDDDDDDDDDDDDDDDDDDd");
                // The add prompt opens the event-type dialog, an ordinary event opens its summary
                // through World_Adapter.openInSummaryMode, and loading rows ignore the click.
                if(items.get(position).isAddItem())
                    openAddItemDialog(holder.itemView);
                else if(!items.get(position).isAddItem() && !items.get(position).isLoadItem())
                    World_Adapter.openInSummaryMode(v,items.get(position));
            }
            @Override
            public void onItemDoubleClicked(RecyclerView recyclerView, int position, View v) {
            }
        });

    }

    /**
     * Fills one event card. The backgrounds and click handlers are set at once, while names,
     * photos, event details and labels arrive later from separate requests and are written
     * straight into this holder when each returns.
     */
    private void handleBindViewHolder(@NonNull ViewHolder1 holder, int position) {
        // Both branches set both backgrounds, so a recycled card that last showed a special item
        // loses its border when it shows an ordinary one.
        if(items.get(position).isSpecial()){
            holder.cardView.setBackground(holder.view.getResources().getDrawable(R.drawable.card_border));
            holder.sticker.setBackground(holder.view.getResources().getDrawable(R.drawable.sticker_special));
        }
        else{
            holder.cardView.setBackground(holder.view.getResources().getDrawable(R.drawable.card_no_border));
            holder.sticker.setBackground(holder.view.getResources().getDrawable(R.drawable.sticker));
        }
        // Kept in a local variable for the synchronous steps below. The callbacks mostly look the
        // item up again by position.
        Item item = items.get(position);


        // A tap on the sticker runs the double-click action for the position this card was bound
        // to. That action toggles the user's attendance.
        holder.sticker.setOnClickListener(v -> {
            onItemClickListener.onItemDoubleClicked(recyclerView , position, holder.itemView);
        });

        // Opens the publisher's profile by replacing the main activity frame with a
        // ProfileFragment whose "ID" argument is the publisher's identifier.
        holder.publisherPhoto.setOnClickListener(v -> {
            Fragment fragment = new ProfileFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ID" , items.get(position).getPublisher());
            fragment.setArguments(bundle);
            ((Activity)context).getFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.main_Activity_frame ,  fragment)
                    .commit();
        });

        // Without a publisher identifier no request is made, and the name and photo keep what the
        // recycled card last showed.
        if(item.getPublisher() != null)
        {
            RequestBody publisher_ID = RequestBody.create(MediaType.parse("text/plain") ,item.getPublisher());
            ServiceGenerator.createService(UserAPI.class)
                    .get(Setting.getDeviceToken(context) , publisher_ID)
                    .enqueue(new retrofit2.Callback<User>() {
                        @Override
                        public void onResponse(Call<User> call, Response<User> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                User user = response.body();
                                // Only the first space-separated word of the name is shown, so
                                // "first second" appears as "first".
                                holder.publisherName.setText(""+user.getName().split(" ")[0]);
                                Picasso.get().load("http://media.example/Touch/User_Images/" + user.getPicture()).resize(250 , 250).into(holder.publisherPhoto);
                            }
                            else MainActivity.log("error while get profile parse in home");
                        }

                        @Override
                        public void onFailure(Call<User> call, Throwable t) {
                            MainActivity.log("error while get profile in home");
                        }
                    });
        }

        Log.d("RTYY" , "http://media.example/Touch/Event_Images/" + item.getImage());
        // The event picture is scaled to 450 by 450. Success starts the expiry check, and an error
        // does nothing, so no fallback image is shown.
        Picasso.get().load("http://media.example/Touch/Event_Images/" + item.getImage()).resize(450 , 450)
                .into(holder.image, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        // Asks the general event endpoint with the camel-cased event key and the
                        // event id as an int. getEvent must hold a decimal integer string,
                        // otherwise Integer.parseInt throws NumberFormatException.
                        ServiceGenerator.createService(ItemAPI.class).general_getEvent(Setting.getDeviceToken_str(context) , Setting.toCamelCase(items.get(position).getEventKey()), Integer.parseInt(items.get(position).getEvent()))
                                .enqueue(new retrofit2.Callback<Event>() {
                                    @Override
                                    public void onResponse(Call<Event> call, Response<Event> response)
                                    {
                                        if (response.isSuccessful() && response.body() != null) {
                                            Event event = response.body();
                                            MainActivity.log("IS : " +event.isExpired(Calendar.getInstance()) + "" +
                                                    " FOR : " + position);

                                            // An expired event turns the picture gray and labels
                                            // the sticker "Expired". The colorful branch undoes
                                            // the gray that a recycled card may carry from an
                                            // earlier expired item.
                                            if(event.isExpired(Calendar.getInstance()))
                                            {
                                                Setting.setImageviewGray(holder.image);
                                                holder.sticker.setText("Expired");
                                            }
                                            else
                                                Setting.setImageviewColorful(holder.image);

                                        } else MainActivity.log("Error while parse get general event");
                                    }
                                    @Override
                                    public void onFailure(Call<Event> call, Throwable t) {
                                        MainActivity.log("Error while get general event");
                                    }
                                });
                    }

                    // When the image fails, no expiry check is made, and the sticker keeps
                    // whatever the join-label request below writes.
                    @Override
                    public void onError(Exception e) {
                    }
                });
        // Gives an item with no attender list an empty one, so the size() and contains() calls in
        // the callbacks below have a list to work on.
        if(item.getAttenders() == null) item.setAttenders(new LinkedList<String>());
        // The event id is sent as a plain-text body, unlike the general endpoint above, which
        // takes it as an int.
        RequestBody id = RequestBody.create(MediaType.parse("text/plain") ,""+ item.getEvent());

        // Chooses the typed event endpoint by the item's key, ignoring case. A key outside the
        // five listed here starts no request, and the population, start date and category keep
        // their earlier text.
        if (items.get(position).getEventKey().equalsIgnoreCase("cinema")) {
            ServiceGenerator.createService(ItemAPI.class).cinema_getEvent(Setting.getDeviceToken(context) , id).enqueue(new retrofit2.Callback<CinemaEvent>() {
                @Override
                public void onResponse(Call<CinemaEvent> call, Response<CinemaEvent> response)
                {
                    if(response.isSuccessful() && response.body() != null) {
                        CinemaEvent event = response.body();
                        // Shows the joined count against the event's capacity. With 3 attenders
                        // and a range of 10 the text reads Joined, then " : 3 / 10".
                        holder.population.setText(holder.view.getContext().getString(R.string.Joined) +
                                " : " + items.get(position).getAttenders().size() + " / " + event.getRange());
                        // Shows how far the event's start time is from the current time, as
                        // formatted by Setting.getDifferenceBetweenCalendars.
                        holder.startDate.setText(Setting.getDifferenceBetweenCalendars(holder.itemView.getContext()
                                , Setting.getTime(event.getStartDate(),true), Calendar.getInstance()));
                        // The category line combines the localized Watch text with the film name.
                        holder.category.setText( holder.view.getContext().getString(R.string.Watch) +" " + event.getFilmName());
                    }
                    else MainActivity.log("Error while get item  parse info in home");
                }

                @Override
                public void onFailure(Call<CinemaEvent> call, Throwable t) {
                    MainActivity.log("Error while get event ...");
                }
            });
        }
        else if (items.get(position).getEventKey().equalsIgnoreCase("restaurant")){
            // Same display steps as the cinema branch, using the restaurant endpoint.
            ServiceGenerator.createService(ItemAPI.class).restaurant_getEvent(Setting.getDeviceToken(context) , id).enqueue(new retrofit2.Callback<RestaurantEvent>() {
                @Override
                public void onResponse(Call<RestaurantEvent> call, Response<RestaurantEvent> response)
                {
                    if(response.isSuccessful() && response.body() != null) {
                        RestaurantEvent event = response.body();
                        holder.population.setText(holder.view.getContext().getString(R.string.Joined) + " : " + items.get(position).getAttenders().size() + " / " + event.getRange());
                        holder.startDate.setText(Setting.getDifferenceBetweenCalendars(holder.itemView.getContext() , Setting.getTime(event.getStartDate(),true), Calendar.getInstance()));
                        // The meal mode is lowercased before display, so "DINNER" appears as
                        // "dinner".
                        holder.category.setText(holder.view.getContext().getString(R.string.Serve_for) +" " + event.getMealMode().toLowerCase());
                    }
                    else MainActivity.log("Error while get item  parse info in home");
                }

                @Override
                public void onFailure(Call<RestaurantEvent> call, Throwable t) {
                    MainActivity.log("Error while get event ...");
                }
            });
        }
        else if (items.get(position).getEventKey().equalsIgnoreCase("conference")){
            // Conference details use the same population and start-date format.
            ServiceGenerator.createService(ItemAPI.class).conference_getEvent(Setting.getDeviceToken(context) , id).enqueue(new retrofit2.Callback<ConferenceEvent>() {
                @Override
                public void onResponse(Call<ConferenceEvent> call, Response<ConferenceEvent> response)
                {
                    if(response.isSuccessful() && response.body() != null) {
                        ConferenceEvent event = response.body();
                        holder.population.setText(holder.view.getContext().getString(R.string.Joined) + " : " + items.get(position).getAttenders().size() + " / " + event.getRange());
                        holder.startDate.setText(Setting.getDifferenceBetweenCalendars(holder.itemView.getContext() , Setting.getTime(event.getStartDate(),true), Calendar.getInstance()));
                        // Unlike the other branches, this label is built from literal English text
                        // around the camel-cased presenter, not from a string resource.
                        holder.category.setText("Attend "+ Setting.toCamelCase(event.getPresenter()) + " conference");
                    }
                    else MainActivity.log("Error while get item  parse info in home");
                }

                @Override
                public void onFailure(Call<ConferenceEvent> call, Throwable t) {
                    MainActivity.log("Error while get event ...");
                }
            });
        }
        else if (items.get(position).getEventKey().equalsIgnoreCase("concert")){
            // Concert details, where the category names the camel-cased singer.
            ServiceGenerator.createService(ItemAPI.class).concert_getEvent(Setting.getDeviceToken(context) , id).enqueue(new retrofit2.Callback<ConcertEvent>() {
                @Override
                public void onResponse(Call<ConcertEvent> call, Response<ConcertEvent> response)
                {
                    if(response.isSuccessful() && response.body() != null) {
                        ConcertEvent event = response.body();
                        Log.d("SWRVXZ" , new Gson().toJson(event));
                        holder.population.setText(holder.view.getContext().getString(R.string.Joined) + " : " + items.get(position).getAttenders().size() + " / " + event.getRange());
                        holder.startDate.setText(Setting.getDifferenceBetweenCalendars(holder.itemView.getContext() , Setting.getTime(event.getStartDate(),true), Calendar.getInstance()));
                        holder.category.setText(holder.view.getContext().getString(R.string.Try_concert_of) +" "+ Setting.toCamelCase(event.getSinger()));
                    }
                    else MainActivity.log("Error while get item  parse info in home");
                }

                @Override
                public void onFailure(Call<ConcertEvent> call, Throwable t) {
                    MainActivity.log("Error while get event ...");
                }
            });
        }
        else if (items.get(position).getEventKey().equalsIgnoreCase("trip")){
            // Trip details, where the category names the destination as the server sends it.
            ServiceGenerator.createService(ItemAPI.class).trip_getEvent(Setting.getDeviceToken(context) , id).enqueue(new retrofit2.Callback<TripEvent>() {
                @Override
                public void onResponse(Call<TripEvent> call, Response<TripEvent> response)
                {
                    if(response.isSuccessful() && response.body() != null) {
                        TripEvent event = response.body();
                        Log.d("dfxcvcvcv" , position + "   " + items.size());
                           holder.population.setText(holder.view.getContext().getString(R.string.Joined) + " : " + items.get(position).getAttenders().size() + " / " + event.getRange());
                           holder.startDate.setText(Setting.getDifferenceBetweenCalendars(holder.itemView.getContext() , Setting.getTime(event.getStartDate(),true), Calendar.getInstance()));
                           holder.category.setText(holder.view.getContext().getString(R.string.Trip_to) + " "+ event.getLocation());
                    }
                    else MainActivity.log("Error while get item  parse info in home");
                }

                @Override
                public void onFailure(Call<TripEvent> call, Throwable t) {
                    MainActivity.log("Error while get event ...");
                }
            });
        }
        // Asks the general event endpoint again to decide between the Join and Leave labels.
        if(items.get(position).getAttenders() != null)
        {
            ItemAPI itemAPI = ServiceGenerator.createService(ItemAPI.class);
            itemAPI.general_getEvent(Setting.getDeviceToken_str(context) , Setting.toCamelCase(items.get(position).getEventKey()), Integer.parseInt(items.get(position).getEvent()))
                    .enqueue(new retrofit2.Callback<Event>() {
                        @Override
                        public void onResponse(Call<Event> call, Response<Event> response) {
                            if (response.isSuccessful() && response.body() != null)
                            {
                                // For an expired event the label is not touched here, so the
                                // "Expired" text from the image callback stays.
                                if(!response.body().isExpired(Calendar.getInstance()))
                                {
                                    // Leave is shown when the current user's stored username is
                                    // already in the attender list, and Join otherwise.
                                    if (items.get(position).getAttenders().contains(Setting.loadSetting(holder.view.getContext(), "user_information_table", "username", "test")))
                                        holder.sticker.setText(holder.view.getContext().getString(R.string.Leave));
                                    else
                                        holder.sticker.setText(holder.view.getContext().getString(R.string.Join));
                                }
                            } else MainActivity.log("Error while parse get event for join/dismiss label");
                        }

                        @Override
                        public void onFailure(Call<Event> call, Throwable t) {
                            MainActivity.log("Error while get event for join/dismiss label");
                        }
                    });

        }

        // Builds the listener that handles single and double clicks while this card is the most
        // recently bound.
        onItemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Single clicks follow the same rules as on the add-prompt row: the add prompt
                // opens the dialog, an ordinary event opens its summary, and loading rows ignore
                // the click.
                if(items.get(position) == null) MainActivity.log("SDDDDDDDDDDDDDDDDDDDDDDDd");
                if(items.get(position).isAddItem())
                    openAddItemDialog(holder.itemView);
                else if(!items.get(position).isAddItem() && !items.get(position).isLoadItem())
                    World_Adapter.openInSummaryMode(v,items.get(position));
            }

            // Joins or leaves the event for the current user, unless it is expired or full
            @Override
            public void onItemDoubleClicked(RecyclerView recyclerView, int position, View v) {
                // Kept so the later notifications can name the publisher of the item that was
                // tapped.
                Item item = items.get(position);
                String eventKey = items.get(position).getEventKey();
                // Keys are compared case-sensitively here, so only lowercase keys can be joined,
                // while the binding above also accepts other casings.
                if(eventKey.equals("cinema"))
                {
                    // Fetches the cinema event again so the expiry and capacity checks use current
                    // server data, not the values shown when the card was bound.
                    ServiceGenerator.createService(ItemAPI.class).cinema_getEvent(Setting.getDeviceToken(context) ,
                            RequestBody.create(MediaType.parse("text/plain") , items.get(position).getEvent()))
                            .enqueue(new retrofit2.Callback<CinemaEvent>() {
                                @Override
                                public void onResponse(Call<CinemaEvent> call, Response<CinemaEvent> response) {
                                    if(response.isSuccessful() && response.body() != null) {
                                        CinemaEvent event = response.body();

                                        // An expired event cannot be joined or left. The user gets
                                        // the expired_item toast instead.
                                        if(!event.isExpired(Calendar.getInstance())) {
                                            List<String> attenders = items.get(position).getAttenders();
                                            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                                            // The current user's identifier in attender lists is
                                            // the stored username setting.
                                            String phone_ID = Setting.loadSetting(holder.view.getContext(), "user_information_table", "username", "test");
                                            boolean joined;
                                            Map<String, String> requestBody = new HashMap<>();
                                            requestBody.put("ID", "" + items.get(position).getID());

                                            // Refuses only a new join on a full event. With a
                                            // range of 5 and 5 attenders, an outsider gets the
                                            // full_event_msg toast, while a listed user may still
                                            // leave, which sends 4 names.
                                            if ((event.getRange() == items.get(position).getAttenders().size()) && !attenders.contains(phone_ID))
                                                MainActivity.toast(holder.view.getContext(), holder.view.getContext().getString(R.string.full_event_msg));
                                            else {
                                                // Toggles membership on the item's own list before
                                                // the server answers, and records whether this tap
                                                // was a join.
                                                if (attenders.contains(phone_ID)) {
                                                    attenders.remove(phone_ID);
                                                    joined = false;
                                                } else {
                                                    attenders.add(phone_ID);
                                                    joined = true;
                                                }
                                                // The attender list is sent as a JSON array string.
                                                // HTML escaping is turned off so that characters
                                                // such as < or = in a name are not turned into
                                                // unicode escapes.
                                                requestBody.put("attenders", gson.toJson(attenders));
                                                // The form map holds only strings, so the token is
                                                // taken in its string form instead of as a
                                                // RequestBody.
                                                requestBody.put("Token" , Setting.getDeviceToken_str(holder.itemView.getContext()));
                                                boolean finalJoinedNow = joined;
                                                // Sends the item id, the new attender list and the
                                                // token.
                                                ServiceGenerator.createService(ItemAPI.class).
                                                        update_item(requestBody)
                                                        .enqueue(new retrofit2.Callback<Integer>() {
                                                            @Override
                                                            public void onResponse(Call<Integer> call, Response<Integer> response) {
                                                                if (response.isSuccessful() && response.body() != null) {
                                                                    // A reply of 0 goes on to refresh the item, 1 is
                                                                    // only logged, and any other value does nothing. The
                                                                    // null check above stops the switch from unboxing a
                                                                    // null reply.
                                                                    switch (response.body()) {
                                                                        case 1:
                                                                            MainActivity.log("failed to update_item item in home");
                                                                            break;
                                                                        case 0:
                                                                            // Fetches the item again by its own id, not its
                                                                            // event id, to get the attender list the server
                                                                            // actually stored.
                                                                            final RequestBody id = RequestBody.create(MediaType.parse("text/plain"), items.get(position).getID() + "");
                                                                            ServiceGenerator.createService(ItemAPI.class)
                                                                                    .get(Setting.getDeviceToken(context), id)
                                                                                    .enqueue(new retrofit2.Callback<Item>() {
                                                                                        @Override
                                                                                        public void onResponse(Call<Item> call, Response<Item> response) {
                                                                                            if (!response.isSuccessful() || response.body() == null) {
                                                                                                MainActivity.log("error while parse get item in home");
                                                                                                return;
                                                                                            }
                                                                                            // Replaces the local list with the server's list,
                                                                                            // then redraws every row through the adapter kept in
                                                                                            // Helper.
                                                                                            items.get(position).setAttenders(response.body().getAttenders());
                                                                                            Helper.home_recyclerview_adapter.notifyDataSetChanged();
                                                                                            // If the server list now fills the capacity, the
                                                                                            // publisher gets capacity news. For example, a join
                                                                                            // that brings 9 of 10 up to 10 sends CAPACITY_NEWS
                                                                                            // and no ATTEND_NEWS. Otherwise, only a join sends
                                                                                            // ATTEND_NEWS, and leaving sends nothing.
                                                                                            if ((event.getRange() == response.body().getAttenders().size()))
                                                                                                Setting.sendNotification(context , Enums.NotificationSendType.CAPACITY_NEWS,
                                                                                                        phone_ID, item.getPublisher(), item);
                                                                                            else if(finalJoinedNow)
                                                                                                Setting.sendNotification(v.getContext(), Enums.NotificationSendType.ATTEND_NEWS,
                                                                                                        phone_ID, items.get(position).getPublisher(), items.get(position));
                                                                                            // Runs the rate-and-feedback check after each toggle
                                                                                            // the server accepts.
                                                                                            MainActivity.checkForRateAndFeedBack(holder.itemView.getContext(), null);
                                                                                        }

                                                                                        @Override
                                                                                        public void onFailure(Call<Item> call, Throwable t) {
                                                                                            MainActivity.log("error while get item in home");
                                                                                        }
                                                                                    });
                                                                    }

                                                                } else MainActivity.log("Error while update_item");
                                                            }

                                                            @Override
                                                            public void onFailure(Call<Integer> call, Throwable t) {
                                                                // A network failure is only logged, and the local
                                                                // attender list keeps the change made before the
                                                                // request.
                                                                Log.d("ASDAS", "ERRROR!");
                                                            }
                                                        });
                                            }
                                        }
                                        else MainActivity.toast(v.getContext() ,v.getContext().getString(R.string.expired_item));
                                    }
                                    else MainActivity.log("error while parse get event when update");
                                }

                                @Override
                                public void onFailure(Call<CinemaEvent> call, Throwable t) {
                                    MainActivity.log("error while get event when update");
                                }
                            });
                }
                else if (eventKey.equals("restaurant"))
                {
                    // The restaurant toggle runs the same sequence: fetch the event, check expiry
                    // and capacity, toggle, update, fetch the item again and notify.
                    ServiceGenerator.createService(ItemAPI.class).restaurant_getEvent(Setting.getDeviceToken(context) ,
                            RequestBody.create(MediaType.parse("text/plain") , items.get(position).getEvent()))
                            .enqueue(new retrofit2.Callback<RestaurantEvent>() {
                                @Override
                                public void onResponse(Call<RestaurantEvent> call, Response<RestaurantEvent> response) {
                                    if(response.isSuccessful() && response.body() != null) {
                                        RestaurantEvent event = response.body();

                                        if(!event.isExpired(Calendar.getInstance())) {
                                            List<String> attenders = items.get(position).getAttenders();
                                            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                                            String phone_ID = Setting.loadSetting(holder.view.getContext(), "user_information_table", "username", "test");
                                            boolean joinNow;
                                            Map<String, String> requestBody = new HashMap<>();
                                            requestBody.put("ID", "" + items.get(position).getID());

                                            // Only an exact match between the range and the list
                                            // size counts as full. With a range of 4 and 5 listed
                                            // attenders, a new user is still added.
                                            if ((event.getRange() == items.get(position).getAttenders().size()) && !attenders.contains(phone_ID))
                                                MainActivity.toast(holder.view.getContext(), holder.view.getContext().getString(R.string.full_event_msg));
                                            else {
                                                if (attenders.contains(phone_ID)) {
                                                    attenders.remove(phone_ID);
                                                    joinNow = false;
                                                } else {
                                                    attenders.add(phone_ID);
                                                    joinNow = true;
                                                }
                                                requestBody.put("attenders", gson.toJson(attenders));
                                                requestBody.put("Token" , Setting.getDeviceToken_str(holder.itemView.getContext()));
                                                boolean finalJoinNow = joinNow;
                                                ServiceGenerator.createService(ItemAPI.class).update_item(requestBody)
                                                        .enqueue(new retrofit2.Callback<Integer>() {
                                                            @Override
                                                            public void onResponse(Call<Integer> call, Response<Integer> response) {
                                                                if(response.isSuccessful() && response.body() != null) {
                                                                    switch (response.body()) {
                                                                        case 1:
                                                                            MainActivity.log("failed to update_item item in home");
                                                                            break;
                                                                        case 0:
                                                                            final RequestBody id = RequestBody.create(MediaType.parse("text/plain"),items.get(position).getID() + "");
                                                                            ServiceGenerator.createService(ItemAPI.class)
                                                                                    .get(Setting.getDeviceToken(context) , id)
                                                                                    .enqueue(new retrofit2.Callback<Item>() {
                                                                                        @Override
                                                                                        public void onResponse(Call<Item> call, Response<Item> response) {
                                                                                            if (!response.isSuccessful() || response.body() == null) {
                                                                                                MainActivity.log("error while parse get item in home");
                                                                                                return;
                                                                                            }
                                                                                            // The server's attender list replaces the one edited
                                                                                            // before the update.
                                                                                            items.get(position).setAttenders(response.body().getAttenders());
                                                                                            Helper.home_recyclerview_adapter.notifyDataSetChanged();

                                                                                            // Both notifications here pass the item captured at
                                                                                            // tap time and its publisher.
                                                                                            if ((event.getRange() == response.body().getAttenders().size()))
                                                                                                Setting.sendNotification(context , Enums.NotificationSendType.CAPACITY_NEWS,
                                                                                                        phone_ID,item.getPublisher(), item);
                                                                                            else if (finalJoinNow)
                                                                                                Setting.sendNotification(v.getContext() , Enums.NotificationSendType.ATTEND_NEWS,
                                                                                                        phone_ID , item.getPublisher() , item);
                                                                                            MainActivity.checkForRateAndFeedBack(holder.itemView.getContext(),null);
                                                                                        }

                                                                                        @Override
                                                                                        public void onFailure(Call<Item> call, Throwable t) {
                                                                                            MainActivity.log("error while get item in home");
                                                                                        }
                                                                                    });
                                                                            }

                                                                    } else MainActivity.log("Error while update_item");
                                                                }
                                                                @Override
                                                                public void onFailure(Call<Integer> call, Throwable t) {
                                                                    Log.d("ASDAS", "ERRROR!");
                                                                }
                                                            });
                                            }
                                        }
                                        else MainActivity.toast(v.getContext() ,v.getContext().getString(R.string.expired_item));
                                    }
                                    else MainActivity.log("error while parse get event when update");
                                }

                                @Override
                                public void onFailure(Call<RestaurantEvent> call, Throwable t) {
                                    MainActivity.log("error while get event when update");
                                }
                            });
                }
                else if (eventKey.equals("conference"))
                {
                    // The conference toggle follows the cinema sequence, with an extra log of the
                    // attender list before the change.
                    ServiceGenerator.createService(ItemAPI.class).conference_getEvent(Setting.getDeviceToken(context) ,
                            RequestBody.create(MediaType.parse("text/plain") , items.get(position).getEvent()))
                            .enqueue(new retrofit2.Callback<ConferenceEvent>() {
                                @Override
                                public void onResponse(Call<ConferenceEvent> call, Response<ConferenceEvent> response) {
                                    if(response.isSuccessful() && response.body() != null) {
                                        ConferenceEvent event = response.body();

                                        if(!event.isExpired(Calendar.getInstance())) {
                                            List<String> attenders = items.get(position).getAttenders();

                                            Log.d("YUIO" , new Gson().toJson(attenders));
                                            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                                            String phone_ID = Setting.loadSetting(holder.view.getContext(), "user_information_table", "username", "test");
                                            boolean joinNow;
                                            Map<String, String> requestBody = new HashMap<>();
                                            requestBody.put("ID", "" + items.get(position).getID());

                                            if ((event.getRange() == items.get(position).getAttenders().size()) && !attenders.contains(phone_ID))
                                                MainActivity.toast(holder.view.getContext(), holder.view.getContext().getString(R.string.full_event_msg));
                                            else {
                                                // Removing uses equals on the username string, so a
                                                // name listed twice loses only its first entry.
                                                if (attenders.contains(phone_ID)) {
                                                    attenders.remove(phone_ID);
                                                    joinNow = false;
                                                } else {
                                                    attenders.add(phone_ID);
                                                    joinNow = true;
                                                }
                                                requestBody.put("attenders", gson.toJson(attenders));
                                                requestBody.put("Token" , Setting.getDeviceToken_str(holder.itemView.getContext()));
                                                boolean finalJoinNow = joinNow;
                                                ServiceGenerator.createService(ItemAPI.class).update_item(requestBody)
                                                        .enqueue(new retrofit2.Callback<Integer>() {
                                                            @Override
                                                            public void onResponse(Call<Integer> call, Response<Integer> response) {
                                                                if(response.isSuccessful() && response.body() != null) {
                                                                    switch (response.body()) {
                                                                        case 1:
                                                                            MainActivity.log("failed to update_item item in home");
                                                                            break;
                                                                        case 0:
                                                                            final RequestBody id = RequestBody.create(MediaType.parse("text/plain"), items.get(position).getID() + "");
                                                                            ServiceGenerator.createService(ItemAPI.class)
                                                                                    .get(Setting.getDeviceToken(context), id)
                                                                                    .enqueue(new retrofit2.Callback<Item>() {
                                                                                        @Override
                                                                                        public void onResponse(Call<Item> call, Response<Item> response) {
                                                                                            if (!response.isSuccessful() || response.body() == null) {
                                                                                                MainActivity.log("error while parse get item in home");
                                                                                                return;
                                                                                            }
                                                                                            // This local item shadows the tapped item, so the
                                                                                            // capacity check and both notifications below use
                                                                                            // the freshly fetched copy and its publisher.
                                                                                            Item item = response.body();
                                                                                            Log.d("RTTYY" , new Gson().toJson(item));
                                                                                            items.get(position).setAttenders(item.getAttenders());
                                                                                            Helper.home_recyclerview_adapter.notifyDataSetChanged();

                                                                                            // Counts the fetched item's attenders, the same list
                                                                                            // just stored into the feed item.
                                                                                            if ((event.getRange() == item.getAttenders().size()))
                                                                                                Setting.sendNotification(context , Enums.NotificationSendType.CAPACITY_NEWS,
                                                                                                        phone_ID, item.getPublisher(), item);
                                                                                            else if (finalJoinNow)
                                                                                                Setting.sendNotification(v.getContext(), Enums.NotificationSendType.ATTEND_NEWS,
                                                                                                        phone_ID , item.getPublisher(), item);
                                                                                            MainActivity.checkForRateAndFeedBack(holder.itemView.getContext(),null);
                                                                                        }

                                                                                        @Override
                                                                                        public void onFailure(Call<Item> call, Throwable t) {
                                                                                            MainActivity.log("error while get item in home");
                                                                                        }
                                                                                    });
                                                                            }

                                                                    } else MainActivity.log("Error while update_item");
                                                                }
                                                                @Override
                                                                public void onFailure(Call<Integer> call, Throwable t) {
                                                                    Log.d("ASDAS", "ERRROR!");
                                                                }
                                                            });
                                            }
                                        }
                                        else MainActivity.toast(v.getContext() ,v.getContext().getString(R.string.expired_item));

                                    }
                                    else MainActivity.log("error while parse get event when update");
                                }

                                @Override
                                public void onFailure(Call<ConferenceEvent> call, Throwable t) {
                                    MainActivity.log("error while get event when update");
                                }
                            });
                }
                else if (eventKey.equals("concert")) {
                    // The concert toggle follows the same sequence with the concert endpoint.
                    ServiceGenerator.createService(ItemAPI.class).concert_getEvent(Setting.getDeviceToken(context) ,
                            RequestBody.create(MediaType.parse("text/plain") , items.get(position).getEvent()))
                            .enqueue(new retrofit2.Callback<ConcertEvent>() {
                                @Override
                                public void onResponse(Call<ConcertEvent> call, Response<ConcertEvent> response) {
                                    if(response.isSuccessful() && response.body() != null) {
                                        ConcertEvent event = response.body();

                                        if(!event.isExpired(Calendar.getInstance())) {
                                            // This is the item's own list, not a copy, so the add
                                            // or remove below changes what the feed holds even if
                                            // the update later fails.
                                            List<String> attenders = items.get(position).getAttenders();
                                            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                                            String phone_ID = Setting.loadSetting(holder.view.getContext(), "user_information_table", "username", "test");
                                            boolean joinNow;
                                            Map<String, String> requestBody = new HashMap<>();
                                            requestBody.put("ID", "" + items.get(position).getID());

                                            if ((event.getRange() == items.get(position).getAttenders().size()) && !attenders.contains(phone_ID))
                                                MainActivity.toast(holder.view.getContext(), holder.view.getContext().getString(R.string.full_event_msg));
                                            else {
                                                if (attenders.contains(phone_ID)) {
                                                    attenders.remove(phone_ID);
                                                    joinNow = false;
                                                } else {
                                                    attenders.add(phone_ID);
                                                    joinNow = true;
                                                }
                                                requestBody.put("attenders", gson.toJson(attenders));
                                                requestBody.put("Token" , Setting.getDeviceToken_str(holder.itemView.getContext()));
                                                boolean finalJoinNow = joinNow;
                                                ServiceGenerator.createService(ItemAPI.class).update_item(requestBody)
                                                        .enqueue(new retrofit2.Callback<Integer>() {
                                                            @Override
                                                            public void onResponse(Call<Integer> call, Response<Integer> response) {
                                                                if(response.isSuccessful() && response.body() != null) {
                                                                    switch (response.body()) {
                                                                        case 1:
                                                                            MainActivity.log("failed to update_item item in home");
                                                                            break;
                                                                        case 0:
                                                                            // The refresh request is built only after the server
                                                                            // replies 0.
                                                                            final RequestBody id = RequestBody.create(MediaType.parse("text/plain"), items.get(position).getID() + "");
                                                                            ServiceGenerator.createService(ItemAPI.class)
                                                                                    .get(Setting.getDeviceToken(context), id)
                                                                                    .enqueue(new retrofit2.Callback<Item>() {
                                                                                        @Override
                                                                                        public void onResponse(Call<Item> call, Response<Item> response) {
                                                                                            if (!response.isSuccessful() || response.body() == null) {
                                                                                                MainActivity.log("error while parse get item in home");
                                                                                                return;
                                                                                            }
                                                                                            items.get(position).setAttenders(response.body().getAttenders());
                                                                                            // Redraws through Helper's adapter, which is
                                                                                            // expected to be the one showing this list.
                                                                                            Helper.home_recyclerview_adapter.notifyDataSetChanged();

                                                                                            // The capacity check uses the range from the event
                                                                                            // fetched at tap time and the attender count the
                                                                                            // server returns.
                                                                                            if ((event.getRange() == response.body().getAttenders().size()))
                                                                                                Setting.sendNotification(context  , Enums.NotificationSendType.CAPACITY_NEWS,
                                                                                                        phone_ID, item.getPublisher(), item);
                                                                                            else if (finalJoinNow)
                                                                                                Setting.sendNotification(v.getContext() , Enums.NotificationSendType.ATTEND_NEWS,
                                                                                                        phone_ID , item.getPublisher(), item);
                                                                                            MainActivity.checkForRateAndFeedBack(holder.itemView.getContext(),null);
                                                                                        }

                                                                                        @Override
                                                                                        public void onFailure(Call<Item> call, Throwable t) {
                                                                                            MainActivity.log("error while get item in home");
                                                                                        }
                                                                                    });
                                                                            }

                                                                    } else MainActivity.log("Error while update_item");
                                                                }
                                                                @Override
                                                                public void onFailure(Call<Integer> call, Throwable t) {
                                                                    Log.d("ASDAS", "ERRROR!");
                                                                }
                                                            });
                                            }
                                        }
                                        else MainActivity.toast(v.getContext() ,v.getContext().getString(R.string.expired_item));

                                    }
                                    else MainActivity.log("error while parse get event when update");
                                }

                                @Override
                                public void onFailure(Call<ConcertEvent> call, Throwable t) {
                                    MainActivity.log("error while get event when update");
                                }
                            });
                }
                else if (eventKey.equals("trip")) {
                    // The trip toggle follows the same sequence with the trip endpoint.
                    ServiceGenerator.createService(ItemAPI.class).trip_getEvent(Setting.getDeviceToken(context) ,
                            RequestBody.create(MediaType.parse("text/plain") , items.get(position).getEvent()))
                            .enqueue(new retrofit2.Callback<TripEvent>() {
                                @Override
                                public void onResponse(Call<TripEvent> call, Response<TripEvent> response) {
                                    if(response.isSuccessful() && response.body() != null) {
                                        TripEvent event = response.body();

                                        if(!event.isExpired(Calendar.getInstance())) {
                                            List<String> attenders = items.get(position).getAttenders();
                                            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                                            String phone_ID = Setting.loadSetting(holder.view.getContext(), "user_information_table", "username", "test");
                                            boolean joinNow;
                                            Map<String, String> requestBody = new HashMap<>();
                                            requestBody.put("ID", "" + items.get(position).getID());

                                            // Full means the count equals the range. A listed user
                                            // can still leave a full trip.
                                            if ((event.getRange() == items.get(position).getAttenders().size()) && !attenders.contains(phone_ID))
                                                MainActivity.toast(holder.view.getContext(), holder.view.getContext().getString(R.string.full_event_msg));
                                            else {
                                                if (attenders.contains(phone_ID)) {
                                                    attenders.remove(phone_ID);
                                                    joinNow = false;
                                                } else {
                                                    attenders.add(phone_ID);
                                                    joinNow = true;
                                                }
                                                requestBody.put("attenders", gson.toJson(attenders));
                                                requestBody.put("Token" , Setting.getDeviceToken_str(holder.itemView.getContext()));
                                                boolean finalJoinNow = joinNow;
                                                // The update body has the same three keys as in the
                                                // other event types.
                                                ServiceGenerator.createService(ItemAPI.class).update_item(requestBody)
                                                        .enqueue(new retrofit2.Callback<Integer>() {
                                                            @Override
                                                            public void onResponse(Call<Integer> call, Response<Integer> response) {
                                                                if(response.isSuccessful() && response.body() != null) {
                                                                    switch (response.body()) {
                                                                        case 1:
                                                                            MainActivity.log("failed to update_item item in home");
                                                                            break;
                                                                        case 0:
                                                                            final RequestBody id = RequestBody.create(MediaType.parse("text/plain"), items.get(position).getID() + "");
                                                                            ServiceGenerator.createService(ItemAPI.class)
                                                                                    .get(Setting.getDeviceToken(context), id)
                                                                                    .enqueue(new retrofit2.Callback<Item>() {
                                                                                        @Override
                                                                                        public void onResponse(Call<Item> call, Response<Item> response) {
                                                                                            if (!response.isSuccessful() || response.body() == null) {
                                                                                                MainActivity.log("error while parse get item in home");
                                                                                                return;
                                                                                            }
                                                                                            // Stores the refreshed attenders on the feed item by
                                                                                            // position.
                                                                                            items.get(position).setAttenders(response.body().getAttenders());
                                                                                            Helper.home_recyclerview_adapter.notifyDataSetChanged();

                                                                                            if ((event.getRange() == response.body().getAttenders().size()))
                                                                                                Setting.sendNotification(context , Enums.NotificationSendType.CAPACITY_NEWS,
                                                                                                        phone_ID, item.getPublisher(), item);
                                                                                            else if (finalJoinNow)
                                                                                                Setting.sendNotification(v.getContext() , Enums.NotificationSendType.ATTEND_NEWS,
                                                                                                        phone_ID , item.getPublisher(), item);
                                                                                            // The feedback check runs only on this success path,
                                                                                            // not after a refusal or a failed request.
                                                                                            MainActivity.checkForRateAndFeedBack(holder.itemView.getContext(),null);
                                                                                        }

                                                                                        @Override
                                                                                        public void onFailure(Call<Item> call, Throwable t) {
                                                                                            MainActivity.log("error while get item in home");
                                                                                        }
                                                                                    });
                                                                            }

                                                                    } else MainActivity.log("Error while update_item");
                                                                }
                                                                @Override
                                                                public void onFailure(Call<Integer> call, Throwable t) {
                                                                    Log.d("ASDAS", "ERRROR!");
                                                                }
                                                            });
                                            }
                                        }
                                        else MainActivity.toast(v.getContext() ,v.getContext().getString(R.string.expired_item));
                                    }
                                    else MainActivity.log("error while parse get event when update");
                                }

                                @Override
                                public void onFailure(Call<TripEvent> call, Throwable t) {
                                    MainActivity.log("error while get event when update");
                                }
                            });
                }
            }
        };
        listener.setOnItemClickListener(onItemClickListener);
    }


    /**
     * Lets the user pick one of five event types and starts AddItemActivity for it.
     */
    private void openAddItemDialog(View view) {
        // The chosen label, in this capitalization, is passed on as the "Type" extra, so
        // AddItemActivity receives one of exactly these five words.
        CharSequence [] events = new String[] {"Cinema" , "Concert" , "Conference" , "Restaurant" , "Trip" };
        // Uses the tapped row's context, so the dialog belongs to the activity showing the list.
        AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext());
        alert.setTitle("Post Event :");
        alert.setCancelable(true);
        // Starting with -1 means no choice is checked. Tapping any choice acts at once, with no
        // confirm button.
        alert.setSingleChoiceItems(events, -1, (dialogInterface, which) -> {
            Intent createPostEventIntent = new Intent(view.getContext(),AddItemActivity.class);
            Bundle bundle = new Bundle();
            // For example, picking the second entry passes "Concert" under the key "Type".
            bundle.putString("Type" ,events[which].toString());
            createPostEventIntent.putExtras(bundle);
            // Starts the form from the row's context, so it opens on top of the current activity.
            view.getContext().startActivity(createPostEventIntent);
            // Closes the dialog after launching, so returning from the form does not show it
            // again.
            dialogInterface.dismiss();
        });

        // Because the dialog is cancelable, Back or a tap outside closes it without starting
        // anything.
        alert.create().show();
    }
}
