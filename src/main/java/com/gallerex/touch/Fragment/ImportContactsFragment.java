/*
 * Asks for the contacts permission, gathers the phone numbers stored on the device, and asks the
 * server which users own them, showing those users in a list. initialize attaches an
 * ImportContactListAdapter over the list field and runs the Dexter permission check. The grant
 * callback reads numbers with getContactList and sends the lookup. The reply replaces the list
 * contents in place, so the adapter keeps seeing the same object. The continue button opens
 * MainActivity whether or not the lookup has finished.
 */
package com.gallerex.touch.Fragment;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.gallerex.touch.Adapter.ImportContactListAdapter;
import com.gallerex.touch.Entity.User;
import com.gallerex.touch.Interfaces.UserAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Setting;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.gallerex.touch.Technical.Helper.*;

public class ImportContactsFragment extends Fragment {

    /**
     * Shared by reference with the adapter; it is only cleared and refilled, never reassigned, so
     * the adapter's view of it stays current.
     */
    List<User> list = new LinkedList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_import_contacts, container, false);

        findViews(view);
        initialize(view);
        manageListeners(view);

        return view;
    }

    private void findViews(View view) {

        importContact_recycleriew = view.findViewById(R.id.import_contact_recyclerview);
        importContact_continueTV = view.findViewById(R.id.import_contact_continue_tv);
        importContact_readContact_linearlayout_progressbar = view.findViewById(R.id.import_contact_readcontact_linearlayout_progressbar);
    }


    private void initialize(View view) {


        importContact_recycleriew_layoutmanager = new LinearLayoutManager(view.getContext());
        importContact_recycleriew.setLayoutManager(importContact_recycleriew_layoutmanager);
        importContact_recycleriew.setHasFixedSize(true);

        importContact_recycleriew_adapter = new ImportContactListAdapter(view.getContext(), list);
        importContact_recycleriew.setAdapter(importContact_recycleriew_adapter);

        Dexter.withActivity(getActivity()).withPermission(android.Manifest.permission.READ_CONTACTS).withListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                // The progress row is swapped for the list before the lookup starts, so the list
                // stays empty until the reply arrives.
                importContact_readContact_linearlayout_progressbar.setVisibility(View.GONE);
                importContact_recycleriew.setVisibility(View.VISIBLE);

                List<String> phoneNumbers = getContactList(view.getContext());
                // Request parameters travel as one map: a "Token" entry holding the device token,
                // plus one key per phone number with the value "1". A number shared by two
                // contacts collapses into a single key and is sent once.
                Map<String, String> map = new HashMap<>();
                map.put("Token", Setting.getDeviceToken_str(view.getContext()));
                for (String phoneNumber : phoneNumbers)
                    map.put(phoneNumber, "1");
                ServiceGenerator.createService(UserAPI.class).getUsersOfPhones(map).enqueue(new Callback<List<User>>() {
                    @Override
                    public void onResponse(Call<List<User>> call, Response<List<User>> response) {

                        if (response.body() != null) {
                            Log.d("FFGGHH", "FFFF");
                            list.clear();
                            list.addAll(response.body());
                            importContact_recycleriew_adapter.notifyDataSetChanged();
                        } else {
                            MainActivity.log("Error while parse get users of phone");
                        }
                    }

                    @Override
                    public void onFailure(Call<List<User>> call, Throwable t) {
                        MainActivity.log("Error while get users of phone");
                    }
                });
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                MainActivity.toast(view.getContext(), view.getContext().getString(R.string.error));
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                // Continuing lets the system permission dialog appear instead of stopping at the
                // rationale step.
                token.continuePermissionRequest();
            }
        }).check();

    }

    /**
     * Returns one entry per phone row, in cursor order, for every contact that has a phone number.
     * For each contact flagged by HAS_PHONE_NUMBER it runs a second query on the phone table,
     * filtered by that contact's _ID. If the contacts query yields null or no rows, the result is
     * an empty list. This local list is separate from the field of the same name.
     */
    private List<String> getContactList(Context context) {
        List<String> list = new LinkedList<>();
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        // The count check treats a null cursor as zero rows and skips the loop; the null check
        // below still closes a non-null cursor that had no rows.
        if ((cur != null ? cur.getCount() : 0) > 0) {
            while (cur != null && cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                if (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    while (pCur.moveToNext()) {
                        String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        list.add(phoneNo);
                    }
                    pCur.close();
                }
            }
        }
        if (cur != null) {
            cur.close();
        }

        return list;
    }

    private void manageListeners(View view) {

        importContact_continueTV.setOnClickListener(v -> {

            startActivity(new Intent(view.getContext(), MainActivity.class));

        });

    }
}
