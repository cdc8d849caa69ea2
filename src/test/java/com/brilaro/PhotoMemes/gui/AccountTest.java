package com.brilaro.PhotoMemes.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.service.PhotoCalendarServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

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

/**
 * The account screens against the replacement server, as the settings' account page opens them:
 * sign up, log in, reset a password, and edit the profile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AccountTest.App.class)
public class AccountTest {

    /** The application pointed at an in-process server, with its service bound. */
    public static class App extends PhotoCalendarApplication {
        HttpServer httpServer;
        File data;

        @Override
        public void onCreate() {
            try {
                data = Files.createTempDirectory("server").toFile();
                httpServer = server.AppServer.start(0, data);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The battery state a device always has as a sticky broadcast; the sync engine reads it.
            sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
            PhotoDatabase.saveSetting(this, "server_url", "http://127.0.0.1:" + httpServer.getAddress().getPort());
            ServiceController<PhotoCalendarServer> server = Robolectric.buildService(PhotoCalendarServer.class);
            shadowOf(this).setComponentNameAndServiceForBindService(
                    new ComponentName(this, PhotoCalendarServer.class), server.get().onBind(null));
            server.create();
            super.onCreate();
        }
    }

    public static class Home extends BaseActivity {
    }

    private static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        app().httpServer.stop(0);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static JSONObject serverUser(String username) throws Exception {
        JSONObject store = new JSONObject(new String(Files.readAllBytes(new File(app().data, "store.json").toPath()), "UTF-8"));
        JSONObject users = store.getJSONObject("users");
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
        new SettingsMenuController(home).onSettingSelected(1, "Account");
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(SettingDetailActivity.class, intent).setup();
    }

    /** Builds the screen the page started, for the page to get its result back later. */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(type, new Intent(intent)).setup().get();
    }

    /** Hands a finished screen's result to the page that started it. */
    private static void returnTo(Activity page, Activity screen) {
        Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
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
        ConfirmDialogFragment dialog = (ConfirmDialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog == null ? null : ((TextView) dialog.getView().findViewById(R.id.message)).getText().toString();
    }

    /** Signs up from the account page; gives the page, built again for the new account. */
    private static ActivityController<SettingDetailActivity> signUp(String email, String password) throws Exception {
        ActivityController<SettingDetailActivity> account = accountPage();
        SettingDetailActivity page = account.get();
        page.findViewById(R.id.register_btn).performClick();
        final RegisterActivity register = started(page, RegisterActivity.class);
        type(register, register.usernameField, email);
        type(register, register.passwordField, password);
        shadowOf(register).clickMenuItem(R.id.menu_layout_done);
        await(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        returnTo(page, register);
        return account;
    }

    @Test
    public void signUpFromTheSettings() throws Exception {
        SettingDetailActivity page = signUp("ann@example.com", "secret").get();

        JSONObject user = serverUser("ann@example.com");
        assertEquals("secret", user.getString("password"));
        assertEquals(user.getString("id"), CalendarModel.getInstance().getAccountState().getSid());
        ListView list = (ListView) page.findViewById(R.id.setting_detail_list);
        assertNotNull(list);
    }
}
