/*
 * Stores a calendar and two photos through the ContentResolver, then queries, updates and deletes
 * one photo by its item URI and reads the calendar back by its own URI. Row counts are checked at
 * each step. A second test sends an insert to a path under the provider's authority that names no
 * table, and expects an IllegalArgumentException whose message contains Unknown.
 */
package com.brilaro.PhotoMemes.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/** The content provider as the manifest registers it, reached through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class DBProviderTest {

    @Test
    public void calendarAndPhotosAreStoredReadUpdatedAndDeleted() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        ContentValues calendar = new ContentValues();
        calendar.put("name", "Holidays");
        calendar.put("type", 0);
        Uri calendarUri = resolver.insert(PhotoCalendarContract.CalendarsTable.contentUri, calendar);
        // The new row's id is the last path segment of the returned URI; photo rows use it as
        // their calendar value.
        long calendarId = ContentUris.parseId(calendarUri);

        // Two photos, on days 20261201 and 20261202, with paths p1 and p2.
        for (int day = 1; day <= 2; day++) {
            ContentValues photo = new ContentValues();
            photo.put("calendar", calendarId);
            photo.put("day", 20261200 + day);
            photo.put("type", 0);
            photo.put("path", "/sdcard/p" + day + ".jpg");
            resolver.insert(PhotoCalendarContract.PhotosTable.contentUri, photo);
        }

        // Filtering by this calendar and sorting by day makes the first row the 20261201 photo,
        // and its id is kept.
        Cursor c = resolver.query(PhotoCalendarContract.PhotosTable.contentUri, new String[] {"_id", "day", "path"},
                "calendar=?", new String[] {String.valueOf(calendarId)}, "day");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        long firstPhoto = c.getLong(0);
        assertEquals(20261201, c.getInt(1));
        c.close();

        ContentValues change = new ContentValues();
        change.put("desc", "beach");
        // Appending the id gives a single-row URI; update, query and delete on it each touch only
        // that row, as the counts of 1 show.
        Uri photoUri = ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, firstPhoto);
        assertEquals(1, resolver.update(photoUri, change, null, null));
        c = resolver.query(photoUri, new String[] {"desc"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("beach", c.getString(0));
        c.close();

        assertEquals(1, resolver.delete(photoUri, null, null));
        c = resolver.query(PhotoCalendarContract.PhotosTable.contentUri, new String[] {"_id"},
                "calendar=?", new String[] {String.valueOf(calendarId)}, null);
        // Only the second photo is left after the delete.
        assertEquals(1, c.getCount());
        c.close();

        // The calendar row is still there after one of its photos was deleted.
        c = resolver.query(calendarUri, new String[] {"name"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Holidays", c.getString(0));
        c.close();
    }

    @Test
    public void unknownUriIsRefused() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try {
            // Nothing is a path the provider does not map to any table, so the insert must be
            // refused with an exception.
            resolver.insert(Uri.parse("content://com.brilaro.PhotoMemes.provider.PhotoCalendarDB/Nothing"), new ContentValues());
            fail("an unknown table was accepted");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("Unknown"));
        }
    }
}
