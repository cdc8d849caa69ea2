/*
 * Starts the home screen and checks the licence outcome from what the start leaves behind: the
 * "user" row in the system table, the state PhotoDatabase reads from it, the toast shown and
 * whether the activity finishes. The start helper builds the activity and then runs the main
 * looper, including sixty seconds of delayed work, so every check runs after the licence answer
 * has been stored and read. The second test stores a back-dated refusal before the start, so the
 * same start path has to end the app.
 */
package com.brilaro.PhotoMemes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;

import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.gui.PhotoCalendarMain;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The licence check on start through the launcher: the refusing licence service is asked when the
 * home screen registers, the watcher reads the stored answer, and only a refusal older than a week
 * ends the app.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantPhoneState() {
        // Granted before every test, so both starts run the licence check with the same permission
        // state.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void aFreshInstallStoresTheRefusalShowsTheGuideAndRuns() {
        PhotoCalendarMain main = start();

        Cursor stored = app.getContentResolver().query(PhotoCalendarContract.SystemTable.contentUri,
                new String[] {"value"}, "name = ?", new String[] {"user"}, null);
        assertTrue(stored.moveToFirst());
        stored.close();
        // A state of 0 means a stored refusal still within its week, which is why the screen below
        // stays visible and unfinished.
        assertEquals(0, PhotoDatabase.getUserState(app));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.not_licensed_guide)));
        assertFalse(main.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.calendar_scroll).getVisibility());
    }

    @Test
    public void aRefusalOlderThanAWeekShowsNotLicensedAndFinishes() {
        PhotoDatabase.saveEncryptedSetting(app, "user", "tintin");
        ContentValues eightDaysAgo = new ContentValues();
        // Eight days in milliseconds is 8 * 24 * 3600 * 1000 = 691,200,000, one day past the week.
        // The L on the last factor makes that final multiplication long.
        eightDaysAgo.put("time", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        app.getContentResolver().update(PhotoCalendarContract.SystemTable.contentUri, eightDaysAgo, "name = ?",
                new String[] {"user"});

        PhotoCalendarMain main = start();

        assertTrue(ShadowToast.showedToast(app.getString(R.string.not_licensed)));
        assertTrue(main.isFinishing());
    }

    private PhotoCalendarMain start() {
        PhotoCalendarMain main = Robolectric.buildActivity(PhotoCalendarMain.class).setup().get();
        // Runs the work the activity posted during setup.
        ShadowLooper.idleMainLooper();
        // Advances the looper clock by sixty seconds, so tasks posted with a delay also run.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(60));
        // Runs whatever the delayed tasks posted in turn.
        ShadowLooper.idleMainLooper();
        return main;
    }
}
