/*
 * Robolectric tests that drive MainActivity's profile screen against the server reached through
 * the app's ServiceGenerator services. Each test signs up accounts and seeds their lists or items
 * straight through UserAPI and ItemAPI. It then starts MainActivity with start() or open() and
 * polls with AppRun.loopUntil until the views held in Helper's static fields show the expected
 * state. Server-side effects are read back with profile() and hasFollowRequest(). AppRun.signIn
 * switches which account the app acts as between screens. Every controller started is recorded in
 * opened and torn down by close() after the test.
 */
package com.gallerex.touch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gallerex.touch.Entity.Report;
import com.gallerex.touch.Entity.User;
import com.gallerex.touch.Fragment.ProfileFragment;
import com.gallerex.touch.Fragment.ShowPeopleListFragment;
import com.gallerex.touch.Interfaces.ItemAPI;
import com.gallerex.touch.Interfaces.ReportAPI;
import com.gallerex.touch.Interfaces.UserAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Helper;
import in.mayanknagwanshi.imagepicker.imagePicker.ImagePicker;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Own and other profiles, follow requests, followers and followings lists, profile photos. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    @Rule
    public final TestRule host = AppRun.rule();

    /**
     * Timeout handed to every AppRun.loopUntil poll; a condition still false when it runs out
     * makes the surrounding assertTrue fail.
     */
    static final long WAIT = 10000;
    /**
     * Media type of every multipart text part built by text().
     */
    static final MediaType TEXT = MediaType.parse("text/plain");

    /**
     * Filled by start(), so a test that opens several screens (open() called more than once) keeps
     * all of them alive until close().
     */
    final List<ActivityController<MainActivity>> opened = new ArrayList<>();

    @After
    public void close() {
        // Pause, stop, destroy follows the Android lifecycle order, so each activity can release
        // what it registered before the next test starts.
        for (ActivityController<MainActivity> controller : opened)
            controller.pause().stop().destroy();
    }

    // ------------------------------------------------------------ 1. own profile

    @Test
    public void ownProfileShowsTheAccountTheMonthsBackgroundAndOpensItsItems() throws Exception {
        // fan exists only so it can be written into me's followers list, which is where the "1"
        // follower count below comes from.
        String fan = AppRun.signUp("i10_fan", "0910100010");
        String me = AppRun.signUp("i10_own", "0910100011");
        // The follower is written directly through setList, with no request to accept.
        setList(me, "followers", fan);
        // A PUBLIC trip titled "Hike i10" owned by me. It becomes the single item in the profile
        // list and the title checked in the summary dialog.
        ServiceGenerator.createService(ItemAPI.class).addTrip(text(token(me)), text("trip"), text("Hike i10"), text("Up the hill"), text("Alps"),
                text("2030-0-1 10:0"), text("5"), text(me), text("PUBLIC"), text("false"), null).execute();

        MainActivity main = start();
        // While this block runs, the named profile request is held back, so the checks inside see
        // the screen before its answer. Leaving the block lets the answer through.
        try (AutoCloseable slow = AppRun.holding("touch_get_profile.php")) {
            // Bottom bar item 2 is the tab that shows the signed-in user's own profile.
            Helper.mainactivity_bottombar.setCurrentItem(2);
            AppRun.loop(100);
            // A tap on the name tells the account's id before the profile has come.
            Helper.show_other_profile_name.performClick();
            List<String> texts = new ArrayList<>();
            assertTrue(AppRun.loopUntil(() -> {
                // The text list is rebuilt from the whole decor view on each poll, so text from an
                // earlier round cannot satisfy the check.
                texts.clear();
                AppRun.texts(main.getWindow().getDecorView(), texts);
                return texts.contains("id : " + me);
            }, WAIT));
        }
        // The name fills in only once the held profile request has been answered.
        assertTrue(AppRun.loopUntil(() -> "i10_own".equals(Helper.show_other_profile_name.getText().toString()), WAIT));
        assertEquals("Profile", Helper.mainactivity_tabName.getText().toString());
        assertEquals("i10_own Full", Helper.mainactivity_tabName_description.getText().toString());
        // An account with no biography shows this placeholder text.
        assertEquals(" Not Set !", Helper.show_other_profile_biography.getText().toString());
        assertEquals("1", Helper.show_other_profile_followers.getText().toString());
        assertEquals("0", Helper.show_other_profile_followings.getText().toString());
        // On the own profile, the followers count (1) takes clicks while the followings count (0)
        // does not.
        assertTrue(Helper.show_other_profile_followers.hasOnClickListeners());
        assertFalse(Helper.show_other_profile_followings.hasOnClickListeners());
        // The own profile hides the follow button and the notice shown to non-followers.
        assertEquals(View.GONE, Helper.show_other_profile_follow_btn.getVisibility());
        assertEquals(View.GONE, Helper.show_other_profile_hidden_contents.getVisibility());
        // no header picture: the month's background from PublicAPI, loaded from the stand-in server
        assertTrue(AppRun.loopUntil(() -> width(Helper.show_other_profile_back_iv.getDrawable()) == 250, WAIT));

        assertTrue(AppRun.loopUntil(() -> Helper.show_other_profile_recyclerview.getAdapter() != null
                && Helper.show_other_profile_recyclerview.getAdapter().getItemCount() == 1, WAIT));
        // A RecyclerView creates its child views only during layout, so without this getChildAt(0)
        // would return null.
        layout(Helper.show_other_profile_recyclerview);
        Helper.show_other_profile_recyclerview.getChildAt(0).findViewById(R.id.show_profile_information_item_card).performClick();
        AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(summary.isShowing());
        TextView title = summary.findViewById(R.id.summary_item_title);
        // The dialog is shown at once, but its title fills in after its own request returns.
        assertTrue(AppRun.loopUntil(() -> "Hike i10".equals(title.getText().toString()), WAIT));
    }

    @Test
    public void photoAndHeaderArePickedAndUploadedButNotWithAnotherToken() throws Exception {
        String me = AppRun.signUp("i10_photo", "0910100012");
        MainActivity main = start();
        Helper.mainactivity_bottombar.setCurrentItem(2);
        // The header image gets its click listener only after the profile has loaded, so this also
        // waits for the screen to be ready.
        assertTrue(AppRun.loopUntil(() -> Helper.show_other_profile_back_iv.hasOnClickListeners(), WAIT));
        // With the storage permissions granted, tapping an image starts the picker instead of
        // asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The profile fragment is needed so pick() can hand the picked image straight to its
        // onActivityResult.
        Fragment profile = main.getFragmentManager().findFragmentById(R.id.main_Activity_frame);
        // The picked file is 8 pixels wide, so a drawable width of 8 shows the uploaded image was
        // applied.
        File png = png();

        // the server refuses an upload that the saved token does not own
        AppRun.signIn(me, "not-a-token");
        // A saved token that does not match the account makes the upload fail. The toast, the
        // unchanged server picture and the image width then show the failure.
        pick(main, profile, Helper.show_other_profile_profile_image, png);
        assertTrue(AppRun.loopUntil(() -> "An error occurred".equals(ShadowToast.getTextOfLatestToast()), WAIT));
        assertNull(profile(me).getPicture());
        assertTrue(width(Helper.show_other_profile_profile_image.getDrawable()) != 8);

        // The real token is restored before the same pick is repeated.
        AppRun.signIn(me, token(me));
        pick(main, profile, Helper.show_other_profile_profile_image, png);
        assertTrue(AppRun.loopUntil(() -> width(Helper.show_other_profile_profile_image.getDrawable()) == 8, WAIT));
        // The picture path is kept to show that the header upload below does not replace it.
        String picture = profile(me).getPicture();
        assertNotNull(picture);

        pick(main, profile, Helper.show_other_profile_back_iv, png);
        assertTrue(AppRun.loopUntil(() -> width(Helper.show_other_profile_back_iv.getDrawable()) == 8, WAIT));
        assertNotNull(profile(me).getHeaderPicture());
        assertEquals(picture, profile(me).getPicture());
    }

    // ------------------------------------------------------------ 2. another user's profile

    @Test
    public void followRequestIsReportedAcceptedAndUndoneByUnfollow() throws Exception {
        String star = AppRun.signUp("i10_star", "0910100013");
        String starToken = token(star);
        // A PRIVATE trip, which the list shows only to star's followers.
        ServiceGenerator.createService(ItemAPI.class).addTrip(text(starToken), text("trip"), text("Star trip"), text("d"), text("Rome"),
                text("2030-0-1 10:0"), text("5"), text(star), text("PRIVATE"), text("false"), null).execute();
        String me = AppRun.signUp("i10_fol", "0910100014");
        String myToken = token(me);

        // me was signed up after star, and this screen views star's profile as me.
        open(star);
        assertTrue(AppRun.loopUntil(() -> "Follow".equals(Helper.show_other_profile_follow_btn.getText().toString()), WAIT));
        assertEquals(View.VISIBLE, Helper.show_other_profile_follow_btn.getVisibility());
        Helper.show_other_profile_follow_btn.performClick();
        assertTrue(AppRun.loopUntil(() -> "Requested".equals(Helper.show_other_profile_follow_btn.getText().toString()), WAIT));
        // Following a private account stores star in me's followings_queue rather than in
        // followings.
        assertEquals(Arrays.asList(star), profile(me).getFollowings_queue());
        // The request also reaches star's reports as a FOLLOW_REQUEST whose value is the asker;
        // the poll allows for it to arrive after the button changes.
        assertTrue(AppRun.loopUntil(() -> hasFollowRequest(star, starToken, me), WAIT));

        // the one asked sees the request on the asker's profile and accepts it
        AppRun.signIn(star, starToken);
        open(me);
        assertTrue(AppRun.loopUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "i10_fol Full wants to follow you. agree ?".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), WAIT));
        AlertDialog request = ShadowAlertDialog.getLatestAlertDialog();
        request.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.loopUntil(() -> !request.isShowing(), WAIT));
        // Lets the accept requests finish before the server state is read.
        AppRun.settle();
        // Accepting moves star from me's queue into me's followings and adds me to star's
        // followers.
        assertEquals(Arrays.asList(star), profile(me).getFollowings());
        assertEquals(Arrays.asList(), profile(me).getFollowings_queue());
        assertEquals(Arrays.asList(me), profile(star).getFollowers());

        // a follower sees the items and the lists
        AppRun.signIn(me, myToken);
        open(star);
        assertTrue(AppRun.loopUntil(() -> "Unfollow".equals(Helper.show_other_profile_follow_btn.getText().toString()), WAIT));
        // The one item is star's PRIVATE trip, now visible because me follows star.
        assertTrue(AppRun.loopUntil(() -> Helper.show_other_profile_recyclerview.getAdapter() != null
                && Helper.show_other_profile_recyclerview.getAdapter().getItemCount() == 1, WAIT));
        assertEquals(View.GONE, Helper.show_other_profile_hidden_contents.getVisibility());
        assertEquals("1", Helper.show_other_profile_followers.getText().toString());
        assertTrue(Helper.show_other_profile_followers.hasOnClickListeners());

        // A tap on "Unfollow" removes the link on both sides, as the two empty lists below show.
        Helper.show_other_profile_follow_btn.performClick();
        assertTrue(AppRun.loopUntil(() -> "Follow".equals(Helper.show_other_profile_follow_btn.getText().toString()), WAIT));
        assertEquals(Arrays.asList(), profile(me).getFollowings());
        assertEquals(Arrays.asList(), profile(star).getFollowers());
    }

    @Test
    public void aNonFollowerSeesNothingAndARequestCanBeCancelledOrDenied() throws Exception {
        String host = AppRun.signUp("i10_host", "0910100015");
        String hostToken = token(host);
        String guest = AppRun.signUp("i10_guest", "0910100016");
        // i10_someone is only a name in the list, not a signed-up account. It gives the count 1
        // and is later checked to survive the denial.
        setList(host, "followers", "i10_someone");

        open(host);
        assertTrue(AppRun.loopUntil(() -> "Follow".equals(Helper.show_other_profile_follow_btn.getText().toString()), WAIT));
        // A non-follower sees the hidden-contents notice and a followers count that does not take
        // clicks.
        assertEquals(View.VISIBLE, Helper.show_other_profile_hidden_contents.getVisibility());
        assertEquals("1", Helper.show_other_profile_followers.getText().toString());
        assertFalse(Helper.show_other_profile_followers.hasOnClickListeners());
        // The wait gives any item request time to answer; a null adapter afterwards shows the
        // items were never loaded.
        AppRun.loop(500);
        assertNull(Helper.show_other_profile_recyclerview.getAdapter());

        // a second tap takes the request back
        Helper.show_other_profile_follow_btn.performClick();
        assertTrue(AppRun.loopUntil(() -> "Requested".equals(Helper.show_other_profile_follow_btn.getText().toString()), WAIT));
        Helper.show_other_profile_follow_btn.performClick();
        assertTrue(AppRun.loopUntil(() -> "Follow".equals(Helper.show_other_profile_follow_btn.getText().toString()), WAIT));
        // Taking the request back also clears it from guest's queue on the server.
        assertEquals(Arrays.asList(), profile(guest).getFollowings_queue());

        // a pending request shows on the next visit
        Helper.show_other_profile_follow_btn.performClick();
        assertTrue(AppRun.loopUntil(() -> "Requested".equals(Helper.show_other_profile_follow_btn.getText().toString()), WAIT));
        // A fresh activity reads the pending request from the server and shows "Requested" again.
        open(host);
        assertTrue(AppRun.loopUntil(() -> "Requested".equals(Helper.show_other_profile_follow_btn.getText().toString()), WAIT));

        AppRun.signIn(host, hostToken);
        // The reset clears dialogs from earlier screens, so the latest dialog can only come from
        // guest's profile.
        ShadowAlertDialog.reset();
        open(guest);
        assertTrue(AppRun.loopUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, WAIT));
        // The negative button denies the request. The queue empties while no following is created,
        // and host's followers keep only their earlier entry.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AppRun.loopUntil(() -> profile(guest).getFollowings_queue().isEmpty(), WAIT));
        assertEquals(Arrays.asList(), profile(guest).getFollowings());
        assertEquals(Arrays.asList("i10_someone"), profile(host).getFollowers());
    }

    // ------------------------------------------------------------ 3. followers and followings lists

    @Test
    public void followersListFollowsUnfollowsAndOpensProfiles() throws Exception {
        String friend = AppRun.signUp("i10_friend", "0910100017");
        String stranger = AppRun.signUp("i10_stranger", "0910100018");
        String pal = AppRun.signUp("i10_pal", "0910100019");
        String me = AppRun.signUp("i10_lists", "0910100020");
        // me follows friend and pal but not stranger. friend's followers are me, stranger and pal.
        // This gives the friend's followers list three rows: the own row, pal ("Unfollow") and
        // stranger ("Follow").
        setList(me, "followings", friend, pal);
        setList(friend, "followers", me, stranger, pal);
        setList(pal, "followers", me);

        MainActivity main = open(friend);
        assertTrue(AppRun.loopUntil(() -> "3".equals(Helper.show_other_profile_followers.getText().toString())
                && Helper.show_other_profile_followers.hasOnClickListeners(), WAIT));
        Helper.show_other_profile_followers.performClick();
        // The short loop lets the fragment transaction started by the click commit before the
        // frame is inspected.
        AppRun.loop(100);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_Activity_frame) instanceof ShowPeopleListFragment);
        assertEquals("Followers", Helper.mainactivity_tabName.getText().toString());
        assertTrue(AppRun.loopUntil(() -> Helper.showPeopleRecyclerView.getAdapter().getItemCount() == 3, WAIT));
        layout(Helper.showPeopleRecyclerView);
        // The own row hides its button, while pal's row shows "Unfollow" because me follows pal.
        assertTrue(AppRun.loopUntil(() -> "Unfollow".equals(button("i10_pal Full").getText().toString())
                && button("i10_lists Full").getVisibility() == View.GONE, WAIT));

        // Rows rebound to other people (the own row to the stranger, the stranger's to pal before its
        // answers come) show those people's buttons; then each gets its own person back.
        RecyclerView list = Helper.showPeopleRecyclerView;
        RecyclerView.Adapter people = list.getAdapter();
        RecyclerView.ViewHolder own = list.getChildViewHolder(row("i10_lists Full")), other = list.getChildViewHolder(row("i10_stranger Full"));
        // Positions are read before any rebinding, so each holder can later be bound back to its
        // first person.
        int atOwn = own.getAdapterPosition(), atStranger = other.getAdapterPosition(), atPal = list.getChildViewHolder(row("i10_pal Full")).getAdapterPosition();
        people.bindViewHolder(own, atStranger);
        people.bindViewHolder(other, atStranger);
        // other is bound to stranger and then to pal right away, before the stranger answers
        // arrive. Those late answers must not overwrite what pal's row shows.
        people.bindViewHolder(other, atPal);
        // Lets every answer from the rebinding arrive before the buttons are checked.
        AppRun.settle();
        Button ownButton = own.itemView.findViewById(R.id.people_item_button), otherButton = other.itemView.findViewById(R.id.people_item_button);
        // The own row's holder, now showing stranger, must not keep the GONE it had as the own
        // row.
        assertEquals(View.VISIBLE, ownButton.getVisibility());
        assertEquals("Follow", ownButton.getText().toString());
        assertEquals("Unfollow", otherButton.getText().toString());
        people.bindViewHolder(own, atOwn);
        people.bindViewHolder(other, atStranger);
        AppRun.settle();

        Button follow = button("i10_stranger Full");
        // The poll waits until the stranger row's button has its listener, which it gets only
        // after its answers arrive.
        assertTrue(AppRun.loopUntil(follow::hasOnClickListeners, WAIT));
        follow.performClick();
        assertTrue(AppRun.loopUntil(() -> "Requested".equals(follow.getText().toString()), WAIT));
        // As with the profile button, a list follow of stranger goes into me's queue and
        // stranger's FOLLOW_REQUEST reports.
        assertEquals(Arrays.asList(stranger), profile(me).getFollowings_queue());
        assertTrue(AppRun.loopUntil(() -> hasFollowRequest(stranger, token(stranger), me), WAIT));

        button("i10_pal Full").performClick();
        // Unfollowing pal from the list leaves me following only friend and takes me out of pal's
        // followers.
        assertTrue(AppRun.loopUntil(() -> profile(me).getFollowings().equals(Arrays.asList(friend)), WAIT));
        assertEquals(Arrays.asList(), profile(pal).getFollowers());
        // The adapter may rebind after the unfollow, so the list is laid out again before its rows
        // are read.
        layout(Helper.showPeopleRecyclerView);
        assertTrue(AppRun.loopUntil(() -> "Follow".equals(button("i10_pal Full").getText().toString()), WAIT));

        // a tap on a row starts MainActivity with that user's profile
        row("i10_stranger Full").findViewById(R.id.people_item_card).performClick();
        // Robolectric only records the started intent; start(intent) below actually launches the
        // activity with it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        Fragment shown = start(intent).getFragmentManager().findFragmentById(R.id.main_Activity_frame);
        assertTrue(shown instanceof ProfileFragment);
        // The new screen's ProfileFragment receives the tapped user's id under the argument key
        // "ID", the same key open() uses.
        assertEquals(stranger, shown.getArguments().getString("ID"));
        assertTrue(AppRun.loopUntil(() -> "i10_stranger".equals(Helper.show_other_profile_name.getText().toString()), WAIT));
    }

    // ------------------------------------------------------------ helpers

    MainActivity start() {
        return start(null);
    }

    MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume. The controller is recorded
        // at once so close() destroys it even if a later step fails.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        opened.add(controller);
        // The screen's first answers set what shows (the layout's own "Follow" included).
        AppRun.settle();
        return controller.get();
    }

    /** Opens a profile as the search, report and people lists do: a task for MainActivity's start. */
    MainActivity open(String id) {
        // The hook is a static field, so it must be set before start() builds the activity that
        // runs it. The id is passed under the "ID" argument key.
        Helper.mainactivity_start_todo = () -> {
            Fragment fragment = new ProfileFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ID", id);
            fragment.setArguments(bundle);
            Helper.mainactivity_start_fragment = fragment;
        };
        return start();
    }

    /** Taps the view, then answers the picker's request SELECT_IMAGE with the file, as the system would. */
    static void pick(MainActivity main, Fragment profile, View view, File file) {
        view.performClick();
        assertTrue(AppRun.loopUntil(() -> {
            // Each call takes the next recorded result request, so the poll waits until the
            // picker's SELECT_IMAGE request appears.
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            return request != null && request.requestCode == ImagePicker.SELECT_IMAGE;
        }, WAIT));
        // Robolectric does not deliver activity results itself, so the fragment's handler is
        // called directly with a file Uri as the result data.
        profile.onActivityResult(ImagePicker.SELECT_IMAGE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static File png() throws Exception {
        // The name is fixed in the cache directory, so each call overwrites the same file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "i10_picked.png");
        // An 8 by 8 RGB image, left at its default black pixels. Only its width of 8 matters to
        // the tests.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    static int width(Drawable drawable) {
        // instanceof is false for null, so both an empty view and a non-bitmap drawable give -1, a
        // width no assertion waits for.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }

    static void layout(View view) {
        // An exact 480 by 800 size lets the list lay out and create its visible rows, the only
        // rows row() can find.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    static View row(String name) {
        // Only views that are currently laid out are searched, so layout() must have run since the
        // last change to the list.
        for (int i = 0; i < Helper.showPeopleRecyclerView.getChildCount(); i++) {
            View row = Helper.showPeopleRecyclerView.getChildAt(i);
            if (((TextView) row.findViewById(R.id.people_item_name)).getText().toString().equals(name))
                return row;
        }
        // A missing row fails the test at once, instead of returning null to the caller.
        throw new AssertionError("No row " + name);
    }

    static Button button(String name) {
        return row(name).findViewById(R.id.people_item_button);
    }

    static RequestBody text(String value) {
        return RequestBody.create(TEXT, value);
    }

    static UserAPI users() {
        return ServiceGenerator.createService(UserAPI.class);
    }

    static String token(String username) {
        try {
            // Logs in with the fixed password "password1". A checked IOException is rethrown
            // unchecked so the call can be used inside loopUntil lambdas.
            return users().login(text(username), text("password1")).execute().body().getToken();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static User profile(String username) {
        try {
            // The token part is empty, so this reads a profile without signing in as anyone.
            return users().get(text(""), text(username)).execute().body();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets one of the user's name lists through the app's UserAPI, signed in as that user. */
    static void setList(String username, String list, String... names) throws Exception {
        Map<String, String> fields = new HashMap<>();
        fields.put("username", username);
        // Gson writes the names as a JSON array string; with no names the list is set to "[]".
        fields.put(list, new com.google.gson.Gson().toJson(names));
        fields.put("Token", token(username));
        // update answers 0 on success, and any other answer fails the test before it starts.
        assertEquals(Integer.valueOf(0), users().update(fields).execute().body());
    }

    static boolean hasFollowRequest(String owner, String ownerToken, String from) {
        try {
            // Reports are read as their owner, using the owner's token.
            List<Report> reports = ServiceGenerator.createService(ReportAPI.class).get(text(ownerToken), text(owner)).execute().body();
            // Matches only a FOLLOW_REQUEST whose value is the asking user, so other reports in
            // the list are ignored.
            return reports.stream().anyMatch(r -> "FOLLOW_REQUEST".equals(r.getType()) && from.equals(r.getValue()));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
