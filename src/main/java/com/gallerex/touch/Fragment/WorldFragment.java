/*
 * Runs the world tab: when its view is created it stores its views in static Helper fields, sets
 * the shared header, and asks the server for count statistics, suggestion items and the first page
 * of items. It also wires paging and a search box. Server data comes back through Retrofit
 * callbacks into the instance lists items, search_items_users and search_items_items, and the
 * adapters kept in Helper are then refreshed. Order matters: findViews must run before initialize,
 * which reads those Helper views, and load is started last so that its callback finds the adapter
 * initialize stored. Paging goes through loadMore, which shows a loading row until the next page
 * comes back. The search field's text watcher sends a tag query or a people query, chosen by the
 * first character.
 */
package com.gallerex.touch.Fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallerex.touch.Adapter.Search_Adapter;
import com.gallerex.touch.Adapter.Search_Adapter2;
import com.gallerex.touch.Adapter.World_Adapter;
import com.gallerex.touch.Adapter.World_Suggestion_Adapter;
import com.gallerex.touch.Entity.CountStatistic;
import com.gallerex.touch.Entity.Item;
import com.gallerex.touch.Entity.User;
import com.gallerex.touch.Interfaces.ItemAPI;
import com.gallerex.touch.Interfaces.ReportAPI;
import com.gallerex.touch.Interfaces.UserAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.Setting;

import java.util.LinkedList;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements TextWatcher so the search field can call back into this fragment; of the three
 * callbacks only afterTextChanged acts.
 */
public class WorldFragment extends Fragment implements TextWatcher {

    /**
     * Set in initialize and read by the search callbacks for the device token and for new search
     * adapters; being static, one value is shared by every instance of the fragment.
     */
    private static Context context;
    /**
     * Backing list of the main recycler's adapter; load replaces its contents and loadMore appends
     * to it, then each notifies that adapter.
     */
    private LinkedList<Item> items = new LinkedList<>();
    /**
     * Results of a people search; cleared and refilled by each response.
     */
    private LinkedList<User> search_items_users = new LinkedList<>();
    /**
     * Results of a '#' tag search, shown through the second search adapter.
     */
    private LinkedList<Item> search_items_items = new LinkedList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_world, container, false);
        // Views must be in Helper before initialize configures them and before the callbacks touch
        // them.
        findViews(v);
        initialize(v);
        manageListeners(v);
        // Offset 0 requests the first page; later pages come from loadMore.
        load(v.getContext(), 0);
        return v;

    }

    private void load(Context c, int offset) {

        // The offset goes to the server as a string, so 0 is sent as "0".
        ServiceGenerator.createService(ItemAPI.class).getItems(Setting.getDeviceToken_str(c), "" + offset).enqueue(new Callback<List<Item>>() {
            @Override
            public void onResponse(Call<List<Item>> call, Response<List<Item>> response) {

                // A call needs both a 2xx status and a non-null body to change the list; any other
                // response is only logged, and the list and visibility stay as they were.
                if (response.isSuccessful() && response.body() != null) {

                    // The first page replaces what a view made earlier on this instance loaded.
                    items.clear();
                    if (!response.body().isEmpty()) {
                        // The recycler is hidden when the first page is empty and shown again when
                        // a later first page has items.
                        Helper.world_recyclerview.setVisibility(View.VISIBLE);
                        items.addAll(response.body());
                    } else {
                        Helper.world_recyclerview.setVisibility(View.GONE);
                    }
                    Log.d("ERTY", "" + items.size());
                    ((World_Adapter) Helper.world_recyclerview_adapter).notifyDataChanged();

                } else {
                    MainActivity.log(" Response Error " + String.valueOf(response.code()));
                }

            }

            @Override
            public void onFailure(Call<List<Item>> call, Throwable t) {
                MainActivity.log(" Rxcvesponse Error " + t.getMessage());
            }
        });
    }


    private void findViews(View v) {
        Helper.world_recyclerview = v.findViewById(R.id.world_recyclerview);
        Helper.world_suggestion_recyclerview = v.findViewById(R.id.world_suggestion_recyclerview);
        Helper.world_search_people_auto_tv = v.findViewById(R.id.world_search_auto_et);
        Helper.world_no_events_tv = v.findViewById(R.id.world_event_no_item_tv);
        Helper.world_suggestion_textview = v.findViewById(R.id.world_suggestion_textview);
    }

    private void initialize(View v) {

        context = v.getContext();
        // Header widgets live in the activity and are shared across tabs, so this tab sets its own
        // title and hides the description until the counts arrive.
        Helper.mainactivity_tabName.setText(getString(R.string.World));
        // Cleared before the text watcher is attached further down, so this reset never triggers a
        // search.
        Helper.world_search_people_auto_tv.setText("");
        Helper.mainactivity_tabName_description.setVisibility(View.GONE);

        // The stored username is sent as a text/plain request part together with the device token.
        RequestBody username = RequestBody.create(MediaType.parse("text/plain"), Setting.loadSetting(v.getContext(), "user_information_table", "username", "test"));
        ServiceGenerator.createService(ReportAPI.class).getAllCountsFromEveryTable(Setting.getDeviceToken(context), username).enqueue(new Callback<CountStatistic>() {
            @Override
            public void onResponse(Call<CountStatistic> call, Response<CountStatistic> response) {
                if (response.isSuccessful() && response.body() != null) {
                    CountStatistic countStatistic = response.body();

                    int item_count = countStatistic.getWorld_count();
                    int events_count = countStatistic.getHome_count();
                    int user_count = countStatistic.getUsers_count();
                    countStatistic.getFollowers_count();
                    countStatistic.getFollowings_count();
                    int report_count = countStatistic.getUser_reports_count();

                    // Only the tab selected when the counts arrive gets a description: tab 0 shows
                    // the home count, 1 shows people and world counts, 3 shows reports, and any
                    // other tab leaves the text unchanged.
                    switch (Helper.mainactivity_bottombar.getCurrentItem()) {
                        case 0:
                            Helper.mainactivity_tabName_description.setVisibility(View.VISIBLE);
                            // getString needs the fragment to be attached, and the response may
                            // arrive after it is detached, so the text is only set while isAdded
                            // holds.
                            if (isAdded())
                                Helper.mainactivity_tabName_description.setText(Setting.getRoundedUnitedNumber(events_count) + " " + getString(R.string.items));
                            break;
                        case 1:
                            Helper.mainactivity_tabName_description.setVisibility(View.VISIBLE);
                            if (isAdded()) {
                                String worldstring = Setting.getRoundedUnitedNumber(user_count) + " " + getString(R.string.people) + ", " + Setting.getRoundedUnitedNumber(item_count) + " " + getString(R.string.items);
                                Helper.mainactivity_tabName_description.setText(worldstring);
                            }
                            break;
                        case 3:
                            Helper.mainactivity_tabName_description.setVisibility(View.VISIBLE);
                            if (isAdded())
                                Helper.mainactivity_tabName_description.setText(Setting.getRoundedUnitedNumber(report_count) + " " + getString(R.string.Reports));
                            break;
                    }
                } else {
                    MainActivity.log("Error while parse get counts !");
                }
            }

            @Override
            public void onFailure(Call<CountStatistic> call, Throwable t) {
                MainActivity.log("Error while get counts !");
            }
        });

        // The item list scrolls vertically with the default manager, while the suggestions below
        // scroll horizontally.
        Helper.world_recyclerview_layout_manager = new LinearLayoutManager(v.getContext());

        Helper.world_suggestion_recyclerview_layout_manager = new LinearLayoutManager(v.getContext(), LinearLayoutManager.HORIZONTAL, false);
        Helper.world_recyclerview.setLayoutManager(Helper.world_recyclerview_layout_manager);
        Helper.world_suggestion_recyclerview.setLayoutManager(Helper.world_suggestion_recyclerview_layout_manager);

        Helper.world_recyclerview.setHasFixedSize(true);
        Helper.world_suggestion_recyclerview.setHasFixedSize(true);

        // The adapter receives the items field itself, which is why load and loadMore change that
        // list and then notify this adapter.
        Helper.world_recyclerview_adapter = new World_Adapter(v.getContext(), items);

        ((World_Adapter) Helper.world_recyclerview_adapter).setLoadMoreListener(() -> {

            // RecyclerView does not allow inserting items while it is computing a layout or
            // scrolling, so posting moves loadMore, which inserts a loading row, to a later turn
            // of the message queue.
            Helper.world_recyclerview.post(() -> {
                // With 20 real items loaded, index is 19 and loadMore asks for offset 20, the
                // number of items already held.
                int index = items.size() - 1;
                loadMore(v.getContext(), index);
            });
        });
        Helper.world_recyclerview.setAdapter(Helper.world_recyclerview_adapter);


        // Suggestions get a new adapter on each response; only a null body is treated as an error.
        ServiceGenerator.createService(ItemAPI.class).getSuggestionItems(Setting.getDeviceToken_str(v.getContext())).enqueue(new Callback<List<Item>>() {
            @Override
            public void onResponse(Call<List<Item>> call, Response<List<Item>> response) {
                if (response.body() != null) {
                    List<Item> list = response.body();
                    Helper.world_suggestion_recyclerview_adapter = new World_Suggestion_Adapter(v.getContext(), list);
                    Helper.world_suggestion_recyclerview.setAdapter(Helper.world_suggestion_recyclerview_adapter);
                } else {
                    MainActivity.log("Error while parse get suggestion list");
                }
            }

            @Override
            public void onFailure(Call<List<Item>> call, Throwable t) {
                MainActivity.log("Error while get suggestion list");
            }
        });

        // Both search adapters wrap the field lists, so the search callbacks can refill those
        // lists and then notify.
        Helper.world_search_people_auto_tv_adapter = new Search_Adapter(v.getContext(), search_items_users);
        Helper.world_search_items_auto_tv_adapter = new Search_Adapter2(v.getContext(), search_items_items);

        // The field starts with the people adapter; a tag search later swaps in the items adapter.
        Helper.world_search_people_auto_tv.setAdapter(Helper.world_search_people_auto_tv_adapter);
        Helper.world_search_people_auto_tv_adapter.setNotifyOnChange(true);

        Helper.world_search_items_auto_tv_adapter.setNotifyOnChange(true);

        Helper.world_search_people_auto_tv.addTextChangedListener(this);

        // Hide the header and suggestions while the soft keyboard is open
        KeyboardVisibilityEvent.setEventListener(
                getActivity(), isOpen -> {
                    // The header and suggestion row give the search field and its dropdown room
                    // while typing, and come back when the keyboard closes.
                    if (isOpen) {
                        Helper.mainactivity_tabName.setVisibility(View.GONE);
                        Helper.mainactivity_tabName_description.setVisibility(View.GONE);
                        Helper.mainactivity_setting_icon.setVisibility(View.GONE);
                        Helper.world_suggestion_recyclerview.setVisibility(View.GONE);
                        Helper.world_suggestion_textview.setVisibility(View.GONE);
                    } else {
                        Helper.mainactivity_tabName.setVisibility(View.VISIBLE);
                        Helper.mainactivity_tabName_description.setVisibility(View.VISIBLE);
                        Helper.mainactivity_setting_icon.setVisibility(View.VISIBLE);
                        Helper.world_suggestion_recyclerview.setVisibility(View.VISIBLE);
                        Helper.world_suggestion_textview.setVisibility(View.VISIBLE);
                    }
                }
        );

        Helper.world_search_people_auto_tv.setAdapter(Helper.world_search_people_auto_tv_adapter);
        Helper.world_search_people_auto_tv.setAdapter(Helper.world_search_people_auto_tv_adapter);

    }

    /**
     * The loading row is added before the request and removed on every outcome, so the list never
     * keeps more than that one extra row from a single call.
     */
    private void loadMore(Context c, int offset) {

        // Placeholder item shown as a loading row until the next page arrives
        Item item = new Item();
        item.setLoadItem(true);
        items.add(item);
        // After the add, size minus one is the placeholder's position, for example 20 when 20 real
        // items came before it.
        Helper.world_recyclerview_adapter.notifyItemInserted(items.size() - 1);

        // The page offset is offset plus one, so the index 19 passed in becomes "20".
        ServiceGenerator.createService(ItemAPI.class).getItems(Setting.getDeviceToken_str(c), "" + (offset + 1)).enqueue(new Callback<List<Item>>() {
            @Override
            public void onResponse(Call<List<Item>> call, Response<List<Item>> response) {
                if (response.isSuccessful() && response.body() != null) {

                    // This drops the last element, which must be the loading row appended by
                    // loadMore. Other outcomes drop it too, below.
                    items.remove(items.size() - 1);

                    // Only non-empty pages are appended and hide the no-events text.
                    List<Item> responseList = response.body();

                    if (!responseList.isEmpty()) {
                        items.addAll(responseList);
                        Helper.world_no_events_tv.setVisibility(View.GONE);
                    } else {
                        ((World_Adapter) Helper.world_recyclerview_adapter).setMoreDataAvailable(false);
                        Helper.world_no_events_tv.setVisibility(View.VISIBLE);
                    }
                    ((World_Adapter) Helper.world_recyclerview_adapter).notifyDataChanged();

                } else {
                    // After the remove, size equals the placeholder's old position, for example 21
                    // items become 20 and position 20 is reported removed.
                    items.remove(items.size() - 1);
                    Helper.world_recyclerview_adapter.notifyItemRemoved(items.size());
                    MainActivity.log(" Load More Response Error " + String.valueOf(response.code()));
                }
            }

            @Override
            public void onFailure(Call<List<Item>> call, Throwable t) {
                // A network failure also drops the loading row, so a later load-more starts from
                // the real item count.
                items.remove(items.size() - 1);
                Helper.world_recyclerview_adapter.notifyItemRemoved(items.size());
                MainActivity.log(" Load More Response Error " + t.getMessage());
            }
        });

    }

    private void manageListeners(View v) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {

        // Empty text sends no request, so the last results stay in the lists; each non-empty edit
        // enqueues its own request, and responses are applied as they arrive.
        String name = s.toString();
        if (!name.isEmpty()) {

            // A leading '#' searches items by tag, otherwise people are searched
            if (("" + name.charAt(0)).equals("#")) {
                Log.d("IWES", "SEARCHING ITEMS");
                // The '#' is stripped before sending, so "#cat" sends "cat".
                RequestBody name_request = RequestBody.create(MediaType.parse("text/plain"), name.substring(1));

                ServiceGenerator.createService(UserAPI.class).getItemsContainsTag(Setting.getDeviceToken(context), name_request).enqueue(new Callback<List<Item>>() {
                    @Override
                    public void onResponse(Call<List<Item>> call, Response<List<Item>> response) {

                        if (response.body() != null) {

                            List<Item> list = response.body();
                            search_items_items.clear();
                            search_items_items.addAll(list);
                            Log.d("DDDFD", "" + list.size());
                            // The field's adapter is swapped to the item results each time, since
                            // a people search may have installed a people adapter since.
                            Helper.world_search_people_auto_tv.setAdapter(Helper.world_search_items_auto_tv_adapter);
                            Helper.world_search_items_auto_tv_adapter.notifyDataSetChanged();
                        } else {
                            MainActivity.log("Error while parse get items for search");
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Item>> call, Throwable t) {
                        MainActivity.log("Error while get items for search");
                    }
                });

            } else {

                RequestBody name_request = RequestBody.create(MediaType.parse("text/plain"), name);
                ServiceGenerator.createService(UserAPI.class).getPeopleContainsID(Setting.getDeviceToken(context), name_request).enqueue(new Callback<List<User>>() {
                    @Override
                    public void onResponse(Call<List<User>> call, Response<List<User>> response) {

                        if (response.body() != null) {

                            Log.d("ISSDSD", "" + response.body().size());
                            List<User> list = response.body();

                            search_items_users.clear();
                            search_items_users.addAll(list);
                            // A new people adapter is built on each response, which also replaces
                            // an items adapter left by an earlier tag search.
                            Helper.world_search_people_auto_tv_adapter = new Search_Adapter(context, search_items_users);
                            Helper.world_search_people_auto_tv.setAdapter(Helper.world_search_people_auto_tv_adapter);
                            Helper.world_search_people_auto_tv_adapter.notifyDataSetChanged();
                        } else {
                            MainActivity.log("Error while parse get people for search");
                        }
                    }

                    @Override
                    public void onFailure(Call<List<User>> call, Throwable t) {
                        MainActivity.log("Error while get people for search");
                    }
                });

            }
        }
    }
}
