/*
 * Robolectric tests drive MainActivity's World tab (the item feed, its suggestion strip and the
 * search field) against a live backend reached through ServiceGenerator. Each test signs up one or
 * more users through AppRun and creates cinema items over ItemAPI. Every write uses the token and
 * username of whoever signed up last, so the viewer always signs up after the items it must not
 * own. Tests then open the tab and read results from the static Helper views and, through
 * AppRun.field, from private adapter lists.
 */
package com.gallerex.touch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gallerex.touch.Activity.Show_Item_Full_Information_Activity;
import com.gallerex.touch.Entity.CountStatistic;
import com.gallerex.touch.Entity.Item;
import com.gallerex.touch.Fragment.WorldFragment;
import com.gallerex.touch.Interfaces.ItemAPI;
import com.gallerex.touch.Interfaces.ReportAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.Setting;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The world feed (WorldFragment, World_Adapter, suggestions) and the search field. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class WorldSearchTest {
    @Rule
    public final TestRule host = AppRun.rule();


    /**
     * Ann's two items and Bob's one are made under their own sign-ups. The viewer signs up last,
     * so the tab is seen by someone who owns none of them.
     */
    @Test
    public void worldTabShowsOthersPublicItemsAndACardOpensTheItem() throws Exception {
        AppRun.signUp("i9feedAnn", "+10900000001");
        int annPublic = addCinema("Ann film night", "Alien", "PUBLIC");
        int annPrivate = addCinema("Ann private night", "Heat", "PRIVATE");
        AppRun.signUp("i9feedBob", "+10900000002");
        int bobPublic = addCinema("Bob film night", "Brazil", "PUBLIC");
        AppRun.signUp("i9feedViewer", "+10900000003");

        MainActivity main = openWorldTab();
        // The counts come from the server with the viewer's token and username. For example, 7
        // users and 12 world items give the header text "7 people, 12 items".
        CountStatistic counts = counts();
        assertTrue(AppRun.loopUntil(() -> Helper.mainactivity_tabName_description.getVisibility() == View.VISIBLE
                && Helper.mainactivity_tabName_description.getText().toString()
                .equals(counts.getUsers_count() + " people, " + counts.getWorld_count() + " items"), 10000));
        assertEquals("World", Helper.mainactivity_tabName.getText().toString());

        // Newest first: Bob's item, then Ann's public one; her private one is not in the world.
        assertTrue(AppRun.loopUntil(() -> feed().size() >= 2, 10000));
        // Bob's item was created last, so a newest-first feed puts it at index 0.
        assertEquals(bobPublic, feed().get(0).getID());
        assertEquals(annPublic, feed().get(1).getID());
        assertFalse(ids(feed()).contains(annPrivate));
        // cardText yields null until a holder is bound at that position, so the check is retried.
        // The category line is "Watch " followed by the film name.
        assertTrue(AppRun.loopUntil(() -> "i9feedBob".equals(cardText(0, R.id.home_item_publisher_name))
                && "Watch Brazil".equals(cardText(0, R.id.home_item_category))
                && "i9feedAnn".equals(cardText(1, R.id.home_item_publisher_name))
                && "Watch Alien".equals(cardText(1, R.id.home_item_category)), 10000));

        // A tap on Ann's card opens its summary; "more" opens the full information of that item.
        Helper.world_recyclerview.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The click on the card shows a dialog, and the latest dialog is taken as the item
        // summary.
        Dialog summary = ShadowDialog.getLatestDialog();
        TextView title = summary.findViewById(R.id.summary_item_title);
        assertTrue(AppRun.loopUntil(() -> "Ann film night".equals(title.getText().toString()), 10000));
        summary.findViewById(R.id.summary_item_more_btn).performClick();
        // getNextStartedActivity returns the intent the "more" button started, without running
        // that activity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Show_Item_Full_Information_Activity.class.getName(), intent.getComponent().getClassName());
        // The default of -1 makes a missing ID extra fail rather than match.
        assertEquals(annPublic, intent.getIntExtra("ID", -1));
        assertEquals("Cinema", intent.getStringExtra("type"));
    }

    /**
     * Twelve items exceed the 10-item first page seen in the next test, so reaching the end needs
     * at least one more page load.
     */
    @Test
    public void scrollingToTheEndLoadsEveryPublicItemOnceThenStops() throws Exception {
        AppRun.signUp("i9pageAnn", "+10900000011");
        List<Integer> mine = new ArrayList<>();
        for (int i = 0; i < 12; i++)
            mine.add(addCinema("Page night " + i, "Film " + i, "PUBLIC"));
        AppRun.signUp("i9pageViewer", "+10900000012");

        openWorldTab();
        assertTrue(AppRun.loopUntil(() -> !feed().isEmpty(), 10000));
        assertTrue(AppRun.loopUntil(() -> {
            // Each retry scrolls to the current last adapter row, which asks for the next page.
            // The loop ends once world_no_events_tv becomes visible.
            Helper.world_recyclerview.scrollToPosition(Helper.world_recyclerview.getAdapter().getItemCount() - 1);
            return Helper.world_no_events_tv.getVisibility() == View.VISIBLE;
        }, 20000));

        List<Integer> ids = ids(feed());
        // Once no page is left, the feed must hold exactly the world count the server reports to
        // this viewer.
        assertEquals(counts().getWorld_count(), ids.size());
        // A set built from the IDs has the same size only if no item was added twice.
        assertEquals(ids.size(), new HashSet<>(ids).size());
        assertTrue(ids.containsAll(mine));
        // No page is left: going back to the end asks for none and adds no loading row.
        for (int i = 0; i < 3; i++) {
            Helper.world_recyclerview.scrollToPosition(0);
            AppRun.loop(200);
            Helper.world_recyclerview.scrollToPosition(ids.size() - 1);
            AppRun.loop(500);
        }
        // Comparing whole lists checks both that no item was added and that the order did not
        // change.
        assertEquals(ids, ids(feed()));
    }

    @Test
    public void aNextPageLostOnTheWayLeavesNoLoadingRow() throws Exception {
        AppRun.signUp("i9lostAnn", "+10900000013");
        for (int i = 0; i < 11; i++)
            addCinema("Lost night " + i, "Film " + i, "PUBLIC");
        AppRun.signUp("i9lostViewer", "+10900000014");

        openWorldTab();
        assertTrue(AppRun.loopUntil(() -> feed().size() == 10, 10000));
        AtomicInteger requests = new AtomicInteger();
        // Within this block, the requests counter shows whether the app asked touch_get_items.php
        // for the next page. The block closes only after AppRun.settle.
        try (AutoCloseable lost = AppRun.dropping("touch_get_items.php", requests)) {
            assertTrue(AppRun.loopUntil(() -> {
                Helper.world_recyclerview.scrollToPosition(Helper.world_recyclerview.getAdapter().getItemCount() - 1);
                return requests.get() > 0;
            }, 10000));
            AppRun.settle();
        }
        // The last item never arrived, so the feed keeps 10 entries. ids() also fails if a loading
        // row is left behind.
        assertEquals(10, ids(feed()).size());
    }

    /**
     * Ann adds one public and one private item. The viewer then adds a public item of its own,
     * which suggestions must leave out as well.
     */
    @Test
    public void suggestionsAreOthersPublicItemsAndATapOpensTheItem() throws Exception {
        AppRun.signUp("i9suggAnn", "+10900000021");
        addCinema("Suggested night", "Solaris", "PUBLIC");
        addCinema("Hidden night", "Stalker", "PRIVATE");
        AppRun.signUp("i9suggViewer", "+10900000022");
        int own = addCinema("Own night", "Mirror", "PUBLIC");

        MainActivity main = openWorldTab();
        assertTrue(AppRun.loopUntil(() -> Helper.world_suggestion_recyclerview.getAdapter() != null
                && Helper.world_suggestion_recyclerview.getChildCount() > 0, 10000));
        // The adapter's private "list" holds every suggestion, including those not yet laid out as
        // children.
        List<Item> suggestions = AppRun.field(Helper.world_suggestion_recyclerview_adapter, "list");
        assertFalse(suggestions.isEmpty());
        for (Item item : suggestions) {
            assertEquals("PUBLIC", item.getAccessType());
            // Publishers are stored as the user id with a leading '&'. This compares against the
            // viewer in that form.
            assertNotEquals("&i9suggViewer", item.getPublisher());
            assertNotEquals(own, item.getID());
        }

        Helper.world_suggestion_recyclerview.getChildAt(0).findViewById(R.id.world_suggestion_image_item).performClick();
        // AppRun.next returns the activity started from main by the image tap.
        Activity full = AppRun.next(main);
        assertTrue(full instanceof Show_Item_Full_Information_Activity);
        assertEquals(suggestions.get(0).getID(), full.getIntent().getIntExtra("ID", -1));
        // EditItemActivity, reached from there, picks its form by the camel-cased key.
        assertEquals(Setting.toCamelCase(suggestions.get(0).getEventKey()), full.getIntent().getStringExtra("type"));
    }

    /**
     * Two items share the tag i9tagpair so that one row can be rebound between them. Anna's token
     * is saved before later sign-ups replace it, because only Anna may delete her item.
     */
    @Test
    public void searchFindsItemsByTagAndPeopleById() throws Exception {
        AppRun.signUp("i9srchAnna", "+10900000031");
        int tagged = addCinema("Tagged night", "Ran", "PUBLIC", "i9tagjazz");
        addCinema("Other night", "Kagemusha", "PUBLIC", "i9tagrock");
        int kept = addCinema("Kept night", "Ikiru", "PUBLIC", "i9tagpair");
        int gone = addCinema("Gone night", "Dodes", "PUBLIC", "i9tagpair");
        // Read now, while Anna is still the signed-in user.
        String annaToken = Setting.getDeviceToken_str(RuntimeEnvironment.getApplication());
        AppRun.signUp("i9srchAndy", "+10900000032");
        AppRun.signUp("i9srchViewer", "+10900000033");

        MainActivity main = openWorldTab();
        // A leading '#' searches items by tag.
        Helper.world_search_people_auto_tv.setText("#i9tagjazz");
        // A leading '#' switches the field to the items adapter, and only the one item tagged
        // i9tagjazz matches.
        assertTrue(AppRun.loopUntil(() -> Helper.world_search_people_auto_tv.getAdapter() == Helper.world_search_items_auto_tv_adapter
                && Helper.world_search_items_auto_tv_adapter.getCount() == 1, 10000));
        // A null convertView makes the adapter build a new row, with a FrameLayout standing in as
        // parent.
        View row = Helper.world_search_items_auto_tv_adapter.getView(0, null, new FrameLayout(main));
        TextView title = row.findViewById(R.id.search2_title_tv);
        assertTrue(AppRun.loopUntil(() -> "Tagged night".equals(title.getText().toString()), 10000));
        assertEquals("* cinema *", ((TextView) row.findViewById(R.id.search2_type_tv)).getText().toString());
        row.findViewById(R.id.search_item_card).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Show_Item_Full_Information_Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals(tagged, intent.getIntExtra("ID", -1));
        assertEquals("Cinema", intent.getStringExtra("type"));

        // A row reused for another result (one whose event is gone) shows nothing of the earlier one,
        // neither at once nor when the earlier answer comes late.
        Helper.world_search_people_auto_tv.setText("#i9tagpair");
        assertTrue(AppRun.loopUntil(() -> Helper.world_search_items_auto_tv_adapter.getCount() == 2, 10000));
        // The item is deleted after the search listed it, so the adapter still holds it while its
        // event no longer exists. A body of 0 marks success.
        assertEquals(Integer.valueOf(0), ServiceGenerator.createService(ItemAPI.class).delete(annaToken, gone).execute().body());
        // at is the position of the kept item and 1 - at that of the gone one. For example, if
        // item 0 is kept, then at = 0 and the gone item is at 1.
        int at = ((Item) Helper.world_search_items_auto_tv_adapter.getItem(0)).getID() == kept ? 0 : 1;
        View reused = Helper.world_search_items_auto_tv_adapter.getView(at, null, new FrameLayout(main));
        TextView shown = reused.findViewById(R.id.search2_title_tv);
        assertTrue(AppRun.loopUntil(() -> "Kept night".equals(shown.getText().toString()), 10000));
        // Rebinding the same row to the gone item must clear the title at once.
        Helper.world_search_items_auto_tv_adapter.getView(1 - at, reused, new FrameLayout(main));
        assertEquals("", shown.getText().toString());
        // Binding back to the kept item and then away again starts a second lookup for it. Its
        // late answer must not refill the row after settle.
        Helper.world_search_items_auto_tv_adapter.getView(at, reused, new FrameLayout(main));
        Helper.world_search_items_auto_tv_adapter.getView(1 - at, reused, new FrameLayout(main));
        AppRun.settle();
        assertEquals("", shown.getText().toString());

        // Other text searches people by id; a pick opens that profile in MainActivity.
        Helper.world_search_people_auto_tv.setText("i9srchAn");
        // Without '#' the field uses the people adapter. "i9srchAn" matches Anna and Andy but not
        // the viewer.
        assertTrue(AppRun.loopUntil(() -> Helper.world_search_people_auto_tv.getAdapter() == Helper.world_search_people_auto_tv_adapter
                && Helper.world_search_people_auto_tv_adapter.getCount() == 2, 10000));
        // The order of the two matches is not fixed, so the picked id is checked against both.
        View person = Helper.world_search_people_auto_tv_adapter.getView(1, null, new FrameLayout(main));
        String picked = ((TextView) person.findViewById(R.id.search_id_tv)).getText().toString();
        assertTrue(picked.equals("&i9srchAnna") || picked.equals("&i9srchAndy"));
        // The name line is the id without its '&' plus " Full". For example, "&i9srchAnna" shows
        // "i9srchAnna Full".
        assertEquals(picked.substring(1) + " Full", ((TextView) person.findViewById(R.id.search_name_tv)).getText().toString());
        person.findViewById(R.id.search_user_card).performClick();
        AppRun.assertOpensProfile(main, picked);
        // Opening the profile leaves no pending start action in Helper.mainactivity_start_todo.
        assertNull(Helper.mainactivity_start_todo);
    }

    @Test
    public void aNewSearchReplacesTheEarlierResults() throws Exception {
        AppRun.signUp("i9replOne", "+10900000041");
        AppRun.signUp("i9replOneMore", "+10900000042");
        AppRun.signUp("i9replViewer", "+10900000043");

        openWorldTab();
        Helper.world_search_people_auto_tv.setText("i9replOne");
        assertTrue(AppRun.loopUntil(() -> Helper.world_search_people_auto_tv_adapter.getCount() == 2, 10000));
        Helper.world_search_people_auto_tv.setText("i9replOneM");
        assertTrue(AppRun.loopUntil(() -> Helper.world_search_people_auto_tv_adapter.getCount() == 1, 10000));
        assertEquals("&i9replOneMore", ((com.gallerex.touch.Entity.User) Helper.world_search_people_auto_tv_adapter.getItem(0)).getUsername());
    }

    @Test
    public void aRefusedTokenLeavesTheWorldTabEmpty() throws Exception {
        // signUp returns the viewer's id, which then signs in with a token the server does not
        // accept.
        String viewer = AppRun.signUp("i9refusedViewer", "+10900000051");
        AppRun.signIn(viewer, "not-a-token");

        openWorldTab();
        AppRun.loop(1500);
        // With the token refused, the feed stays empty and the suggestion adapter is never set.
        // The people/items header also stays hidden.
        assertEquals(0, Helper.world_recyclerview.getAdapter().getItemCount());
        assertNull(Helper.world_suggestion_recyclerview.getAdapter());
        assertEquals(View.GONE, Helper.mainactivity_tabName_description.getVisibility());
    }

    // ------------------------------------------------------------------ support

    /** Starts the app signed in and picks the World tab of the bottom bar. */
    private static MainActivity openWorldTab() {
        // Index 1 of the bottom bar is the World tab.
        return AppRun.openTab(1, WorldFragment.class);
    }

    /** The items the world feed's adapter holds. */
    private static List<Item> feed() {
        // The list is read by reflection from the adapter's private "items" field.
        return AppRun.field(Helper.world_recyclerview_adapter, "items");
    }

    /**
     * IDs are kept in feed order. Any loading placeholder row fails the test here instead of being
     * counted as an item.
     */
    private static List<Integer> ids(List<Item> items) {
        List<Integer> ids = new ArrayList<>();
        for (Item item : items) {
            assertFalse(item.isLoadItem());
            ids.add(item.getID());
        }
        return ids;
    }

    private static String cardText(int position, int id) {
        RecyclerView.ViewHolder holder = Helper.world_recyclerview.findViewHolderForAdapterPosition(position);
        // A null result means the position is not bound yet, which lets callers retry.
        return holder == null ? null : ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    /**
     * The token and username used are those of the current signed-in user, read from settings.
     */
    private static CountStatistic counts() throws IOException {
        Context c = RuntimeEnvironment.getApplication();
        return ServiceGenerator.createService(ReportAPI.class).getAllCountsFromEveryTable(Setting.getDeviceToken(c),
                text(Setting.loadSetting(c, "user_information_table", "username", "test"))).execute().body();
    }

    /** Adds a cinema item of the signed-in user as Add_Cinema_Item_Fragment sends it, then its tags. */
    private static int addCinema(String title, String film, String access, String... tags) throws IOException {
        Context c = RuntimeEnvironment.getApplication();
        // The same cache file is overwritten on each call and sent as the item's image part.
        File image = new File(c.getCacheDir(), "i9_event.png");
        Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        Calendar start = Calendar.getInstance();
        // The event starts ten days from now.
        start.add(Calendar.DAY_OF_MONTH, 10);
        ItemAPI api = ServiceGenerator.createService(ItemAPI.class);
        // The event key "cinema" comes first, then the film, title and description. Access is
        // passed through, so callers choose PUBLIC or PRIVATE. The returned body is the new item's
        // ID.
        int id = api.addCinema(Setting.getDeviceToken(c), text("cinema"), text(film), text(title), text("About " + title),
                text("Hall 1"), text(Setting.getTime(start, true)), text("5"),
                text(Setting.loadSetting(c, "user_information_table", "username", "test")), text(access), text("false"),
                MultipartBody.Part.createFormData("file", image.getName(), RequestBody.create(MediaType.parse("image/*"), image)))
                .execute().body();
        // Each tag maps to "1" next to ITEM_ID and Token. With no tags, editTags still runs with
        // only those two keys, and a body of 0 marks success.
        Map<String, String> tagParts = new HashMap<>();
        for (String tag : tags)
            tagParts.put(tag, "1");
        tagParts.put("ITEM_ID", "" + id);
        tagParts.put("Token", Setting.getDeviceToken_str(c));
        assertEquals(Integer.valueOf(0), api.editTags(tagParts).execute().body());
        return id;
    }

    private static RequestBody text(String value) {
        // Every plain form field goes out as a text/plain part.
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }
}
