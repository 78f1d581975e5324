/*
 * Drives the add and edit screens of all five event types through their real views under
 * Robolectric, then reads back what the server stored through the Retrofit item and user APIs. A
 * test signs a user up through AppRun, opens the main screen and taps the first home feed tile to
 * reach the type chooser. The helper steps then type fields, answer the date, time, picture, wheel
 * and grid dialogs, press save, and loop the main looper until a toast appears. Reads back go
 * through itemsOf and event, which send the token held in Setting at that moment, so each sign-up
 * changes whose token later requests carry. Controllers that openMain and the recreation test
 * build go into started, and stopActivities tears them down after each test.
 */
package com.gallerex.touch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallerex.touch.Activity.AddItemActivity;
import com.gallerex.touch.Activity.Show_Item_Full_Information_Activity;
import com.gallerex.touch.Entity.CinemaEvent;
import com.gallerex.touch.Entity.ConcertEvent;
import com.gallerex.touch.Entity.ConferenceEvent;
import com.gallerex.touch.Entity.Item;
import com.gallerex.touch.Entity.RestaurantEvent;
import com.gallerex.touch.Entity.TripEvent;
import com.gallerex.touch.Interfaces.ItemAPI;
import com.gallerex.touch.Interfaces.UserAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.Setting;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding an item of each of the five types from the home feed's add tile, editing it, and
 * deleting it from the profile's list, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemEditingTest {
    @Rule
    public final TestRule host = AppRun.rule();

    /**
     * Passed as the limit to each AppRun.loopUntil call here; the boolean that call returns is
     * asserted true, so a condition that is not met in time fails the test.
     */
    private static final long WAIT = 10000;
    /**
     * Only controllers added here are torn down; the add, full and edit screens reached through
     * AppRun.next or built inline in postAndOpenEditScreen are not listed.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * Runs after every test and skips activities already destroyed, so the lifecycle is not driven
     * past destroy a second time.
     */
    @After
    public void stopActivities() {
        // The main screen's timer runs until the activity pauses.
        for (ActivityController<?> controller : started)
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
    }

    @Test
    public void restaurantPostIsSavedAndShowsOnTheFollowersHome() throws Exception {
        // The fan is signed up first and the fan's token is captured at once, because
        // openAddScreen signs up the chef next and the stored token then belongs to the chef.
        String fan = AppRun.signUp("i8fan", "+15550800001");
        String fanToken = token();
        Activity add = openAddScreen("i8chef", "Restaurant");
        String chef = "&i8chef";
        // Uses the fan's token captured above, since the stored one is the chef's by now.
        follow(fan, fanToken, chef);

        fillForm(add, "restaurant");
        // Wheel rows count from zero, so row 9 shows "10 People" and is saved as range 10.
        pickOnWheel(add, R.id.add_restaurant_item_attenders, 9);
        // Grid index 0 is the "Public" entry and index 2 is "Dinner"; the screen shows them
        // capitalised, while the server answers PUBLIC and DINNER.
        pickInGrid(add, R.id.add_restaurant_item_accesstype, 0);
        pickInGrid(add, R.id.add_restaurant_item_meal_type, 2);
        assertEquals("10 People", text(add, R.id.add_restaurant_item_attenders));
        assertEquals("Public", text(add, R.id.add_restaurant_item_accesstype));
        assertEquals("Dinner", text(add, R.id.add_restaurant_item_meal_type));
        assertEquals("2019-05-15 15:00", text(add, R.id.add_restaurant_item_choose_date));
        ((TextView) add.findViewById(R.id.add_restaurant_item_tags)).setText("food i8dinner");

        // The latest dialog is recorded before saving so the wait below can tell the new rating
        // question apart from a picker dialog left over from filling the form.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        add.findViewById(R.id.add_trip_item_save_text).performClick();
        // A user who has not rated yet is asked first; "Later" goes on.
        assertTrue(AppRun.loopUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing(), WAIT));
        // BUTTON_NEGATIVE is the "Later" answer named above; the save only continues after this
        // click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AppRun.loopUntil(() -> toasted(R.string.event_added_successfully), WAIT));
        // A successful save starts MainActivity from the add screen.
        assertEquals(MainActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());

        // The read back goes through the chef's token, which is still the stored one, and itemsOf
        // gives the newest item first.
        RestaurantEvent event = event(chef, RestaurantEvent.class);
        Item item = itemsOf(chef).get(0);
        assertEquals("restaurant title", event.getTitle());
        assertEquals("restaurant location", event.getLocation());
        assertEquals(10, event.getRange());
        assertEquals("DINNER", event.getMealMode());
        assertEquals("2019-04-15 15:00", event.getStartDate());
        assertEquals("PUBLIC", item.getAccessType());
        // The tags are compared as sets, so the order the server returns the two space-separated
        // words in does not matter.
        assertEquals(new HashSet<>(Arrays.asList("food", "i8dinner")), new HashSet<>(item.getTags()));
        assertFalse(item.isSpecial());

        // Switches the stored credentials back to the fan so the home feed loads as the follower
        // sees it.
        AppRun.signIn(fan, fanToken);
        openMain();
        List<String> shown = new ArrayList<>();
        // shown is cleared on each pass because AppRun.texts adds to it; the feed is polled every
        // 20 ms until it shows the publisher's name, the meal line and the joined count out of 10.
        assertTrue(AppRun.loopUntil(() -> {
            shown.clear();
            AppRun.texts(Helper.home_recyclerview, shown);
            return shown.containsAll(Arrays.asList("i8chef", "Serve for dinner", "Joined : 0 / 10"));
        }, WAIT, Duration.ofMillis(20)));
    }

    @Test
    public void cinemaScreenSendsTheFilmAndShowsTheChosenMonth() throws Exception {
        Activity add = openAddScreen("i8cinema", "Cinema");
        fillForm(add, "cinema");
        assertEquals("2019-05-15 15:00", text(add, R.id.add_cinema_item_choose_date));
        // fillForm typed "cinema film_name" because the layout has an add_cinema_item_film_name
        // field.
        assertEquals("cinema film_name", saveAndGetEvent(add, "&i8cinema", CinemaEvent.class).getFilmName());
    }

    @Test
    public void conferenceScreenSendsThePresenterAndShowsTheChosenMonth() throws Exception {
        Activity add = openAddScreen("i8conf", "Conference");
        fillForm(add, "conference");
        assertEquals("2019-05-15 15:00", text(add, R.id.add_conference_item_choose_date));
        assertEquals("conference presenter", saveAndGetEvent(add, "&i8conf", ConferenceEvent.class).getPresenter());
    }

    @Test
    public void concertScreenSendsTheSinger() throws Exception {
        Activity add = openAddScreen("i8concert", "Concert");
        fillForm(add, "concert");
        // Row 19 gives range 20, by the same zero-based row count as on the restaurant screen.
        pickOnWheel(add, R.id.add_concert_item_attenders, 19);
        assertEquals("2019-05-15 15:00", text(add, R.id.add_concert_item_choose_date));
        ConcertEvent event = saveAndGetEvent(add, "&i8concert", ConcertEvent.class);
        assertEquals("concert singer", event.getSinger());
        assertEquals(20, event.getRange());
    }

    @Test
    public void tripScreenSendsTheChosenRange() throws Exception {
        Activity add = openAddScreen("i8trip", "Trip");
        fillForm(add, "trip");
        // Row 29 is shown as "30 People" and saved as 30.
        pickOnWheel(add, R.id.add_trip_item_attenders, 29);
        assertEquals("30 People", text(add, R.id.add_trip_item_attenders));
        assertEquals("2019-05-15 15:00", text(add, R.id.add_trip_item_choose_date));
        TripEvent event = saveAndGetEvent(add, "&i8trip", TripEvent.class);
        assertEquals(30, event.getRange());
        assertEquals("trip title", event.getTitle());
    }

    @Test
    public void anEmptyFieldOrNoPictureAnswersFillAllTheFields() throws Exception {
        Activity add = openAddScreen("i8empty", "Concert");
        fillForm(add, "concert");
        ((TextView) add.findViewById(R.id.add_concert_item_singer)).setText("");
        // The empty singer is refused on the device: the toast is checked right after the click,
        // with no looping for a server reply.
        add.findViewById(R.id.add_trip_item_save_text).performClick();
        assertEquals(add.getString(R.string.fill_all_the_fields), ShadowToast.getTextOfLatestToast());

        Activity other = openAddScreen("i8nopic", "Trip");
        // Fills the trip's text fields and date but never calls pickImage, so only the picture is
        // missing.
        for (String field : new String[]{"title", "description", "location"})
            ((TextView) other.findViewById(id(other, "add_trip_item_" + field))).setText("trip " + field);
        pickDate(other, R.id.add_trip_item_choose_date);
        // Cleared so the earlier refusal toast cannot satisfy this check.
        ShadowToast.reset();
        other.findViewById(R.id.add_trip_item_save_text).performClick();
        assertEquals(other.getString(R.string.fill_all_the_fields), ShadowToast.getTextOfLatestToast());
        // Neither refused form reached the server.
        assertTrue(itemsOf("&i8empty").isEmpty());
        assertTrue(itemsOf("&i8nopic").isEmpty());
    }

    @Test
    public void theSpecialPostBoxNeedsARightLeft() throws Exception {
        String adviser = AppRun.signUp("i8adviser", "+15550800002");
        // The adviser's invite code is requested through the API, and its encrypted string is kept
        // for the redemption below.
        String code = ServiceGenerator.createService(UserAPI.class).generateInviteCode(Setting.getDeviceToken(context()), text(adviser), text("+15550800003"))
                .execute().body().getEnc_str();
        // Signs up the publisher, so the stored token now belongs to i8special, who holds no
        // rights yet.
        Activity add = openAddScreen("i8special", "Trip");
        CheckBox special = add.findViewById(R.id.add_trip_item_special_post);
        ShadowToast.reset();
        special.performClick();
        // The answer unchecks the box, which asks the server nothing more: one notice.
        assertTrue(AppRun.loopUntil(() -> ShadowToast.shownToastCount() == 1, WAIT));
        // After the first toast, the test lets pending work run and checks again that the count is
        // still one, so a second toast from the unchecking would fail it.
        AppRun.settle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(context().getString(R.string.no_sufficient_special_post), ShadowToast.getTextOfLatestToast());
        assertFalse(special.isChecked());

        // A valid adviser code gives one right.
        assertEquals(0, (int) ServiceGenerator.createService(UserAPI.class).updateCodeAndGetStars(Setting.getDeviceToken(context()), text("&i8special"), text(code)).execute().body());
        ShadowToast.reset();
        special.performClick();
        // A fixed wait is used, since a granted right shows no toast that could be waited on.
        AppRun.loop(500);
        assertTrue(special.isChecked());
        assertEquals(0, ShadowToast.shownToastCount());
        fillForm(add, "trip");
        saveAndGetEvent(add, "&i8special", Item.class);
        assertTrue(itemsOf("&i8special").get(0).isSpecial());
        // Saving the special post used up the single right, so the count is back to 0.
        assertEquals(0, (int) ServiceGenerator.createService(UserAPI.class).getSpecPostNumber(Setting.getDeviceToken(context()), text("&i8special")).execute().body());
    }

    @Test
    public void cinemaSpecialPostIsRefusedWithoutARight() throws Exception {
        Activity add = openAddScreen("i8cinespecial", "Cinema");
        CheckBox special = add.findViewById(R.id.add_cinema_item_special_post);
        special.performClick();
        assertTrue(AppRun.loopUntil(() -> toasted(R.string.no_sufficient_special_post), WAIT));
        assertFalse(special.isChecked());
    }

    @Test
    public void aRecreatedAddScreenKeepsTheTypedForm() throws Exception {
        // A signed-up user is needed before the add screen opens; the screen is then built
        // straight from an intent with the "Type" extra, without the chooser.
        AppRun.signUp("i19rotate", "+15551900003");
        ActivityController<AddItemActivity> add = Robolectric.buildActivity(AddItemActivity.class,
                new Intent(context(), AddItemActivity.class).putExtra("Type", "Trip")).setup();
        started.add(add);
        ((TextView) add.get().findViewById(R.id.add_trip_item_title)).setText("kept title");
        // After recreate, add.get() returns the new instance, so the check reads the rebuilt
        // screen's title field.
        add.recreate();
        AppRun.loop(50);
        assertEquals("kept title", text(add.get(), R.id.add_trip_item_title));
    }

    @Test
    public void restaurantIsEditedFromItsFullScreen() throws Exception {
        Activity edit = postAndOpenEditScreen("i8editor", "Restaurant");
        Spinner meal = edit.findViewById(R.id.edit_restaurant_meal_type);
        Spinner range = edit.findViewById(R.id.edit_restaurant_item_attenders);
        Spinner access = edit.findViewById(R.id.edit_restaurant_item_accesstype);
        assertEquals("restaurant location", text(edit, R.id.edit_restaurant_item_location));
        assertEquals("2019-05-15 15:00", text(edit, R.id.edit_restaurant_item_choose_date));
        // fillForm picked no meal, range or access, so these values are what the item was posted
        // with.
        assertEquals("LUNCH", meal.getSelectedItem());
        assertEquals(5, range.getSelectedItem());
        assertEquals("PRIVATE", access.getSelectedItem());

        ((TextView) edit.findViewById(R.id.edit_restaurant_item_title)).setText("brunch title");
        ((TextView) edit.findViewById(R.id.edit_restaurant_item_tags)).setText("brunch i8");
        // Index 0 is BREAKFAST, range index 11 is 12 people and access index 0 is PUBLIC, as the
        // read back below expects.
        meal.setSelection(0);
        range.setSelection(11);
        access.setSelection(0);
        saveEdit(edit);

        RestaurantEvent event = event("&i8editor", RestaurantEvent.class);
        Item item = itemsOf("&i8editor").get(0);
        assertEquals("brunch title", event.getTitle());
        assertEquals("BREAKFAST", event.getMealMode());
        assertEquals(12, event.getRange());
        assertEquals("PUBLIC", item.getAccessType());
        assertEquals(new HashSet<>(Arrays.asList("brunch", "i8")), new HashSet<>(item.getTags()));
    }

    @Test
    public void restaurantEditRefusesAnEmptyFieldAndReportsTheServersRefusal() throws Exception {
        Activity edit = postAndOpenEditScreen("i8editfail", "Restaurant");
        TextView title = edit.findViewById(R.id.edit_restaurant_item_title);
        title.setText("");
        // Every edit screen in this class is saved through the view with the id
        // edit_trip_item_save_text.
        edit.findViewById(R.id.edit_trip_item_save_text).performClick();
        assertEquals("Fill all the fields !", ShadowToast.getTextOfLatestToast());

        // Deleted meanwhile on another device: the server refuses the update.
        title.setText("still here");
        // The item is deleted through the API with the stored token first, so the edit screen's
        // update that follows is refused and "Error from server" is shown instead of the edited
        // toast.
        assertEquals(0, (int) api().delete(token(), itemsOf("&i8editfail").get(0).getID()).execute().body());
        edit.findViewById(R.id.edit_trip_item_save_text).performClick();
        assertTrue(AppRun.loopUntil(() -> ShadowToast.showedToast("Error from server"), WAIT));
        assertFalse(toasted(R.string.edited));
    }

    @Test
    public void cinemaEditSendsTheFilm() throws Exception {
        Activity edit = postAndOpenEditScreen("i8cineedit", "Cinema");
        assertEquals("cinema film_name", text(edit, R.id.edit_cinema_item_film_name));
        ((TextView) edit.findViewById(R.id.edit_cinema_item_film_name)).setText("other film");
        saveEdit(edit);
        assertEquals("other film", event("&i8cineedit", CinemaEvent.class).getFilmName());
    }

    @Test
    public void concertEditSendsTheSinger() throws Exception {
        Activity edit = postAndOpenEditScreen("i8concedit", "Concert");
        assertEquals("concert singer", text(edit, R.id.edit_concert_item_singer));
        ((TextView) edit.findViewById(R.id.edit_concert_item_singer)).setText("other singer");
        saveEdit(edit);
        assertEquals("other singer", event("&i8concedit", ConcertEvent.class).getSinger());
    }

    @Test
    public void conferenceEditSendsThePresenterAndShowsTheChosenMonth() throws Exception {
        Activity edit = postAndOpenEditScreen("i8confedit", "Conference");
        assertEquals("conference presenter", text(edit, R.id.edit_conference_item_presenter));
        ((TextView) edit.findViewById(R.id.edit_conference_item_presenter)).setText("other presenter");
        // Answers the pickers again on the edit screen, and the date field then shows the same
        // value as on the add screen.
        pickDate(edit, R.id.edit_conference_item_choose_date);
        assertEquals("2019-05-15 15:00", text(edit, R.id.edit_conference_item_choose_date));
        saveEdit(edit);
        assertEquals("other presenter", event("&i8confedit", ConferenceEvent.class).getPresenter());
    }

    @Test
    public void tripEditSendsTheRangeAndShowsTheChosenMonth() throws Exception {
        Activity edit = postAndOpenEditScreen("i8tripedit", "Trip");
        Spinner range = edit.findViewById(R.id.edit_trip_item_attenders);
        // Five is the range the item was posted with; index 29 selects 30.
        assertEquals(5, range.getSelectedItem());
        range.setSelection(29);
        pickDate(edit, R.id.edit_trip_item_choose_date);
        assertEquals("2019-05-15 15:00", text(edit, R.id.edit_trip_item_choose_date));
        saveEdit(edit);
        assertEquals(30, event("&i8tripedit", TripEvent.class).getRange());
    }

    @Test
    public void addFormsReportTheirAnswersAfterTheScreenIsRecreated() throws Exception {
        // One user and one main screen serve all five types, so the feed's first child is still
        // the add tile on each pass.
        MainActivity main = signUpAndOpenMain("i21adder");
        // Marking the user as having rated already keeps the rating dialog from stopping
        // saveAndRecreate.
        Setting.saveSetting(context(), "configuration_table", "rated", "YES");
        for (String type : new String[]{"Cinema", "Concert", "Conference", "Restaurant", "Trip"}) {
            Activity add = openAddScreen(main, type);
            fillForm(add, type.toLowerCase());
            saveAndRecreate(add, R.id.add_trip_item_save_text, R.string.event_added_successfully);
            assertEquals(MainActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        }
        // One item was posted for each of the five types.
        assertEquals(5, itemsOf("&i21adder").size());

        // The server refuses a token that is not the publisher's (-1).
        Activity add = openAddScreen(main, "Cinema");
        fillForm(add, "cinema");
        // Replaces the stored token with one the server does not accept, so the sixth save's
        // answer is the error toast.
        Setting.saveSetting(context(), "user_information_table", "token", "stale");
        saveAndRecreate(add, R.id.add_trip_item_save_text, R.string.an_error_occurred);
    }

    @Test
    public void editFormsReportTheirAnswersAfterTheScreenIsRecreated() throws Exception {
        // postAndOpenEditScreen signs up a fresh user for each type, so the names differ per pass.
        for (String type : new String[]{"Cinema", "Concert", "Conference", "Restaurant", "Trip"}) {
            Activity edit = postAndOpenEditScreen("i21edit" + type.toLowerCase(), type);
            saveAndRecreate(edit, R.id.edit_trip_item_save_text, R.string.edited);
            assertEquals(MainActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp") // a phone's height leaves room for the list under the profile's head
    public void ownItemIsDeletedFromTheProfileList() throws Exception {
        MainActivity main = signUpAndOpenMain("i8owner");
        // Trip is posted before Cinema, and the newest-first order puts the trip at index 1.
        for (String type : new String[]{"Trip", "Cinema"}) {
            Activity add = openAddScreen(main, type);
            fillForm(add, type.toLowerCase());
            saveAndGetEvent(add, "&i8owner", Item.class);
        }
        List<Item> posted = itemsOf("&i8owner");
        // Page 2 of the bottom bar is the profile tab that holds the list.
        Helper.mainactivity_bottombar.setCurrentItem(2);
        // Laying out the list waits for the next frame.
        assertTrue(AppRun.loopUntil(() -> Helper.show_other_profile_recyclerview.getChildCount() == 2, WAIT, Duration.ofMillis(20)));

        // The trip, deleted meanwhile on another device, can't be deleted again.
        assertEquals(0, (int) api().delete(token(), posted.get(1).getID()).execute().body());
        deleteFromProfile(1);
        assertTrue(AppRun.loopUntil(() -> toasted(R.string.an_error_occurred), WAIT));
        assertEquals(2, Helper.show_other_profile_recyclerview_adapter.getItemCount());

        // Position 0 is the cinema card, which the server still has, so its deletion succeeds and
        // leaves one card, and the server then lists none.
        deleteFromProfile(0);
        assertTrue(AppRun.loopUntil(() -> Helper.show_other_profile_recyclerview_adapter.getItemCount() == 1, WAIT));
        assertTrue(itemsOf("&i8owner").isEmpty());
    }

    // ------------------------------------------------------------------ shared steps

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static String token() {
        // Reads the stored token on each call, so it follows whoever signed up or signed in last.
        return Setting.getDeviceToken_str(context());
    }

    private static ItemAPI api() {
        return ServiceGenerator.createService(ItemAPI.class);
    }

    /**
     * Wraps a value as a plain text request part, the form the user and item APIs take their
     * fields in.
     */
    private static RequestBody text(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * getIdentifier gives 0 when the layout has no such name, and fillForm skips those fields on
     * that basis.
     */
    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private static boolean toasted(int resId) {
        // ShadowToast.showedToast checks every toast shown since the last reset, not only the
        // latest one.
        return ShadowToast.showedToast(context().getString(resId));
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given span and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MainActivity openMain() {
        // setup drives the activity through create, start and resume, so its home feed starts
        // loading.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        return controller.get();
    }

    /** Signs up "&name" and opens the main screen on the home feed. */
    private MainActivity signUpAndOpenMain(String name) throws IOException {
        // The phone number is built from the name's hash: the remainder by ten million lies within
        // plus or minus 9,999,999, so Math.abs never meets Integer.MIN_VALUE, and the number has
        // at most seven digits after the prefix.
        AppRun.signUp(name, "+1555" + Math.abs(name.hashCode() % 10000000));
        MainActivity main = openMain();
        // Waits for at least one child in the feed, because openAddScreen taps child 0.
        assertTrue(AppRun.loopUntil(() -> Helper.home_recyclerview != null && Helper.home_recyclerview.getChildCount() > 0, WAIT));
        return main;
    }

    /** Signs up "&name", taps the home feed's add tile and picks the type; gives the add screen. */
    private Activity openAddScreen(String name, String type) throws IOException {
        return openAddScreen(signUpAndOpenMain(name), type);
    }

    private static Activity openAddScreen(MainActivity main, String type) {
        // Child 0 is the add tile; tapping it opens the type chooser dialog after the idle below.
        Helper.home_recyclerview.getChildAt(0).performClick();
        idle(500);
        // The position in this list is the row clicked, e.g. "Restaurant" is row 3; a type not in
        // the list gives -1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList("Cinema", "Concert", "Conference", "Restaurant", "Trip").indexOf(type));
        // AppRun.next gives the add screen that the chooser's answer started from main.
        return AppRun.next(main);
    }

    /** Posts an item of the type through its add screen as "&name"; gives the edit screen opened from the item's full screen. */
    private Activity postAndOpenEditScreen(String name, String type) throws IOException {
        Activity add = openAddScreen(name, type);
        fillForm(add, type.toLowerCase());
        saveAndGetEvent(add, "&" + name, Item.class);
        // itemsOf lists newest first, so index 0 is the item just posted.
        int id = itemsOf("&" + name).get(0).getID();
        // As the item summary's button opens it.
        Activity full = Robolectric.buildActivity(Show_Item_Full_Information_Activity.class,
                new Intent().putExtra("type", type).putExtra("ID", id)).setup().get();
        // Waits until the item has loaded far enough to show the edit button.
        assertTrue(AppRun.loopUntil(() -> Helper.show_full_item_edit_button.getVisibility() == View.VISIBLE, WAIT));
        Helper.show_full_item_edit_button.performClick();
        Activity edit = AppRun.next(full);
        int title = id(edit, "edit_" + type.toLowerCase() + "_item_title");
        // A non-empty title shows that the edit screen has received the item from the server
        // before the test reads or changes fields.
        assertTrue(AppRun.loopUntil(() -> text(edit, title).length() > 0, WAIT));
        return edit;
    }

    /** Saves the edit screen and waits for its report. */
    private static void saveEdit(Activity edit) {
        edit.findViewById(R.id.edit_trip_item_save_text).performClick();
        assertTrue(AppRun.loopUntil(() -> toasted(R.string.edited), WAIT));
        // A successful edit starts MainActivity, as a successful add does.
        assertEquals(MainActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    /** Saves the form and recreates its screen at once, as a rotation does, so the answers reach the detached fragment; waits for the toast. */
    private static void saveAndRecreate(Activity form, int save, int toast) {
        ShadowToast.reset();
        // recreate follows the click before the looper runs, so the server's answer arrives only
        // after the screen has been rebuilt.
        form.findViewById(save).performClick();
        form.recreate();
        assertTrue(AppRun.loopUntil(() -> toasted(toast), WAIT));
    }

    /** Long-presses the card at the position of the profile's list and picks "Delete". */
    private static void deleteFromProfile(int position) {
        // The long press is on the card view inside the row, not on the row itself; it opens the
        // item menu dialog.
        Helper.show_other_profile_recyclerview.getChildAt(position).findViewById(R.id.show_profile_information_item_card).performLongClick();
        AppRun.loop(100);
        // Item 0 of that menu is "Delete".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    /** Types the text fields of the form, picks the date and time and a picture. */
    private static void fillForm(Activity add, String type) throws IOException {
        // Each name becomes an id such as add_concert_item_singer; ids a type lacks, like
        // film_name on a trip, resolve to 0 and are skipped, and each filled field gets text such
        // as "concert singer".
        for (String field : new String[]{"title", "description", "location", "film_name", "singer", "presenter"}) {
            int id = id(add, "add_" + type + "_item_" + field);
            if (id != 0 && add.findViewById(id) != null)
                ((TextView) add.findViewById(id)).setText(type + " " + field);
        }
        pickDate(add, id(add, "add_" + type + "_item_choose_date"));
        pickImage(add, id(add, "add_" + type + "_item_image"));
    }

    /** Opens both picker dialogs and answers them with their first values: 2019, May 15, 15:00. */
    private static void pickDate(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        AppRun.loop(100);
        for (String tag : new String[]{"datePicker", "timePicker"}) {
            // The date picker is answered before the time picker; each is found by its tag in the
            // platform fragment manager, and its positive button accepts the value it shows.
            DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppRun.loop(50);
        }
    }

    /** Taps the picture and answers the picker with a small PNG file. */
    private static void pickImage(Activity activity, int viewId) throws IOException {
        // The storage permissions are granted first, so tapping the picture goes to the picker
        // instead of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(viewId).performClick();
        AppRun.loop(100);
        // The picker intent the tap started is kept, so the result below is matched to that
        // request.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        File png = File.createTempFile("i8pick", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // An 8 by 8 bitmap is written as a PNG to a temporary file, and that file's URI is the
            // picked picture.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the result as if the picker returned, with RESULT_OK and the file URI as data.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        AppRun.loop(100);
    }

    /** Opens the attenders wheel, taps the row and presses choose. */
    private static void pickOnWheel(Activity activity, int viewId, int row) {
        activity.findViewById(viewId).performClick();
        AppRun.loop(100);
        ((ViewGroup) Helper.wheel_view.getChildAt(0)).getChildAt(row).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.wheel_item_choose_tv).performClick();
        AppRun.loop(50);
    }

    /** Opens a grid dialog, taps the entry and presses choose. */
    private static void pickInGrid(Activity activity, int viewId, int index) {
        activity.findViewById(viewId).performClick();
        AppRun.loop(100);
        // The entry is tapped on its text view inside the grid cell at that index.
        Helper.show_single_get_grid_view.getChildAt(index).findViewById(R.id.grid_item_tv).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.get_single_item_choose_tv).performClick();
        AppRun.loop(50);
    }

    /** Saves the form of a user who has rated already; gives the publisher's newest item (type Item) or its event. */
    @SuppressWarnings("unchecked")
    private static <T> T saveAndGetEvent(Activity add, String publisher, Class<T> type) throws IOException {
        // Marks the user as having rated, so save goes straight to the server without the rating
        // dialog.
        Setting.saveSetting(context(), "configuration_table", "rated", "YES");
        ShadowToast.reset();
        add.findViewById(R.id.add_trip_item_save_text).performClick();
        assertTrue(AppRun.loopUntil(() -> toasted(R.string.event_added_successfully), WAIT));
        assertEquals(MainActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        // Item.class asks for the item itself; any other class fetches its event through event().
        if (type == Item.class) return (T) itemsOf(publisher).get(0);
        return event(publisher, type);
    }

    /** The event of the publisher's newest item. */
    @SuppressWarnings("unchecked")
    private static <T> T event(String publisher, Class<T> type) throws IOException {
        // The newest item's event value is the key sent to the type's event lookup.
        RequestBody event = text(itemsOf(publisher).get(0).getEvent());
        RequestBody token = Setting.getDeviceToken(context());
        // The class picks the API call; any class not named here, TripEvent included, falls
        // through to trip_getEvent.
        if (type == CinemaEvent.class) return (T) api().cinema_getEvent(token, event).execute().body();
        if (type == ConcertEvent.class) return (T) api().concert_getEvent(token, event).execute().body();
        if (type == ConferenceEvent.class) return (T) api().conference_getEvent(token, event).execute().body();
        if (type == RestaurantEvent.class) return (T) api().restaurant_getEvent(token, event).execute().body();
        return (T) api().trip_getEvent(token, event).execute().body();
    }

    /** The publisher's items, newest first, as the profile asks for them. */
    private static List<Item> itemsOf(String publisher) throws IOException {
        Map<String, String> query = new HashMap<>();
        // The publisher's name itself is the query key, sent with the value "1" next to the stored
        // token.
        query.put(publisher, "1");
        query.put("Token", token());
        return api().getItems(query).execute().body();
    }

    /** Makes fan a follower of publisher, as an accepted follow request leaves them. */
    private static void follow(String fan, String fanToken, String publisher) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("username", fan);
        params.put("Token", fanToken);
        // followings is sent as a JSON array holding the one publisher name.
        params.put("followings", "[\"" + publisher + "\"]");
        // The update answers 0 when it is accepted, as the other user and item calls here do.
        assertEquals(0, (int) ServiceGenerator.createService(UserAPI.class).update(params).execute().body());
    }
}
