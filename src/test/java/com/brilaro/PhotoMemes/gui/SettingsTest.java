/*
 * Walks the settings pages the way a user reaches them. The home screen is started, its side menu
 * opened and a row tapped, and the SETTING_DETAIL intent that this starts is built into a
 * SettingDetailActivity. Rows are found by adapter position in the page's list, switches and
 * clicks are played on them, and the outcome is read from the application, default shared
 * preferences, PhotoDatabase settings or the shadows of system services. settle() gives posted
 * work time to run after each step. lastPage keeps the controller of the page opened last, so a
 * test can later pause, stop and destroy it.
 */
package com.brilaro.PhotoMemes.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.SoundPlayer;
import com.tencent.android.tpush.XGPushBaseReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Settings pages opened from the home screen's side menu, as the user reaches them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    private static PhotoCalendarApplication app() {
        return (PhotoCalendarApplication) RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs the main looper 20 times with 50 ms of real sleep between runs so results from other
     * threads land; an interrupt is thrown to the test.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    private static void signIn() {
        // Inserts an account row through the provider so pages that need a signed-in user find
        // one; the password column holds MemeUtils' base64 encoding.
        ContentValues account = new ContentValues();
        account.put("sid", "s1");
        account.put("type", 1);
        account.put("pwd", MemeUtils.encodeBase64String("2468"));
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(PhotoCalendarContract.AccountTable.contentUri, account);
    }

    private static PhotoCalendarMain startHome() throws InterruptedException {
        PhotoCalendarMain home = Robolectric.buildActivity(PhotoCalendarMain.class).setup().get();
        settle();
        return home;
    }

    /** A tap as the user makes it, down and up at the middle of the view, on the view that takes it. */
    private static void tap(View target, View row) {
        // x is fixed at 10 px and y is the row's vertical middle in its parent's coordinates, so
        // target must be the row's parent for the point to fall on the row.
        float y = (row.getTop() + row.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
    }

    /** Opens the side menu with the home button, taps a row and opens the page the menu asks for. */
    private static SettingDetailActivity openFromMenu(PhotoCalendarMain home, int rowId) throws InterruptedException {
        home.getMenuHelper().getHomeIcon().performClick();
        settle();
        View row = home.getWindow().getDecorView().findViewById(rowId);
        // The row is tapped through its parent, which routes the touch to the row as a real finger
        // would; the page is then built from the intent the menu started.
        tap((View) row.getParent(), row);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("com.brilaro.PhotoMemes.action.SETTING_DETAIL", intent.getAction());
        return open(intent);
    }

    /**
     * Overwritten by every open, so a test that needs an earlier page's controller must copy it
     * before opening the next page.
     */
    private static ActivityController<SettingDetailActivity> lastPage;

    private static SettingDetailActivity open(Intent intent) throws InterruptedException {
        lastPage = Robolectric.buildActivity(SettingDetailActivity.class, intent).setup();
        settle();
        return lastPage.get();
    }

    private static View row(SettingDetailActivity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.setting_detail_list);
        // A ListView has children only for visible rows, so the position is shifted by the first
        // visible one; a row scrolled off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static CompoundButton toggle(SettingDetailActivity screen, int position) {
        return (CompoundButton) row(screen, position).findViewById(R.id.setting_item_switch);
    }

    private static void click(SettingDetailActivity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.setting_detail_list);
        list.performItemClick(row(screen, position), position, position);
    }

    @Test
    public void mondayAsFirstDayTurnsTheWeekdayLabelsAndTheShapeIsKept() throws InterruptedException {
        SettingDetailActivity photo = openFromMenu(startHome(), R.id.setting_photo);
        assertTrue(app().isSundayFirst());

        toggle(photo, 1).performClick();
        toggle(photo, 2).performClick();

        assertFalse(app().isSundayFirst());
        assertEquals(0, app().getLayoutMode());
        // the home screen's month page now starts its week on Monday
        PhotoCalendarMain main = startHome();
        TextView firstColumn = (TextView) main.findViewById(R.id.calendar_scroll).findViewById(R.id.sunday);
        assertEquals(new DateFormatSymbols().getShortWeekdays()[Calendar.MONDAY], firstColumn.getText().toString());
    }

    @Test
    public void defaultNoteStyleIsPickedInTheListPicker() throws InterruptedException {
        SettingDetailActivity photo = openFromMenu(startHome(), R.id.setting_photo);
        // The note style row is the last one in the list.
        int last = ((ListView) photo.findViewById(R.id.setting_detail_list)).getAdapter().getCount() - 1;
        click(photo, last);
        settle();
        ListPickerFragment picker = (ListPickerFragment) photo.getSupportFragmentManager()
                .findFragmentByTag("note layout dialog");
        View panel = picker.getDialog().getWindow().getDecorView();

        // the second style on the bar, then save
        View bar = panel.findViewById(R.id.layout_bar);
        View second = ((android.view.ViewGroup) bar).getChildAt(1);
        // The touch goes to the bar 5 px inside its second child, and 500 ms of looper time lets
        // the pick finish before save is pressed.
        float x = second.getLeft() + 5;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        panel.findViewById(R.id.save_btn).performClick();
        settle();

        String chosen = prefs().getString("default_note", null);
        assertNotNull(chosen);
        // The stored key must differ from the key built for note_3 in black and end with :txt.
        assertFalse(chosen.equals(DayInfo.buildKey("note_3", android.graphics.Color.BLACK)));
        assertTrue(chosen.endsWith(":txt"));
    }

    @Test
    public void passwordLockNeedsAnAccountAndThenAsksOnTheNextStart() throws InterruptedException {
        SettingDetailActivity privacy = openFromMenu(startHome(), R.id.setting_privacy);
        // With no account, turning the lock on is refused: the preference stays false, the switch
        // is unchecked again and a warning fragment is shown.
        toggle(privacy, 1).performClick();
        settle();
        assertFalse(prefs().getBoolean("password_lock", false));
        assertFalse(toggle(privacy, 1).isChecked());
        assertNotNull(privacy.getSupportFragmentManager().findFragmentByTag("warning"));

        // After sign-in, toggles 1 and 4 leave both the lock preference and private mode on.
        signIn();
        toggle(privacy, 1).performClick();
        toggle(privacy, 4).performClick();
        assertTrue(prefs().getBoolean("password_lock", false));
        assertTrue(app().isPrivateMode());

        // The next start of the home screen shows the password view.
        PhotoCalendarMain next = Robolectric.buildActivity(PhotoCalendarMain.class).setup().get();
        assertNotNull(next.findViewById(R.id.password));
    }

    @Test
    public void notificationAndSoundSettingsAreKept() throws InterruptedException {
        signIn();
        SoundPlayer player = SoundPlayer.getInstance();
        // The button sound is marked loaded so playSound can reach it and the shadow can record
        // whether it played.
        shadowOf(player).notifyResourceLoaded(R.raw.button, true);
        SettingDetailActivity general = openFromMenu(startHome(), R.id.setting_general);
        // The general page's controller is copied now, because opening the notifications page
        // overwrites lastPage.
        ActivityController<SettingDetailActivity> generalPage = lastPage;
        // The general page's first switch is changed here; its effect is checked at the end, after
        // the page is destroyed.
        toggle(general, 1).performClick();

        click(general, 3);
        SettingDetailActivity notifications = open(shadowOf(general).getNextStartedActivity());
        // messages off: friends 1, calendars 2 and content 4 stay
        toggle(notifications, 5).performClick();
        assertEquals("7", PhotoDatabase.getSetting(notifications, "notification_delivery"));

        // quiet time from 7:30 instead of 8:00
        click(notifications, 10);
        settle();
        PickerFragment picker = (PickerFragment) notifications.getSupportFragmentManager().findFragmentByTag("alarm dialog");
        View panel = picker.getDialog().getWindow().getDecorView();
        TimePicker time = (TimePicker) panel.findViewById(R.id.time_picker);
        time.setHour(7);
        time.setMinute(30);
        panel.findViewById(R.id.save_btn).performClick();
        settle();
        assertEquals("22000730", PhotoDatabase.getSetting(notifications, "notification_silence"));

        // sound always
        ListView list = (ListView) notifications.findViewById(R.id.setting_detail_list);
        // Row 16 is scrolled into view first, since row() only reaches visible children.
        list.setSelection(16);
        settle();
        click(notifications, 16);
        android.app.AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the third choice and confirms it; the stored sound setting becomes 0.
        choice.getListView().performItemClick(null, 2, 2);
        choice.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("0", PhotoDatabase.getSetting(notifications, "notification_sound"));

        // the button sound is silent once the general page is left
        shadowOf(player).clearPlayed();
        // The general page is torn down before the sound is tried, so the check covers the state
        // left once the page has gone.
        generalPage.pause().stop().destroy();
        player.playSound(0);
        assertFalse(shadowOf(player).wasResourcePlayed(R.raw.button));
    }

    @Test
    public void notificationsTurnedOffPostNoFriendRequestAndStayOff() throws Exception {
        signIn();
        SettingDetailActivity general = openFromMenu(startHome(), R.id.setting_general);
        click(general, 3);
        Intent page = shadowOf(general).getNextStartedActivity();
        // Flips the notifications page's first switch and lets the change be stored.
        toggle(open(page), 1).performClick();
        settle();

        // A push broadcast with a type 0 payload is sent to the app's own package; no notification
        // may be posted for it.
        app().sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(app().getPackageName())
                .putExtra("custom_content", new JSONObject().put("type", "0").put("id", "u9")
                        .put("nickname", "Bob").put("timestamp", "1700000000").toString()));
        settle();
        assertEquals(0, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
        // The page is destroyed and opened again from the same intent, and its first switch must
        // still read off.
        lastPage.pause().stop().destroy();
        assertFalse(toggle(open(page), 1).isChecked());
    }

    @Test
    public void aboutOffersTheSupportMail() throws InterruptedException {
        SettingDetailActivity about = openFromMenu(startHome(), R.id.setting_about);
        // Row 5 starts a chooser, and the mail intent it wraps must be addressed to the app's
        // about_app_email string.
        click(about, 5);
        settle();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(about.getString(R.string.about_app_email), ((String[]) mail.getStringArrayExtra(Intent.EXTRA_EMAIL))[0]);
    }
}
