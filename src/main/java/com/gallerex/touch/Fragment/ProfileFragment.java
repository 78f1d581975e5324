/*
 * Shows one user's profile, fetched from the server by the username passed in the "ID" argument.
 * The same screen serves two viewers: the owner, who can change the profile and header pictures,
 * and a visitor, who can follow, unfollow, send a follow request or cancel one. onCreateView binds
 * the views into static Helper fields, initialize fetches the profile and fills those views from
 * Retrofit callbacks, and manageListeners wires the name and follow button. The viewer's identity
 * is the "username" saved in the "user_information_table" settings, with "test" when none is
 * saved. Follow state lives on the server in three lists per user: followers, followings and
 * followings_queue; each change fetches a fresh copy, edits it locally and sends the whole list
 * back as JSON.
 */
package com.gallerex.touch.Fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.GsonBuilder;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.gallerex.touch.Adapter.Show_Profile_Information_Adapter;
import com.gallerex.touch.Entity.Item;
import com.gallerex.touch.Entity.User;
import com.gallerex.touch.Interfaces.ItemAPI;
import com.gallerex.touch.Interfaces.PublicAPI;
import com.gallerex.touch.Interfaces.UserAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.R;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Enums;
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.Setting;
import com.squareup.picasso.Picasso;

import in.mayanknagwanshi.imagepicker.imagePicker.ImagePicker;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileFragment extends Fragment {
    /**
     * File path of the most recently picked image. onActivityResult sets it from the picker result
     * and sets it back to null once the upload parts are built. Being static, it is shared by
     * every instance of this fragment.
     */
    private static String image_path = "";
    /**
     * One picker shared by all instances. start() launches it with this fragment, and
     * getImageFilePath reads its result back in onActivityResult.
     */
    private static final ImagePicker imagePicker = new ImagePicker();

    /**
     * Tells onActivityResult which image the next pick replaces: 0 for the profile picture, 1 for
     * the header. Each click listener sets it just before the picker starts, and onActivityResult
     * reads it when the result arrives.
     */
    private int SELECTED_TO_CHANGE_PIC = 0;
    /**
     * Last profile fetched by initialize. The followers and followings click listeners read it
     * later to serialise the lists, so it must be assigned before those listeners can fire. It is
     * static, so a newer fetch in another instance replaces it.
     */
    private static User user;
    /**
     * Username of the profile being shown. initialize reads it from the arguments;
     * checkFollowingDialog, manageListeners and the copy action read it afterwards.
     */
    private static String id;

    /**
     * Inflates the layout, binds the views, starts the profile fetch and then attaches listeners.
     * Because initialize assigns id before the null check below, the check reflects this
     * fragment's own argument. When the "ID" argument is missing, only the error toast appears and
     * no listeners are attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_show__othe__profile_, container, false);

        // Must run before initialize, because the network callbacks write into these Helper view
        // fields.
        findViews(rootView);
        initialize(rootView);

        if (id == null) {
            MainActivity.toast(rootView.getContext(), getString(R.string.error));
        } else {
            manageListeners(rootView);
        }

        return rootView;
    }

    /**
     * Stores each view of this layout in a static Helper field so that callbacks and other classes
     * can reach them. The fields keep pointing at this view tree until another inflate overwrites
     * them.
     */
    private void findViews(final View rootView) {
        Helper.show_other_profile_follow_btn = rootView.findViewById(R.id.show_other_profile_follow_btn);
        Helper.show_other_profile_hidden_contents = rootView.findViewById(R.id.show_other_profile_hidden_contents);
        Helper.show_other_profile_biography = rootView.findViewById(R.id.show_other_profile_biography);
        Helper.show_other_profile_followers = rootView.findViewById(R.id.show_other_profile_followers);
        Helper.show_other_profile_followings = rootView.findViewById(R.id.show_other_profile_followings);
        Helper.show_other_profile_name = rootView.findViewById(R.id.show_other_profile_name);
        Helper.show_other_profile_profile_image = rootView.findViewById(R.id.show_other_profile_image);
        Helper.show_other_profile_recyclerview = rootView.findViewById(R.id.show_other_profile_recyclerview);
        // This image view acts as the profile header: it receives the header picture or the month
        // background, and for the owner its click starts the header-picture picker.
        Helper.show_other_profile_back_iv = rootView.findViewById(R.id.show_other_profile_back_iv);
    }

    /**
     * Sets the tab title, reads the username argument and fetches that profile. Everything else on
     * the screen is filled in asynchronously from the response. The steps are: header image,
     * null-safe lists, text fields, profile picture, follow button state, the pending-request
     * dialog and finally the content visible to followers.
     */
    private void initialize(final View rootView) {
        Helper.mainactivity_tabName.setText(getString(R.string.Profile));
        Helper.mainactivity_tabName_description.setVisibility(View.GONE);

        // The caller must put the profile's username under the "ID" key.
        id = getArguments().getString("ID");

        // UserAPI.get takes the device token and the username as a plain-text body. With a null id
        // the string concatenation sends the text "null".
        Call<User> call = ServiceGenerator.createService(UserAPI.class).get(Setting.getDeviceToken(rootView.getContext()), RequestBody.create(MediaType.parse("text/plain"), "" + id));
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                // Both a success status and a non-null body are required; otherwise the failure is
                // only logged and the views keep their layout defaults.
                if (response.isSuccessful() && response.body() != null) {
                    user = response.body();

                    // A user with a stored header file name gets that image, resized to 250 by
                    // 250. A user without one gets a background whose URL the server picks from
                    // the current month.
                    if (user.getHeaderPicture() != null && !user.getHeaderPicture().isEmpty()) {
                        Log.d("DDFF", ": " + "http://media.example/Touch/User_Header_Images/" + user.getHeaderPicture());
                        // Turns on logging for the shared Picasso singleton. It stays on for every
                        // later load in the process.
                        Picasso.get().setLoggingEnabled(true);
                        Picasso.get().load("http://media.example/Touch/User_Header_Images/" + user.getHeaderPicture())
                                .resize(250, 250)
                                .into(Helper.show_other_profile_back_iv, new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        // On a load error the view keeps its current image and
                                        // gets a green background.
                                        Helper.show_other_profile_back_iv.setBackgroundColor(Color.GREEN);
                                    }
                                });
                    } else {
                        // Calendar.MONTH is zero-based, so January sends 0 and December sends 11.
                        Call<String> settingCall = ServiceGenerator.createService(PublicAPI.class).getShowProfileBackground(Setting.getDeviceToken_str(rootView.getContext()), Calendar.getInstance().get(Calendar.MONTH));
                        settingCall.enqueue(new Callback<String>() {
                            @Override
                            public void onResponse(Call<String> call, Response<String> response) {
                                // The body is the image URL to load. It goes through the same 250
                                // by 250 resize as the stored header.
                                if (response.body() != null) {
                                    Log.d("DDFF", "SETTINGGGG");
                                    Picasso.get().load(response.body())
                                            .resize(250, 250)
                                            .into(Helper.show_other_profile_back_iv, new com.squareup.picasso.Callback() {
                                                @Override
                                                public void onSuccess() {
                                                    if (response.body() == null) {
                                                        MainActivity.log("Error while parse get background");
                                                        Helper.show_other_profile_back_iv.setImageResource(R.drawable.item_back);
                                                    }
                                                }

                                                @Override
                                                public void onError(Exception e) {
                                                    // If the URL cannot be loaded, the bundled item_back
                                                    // drawable is shown instead.
                                                    MainActivity.log("Error while get background");
                                                    Helper.show_other_profile_back_iv.setImageResource(R.drawable.item_back);
                                                }
                                            });
                                } else {
                                    // A null body leaves the header as the layout defines it.
                                    MainActivity.log("Error while parse get background");
                                }
                            }

                            @Override
                            public void onFailure(Call<String> call, Throwable t) {
                                MainActivity.log("Error while get background");
                            }
                        });
                    }

                    // Replaces missing lists with empty ones so that the size() and contains()
                    // calls below, and in the click listeners through the static user, cannot hit
                    // null.
                    if (user.getFollowers() == null) user.setFollowers(new LinkedList<>());
                    if (user.getFollowings() == null) user.setFollowings(new LinkedList<>());
                    if (user.getFollowings_queue() == null) user.setFollowings_queue(new LinkedList<>());

                    Helper.mainactivity_tabName_description.setVisibility(View.VISIBLE);
                    Helper.mainactivity_tabName_description.setText(user.getName());
                    // A null, empty or whitespace-only biography shows " Not Set !".
                    Helper.show_other_profile_biography.setText(user.getBiography() == null || user.getBiography().trim().isEmpty() ? " Not Set !" : user.getBiography());
                    // Counts are list sizes passed through Setting.getRoundedUnitedNumber for
                    // display.
                    Helper.show_other_profile_followers.setText(Setting.getRoundedUnitedNumber(user.getFollowers().size()));
                    Helper.show_other_profile_followings.setText(Setting.getRoundedUnitedNumber(user.getFollowings().size()));
                    // Only the first space-separated word of the name is shown, so "Alpha Beta"
                    // shows "Alpha". A name that starts with a space shows an empty string,
                    // because split yields a leading empty element.
                    if (user.getName() != null)
                        Helper.show_other_profile_name.setText(user.getName().split(" ")[0]);

                    Picasso.get().load("http://media.example/Touch/User_Images/" + user.getPicture()).resize(250, 250).into(Helper.show_other_profile_profile_image);

                    // The viewer's own username, saved locally, or "test" when nothing is saved.
                    // Comparing it with id decides between owner and visitor.
                    final String phone_id = Setting.loadSetting(rootView.getContext(), "user_information_table", "username", "test");
                    if (id.equals(phone_id)) { // it means that the visitor is the owner of profile.
                        Helper.show_other_profile_follow_btn.setVisibility(View.GONE);

                        // The owner changes the profile picture by tapping it. Storage permissions
                        // are requested first, then the picker opens with gallery and camera
                        // enabled and without compression.
                        Helper.show_other_profile_profile_image.setOnClickListener(v ->
                                Dexter.withActivity(getActivity())
                                        .withPermissions(
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        ).withListener(new MultiplePermissionsListener() {
                                    @Override
                                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                                        // Dexter calls onPermissionsChecked whether the
                                        // permissions were granted or denied. The report is not
                                        // inspected, so the flag is set and the picker starts in
                                        // both cases.
                                        SELECTED_TO_CHANGE_PIC = 0;
                                        imagePicker
                                                .withFragment(ProfileFragment.this)
                                                .chooseFromGallery(true)
                                                .chooseFromCamera(true)
                                                .withCompression(false)
                                                .start();
                                    }

                                    @Override
                                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                        // Continues to the system permission dialog without
                                        // showing an explanation first.
                                        token.continuePermissionRequest();
                                    }
                                }).check());

                        // Tapping the header does the same as tapping the profile picture, but
                        // sets the flag to 1 so that onActivityResult uploads a header picture
                        // instead.
                        Helper.show_other_profile_back_iv.setOnClickListener(v ->
                                Dexter.withActivity(getActivity())
                                        .withPermissions(
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        ).withListener(new MultiplePermissionsListener() {
                                    @Override
                                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                                        SELECTED_TO_CHANGE_PIC = 1;
                                        imagePicker
                                                .withFragment(ProfileFragment.this)
                                                .chooseFromGallery(true)
                                                .chooseFromCamera(true)
                                                .withCompression(false)
                                                .start();
                                    }

                                    @Override
                                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                        token.continuePermissionRequest();
                                    }
                                }).check());
                    } else {
                        // For a visitor, the button label reflects the relationship. It shows
                        // "Unfollow" when the viewer is already in this user's followers.
                        // Otherwise the viewer's own profile is fetched to choose between
                        // "Requested" and "Follow".
                        Helper.show_other_profile_follow_btn.setVisibility(View.VISIBLE);

                        if (user.getFollowers().contains(phone_id)) {
                            Helper.show_other_profile_follow_btn.setText("Unfollow");
                        } else {
                            // Fetches the viewer's own profile, because a pending request is
                            // recorded in the requester's followings_queue, not in the target's
                            // lists.
                            Call<User> visitorCall = ServiceGenerator.createService(UserAPI.class).get(Setting.getDeviceToken(rootView.getContext()), RequestBody.create(MediaType.parse("text/plain"), phone_id));
                            visitorCall.enqueue(new Callback<User>() {
                                @Override
                                public void onResponse(Call<User> call, Response<User> response) {
                                    if (response.isSuccessful() && response.body() != null) {
                                        User visitor = response.body();

                                        if (visitor.getFollowings_queue() == null)
                                            visitor.setFollowings_queue(new LinkedList<>());
                                        if (visitor.getFollowers() == null)
                                            visitor.setFollowers(new LinkedList<>());
                                        if (visitor.getFollowings() == null)
                                            visitor.setFollowings(new LinkedList<>());

                                        // "Requested" when this profile's username is already
                                        // queued by the viewer, "Follow" otherwise. If this call
                                        // fails, the button keeps its layout text.
                                        if (visitor.getFollowings_queue().contains(user.getUsername()))
                                            Helper.show_other_profile_follow_btn.setText("Requested");
                                        else
                                            Helper.show_other_profile_follow_btn.setText("Follow");
                                    } else {
                                        MainActivity.log("Error while parse get requesting status for button");
                                    }

                                }

                                @Override
                                public void onFailure(Call<User> call, Throwable t) {
                                    MainActivity.log("Error while get requesting status for button");
                                }
                            });
                        }
                    }

                    // Called for every loaded profile. It returns at once when the viewer owns the
                    // profile, and otherwise shows a dialog only if this user has asked to follow
                    // the viewer.
                    checkFollowingDialog(rootView.getContext(), phone_id, id);

                    // Lists and items are shown only to followers and to the owner. Anyone else
                    // gets the hidden-contents panel, no count listeners and no item request.
                    if (user.getFollowers().contains(phone_id) || (id.equals(phone_id))) {
                        Helper.show_other_profile_hidden_contents.setVisibility(View.GONE);

                        // define follower and following listeners
                        if (!user.getFollowers().isEmpty())
                            Helper.show_other_profile_followers.setOnClickListener(v -> {
                                // Opens the follower list in the main frame. The usernames are
                                // passed as a JSON array under "PEOPLE", and the container id is
                                // passed under "HOST_FRAGMENT".
                                Fragment fragment = new ShowPeopleListFragment();

                                Bundle bundle = new Bundle();
                                MainActivity.log("SDFGH3 ");
                                // Disabling HTML escaping keeps characters such as <, > and =
                                // literal in the JSON instead of turning them into unicode
                                // escapes.
                                bundle.putString("PEOPLE", new GsonBuilder().disableHtmlEscaping().create().toJson(user.getFollowers()));
                                bundle.putInt("HOST_FRAGMENT", R.id.main_Activity_frame);
                                fragment.setArguments(bundle);

                                // The title is changed before the transaction because the list
                                // fragment is not given a title of its own.
                                Helper.mainactivity_tabName.setText("Followers");

                                // replace without addToBackStack, so this profile is not kept on
                                // the fragment back stack.
                                FragmentManager fragmentManager = getFragmentManager();
                                fragmentManager.beginTransaction()
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                        .replace(R.id.main_Activity_frame, fragment)
                                        .commit();
                            });

                        // Same flow as the followers count, but for the followings list and with
                        // the title "Followings".
                        if (!user.getFollowings().isEmpty())
                            Helper.show_other_profile_followings.setOnClickListener(v -> {
                                Fragment fragment = new ShowPeopleListFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("PEOPLE", new GsonBuilder().disableHtmlEscaping().create().toJson(user.getFollowings()));
                                bundle.putInt("HOST_FRAGMENT", R.id.main_Activity_frame);
                                fragment.setArguments(bundle);

                                Helper.mainactivity_tabName.setText("Followings");

                                FragmentManager fragmentManager = getFragmentManager();
                                fragmentManager.beginTransaction()
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                        .replace(R.id.main_Activity_frame, fragment)
                                        .commit();
                            });

                        // getItems receives a query map that holds the profile's username as a key
                        // with the value "1", alongside the device token.
                        Map<String, String> mp = new HashMap<>();
                        mp.put(user.getUsername(), "1");
                        mp.put("Token", Setting.getDeviceToken_str(rootView.getContext()));
                        Call<List<Item>> itemsCall = ServiceGenerator.createService(ItemAPI.class).getItems(mp);

                        itemsCall.enqueue(new Callback<List<Item>>() {
                            @Override
                            public void onResponse(Call<List<Item>> call, Response<List<Item>> response) {
                                if (response.isSuccessful() && response.body() != null) {
                                    List<Item> items = response.body();

                                    items = items == null ? new LinkedList<>() : items;
                                    // The adapter and layout manager are also stored in Helper.
                                    // Items appear in a three-column grid.
                                    Helper.show_other_profile_recyclerview_adapter = new Show_Profile_Information_Adapter(rootView.getContext(), items);
                                    Helper.show_other_profile_recyclerview_layoutmanager = new GridLayoutManager(rootView.getContext(), 3);

                                    // Declares that the RecyclerView's own size does not change
                                    // with its contents, so item changes need no relayout of the
                                    // list itself.
                                    Helper.show_other_profile_recyclerview.setHasFixedSize(true);
                                    Helper.show_other_profile_recyclerview.setLayoutManager(Helper.show_other_profile_recyclerview_layoutmanager);
                                    Helper.show_other_profile_recyclerview.setAdapter(Helper.show_other_profile_recyclerview_adapter);
                                } else {
                                    MainActivity.log("Error while parse get items of profile");
                                }
                            }

                            @Override
                            public void onFailure(Call<List<Item>> call, Throwable t) {
                                MainActivity.log("Error while get items of profile");
                            }
                        });
                    } else {
                        // Shown to visitors who are not followers. The counts stay visible but are
                        // not clickable.
                        Helper.show_other_profile_hidden_contents.setVisibility(View.VISIBLE);
                    }

                } else {
                    MainActivity.log("Error while parse get item of profile");
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                MainActivity.log("Error while get item of profile");
            }
        });
    }

    /**
     * Fetches the shown profile again, separately from initialize. If that user's followings_queue
     * contains the viewer, that user has asked to follow the viewer, and a dialog offers Deny,
     * Later or Accept. phone_id is the viewer and profile_id is the possible requester.
     */
    private void checkFollowingDialog(final Context context, final String phone_id, final String profile_id) {
        // No request can exist from a user to themselves, so the owner never sees the dialog.
        if (phone_id.equals(profile_id)) return;

        Call<User> call = ServiceGenerator.createService(UserAPI.class).get(Setting.getDeviceToken(context), RequestBody.create(MediaType.parse("text/plain"), profile_id));
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // This local copy hides the static user field inside the callback.
                    final User user = response.body();

                    if (user.getFollowings_queue() == null)
                        user.setFollowings_queue(new LinkedList<>());

                    // Without a pending request from this user to the viewer, nothing is shown.
                    if (!user.getFollowings_queue().contains(phone_id))
                        return;

                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Request Alert");
                    builder.setMessage(user.getName() + " wants to follow you. agree ?");
                    // Back and outside taps cannot close the dialog; one of the three buttons must
                    // be used.
                    builder.setCancelable(false);

                    // Deny fetches the requester's latest profile, removes the viewer from their
                    // followings_queue and sends the shortened list back through update.
                    builder.setNegativeButton("Deny", (dialog, which) -> {
                        Call<User> requesterCall = ServiceGenerator.createService(UserAPI.class).get(Setting.getDeviceToken(context), RequestBody.create(MediaType.parse("text/plain"), user.getUsername()));
                        requesterCall.enqueue(new Callback<User>() {
                            @Override
                            public void onResponse(Call<User> call, Response<User> response) {
                                if (response.isSuccessful() && response.body() != null) {
                                    User requester = response.body();

                                    Map<String, String> mp = new HashMap<>();
                                    mp.put("username", requester.getUsername());
                                    // remove(Object) drops only the first matching entry; if the
                                    // viewer is absent, the list is sent back unchanged.
                                    requester.getFollowings_queue().remove(phone_id);
                                    mp.put("followings_queue", new GsonBuilder().disableHtmlEscaping().create().toJson(requester.getFollowings_queue()));
                                    mp.put("Token", Setting.getDeviceToken_str(context));

                                    Call<Integer> queueUpdate = ServiceGenerator.createService(UserAPI.class).update(mp);
                                    queueUpdate.enqueue(new Callback<Integer>() {
                                        @Override
                                        public void onResponse(Call<Integer> call, Response<Integer> response) {
                                            if (response.isSuccessful() && response.body() != null) {
                                                // update answers with an integer. 1 shows an error
                                                // toast, and any other value is accepted silently.
                                                switch (response.body()) {
                                                    case 1:
                                                        MainActivity.toast(context, context.getString(R.string.an_error_occurred));
                                                        break;
                                                }
                                            } else {
                                                MainActivity.log("Fail parse deny");
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<Integer> call, Throwable t) {
                                            MainActivity.toast(context, context.getString(R.string.an_error_occurred));
                                        }
                                    });
                                } else {
                                    MainActivity.log("Error while parse follow operation !");
                                }
                            }

                            @Override
                            public void onFailure(Call<User> call, Throwable t) {
                                MainActivity.log("Error while follow operation !");
                            }
                        });

                    });

                    // Later changes nothing on the server, so the same dialog appears again the
                    // next time this profile is opened.
                    builder.setNeutralButton("Later", (dialog, which) -> dialog.dismiss());

                    // Accept makes a single server call with the viewer's username first and the
                    // requester's second. The server applies the list changes named by
                    // moveFromQueueToMainAndAddToOtherMain.
                    builder.setPositiveButton("Accept", (dialog, which) -> {
                        Call<Integer> acceptCall = ServiceGenerator.createService(UserAPI.class).moveFromQueueToMainAndAddToOtherMain(Setting.getDeviceToken(context), RequestBody.create(MediaType.parse("text/plain"), phone_id), RequestBody.create(MediaType.parse("text/plain"), profile_id));
                        acceptCall.enqueue(new Callback<Integer>() {
                            @Override
                            public void onResponse(Call<Integer> call, Response<Integer> response) {
                                if (response.isSuccessful() && response.body() != null) {
                                    // Dismisses only on a successful response; a failure is just
                                    // logged.
                                    dialog.dismiss();
                                } else {
                                    MainActivity.log("Error while parse follow operation !");
                                }
                            }

                            @Override
                            public void onFailure(Call<Integer> call, Throwable t) {
                                MainActivity.log("Error while follow operation !");
                            }
                        });
                    });


                    // Built and shown from the network callback, using the context passed in from
                    // the fragment's view.
                    android.app.AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    MainActivity.log("Error while parse get user for dialog following");
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                MainActivity.log("Error while get user for dialog following");
            }
        });
    }

    /**
     * Attaches the name tap, which shows the id with a copy action, and, for visitors only, the
     * follow button. This runs synchronously in onCreateView, before any network response arrives.
     */
    private void  manageListeners(final View rootView) {
        Helper.show_other_profile_name.setOnClickListener(v -> {
            // The snackbar shows the shown profile's username; its "copy" action places it on the
            // clipboard.
            Snackbar.make(rootView, "id : " + id, Snackbar.LENGTH_LONG)
                    .setAction("copy", v1 -> {
                        ClipboardManager clipboard = (ClipboardManager) rootView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        // "label" is only the clip's description label; the copied text is id.
                        ClipData clip = ClipData.newPlainText("label", id);
                        clipboard.setPrimaryClip(clip);

                        MainActivity.toast(rootView.getContext(), getString(R.string.copied));
                    })
                    .show();
        });

        // The same stored-username lookup as in initialize, with the same "test" default.
        final String phone_id = Setting.loadSetting(rootView.getContext(), "user_information_table", "username", "test");
        if (phone_id.equals(id)) { // it means that the visitor is the owner of profile.
            // Hidden here as well so the button is gone for the owner even before the profile
            // response arrives.
            Helper.show_other_profile_follow_btn.setVisibility(View.GONE);

        } else { // it means that the visitor is not the owner of the showing profile.

            Helper.show_other_profile_follow_btn.setVisibility(View.VISIBLE);
            // Each click fetches the profile again, so that the decision uses the server's current
            // followers rather than the static user loaded earlier.
            Helper.show_other_profile_follow_btn.setOnClickListener(v -> {
                Call<User> profileCall = ServiceGenerator.createService(UserAPI.class).get(Setting.getDeviceToken(rootView.getContext()), RequestBody.create(MediaType.parse("text/plain"), id));
                profileCall.enqueue(new Callback<User>() {
                    @Override
                    public void onResponse(Call<User> call, Response<User> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            // This local user hides the static field and is used by all of the
                            // nested callbacks below.
                            User user = response.body();

                            if (user.getFollowers() == null) user.setFollowers(new LinkedList<>());
                            if (user.getFollowings() == null) user.setFollowings(new LinkedList<>());
                            if (user.getFollowings_queue() == null) user.setFollowings_queue(new LinkedList<>());

                            // Unfollow sends two independent updates: this user's followers
                            // without the viewer, and the viewer's followings without this user.
                            // They are not chained, so either can succeed without the other. The
                            // label returns to "Follow" only when the second one answers 0.
                            if (user.getFollowers().contains(phone_id)) {
                                user.getFollowers().remove(phone_id);
                                Map<String, String> mp = new HashMap<>();
                                mp.put("username", user.getUsername());
                                // The server receives the whole remaining list as JSON, not just
                                // the removed entry. For example, removing "b" from ["a","b"]
                                // sends ["a"].
                                mp.put("followers", new GsonBuilder().disableHtmlEscaping().create().toJson(user.getFollowers()));
                                mp.put("Token", Setting.getDeviceToken_str(rootView.getContext()));

                                Call<Integer> followersUpdate = ServiceGenerator.createService(UserAPI.class).update(mp);
                                followersUpdate.enqueue(new Callback<Integer>() {
                                    @Override
                                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                                        if (response.isSuccessful() && response.body() != null) {
                                            switch (response.body()) {
                                                case 1:
                                                    // Update result 1 is only logged; the label is left
                                                    // as it is.
                                                    MainActivity.log("Can not be updated-1 !");
                                                    break;
                                            }
                                        } else {
                                            MainActivity.log("Error while parse update in shoe people");
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Integer> call, Throwable t) {
                                        MainActivity.log("Error while update in shoe people");
                                    }
                                });

                                // release from follower list.
                                Call<User> myProfileCall = ServiceGenerator.createService(UserAPI.class).get(Setting.getDeviceToken(rootView.getContext()), RequestBody.create(MediaType.parse("text/plain"), phone_id));
                                myProfileCall.enqueue(new Callback<User>() {
                                    @Override
                                    public void onResponse(Call<User> call, Response<User> response) {
                                        if (response.isSuccessful() && response.body() != null) {
                                            User myProfile = response.body();

                                            if (myProfile.getFollowings() == null)
                                                myProfile.setFollowings(new LinkedList<>());

                                            Map<String, String> mp = new HashMap<>();
                                            mp.put("username", phone_id);

                                            // If the viewer's followings lacks this user, nothing
                                            // is sent and only a log entry is written.
                                            if (myProfile.getFollowings().contains(user.getUsername())) {
                                                myProfile.getFollowings().remove(user.getUsername());
                                                mp.put("followings", new GsonBuilder().disableHtmlEscaping().create().toJson(myProfile.getFollowings()));
                                                mp.put("Token", Setting.getDeviceToken_str(rootView.getContext()));

                                                Call<Integer> followingsUpdate = ServiceGenerator.createService(UserAPI.class).update(mp);
                                                followingsUpdate.enqueue(new Callback<Integer>() {
                                                    @Override
                                                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                                                        if (response.isSuccessful() && response.body() != null) {
                                                            switch (response.body()) {
                                                                // 0 is the update's success code in this file; only
                                                                // then is the label changed.
                                                                case 0:
                                                                    Helper.show_other_profile_follow_btn.setText("Follow");
                                                                    break;
                                                                case 1:
                                                                    MainActivity.log("Can not be updated-2 !");
                                                                    break;
                                                            }
                                                        } else {
                                                            MainActivity.log("Error while parse update in shoe people");
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<Integer> call, Throwable t) {
                                                        MainActivity.log("Error while update in shoe people");
                                                    }
                                                });
                                            } else {
                                                MainActivity.log("Error occured2z !");
                                            }
                                        } else {
                                            MainActivity.log("Error while parse get my profile");
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<User> call, Throwable t) {
                                        MainActivity.log("Error while get my profile");
                                    }
                                });
                            } else {
                                // send request to following queue.
                                Call<User> myProfileCall = ServiceGenerator.createService(UserAPI.class).get(Setting.getDeviceToken(rootView.getContext()), RequestBody.create(MediaType.parse("text/plain"), phone_id));
                                // Not currently a follower: the viewer's own followings_queue
                                // decides the action. If this user is absent from it, the click
                                // sends a request; if present, the click cancels the pending
                                // request.
                                myProfileCall.enqueue(new Callback<User>() {
                                    @Override
                                    public void onResponse(Call<User> call, Response<User> response) {
                                        if (response.isSuccessful() && response.body() != null) {
                                            User myProfile = response.body();

                                            if (myProfile.getFollowings() == null)
                                                myProfile.setFollowings(new LinkedList<>());
                                            if (myProfile.getFollowings_queue() == null)
                                                myProfile.setFollowings_queue(new LinkedList<>());

                                            // Appends this user to the viewer's queue and sends
                                            // the whole queue. For example, ["a"] becomes
                                            // ["a","x"] when following "x".
                                            if (!myProfile.getFollowings_queue().contains(user.getUsername())) {
                                                Map<String, String> mp = new HashMap<>();
                                                mp.put("username", phone_id);
                                                myProfile.getFollowings_queue().add(user.getUsername());

                                                // Writes the queue JSON to logcat under the tag
                                                // XXXXXX.
                                                Log.d("XXXXXX", new GsonBuilder().disableHtmlEscaping().create().toJson(myProfile.getFollowings_queue()));
                                                mp.put("followings_queue", new GsonBuilder().disableHtmlEscaping().create().toJson(myProfile.getFollowings_queue()));

                                                mp.put("Token", Setting.getDeviceToken_str(rootView.getContext()));

                                                Call<Integer> queueUpdate = ServiceGenerator.createService(UserAPI.class).update(mp);
                                                queueUpdate.enqueue(new Callback<Integer>() {
                                                    @Override
                                                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                                                        if (response.isSuccessful() && response.body() != null) {
                                                            switch (response.body()) {
                                                                case 0:
                                                                    // Only after the server confirms with 0 does the
                                                                    // label become "Requested" and a FOLLOW_REQUEST
                                                                    // notification go from the viewer to this user.
                                                                    Helper.show_other_profile_follow_btn.setText("Requested");
                                                                    Setting.sendNotification(rootView.getContext(), Enums.NotificationSendType.FOLLOW_REQUEST, myProfile.getUsername(), user.getUsername(), null);
                                                                    break;
                                                                case 1:
                                                                    // Result 1 is logged, and the label and the
                                                                    // notification are both skipped.
                                                                    MainActivity.log("Can not be updated-2 !");
                                                                    break;
                                                            }
                                                        } else {
                                                            MainActivity.log("Error while parse update in shoe people");
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<Integer> call, Throwable t) {
                                                        MainActivity.log("Error while update in shoe people");
                                                    }
                                                });
                                            } else {
                                                // Disconnect operation
                                                Map<String, String> mp = new HashMap<>();
                                                // Cancelling takes this user out of the viewer's
                                                // queue. On success the label goes back to "Follow",
                                                // and no notification is sent.
                                                mp.put("username", phone_id);
                                                myProfile.getFollowings_queue().remove(user.getUsername());

                                                Log.d("XXXXXX1", new GsonBuilder().disableHtmlEscaping().create().toJson(myProfile.getFollowings_queue()));
                                                mp.put("followings_queue", new GsonBuilder().disableHtmlEscaping().create().toJson(myProfile.getFollowings_queue()));

                                                mp.put("Token", Setting.getDeviceToken_str(rootView.getContext()));

                                                Call<Integer> queueUpdate = ServiceGenerator.createService(UserAPI.class).update(mp);
                                                queueUpdate.enqueue(new Callback<Integer>() {
                                                    @Override
                                                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                                                        if (response.isSuccessful() && response.body() != null) {
                                                            switch (response.body()) {
                                                                case 0:
                                                                    // 0 confirms the cancellation, so the label offers
                                                                    // to follow again.
                                                                    Helper.show_other_profile_follow_btn.setText("Follow");
                                                                    break;
                                                                case 1:
                                                                    MainActivity.log("Can not be updated-2 !");
                                                                    break;
                                                            }
                                                        } else {
                                                            MainActivity.log("Error while parse update in shoe people");
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<Integer> call, Throwable t) {
                                                        MainActivity.log("Error while update in shoe people");
                                                    }
                                                });
                                            }
                                        } else {
                                            MainActivity.log("Error while parse get my profile");
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<User> call, Throwable t) {
                                        MainActivity.log("Error while get my profile");
                                    }
                                });
                            }
                        } else {
                            MainActivity.log("Error while parse get user profile in info");
                        }
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        MainActivity.log("Error while get user profile in info");
                    }
                });
            });
        }
    }

    /**
     * Handles only a successful pick from this picker. Any other request code or result code is
     * ignored, and super is called only inside that branch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ImagePicker.SELECT_IMAGE && resultCode == Activity.RESULT_OK) {
            // The path comes from the shared picker; the flag set by the last click decides where
            // the image is uploaded.
            image_path = imagePicker.getImageFilePath(data);
            // Decoded before the upload so that a success can show the image at once, without
            // fetching it back from the server.
            Bitmap bitmap = Setting.decodeImageReduced(new File(image_path));

            // 0 uploads a profile picture through updateProfilePhoto; 1, below, uploads a header
            // picture through updateProfileHeaderPhoto.
            if (SELECTED_TO_CHANGE_PIC == 0) {
                // The owner's username is sent as a plain-text part, falling back to "test" when
                // none is saved.
                RequestBody username = RequestBody.create(MediaType.parse("text/plain"), Setting.loadSetting(getActivity().getBaseContext(), "user_information_table", "username", "test"));
                RequestBody requestFile =
                        RequestBody.create(MediaType.parse("image/*"), new File(image_path));
                // The image goes in a multipart field named "file" and keeps the picked file's own
                // name.
                MultipartBody.Part body =
                        MultipartBody.Part.createFormData("file", new File(image_path).getName(), requestFile);
                // Safe to clear because requestFile and body already hold their own File objects.
                image_path = null;

                Call<Integer> call = ServiceGenerator.createService(UserAPI.class).updateProfilePhoto(Setting.getDeviceToken(getActivity().getBaseContext()), username, body);
                call.enqueue(new Callback<Integer>() {
                    @Override
                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                        // 0 shows the decoded bitmap, and 1 shows an error toast. Any other value,
                        // a null body or an error status changes nothing.
                        if (response.body() != null && response.isSuccessful()) {
                            switch (response.body()) {
                                case 0:
                                    Helper.show_other_profile_profile_image.setImageBitmap(bitmap);
                                    break;
                                case 1:
                                    // getActivity() returns null once the fragment is detached, so
                                    // the toast is skipped in that case.
                                    if (isAdded())
                                        MainActivity.toast(ProfileFragment.this.getActivity().getBaseContext(), ProfileFragment.this.getActivity().getBaseContext().getString(R.string.an_error_occurred));
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {
                        MainActivity.log("Error while get picture for profile assignment");
                    }
                });
            } else if (SELECTED_TO_CHANGE_PIC == 1) {
                // Same steps as the profile branch, except for the endpoint and the view that
                // shows the bitmap.
                RequestBody username = RequestBody.create(MediaType.parse("text/plain"), Setting.loadSetting(getActivity().getBaseContext(), "user_information_table", "username", "test"));
                RequestBody requestFile =
                        RequestBody.create(MediaType.parse("image/*"), new File(image_path));
                MultipartBody.Part body =
                        MultipartBody.Part.createFormData("file", new File(image_path).getName(), requestFile);
                image_path = null;

                Call<Integer> call = ServiceGenerator.createService(UserAPI.class).updateProfileHeaderPhoto(Setting.getDeviceToken(getActivity().getBaseContext()), username, body);
                call.enqueue(new Callback<Integer>() {
                    @Override
                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                        if (response.body() != null && response.isSuccessful()) {
                            switch (response.body()) {
                                case 0:
                                    // A successful header upload shows the decoded bitmap in the
                                    // header view.
                                    Helper.show_other_profile_back_iv.setImageBitmap(bitmap);
                                    break;
                                case 1:
                                    if (isAdded())
                                        MainActivity.toast(ProfileFragment.this.getActivity().getBaseContext(), ProfileFragment.this.getActivity().getBaseContext().getString(R.string.an_error_occurred));
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {
                        MainActivity.log("Error while get picture for profile assignment");
                    }
                });
            }

            // Reached only for a successful pick from this picker, after the matching upload has
            // been enqueued.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
