/*
 * Drives the account screens end to end against an in-process HTTP server that keeps its data in a
 * JSON file in a temporary directory. App starts that server, stores its address as server_url and
 * binds PhotoCalendarServer by hand, so model requests reach the server and replies return through
 * the service. Each test opens the account page from a bare home screen and follows the activity
 * that a button or row starts for a result. It then fills that activity in, hands its result back
 * and checks both the page rows and the server store. After each test the server is stopped and
 * the model's task executor is drained.
 */
package com.brilaro.PhotoMemes.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.service.PhotoCalendarServer;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The account screens against the replacement server, as the settings' account page opens them:
 * sign up, log in, reset a password, and edit the profile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AccountTest.App.class)
public class AccountTest {

    /** The application pointed at an in-process server, with its service bound. */
    public static class App extends PhotoCalendarApplication {
        /**
         * Stopped after every test by stopServer.
         */
        HttpServer httpServer;
        /**
         * The server's directory: serverStore reads store.json from here, and uploaded avatars end
         * up under its blobs folder.
         */
        File data;
        /**
         * Also used to deliver service start commands, in deliverServiceStarts.
         */
        ServiceController<PhotoCalendarServer> service;

        @Override
        public void onCreate() {
            try {
                // A new directory for each application instance, so every test's server starts
                // from the seeded store alone.
                data = Files.createTempDirectory("server").toFile();
                // One account made on another device.
                JSONObject ann = new JSONObject().put("id", "u1").put("username", "ann@example.com")
                        .put("password", "pw1").put("nickname", "ann").put("email", "ann@example.com").put("type", 1);
                // Seeds one existing user under the id u1, with the username, password pw1,
                // nickname and type the login and reset tests rely on.
                Files.write(new File(data, "store.json").toPath(), new JSONObject()
                        .put("users", new JSONObject().put("u1", ann)).toString().getBytes("UTF-8"));
                // Port 0 lets the system pick a free port; the real port is read back below to
                // build server_url.
                httpServer = server.AppServer.start(0, data);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The battery state a device always has as a sticky broadcast; the sync engine reads it.
            sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
            // Saved before super.onCreate, so the setting is in place before any of the
            // application's own startup runs.
            PhotoDatabase.saveSetting(this, "server_url", "http://127.0.0.1:" + httpServer.getAddress().getPort());
            service = Robolectric.buildService(PhotoCalendarServer.class);
            // Any bindService call for PhotoCalendarServer receives this controller's own binder,
            // so the application talks to the instance created below.
            shadowOf(this).setComponentNameAndServiceForBindService(
                    new ComponentName(this, PhotoCalendarServer.class), service.get().onBind(null));
            super.onCreate();
            // The service uses the application's model, made in super.onCreate.
            service.create();
        }
    }

    /**
     * A bare BaseActivity that only hosts the settings menu controller.
     */
    public static class Home extends BaseActivity {
    }

    private static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() throws InterruptedException {
        app().httpServer.stop(0);
        finishReplies();
    }

    /**
     * Lets the model's task thread store the replies still on their way: stored after the test, a
     * reply would land in the next test's provider (Robolectric's content resolver is global).
     */
    public static void finishReplies() throws InterruptedException {
        java.util.concurrent.ExecutorService tasks = CalendarModel.getInstance().getTaskExecutor();
        // shutdown accepts no new tasks, and awaitTermination waits up to thirty seconds for the
        // queued ones.
        tasks.shutdown();
        tasks.awaitTermination(30, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1200 rounds 25 ms apart, about thirty seconds, idling the main looper after each
        // sleep.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** What the server keeps. */
    private static JSONObject serverStore() {
        try {
            // Reread on every call, so each check sees the server's latest write.
            return new JSONObject(new String(Files.readAllBytes(new File(app().data, "store.json").toPath()), "UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONObject serverUser(String username) throws Exception {
        JSONObject users = serverStore().getJSONObject("users");
        // The store keys users by id, so the user is found by matching the username field; the
        // result is null if nobody matches.
        for (java.util.Iterator<String> ids = users.keys(); ids.hasNext();) {
            JSONObject user = users.getJSONObject(ids.next());
            if (username.equals(user.optString("username"))) {
                return user;
            }
        }
        return null;
    }

    /** The settings' account entry, tapped in the side menu. */
    private static ActivityController<SettingDetailActivity> accountPage() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Choosing the Account entry makes the menu start the detail activity. The page is then
        // built from that started intent.
        new SettingsMenuController(home).onSettingSelected(1, "Account");
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(SettingDetailActivity.class, intent).setup();
    }

    /** The request of the screen last started for a result with this action. */
    private static Intent request(String action) {
        // Takes entries off the started-for-result queue, discarding any with another action. Each
        // request can therefore be found only once.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(app()).getNextStartedActivityForResult()) != null;) {
            if (action.equals(next.intent.getAction())) {
                return next.intent;
            }
        }
        throw new AssertionError("nothing started with " + action);
    }

    /** Builds the screen a page started. */
    private static <T extends Activity> T open(Class<T> type, Intent request) {
        // Built from a copy, so the request that is kept for returnTo stays unchanged.
        return Robolectric.buildActivity(type, new Intent(request)).setup().get();
    }

    /** Hands a finished screen's result to the page that started it. */
    private static void returnTo(Activity page, Intent request, Activity screen) {
        // receiveResult routes the screen's result code and data to the page's onActivityResult
        // for that request. Idling then runs whatever the page posts.
        shadowOf(page).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Focuses the field (Robolectric's activity keeps its focus apart) and types into it. */
    private static void type(Activity screen, EditText field, String text) {
        field.requestFocus();
        shadowOf(screen).setCurrentFocus(field);
        field.setText(text);
    }

    private static String dialogText(BaseActivity screen, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no dialog with that tag is showing.
        ConfirmDialogFragment dialog = (ConfirmDialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog == null ? null : ((TextView) dialog.getView().findViewById(R.id.message)).getText().toString();
    }

    /** Signs up from the account page; gives the page, built again for the new account. */
    private static ActivityController<SettingDetailActivity> signUp(String email, String password) throws Exception {
        ActivityController<SettingDetailActivity> account = accountPage();
        SettingDetailActivity page = account.get();
        page.findViewById(R.id.register_btn).performClick();
        Intent request = request("com.brilaro.PhotoMemes.action.CREATE_ACCOUNT");
        final RegisterActivity register = open(RegisterActivity.class, request);
        type(register, register.usernameField, email);
        type(register, register.passwordField, password);
        shadowOf(register).clickMenuItem(R.id.menu_layout_done);
        // The register screen finishes only after the server's reply arrives.
        await(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        returnTo(page, request, register);
        return account;
    }

    @Test
    public void signUpFromTheSettings() throws Exception {
        SettingDetailActivity page = signUp("bob@example.com", "secret").get();

        JSONObject user = serverUser("bob@example.com");
        assertEquals("secret", user.getString("password"));
        // The account's sid must equal the id the server assigned to the new user.
        assertEquals(user.getString("id"), CalendarModel.getInstance().getAccountState().getSid());
        // Row 1 of the account page shows the username.
        assertEquals("bob@example.com", rowValue(page, 1).getText().toString());
    }

    /** Logs in from the account page of a device that has no account yet. */
    @Test
    public void logInFromTheSettings() throws Exception {
        ActivityController<SettingDetailActivity> account = accountPage();
        SettingDetailActivity page = account.get();
        page.findViewById(R.id.login_btn).performClick();
        Intent request = request("com.brilaro.PhotoMemes.action.LOGIN_ACCOUNT");
        final LoginActivity login = open(LoginActivity.class, request);

        // an empty password is refused before anything is sent
        type(login, login.usernameInput, "ann@example.com");
        shadowOf(login).clickMenuItem(R.id.menu_layout_done);
        // The error dialog appears and pendingRequests stays empty, which shows the check happened
        // before anything was sent.
        assertEquals(login.getString(R.string.error_no_password), dialogText(login, "error"));
        assertTrue(login.pendingRequests.isEmpty());

        // a wrong password shows the server's refusal
        type(login, login.passwordInput2, "pw2");
        shadowOf(login).clickMenuItem(R.id.menu_layout_done);
        // pendingRequests becoming empty means the server's reply has been handled.
        await(() -> login.pendingRequests.isEmpty());
        assertEquals(login.getString(R.string.error_407), dialogText(login, "error"));
        // A refused login leaves the account without a sid.
        assertNull(CalendarModel.getInstance().getAccountState().getSid());

        type(login, login.passwordInput2, "pw1");
        shadowOf(login).clickMenuItem(R.id.menu_layout_done);
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("u1", CalendarModel.getInstance().getAccountState().getSid());
        returnTo(page, request, login);
        // Row 7 shows the nickname stored on the server for u1.
        assertEquals("ann", rowValue(account.get(), 7).getText().toString());

        // the application starts the sync, which asks the server for the account's calendars
        deliverServiceStarts();
        // The device's udid setting is the key under which the server files this device in
        // devices.u1.
        final String device = PhotoDatabase.getSetting(app(), "udid");
        await(() -> serverStore().optJSONObject("devices").optJSONObject("u1") != null
                && serverStore().optJSONObject("devices").optJSONObject("u1").has(device));
    }

    /** Android hands the application's service starts to the running service. */
    private static void deliverServiceStarts() {
        // Start ids count from 1 in the order the starts were made.
        int id = 1;
        // Drains every service start the application requested and passes each one to the bound
        // service.
        for (Intent start; (start = shadowOf(app()).getNextStartedService()) != null;) {
            app().service.withIntent(start).startCommand(0, id++);
        }
    }


    private static TextView rowValue(SettingDetailActivity page, int position) {
        ListView list = (ListView) page.findViewById(R.id.setting_detail_list);
        // setSelection scrolls the row into view. Only visible rows have child views, so the child
        // index is the position minus the first visible position.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return (TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.setting_item_value);
    }

    /** Scrolls to a row of the account page and taps it. */
    private static void tapRow(SettingDetailActivity page, int position) {
        ListView list = (ListView) page.findViewById(R.id.setting_detail_list);
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Uses the position as the item id as well.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    @Test
    public void aNewNicknameShowsOnTheAccountPageAndOnTheServer() throws Exception {
        SettingDetailActivity page = signUp("bob@example.com", "secret").get();
        tapRow(page, 7);
        Intent request = request("com.brilaro.PhotoMemes.action.EDIT_SINGLE");
        final EditOneFieldActivity edit = open(EditOneFieldActivity.class, request);
        // The editor opens with the nickname the new account already has.
        assertEquals("bob", edit.inputField.getText().toString());

        type(edit, edit.inputField, "Bo");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        // A nickname that is too short is refused with an info dialog, and the editor stays open.
        assertEquals(edit.getString(R.string.error_short_nickname), dialogText(edit, "info"));

        type(edit, edit.inputField, "Bobby");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        await(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        returnTo(page, request, edit);

        assertEquals("Bobby", rowValue(page, 7).getText().toString());
        // The new nickname is also stored on the server.
        assertEquals("Bobby", serverUser("bob@example.com").getString("nickname"));
    }

    @Test
    public void aNewContactEmailShowsOnTheAccountPage() throws Exception {
        SettingDetailActivity page = signUp("bob@example.com", "secret").get();
        // Row 4 is the contact email.
        tapRow(page, 4);
        Intent request = request("com.brilaro.PhotoMemes.action.EDIT_SINGLE");
        final EditOneFieldActivity edit = open(EditOneFieldActivity.class, request);
        type(edit, edit.inputField, "bob@work.example");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        await(edit::isFinishing);
        returnTo(page, request, edit);

        assertEquals("bob@work.example", rowValue(page, 4).getText().toString());
        // Changing the contact email leaves the username in row 1 unchanged.
        assertEquals("bob@example.com", rowValue(page, 1).getText().toString());
    }

    /** Logs in on the login screen the account page opens; gives the finished screen. */
    private static LoginActivity logIn(String username, String password) throws Exception {
        // Built straight from a login intent instead of through the account page, so its result is
        // never handed back to a page.
        Intent intent = new Intent("com.brilaro.PhotoMemes.action.LOGIN_ACCOUNT");
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        type(login, login.usernameInput, username);
        type(login, login.passwordInput2, password);
        shadowOf(login).clickMenuItem(R.id.menu_layout_done);
        // Waits for the server's reply: a refused login leaves the screen open, and an accepted
        // one finishes it with RESULT_OK.
        await(() -> login.pendingRequests.isEmpty());
        return login;
    }

    @Test
    public void aChangedPasswordLogsIn() throws Exception {
        SettingDetailActivity page = signUp("bob@example.com", "secret").get();
        // Row 2 opens the two-field password editor.
        tapRow(page, 2);
        final EditMultipleLineActivity edit = open(EditMultipleLineActivity.class,
                request("com.brilaro.PhotoMemes.action.EDIT_MULTIPLE"));

        type(edit, edit.inputField, "better");
        type(edit, edit.confirmInputField, "bettor");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        // A confirmation that does not match is refused before anything is sent.
        assertEquals(edit.getString(R.string.error_match_password), dialogText(edit, "info"));

        type(edit, edit.confirmInputField, "better");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        await(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The server now keeps the new password.
        assertEquals("better", serverUser("bob@example.com").getString("password"));

        // The old password is refused, so that login screen stays open.
        assertFalse(logIn("bob@example.com", "secret").isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(logIn("bob@example.com", "better")).getResultCode());
    }

    @Test
    public void aForgottenPasswordIsReset() throws Exception {
        SettingDetailActivity page = accountPage().get();
        page.findViewById(R.id.login_btn).performClick();
        Intent request = request("com.brilaro.PhotoMemes.action.LOGIN_ACCOUNT");
        final LoginActivity login = open(LoginActivity.class, request);
        type(login, login.usernameInput, "ann@example.com");
        // The forgot link asks for confirmation first, and tapping yes sends the reset request.
        login.forgotView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ConfirmDialogFragment confirm = (ConfirmDialogFragment) login.getSupportFragmentManager().findFragmentByTag("confirm");
        confirm.getView().findViewById(R.id.btn_yes).performClick();
        // A pending request straight after the tap shows the reset was sent.
        assertFalse(login.pendingRequests.isEmpty());
        await(() -> login.pendingRequests.isEmpty());
        // The warning dialog's message names the username the reset was sent for.
        assertEquals(login.getString(R.string.password_msg, "ann@example.com"), dialogText(login, "warning"));

        // the new password the server mailed
        String mailed = serverUser("ann@example.com").getString("password");
        assertEquals(Activity.RESULT_OK, shadowOf(logIn("ann@example.com", mailed)).getResultCode());
    }

    @Test
    public void anAvatarFromTheCameraIsUploaded() throws Exception {
        final SettingDetailActivity page = signUp("bob@example.com", "secret").get();
        // a device with a camera and free space
        shadowOf(app()).grantPermissions(android.Manifest.permission.CAMERA);
        // Reports plenty of free space on "/".
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        tapRow(page, 8);
        // Row 8 opens an action mode, and its take-avatar item starts the camera for a result.
        page.actionMode.getMenu().performIdentifierAction(R.id.menu_take_avatar, 0);
        Intent camera = request(MediaStore.ACTION_IMAGE_CAPTURE);

        // the camera saves its picture where it is asked to
        BufferedImage picture = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(10, 10, 0xff0000);
        // The page names the file it expects, and the test writes the picture there.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(picture, "jpg", new File(output.getPath()));
        // The result carries no data, so the page has to read the picture from the file it named.
        shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);

        // Waits until the account's avatar is set and matches the value shown in row 8.
        await(() -> CalendarModel.getInstance().getAccountState().getAvatar() != null
                && CalendarModel.getInstance().getAccountState().getAvatar().equals(page.controller.items.get(8).value));
        String blob = serverUser("bob@example.com").getString("thumbnail");
        // Row 8's value refers to the blob id the server stored as the user's thumbnail.
        assertTrue(page.controller.items.get(8).value.contains("/nblob/photo/" + blob));
        BufferedImage uploaded = ImageIO.read(new File(new File(app().data, "blobs"), blob));
        // made small on the device before it went up
        assertTrue(uploaded.getWidth() + "x" + uploaded.getHeight(), Math.max(uploaded.getWidth(), uploaded.getHeight()) <= 256);
    }
}
