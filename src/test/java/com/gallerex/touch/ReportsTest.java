/*
 * Drives the notifications tab of MainActivity against the server under Robolectric. Each test
 * signs up several users through AppRun, builds follow requests, items and reports with the same
 * API calls and Setting.sendNotification that the app uses, then signs the viewer back in and
 * opens tab 3. It then checks the rows bound from Helper.report_recyclerview_adapter, taps their
 * buttons and cards, and checks the server afterwards. token() returns whichever account signed up
 * last, so each account's token is captured right after its sign-up, and the viewer is signed in
 * again before the tab opens.
 */
package com.gallerex.touch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.gallerex.touch.Activity.Show_Item_Full_Information_Activity;
import com.gallerex.touch.Entity.Item;
import com.gallerex.touch.Entity.Report;
import com.gallerex.touch.Entity.User;
import com.gallerex.touch.Fragment.NotificationFragment;
import com.gallerex.touch.Interfaces.ItemAPI;
import com.gallerex.touch.Interfaces.ReportAPI;
import com.gallerex.touch.Interfaces.UserAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Enums.NotificationSendType;
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.Setting;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Reports tab (NotificationFragment, Report_Adapter) with reports that other users' actions filed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class ReportsTest {
    /**
     * Each test runs under the rule that AppRun.rule() builds; every AppRun call below runs inside
     * it.
     */
    @Rule
    public final TestRule host = AppRun.rule();

    /**
     * Longer than 50 characters, so the row shows only its first 50 while the display dialog shows
     * all of it.
     */
    private static final String MESSAGE = "Doors open at seven, bring your ticket and a warm coat for the night";

    @Test
    public void reportsTabShowsEachTypeAndItsItem() throws Exception {
        String viewer = AppRun.signUp("i11showVic", "+11100000001");
        // Taken straight after the viewer's sign-up, because the sign-ups that follow replace what
        // token() returns.
        String viewerToken = token();
        // Created while the viewer is signed in, so it belongs to the viewer; with its range of
        // "2", listing two attenders later produces the capacity report.
        int vicItem = addCinema("Vic film night", "2");
        String ray = AppRun.signUp("i11showRay", "+11100000002");
        // The viewer's first report (count 1) is the oldest, so it ends up as the last row.
        askToFollow(ray, viewer);
        String ben = AppRun.signUp("i11showBen", "+11100000003");
        join(vicItem, ben);
        // The count passed to file() is the viewer's running total after this report: 1 from the
        // follow request plus this one.
        file(NotificationSendType.ATTEND_NEWS, ben, viewer, vicItem, 2);
        String cal = AppRun.signUp("i11showCal", "+11100000004");
        // join() replaces the whole attender list, so Ben is passed again together with Cal.
        join(vicItem, ben, cal);
        file(NotificationSendType.CAPACITY_NEWS, cal, viewer, vicItem, 3);
        String pam = AppRun.signUp("i11showPam", "+11100000005");
        // Pam is now the signed-in user, so Pam owns this item, and the attender message below is
        // written with Pam's token.
        int pamItem = addCinema("Pam film night", "5");
        join(pamItem, viewer);
        Map<String, String> message = new HashMap<>();
        message.put("ID", "" + pamItem);
        message.put("To_Attenders_Message", MESSAGE);
        message.put("Token", token());
        // Each server write in these tests answers 0 when it succeeds.
        assertEquals(Integer.valueOf(0), ServiceGenerator.createService(ItemAPI.class).update_item(message).execute().body());
        file(NotificationSendType.MESSAGE_NEWS, pam, viewer, pamItem, 4);
        // An item of -1 makes file() send no item entity, because the update report names no item.
        file(NotificationSendType.UPDATE_NEWS, pam, viewer, -1, 5);
        // Restores the viewer's session so that the tab loads the viewer's five reports.
        AppRun.signIn(viewer, viewerToken);

        MainActivity main = openReportsTab();
        // The tab header shows the viewer's report count only after the fragment has fetched it.
        assertTrue(AppRun.loopUntil(() -> "5 Reports".equals(Helper.mainactivity_tabName_description.getText().toString())
                && Helper.mainactivity_tabName_description.getVisibility() == View.VISIBLE, 10000));
        assertEquals("Notification", Helper.mainactivity_tabName.getText().toString());
        // Newest first.
        assertTrue(AppRun.loopUntil(() -> rowsShow(
                new String[]{"Touch", "Get the newest version right now!"},
                new String[]{"i11showPam", "sent you message ' " + MESSAGE.substring(0, 50) + " ' ..."},
                new String[]{"Cinema", "reached to maximum attenders !"},
                new String[]{"i11showBen", "attended to event ' Vic film night '"},
                new String[]{"i11showRay", "sent you a following request"}), 10000));
        // Settling lets the per-row loads finish before the visibility and button checks read the
        // rows.
        AppRun.settle();
        assertEquals(View.VISIBLE, Helper.report_recyclerview.getVisibility());
        assertEquals(View.GONE, Helper.report_no_event_tv.getVisibility());
        // Filed just now.
        for (int i = 0; i < 5; i++)
            assertEquals("0 m", text(i, R.id.report_date));
        // The seconds count: filed at the last second of the minute before last, 61 to 118 s ago.
        while (Calendar.getInstance().get(Calendar.SECOND) > 57)
            Thread.sleep(200);
        Calendar filed = Calendar.getInstance();
        filed.add(Calendar.MINUTE, -2);
        filed.set(Calendar.SECOND, 59);
        // Report 0 is copied through Gson with only its timeStamp replaced, in the adapter's own
        // yyyy-MM-dd HH:mm:ss form, and put back into the adapter's private list. Rebinding its
        // row then recomputes the date text from the new stamp.
        List<Report> reports = AppRun.field(Helper.report_recyclerview_adapter, "list");
        JsonObject update = new Gson().toJsonTree(reports.get(0)).getAsJsonObject();
        update.addProperty("timeStamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(filed.getTime()));
        reports.set(0, new Gson().fromJson(update, Report.class));
        Helper.report_recyclerview_adapter.bindViewHolder(Helper.report_recyclerview.findViewHolderForAdapterPosition(0), 0);
        assertEquals("1 m", text(0, R.id.report_date));
        // Newest first, the rows hold the update, message, capacity, attend and follow-request
        // reports; only the update, message and follow rows carry a button.
        assertEquals("receive", text(0, R.id.report_btn));
        assertEquals("display", text(1, R.id.report_btn));
        assertEquals(View.GONE, row(2).findViewById(R.id.report_btn).getVisibility());
        assertEquals(View.GONE, row(3).findViewById(R.id.report_btn).getVisibility());
        assertEquals("CONFIRM", text(4, R.id.report_btn));

        // getNextStartedActivity takes the intent off the queue, so the card checks below see only
        // the intents their own clicks start.
        row(0).findViewById(R.id.report_btn).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.gallerex.touch", store.getData().toString());

        row(1).findViewById(R.id.report_btn).performClick();
        // The display button shows the whole message, not the 50-character cut that the row text
        // uses.
        assertEquals(MESSAGE, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The item reports open the item's full information.
        assertOpensItem(main, 1, pamItem);
        assertOpensItem(main, 2, vicItem);
        assertOpensItem(main, 3, vicItem);

        // A row rebound to another report before its answers come shows that report alone.
        RecyclerView.ViewHolder reused = Helper.report_recyclerview.findViewHolderForAdapterPosition(3);
        // Binding position 3 starts that row's loads, and binding position 0 straight away means
        // their answers arrive while the holder already shows report 0.
        Helper.report_recyclerview_adapter.bindViewHolder(reused, 3);
        Helper.report_recyclerview_adapter.bindViewHolder(reused, 0);
        AppRun.settle();
        assertEquals("Touch", ((TextView) reused.itemView.findViewById(R.id.report_title)).getText().toString());
        assertEquals("Get the newest version right now!", ((TextView) reused.itemView.findViewById(R.id.report_text)).getText().toString());
    }

    @Test
    public void confirmAcceptsTheFollowRequestAndATapOpensTheRequester() throws Exception {
        String viewer = AppRun.signUp("i11confVic", "+11100000011");
        String viewerToken = token();
        String ray = AppRun.signUp("i11confRay", "+11100000012");
        askToFollow(ray, viewer);
        AppRun.signIn(viewer, viewerToken);

        MainActivity main = openReportsTab();
        assertTrue(AppRun.loopUntil(() -> rowsShow(new String[]{"i11confRay", "sent you a following request"}), 10000));
        // The buttons are wired when the second fetch of the requester arrives.
        AppRun.settle();
        row(0).findViewById(R.id.report_btn).performClick();
        assertTrue(AppRun.loopUntil(() -> "Accepted Successfully !".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(AppRun.loopUntil(() -> reportCount(viewer) == 0, 10000));
        assertTrue(profile(ray).getFollowings().contains(viewer));
        assertTrue(profile(ray).getFollowings_queue().isEmpty());
        assertTrue(profile(viewer).getFollowers().contains(ray));

        AppRun.settle();
        row(0).findViewById(R.id.report_card).performClick();
        AppRun.assertOpensProfile(main, ray);
    }

    @Test
    public void confirmOfAWithdrawnRequestShowsAnError() throws Exception {
        String viewer = AppRun.signUp("i11gone_Vic", "+11100000021");
        String viewerToken = token();
        String ray = AppRun.signUp("i11gone_Ray", "+11100000022");
        askToFollow(ray, viewer);
        Map<String, String> withdraw = new HashMap<>();
        withdraw.put("username", ray);
        withdraw.put("followings_queue", "[]");
        withdraw.put("Token", token());
        assertEquals(Integer.valueOf(0), ServiceGenerator.createService(UserAPI.class).update(withdraw).execute().body());
        AppRun.signIn(viewer, viewerToken);

        openReportsTab();
        assertTrue(AppRun.loopUntil(() -> rowsShow(new String[]{"i11gone", "sent you a following request"}), 10000));
        AppRun.settle();
        row(0).findViewById(R.id.report_btn).performClick();
        assertTrue(AppRun.loopUntil(() -> "An error occurred".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(profile(viewer).getFollowers().isEmpty());
        assertEquals(1, reportCount(viewer));
    }

    @Test
    public void deleteRemovesTheReportAndTheLastLeavesTheEmptyText() throws Exception {
        String viewer = AppRun.signUp("i11delVic", "+11100000031");
        String viewerToken = token();
        String pam = AppRun.signUp("i11delPam", "+11100000032");
        file(NotificationSendType.UPDATE_NEWS, pam, viewer, -1, 1);
        AppRun.signIn(viewer, viewerToken);

        MainActivity main = openReportsTab();
        assertTrue(AppRun.loopUntil(() -> rowsShow(new String[]{"Touch", "Get the newest version right now!"}), 10000));
        delete(0);
        assertTrue(AppRun.loopUntil(() -> Helper.report_recyclerview_adapter.getItemCount() == 0, 10000));
        assertEquals(View.GONE, Helper.report_recyclerview.getVisibility());
        assertEquals(View.VISIBLE, Helper.report_no_event_tv.getVisibility());
        assertEquals(0, reportCount(viewer));

        // Opened again, the tab finds none.
        Helper.mainactivity_bottombar.setCurrentItem(3);
        assertTrue(AppRun.loopUntil(() -> "0 Reports".equals(Helper.mainactivity_tabName_description.getText().toString()), 10000));
        assertEquals(View.VISIBLE, Helper.report_no_event_tv.getVisibility());
        assertEquals(View.GONE, Helper.report_recyclerview.getVisibility());
    }

    @Test
    public void deleteOfAReportAlreadyGoneShowsAnErrorAndKeepsTheRow() throws Exception {
        String viewer = AppRun.signUp("i11keepVic", "+11100000041");
        String viewerToken = token();
        String pam = AppRun.signUp("i11keepPam", "+11100000042");
        file(NotificationSendType.UPDATE_NEWS, pam, viewer, -1, 1);
        AppRun.signIn(viewer, viewerToken);

        openReportsTab();
        assertTrue(AppRun.loopUntil(() -> rowsShow(new String[]{"Touch", "Get the newest version right now!"}), 10000));
        // Deleted meanwhile from another device.
        int id = ServiceGenerator.createService(ReportAPI.class).get(Setting.getDeviceToken(context()), text(viewer)).execute().body().get(0).getId();
        assertEquals(Integer.valueOf(0), ServiceGenerator.createService(ReportAPI.class).delete(viewerToken, id).execute().body());
        delete(0);
        assertTrue(AppRun.loopUntil(() -> "An error occurred".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(1, Helper.report_recyclerview_adapter.getItemCount());
        assertEquals(View.VISIBLE, Helper.report_recyclerview.getVisibility());
    }

    // ------------------------------------------------------------------ support

    private static MainActivity openReportsTab() {
        // Tab 3 of the bottom bar hosts NotificationFragment.
        return AppRun.openTab(3, NotificationFragment.class);
    }

    /**
     * The 360 by 900 dp screen set on the class lets all five rows lay out;
     * findViewHolderForAdapterPosition finds only laid-out rows and gives null for the others.
     */
    private static View row(int position) {
        RecyclerView.ViewHolder holder = Helper.report_recyclerview.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(int position, int id) {
        // Throws when the row is not laid out, so it is called only after rowsShow has passed or a
        // row is known to be shown.
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** Whether the rows show these titles (by their start) and texts, in order. */
    private static boolean rowsShow(String[]... rows) {
        // Returns false until the fragment has created the adapter and the counts match, which
        // lets it serve as a loopUntil condition while the rows load.
        if (Helper.report_recyclerview_adapter == null || Helper.report_recyclerview_adapter.getItemCount() != rows.length)
            return false;
        for (int i = 0; i < rows.length; i++)
            if (row(i) == null || !text(i, R.id.report_title).startsWith(rows[i][0]) || !text(i, R.id.report_text).equals(rows[i][1]))
                return false;
        return true;
    }

    private static void assertOpensItem(Activity main, int position, int item) {
        row(position).findViewById(R.id.report_card).performClick();
        // The card click starts the item screen, and its intent must carry the item id and the
        // type "Cinema".
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Show_Item_Full_Information_Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals(item, intent.getIntExtra("ID", -1));
        assertEquals("Cinema", intent.getStringExtra("type"));
    }

    /** A long press on the row, then Delete in its menu. */
    private static void delete(int position) {
        row(position).findViewById(R.id.report_card).performLongClick();
        // The long press shows the row's menu as the latest AlertDialog, and clickOnItem(0) picks
        // its first entry.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static String token() {
        // Gives the stored token of the account that signed up or signed in last.
        return Setting.getDeviceToken_str(context());
    }

    /** The signed-in user asks to follow `whom`, as ProfileFragment's follow button does. */
    private static void askToFollow(String me, String whom) throws IOException {
        Map<String, String> update = new HashMap<>();
        // The follow request is stored as a JSON array holding one name in the requester's
        // followings_queue, written with the requester's token.
        update.put("username", me);
        update.put("followings_queue", "[\"" + whom + "\"]");
        update.put("Token", token());
        assertEquals(Integer.valueOf(0), ServiceGenerator.createService(UserAPI.class).update(update).execute().body());
        Setting.sendNotification(context(), NotificationSendType.FOLLOW_REQUEST, me, whom, null);
        // Waits for exactly 1 report, so this works only when `whom` had no reports before.
        assertTrue(AppRun.loopUntil(() -> reportCount(whom) == 1, 10000));
    }

    /** Sets the attenders of the item, as joining from the home feed sends them. */
    private static void join(int item, String... attenders) throws IOException {
        Map<String, String> update = new HashMap<>();
        update.put("ID", "" + item);
        // Gson writes the varargs as a JSON array, which replaces the item's whole attender list.
        update.put("attenders", new com.google.gson.Gson().toJson(attenders));
        update.put("Token", token());
        assertEquals(Integer.valueOf(0), ServiceGenerator.createService(ItemAPI.class).update_item(update).execute().body());
    }

    /** Files a report through Setting.sendNotification, as the app does, and waits until `to` has `count`. */
    private static void file(NotificationSendType type, String from, String to, int item, int count) throws IOException {
        // A negative item sends no entity; otherwise the item is fetched from the server by its
        // id, just as the app passes it.
        Item entity = item < 0 ? null : ServiceGenerator.createService(ItemAPI.class).get(Setting.getDeviceToken(context()), text("" + item)).execute().body();
        Setting.sendNotification(context(), type, from, to, entity);
        assertTrue(AppRun.loopUntil(() -> reportCount(to) == count, 10000));
    }

    private static int reportCount(String owner) {
        // IOException is rethrown unchecked because this runs inside loopUntil lambdas, which
        // cannot throw checked exceptions.
        try {
            return ServiceGenerator.createService(ReportAPI.class).getAllCountsFromEveryTable(Setting.getDeviceToken(context()), text(owner))
                    .execute().body().getUser_reports_count();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static User profile(String username) throws IOException {
        return ServiceGenerator.createService(UserAPI.class).get(Setting.getDeviceToken(context()), text(username)).execute().body();
    }

    /** Adds a cinema item of the signed-in user as Add_Cinema_Item_Fragment sends it. */
    private static int addCinema(String title, String range) throws IOException {
        Context c = context();
        // A small file in the cache directory serves as the item's image part of the multipart
        // upload.
        File image = new File(c.getCacheDir(), "i11_event.png");
        Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // The start time is 10 days ahead, formatted by Setting.getTime.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 10);
        // The owner is the username that the signed-in user has in settings, so items belong to
        // whoever signed up last.
        return ServiceGenerator.createService(ItemAPI.class).addCinema(Setting.getDeviceToken(c), text("cinema"), text("Film"), text(title),
                text("About " + title), text("Hall 1"), text(Setting.getTime(start, true)), text(range),
                text(Setting.loadSetting(c, "user_information_table", "username", "test")), text("PUBLIC"), text("false"),
                MultipartBody.Part.createFormData("file", image.getName(), RequestBody.create(MediaType.parse("image/*"), image)))
                .execute().body();
    }

    private static RequestBody text(String value) {
        // Every plain form field travels as a text/plain part.
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }
}
