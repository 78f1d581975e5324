/*
 * Shows the single most-visited item in a card. One request fetches the item, and its response
 * starts further requests for the publisher's profile, the image, the type-specific event details
 * and the event's expiry state, each filling its own view. The views are looked up once and stored
 * in static fields on Helper, and every callback writes to those shared fields, so findViews must
 * run before initialize and manageListeners. The fetched item is kept in a static field, which the
 * card's click listener and the nested callbacks read once the first response has arrived.
 */
package com.gallerex.touch.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daasuu.cat.CountAnimationTextView;
import com.gallerex.touch.Adapter.World_Adapter;
import com.gallerex.touch.Entity.CinemaEvent;
import com.gallerex.touch.Entity.ConcertEvent;
import com.gallerex.touch.Entity.ConferenceEvent;
import com.gallerex.touch.Entity.Event;
import com.gallerex.touch.Entity.Item;
import com.gallerex.touch.Entity.RestaurantEvent;
import com.gallerex.touch.Entity.TripEvent;
import com.gallerex.touch.Entity.User;
import com.gallerex.touch.Interfaces.ItemAPI;
import com.gallerex.touch.Interfaces.UserAPI;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.Setting;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.LinkedList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.gallerex.touch.Management.MainActivity.log;
import static com.gallerex.touch.Technical.Setting.setImageviewColorful;
import static com.gallerex.touch.Technical.Setting.setImageviewGray;

public class DayPost_Fragment extends Fragment {
    /**
     * Static, so every instance of this fragment shares it. It is assigned only when a
     * most-visited response has a body, and it stays null until the first such response in the
     * process.
     */
    private static Item item;

    /**
     * The layout is inflated without attaching it to the container, because the fragment manager
     * attaches the returned view. The order of the three calls matters, since initialize and
     * manageListeners both use the Helper fields that findViews fills.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_day_post_, container, false);
        findViews(view);
        initialize(view);
        manageListeners(view);
        return view;
    }

    /**
     * The item is read when the card is tapped, not when the listener is set, so a tap sees the
     * value stored by the later network response.
     */
    private void manageListeners(View fragmentView) {
        Helper.most_visited_cardView.setOnClickListener(view -> World_Adapter.openInSummaryMode(view, item));
    }
    /**
     * Each view goes into a static field on Helper rather than into this fragment, which keeps it
     * reachable from the callbacks below. Each onCreateView overwrites these fields with the views
     * of the newly inflated layout.
     */
    private void findViews(View view) {
        Helper.most_visited_cardView = view.findViewById(R.id.mostvisited_card_view);
        Helper.most_visited_image = view.findViewById(R.id.mostvisited_item_image);
        Helper.most_visited_sticker = view.findViewById(R.id.world_item_sticker);
        Helper.most_visited_stickerLabel = view.findViewById(R.id.world_sticker_label);
        Helper.most_visited_publisherPhoto = view.findViewById(R.id.mostvisited_item_publisher_profile_photo);
        Helper.most_visited_publisherName = view.findViewById(R.id.mostvisited_item_publisher_name);
        Helper.most_visited_startDate = view.findViewById(R.id.mostvisited_item_start_date);
        Helper.most_visited_category = view.findViewById(R.id.mostvisited_item_category);
        Helper.most_visited_population = view.findViewById(R.id.mostvisited_item_attender_population_text);
        Helper.most_visited_viewers_tv = view.findViewById(R.id.mostvisited_viewers_word);
        Helper.most_visited_viewer_number_tv = view.findViewById(R.id.mostvisited_viewer_number_tv);

    }

    /**
     * Starts the chain of network calls; nothing is drawn from the item until the first response
     * arrives. Every later request is queued from inside that response, so the order in which they
     * complete is not fixed.
     */
    private void initialize(View view) {
        ItemAPI itemAPI = ServiceGenerator.createService(ItemAPI.class);
        RequestBody token = Setting.getDeviceToken(view.getContext());
        Call<Item> callItem = itemAPI.getMostVisitedItem(token);
        // With Retrofit on Android, enqueue runs the request off the main thread and delivers both
        // callbacks on the main thread, which is what lets them update views directly.
        callItem.enqueue(new Callback<Item>() {
            @Override
            public void onResponse(Call<Item> call, Response<Item> response) {
                // A null body covers both an error status and an empty reply, and either one hides
                // the card in the else branch.
                if (response.body() != null) {
                    item = response.body();
                    //set viewer number and animate count
                    DecimalFormat formatter = new DecimalFormat("#,###,###");
                    // The pattern groups digits in threes, so a visitor count of 1234567 counts up
                    // from 0 and ends as 1,234,567 (with a comma grouping separator) after 1.5
                    // seconds.
                    Helper.most_visited_viewer_number_tv
                            .setAnimationDuration(1500)
                            .setDecimalFormat(formatter)
                            .countAnimation(0, item.getVisitorNumber());

                    // The listener is attached only after the item arrives, and it reads the
                    // static item at tap time, so it opens the publisher of whichever item that
                    // field then holds.
                    Helper.most_visited_publisherPhoto.setOnClickListener(v -> {
                        //open the publisher's profile
                        Fragment profile = new ProfileFragment();
                        Bundle bundle = new Bundle();
                        // ProfileFragment receives the publisher id through its arguments bundle
                        // under the key ID.
                        bundle.putString("ID", item.getPublisher());
                        profile.setArguments(bundle);
                        //replace the view
                        ((Activity) view.getContext()).getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .replace(R.id.main_Activity_frame, profile).commit();

                    });

                    //load publisher name and photo
                    if (item.getPublisher() != null) {
                        // publisher id sent as plain text body
                        RequestBody publisherId =
                                RequestBody.create(MediaType.parse("text/plain"), item.getPublisher());
                        // Reached only when the item names a publisher. The profile request
                        // carries the device token and the publisher id as a plain-text body.
                        UserAPI userAPI = ServiceGenerator.createService(UserAPI.class);
                        RequestBody token = Setting.getDeviceToken(view.getContext());
                        Call<User> callProfile = userAPI.get(token, publisherId);
                        callProfile.enqueue(new Callback<User>() {
                            @Override
                            public void onResponse(Call<User> call, Response<User> response) {
                                // A failed status and an empty body both end in the log call,
                                // leaving the publisher name and photo as inflated.
                                if (response.isSuccessful() && response.body() != null) {
                                    // Only the first space-separated word of the name is shown, so
                                    // a two-word name appears as its first word alone.
                                    String name = response.body().getName().split(" ")[0];
                                    Helper.most_visited_publisherName.setText("" + name);
                                    // The picture file name from the profile is appended to the
                                    // user-images path, and the bitmap is scaled to 250 by 250
                                    // before it is set on the publisher photo view.
                                    Picasso.get()
                                            .load("http://touch-server.example/Touch/User_Images/" + response.body().getPicture()).resize(250, 250)
                                            .into(Helper.most_visited_publisherPhoto);
                                } else {
                                    log("error while get profile parse in home");
                                }
                            }

                            @Override
                            public void onFailure(Call<User> call, Throwable t) {
                                log("error while get profile in home");
                            }
                        });
                    }

                    //get image
                    Picasso.get()
                            .load("http://touch-server.example/Touch/Event_Images/" + item.getImage()).resize(250, 250)
                            .into(Helper.most_visited_image, new com.squareup.picasso.Callback() {
                                // The expiry check is chained on a successful image load, and
                                // onError does nothing. If the image fails, the image is neither
                                // greyed nor restored to colour, and the Expired label is not set.
                                @Override
                                public void onSuccess() {
                                    // The general event lookup takes the event type through
                                    // toCamelCase as its key and the event id parsed as an int. A
                                    // non-numeric id throws NumberFormatException inside this
                                    // callback.
                                    ItemAPI existApi = ServiceGenerator.createService(ItemAPI.class);
                                    String token03 = Setting.getDeviceToken_str(view.getContext());
                                    String key = Setting.toCamelCase(item.getEventKey());
                                    int num = Integer.parseInt(item.getEvent());
                                    Call<Event> callEvent = existApi.general_getEvent(token03, key, num);
                                    callEvent.enqueue(new Callback<Event>() {
                                        @Override
                                        public void onResponse(Call<Event> call, Response<Event> response) {
                                            // Expiry is judged against the current time. An
                                            // expired event gets a grey image and the Expired
                                            // label; otherwise the image is set to colour and the
                                            // label is left for the join check below.
                                            if (response.isSuccessful() && response.body() != null) {
                                                //set sticker and sticker label
                                                if (response.body().isExpired(Calendar.getInstance())) {
                                                    setImageviewGray(Helper.most_visited_image);
                                                    Helper.most_visited_stickerLabel.setText("Expired");
                                                } else {
                                                    setImageviewColorful(Helper.most_visited_image);
                                                }
                                            } else {
                                                log("Error while parse get general event");
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<Event> call, Throwable t) {
                                            log("Error while get general event");
                                        }
                                    });
                                }

                                @Override
                                public void onError(Exception e) {
                                }
                            });

                    // for avoid null pointer exception
                    if (item.getAttenders() == null)
                        item.setAttenders(new LinkedList<>());
                    // event id sent as plain text body
                    RequestBody eventId =
                            RequestBody.create(MediaType.parse("text/plain"), item.getEvent() + "");

                    // The event key, compared without regard to case, selects one of five typed
                    // detail requests. Each branch sends the same token and event-id body and
                    // fills the same three views. Any other key makes no detail request, so the
                    // attendee, start and category views stay as inflated.
                    if (item.getEventKey().equalsIgnoreCase("cinema")) {
                        //fetch the cinema event details
                        Call<CinemaEvent> callCinema;
                        final ItemAPI itemAPI = ServiceGenerator.createService(ItemAPI.class);
                        RequestBody token = Setting.getDeviceToken(view.getContext());
                        callCinema = itemAPI.cinema_getEvent(token, eventId);
                        callCinema.enqueue(new Callback<CinemaEvent>() {
                            @Override
                            public void onResponse(Call<CinemaEvent> call, Response<CinemaEvent> response) {
                                if (response.isSuccessful() && response.body() != null) {
                                    CinemaEvent event = response.body();
                                    // Shows the attendee count against the event's range; for
                                    // example, 3 attenders and a range of 10 give "Joined : 3 /
                                    // 10". getAttenders cannot be null here because an empty list
                                    // was put in place above.
                                    Helper.most_visited_population.setText("Joined : " + item.getAttenders().size() + " / " + event.getRange());
                                    // The start date is converted with getTime and formatted as
                                    // its difference from the current time, which becomes the
                                    // countdown text.
                                    String countDown = Setting.getDifferenceBetweenCalendars(view.getContext(),
                                            Setting.getTime(event.getStartDate(), true), Calendar.getInstance());
                                    Helper.most_visited_startDate.setText(countDown);
                                    // The category line is built differently for each type: the
                                    // film name here, the meal mode, singer, presenter or location
                                    // in the other branches.
                                    Helper.most_visited_category.setText("Watch " + event.getFilmName());
                                } else {
                                    // A failed status or an empty body leaves the three detail
                                    // views as inflated and only logs.
                                    log("Error while get item  parse info in home");
                                }
                            }

                            @Override
                            public void onFailure(Call<CinemaEvent> call, Throwable t) {
                                log("Error while get event ...");
                            }
                        });
                    } else if (item.getEventKey().equalsIgnoreCase("restaurant")) {
                        //fetch the restaurant event details
                        Call<RestaurantEvent> callRestaurant;
                        final ItemAPI itemAPI = ServiceGenerator.createService(ItemAPI.class);
                        RequestBody token = Setting.getDeviceToken(view.getContext());
                        callRestaurant = itemAPI.restaurant_getEvent(token, eventId);
                        callRestaurant.enqueue(new Callback<RestaurantEvent>() {
                            @Override
                            public void onResponse(Call<RestaurantEvent> call, Response<RestaurantEvent> response) {
                                if (response.isSuccessful() && response.body() != null) {
                                    RestaurantEvent event = response.body();
                                    Helper.most_visited_population.setText("Joined : " + item.getAttenders().size() + " / " + event.getRange());
                                    String countDown = Setting.getDifferenceBetweenCalendars(view.getContext(),
                                            Setting.getTime(event.getStartDate(), true), Calendar.getInstance());
                                    Helper.most_visited_startDate.setText(countDown);
                                    // The meal mode is lower-cased, so a mode of DINNER shows as
                                    // "Serve for dinner".
                                    Helper.most_visited_category.setText("Serve for " + event.getMealMode().toLowerCase());
                                } else {
                                    log("Error while get item  parse info in home");
                                }
                            }

                            @Override
                            public void onFailure(Call<RestaurantEvent> call, Throwable t) {
                                log("Error while get event ...");
                            }
                        });
                    } else if (item.getEventKey().equalsIgnoreCase("concert")) {
                        //fetch the concert event details
                        Call<ConcertEvent> callConcert;
                        final ItemAPI itemAPI = ServiceGenerator.createService(ItemAPI.class);
                        RequestBody token = Setting.getDeviceToken(view.getContext());
                        callConcert = itemAPI.concert_getEvent(token, eventId);
                        callConcert.enqueue(new Callback<ConcertEvent>() {
                            @Override
                            public void onResponse(Call<ConcertEvent> call, Response<ConcertEvent> response) {
                                if (response.isSuccessful() && response.body() != null) {
                                    ConcertEvent event = response.body();
                                    Helper.most_visited_population.setText("Joined : " + item.getAttenders().size() + " / " + event.getRange());
                                    String countDown = Setting.getDifferenceBetweenCalendars(view.getContext(),
                                            Setting.getTime(event.getStartDate(), true), Calendar.getInstance());
                                    Helper.most_visited_startDate.setText(countDown);
                                    // The singer's name is passed through toCamelCase before it is
                                    // shown.
                                    Helper.most_visited_category.setText("Try concert of " + Setting.toCamelCase(event.getSinger()));
                                } else {
                                    log("Error while get item  parse info in home");
                                }
                            }

                            @Override
                            public void onFailure(Call<ConcertEvent> call, Throwable t) {
                                log("Error while get event ...");
                            }
                        });
                    } else if (item.getEventKey().equalsIgnoreCase("conference")) {
                        //fetch the conference event details
                        Call<ConferenceEvent> callConference;
                        final ItemAPI itemAPI = ServiceGenerator.createService(ItemAPI.class);
                        RequestBody token = Setting.getDeviceToken(view.getContext());
                        callConference = itemAPI.conference_getEvent(token, eventId);
                        callConference.enqueue(new Callback<ConferenceEvent>() {
                            @Override
                            public void onResponse(Call<ConferenceEvent> call, Response<ConferenceEvent> response) {
                                if (response.isSuccessful() && response.body() != null) {
                                    ConferenceEvent event = response.body();
                                    Helper.most_visited_population.setText("Joined : " + item.getAttenders().size() + " / " + event.getRange());
                                    String countDown = Setting.getDifferenceBetweenCalendars(view.getContext(),
                                            Setting.getTime(event.getStartDate(), true), Calendar.getInstance());
                                    Helper.most_visited_startDate.setText(countDown);
                                    // The presenter's name is passed through toCamelCase and
                                    // wrapped in the conference phrase.
                                    Helper.most_visited_category.setText("Attend " + Setting.toCamelCase(event.getPresenter()) + " conference");
                                } else {
                                    log("Error while get item  parse info in home");
                                }
                            }

                            @Override
                            public void onFailure(Call<ConferenceEvent> call, Throwable t) {
                                log("Error while get event ...");
                            }
                        });
                    } else if (item.getEventKey().equalsIgnoreCase("trip")) {
                        //fetch the trip event details
                        Call<TripEvent> callTrip;
                        final ItemAPI itemAPI = ServiceGenerator.createService(ItemAPI.class);
                        RequestBody token = Setting.getDeviceToken(view.getContext());
                        callTrip = itemAPI.trip_getEvent(token, eventId);
                        callTrip.enqueue(new Callback<TripEvent>() {
                            @Override
                            public void onResponse(Call<TripEvent> call, Response<TripEvent> response) {
                                if (response.isSuccessful() && response.body() != null) {
                                    TripEvent event = response.body();
                                    Helper.most_visited_population.setText("Joined : " + item.getAttenders().size() + " / " + event.getRange());
                                    String countDown = Setting.getDifferenceBetweenCalendars(view.getContext(),
                                            Setting.getTime(event.getStartDate(), true), Calendar.getInstance());
                                    Helper.most_visited_startDate.setText(countDown);
                                    // The trip location is shown as the server sent it, with no
                                    // case change.
                                    Helper.most_visited_category.setText("Trip to " + event.getLocation());
                                } else {
                                    log("Error while get item  parse info in home");
                                }
                            }

                            @Override
                            public void onFailure(Call<TripEvent> call, Throwable t) {
                                log("Error while get event ...");
                            }
                        });
                    }

                    // for avoid null pointer exception
                    if (!(item.getAttenders() == null)) {
                        // A second general event request, separate from the one chained on the
                        // image, sets the Join or Leave label. It changes the label only when the
                        // event is not expired, so it never overwrites the Expired label that the
                        // other call sets, whichever of the two finishes first.
                        ItemAPI existApi = ServiceGenerator.createService(ItemAPI.class);
                        String token05 = Setting.getDeviceToken_str(view.getContext());
                        String key2 = Setting.toCamelCase(item.getEventKey());
                        int num2 = Integer.parseInt(item.getEvent());
                        Call<Event> callEvent2 = existApi.general_getEvent(token05, key2, num2);
                        callEvent2.enqueue(new Callback<Event>() {
                            @Override
                            public void onResponse(Call<Event> call, Response<Event> response) {
                                if (response.isSuccessful() && response.body() != null) {
                                    if (!response.body().isExpired(Calendar.getInstance())) {
                                        // The current username is read from the
                                        // user_information_table settings, with a fallback used
                                        // when none is stored. Membership is a plain contains
                                        // check on the attender list, so the match must be exact
                                        // and case-sensitive.
                                        String userName = Setting.loadSetting(view.getContext(), "user_information_table", "username", "test");
                                        if (item.getAttenders().contains(userName))
                                            Helper.most_visited_stickerLabel.setText("Leave");
                                        else
                                            Helper.most_visited_stickerLabel.setText("Join");

                                    }
                                } else {
                                    // On a failed status or an empty body the label is not
                                    // touched.
                                    log("Error while parse get event for join/dismiss label");
                                }
                            }

                            @Override
                            public void onFailure(Call<Event> call, Throwable t) {
                                log("Error while get event for join/dismiss label");
                            }
                        });
                    }
                } else {
                    // With no item, the card and the counter are hidden, and the viewers label is
                    // reused to tell the user there are no events.
                    Helper.most_visited_cardView.setVisibility(View.GONE);
                    Helper.most_visited_viewer_number_tv.setVisibility(View.GONE);
                    Helper.most_visited_viewers_tv.setText("No Events !");
                    log("Error while parse get most visited item");
                }
            }

            @Override
            public void onFailure(Call<Item> call, Throwable t) {
                // A transport failure only logs. The views are left as inflated, and the card
                // stays visible, unlike the empty-body case.
                log("Error while get most visited item");
            }
        });

    }
}
