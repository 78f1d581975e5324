/*
 * Drives the sign-in screens of UserAuthenticationActivity under Robolectric against the server,
 * through the Helper fields each fragment fills. Accounts are made directly through UserAPI by
 * account(), then the tests type into the screens, click, and wait with AppRun.loopUntil for
 * toasts, dialogs or the next fragment in user_authentication_frame. Finally they check the stored
 * settings or the account on the server. The step helpers chain into each other: authScreen opens
 * login, incompleteLogIn goes on to the complete profile screen, and importContacts goes on to the
 * contacts screen. The Contacts provider supplies a phone book that can be set per test.
 */
package com.gallerex.touch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.gallerex.touch.Activity.UserAuthenticationActivity;
import com.gallerex.touch.Entity.Report;
import com.gallerex.touch.Entity.User;
import com.gallerex.touch.Fragment.CompleteProfileFragment;
import com.gallerex.touch.Fragment.EnterCodeFragment;
import com.gallerex.touch.Fragment.ForgetFragment;
import com.gallerex.touch.Fragment.ImportContactsFragment;
import com.gallerex.touch.Fragment.LoginFragment;
import com.gallerex.touch.Fragment.RegisterFragment;
import com.gallerex.touch.Interfaces.ReportAPI;
import com.gallerex.touch.Interfaces.UserAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Helper;
import com.gallerex.touch.Technical.Setting;
import com.karumi.dexter.DexterActivity;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import co.ronash.pushe.Pushe;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sign-in jobs: start, log in, register, forgotten password, complete profile, import contacts. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Rule
    public final TestRule host = AppRun.rule();

    /**
     * The limit passed to every loopUntil that waits for a server answer.
     */
    private static final long WAIT = 10000;

    @Test
    public void freshInstallHandsOverToTheLoginScreen() {
        // With no signed-in account, MainActivity starts UserAuthenticationActivity and finishes
        // itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        android.content.Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UserAuthenticationActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The finished MainActivity is taken down before the login screen is built from the intent
        // it started.
        controller.pause().stop().destroy();
        Activity auth = Robolectric.buildActivity(UserAuthenticationActivity.class, intent).setup().get();
        assertTrue(auth.getFragmentManager().findFragmentById(R.id.user_authentication_frame) instanceof LoginFragment);
    }

    // ------------------------------------------------------------------ log in

    @Test
    public void logInSavesTheAccountGreetsAndOpensTheMainScreen() throws IOException {
        String name = unique("login");
        // complete=true gives the account the full name "<name> Full", which the greeting below
        // shows.
        String token = account(name, "0912 111 2222", true);
        Activity auth = authScreen();
        // Accounts are stored with a leading "&", so the same form is typed here.
        logIn("&" + name, "password1");
        assertTrue(startsMainActivity());
        assertEquals("Welcome " + name + " Full", ShadowToast.getTextOfLatestToast());
        assertEquals("&" + name, setting("username"));
        assertEquals("password1", setting("password"));
        assertEquals("USER", setting("login_status"));
        assertEquals(token, setting("token"));
    }

    @Test
    public void logInRefusesEmptyShortUnknownAndWrong() throws IOException {
        String name = unique("loginbad");
        account(name, "0912 111 3333", true);
        authScreen();
        // The empty-field and length checks answer at once with no server call, so their toasts
        // are read without waiting. The unknown-name and wrong-password answers come from the
        // server and are waited for.
        logIn("&" + name, "");
        assertEquals("Fill all the fields !", ShadowToast.getTextOfLatestToast());
        // Six characters, one short of the 7 that the toast asks for.
        logIn("&" + name, "pass12");
        assertEquals("password length must be at least 7 characters", ShadowToast.getTextOfLatestToast());
        logIn("&" + name + "x", "password1");
        assertTrue(AppRun.loopUntil(() -> string(R.string.user_not_exist).equals(ShadowToast.getTextOfLatestToast()), WAIT));
        logIn("&" + name, "password2");
        assertTrue(AppRun.loopUntil(() -> string(R.string.wrong_password).equals(ShadowToast.getTextOfLatestToast()), WAIT));
        // "NEW" is also the default passed here, so this holds both when NEW was stored and when
        // nothing was.
        assertEquals("NEW", Setting.loadSetting(context(), "user_information_table", "login_status", "NEW"));
        assertEquals(View.VISIBLE, Helper.login_login_tv.getVisibility());
    }

    @Test
    public void theEyeShowsAndHidesThePassword() {
        authScreen();
        Helper.login_password_et.setText("secret12");
        // A tap near the right edge switches between plain text and the password type, and a
        // second tap switches back.
        tapRightEdge(Helper.login_password_et);
        assertEquals(InputType.TYPE_CLASS_TEXT, Helper.login_password_et.getInputType());
        assertFalse(Helper.login_password_et.getTransformationMethod() instanceof PasswordTransformationMethod);
        tapRightEdge(Helper.login_password_et);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, Helper.login_password_et.getInputType());
        assertTrue(Helper.login_password_et.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    // ------------------------------------------------------------------ register

    @Test
    public void signUpShowsTheRecoveryCodeThenCompleteProfile() throws IOException {
        String name = unique("reg");
        Activity auth = authScreen();
        openSignUp(auth);
        // The username is typed without "&" and the phone without spaces; the server record
        // checked below holds "&"+name and the spaced phone "0912 123 4567".
        fillSignUp(name, "password1", "09121234567");
        agreeAndSend();
        AlertDialog code = recoveryCodeDialog();
        // The recovery code shown is this device's Pushe id.
        assertTrue(shadowOf(code).getMessage().toString().contains("code " + Pushe.getPusheId(context()) + " in somewhere"));
        click(code.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(AppRun.loopUntil(() -> shown(auth) instanceof CompleteProfileFragment, WAIT));
        assertEquals("&" + name, shown(auth).getArguments().getString("username"));
        User user = profile("&" + name);
        assertEquals("0912 123 4567", user.getPhoneNumber());
        assertEquals(Pushe.getPusheId(context()), user.getPushID());
        assertNull(user.getPicture());
        // For a registered account whose profile is not yet completed, the server's login answers
        // "1"; after completion it answers "0", as the adviser test checks.
        assertEquals("1", userApi().login(text("&" + name), text("password1")).execute().body().getResult());
        // The token saved in settings must match the one that the server's login gives for the
        // same account.
        assertEquals(userApi().login(text("&" + name), text("password1")).execute().body().getToken(), setting("token"));
    }

    @Test
    public void signUpChecksTheFieldsBeforeAsking() {
        authScreen();
        openSignUp(null);
        // An empty phone is enough to be refused before any username check.
        fillSignUp("bob", "password1", "");
        click(Helper.register_sign_up_tv);
        assertEquals(string(R.string.fill_all_the_fields), ShadowToast.getTextOfLatestToast());
        // Each name breaks the username rule: a leading digit, a space, a doubled "&" or a hyphen.
        // The name also serves as the assertion's failure message.
        for (String bad : new String[]{"1bob", "bo b", "&&bob", "b-ob"}) {
            fillSignUp(bad, "password1", "09121234567");
            click(Helper.register_sign_up_tv);
            assertEquals(bad, string(R.string.username_note), ShadowToast.getTextOfLatestToast());
        }
        fillSignUp("bob", "pass12", "09121234567");
        click(Helper.register_sign_up_tv);
        assertEquals(string(R.string.password_length_note), ShadowToast.getTextOfLatestToast());
        // No dialog appears until every field passes.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // "pass123" has exactly 7 characters, the least the password rule accepts, so the consent
        // dialog opens.
        fillSignUp("bob_1", "pass123", "09121234567");
        click(Helper.register_sign_up_tv);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void signUpConsentCancelSendsNothingAndATakenNameIsRefused() throws Exception {
        String name = unique("taken");
        // The name is taken beforehand, so the sign-up below is refused by the server.
        account(name, "0912 000 0001", false);
        Activity auth = authScreen();
        openSignUp(null);
        fillSignUp(name, "password1", "09121234567");
        click(Helper.register_sign_up_tv);
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.register_data_use_alert), shadowOf(consent).getMessage().toString());
        // Cancelling consent only closes the dialog; no request is sent and the sign-up button
        // stays.
        click(consent.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(consent.isShowing());
        assertEquals(View.VISIBLE, Helper.register_sign_up_tv.getVisibility());
        agreeAndSend();
        assertTrue(AppRun.loopUntil(() -> string(R.string.choose_another_username).equals(ShadowToast.getTextOfLatestToast()), WAIT));
        assertEquals(View.VISIBLE, Helper.register_sign_up_tv.getVisibility());
        // After the refusal the button is back and its progress bar is hidden, so the user can try
        // again.
        assertEquals(View.GONE, Helper.register_sign_up_tv_pb.getVisibility());
        // The answer still tells why when the screen was left before it came.
        try (AutoCloseable slow = AppRun.holding("touch_register_no_image.php")) {
            agreeAndSend();
            // back, as the platform's Activity.onBackPressed does it (Robolectric's only finishes)
            assertTrue(auth.getFragmentManager().popBackStackImmediate());
            // The condition is never true, so this just runs the loop for the whole span given;
            // the result is ignored.
            AppRun.loopUntil(() -> false, 300, Duration.ofMillis(100));
        }
        // Clearing the toasts from before the close means that the toast checked below can only
        // come from the held answer.
        ShadowToast.reset();
        AppRun.settle();
        assertTrue(shown(auth) instanceof LoginFragment);
        assertEquals(string(R.string.choose_another_username), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelOnTheRecoveryCodeDeletesTheNewAccount() throws IOException {
        String name = unique("regcancel");
        authScreen();
        openSignUp(null);
        fillSignUp(name, "password1", "09121234567");
        agreeAndSend();
        AlertDialog code = recoveryCodeDialog();
        // The negative button on the recovery code dialog deletes the new account on the server
        // and clears the saved token.
        click(code.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(AppRun.loopUntil(() -> {
            try {
                // For an account that no longer exists, the lookup answers with the username
                // "BUG", which is what this waits for.
                return "BUG".equals(profile("&" + name).getUsername());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }, WAIT));
        assertEquals("", setting("token"));
    }

    @Test
    public void aRecreatedScreenKeepsTheShownFormAndItsText() {
        AppRun.start();
        // AppRun.start() runs before the activity is built, as in authScreen.
        ActivityController<UserAuthenticationActivity> auth = Robolectric.buildActivity(UserAuthenticationActivity.class).setup();
        openSignUp(auth.get());
        Helper.register_username_et.setText("kept");
        // After recreate(), Helper points at the new views, so the kept text shows that the
        // recreated RegisterFragment restored its field.
        auth.recreate();
        AppRun.loop(50);
        assertTrue(shown(auth.get()) instanceof RegisterFragment);
        assertEquals("kept", Helper.register_username_et.getText().toString());
    }

    @Test
    public void termsOfUseOpenAndClose() {
        authScreen();
        openSignUp(null);
        click(Helper.register_terms_of_use_tv);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(terms.isShowing());
        // The terms dialog closes only through its own got-it button.
        click(terms.findViewById(R.id.terms_of_use_got_it_btn));
        assertFalse(terms.isShowing());
    }

    @Test
    public void signUpWithAPictureUploadsIt() throws IOException {
        // Both storage permissions are granted, so tapping the picture goes straight to the picker
        // without a permission screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String name = unique("regpic");
        Activity auth = authScreen();
        openSignUp(auth);
        android.graphics.drawable.Drawable before = Helper.register_image_civ.getDrawable();
        click(Helper.register_image_civ);
        ShadowActivity.IntentForResult asked = shadowOf(auth).getNextStartedActivityForResult();
        // The picker is started for a result with request code 121, and the result is fed back
        // under the same intent.
        assertEquals(121, asked.requestCode);
        File picked = new File(context().getCacheDir(), name + ".png");
        // A 1200 by 1200 blue PNG in the cache directory stands as the picked file, handed back as
        // the result's data URI.
        Bitmap bitmap = Bitmap.createBitmap(1200, 1200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(auth).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppRun.loop(100);
        // The image view must hold a new BitmapDrawable decoded from the picked file.
        assertNotSame(before, Helper.register_image_civ.getDrawable());
        assertTrue(Helper.register_image_civ.getDrawable() instanceof BitmapDrawable);
        fillSignUp(name, "password1", "09127654321");
        agreeAndSend();
        recoveryCodeDialog();
        // The picture upload finishes before the recovery code dialog, so the server profile
        // already has one.
        assertNotNull(profile("&" + name).getPicture());
    }

    // ------------------------------------------------------------------ forgotten password

    @Test
    public void forgottenPasswordIsShownForTheRecoveryCodeThenLogin() throws IOException {
        String name = unique("forget");
        account(name, "0912 555 6666", true);
        Activity auth = authScreen();
        // The username typed on the login screen is carried over into the forgotten-password form.
        Helper.login_username_et.setText("&" + name);
        click(Helper.login_forget_password_tv);
        assertTrue(shown(auth) instanceof ForgetFragment);
        assertEquals("&" + name, Helper.forget_username_et.getText().toString());
        // Typed without spaces, it still matches the stored "0912 555 6666".
        Helper.forget_phone_number_et.setText("09125556666");
        click(Helper.forget_check_btn);
        assertTrue(AppRun.loopUntil(() -> shown(auth) instanceof EnterCodeFragment, WAIT));
        // account() stores "pid_"+name as the push id, and that is the code the server checks
        // here.
        Helper.enter_code_conf_code_et.setText("pid_" + name);
        click(Helper.enter_code_enter_btn);
        assertTrue(AppRun.loopUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, WAIT));
        AlertDialog shownPassword = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your password is : password1", shadowOf(shownPassword).getMessage().toString());
        click(shownPassword.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(AppRun.loopUntil(() -> shown(auth) instanceof LoginFragment, WAIT));
    }

    @Test
    public void forgottenPasswordRefusesWrongInformation() throws IOException {
        String name = unique("forgetbad");
        account(name, "0912 555 7777", true);
        Activity auth = authScreen();
        click(Helper.login_forget_password_tv);
        // With the username left empty, the local check refuses before any request.
        Helper.forget_phone_number_et.setText("09125557777");
        click(Helper.forget_check_btn);
        assertEquals(string(R.string.fill_all_the_fields), ShadowToast.getTextOfLatestToast());
        Helper.forget_username_et.setText("1" + name);
        click(Helper.forget_check_btn);
        assertEquals(string(R.string.username_note), ShadowToast.getTextOfLatestToast());
        Helper.forget_username_et.setText("&" + name + "x");
        click(Helper.forget_check_btn);
        assertTrue(AppRun.loopUntil(() -> string(R.string.wrong_information).equals(ShadowToast.getTextOfLatestToast()), WAIT));
        // Toasts are cleared between equal messages, so each wait sees a new toast and not the
        // previous one.
        ShadowToast.reset();
        Helper.forget_username_et.setText("&" + name);
        Helper.forget_phone_number_et.setText("09125557778");
        click(Helper.forget_check_btn);
        assertTrue(AppRun.loopUntil(() -> string(R.string.wrong_information).equals(ShadowToast.getTextOfLatestToast()), WAIT));
        assertTrue(shown(auth) instanceof ForgetFragment);
        Helper.forget_phone_number_et.setText("09125557777");
        click(Helper.forget_check_btn);
        assertTrue(AppRun.loopUntil(() -> shown(auth) instanceof EnterCodeFragment, WAIT));
        ShadowToast.reset();
        // This device's Pushe id, not the account's "pid_" id, so the code is refused and no
        // password dialog appears.
        Helper.enter_code_conf_code_et.setText(Pushe.getPusheId(context()));
        click(Helper.enter_code_enter_btn);
        assertTrue(AppRun.loopUntil(() -> string(R.string.wrong_information).equals(ShadowToast.getTextOfLatestToast()), WAIT));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // ------------------------------------------------------------------ complete profile

    @Test
    public void completeProfileWithAnAdviserCodeOpensImportContacts() throws IOException {
        String adviser = unique("adviser");
        String adviserToken = account(adviser, "0912 000 0002", true);
        // An invite code from the adviser, asked with the adviser's token, username and a phone.
        String code = userApi().generateInviteCode(text(adviserToken), text("&" + adviser), text("0912 000 0003")).execute().body().getEnc_str();
        String name = unique("complete");
        // the contacts screen comes next; this user lets it read them (there are none)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity auth = incompleteLogIn(name, "0912 000 0004");
        Helper.complete_fullName_et.setText("Ann Smith");
        // DatePicker months start at 0, so month 4 is shown as 5 in "1992/5/20".
        pickBirthday(1992, 4, 20);
        assertEquals("1992/5/20", Helper.complete_date_tv.getText().toString());
        Helper.adviser_code_et.setText(code);
        click(Helper.complete_complete_tv);
        assertTrue(AppRun.loopUntil(() -> shown(auth) instanceof ImportContactsFragment, WAIT));
        assertEquals("Welcome Ann Smith", ShadowToast.getTextOfLatestToast());
        assertEquals("&" + name, setting("username"));
        assertEquals("password1", setting("password"));
        assertEquals("USER", setting("login_status"));
        // After the code is used, getSpecPostNumber answers 1 for both the new user and the
        // adviser.
        assertEquals(Integer.valueOf(1), userApi().getSpecPostNumber(text(adviserToken), text("&" + name)).execute().body());
        assertEquals(Integer.valueOf(1), userApi().getSpecPostNumber(text(adviserToken), text("&" + adviser)).execute().body());
        assertEquals("0", userApi().login(text("&" + name), text("password1")).execute().body().getResult());
    }

    @Test
    public void completeProfileAsksForNameAndBirthdayAndRefusesABadAdviserCode() throws IOException {
        String name = unique("completebad");
        Activity auth = incompleteLogIn(name, "0912 000 0005");
        // The fields are checked in order, name first and birthday second, each with its own
        // toast.
        click(Helper.complete_complete_tv);
        assertEquals("Type your name please", ShadowToast.getTextOfLatestToast());
        Helper.complete_fullName_et.setText("Bo Lee");
        click(Helper.complete_complete_tv);
        assertEquals("Select your birthday please", ShadowToast.getTextOfLatestToast());
        pickBirthday(1990, 0, 1);
        // An unknown adviser code is refused by the server; the screen stays and nothing is saved
        // as signed in.
        Helper.adviser_code_et.setText("NOSUCHCODE");
        click(Helper.complete_complete_tv);
        assertTrue(AppRun.loopUntil(() -> "Invalid adviser code".equals(ShadowToast.getTextOfLatestToast()), WAIT));
        assertTrue(shown(auth) instanceof CompleteProfileFragment);
        assertEquals("NEW", Setting.loadSetting(context(), "user_information_table", "login_status", "NEW"));
    }

    // ------------------------------------------------------------------ import contacts

    @Test
    public void importContactsListsFriendsSendsFollowRequestsAndContinues() throws IOException {
        String friend = unique("friend");
        String friendPhone = uniquePhone();
        // The friend's phone is stored spaced, as the app writes it, while the phone book below
        // holds it in an international form.
        String friendToken = account(friend, spaced(friendPhone), true);
        String name = unique("importer");
        String myPhone = uniquePhone();
        // A friend whom the importer follows already.
        String followed = unique("followed");
        String followedPhone = uniquePhone();
        // The followed account gets the importer in its followers, written with its own token, so
        // its row shows "Unfollow". The importer's account is made later by importContacts.
        Map<String, String> followers = new HashMap<>();
        followers.put("username", "&" + followed);
        followers.put("followers", "[\"&" + name + "\"]");
        followers.put("Token", account(followed, followedPhone, true));
        userApi().update(followers).execute();
        // The friend's entry becomes, for example, "+98 912-3456789" from "09123456789". The
        // stranger's number has no account, and "Me" is the importer's own number, so only Friend
        // and Followed should be listed.
        Contacts.people = new String[][]{{"Friend", "+98 " + friendPhone.substring(1, 4) + "-" + friendPhone.substring(4)},
                {"Stranger", "+1 555 0100"}, {"Me", myPhone}, {"Followed", followedPhone}};
        // The provider is registered under the contacts authority after its data is set, so
        // ImportContactsFragment's queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity auth = importContacts(name, spaced(myPhone));
        assertTrue(AppRun.loopUntil(() -> Helper.importContact_recycleriew.getChildCount() == 2, WAIT));
        assertEquals(2, Helper.importContact_recycleriew_adapter.getItemCount());
        assertEquals("Unfollow", ((TextView) Helper.importContact_recycleriew.getChildAt(1).findViewById(R.id.import_contact_item_btn)).getText().toString());
        View row = Helper.importContact_recycleriew.getChildAt(0);
        assertEquals(friend + " Full", ((TextView) row.findViewById(R.id.import_contact_item_name_tv)).getText().toString());
        TextView follow = row.findViewById(R.id.import_contact_item_btn);
        click(follow);
        // Following sends the request: the importer's followings_queue gains the friend and the
        // friend receives one FOLLOW_REQUEST report naming the importer.
        assertTrue(AppRun.loopUntil(() -> "Requested".contentEquals(follow.getText()), WAIT));
        assertTrue(profile("&" + name).getFollowings_queue().contains("&" + friend));
        assertTrue(AppRun.loopUntil(() -> {
            try {
                List<Report> reports = ServiceGenerator.createService(ReportAPI.class).get(text(friendToken), text("&" + friend)).execute().body();
                return reports.size() == 1 && "FOLLOW_REQUEST".equals(reports.get(0).getType()) && ("&" + name).equals(reports.get(0).getValue());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }, WAIT));
        // A second tap withdraws the request and empties the queue again.
        click(follow);
        assertTrue(AppRun.loopUntil(() -> "Follow".contentEquals(follow.getText()), WAIT));
        assertTrue(profile("&" + name).getFollowings_queue().isEmpty());
        // The row reused for the followed friend shows that friend's state, not the label left on it.
        click(follow);
        assertTrue(AppRun.loopUntil(() -> "Requested".contentEquals(follow.getText()), WAIT));
        // The friend's holder, left showing "Requested", is rebound to the followed friend, whose
        // row must show that friend's "Unfollow" state.
        Helper.importContact_recycleriew_adapter.bindViewHolder(Helper.importContact_recycleriew.getChildViewHolder(row), 1);
        assertEquals("Unfollow", follow.getText().toString());
        click(Helper.importContact_continueTV);
        assertTrue(startsMainActivity());
    }

    @Test
    public void importContactsWithoutThePermissionShowsAnError() throws IOException {
        importContacts(unique("denier"), uniquePhone());
        // Without the permission granted, Dexter starts DexterActivity; the test builds it from
        // that intent and answers the request with a denial.
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity dexter = Robolectric.buildActivity(DexterActivity.class, asked).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AppRun.loop(20);
        assertEquals(string(R.string.error), ShadowToast.getTextOfLatestToast());
        // On denial the list stays hidden and the error toast is shown.
        assertEquals(View.GONE, Helper.importContact_recycleriew.getVisibility());
    }

    /** The phone's contacts: display name and number of each, as ImportContactsFragment reads them. */
    public static class Contacts extends ContentProvider {
        /**
         * Each entry holds a display name and a phone number; its index serves as the contact _ID.
         */
        static String[][] people = new String[0][];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The contacts list query returns every person with HAS_PHONE_NUMBER set to 1. Any
            // other query is taken as a phone lookup whose first selection argument is that index.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                for (int i = 0; i < people.length; i++)
                    cursor.addRow(new Object[]{String.valueOf(i), people[i][0], 1});
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{people[Integer.parseInt(selectionArgs[0])][1]});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ steps

    private static String unique(String tag) {
        // The leading "i5" puts a letter first, as the username rule needs, and the nanoTime in
        // base 36 makes each call differ.
        return "i5" + tag + Long.toString(System.nanoTime(), 36);
    }

    /** Eleven digits starting with 09, the last ten unique. */
    private static String uniquePhone() {
        // For example, a nanoTime ending in 123456789 gives "09123456789".
        return "09" + String.format("%09d", System.nanoTime() % 1000000000L);
    }

    /** As the phone field of the app writes it. */
    private static String spaced(String digits) {
        // "09123456789" becomes "0912 345 6789".
        return digits.substring(0, 4) + " " + digits.substring(4, 7) + " " + digits.substring(7);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static String string(int id) {
        return context().getString(id);
    }

    private static String setting(String key) {
        // Reads the signed-in user's settings, with "" when the key is absent.
        return Setting.loadSetting(context(), "user_information_table", key, "");
    }

    private static RequestBody text(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    private static UserAPI userApi() {
        return ServiceGenerator.createService(UserAPI.class);
    }

    /** An account "&name" with password "password1" and push id "pid_name", made as the app sends it; gives its token. */
    private static String account(String name, String phone, boolean complete) throws IOException {
        AppRun.start();
        // AppRun.start() runs before the registration call.
        String token = userApi().register(text("&" + name), text("password1"), text(phone), text("pid_" + name)).execute().body().getToken();
        // Without the update the account has no name or birthday, so logging in leads to the
        // complete profile screen.
        if (complete) {
            Map<String, String> params = new HashMap<>();
            params.put("username", "&" + name);
            params.put("name", name + " Full");
            params.put("Token", token);
            params.put("birthdate", "1990-0-1");
            params.put("gender", "MALE");
            userApi().update(params).execute();
        }
        return token;
    }

    private static User profile(String username) throws IOException {
        // Looked up with an empty token.
        return userApi().get(text(""), text(username)).execute().body();
    }

    /** The app's start while signed out: the login screen. */
    private static Activity authScreen() {
        AppRun.start();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Activity auth = AppRun.next(main.get());
        // the system ends the finished activity, and with it its timer
        main.pause().stop().destroy();
        AppRun.loop(50);
        return auth;
    }

    /** Whether the app asks for MainActivity (the system records what every activity starts). */
    private static boolean startsMainActivity() {
        // Started intents are taken off the application's queue until one names MainActivity; the
        // intents taken before it are dropped.
        return AppRun.loopUntil(() -> {
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (MainActivity.class.getName().equals(intent.getComponent().getClassName()))
                    return true;
            return false;
        }, WAIT);
    }

    private static Fragment shown(Activity auth) {
        return auth.getFragmentManager().findFragmentById(R.id.user_authentication_frame);
    }

    private static void click(View view) {
        // performClick returns true only when the view has a click listener, so a view that is not
        // wired fails here; the short loop then lets the click's work run.
        assertTrue(view.performClick());
        AppRun.loop(20);
    }

    private static void logIn(String username, String password) {
        Helper.login_username_et.setText(username);
        Helper.login_password_et.setText(password);
        click(Helper.login_login_tv);
    }

    /** Registered without a profile, then logged in from the login screen: the complete profile screen. */
    private static Activity incompleteLogIn(String name, String phone) throws IOException {
        account(name, phone, false);
        Activity auth = authScreen();
        logIn("&" + name, "password1");
        assertTrue(AppRun.loopUntil(() -> shown(auth) instanceof CompleteProfileFragment, WAIT));
        return auth;
    }

    /** A new account's profile completed after logging in: the contacts screen. */
    private static Activity importContacts(String name, String phone) throws IOException {
        Activity auth = incompleteLogIn(name, phone);
        Helper.complete_fullName_et.setText("Importer");
        pickBirthday(1990, 0, 1);
        click(Helper.complete_complete_tv);
        assertTrue(AppRun.loopUntil(() -> shown(auth) instanceof ImportContactsFragment, WAIT));
        return auth;
    }

    private static void openSignUp(Activity auth) {
        click(Helper.login_sign_up_tv);
        // A null activity skips the check for callers that do not need the fragment.
        if (auth != null)
            assertTrue(shown(auth) instanceof RegisterFragment);
    }

    private static void fillSignUp(String username, String password, String phone) {
        Helper.register_username_et.setText(username);
        Helper.register_password_et.setText(password);
        Helper.register_phone_number_et.setText(phone);
    }

    private static void agreeAndSend() {
        click(Helper.register_sign_up_tv);
        // The sign-up click opens the consent dialog, and its positive button sends the request.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static AlertDialog recoveryCodeDialog() {
        assertTrue(AppRun.loopUntil(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // The wait is for a showing dialog whose message starts with "Please save", which
            // marks the recovery code. String.valueOf guards against a dialog with no message.
            return latest != null && latest.isShowing() && String.valueOf(shadowOf(latest).getMessage()).startsWith("Please save");
        }, WAIT));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void pickBirthday(int year, int month, int day) {
        click(Helper.complete_date_tv);
        Activity activity = (Activity) Helper.complete_date_tv.getContext();
        // The birthday picker is a DialogFragment tagged "datePicker", and its DatePicker is found
        // by walking the dialog's views.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
        find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(year, month, day);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth first, this returns the first view of the type, or null when none is under `view`.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void tapRightEdge(View view) {
        // The touch lands 1 px inside the right padding edge, halfway down, where the field reacts
        // to a tap; a down event is followed by an up event 10 ms later.
        float x = view.getWidth() - view.getPaddingRight() - 1, y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        AppRun.loop(20);
    }
}
