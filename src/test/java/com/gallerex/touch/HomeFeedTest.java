/*
 * Tests the home feed and the item screens by running the real activities in Robolectric against
 * the server that AppRun starts in this JVM. Each test makes fresh users through user(), which
 * signs the install in as the user just made, so the last user() call decides who the app runs as.
 * Items are posted through ItemAPI and follows through UserAPI.update. MainActivity or a detail
 * screen is then built, and run() polls the main looper until the views show the expected state.
 * Notifications are checked by reading each user's reports back through ReportAPI. setUp swaps
 * Picasso's singleton for one that serves every picture, and tearDown puts the saved one back.
 */
package com.gallerex.touch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.gallerex.touch.Activity.AddItemActivity;
import com.gallerex.touch.Activity.AttendersListActivity;
import com.gallerex.touch.Activity.EditItemActivity;
import com.gallerex.touch.Activity.Show_Item_Full_Information_Activity;
import com.gallerex.touch.Adapter.Home_Adapter;
import com.gallerex.touch.Entity.Item;
import com.gallerex.touch.Entity.Report;
import com.gallerex.touch.Interfaces.ItemAPI;
import com.gallerex.touch.Interfaces.ReportAPI;
import com.gallerex.touch.Interfaces.UserAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.Setting;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home feed and the item screens (summary, join, full information, attenders), run from
 * MainActivity against the stand-in server with items that the publishers post through ItemAPI.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {
    /**
     * After each test this pauses the activities still resumed and waits for server calls still on
     * their way, so a late answer does not land in the next test's screens.
     */
    @Rule
    public final TestRule host = AppRun.rule();

    /**
     * Static, so it keeps counting across the tests of this class and keeps two prefixes apart
     * even when both read the same nanoTime value.
     */
    private static int runs;
    private String prefix;
    private Context app;
    private Object picasso;

    @Before
    public void setUp() throws Exception {
        AppRun.start();
        app = RuntimeEnvironment.getApplication();
        // The prefix is "i7_", then nanoTime mod 1e9 in base 36, then the run count and "_". For
        // example, nanoTime mod 1e9 = 35 with runs = 0 gives "i7_z0_". signUp then puts "&" before
        // it, giving a username such as "&i7_z0_pub".
        prefix = "i7_" + Long.toString(System.nanoTime() % 1000000000L, 36) + (runs++) + "_";
        // Reads the current singleton, which may be null, before it is replaced, so that tearDown
        // can restore exactly this value.
        picasso = picassoSingleton().get(null);
        picassoSingleton().set(null, imageServingPicasso());
    }

    @After
    public void tearDown() throws Exception {
        // Restores the saved Picasso so that this class's image handler does not outlive its
        // tests.
        picassoSingleton().set(null, picasso);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void homeShowsFollowedItemsAddTileAndSummary() throws Exception {
        // pub is made first and viewer last, so the app runs signed in as viewer. The item gets
        // capacity 5 and the tags "film" and "night".
        User pub = user("pub");
        int cinema = pub.add("cinema", "Night show", in(Calendar.DAY_OF_MONTH, 3), 5, false, "film", "night");
        User viewer = user("viewer");
        viewer.follow(pub);

        // MainActivity reads the sign-in that user() saved, so it loads viewer's feed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = Helper.home_recyclerview;
        // Two rows means the add tile at row 0 plus the one followed item at row 1.
        assertTrue(run(() -> list.getAdapter().getItemCount() == 2));
        Home_Adapter.ViewHolder1 card = card(list, 1);
        // The category line is built from the cinema's film name "Noir", which User.add sends.
        // run() waits for all four texts because the card is filled after the server answers.
        assertTrue(run(() -> "Watch Noir".equals(card.category.getText().toString())
                && card.startDate.getText().length() > 0 && card.population.getText().length() > 0
                && card.publisherName.getText().length() > 0));
        // in() set the start 3 days and 2 hours ahead, so the difference gives days = 3 and months
        // = 0, which reads "in 3 days".
        assertEquals("in 3 days", card.startDate.getText().toString());
        assertEquals("Joined : 0 / 5", card.population.getText().toString());
        // The publisher is shown without the "&" that signUp put before the stored username.
        assertEquals(prefix + "pub", card.publisherName.getText().toString());
        assertEquals("Join", card.sticker.getText().toString());

        // The add tile asks for the type and opens the add screen for it.
        Home_Adapter.ViewHolder0 add = (Home_Adapter.ViewHolder0) holder(list, 0);
        assertEquals("You", add.publisherName.getText().toString());
        add.itemView.performClick();
        // Tapping the add tile shows a list dialog of types, and item 0 of that list is Cinema.
        assertTrue(run(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(types.getListView()).performItemClick(0);
        // getNextStartedActivity only reads the intent the tap asked for; no AddItemActivity is
        // built.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AddItemActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Cinema", intent.getStringExtra("Type"));

        // A tap on the card opens its summary, whose More opens the full information.
        card.itemView.performClick();
        // The comparison with types waits for a new dialog, because the type list would otherwise
        // still be the latest dialog.
        assertTrue(run(() -> ShadowDialog.getLatestDialog() != types && ShadowDialog.getLatestDialog().isShowing()));
        Dialog summary = ShadowDialog.getLatestDialog();
        TextView title = summary.findViewById(R.id.summary_item_title);
        TextView start = summary.findViewById(R.id.summary_item_start_date);
        assertTrue(run(() -> title.getText().length() > 0));
        assertEquals("Night show", title.getText().toString());
        assertEquals("in 3 days", start.getText().toString());
        // The no-attender text is shown because nobody has joined yet.
        assertEquals(View.VISIBLE, summary.findViewById(R.id.summary_no_attender_tv).getVisibility());
        summary.findViewById(R.id.summary_item_more_btn).performClick();
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Show_Item_Full_Information_Activity.class.getName(), intent.getComponent().getClassName());
        // The summary passes the capitalised type under "type" and the item id under "ID", the
        // same extras full() builds.
        assertEquals("Cinema", intent.getStringExtra("type"));
        assertEquals(cinema, intent.getIntExtra("ID", -1));
    }

    @Test
    public void cardsMarkExpiredAndSpecialEvents() throws Exception {
        User pub = user("pub");
        User friend = user("friend");
        // pub makes an invite code with the phone text "0912", and friend redeems it; the server
        // is expected to answer 0.
        String code = ServiceGenerator.createService(UserAPI.class).generateInviteCode(text(pub.token), text(pub.name), text("0912"))
                .execute().body().getEnc_str();
        assertEquals(Integer.valueOf(0), ServiceGenerator.createService(UserAPI.class)
                .updateCodeAndGetStars(text(friend.token), text(friend.name), text(code)).execute().body());
        // in(DAY_OF_MONTH, -1) also subtracts 2 hours, so the start is about 1 day 2 hours past.
        // That reads "1 day ago" and the card is marked expired.
        pub.add("concert", "Old tour", in(Calendar.DAY_OF_MONTH, -1), 5, false);
        // in(MONTH, 2) adds two calendar months and 2 hours. For example, 61 days ahead gives 61 /
        // 30 = 2, shown as "in 2 months".
        pub.add("trip", "Gold trip", in(Calendar.MONTH, 2), 5, true);
        User viewer = user("viewer");
        viewer.follow(pub);

        Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = Helper.home_recyclerview;
        // Three rows: the add tile, the later-posted trip at row 1, and the concert at row 2. The
        // newest post comes first here, as in the paging test.
        assertTrue(run(() -> list.getAdapter().getItemCount() == 3));
        Home_Adapter.ViewHolder1 special = card(list, 1);
        assertTrue(run(() -> special.sticker.getText().toString().equals("Join") && special.startDate.getText().length() > 0));
        assertEquals("in 2 months", special.startDate.getText().toString());
        // Drawables are compared by ConstantState, since each load of the same resource gives a
        // new instance that shares its state.
        assertEquals(drawable(R.drawable.sticker_special), special.sticker.getBackground().getConstantState());
        assertEquals(drawable(R.drawable.card_border), special.cardView.getBackground().getConstantState());
        Home_Adapter.ViewHolder1 expired = card(list, 2);
        assertTrue(run(() -> expired.sticker.getText().toString().equals("Expired")));
        assertEquals("1 day ago", expired.startDate.getText().toString());
        assertEquals(drawable(R.drawable.sticker), expired.sticker.getBackground().getConstantState());
        // Only the presence of a colour filter on the expired card's image is checked, not its
        // matrix.
        assertNotNull(expired.image.getColorFilter());
    }

    @Test
    public void homePagesThroughTheItemsOfFollowedUsersOnce() throws Exception {
        User pub = user("pub");
        User stranger = user("stranger");
        // stranger is not followed, so "Nope" must never show up. The expected list below does not
        // contain it.
        stranger.add("trip", "Nope", in(Calendar.DAY_OF_MONTH, 4), 5, false);
        User viewer = user("viewer");
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 13; i++) {
            // Item 7 is posted by viewer itself, so the expected feed includes the viewer's own
            // items as well as pub's.
            User by = i == 7 ? viewer : pub;
            by.add("trip", "T" + i, in(Calendar.DAY_OF_MONTH, 4), 5, false);
            // Each title is put at the front, so expected lists the newest post first. The trip's
            // category text is built from its location "Hall T" + i.
            expected.add(0, "Trip to Hall T" + i);
        }
        // viewer is made before the loop but follows only after all 13 posts, so the feed's first
        // load already finds them all.
        viewer.follow(pub);

        Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = Helper.home_recyclerview;
        // The first load fills 10 rows before any scrolling.
        assertTrue(run(() -> list.getAdapter().getItemCount() == 10));
        // Reaching the last row loads the next page behind a loading row, until a page comes empty.
        List<String> shown = new ArrayList<>();
        for (int position = 1; position <= expected.size(); position++) {
            int at = position;
            // Each round scrolls only once the row exists, because the next page may still be
            // loading when the list ends.
            assertTrue("row " + at, run(() -> {
                if (list.getAdapter().getItemCount() > at)
                    list.scrollToPosition(at);
                return list.findViewHolderForAdapterPosition(at) instanceof Home_Adapter.ViewHolder1;
            }));
            // A reused card shows its earlier item's texts until this item's event comes.
            Home_Adapter.ViewHolder1 card = (Home_Adapter.ViewHolder1) list.findViewHolderForAdapterPosition(at);
            // The result is not asserted here; a card that never catches up fails the final
            // comparison with expected instead.
            run(() -> card.category.getText().toString().equals(expected.get(at - 1)));
            shown.add(card.category.getText().toString());
        }
        // 14 rows is the add tile plus 13 items. View type 1 at row 13 means the last row is a
        // card, so no loading row was left once an empty page came back.
        assertTrue(run(() -> list.getAdapter().getItemCount() == 14 && list.getAdapter().getItemViewType(13) == 1));
        assertEquals(expected, shown);
    }

    @Test
    public void aNextPageLostOnTheWayLeavesNoLoadingRow() throws Exception {
        User pub = user("lostpub");
        // Eleven items make the first load fill 10 rows and leave more to fetch when the end is
        // reached.
        for (int i = 1; i <= 11; i++)
            pub.add("trip", "L" + i, in(Calendar.DAY_OF_MONTH, 4), 5, false);
        user("lostviewer").follow(pub);

        Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = Helper.home_recyclerview;
        assertTrue(run(() -> list.getAdapter().getItemCount() == 10));
        AtomicInteger requests = new AtomicInteger();
        // dropping makes every lazy-loading request fail as a lost network would, and counts the
        // attempts.
        try (AutoCloseable lost = AppRun.dropping("touch_get_home_items_by_lazy_loading.php", requests)) {
            assertTrue(run(() -> {
                // Scrolling repeats until at least one next-page request has actually been sent.
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                return requests.get() > 0;
            }));
            // Settling inside the try lets the failed calls finish while requests are still being
            // dropped.
            AppRun.settle();
        }
        // After the failure the count is back to the first page's 10, so neither a loading row nor
        // new items remain.
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void joinAndLeaveFromTheCard() throws Exception {
        User pub = user("pub");
        int cinema = pub.add("cinema", "Night show", in(Calendar.DAY_OF_MONTH, 3), 5, false);
        User viewer = user("viewer");
        viewer.follow(pub);

        Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = Helper.home_recyclerview;
        assertTrue(run(() -> list.getAdapter().getItemCount() == 2));
        Home_Adapter.ViewHolder1 card = card(list, 1);
        assertTrue(run(() -> card.sticker.getText().toString().equals("Join")));
        card.sticker.performClick();
        // Both conditions are polled because the report is filed asynchronously, after the join
        // itself has been saved.
        assertTrue(run(() -> attenders(cinema).equals(Arrays.asList(viewer.name)) && pub.reports().size() == 1));
        Report report = pub.reports().get(0);
        assertEquals("ATTEND_NEWS", report.getType());
        assertEquals(viewer.name, report.getValue());
        // value holds the joiner and sub_value holds the item id, the fields that sendNotification
        // fills for ATTEND_NEWS.
        assertEquals("" + cinema, report.getSubValue());
        // The holder is looked up again because the list may rebind row 1 to another ViewHolder
        // after the join.
        Home_Adapter.ViewHolder1 joined = card(list, 1);
        assertTrue(run(() -> joined.sticker.getText().toString().equals("Leave")
                && joined.population.getText().toString().equals("Joined : 1 / 5")));

        joined.sticker.performClick();
        assertTrue(run(() -> attenders(cinema).isEmpty()));
        Home_Adapter.ViewHolder1 left = card(list, 1);
        assertTrue(run(() -> left.sticker.getText().toString().equals("Join")));
        // Leaving files no report, so pub still has only the join's one.
        assertEquals(1, pub.reports().size());
    }

    @Test
    public void aFullOrExpiredEventIsNotJoined() throws Exception {
        User pub = user("pub");
        User other = user("other");
        // A capacity of 1 means the one attender added next fills the event.
        int full = pub.add("restaurant", "Full dinner", in(Calendar.DAY_OF_MONTH, 3), 1, false);
        attend(full, other);
        // Posted after the dinner, so this trip is row 1 and the dinner row 2. It started about 2
        // days and 2 hours ago.
        int old = pub.add("trip", "Old trip", in(Calendar.DAY_OF_MONTH, -2), 5, false);
        User viewer = user("viewer");
        viewer.follow(pub);

        Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = Helper.home_recyclerview;
        assertTrue(run(() -> list.getAdapter().getItemCount() == 3));
        Home_Adapter.ViewHolder1 expired = card(list, 1);
        assertTrue(run(() -> expired.sticker.getText().toString().equals("Expired")));
        expired.sticker.performClick();
        assertTrue(run(() -> app.getString(R.string.expired_item).equals(ShadowToast.getTextOfLatestToast())));
        Home_Adapter.ViewHolder1 dinner = card(list, 2);
        assertTrue(run(() -> dinner.population.getText().toString().equals("Joined : 1 / 1")));
        dinner.sticker.performClick();
        assertTrue(run(() -> app.getString(R.string.full_event_msg).equals(ShadowToast.getTextOfLatestToast())));
        // The refused join leaves the attenders list unchanged on the server.
        assertEquals(Arrays.asList(other.name), attenders(full));
        assertTrue(attenders(old).isEmpty());
        // Neither refused tap filed a report.
        assertTrue(pub.reports().isEmpty());
    }

    /**
     * The very tall screen lets every card be laid out and bound at once.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void theLastSeatTellsThePublisherOfThatCard() throws Exception {
        User second = user("second");
        second.add("cinema", "Big room", in(Calendar.DAY_OF_MONTH, 3), 9, false);
        User first = user("first");
        // first posts after second, so Small room is row 1 and Big room row 2.
        int small = first.add("cinema", "Small room", in(Calendar.DAY_OF_MONTH, 3), 1, false);
        User viewer = user("viewer");
        // viewer follows both publishers in one call.
        viewer.follow(first, second);

        Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = Helper.home_recyclerview;
        assertTrue(run(() -> list.getAdapter().getItemCount() == 3));
        // Every card is bound before the tap, the other one last.
        Home_Adapter.ViewHolder1 room = card(list, 1), big = card(list, 2);
        assertTrue(run(() -> big.population.getText().toString().equals("Joined : 0 / 9")
                && room.population.getText().toString().equals("Joined : 0 / 1")));
        // Joining Small room takes its only seat, which should file CAPACITY_NEWS.
        room.sticker.performClick();
        assertTrue(run(() -> first.reports().size() == 1));
        Report report = first.reports().get(0);
        assertEquals("CAPACITY_NEWS", report.getType());
        // For CAPACITY_NEWS the value holds the item id, and the report goes to the owner of the
        // tapped item only.
        assertEquals("" + small, report.getValue());
        assertTrue(second.reports().isEmpty());
    }

    @Test
    public void fullInformationShowsTheEventAndJoins() throws Exception {
        User pub = user("pub");
        Calendar start = in(Calendar.DAY_OF_MONTH, 3);
        // The title "Night show" also yields the location "Hall Night show" and the description
        // "About Night show" in User.add.
        int cinema = pub.add("cinema", "Night show", start, 5, false, "film", "night");
        User viewer = user("viewer");
        viewer.follow(pub);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity full = openFromHome(main);
        TextView title = full.findViewById(R.id.detail_cinema_item_title);
        assertTrue(run(() -> "Night show".equals(title.getText().toString())));
        assertEquals("Noir", this.<TextView>view(full, R.id.detail_cinema_item_film_name).getText().toString());
        assertEquals("Hall Night show", this.<TextView>view(full, R.id.detail_cinema_item_location).getText().toString());
        assertEquals("About Night show", this.<TextView>view(full, R.id.detail_cinema_item_description).getText().toString());
        assertEquals("0 / 5", this.<TextView>view(full, R.id.detail_cinema_item_attenders).getText().toString());
        assertEquals("PUBLIC", this.<TextView>view(full, R.id.detail_cinema_item_accesstype).getText().toString());
        // The expected text uses the same pattern as Setting.getShownTime. User.add stores only
        // hour and minute, so the seconds of start do not matter.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(start.getTime()),
                this.<TextView>view(full, R.id.detail_cinema_item_choose_date).getText().toString());
        // Tags are compared as sets because their order is not kept.
        assertEquals(new java.util.HashSet<>(Arrays.asList("film", "night")),
                new java.util.HashSet<>(this.<mabbas007.tagsedittext.TagsEditText>view(full, R.id.detail_cinema_item_tags).getTags()));
        // The edit text stays hidden because the signed-in viewer is not the publisher.
        assertEquals(View.GONE, full.findViewById(R.id.show_item_full_item_save_text).getVisibility());

        TextView join = full.findViewById(R.id.show_item_full_item_back_join_tv);
        assertTrue(run(() -> join.getVisibility() == View.VISIBLE && "Join".equals(join.getText().toString())));
        join.performClick();
        assertTrue(run(() -> "Leave".equals(join.getText().toString())));
        assertEquals(Arrays.asList(viewer.name), attenders(cinema));
    }

    @Test
    public void thePublisherEditsFromFullInformation() throws Exception {
        User pub = user("pub");
        // pub is the only user made, so the install runs as the publisher and the edit text should
        // appear.
        int trip = pub.add("trip", "Long trip", in(Calendar.DAY_OF_MONTH, 5), 5, false);

        // full() builds the screen directly, as a report would open it, without going through the
        // feed.
        Activity full = full("Trip", trip);
        TextView edit = full.findViewById(R.id.show_item_full_item_save_text);
        assertTrue(run(() -> edit.getVisibility() == View.VISIBLE));
        edit.performClick();
        Intent intent = shadowOf(full).getNextStartedActivity();
        assertEquals(EditItemActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(trip, intent.getIntExtra("ID", -1));
        assertEquals("Trip", intent.getStringExtra("type"));
    }

    @Test
    public void fullInformationRefusesExpiredAndFullEvents() throws Exception {
        User pub = user("pub");
        User other = user("other");
        int old = pub.add("concert", "Old tour", in(Calendar.DAY_OF_MONTH, -1), 5, false);
        int small = pub.add("conference", "Small talk", in(Calendar.DAY_OF_MONTH, 1), 1, false);
        attend(small, other);
        // Made only so that the install is signed in as someone other than pub and other; the
        // return value is not needed.
        user("viewer");

        Activity expired = full("Concert", old);
        TextView range = expired.findViewById(R.id.detail_concert_item_attenders);
        assertTrue(run(() -> "0 / 5".equals(range.getText().toString())));
        // The join control is hidden once the event has started.
        assertEquals(View.GONE, expired.findViewById(R.id.show_item_full_item_back_join_tv).getVisibility());

        Activity talk = full("Conference", small);
        TextView join = talk.findViewById(R.id.show_item_full_item_back_join_tv);
        // For the full event the control is still shown, and the refusal comes only as a toast on
        // tap.
        assertTrue(run(() -> join.getVisibility() == View.VISIBLE));
        join.performClick();
        assertTrue(run(() -> app.getString(R.string.full_event_msg).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(Arrays.asList(other.name), attenders(small));
    }

    @Test
    public void thePublisherMessagesTheAttenders() throws Exception {
        User x = user("x");
        User y = user("y");
        // pub is made last, so the publisher is signed in. openFromHome still finds two rows
        // because the feed includes the viewer's own items.
        User pub = user("pub");
        int cinema = pub.add("cinema", "Night show", in(Calendar.DAY_OF_MONTH, 3), 5, false);
        attend(cinema, x, y);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity full = openFromHome(main);
        TextView range = full.findViewById(R.id.detail_cinema_item_attenders);
        assertTrue(run(() -> "2 / 5".equals(range.getText().toString())));
        full.findViewById(R.id.detail_cinema_item_attenders_row).performClick();
        // AppRun.next builds the activity the tap on the attenders row asked for.
        Activity attenders = AppRun.next(full);
        assertTrue(attenders instanceof AttendersListActivity);
        List<String> texts = new ArrayList<>();
        assertTrue(run(() -> {
            // The list is cleared each round because texts() collects the whole screen again.
            texts.clear();
            AppRun.texts(attenders.getWindow().getDecorView(), texts);
            return texts.contains(x.fullName()) && texts.contains(y.fullName());
        }));
        TextView broadcast = attenders.findViewById(R.id.detail_broadcast_message_tv);
        // This is the text shown while the item has no broadcast message yet.
        assertEquals("Not Set Yet !", broadcast.getText().toString());

        View send = attenders.findViewById(R.id.detail_send_message_btn);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        this.<TextView>view(dialog, R.id.detail_attenders_send_message_message_et).setText("Meet at the door");
        dialog.findViewById(R.id.detail_attenders_send_message_send_message_tv).performClick();
        // Each attender's report and the updated broadcast text arrive asynchronously, so all
        // three are polled together.
        assertTrue(run(() -> x.reports().size() == 1 && y.reports().size() == 1
                && "Meet at the door".equals(broadcast.getText().toString())));
        for (User attender : Arrays.asList(x, y)) {
            Report report = attender.reports().get(0);
            assertEquals("MESSAGE_NEWS", report.getType());
            // For MESSAGE_NEWS the value holds the sender, here the publisher, and sub_value holds
            // the item id.
            assertEquals(pub.name, report.getValue());
            assertEquals("" + cinema, report.getSubValue());
        }
        // The message is also stored on the item, read back through ItemAPI.
        assertEquals("Meet at the door", item(cinema).getBroadcastMessage());
    }

    @Test
    public void aFailedAttenderLookupLeavesOutOnlyThatAttendersReport() throws Exception {
        User x = user("x");
        User y = user("y");
        User pub = user("pub");
        int cinema = pub.add("cinema", "Night show", in(Calendar.DAY_OF_MONTH, 3), 5, false);
        attend(cinema, x, y);

        Activity own = attendersOf(cinema);
        View send = own.findViewById(R.id.detail_send_message_btn);
        assertTrue(run(() -> send.getVisibility() == View.VISIBLE));
        send.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        this.<TextView>view(dialog, R.id.detail_attenders_send_message_message_et).setText("Meet at the door");
        // Only requests to touch_get_profile.php whose body contains y's username get a 500. Other
        // lookups, x's included, reach the server as usual.
        try (AutoCloseable failing = AppRun.serverError("touch_get_profile.php", y.name)) {
            dialog.findViewById(R.id.detail_attenders_send_message_send_message_tv).performClick();
            assertTrue(run(() -> x.reports().size() == 1));
            // Settling before the try closes makes the failing answer for y arrive while the error
            // is still served.
            AppRun.settle();
        }
        // y's failed lookup cost y its report, while x's arrived above.
        assertTrue(y.reports().isEmpty());
    }

    @Test
    public void onlyThePublisherSendsAndOnlyWithText() throws Exception {
        User x = user("x");
        User pub = user("pub");
        int cinema = pub.add("cinema", "Night show", in(Calendar.DAY_OF_MONTH, 3), 5, false);
        attend(cinema, x);

        Activity own = attendersOf(cinema);
        View send = own.findViewById(R.id.detail_send_message_btn);
        assertTrue(run(() -> send.getVisibility() == View.VISIBLE));
        send.performClick();
        // The send tap comes with no message typed, so it only shows the toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.detail_attenders_send_message_send_message_tv).performClick();
        assertEquals(app.getString(R.string.no_message_typed), ShadowToast.getTextOfLatestToast());

        // Switches the saved sign-in to x without a new sign-up. Screens built after this run as
        // x.
        x.signIn();
        Activity other = attendersOf(cinema);
        TextView broadcast = other.findViewById(R.id.detail_broadcast_message_tv);
        // Both the broadcast text and the list fragment are awaited, so the send button's
        // visibility is checked after the screen has loaded.
        assertTrue(run(() -> "Not Set Yet !".equals(broadcast.getText().toString())
                && other.getFragmentManager().findFragmentById(R.id.detail_attenders_list_fragment) != null));
        assertEquals(View.GONE, other.findViewById(R.id.detail_send_message_btn).getVisibility());
        // The empty send above filed nothing for x.
        assertTrue(x.reports().isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Picasso whose pictures from the fixed hosts that the code names (*.example, not reachable here)
     * come back as one plain bitmap, so that the screens' steps after a loaded picture run.
     */
    private static Picasso imageServingPicasso() {
        // Built on the application context, with one extra request handler in front of Picasso's
        // own.
        return new Picasso.Builder(RuntimeEnvironment.getApplication()).addRequestHandler(new RequestHandler() {
            @Override
            public boolean canHandleRequest(Request data) {
                // Only URIs whose host ends in ".example" are taken. Any other URI is left to
                // Picasso's usual handlers.
                return data.uri != null && data.uri.getHost() != null && data.uri.getHost().endsWith(".example");
            }

            @Override
            public Result load(Request request, int networkPolicy) {
                // Every matching request gives a fresh blank 8x8 bitmap, reported as loaded from
                // the network.
                return new Result(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), Picasso.LoadedFrom.NETWORK);
            }
        }).build();
    }

    /** Picasso.get()'s instance, set here for this class's tests only. */
    private static java.lang.reflect.Field picassoSingleton() throws NoSuchFieldException {
        // Picasso.get() returns this private static field when it is set, so writing it changes
        // the instance the app's screens use.
        java.lang.reflect.Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        return singleton;
    }

    /** Runs the main looper, with its clock, until the condition holds or 10 s have passed. */
    private static boolean run(BooleanSupplier condition) {
        // Each round moves the looper clock on by 50 ms, so delayed posts and frames run. The
        // limit is 10 s of wall time.
        return AppRun.loopUntil(condition, 10000, Duration.ofMillis(50));
    }

    private static Drawable.ConstantState drawable(int id) {
        return RuntimeEnvironment.getApplication().getResources().getDrawable(id).getConstantState();
    }

    /** From the home list: a tap on the first card opens its summary, whose More opens the full information. */
    private static Activity openFromHome(MainActivity main) {
        RecyclerView list = Helper.home_recyclerview;
        // Exactly two rows is expected: the add tile and one item card.
        assertTrue(run(() -> list.getAdapter().getItemCount() == 2));
        card(list, 1).itemView.performClick();
        assertTrue(run(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        ShadowDialog.getLatestDialog().findViewById(R.id.summary_item_more_btn).performClick();
        // Builds the full-information activity that the More tap asked for.
        Activity full = AppRun.next(main);
        assertTrue(full instanceof Show_Item_Full_Information_Activity);
        return full;
    }

    /** The full information as a report or the summary opens it: type and item id. */
    private Activity full(String type, int id) {
        // The item id goes in as an int under "ID", with the capitalised type under "type".
        Intent intent = new Intent(app, Show_Item_Full_Information_Activity.class).putExtra("type", type).putExtra("ID", id);
        return Robolectric.buildActivity(Show_Item_Full_Information_Activity.class, intent).setup().get();
    }

    /** The attenders list as the detail screens open it: the item id as text. */
    private Activity attendersOf(int id) {
        // The id goes as a String under "ITEM_ID", unlike full(), which passes an int.
        Intent intent = new Intent(app, AttendersListActivity.class).putExtra("ITEM_ID", "" + id);
        return Robolectric.buildActivity(AttendersListActivity.class, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V view(Object in, int id) {
        // in must be an Activity or a Dialog; anything else fails the Dialog cast.
        return (V) (in instanceof Activity ? ((Activity) in).findViewById(id) : ((Dialog) in).findViewById(id));
    }

    private static Item item(int id) {
        try {
            // Synchronous read by id with an empty token text, run on the test thread.
            return ServiceGenerator.createService(ItemAPI.class).get(text(""), text("" + id)).execute().body();
        } catch (java.io.IOException e) {
            // Wrapped as unchecked so the helper can be called inside run() conditions.
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static List<String> attenders(int item) {
        return item(item).getAttenders();
    }

    /** Sets the attenders as a join does: the whole list through update_item. */
    private static void attend(int item, User... users) throws Exception {
        List<String> names = new ArrayList<>();
        for (User user : users)
            names.add(user.name);
        Map<String, String> fields = new HashMap<>();
        fields.put("ID", "" + item);
        fields.put("attenders", new Gson().toJson(names));
        // Replaces the whole attenders list, sent with the first given user's token. Calling it
        // with no users fails on users[0].
        fields.put("Token", users[0].token);
        assertEquals(Integer.valueOf(0), ServiceGenerator.createService(ItemAPI.class).update_item(fields).execute().body());
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // Scrolling first lets a layout pass create the row. The holder can be null until then,
        // hence the poll.
        list.scrollToPosition(position);
        assertTrue("row " + position, run(() -> list.findViewHolderForAdapterPosition(position) != null));
        return list.findViewHolderForAdapterPosition(position);
    }

    private static Home_Adapter.ViewHolder1 card(RecyclerView list, int position) {
        // The cast fails if the row is the add tile or a loading row.
        return (Home_Adapter.ViewHolder1) holder(list, position);
    }

    private static Calendar in(int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(field, amount);
        // The extra 2 hours go the same way as amount, so seconds passing during a test do not
        // drop the shown count. For example, in(DAY_OF_MONTH, 3) is 3 days 2 hours ahead and still
        // reads "in 3 days". An amount of 0 moves 2 hours back.
        calendar.add(Calendar.HOUR_OF_DAY, amount > 0 ? 2 : -2);
        return calendar;
    }

    private static RequestBody text(String value) {
        // A text/plain part, the same form as Setting's own private text helper.
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    private User user(String name) throws Exception {
        // The phone is "0912" plus a seven-digit number, 1000000 to 9999998. signUp also signs the
        // install in as this user.
        String username = AppRun.signUp(prefix + name, "0912" + (1000000 + (int) (System.nanoTime() % 8999999)));
        // Reads back the token that signUp has just saved for this user.
        return new User(username, Setting.getDeviceToken_str(app));
    }

    /** A signed-up user: posts items, follows, and reads its reports through the app's APIs. */
    private class User {
        /**
         * name is the username as stored, with its leading "&".
         */
        final String name, token;

        User(String name, String token) {
            this.name = name;
            this.token = token;
        }

        /** Posts an item as the add forms do (one request, then the tags); gives its id. */
        int add(String key, String title, Calendar start, int range, boolean special, String... tags) throws Exception {
            ItemAPI api = ServiceGenerator.createService(ItemAPI.class);
            // Each post carries the same 3-byte image part named event.png.
            MultipartBody.Part image = MultipartBody.Part.createFormData("file", "event.png",
                    RequestBody.create(MediaType.parse("image/*"), new byte[]{1, 2, 3}));
            // The start is written by Setting.getTime with the zero-based month, the form
            // getShownTime reads back. extra is the title's first word, sent as the concert's and
            // conference's own field.
            RequestBody t = text(token), k = text(key), ti = text(title), d = text("About " + title), l = text("Hall " + title),
                    s = text(Setting.getTime(start, true)), r = text("" + range), p = text(name), a = text("PUBLIC"),
                    sp = text("" + special), extra = text(title.split(" ")[0]);
            Integer id;
            switch (key) {
                // Cinema posts the film name "Noir", and restaurant posts "DINNER" as its own
                // field.
                case "cinema": id = api.addCinema(t, k, text("Noir"), ti, d, l, s, r, p, a, sp, image).execute().body(); break;
                case "concert": id = api.addConcert(t, k, extra, ti, d, l, s, r, p, a, sp, image).execute().body(); break;
                case "conference": id = api.addConference(t, k, extra, ti, d, l, s, r, p, a, sp, image).execute().body(); break;
                case "restaurant": id = api.addRestaurant(t, k, text("DINNER"), ti, d, l, s, r, p, a, sp, image).execute().body(); break;
                // Any other key, "trip" included, posts through addTrip.
                default: id = api.addTrip(t, k, ti, d, l, s, r, p, a, sp, image).execute().body(); break;
            }
            assertNotNull(id);
            assertTrue(id > 0);
            Map<String, String> tagFields = new HashMap<>();
            // Each tag is sent as its own field with the value "1", beside ITEM_ID and Token.
            for (String tag : tags)
                tagFields.put(tag, "1");
            tagFields.put("ITEM_ID", "" + id);
            tagFields.put("Token", token);
            assertEquals(Integer.valueOf(0), api.editTags(tagFields).execute().body());
            return id;
        }

        /** Follows the other user as an accepted follow request leaves both lists. */
        void follow(User... others) throws Exception {
            UserAPI api = ServiceGenerator.createService(UserAPI.class);
            List<String> followings = new ArrayList<>();
            for (User other : others) {
                followings.add(other.name);
                Map<String, String> theirs = new HashMap<>();
                theirs.put("username", other.name);
                // Sets the other user's followers to only this user, replacing any earlier list,
                // and sends it with this user's token.
                theirs.put("followers", new Gson().toJson(Arrays.asList(name)));
                theirs.put("Token", token);
                assertEquals(Integer.valueOf(0), api.update(theirs).execute().body());
            }
            Map<String, String> mine = new HashMap<>();
            mine.put("username", name);
            // Own followings become exactly the given users, so a later call replaces rather than
            // adds.
            mine.put("followings", new Gson().toJson(followings));
            mine.put("Token", token);
            assertEquals(Integer.valueOf(0), api.update(mine).execute().body());
        }

        /** The name that AppRun.signUp gives, as the screens show it. */
        String fullName() {
            // Drops the "&" and adds " Full", as signUp sets the name. For example, "&i7_z0_x"
            // gives "i7_z0_x Full".
            return name.substring(1) + " Full";
        }

        List<Report> reports() {
            try {
                // Each user reads their own reports with their own token.
                return ServiceGenerator.createService(ReportAPI.class).get(text(token), text(name)).execute().body();
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }

        void signIn() {
            // Only activities built afterwards read this sign-in; screens already open keep what
            // they loaded.
            AppRun.signIn(name, token);
        }
    }
}
