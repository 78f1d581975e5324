/*
 * Drives the app's main screen and the screens it leads to under Robolectric, against a server
 * reached through the app's own service interfaces, and checks views, toasts, dialogs and stored
 * settings. Each test first signs up or signs in through AppRun. It then opens activities through
 * open or next, which record their controllers, taps views, and pumps the main looper with
 * AppRun.loop or loopUntil until an asynchronous answer shows. The After method drives every
 * recorded activity down and restores the default locale. Tests that change the server's in-memory
 * data reach it by reflection, and they put the earlier value back in a finally block while
 * holding the server class's monitor.
 */
package com.gallerex.touch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.gallerex.touch.Activity.SettingActivity;
import com.gallerex.touch.Activity.UserAuthenticationActivity;
import com.gallerex.touch.Entity.CountStatistic;
import com.gallerex.touch.Entity.Item;
import com.gallerex.touch.Fragment.BuySpecialPostRight;
import com.gallerex.touch.Fragment.DayPost_Fragment;
import com.gallerex.touch.Fragment.HomeFragment;
import com.gallerex.touch.Fragment.NotificationFragment;
import com.gallerex.touch.Fragment.ProfileFragment;
import com.gallerex.touch.Fragment.WorldFragment;
import com.gallerex.touch.Interfaces.ItemAPI;
import com.gallerex.touch.Interfaces.ReportAPI;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, its self check, the top menu, the settings and the special post screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public final TestRule host = AppRun.rule();

    /**
     * Upper bound handed to AppRun.loopUntil for every wait on an asynchronous answer in these
     * tests.
     */
    private static final long WAIT = 10000;
    /**
     * Every activity opened through open, in opening order. The resume test's controllers.get(0)
     * relies on openMain being that test's first open.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Captured when JUnit builds the test instance, so it is the locale in force before each test.
     */
    private final Locale locale = Locale.getDefault();

    /**
     * Activities already destroyed, for example by a finish during the test, are skipped. The
     * remaining ones go through pause, stop and destroy.
     */
    @After
    public void stopActivities() {
        // The main screen's 5 s timer runs until its activity pauses.
        for (ActivityController<?> controller : controllers)
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        Locale.setDefault(locale);
    }

    // ------------------------------------------------------------------ helpers

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume, so the screen is live and
        // its start-up work has begun when it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    private MainActivity openMain() {
        return open(MainActivity.class, null);
    }

    /** Starts the activity the given one asked for, as the system would, and checks its type. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Some screens start the next activity only after a server answer, so this waits for the
        // request first. getNextStartedActivity then consumes it, so a later call to next sees the
        // following start.
        AppRun.loopUntil(() -> shadowOf(from).peekNextStartedActivity() != null, WAIT);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // A null resolve means the manifest does not declare the target, which would fail on a
        // device even though the intent was built.
        assertNotNull("not registered: " + type.getName(), app().getPackageManager().resolveActivity(intent, 0));
        return open(type, intent);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Every service field in these tests is sent as a text/plain multipart body built here.
     */
    private static RequestBody part(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    private static String setting(String table, String key, String def) {
        return Setting.loadSetting(app(), table, key, def);
    }

    private static String token() {
        return Setting.getDeviceToken_str(app());
    }

    /** The text view under the root (shown or still animating in) whose text is the given one. */
    private static TextView find(View root, String text) {
        // Depth-first search in child order that returns the first view whose whole text equals
        // the given text exactly. It returns null when nothing under root matches.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static <T extends View> T findOf(View root, Class<T> type) {
        // Same depth-first walk as find, but it matches the first view that is an instance of the
        // type, the root itself included.
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findOf(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    private static Fragment shown(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.main_Activity_frame);
    }

    private static String description(MainActivity main) {
        TextView description = main.findViewById(R.id.main_Activity_tab_name_desc);
        // A hidden description reads as the empty string, so a wait for "0 items" keeps looping
        // until the view is both visible and filled.
        return description.getVisibility() == View.VISIBLE ? description.getText().toString() : "";
    }

    private static String tabName(MainActivity main) {
        return ((TextView) main.findViewById(R.id.main_Activity_tab_name)).getText().toString();
    }

    /** Taps the bottom bar's tab at the position. */
    private static void tapTab(MainActivity main, int position) {
        // The first child group of the bar with exactly four children is taken as the row of tab
        // views. Position counts from 0, so home is 0 and the fourth tab is 3.
        AHBottomNavigation bar = main.findViewById(R.id.main_Activity_bottom_bar);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ViewGroup && ((ViewGroup) bar.getChildAt(i)).getChildCount() == 4) {
                ((ViewGroup) bar.getChildAt(i)).getChildAt(position).performClick();
                return;
            }
        throw new AssertionError("no tab views");
    }

    /** Opens the top menu from the touch icon and taps the option with the given text. */
    private static void chooseFromTopMenu(MainActivity main, String option) {
        main.findViewById(R.id.main_Activity_top_touch_icon).performClick();
        // Lets the click's dialog show before it is read as the latest one.
        AppRun.loop(100);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Choose Option", text(dialog.findViewById(R.id.get_option_in_dialog_title)));
        RecyclerView list = dialog.findViewById(R.id.get_option_in_dialog_recyclerview);
        // Only rows the RecyclerView has already laid out are searched, so the option must be
        // among the bound children. Tapping it must also close the dialog.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView button = list.getChildAt(i).findViewById(R.id.get_option_dialog_btn);
            if (button.getText().toString().equals(option)) {
                button.performClick();
                assertFalse(dialog.isShowing());
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Taps the preference in the settings list, as a finger would. */
    private static void tapPreference(PreferenceActivity settings, String key) {
        // The click goes through the list view at the preference's adapter index, so the
        // preference's own handling runs as for a finger. A switch toggles and an edit-text
        // preference opens its dialog. Rows such as categories take up adapter indexes too, and
        // key.equals tolerates preferences with no key.
        ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                settings.getListView().performItemClick(null, i, adapter.getItemId(i));
                AppRun.loop(100);
                return;
            }
        throw new AssertionError("no preference " + key);
    }

    /** Types the text into the preference's dialog and presses OK. */
    private static void editPreference(PreferenceActivity settings, String key, String value) {
        // The tap must come first, because getDialog is only set once the preference has opened
        // its dialog.
        tapPreference(settings, key);
        EditTextPreference preference = (EditTextPreference) settings.findPreference(key);
        preference.getEditText().setText(value);
        AlertDialog dialog = (AlertDialog) preference.getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.loop(100);
    }

    private static boolean toastIs(String text) {
        // Written as text.equals so that no toast at all (a null latest text) reads as false
        // rather than throwing.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** The server's data of the given name (the stand-in server keeps today's occasions in memory). */
    @SuppressWarnings("unchecked")
    private static <T> T serverData(String name) throws Exception {
        // Reads a static field of server.Server by reflection (get with a null target). The
        // unchecked cast only fails where the caller first uses the value as the wrong type.
        java.lang.reflect.Field field = Class.forName("server.Server").getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(null);
    }

    /** Today as the server's occasion file writes a day: "MM-DD", months 01-12. */
    private static String today() {
        // Calendar.MONTH counts from 0, hence the +1. March 5 gives "03-05". Locale.ROOT keeps
        // ASCII digits when the default locale has been switched to Farsi.
        Calendar now = Calendar.getInstance();
        return String.format(Locale.ROOT, "%02d-%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
    }

    // ------------------------------------------------------------------ 1. main screen

    @Test
    public void bottomBarTabsOpenTheirScreensWithTheirCounts() throws Exception {
        String me = AppRun.signUp("i6tabs", "+15550600001");
        ReportAPI reports = ServiceGenerator.createService(ReportAPI.class);
        // Files one follow request report from this user, whose answer must be 0. The counts
        // fetched next are taken after it and so include it.
        assertEquals(0, (int) reports.add(part(token()), part(me), part("&i6someone"), part(""), part("FOLLOW_REQUEST"), part("http://media.example/Touch/User_Images/none.png")).execute().body());
        CountStatistic counts = reports.getAllCountsFromEveryTable(part(token()), part(me)).execute().body();

        MainActivity main = openMain();
        assertTrue(shown(main) instanceof HomeFragment);
        assertTrue(AppRun.loopUntil(() -> description(main).equals("0 items"), WAIT));

        tapTab(main, 1);
        AppRun.loop(50);
        assertTrue(shown(main) instanceof WorldFragment);
        assertEquals("World", tabName(main));
        // Built with the same rounding helper the app uses, so the expected text matches whatever
        // magnitude the server's totals have.
        String people = Setting.getRoundedUnitedNumber(counts.getUsers_count()) + " people, " + Setting.getRoundedUnitedNumber(counts.getWorld_count()) + " items";
        assertTrue(AppRun.loopUntil(() -> description(main).equals(people), WAIT));

        tapTab(main, 2);
        AppRun.loop(50);
        assertTrue(shown(main) instanceof ProfileFragment);
        // The profile tab must be opened for the signed-in user, passed as the "ID" argument.
        assertEquals(me, shown(main).getArguments().getString("ID"));
        assertTrue(AppRun.loopUntil(() -> description(main).equals("i6tabs Full"), WAIT));

        tapTab(main, 3);
        AppRun.loop(50);
        assertTrue(shown(main) instanceof NotificationFragment);
        assertEquals("Notification", tabName(main));
        assertTrue(AppRun.loopUntil(() -> description(main).equals("1 Reports"), WAIT));

        // Back from another tab returns home; back at home closes the app.
        main.onBackPressed();
        AppRun.loop(50);
        assertTrue(shown(main) instanceof HomeFragment);
        assertEquals("Home", tabName(main));
        // The shared bar reference in Helper must also be reset to tab 0, not just the fragment
        // swapped back.
        assertEquals(0, Helper.mainactivity_bottombar.getCurrentItem());
        assertTrue(AppRun.loopUntil(() -> description(main).equals("0 items"), WAIT));
        assertFalse(main.isFinishing());
        // A second back press while already on home finishes the activity instead of changing
        // tabs.
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // The self check has run by now and keeps an existing user signed in.
        assertEquals("USER", setting("user_information_table", "login_status", "NEW"));
    }

    @Test
    public void countsAnsweredAfterTheTabWasLeftGoToTheTabShownThen() throws Exception {
        AppRun.signUp("i6leave", "+15550600016");
        MainActivity main = openMain();
        AppRun.settle();
        // Answers from the counts endpoint are held back while the tabs change.
        // executePendingTransactions makes each fragment swap happen at once, so the fourth and
        // second tabs' screens are gone before any answer returns.
        try (AutoCloseable slow = AppRun.holding("touch_get_counts.php")) {
            for (int tab : new int[]{3, 1, 0}) {
                tapTab(main, tab);
                main.getFragmentManager().executePendingTransactions();
            }
            // The left tabs' screens are gone before the counts' answers come.
            AppRun.loopUntil(() -> false, 300, Duration.ofMillis(100));
        }
        // Settling after release lets the held answers arrive. Only the home description, the
        // screen shown then, must carry them.
        AppRun.settle();
        assertTrue(shown(main) instanceof HomeFragment);
        assertEquals("0 items", description(main));
    }

    @Test
    public void fragmentQueuedForTheMainScreenIsShownWhenItOpens() throws Exception {
        String me = AppRun.signUp("i6queued", "+15550600002");
        boolean[] ran = {false};
        ProfileFragment profile = new ProfileFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("ID", me);
        profile.setArguments(args);
        // Static hooks that MainActivity picks up on start. The assertions below also require both
        // to be cleared, so a later opening of the main screen does not repeat them.
        Helper.mainactivity_start_todo = () -> ran[0] = true;
        Helper.mainactivity_start_fragment = profile;

        MainActivity main = openMain();
        assertTrue(ran[0]);
        assertSame(profile, shown(main));
        assertNull(Helper.mainactivity_start_todo);
        assertNull(Helper.mainactivity_start_fragment);
        // The tab description races with the counts' answer, so the fragment's own name view is read.
        assertTrue(AppRun.loopUntil(() -> "i6queued".equals(Helper.show_other_profile_name.getText().toString()), WAIT));
    }

    // ------------------------------------------------------------------ 2. self check

    @Test
    public void selfCheckSignsOutWhenTheServerAnswersBugForTheProfile() {
        AppRun.start();
        // An account the server does not know (gone since this install signed in).
        AppRun.signIn("&i6gone", "no-such-token");
        MainActivity main = openMain();
        // The default here is "USER", so a missing value cannot satisfy the wait early. Only a
        // stored "NEW" ends it.
        assertTrue(AppRun.loopUntil(() -> setting("user_information_table", "login_status", "USER").equals("NEW"), WAIT));
        AppRun.loop(100);
        next(main, UserAuthenticationActivity.class);
    }

    @Test
    public void selfCheckRunsAgainWhenTheMainScreenResumes() throws Exception {
        AppRun.signUp("i19resume", "+15551900001");
        openMain();
        // This is the main screen's controller, since openMain was the only open so far in this
        // test.
        ActivityController<?> main = controllers.get(0);
        main.pause();
        // Settling while paused lets the first self check finish with the real account before the
        // stored account is swapped.
        AppRun.settle();
        // The account is gone while the screen was paused: the next check signs out.
        AppRun.signIn("&i19gone", "no-such-token");
        main.resume();
        assertTrue(AppRun.loopUntil(() -> setting("user_information_table", "login_status", "USER").equals("NEW"), WAIT));
    }

    @Test
    public void specialDayAnswerOneShowsTheGiftSnackbar() throws Exception {
        AppRun.signUp("i6special", "+15550600003");
        List<String> specialDays = serverData("specialDays");
        Class<?> server = Class.forName("server.Server");
        boolean wasSpecial;
        // Changes to the server's list are made while holding the server class's monitor. Whether
        // today was already listed is kept so the finally block can restore it.
        synchronized (server) {
            wasSpecial = specialDays.contains(today());
            specialDays.add(today());
        }
        try {
            MainActivity main = openMain();
            assertTrue(AppRun.loopUntil(() -> shows(main, "Happy Best Day !\nWe have a special gift for you !"), WAIT));
            // Besides the snackbar text, the answer must set Helper's special-day flag.
            assertTrue(Helper.specialDay_Alpha);
        } finally {
            synchronized (server) {
                specialDays.remove(today());
                if (wasSpecial)
                    specialDays.add(today());
            }
        }
    }

    // ------------------------------------------------------------------ 3. top menu

    @Test
    public void dayPostShowsTheMostVisitedItem() throws Exception {
        AppRun.signUp("i6publisher", "+15550600004");
        String publisher = setting("user_information_table", "username", "");
        ItemAPI items = ServiceGenerator.createService(ItemAPI.class);
        // The capacity of 20 sent here is what the Day Post screen later shows as "Joined : 0 /
        // 20". The returned id must be positive for the visits below to target it.
        int id = items.addCinema(part(token()), part("cinema"), part("Film Six"), part("Night i6"), part("At the hall"), part("Hall 6"),
                part("2031-4-10 18:30"), part("20"), part(publisher), part("PUBLIC"), part("false"), null).execute().body();
        assertTrue(id > 0);
        Item top = items.getMostVisitedItem(part(token())).execute().body();
        // Runs visitorNumber + 1 times, so the new item ends one visit above the current top. If
        // the top has 7 visits, i goes 0..7, giving 8 visits.
        for (int i = 0; i <= top.getVisitorNumber(); i++)
            items.increaseVisit(part(token()), part("" + id)).execute();
        int visits = top.getVisitorNumber() + 1;

        // A second account views the screen, so the publisher name shown is another user's.
        AppRun.signUp("i6dayviewer", "+15550600005");
        MainActivity main = openMain();
        chooseFromTopMenu(main, "Day Post");
        AppRun.loop(50);
        assertTrue(shown(main) instanceof DayPost_Fragment);
        assertTrue(AppRun.loopUntil(() -> text(main.findViewById(R.id.mostvisited_item_publisher_name)).equals("i6publisher")
                && text(main.findViewById(R.id.mostvisited_item_category)).equals("Watch Film Six"), WAIT));
        assertEquals("Joined : 0 / 20", text(main.findViewById(R.id.mostvisited_item_attender_population_text)));
        assertTrue(text(main.findViewById(R.id.mostvisited_item_start_date)).startsWith("in "));
        assertTrue(AppRun.loopUntil(() -> text(main.findViewById(R.id.world_sticker_label)).equals("Join"), WAIT));
        // The viewer count counts up to the item's visits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Grouping pattern matching the screen's format: for example, 1234 visits read "1,234".
        assertEquals(new java.text.DecimalFormat("#,###,###").format(visits), text(main.findViewById(R.id.mostvisited_viewer_number_tv)));
    }

    @Test
    public void dayOccasionShowsTodaysOccasionOrNone() throws Exception {
        AppRun.signUp("i6occasion", "+15550600006");
        Map<String, String> occasions = serverData("occasions");
        Class<?> server = Class.forName("server.Server");
        String before;
        synchronized (server) {
            // remove returns the occasion stored for today, or null, so the finally block can put
            // the same state back.
            before = occasions.remove(today());
        }
        try {
            MainActivity main = openMain();
            chooseFromTopMenu(main, "Day Occasion");
            // With no entry for today, choosing the option answers with this toast.
            assertTrue(AppRun.loopUntil(() -> toastIs("No special events yet !"), WAIT));

            synchronized (server) {
                // Added after the first choice, so the second request is answered with this
                // occasion's text.
                occasions.put(today(), "Touch Day i6");
            }
            chooseFromTopMenu(main, "Day Occasion");
            assertTrue(AppRun.loopUntil(() -> toastIs("Touch Day i6"), WAIT));
        } finally {
            synchronized (server) {
                occasions.remove(today());
                if (before != null)
                    occasions.put(today(), before);
            }
        }
    }

    @Test
    public void generatedInviteCodeIsCopiedAndWorksAsAdviserCode() throws Exception {
        AppRun.signUp("i6inviter", "+15550600007");
        MainActivity main = openMain();
        chooseFromTopMenu(main, "Generate Invite Code");
        assertTrue(AppRun.loopUntil(() -> shows(main, "Generated Successfully !"), WAIT));
        // Tapping Copy in the success view puts the code on the clipboard and toasts "copied". The
        // code is read back from there rather than from the screen.
        find(main.getWindow().getDecorView(), "Copy").performClick();
        assertEquals("copied", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        String code = clipboard.getPrimaryClip().getItemAt(0).getText().toString();

        String invited = AppRun.signUp("i6invited", "+15550600008");
        // A second account submits the copied code as its adviser code, and the answer must be 0.
        assertEquals(0, (int) ServiceGenerator.createService(UserAPI.class).updateCodeAndGetStars(part(token()), part(invited), part(code)).execute().body());
    }

    @Test
    public void buyAnswersComingSoonAndRateAsksOnceRated() throws Exception {
        AppRun.signUp("i6rater", "+15550600009");
        MainActivity main = openMain();
        chooseFromTopMenu(main, "Buy Special Post Right");
        assertEquals("Coming Soon :)\nTry inviting instead !", ShadowToast.getTextOfLatestToast());

        // Rate without stars keeps asking; with stars it is stored.
        chooseFromTopMenu(main, "RATE Touch");
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate Touch", shadowOf(rate).getTitle().toString());
        // Confirming with no stars only toasts and leaves rated at "NO".
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.loop(50);
        assertEquals("Choose the stars first", ShadowToast.getTextOfLatestToast());
        assertEquals("NO", setting("configuration_table", "rated", "NO"));
        boolean[] ran = {false};
        // Called directly with a callback. Since nothing is stored yet, it must show the question
        // again instead of running the callback.
        MainActivity.checkForRateAndFeedBack(main, () -> ran[0] = true);
        rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        // A rating of 4 stars followed by OK stores "YES", toasts thanks and runs the waiting
        // callback.
        findOf(rate.getWindow().getDecorView(), RatingBar.class).setRating(4);
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.loop(50);
        assertEquals("Thank you !", ShadowToast.getTextOfLatestToast());
        assertEquals("YES", setting("configuration_table", "rated", "NO"));
        assertTrue(ran[0]);

        // Once rated, what waited for the question runs at once.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        boolean[] again = {false};
        MainActivity.checkForRateAndFeedBack(main, () -> again[0] = true);
        assertTrue(again[0]);
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateDialogFeedbackOpensHockeyAppFeedbackScreen() throws Exception {
        AppRun.signUp("i6feedback", "+15550600010");
        MainActivity main = openMain();
        chooseFromTopMenu(main, "RATE Touch");
        // The neutral button also stores rated as "YES", then starts the feedback screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppRun.loop(50);
        assertEquals("YES", setting("configuration_table", "rated", "NO"));
        next(main, net.hockeyapp.android.FeedbackActivity.class);
    }

    // ------------------------------------------------------------------ 4. settings

    private SettingActivity openSettings(MainActivity main) {
        // The gear icon must start SettingActivity, which next also checks is declared in the
        // manifest.
        main.findViewById(R.id.main_Activity_setting_icon).performClick();
        return next(main, SettingActivity.class);
    }

    @Test
    public void settingsSwitchLanguageAndNotifications() throws Exception {
        AppRun.signUp("i6language", "+15550600011");
        SettingActivity settings = openSettings(openMain());
        // The language switch checked means English. Tapping it stores "fa".
        assertTrue(((android.preference.SwitchPreference) settings.findPreference("Lang")).isChecked());

        // English off: Farsi, right to left.
        tapPreference(settings, "Lang");
        assertEquals("fa", setting("configuration_table", "lang", ""));
        // Only a main screen opened after the change is expected to use Farsi and lay out right to
        // left.
        MainActivity main = openMain();
        assertEquals("fa", main.getResources().getConfiguration().locale.getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, main.getResources().getConfiguration().getLayoutDirection());

        settings = openSettings(main);
        assertFalse(((android.preference.SwitchPreference) settings.findPreference("Lang")).isChecked());
        tapPreference(settings, "Lang");
        assertEquals("en", setting("configuration_table", "lang", ""));
        assertEquals(View.LAYOUT_DIRECTION_LTR, openMain().getResources().getConfiguration().getLayoutDirection());

        // Notifications off and on again, for the push service too.
        settings = openSettings(main);
        // Both defaults are the opposite of the expected value, so a missing key fails the checks
        // instead of passing them.
        android.content.SharedPreferences push = app().getSharedPreferences("pushe", Context.MODE_PRIVATE);
        tapPreference(settings, "notification_cb");
        assertEquals("false", setting("configuration_table", "notification", ""));
        assertFalse(push.getBoolean("notification_on", true));
        tapPreference(settings, "notification_cb");
        assertEquals("true", setting("configuration_table", "notification", ""));
        assertTrue(push.getBoolean("notification_on", false));
    }

    @Test
    public void settingsUpdateTheProfileOnTheServerWithTheirChecks() throws Exception {
        String me = AppRun.signUp("i6profile", "+15550600012");
        SettingActivity settings = openSettings(openMain());
        UserAPI users = ServiceGenerator.createService(UserAPI.class);

        // A name of only spaces is refused with a toast before anything changes on the server.
        editPreference(settings, "full_name", "   ");
        assertEquals("Fill all the fields !", ShadowToast.getTextOfLatestToast());
        editPreference(settings, "full_name", "Six Renamed");
        assertTrue(AppRun.loopUntil(() -> toastIs("Edited"), WAIT));
        assertEquals("Six Renamed", users.get(part(token()), part(me)).execute().body().getName());

        // Refused although it has nine characters with its spaces: the check counts the trimmed
        // "abc12", which is 5, under 7.
        editPreference(settings, "password", "  abc12  ");
        assertEquals("Password must be at least 7 characters", ShadowToast.getTextOfLatestToast());
        editPreference(settings, "password", "secret77");
        assertTrue(AppRun.loopUntil(() -> toastIs("Changed"), WAIT));
        // Logging in with the new password must give result "0", so the change really reached the
        // server.
        assertEquals("0", users.login(part(me), part("secret77")).execute().body().getResult());

        // Clears the earlier "Edited" toast, so the wait below only passes on a new answer.
        ShadowToast.reset();
        editPreference(settings, "email_address", "six@example.org");
        assertTrue(AppRun.loopUntil(() -> toastIs("Edited"), WAIT));

        ShadowToast.reset();
        editPreference(settings, "biography", "Bio of six");
        assertTrue(AppRun.loopUntil(() -> toastIs("Edited"), WAIT));
        assertEquals("Bio of six", users.get(part(token()), part(me)).execute().body().getBiography());
    }

    @Test
    public void settingsOutliveAServerErrorOnEachProfileUpdate() throws Exception {
        String me = AppRun.signUp("i19profile", "+15551900002");
        SettingActivity settings = openSettings(openMain());
        AppRun.settle();
        ShadowToast.reset();
        // While the update endpoint fails, none of the four edits may toast, and the stored name
        // must stay the one sign-up gave.
        try (AutoCloseable failing = AppRun.serverError("touch_update_user.php", "")) {
            editPreference(settings, "full_name", "Nineteen Renamed");
            editPreference(settings, "password", "secret1919");
            editPreference(settings, "email_address", "nineteen@example.org");
            editPreference(settings, "biography", "Bio of nineteen");
            AppRun.settle();
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("i19profile Full", ServiceGenerator.createService(UserAPI.class).get(part(token()), part(me)).execute().body().getName());
    }

    @Test
    public void settingsSendFeedbackAndLogOut() throws Exception {
        AppRun.signUp("i6logout", "+15550600013");
        SettingActivity settings = openSettings(openMain());
        tapPreference(settings, "send_feedback");
        next(settings, net.hockeyapp.android.FeedbackActivity.class);

        tapPreference(settings, "logout");
        // Logging out stores "NEW", then restarts the main screen, which must in turn send the
        // user to authentication.
        assertEquals("NEW", setting("user_information_table", "login_status", ""));
        MainActivity main = next(settings, MainActivity.class);
        next(main, UserAuthenticationActivity.class);
    }

    // ------------------------------------------------------------------ 5. special post screen

    @Test
    public void buySpecialPostRightShowsPostsLeftAndThePrice() throws Exception {
        AppRun.signUp("i6adviser", "+15550600014");
        String adviser = setting("user_information_table", "username", "");
        UserAPI users = ServiceGenerator.createService(UserAPI.class);
        // The adviser's invite code is taken from the generate answer's encoded string and
        // submitted by the second account. That gives it the "1 remained" shown below.
        String code = users.generateInviteCode(part(token()), part(adviser), part("+15550600014")).execute().body().getEnc_str();
        String me = AppRun.signUp("i6buyer", "+15550600015");
        assertEquals(0, (int) users.updateCodeAndGetStars(part(token()), part(me), part(code)).execute().body());

        BuySpecialPostRight buy = open(BuySpecialPostRight.class, null);
        TextView remained = buy.findViewById(R.id.buy_special_remained_tv);
        TextView number = buy.findViewById(R.id.buy_special_num_to_buy_et);
        TextView button = buy.findViewById(R.id.buy_special_buy_btn);
        assertTrue(AppRun.loopUntil(() -> remained.getText().toString().equals("1 remained"), WAIT));

        // The buy button follows the typed number. It is off when empty or at 1000, and on at 1,
        // with the price 0.99 USD for one.
        assertFalse(button.isEnabled());
        number.setText("1");
        assertTrue(button.isEnabled());
        assertEquals("Buy ( $ 0.99 USD )", button.getText().toString());
        number.setText("1000");
        assertFalse(button.isEnabled());
        number.setText("");
        assertFalse(button.isEnabled());
        // A zero still enables the button. The refusal then comes as a toast when it is tapped.
        number.setText("0");
        assertTrue(button.isEnabled());
        button.performClick();
        assertEquals("Wrong number ...", ShadowToast.getTextOfLatestToast());
    }
}
