/*
 * Shows the user's home item feed in a RecyclerView and fills in the main activity's tab title and
 * count line. onCreateView binds the list view and then calls initialize, which sets the header,
 * requests per-table counts, and wires a Home_Adapter over the shared items list. Only after that
 * does load fetch the first page from offset 0. Further pages come from the adapter's load-more
 * callback, which calls loadMore with the last item's position. View references are static fields
 * brought in by the Helper static import, not members of this class.
 */
package com.gallerex.touch.Fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallerex.touch.Adapter.Home_Adapter;
import com.gallerex.touch.Entity.CountStatistic;
import com.gallerex.touch.Entity.Item;
import com.gallerex.touch.Interfaces.ItemAPI;
import com.gallerex.touch.Interfaces.ReportAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Setting;

import java.util.LinkedList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.gallerex.touch.Technical.Helper.*;

public class HomeFragment extends Fragment {

    /**
     * Shared by reference with Home_Adapter: load and loadMore append to it, and loadMore briefly
     * keeps a loading placeholder at its tail, so the adapter is notified after each change.
     */
    private LinkedList<Item> items = new LinkedList<>();

    @SuppressLint("WrongViewCast")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // Order matters: initialize uses home_recyclerview, which findViews assigns, and load's
        // callback notifies the adapter that initialize creates.
        findViews(view);
        initialize(view);
        manageListeners(view);

        load(view.getContext(), 0);

        return view;
    }

    /**
     * Fetches one page of home items for the saved username starting at currentOffset. A non-empty
     * body shows the list and appends to items. An empty body hides the list, for example when a
     * new user has no items yet. This path checks only that a body was parsed, not isSuccessful; a
     * null body logs the HTTP status code.
     */
    private void load(Context context, int currentOffset) {

        RequestBody Username = RequestBody.create(MediaType.parse("text/plain"), Setting.loadSetting(context, "user_information_table", "username", "test"));
        RequestBody Offset = RequestBody.create(MediaType.parse("text/plain"), "" + currentOffset);

        ServiceGenerator.createService(ItemAPI.class).getItemsOfHome(Setting.getDeviceToken(context), Username, Offset).enqueue(new Callback<List<Item>>() {
            @Override
            public void onResponse(Call<List<Item>> call, Response<List<Item>> response) {

                if (response.body() != null) {

                    if (!response.body().isEmpty()) {
                        home_recyclerview.setVisibility(View.VISIBLE);
                        items.addAll(response.body());
                    } else {
                        home_recyclerview.setVisibility(View.GONE);
                    }
                    Log.d("ERTY", "" + items.size());
                    ((Home_Adapter) home_recyclerview_adapter).notifyDataChanged();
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

    private void findViews(View view) {

        home_recyclerview = view.findViewById(R.id.home_recyclerview);
    }


    /**
     * Sets the tab header, asks the server for per-table counts, and builds the list with its
     * adapter and load-more hook. The count line is hidden here and shown again only when the
     * counts arrive.
     */
    private void initialize(View view) {

        mainactivity_touch_group_icon.setVisibility(View.VISIBLE);
        mainactivity_tabName.setText(getString(R.string.Home));
        mainactivity_tabName_description.setVisibility(View.GONE);

        RequestBody Username = RequestBody.create(MediaType.parse("text/plain"), Setting.loadSetting(view.getContext(), "user_information_table", "username", "test"));
        ServiceGenerator.createService(ReportAPI.class).getAllCountsFromEveryTable(Setting.getDeviceToken(view.getContext()), Username).enqueue(new Callback<CountStatistic>() {
            @Override
            public void onResponse(Call<CountStatistic> call, Response<CountStatistic> response) {

                if (response.isSuccessful() && response.body() != null) {

                    CountStatistic countStatistic = response.body();
                    int world_count = countStatistic.getWorld_count();
                    int home_count = countStatistic.getHome_count();
                    int users_count = countStatistic.getUsers_count();
                    int followers_count = countStatistic.getFollowers_count();
                    int followings_count = countStatistic.getFollowings_count();
                    int user_reports_count = countStatistic.getUser_reports_count();
                    // The line shown depends on which bottom-bar tab is current when the response
                    // arrives: tab 0 shows the home item count, tab 1 shows people and world item
                    // counts, and tab 3 shows the report count. Tab 2 or any other index leaves
                    // the line unchanged.
                    switch (mainactivity_bottombar.getCurrentItem()) {

                        case 0:
                            //home
                            mainactivity_tabName_description.setVisibility(View.VISIBLE);
                            // getString needs the fragment attached to its activity, and the reply
                            // may arrive after it was detached, so the text is set only while
                            // isAdded is true.
                            if (isAdded())
                                mainactivity_tabName_description.setText(Setting.getRoundedUnitedNumber(home_count) + " " + getString(R.string.items));
                            break;
                        case 1:
                            //World
                            mainactivity_tabName_description.setVisibility(View.VISIBLE);
                            if (isAdded())
                                mainactivity_tabName_description.setText(Setting.getRoundedUnitedNumber(users_count) + " " + getString(R.string.people) + ", " + Setting.getRoundedUnitedNumber(world_count) + " " + getString(R.string.items));
                            break;
                        case 2:
                            break;
                        case 3:
                            //Report
                            mainactivity_tabName_description.setVisibility(View.VISIBLE);
                            if (isAdded())
                                mainactivity_tabName_description.setText(Setting.getRoundedUnitedNumber(user_reports_count) + " " + getString(R.string.Reports));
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

        home_recyclerview_layout_manager = new LinearLayoutManager(view.getContext());
        home_recyclerview.setLayoutManager(home_recyclerview_layout_manager);
        // Tells the RecyclerView that adapter changes do not alter its own size, so inserts and
        // removals skip a re-measure.
        home_recyclerview.setHasFixedSize(true);

        home_recyclerview_adapter = new Home_Adapter(view.getContext(), items);
        ((Home_Adapter) home_recyclerview_adapter).setLoadMoreListener(new Home_Adapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Posting runs loadMore after the RecyclerView's current pass, so the placeholder
                // insert is not notified from inside the adapter's own callback.
                home_recyclerview.post(() -> {
                    // Read before loadMore appends its placeholder: with 20 items the index is 19,
                    // and the request offset becomes 20.
                    int index = items.size() - 1;
                    Log.d("DSFSDFCXV", "I'm at the end, i wantserver-load from " + index);
                    loadMore(view.getContext(), index);
                });
            }
        });


        home_recyclerview.setAdapter(home_recyclerview_adapter);


        ((Home_Adapter) home_recyclerview_adapter).notifyDataChanged();

    }

    /**
     * Appends a placeholder Item flagged with setLoadItem(true), then requests the page starting
     * at index + 1. Each callback path first removes the last element, taken to be that
     * placeholder. An empty page tells the adapter no more data is available. On failure only the
     * removal is notified, at the old placeholder position, which equals the new size.
     */
    private void loadMore(Context context, int index) {

        Log.d("FGHFBVBVNVBN", index + "");
        Item nullObject = new Item();
        nullObject.setLoadItem(true);
        items.add(nullObject);
        home_recyclerview_adapter.notifyItemInserted(items.size() - 1);


        RequestBody Username = RequestBody.create(MediaType.parse("text/plain"), Setting.loadSetting(context, "user_information_table", "username", "test"));
        RequestBody Offset = RequestBody.create(MediaType.parse("text/plain"), "" + (index + 1));

        ServiceGenerator.createService(ItemAPI.class).getItemsOfHome(Setting.getDeviceToken(context), Username, Offset).enqueue(new Callback<List<Item>>() {
            @Override
            public void onResponse(Call<List<Item>> call, Response<List<Item>> response) {

                if (response.isSuccessful() && response.body() != null) {

                    // Removing the placeholder before addAll keeps it from ending up mid-list: 20
                    // items plus the placeholder drop back to 20, then the new page follows.
                    items.remove(items.size() - 1);

                    List<Item> loadedItems = response.body();
                    if (!loadedItems.isEmpty())
                        items.addAll(loadedItems);
                    else
                        ((Home_Adapter) home_recyclerview_adapter).setMoreDataAvailable(false);

                } else {
                    items.remove(items.size() - 1);
                    MainActivity.log(" Load More Response Error " + String.valueOf(response.code()));
                }
                ((Home_Adapter) home_recyclerview_adapter).notifyDataChanged();
            }

            @Override
            public void onFailure(Call<List<Item>> call, Throwable t) {
                items.remove(items.size() - 1);
                home_recyclerview_adapter.notifyItemRemoved(items.size());
                MainActivity.log(" Load More Response Error " + t.getMessage());
            }
        });

    }

    private void manageListeners(View view) {

    }

}
