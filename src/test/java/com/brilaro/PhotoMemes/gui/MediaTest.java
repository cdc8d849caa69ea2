/*
 * Drives the app's media flows under Robolectric by seeding the calendar provider and, where a
 * test needs photos already on the device, an in-memory MediaStore provider. It then builds the
 * real screens and hands each started intent and result on to the next screen as the system would.
 * Two pieces of state are shared by the helpers within a test: the lazily registered DeviceImages
 * provider and the static list of started screen controllers, which tearDown closes and clears.
 * Background loads, imports and exports are waited out by settle and await, which idle the main
 * looper between short sleeps. Counts, toasts and loaded models are therefore only checked once
 * the app has replied.
 */
package com.brilaro.PhotoMemes.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.CalendarHolder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.gui.widget.AudioTrack;
import com.brilaro.PhotoMemes.gui.widget.CalendarGridView;
import com.brilaro.PhotoMemes.imagezoom.ImageViewTouch;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.SingleMonthModel;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.service.AlertService;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import se.emilsjolander.flipview.FlipView;

/**
 * Photos of the device's MediaStore imported into a calendar one by one or as an album, a photo
 * taken with the camera; a photo of a day zoomed and paged full screen, exported to the gallery,
 * shared and edited; a month played as a slideshow.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * The device's MediaStore with photos already on the device: its images and their (absent)
     * thumbnails. The tests that take no such photos run on Robolectric's own MediaStore.
     */
    public static class DeviceImages extends ContentProvider {
        /**
         * Private in-memory SQLite database, created in onCreate and closed by the outer class's
         * tearDown, so it lives only as long as one test.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) opens a database with no backing file, so every test
            // that registers the provider starts from empty tables.
            db = SQLiteDatabase.create(null);
            // The columns follow the MediaStore image columns; deviceImage fills only some of them
            // and the rest stay null.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id INTEGER,"
                    + " bucket_display_name TEXT, date_added INTEGER, datetaken INTEGER, description TEXT,"
                    + " latitude REAL, longitude REAL, orientation INTEGER, mime_type TEXT, title TEXT,"
                    + " _display_name TEXT, width INTEGER, height INTEGER, _size INTEGER)");
            db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER,"
                    + " kind INTEGER, width INTEGER, height INTEGER)");
            return true;
        }

        /**
         * Any URI with a "thumbnails" path segment goes to the thumbnails table; every other
         * MediaStore URI the app uses falls to images.
         */
        private static String table(Uri uri) {
            return uri.getPathSegments().contains("thumbnails") ? "thumbnails" : "images";
        }

        /** The selection, or the row a URI ending in an id names. */
        private static String where(Uri uri, String selection) {
            // An all-digit last segment marks a row URI such as .../media/12, which becomes the
            // clause "_id = 12" and replaces the given selection; otherwise the caller's selection
            // is kept, null meaning all rows.
            String last = uri.getLastPathSegment();
            return last.matches("\\d+") ? "_id = " + last : selection;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No grouping or having; the projection, arguments and order pass straight to SQLite.
            return db.query(table(uri), projection, where(uri, selection), args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the table URI with the new row id appended, which the callers read back with
            // ContentUris.parseId; a failed SQLite insert returns -1, and that is what gets
            // appended.
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(table(uri), values, where(uri, selection), args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri), where(uri, selection), args);
        }

        @Override
        public String getType(Uri uri) {
            // Every row is reported as JPEG, the same type deviceImage stores in mime_type.
            return "image/jpeg";
        }
    }

    /**
     * Set by the first deviceImage call of a test and left null when a test adds no device photos,
     * which tells tearDown whether there is a database to close.
     */
    private DeviceImages deviceImages;

    @Before
    public void setUp() {
        // The device's storage has room.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        // Together with the registered file system stats, this makes the app's storage checks see
        // mounted external storage with free space.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Only a test that called deviceImage has a provider database to close.
        if (deviceImages != null) {
            deviceImages.db.close();
        }
        // The list is static, so clearing it keeps close in the next test from matching
        // controllers left over from this one.
        screens.clear();
    }

    /**
     * Fifteen rounds of idling the main looper, with a 40 ms sleep between rounds, give background
     * threads about 600 ms to post their results; the final idle runs whatever they posted during
     * the last sleep.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(40);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Settles until done holds, for at most 30 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before every round, so the method returns at once if it already
        // holds. Fifty rounds of settle at about 600 ms each bound the wait. When the limit runs
        // out it returns quietly, and the caller's next assertion reports the failure.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            settle();
        }
    }

    /**
     * Inserts a calendar row through the app's provider and returns its id, which keys the photos,
     * models and intents of every test.
     */
    private static long calendar(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // Type 1 is the same value openCalendar passes as current_calendar_type.
        values.put("type", 1);
        values.put("owner", "SELF_OWNER");
        long id = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(PhotoCalendarContract.CalendarsTable.contentUri, values));
        // The reload comes after the insert so the calendar store reads the row just written
        // before any screen is opened.
        ModelRegistry.getInstance().getCalendarStore(null).reload(true);
        return id;
    }

    /** A JPEG file on the device's storage. */
    private static String picture(String name, int color) throws Exception {
        // Files go in the app's external files directory; the import test later checks this
        // directory to see which pictures were moved out of it.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        // A small 64 by 48 bitmap filled with one color is quick to encode and keeps each test
        // picture distinct by color.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // The stream is closed before the path is returned, so the JPEG is complete when the app
        // reads it.
        out.close();
        return file.getAbsolutePath();
    }

    /** A photo in the device's MediaStore, taken on day (yyyymmdd) at time (hhmm), in an album. */
    private long deviceImage(String name, int color, int day, int time, long bucket) throws Exception {
        // The provider is registered under MediaStore.AUTHORITY on first use, so the app's
        // MediaStore queries reach its tables instead of Robolectric's own MediaStore.
        if (deviceImages == null) {
            deviceImages = Robolectric.setupContentProvider(DeviceImages.class, MediaStore.AUTHORITY);
        }
        // Unpacks the numbers: day / 10000 is the year, day / 100 % 100 - 1 is the zero-based
        // month GregorianCalendar expects, and day % 100 is the day of month. A time of 1815 gives
        // hour 18 and minute 15.
        Calendar taken = new GregorianCalendar(day / 10000, day / 100 % 100 - 1, day % 100, time / 100, time % 100);
        ContentValues image = new ContentValues();
        image.put("_data", picture(name, color));
        image.put("bucket_id", bucket);
        image.put("bucket_display_name", "Album " + bucket);
        // date_added is stored in seconds, while datetaken below is in milliseconds, the units
        // MediaStore uses for each column.
        image.put("date_added", System.currentTimeMillis() / 1000);
        image.put("datetaken", taken.getTimeInMillis());
        image.put("mime_type", "image/jpeg");
        // The insert returns the image URI with its new id, which parseId reads back so the
        // thumbnail can point to it.
        long id = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image));
        // Each image gets a micro thumbnail row with its own file of the same color, linked to the
        // image through image_id.
        ContentValues thumb = new ContentValues();
        thumb.put("_data", picture("thumb_" + name, color));
        thumb.put("image_id", id);
        thumb.put("kind", MediaStore.Images.Thumbnails.MICRO_KIND);
        RuntimeEnvironment.getApplication().getContentResolver().insert(
                MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumb);
        return id;
    }

    /**
     * Counts rows by querying only _id; a null where clause counts every row. The cursor is closed
     * before the count is returned.
     */
    static int count(Uri uri, String where) {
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
        // settle lets the observers' reloads run before the caller reads the models or counts.
        settle();
    }

    private static int photos(long calendar) {
        // Type 0 is the type photo() stores for pictures, so the audio row of the audio test, with
        // type 1, is never counted.
        return count(PhotoCalendarContract.PhotosTable.contentUri, "type = 0 AND calendar = " + calendar);
    }

    /** The entry a calendar shows on a day, once its month has loaded; -1 for none. */
    private static long shown(long calendar, int day) throws InterruptedException {
        // Dropping the two day digits from the yyyymmdd value gives the yyyymm key the month model
        // is fetched by.
        SingleMonthModel model = ModelRegistry.getInstance().getModel(calendar).getMonth(day / 100);
        // The refresh is requested before waiting, and the days array is read only after isLoading
        // has turned false.
        model.refreshIfNeeded(false);
        await(() -> !model.isLoading());
        // day % 100 - 1 turns the day of month into an array index, with the first day at 0; an id
        // of -1 means the day shows nothing, as the tests assert.
        return model.getDays()[day % 100 - 1].getId();
    }

    private static SingleCalendarActivity openCalendar(long calendar, String name, int month)
            throws InterruptedException {
        // The home screen's month page tells the application the month it shows.
        ((PhotoCalendarApplication) RuntimeEnvironment.getApplication()).setCalendarMonth(calendar, month);
        // The intent carries the calendar's id, type, month, name and skin as extras, the same
        // values a test passes in.
        Intent open = new Intent("com.brilaro.PhotoMemes.action.SHOW_CALENDAR");
        open.putExtra("current_calendar", calendar);
        open.putExtra("current_calendar_type", 1);
        open.putExtra("current_month", month);
        open.putExtra("current_calendar_name", name);
        open.putExtra("calendar_skin", "default");
        // setup() drives the screen through create, start and resume until it is visible, and
        // settle then lets its month load.
        SingleCalendarActivity screen = Robolectric.buildActivity(SingleCalendarActivity.class, open).setup().get();
        settle();
        return screen;
    }

    /** The screens started so far, to end them as the system does once they finish. */
    private static final ArrayList<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** The screen the caller started, built and shown. */
    private static <T extends Activity> T started(Activity caller, Class<T> type, Intent[] holder) {
        // Takes the next intent the caller started and fails if there is none, so each call
        // consumes exactly one started intent, in order.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertNotNull(intent);
        // The intent goes back through holder so the test can later pass it to receiveResult as
        // the request being answered.
        holder[0] = intent;
        // The screen is built from a copy, leaving the intent in holder as it was started.
        ActivityController<T> screen = Robolectric.buildActivity(type, new Intent(intent)).setup();
        // Recorded so close can find this controller once the screen finishes.
        screens.add(screen);
        return screen.get();
    }

    /** Ends a finished screen: pauses, stops and destroys it. */
    private static void close(Activity finished) {
        // A screen that its own code has not finished fails here, before any teardown.
        assertTrue(finished.isFinishing());
        // Screens are matched by identity, and each matching controller is paused, stopped and
        // destroyed.
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get() == finished) {
                screen.pause().stop().destroy();
            }
        }
    }

    /** Opens the album picker for photos from the calendar's import menu and the album in it. */
    private static PhotoPickerActivity pickFromAlbum(SingleCalendarActivity month, long bucket, Intent[] albumsIntent,
            Intent[] photosIntent, AlbumPickerActivity[] albumsHolder) throws InterruptedException {
        // The import-photo menu item makes the calendar start the album picker, which started then
        // picks up.
        new ImportMenuListener(month).onMenuItemClick(new RoboMenuItem(R.id.menu_import_photo));
        AlbumPickerActivity albums = started(month, AlbumPickerActivity.class, albumsIntent);
        albumsHolder[0] = albums;
        // Albums load in the background, and waiting for at least one keeps the loop below from
        // running over an empty adapter.
        await(() -> albums.albumAdapter.getCount() > 0);
        for (int i = 0; i < albums.albumAdapter.getCount(); i++) {
            Bundle album = (Bundle) albums.albumAdapter.getItem(i);
            // Null rows and albums with another id are skipped; a click on the matching album
            // makes the album picker start the photo picker.
            if (album != null && album.getLong("id") == bucket) {
                albums.onItemClicked(i, album);
            }
        }
        PhotoPickerActivity photos = started(albums, PhotoPickerActivity.class, photosIntent);
        // The photo list also loads in the background, so the picker is returned only once it
        // holds rows.
        await(() -> photos.adapter.getCount() > 0);
        return photos;
    }

    /**
     * Gives the photo picker's result to the album picker, leaves that with Done on its bar when
     * photos were picked and with Back when not, and gives its result to the calendar.
     */
    private static void finishPicking(SingleCalendarActivity month, AlbumPickerActivity albums, Intent albumsIntent,
            PhotoPickerActivity photos, Intent photosIntent) throws InterruptedException {
        // The photo picker's result is delivered to the album picker first, as the system would on
        // its return.
        shadowOf(albums).receiveResult(photosIntent, shadowOf(photos).getResultCode(),
                shadowOf(photos).getResultIntent());
        settle();
        if (shadowOf(photos).getResultCode() == Activity.RESULT_OK) {
            albums.getMenuHelper().getItemView(R.id.menu_picker_done).performClick();
        } else {
            albums.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        // Only after the album picker has been left does its own result go to the calendar,
        // carrying the request intent the calendar started it with.
        shadowOf(month).receiveResult(albumsIntent, shadowOf(albums).getResultCode(),
                shadowOf(albums).getResultIntent());
        // Both screens must have finished by now, or close fails its isFinishing check.
        close(photos);
        close(albums);
    }

    @Test
    public void photosPickedOnTheDeviceMoveToTheDaysTheyWereTakenAndPickingNothingImportsNothing() throws Exception {
        long trips = calendar("Trips");
        // Two photos of album 7 on different days are picked later, and a third photo of the same
        // album is left unpicked.
        long first = deviceImage("IMG_1.jpg", Color.RED, 20261105, 1030, 7);
        long second = deviceImage("IMG_2.jpg", Color.BLUE, 20261120, 1815, 7);
        deviceImage("IMG_3.jpg", Color.GREEN, 20261121, 900, 7);
        SingleCalendarActivity month = openCalendar(trips, "Trips", 202611);
        Intent[] albumsIntent = new Intent[1];
        Intent[] photosIntent = new Intent[1];
        AlbumPickerActivity[] albums = new AlbumPickerActivity[1];

        PhotoPickerActivity photos = pickFromAlbum(month, 7, albumsIntent, photosIntent, albums);
        // All three photos of album 7 are listed.
        assertEquals(3, photos.adapter.getCount());
        // Back on the photo picker cancels it, so the album picker is also left with Back and ends
        // with RESULT_CANCELED.
        photos.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        finishPicking(month, albums[0], albumsIntent[0], photos, photosIntent[0]);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(albums[0]).getResultCode());
        settle();
        // A cancelled pick adds no photo to the calendar.
        assertEquals(0, photos(trips));

        // The second pass reuses the holders, and started reads only the intents started since the
        // last call.
        photos = pickFromAlbum(month, 7, albumsIntent, photosIntent, albums);
        ArrayList<String> picked = new ArrayList<String>();
        // Picker keys are the MediaStore ids as strings, which the grid cells carry as their tags.
        picked.add(String.valueOf(first));
        picked.add(String.valueOf(second));
        // The user taps the two photos' cells; a cell takes a tap once its thumbnail shows.
        PhotoPickerActivity shown = photos;
        await(() -> {
            for (int i = 0; i < shown.gridView.getChildCount(); i++) {
                View cell = shown.gridView.getChildAt(i);
                // A cell is clicked only while it is not yet selected, so later rounds of await
                // never toggle it back off.
                if (picked.contains(cell.getTag()) && !shown.adapter.getSelectedKeys().contains(cell.getTag())) {
                    shown.gridView.performItemClick(cell, shown.gridView.getPositionForView(cell), cell.getId());
                }
            }
            return shown.adapter.getSelectedKeys().size() == 2;
        });
        assertEquals(2, photos.adapter.getSelectedKeys().size());
        // Done on the picker ends it with the two selected keys as its result.
        photos.onOptionsItemSelected(new RoboMenuItem(R.id.menu_picker_done));
        // Moved, not copied: the photos leave the device's gallery for the calendar.
        ((CheckBox) albums[0].findViewById(R.id.import_check)).setChecked(true);
        // With the box checked, the calendar receives a move, not a copy.
        finishPicking(month, albums[0], albumsIntent[0], photos, photosIntent[0]);
        // The import's progress stays until its reply.
        await(() -> month.currentRequest == null);
        photosChanged();
        // The toast reports the number imported: 2.
        assertEquals(month.getString(R.string.msg_import_done, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(2, photos(trips));
        assertTrue(shown(trips, 20261105) != -1L);
        assertTrue(shown(trips, 20261120) != -1L);
        // IMG_3 was not picked, so its day stays empty.
        assertEquals(-1L, shown(trips, 20261121));
        // Moving removes the picked rows from the device's MediaStore: of three images one
        // remains.
        await(() -> count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null) == 1);
        assertEquals(1, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null));
        File gallery = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // The moved file is gone from the device directory, while the unpicked one is still there.
        assertFalse(new File(gallery, "IMG_1.jpg").exists());
        assertTrue(new File(gallery, "IMG_3.jpg").exists());
        // Every imported photo's content path must point to a file that exists after the move.
        Cursor moved = RuntimeEnvironment.getApplication().getContentResolver().query(
                PhotoCalendarContract.PhotosTable.contentUri, new String[] {"content"}, "type = 0", null, null);
        while (moved.moveToNext()) {
            assertTrue(new File(moved.getString(0)).exists());
        }
        moved.close();
    }

    @Test
    public void aPhotoCheckedInItsZoomIsCountedAndImported() throws Exception {
        long trips = calendar("Trips");
        deviceImage("IMG_1.jpg", Color.RED, 20261105, 1030, 7);
        SingleCalendarActivity month = openCalendar(trips, "Trips", 202611);
        Intent[] albumsIntent = new Intent[1];
        Intent[] photosIntent = new Intent[1];
        AlbumPickerActivity[] albums = new AlbumPickerActivity[1];
        PhotoPickerActivity photos = pickFromAlbum(month, 7, albumsIntent, photosIntent, albums);
        StickyGridHeadersGridView grid = photos.gridView;
        // Cells exist only once the grid has laid out its loaded adapter.
        await(() -> grid.getChildCount() > 0);

        // A long press zooms the photo, whose check selects it.
        View cell = grid.getChildAt(0);
        // A long press on the first cell opens its photo in the zoom screen.
        photos.adapter.onItemLongClick(grid, cell, grid.getPositionForView(cell), cell.getId());
        Intent[] zoomIntent = new Intent[1];
        // The zoom screen's check selects the photo, and Back ends the screen with that selection
        // as its result.
        ZoomActivity zoom = started(photos, ZoomActivity.class, zoomIntent);
        zoom.findViewById(R.id.picker_check).performClick();
        zoom.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        close(zoom);
        // The zoom result is delivered to the photo picker, whose counter then shows one photo
        // picked.
        shadowOf(photos).receiveResult(zoomIntent[0], shadowOf(zoom).getResultCode(), shadowOf(zoom).getResultIntent());
        settle();
        assertEquals(photos.getString(R.string.msg_picker_count, 1),
                ((TextView) photos.findViewById(R.id.picker_count)).getText().toString());

        // Done is taken from the picker's own bar this time, not from the options menu.
        photos.getMenuHelper().getItemView(R.id.menu_picker_done).performClick();
        finishPicking(month, albums[0], albumsIntent[0], photos, photosIntent[0]);
        // The released adapter has left the grid.
        assertEquals(0, grid.getAdapter().getCount());
        // The import's request clears only once it has replied, after which the calendar holds the
        // one photo.
        await(() -> month.currentRequest == null);
        assertEquals(1, photos(trips));
    }

    @Test
    public void aWholeAlbumIsImported() throws Exception {
        long trips = calendar("Trips");
        deviceImage("IMG_1.jpg", Color.RED, 20261105, 1030, 7);
        deviceImage("IMG_2.jpg", Color.BLUE, 20261120, 1815, 7);
        // IMG_3 sits in album 8, so the album list has two entries and the wait below for more
        // than one needs both.
        deviceImage("IMG_3.jpg", Color.GREEN, 20261121, 900, 8);
        SingleCalendarActivity month = openCalendar(trips, "Trips", 202611);

        // The album import item sends the album picker straight back with the chosen album, so no
        // photo picker is started.
        new ImportMenuListener(month).onMenuItemClick(new RoboMenuItem(R.id.menu_import_album));
        Intent[] albumsIntent = new Intent[1];
        AlbumPickerActivity albums = started(month, AlbumPickerActivity.class, albumsIntent);
        // Waiting for more than one album ensures album 7 is listed before the loop looks for it.
        await(() -> albums.albumAdapter.getCount() > 1);
        for (int i = 0; i < albums.albumAdapter.getCount(); i++) {
            Bundle album = (Bundle) albums.albumAdapter.getItem(i);
            if (album != null && album.getLong("id") == 7) {
                albums.onItemClicked(i, album);
            }
        }
        // The album picker's result goes straight to the calendar, which imports every photo of
        // album 7.
        shadowOf(month).receiveResult(albumsIntent[0], shadowOf(albums).getResultCode(),
                shadowOf(albums).getResultIntent());
        await(() -> month.currentRequest == null);
        photosChanged();
        assertEquals(month.getString(R.string.msg_import_done, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(2, photos(trips));
        assertTrue(shown(trips, 20261105) != -1L);
        assertTrue(shown(trips, 20261120) != -1L);
        // Album 8's photo was not imported, so its day stays empty.
        assertEquals(-1L, shown(trips, 20261121));
    }

    /** A photo of the calendar, as the app stores it, with its file. */
    private static long photo(long calendar, int day, String name, int color) throws Exception {
        // Writes the row straight through PhotoDatabase.insertPhoto, without the pickers. path,
        // content and preview all name the same file, 1200 stands for noon, and type 0 marks a
        // photo, the type photos() counts.
        String path = picture(name, color);
        ContentValues values = new ContentValues();
        values.put("calendar", calendar);
        values.put("day", day);
        values.put("time", 1200);
        values.put("type", 0);
        values.put("path", path);
        values.put("content", path);
        values.put("preview", path);
        values.put("lat", 0.0);
        values.put("lng", 0.0);
        return PhotoDatabase.insertPhoto(RuntimeEnvironment.getApplication(), values);
    }

    /** Opens the calendar on the day's month and taps the day: the day's screen. */
    private static SingleDayActivity openDay(long calendar, int day) throws Exception {
        SingleCalendarActivity month = openCalendar(calendar, "Trips", day / 100);
        // The month pages sit in a FlipView, the first child of the calendar cell, and its current
        // page is the grid of days.
        FlipView pages = (FlipView) ((ViewGroup) month.findViewById(R.id.calendar_cell)).getChildAt(0);
        CalendarGridView grid = (CalendarGridView) pages.getCurrentPageView();
        boolean tapped = false;
        // Scans the grid in 4-pixel steps for a point that getDayAt maps to the day, then taps it
        // with a down and an up 50 ms later. The tapped flag stops both loops at the first hit.
        for (int y = 0; y < grid.getHeight() && !tapped; y += 4) {
            for (int x = 0; x < grid.getWidth() && !tapped; x += 4) {
                if (grid.getDayAt(x, y) == day) {
                    long now = SystemClock.uptimeMillis();
                    pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                    pages.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                    tapped = true;
                }
            }
        }
        // When no point matched, no day screen is started and started fails on the missing intent.
        SingleDayActivity screen = started(month, SingleDayActivity.class, new Intent[1]);
        settle();
        return screen;
    }

    @Test
    public void aPhotoIsZoomedFullScreenAndPagedToTheNext() throws Exception {
        long trips = calendar("Trips");
        photo(trips, 20261105, "a.jpg", Color.RED);
        photo(trips, 20261120, "b.jpg", Color.BLUE);
        SingleDayActivity day = openDay(trips, 20261105);

        // button_4 opens the day's photo in the zoom screen.
        day.findViewById(R.id.button_4).performClick();
        ZoomActivity zoom = started(day, ZoomActivity.class, new Intent[1]);
        CalendarHolder pager = (CalendarHolder) zoom.findViewById(R.id.pager);
        ImageViewTouch photo = (ImageViewTouch) ((ViewGroup) pager.findViewById(R.id.zoom_photo)).getChildAt(0);
        // The zoomed image loads in the background, so the taps wait until it has a drawable.
        await(() -> photo.getDrawable() != null);
        long now = SystemClock.uptimeMillis();
        // Two taps 150 ms apart at the same point form a double tap, which must zoom the photo
        // past scale 1.
        for (int tap = 0; tap < 2; tap++) {
            photo.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 30, 0));
            photo.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 30, 30, 0));
            now += 150;
        }
        settle();
        assertTrue(photo.getScale() > 1.0f);

        // Showing page 1, the second of the calendar's two photos, makes the title read 2/2.
        pager.showCurrentItem(1);
        settle();
        assertEquals("2/2", ((TextView) zoom.findViewById(R.id.zoom_title)).getText().toString());
    }

    @Test
    public void aReminderChosenForAPhotoFiresAtItsDayAndTimeWithItsText() throws Exception {
        long trips = calendar("Trips");
        photo(trips, 20261105, "a.jpg", Color.RED);
        SingleDayActivity day = openDay(trips, 20261105);

        new SingleDayMenuItemListener(day).onMenuItemClick(new RoboMenuItem(R.id.day_change_alert));
        settle();
        // settle lets the dialog's fragment transaction run, so the fragment can be found by its
        // tag and has a view.
        View picker = ((DialogFragment) day.getSupportFragmentManager().findFragmentByTag("alarm dialog")).getView();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2030, Calendar.DECEMBER, 16);
        TimePicker time = (TimePicker) picker.findViewById(R.id.time_picker);
        time.setHour(8);
        time.setMinute(15);
        ((EditText) picker.findViewById(R.id.alarm_input)).setText("Print the red photo");
        // Save schedules the reminder from the chosen date, time and text.
        picker.findViewById(R.id.save_btn).performClick();
        AlarmManager alarms = (AlarmManager) day.getSystemService(Context.ALARM_SERVICE);
        // The test waits for the alarm to appear instead of expecting it at once after the click.
        await(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Both times are compared in whole seconds, so milliseconds in either value do not matter.
        assertEquals(new GregorianCalendar(2030, Calendar.DECEMBER, 16, 8, 15).getTimeInMillis() / 1000,
                alarm.getTriggerAtMs() / 1000);

        // It fires: the receiver hands the alert to AlertService, which shows its text.
        shadowOf(day.getApplication()).clearStartedServices();
        // The services started earlier were cleared first, so the next started service read below
        // comes from this send.
        alarm.operation.send();
        settle();
        Intent fired = shadowOf(day.getApplication()).getNextStartedService();
        assertEquals(AlertService.class.getName(), fired.getComponent().getClassName());
        // The service is built and started by hand, because Robolectric records a started
        // service's intent without running it.
        Robolectric.buildService(AlertService.class, fired).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) day.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(notifications).size() == 1);
        // The notification's title holds the reminder's text.
        assertEquals("Print the red photo", shadowOf(notifications).getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aPhotoIsExportedToTheGallery() throws Exception {
        long trips = calendar("Trips");
        photo(trips, 20261105, "a.jpg", Color.RED);
        SingleDayActivity day = openDay(trips, 20261105);

        // The export runs in the background, and the wait below ends once the completed toast
        // shows.
        day.onExport();
        await(() -> day.getString(R.string.completed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(day.getString(R.string.completed), ShadowToast.getTextOfLatestToast());
        // No DeviceImages provider is registered in this test, so the export's row lands in
        // Robolectric's own MediaStore and its first row names the exported file.
        Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_data"}, null, null, null);
        assertTrue(row.moveToFirst());
        File exported = new File(row.getString(0));
        row.close();
        // The exported file sits in a folder named after Environment.DIRECTORY_PICTURES and has
        // the source file's exact length.
        assertEquals(Environment.DIRECTORY_PICTURES, exported.getParentFile().getName());
        assertEquals(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "a.jpg").length(),
                exported.length());
    }

    @Test
    public void aPhotoIsShared() throws Exception {
        long trips = calendar("Trips");
        photo(trips, 20261105, "a.jpg", Color.RED);
        SingleDayActivity day = openDay(trips, 20261105);

        // button_5 shares the day's photo through a chooser.
        day.findViewById(R.id.button_5).performClick();
        Intent[] chooser = new Intent[1];
        // The assignment inside the lambda keeps the intent that ended the wait, because
        // getNextStartedActivity removes each intent it returns.
        await(() -> (chooser[0] = shadowOf(day).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the send intent, whose stream must name a non-empty file.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(stream.getPath()).length() > 0);
    }

    @Test
    public void aPhotoIsEditedAndTheEditShown() throws Exception {
        long trips = calendar("Trips");
        long id = photo(trips, 20261105, "a.jpg", Color.RED);
        SingleDayActivity day = openDay(trips, 20261105);

        // Editing starts the editor activity, and the test waits until its intent has been
        // started.
        day.onEditPhoto();
        Intent[] edit = new Intent[1];
        await(() -> (edit[0] = shadowOf(day).getNextStartedActivity()) != null);
        // The editor is only built and set up, and whatever result it holds after setup is handed
        // straight back to the day screen.
        FeatherActivity editor = Robolectric.buildActivity(FeatherActivity.class, new Intent(edit[0])).setup().get();
        shadowOf(day).receiveResult(edit[0], shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        String[] content = new String[1];
        // Polls the photo's content column until it names an edited file, which shows that the
        // edit has replaced the photo's content.
        await(() -> {
            Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                    PhotoCalendarContract.PhotosTable.contentUri, new String[] {"content"}, "_id = " + id, null, null);
            c.moveToFirst();
            content[0] = c.getString(0);
            c.close();
            return content[0].contains("edited_");
        });
        assertTrue(content[0], content[0].contains("edited_"));
        assertTrue(new File(content[0]).length() > 0);
    }

    @Test
    public void aPhotoTakenWithTheCameraIsAddedToTheDay() throws Exception {
        long trips = calendar("Trips");
        photo(trips, 20261105, "a.jpg", Color.RED);
        // The day screen opens on a day that has no photo yet.
        SingleDayActivity day = openDay(trips, 20261120);
        // The camera permission is granted before the menu item, so taking a photo can start the
        // capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);

        new SingleDayMenuListener(day).onItemSelected(new RoboMenuItem(R.id.menu_add_camera));
        Intent camera = shadowOf(day).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes the shot to the app's new row of the device's own MediaStore.
        OutputStream out = day.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A blank 64 by 48 JPEG is written as the shot, to the URI the app passed as EXTRA_OUTPUT.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // RESULT_OK with no data is what the day screen receives, since the shot is already in the
        // output row.
        shadowOf(day).receiveResult(camera, Activity.RESULT_OK, null);
        await(() -> day.currentRequest == null);
        photosChanged();
        // The calendar now holds two photos, the seeded one and the shot, and the shot appears on
        // the day it was taken for.
        assertEquals(2, photos(trips));
        assertTrue(shown(trips, 20261120) != -1L);
        // The capture leaves exactly one row in the MediaStore.
        assertEquals(1, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null));
    }

    /** A tap on the audio dial at x, y, let past the double-tap wait. */
    private static void tap(View dial, int x, int y) {
        long now = SystemClock.uptimeMillis();
        dial.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the looper's clock by 400 ms runs the delayed single-tap handling at once, so
        // the next tap is not read as the second half of a pair.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    @Test
    public void anAudioNoteIsPlayedSeekedAndPausedOnItsDay() throws Exception {
        // Every data source reports 30000 ms, the 30 s that the row's attr also gives.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Every MediaPlayer created is collected, and the last one created is the one the dial
        // plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        long trips = calendar("Trips");
        String clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.m4a").getPath();
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // The file holds 64 zero bytes; the shadow player takes the duration from the provider
            // above and not from the file.
            out.write(new byte[64]);
        }
        ContentValues values = new ContentValues();
        values.put("calendar", trips);
        values.put("day", 20261105);
        values.put("time", 1000);
        // Type 1 marks an audio note, which photos() does not count.
        values.put("type", 1);
        values.put("attr", "m4a:30:audio");
        values.put("path", clip);
        values.put("content", clip);
        PhotoDatabase.insertPhoto(RuntimeEnvironment.getApplication(), values);
        SingleDayActivity day = openDay(trips, 20261105);

        AudioTrack dial = (AudioTrack) day.findViewById(R.id.track_view);
        // A tap at the dial's centre toggles playback, starting it here and pausing it in the last
        // tap.
        int x = dial.getWidth() / 2;
        int y = dial.getHeight() / 2;
        tap(dial, x, y);
        settle();
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        // The ring's right-hand point stands for a quarter of its minute.
        int ring = x;
        // Steps right from the centre until isWithinRing first holds, which is the ring's inner
        // edge on the centre line.
        while (!dial.isWithinRing(ring, y)) {
            ring++;
        }
        tap(dial, ring, y);
        // 15 s is a quarter of 60 s, so on this 30 s clip the seek lands halfway through.
        assertEquals(15, player.getCurrentPosition() / 1000);
        tap(dial, x, y);
        assertFalse(player.isPlaying());
    }

    @Test
    public void aMonthOfTheCalendarPlaysAsASlideshow() throws Exception {
        long trips = calendar("Trips");
        photo(trips, 20261105, "a.jpg", Color.RED);
        photo(trips, 20261120, "b.jpg", Color.BLUE);
        SingleCalendarActivity month = openCalendar(trips, "Trips", 202611);

        month.onOptionsItemSelected(new RoboMenuItem(R.id.menu_month_play));
        SlideShowActivity show = started(month, SlideShowActivity.class, new Intent[1]);
        WebView page = (WebView) show.findViewById(R.id.slideshow_content);
        // The slideshow loads its asset page and registers its JavaScript interface under
        // slideshow_map before any slide is shown.
        assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());
        assertNotNull(shadowOf(page).getJavascriptInterface("slideshow_map"));
        settle();
        // onPageFinished is called by hand, because Robolectric's WebView loads no page and so
        // never calls it.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/index.html");
        // The slides are passed in a JavaScript call, the last URL loaded, which must name both
        // photos' files.
        await(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:showKernBurns("));
        String slides = shadowOf(page).getLastLoadedUrl();
        assertTrue(slides, slides.startsWith("javascript:showKernBurns("));
        assertTrue(slides.contains("a.jpg") && slides.contains("b.jpg"));

        // Each button does what it shows.
        show.findViewById(R.id.slideshow_configure_button).performClick();
        assertEquals(View.VISIBLE, show.findViewById(R.id.slideshow_settings).getVisibility());
        // Buttons and transition prefixes pair by index, each click loading its own JavaScript
        // call.
        int[] buttons = {R.id.slideshow_fade_button, R.id.slideshow_fold_button, R.id.slideshow_push_button,
                R.id.slideshow_kenburns_button};
        String[] transitions = {"showFade(", "showFold(", "showPush(", "showKernBurns("};
        for (int i = 0; i < buttons.length; i++) {
            show.findViewById(buttons[i]).performClick();
            assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:" + transitions[i]));
        }
        show.findViewById(R.id.slideshow_pause_button).performClick();
        // Pause loads togglePause(1), and close finishes the slideshow screen.
        assertEquals("javascript:togglePause(1)", shadowOf(page).getLastLoadedUrl());
        show.findViewById(R.id.slideshow_close_button).performClick();
        assertTrue(show.isFinishing());
    }
}
