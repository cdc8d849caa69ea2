package com.brilaro.PhotoMemes.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.SingleMonthModel;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.function.BooleanSupplier;

/**
 * Photos of the device's MediaStore imported into a calendar, looked at full screen, exported to
 * the gallery and played as a slideshow; an album imported whole; a photo taken with the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /** The device's MediaStore: its images and their (absent) thumbnails. */
    public static class DeviceImages extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id INTEGER,"
                    + " bucket_display_name TEXT, date_added INTEGER, datetaken INTEGER, description TEXT,"
                    + " latitude REAL, longitude REAL, orientation INTEGER, mime_type TEXT, title TEXT,"
                    + " _display_name TEXT, width INTEGER, height INTEGER, _size INTEGER)");
            db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER,"
                    + " kind INTEGER, width INTEGER, height INTEGER)");
            return true;
        }

        private static String table(Uri uri) {
            return uri.getPathSegments().contains("thumbnails") ? "thumbnails" : "images";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String last = uri.getLastPathSegment();
            if (last.matches("\\d+")) {
                selection = "_id = " + last;
            }
            return db.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(table(uri), values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri), selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(DeviceImages.class, MediaStore.AUTHORITY);
        // The device's storage has room.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(40);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Settles until done holds, for at most 30 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            settle();
        }
    }

    private static long calendar(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", 1);
        values.put("owner", "SELF_OWNER");
        long id = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(PhotoCalendarContract.CalendarsTable.contentUri, values));
        ModelRegistry.getInstance().getCalendarStore(null).reload(true);
        return id;
    }

    /** A JPEG file on the device's storage. */
    private static String picture(String name, int color) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file.getAbsolutePath();
    }

    /** A photo in the device's MediaStore, taken on day (yyyymmdd) at time (hhmm), in an album. */
    private static long deviceImage(String name, int color, int day, int time, long bucket) throws Exception {
        Calendar taken = new GregorianCalendar(day / 10000, day / 100 % 100 - 1, day % 100, time / 100, time % 100);
        ContentValues image = new ContentValues();
        image.put("_data", picture(name, color));
        image.put("bucket_id", bucket);
        image.put("bucket_display_name", "Album " + bucket);
        image.put("date_added", System.currentTimeMillis() / 1000);
        image.put("datetaken", taken.getTimeInMillis());
        image.put("mime_type", "image/jpeg");
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image));
    }

    private static int count(Uri uri, String where) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {"_id"},
                where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * A change of the photos reaches the observers of their month covers, as on a device: Android
     * tells the observers of a changed URI's descendants, Robolectric only those of its ancestors.
     */
    private static void photosChanged() throws InterruptedException {
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(
                PhotoCalendarContract.PhotosTable.coverUri, null);
        settle();
    }

    private static int photos(long calendar) {
        return count(PhotoCalendarContract.PhotosTable.contentUri, "type = 0 AND calendar = " + calendar);
    }

    /** The entry a calendar shows on a day, once its month has loaded; -1 for none. */
    private static long shown(long calendar, int day) throws InterruptedException {
        SingleMonthModel model = ModelRegistry.getInstance().getModel(calendar).getMonth(day / 100);
        model.refreshIfNeeded(false);
        await(() -> !model.isLoading());
        return model.getDays()[day % 100 - 1].getId();
    }

    private static SingleCalendarActivity openCalendar(long calendar, String name, int month)
            throws InterruptedException {
        Intent open = new Intent("com.brilaro.PhotoMemes.action.SHOW_CALENDAR");
        open.putExtra("current_calendar", calendar);
        open.putExtra("current_calendar_type", 1);
        open.putExtra("current_month", month);
        open.putExtra("current_calendar_name", name);
        open.putExtra("calendar_skin", "default");
        SingleCalendarActivity screen = Robolectric.buildActivity(SingleCalendarActivity.class, open).setup().get();
        settle();
        return screen;
    }

    /** The screen the caller started, built and shown. */
    private static <T extends Activity> T started(Activity caller, Class<T> type, Intent[] holder) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertNotNull(intent);
        holder[0] = intent;
        return Robolectric.buildActivity(type, new Intent(intent)).setup().get();
    }

    /** Opens the album picker for photos from the calendar's import menu and the album in it. */
    private static PhotoPickerActivity pickFromAlbum(SingleCalendarActivity month, long bucket, Intent[] albumsIntent,
            Intent[] photosIntent, AlbumPickerActivity[] albumsHolder) throws InterruptedException {
        new ImportMenuListener(month).onMenuItemClick(new RoboMenuItem(R.id.menu_import_photo));
        AlbumPickerActivity albums = started(month, AlbumPickerActivity.class, albumsIntent);
        albumsHolder[0] = albums;
        await(() -> albums.albumAdapter.getCount() > 0);
        for (int i = 0; i < albums.albumAdapter.getCount(); i++) {
            Bundle album = (Bundle) albums.albumAdapter.getItem(i);
            if (album != null && album.getLong("id") == bucket) {
                albums.onItemClicked(i, album);
            }
        }
        PhotoPickerActivity photos = started(albums, PhotoPickerActivity.class, photosIntent);
        await(() -> photos.adapter.getCount() > 0);
        return photos;
    }

    @Test
    public void twoPickedPhotosLandOnTheDaysTheyWereTaken() throws Exception {
        long trips = calendar("Trips");
        long first = deviceImage("IMG_1.jpg", Color.RED, 20261105, 1030, 7);
        long second = deviceImage("IMG_2.jpg", Color.BLUE, 20261120, 1815, 7);
        deviceImage("IMG_3.jpg", Color.GREEN, 20261121, 900, 7);
        SingleCalendarActivity month = openCalendar(trips, "Trips", 202611);

        Intent[] albumsIntent = new Intent[1];
        Intent[] photosIntent = new Intent[1];
        AlbumPickerActivity[] albums = new AlbumPickerActivity[1];
        PhotoPickerActivity photos = pickFromAlbum(month, 7, albumsIntent, photosIntent, albums);
        assertEquals(3, photos.adapter.getCount());
        ArrayList<String> picked = new ArrayList<String>();
        picked.add(String.valueOf(first));
        picked.add(String.valueOf(second));
        photos.adapter.setSelectedKeys(picked);
        photos.onOptionsItemSelected(new RoboMenuItem(R.id.menu_picker_done));
        shadowOf(albums[0]).receiveResult(photosIntent[0], Activity.RESULT_OK, shadowOf(photos).getResultIntent());
        albums[0].onOptionsItemSelected(new RoboMenuItem(R.id.menu_picker_done));
        shadowOf(month).receiveResult(albumsIntent[0], Activity.RESULT_OK, shadowOf(albums[0]).getResultIntent());
        // The import's progress stays until its reply.
        await(() -> month.currentRequest == null);
        photosChanged();
        assertEquals(2, photos(trips));
        assertTrue(shown(trips, 20261105) != -1L);
        assertTrue(shown(trips, 20261120) != -1L);
        assertEquals(-1L, shown(trips, 20261121));
    }
}
