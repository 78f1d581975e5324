/*
 * Shows a list of users whose identifiers arrive as a JSON string array in the "PEOPLE" argument.
 * initialize parses that array, attaches an adapter backed by the instance's list, and posts one
 * form request made of the device token plus one key per person. When the reply arrives, the list
 * the adapter already holds is refilled in place and the adapter is notified. The "HOST_FRAGMENT"
 * argument is only handed on to the adapter.
 */
package com.gallerex.touch.Fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.gallerex.touch.Adapter.Show_People_Adapter;
import com.gallerex.touch.Entity.User;
import com.gallerex.touch.Interfaces.UserAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.Setting;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShowPeopleListFragment extends Fragment {


    /**
     * A container id read from "HOST_FRAGMENT" and given to Show_People_Adapter; it is static, so
     * it is shared by all instances.
     */
    private static @IdRes
    int card_clicked_fragment_host;
    private List<User> list;
    /**
     * Static, so the last instance to run initialize decides its contents.
     */
    private static List<String> people;

    public ShowPeopleListFragment() {
        // Created once per instance and shared by reference with the adapter, so filling it later
        // changes what the adapter shows.
        list = new LinkedList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_show_people_list, container, false);
        findViews(view);
        initialize(view);
        manageListeners(view);
        return view;
    }

    private void findViews(View view) {
        Helper.showPeopleRecyclerView = view.findViewById(R.id.show_people_recycler_view);
    }

    private void initialize(View view) {
        card_clicked_fragment_host = getArguments().getInt("HOST_FRAGMENT");
        String peopleJson = getArguments().getString("PEOPLE");
        // Parses the argument as a JSON array of strings, e.g. ["ann","bo"] gives a two-element
        // list.
        people = new GsonBuilder().disableHtmlEscaping().create().fromJson(peopleJson, new TypeToken<List<String>>(){}.getType());
        MainActivity.log("SDFGH");
        Helper.showPeopleRecyclerView_layoutmanager = new LinearLayoutManager(view.getContext());
        Helper.showPeopleRecyclerView.setHasFixedSize(true);
        Helper.showPeopleRecyclerView.setLayoutManager(Helper.showPeopleRecyclerView_layoutmanager);
        // The adapter gets the empty list now; rows appear only after the network reply fills it.
        Helper.showPeopleRecyclerView_adapter = new Show_People_Adapter(view.getContext(), list,card_clicked_fragment_host);
        Helper.showPeopleRecyclerView.setAdapter(Helper.showPeopleRecyclerView_adapter);
        Map<String, String> data = new HashMap<>();
        // The token goes in under "Token" beside the person keys, all in one map, so a person
        // repeated in the JSON collapses into one key.
        data.put("Token", Setting.getDeviceToken_str(view.getContext()));
        MainActivity.log("SDFGH2 " + " " + people.size());
        // each requested person is sent as its own form key
        for(String person : people) data.put(person, "1");
        ServiceGenerator.createService(UserAPI.class).getPeople(data).enqueue(new Callback<List<User>>() {
            @Override
            public void onResponse(@NonNull Call<List<User>> call, @NonNull Response<List<User>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The list is refilled, so a view made again on this instance shows each person once.
                    list.clear();
                    list.addAll(response.body());
                    // The adapter already holds this list object, so notifying it is enough to
                    // redraw with the new users.
                    Helper.showPeopleRecyclerView_adapter.notifyDataSetChanged();
                }
                else MainActivity.log("Error while parse get people list");
            }

            @Override
            public void onFailure(@NonNull Call<List<User>> call, Throwable t) {
                MainActivity.log("Error while parse get people list");
            }
        });
    }

    private void manageListeners(View view) {

    }
}
