/*
 * Drives BaseActivity through Screen, a small subclass built with Robolectric, and checks four of
 * its services: the compat action bar built from the options menu, the confirm dialog, the
 * password lock, and the routing of server replies that arrive on its handler. Screen records each
 * callback the base class makes into its answers list and its selectedItem and unlocked fields.
 * Each test triggers the base class and then compares what was recorded. Dialog and handler work
 * goes through the main looper, so the tests idle it before reading results. The lock test stores
 * an account row and the password_lock preference before it builds the activity.
 */
package com.brilaro.PhotoMemes.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.util.MemeUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * BaseActivity as every screen inherits it, through the smallest screen built on it: the
 * edit-profile layout (which holds actionbar_compat) with the done menu.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Smallest concrete BaseActivity, which records in order every permission answer, server reply
     * and request error the base class reports, so a test can assert on the exact sequence.
     */
    public static class Screen extends BaseActivity {
        /**
         * Each entry names the callback and its arguments, such as "first 4" when a dialog shown
         * with action 4 reports through onPermissionDismissed.
         */
        final ArrayList<String> answers = new ArrayList<String>();
        int selectedItem = 0;
        boolean unlocked = false;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_edit_profile);
            // The title is set before onPostCreate, and the bar test then expects "Profile" in
            // actionbar_compat_text.
            getMenuHelper().setTitle("Profile", 0, -1);
        }

        @Override
        protected void onPostCreate(Bundle savedInstanceState) {
            super.onPostCreate(savedInstanceState);
            // initialize runs after super.onPostCreate, once setContentView has put
            // actionbar_compat in the view tree.
            getMenuHelper().initialize();
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // The done item inflated here is what the bar test finds as the menu_done button.
            getMenuInflater().inflate(R.menu.top_done_menu, menu);
            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // The id is kept so the test can tell which bar button reached onOptionsItemSelected.
            selectedItem = item.getItemId();
            return true;
        }

        @Override
        protected boolean onPermissionDismissed() {
            // actionType is read from the base class when the callback runs; the confirm test
            // expects 4 here, the code given to showConfirmDialog.
            answers.add("first " + actionType);
            return true;
        }

        @Override
        protected boolean retryPermissions() {
            answers.add("second " + actionType);
            return true;
        }

        @Override
        protected void onPasswordUnlocked() {
            unlocked = true;
        }

        @Override
        protected boolean handleServerResponse(JSONObject response, int requestId) {
            // requestId here is the type inside the reply's requestId object, 28 in the test, not
            // the "r1" string; the nickname comes from the reply's data object.
            answers.add("reply " + requestId + " " + response.optString("nickname"));
            return true;
        }

        @Override
        protected boolean handleRequestError(String msg, int actionId, int responseCode) {
            // For the reply that carries ApusErrorKey, the test expects actionId 1 (its type), msg
            // "gone" and responseCode 404.
            answers.add("error " + actionId + " " + msg + " " + responseCode);
            return true;
        }
    }

    @Test
    public void barIsBuiltInActionbarCompatFromTheMenuAndItsButtonsSelectItems() {
        // setup() runs the lifecycle through resume, so onPostCreate has built the bar before it
        // is searched.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        ViewGroup bar = (ViewGroup) screen.findViewById(R.id.actionbar_compat);

        assertEquals("Profile", ((TextView) bar.findViewById(R.id.actionbar_compat_text)).getText().toString());
        View done = bar.findViewById(R.id.menu_done);
        assertNotNull(done);
        // A click on the bar's button must reach onOptionsItemSelected with the menu item's id.
        done.performClick();
        assertEquals(R.id.menu_done, screen.selectedItem);

        // A refresh rebuilds the menu buttons behind the home button and title, not beside them.
        int children = bar.getChildCount();
        screen.getMenuHelper().refresh();
        // Equal counts show that refresh replaced the old buttons rather than adding a second set.
        assertEquals(children, bar.getChildCount());
    }

    @Test
    public void confirmDialogShowsTheQuestionAndReportsEachButton() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        // Action code 4 becomes actionType, which the Screen's callbacks record.
        screen.showConfirmDialog(4, "Delete all?", -1);
        View dialog = shownConfirmView(screen);
        assertEquals("Delete all?", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.btn_yes).performClick();
        // The dismissal goes through the looper, so it must idle before the fragment tagged
        // "confirm" is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("confirm"));

        // A second dialog, with action 5. Its No button must lead to retryPermissions, just as Yes
        // on the first led to onPermissionDismissed.
        screen.showConfirmDialogWithCodes(5, null, R.string.discard_selection, R.string.discard_no, R.string.discard_yes);
        shownConfirmView(screen).findViewById(R.id.btn_no).performClick();

        // The order shows that each button maps to its own callback and that actionType followed
        // each dialog's code.
        assertEquals(Arrays.asList("first 4", "second 5"), screen.answers);
    }

    @Test
    public void lockedScreenStaysBehindThePasswordUntilTheAccountPasswordIsTyped() {
        ContentValues account = new ContentValues();
        account.put("sid", "s1");
        account.put("type", 1);
        // The pwd column holds the password Base64-encoded, and typing the plain 2468 must unlock,
        // so the lock check compares through that encoding.
        account.put("pwd", MemeUtils.encodeBase64String("2468"));
        // A picture on another host than the server, which the lock screen shows as it is.
        account.put("avatar", "http://photos.invalid/me.jpg");
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(PhotoCalendarContract.AccountTable.contentUri, account);
        PhotoCalendarApplication app = (PhotoCalendarApplication) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the flag is stored before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("password_lock", true).commit();

        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        EditText field = (EditText) screen.findViewById(R.id.password);
        // The password field being present right after setup shows that the lock screen covers the
        // screen's own layout.
        assertNotNull(field);

        field.setText("1357");
        screen.findViewById(R.id.enter).performClick();
        // A wrong password leaves the screen locked and clears the field for another try.
        assertFalse(screen.unlocked);
        assertNotNull(screen.findViewById(R.id.password));
        assertEquals("", field.getText().toString());

        field.setText("2468");
        screen.findViewById(R.id.enter).performClick();
        // The right password calls onPasswordUnlocked, clears the application's locked state and
        // removes the lock view.
        assertTrue(screen.unlocked);
        assertFalse(app.isLocked());
        assertNull(screen.findViewById(R.id.password));
    }

    @Test
    public void serverRepliesReachTheScreenOnlyForRequestsItWaitsFor() throws Exception {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // Only the ids added here count as awaited, so the reply for r9 below must be dropped.
        screen.addPendingRequest("r1");
        screen.addPendingRequest("r2");

        // Message 101 carries a JSON reply. Its requestId object holds the string id that is
        // matched against pending requests and the type that is passed on.
        screen.getHandler().obtainMessage(101, new JSONObject(
                "{\"requestId\":{\"requestId\":\"r1\",\"type\":28},\"data\":{\"nickname\":\"Ann\"}}")).sendToTarget();
        // r9 was never added, so this reply must produce no answer.
        screen.getHandler().obtainMessage(101, new JSONObject(
                "{\"requestId\":{\"requestId\":\"r9\",\"type\":28},\"data\":{}}")).sendToTarget();
        // An ApusErrorKey object turns the reply into a request error with its code and msg.
        screen.getHandler().obtainMessage(101, new JSONObject(
                "{\"requestId\":{\"requestId\":\"r2\",\"type\":1},\"ApusErrorKey\":{\"code\":404,\"msg\":\"gone\"}}")).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("reply 28 Ann", "error 1 gone 404"), screen.answers);
        // Both answered ids are taken out of pendingRequests; r9 never entered it.
        assertEquals(0, screen.pendingRequests.size());
    }

    /**
     * Showing a dialog fragment is a posted transaction, so findFragmentByTag would return null
     * until the looper idles.
     */
    private static View shownConfirmView(Screen screen) {
        shadowOf(Looper.getMainLooper()).idle();
        ConfirmDialogFragment dialog =
                (ConfirmDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("confirm");
        return dialog.getContentView();
    }
}
