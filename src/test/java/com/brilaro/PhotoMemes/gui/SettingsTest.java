package com.brilaro.PhotoMemes.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.util.MemeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Settings pages opened from the home screen's side menu, as SettingsMenuController starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    public static class Home extends BaseActivity {
    }

    private static PhotoCalendarApplication app() {
        return (PhotoCalendarApplication) RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void signIn() {
        ContentValues account = new ContentValues();
        account.put("sid", "s1");
        account.put("type", 1);
        account.put("pwd", MemeUtils.encodeBase64String("2468"));
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(PhotoCalendarContract.AccountTable.contentUri, account);
    }

    /** Taps a side-menu row and opens the page the menu asks for. */
    private static SettingDetailActivity openFromMenu(int index, String title) {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        new SettingsMenuController(home).onSettingSelected(index, title);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("com.brilaro.PhotoMemes.action.SETTING_DETAIL", intent.getAction());
        return Robolectric.buildActivity(SettingDetailActivity.class, intent).setup().get();
    }

    private static View row(SettingDetailActivity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.setting_detail_list);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static CompoundButton toggle(SettingDetailActivity screen, int position) {
        return (CompoundButton) row(screen, position).findViewById(R.id.setting_item_switch);
    }

    @Test
    public void mondayAsFirstDayTurnsTheWeekdayLabels() throws InterruptedException {
        SettingDetailActivity photo = openFromMenu(4, "Photos");
        assertTrue(app().isSundayFirst());

        toggle(photo, 1).performClick();

        assertEquals("1", prefs().getString("sunday_option", "0"));
        assertFalse(app().isSundayFirst());

        // the home screen's month page now starts its week on Monday
        PhotoCalendarMain main = Robolectric.buildActivity(PhotoCalendarMain.class).setup().get();
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        TextView firstColumn = (TextView) main.findViewById(R.id.calendar_scroll).findViewById(R.id.sunday);
        assertEquals(new DateFormatSymbols().getShortWeekdays()[Calendar.MONDAY], firstColumn.getText().toString());
    }

    @Test
    public void passwordLockNeedsAnAccountAndThenAsksOnTheNextStart() {
        SettingDetailActivity privacy = openFromMenu(3, "Privacy");
        toggle(privacy, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean("password_lock", false));
        assertFalse(toggle(privacy, 1).isChecked());

        signIn();
        toggle(privacy, 1).performClick();
        assertTrue(prefs().getBoolean("password_lock", false));

        Home next = Robolectric.buildActivity(Home.class).setup().get();
        assertNotNull(next.findViewById(R.id.password));
    }
}
