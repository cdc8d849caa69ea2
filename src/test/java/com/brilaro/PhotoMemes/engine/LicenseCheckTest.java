/*
 * Runs the two licence checkers directly and tests the week rule in PhotoDatabase.getUserState.
 * After either checker runs on a fresh install, the test expects a "user" row in the system table
 * and a state of 0. The third test back-dates that row by eight days and expects the state to
 * become -1. storedUserRow reads the row's value through the content resolver and returns null
 * when there is no row.
 */
package com.brilaro.PhotoMemes.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;

import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The two licence checks on a fresh install: the licence services refuse, the refusal is stored
 * through PhotoDatabase, and it counts against the app only once it is more than a week old.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void samsungRefusalIsStoredAndLeavesTheFirstWeekRunning() {
        // Only LicenseChecker, which is built on an activity, gets this permission, and its answer
        // is checked after a single looper idle.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new LicenseChecker(activity).start();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(storedUserRow());
        assertEquals(0, PhotoDatabase.getUserState(app));
    }

    @Test
    public void storeRefusalIsStoredTheSameWay() throws Exception {
        new LicenseManager(app).start();
        // LicenseManager's answer is waited for in up to 300 rounds of 10 ms, about three seconds,
        // idling the looper each time until the row appears.
        for (int i = 0; i < 300 && storedUserRow() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull(storedUserRow());
        assertEquals(0, PhotoDatabase.getUserState(app));
    }

    @Test
    public void aRefusalOlderThanAWeekIsAnsweredAsUnlicensed() {
        PhotoDatabase.saveEncryptedSetting(app, "user", "tintin");
        ContentValues eightDaysAgo = new ContentValues();
        // Moves the row's time 691,200,000 ms (8 * 24 * 3600 * 1000) into the past, one day beyond
        // the week.
        eightDaysAgo.put("time", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        app.getContentResolver().update(PhotoCalendarContract.SystemTable.contentUri, eightDaysAgo, "name = ?",
                new String[] {"user"});

        // -1 is what a refusal older than a week reads as.
        assertEquals(-1, PhotoDatabase.getUserState(app));
    }

    private String storedUserRow() {
        Cursor c = app.getContentResolver().query(PhotoCalendarContract.SystemTable.contentUri,
                new String[] {"value"}, "name = ?", new String[] {"user"}, null);
        // Null when no "user" row exists yet.
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }
}
