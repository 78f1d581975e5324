/*
 * Builds the report screen: on view creation it stores its widgets in shared static fields of
 * Helper, sets the main activity's tab title, and fires two independent asynchronous requests,
 * each carrying the device token and the saved username. The count response fills the tab
 * description with figures chosen by which bottom bar item is current. The report response
 * replaces the contents of the list the adapter was given, then switches between the list and the
 * empty-state text. findViews must run before initialize, because initialize reads the Helper
 * fields it sets.
 */
package com.gallerex.touch.Fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallerex.touch.Adapter.Report_Adapter;
import com.gallerex.touch.Entity.CountStatistic;
import com.gallerex.touch.Entity.Report;
import com.gallerex.touch.Interfaces.ReportAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.Setting;

import java.util.LinkedList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationFragment extends Fragment {

    /**
     * Handed to Report_Adapter by reference, so the report callback fills it in place and then
     * notifies the adapter; reassigning the field would leave the adapter showing the old list.
     */
    private List<Report> list = new LinkedList<>();

    public NotificationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report, container, false);
        findViews(view);
        initialize(view);
        manageListeners(view);
        return view;
    }

    private void findViews(View view) {
        // Kept in static Helper fields so the asynchronous callbacks below reach these widgets
        // through Helper; each new view overwrites them.
        Helper.report_recyclerview = view.findViewById(R.id.report_recyclerview);
        Helper.report_no_event_tv = view.findViewById(R.id.report_no_event_tv);

    }

    private void initialize(View view) {
        Helper.mainactivity_tabName.setText(getString(R.string.Notification));
        // Hidden until the count response arrives, so it stays hidden if the request fails or the
        // current bottom bar item is 2.
        Helper.mainactivity_tabName_description.setVisibility(View.GONE);
        // Falls back to "test" when no username has been saved in user_information_table.
        RequestBody username = RequestBody.create(MediaType.parse("text/plain"), Setting.loadSetting(view.getContext(), "user_information_table", "username", "test"));
        ServiceGenerator.createService(ReportAPI.class)
                .getAllCountsFromEveryTable(Setting.getDeviceToken(view.getContext()), username)
                .enqueue(new Callback<CountStatistic>() {
                    @Override
                    public void onResponse(Call<CountStatistic> call, Response<CountStatistic> response) {
                        // An error status or an empty body is only logged, and the tab description
                        // stays hidden.
                        if (response.isSuccessful() && response.body() != null) {
                            CountStatistic countStatistic = response.body();
                            int world_count = countStatistic.getWorld_count();
                            int home_count = countStatistic.getHome_count();
                            int profiles_count = countStatistic.getUsers_count();
                            countStatistic.getFollowers_count();
                            countStatistic.getFollowings_count();
                            int report_count = countStatistic.getUser_reports_count();
                            // The figure shown follows the bottom bar's current item, not this
                            // fragment: item 0 shows the home count, item 1 shows people then
                            // world items, item 3 shows the report count, and item 2 or any other
                            // value changes nothing. Visibility is set before the isAdded check,
                            // while getString is only called once the fragment is attached, since
                            // it needs the host activity's resources.
                            switch (Helper.mainactivity_bottombar.getCurrentItem()) {
                                case 0:
                                    Helper.mainactivity_tabName_description.setVisibility(View.VISIBLE);
                                    if (isAdded())
                                        Helper.mainactivity_tabName_description.setText(Setting.getRoundedUnitedNumber(home_count) + " " + getString(R.string.items));
                                    break;
                                case 1:
                                    Helper.mainactivity_tabName_description.setVisibility(View.VISIBLE);
                                    if (isAdded())
                                        Helper.mainactivity_tabName_description.setText(Setting.getRoundedUnitedNumber(profiles_count) + " " + getString(R.string.people) + ", " + Setting.getRoundedUnitedNumber(world_count) + " " + getString(R.string.items));
                                    break;
                                case 2:
                                    break;
                                case 3:
                                    Helper.mainactivity_tabName_description.setVisibility(View.VISIBLE);
                                    if (isAdded())
                                        Helper.mainactivity_tabName_description.setText(Setting.getRoundedUnitedNumber(report_count) + " " + getString(R.string.Reports));
                                    break;
                            }
                        } else
                            MainActivity.log("Error while parse get counts !");
                    }

                    @Override
                    public void onFailure(Call<CountStatistic> call, Throwable t) {
                        MainActivity.log("Error while get counts !");
                    }
                });


        // Starts in the empty state, which a failed, error or empty report response leaves
        // unchanged.
        Helper.report_recyclerview.setVisibility(View.GONE);
        Helper.report_no_event_tv.setVisibility(View.VISIBLE);
        Helper.report_recyclerview_layoutmanager = new LinearLayoutManager(view.getContext());
        Helper.report_recyclerview.setHasFixedSize(true);
        Helper.report_recyclerview.setLayoutManager(Helper.report_recyclerview_layoutmanager);

        RequestBody reportsUsername = RequestBody.create(MediaType.parse("text/plain"), Setting.loadSetting(view.getContext(), "user_information_table", "username", "test"));

        Call<List<Report>> list_call = ServiceGenerator.createService(ReportAPI.class)
                .get(Setting.getDeviceToken(view.getContext()), reportsUsername);

        // The adapter is attached before the request returns, showing the still-empty list until
        // notifyDataSetChanged runs in the callback.
        Helper.report_recyclerview_adapter = new Report_Adapter(view.getContext(), list);
        Helper.report_recyclerview.setAdapter(Helper.report_recyclerview_adapter);
        list_call.enqueue(new Callback<List<Report>>() {
            @Override
            public void onResponse(Call<List<Report>> call, Response<List<Report>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Clearing first makes a response replace the rows rather than append to any
                    // already held.
                    list.clear();
                    list.addAll(response.body());
                    Helper.report_recyclerview_adapter.notifyDataSetChanged();
                    // A successful but empty body shows the no-event text instead of the list.
                    if (!list.isEmpty()) {
                        Helper.report_recyclerview.setVisibility(View.VISIBLE);
                        Helper.report_no_event_tv.setVisibility(View.GONE);
                    } else {
                        Helper.report_recyclerview.setVisibility(View.GONE);
                        Helper.report_no_event_tv.setVisibility(View.VISIBLE);
                    }
                } else MainActivity.log("Error while parse get reports");
            }

            @Override
            public void onFailure(Call<List<Report>> call, Throwable t) {
                MainActivity.log("Error while get reports");
            }
        });

    }

    /**
     * Has no body; onCreateView still calls it after initialize.
     */
    private void manageListeners(View view) {

    }

}
