/*
 * Robolectric tests that drive the home activity the way a user would and check what reaches the
 * screen, the content provider and the intents it starts. Each test builds a fresh activity
 * through start(). Rows are inserted through the content resolver or PhotoDatabase, either before
 * the start or while the screen is open. Three helpers move time forward: settle() drains the main
 * looper while real time passes, pass() advances the looper's clock, and await() polls a
 * condition. Because await() gives up silently, most tests repeat its condition as an assertion so
 * that a timeout still fails with a message.
 */
package com.brilaro.PhotoMemes.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.support.v4.view.CalendarHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * The user's steps on the home screen: add a calendar, swipe to it, search a note's word; the help
 * on the first start, the toolbar's add menu, the months view and the side menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeScreenTest {

    /**
     * Runs 20 rounds of idling the main looper and sleeping 50 ms, about a second of real time,
     * then idles once more. Work that posts back from other threads gets both the time and a
     * looper pass to land.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets the looper's clock run on, as animations and delayed posts need. */
    private static void pass(long millis) {
        // Moves the looper's fake clock forward, so delayed runnables and animations due within
        // millis run without any real waiting.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the looper until done holds, for at most a minute (CI is slow). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The limit is 600 rounds × 100 ms = 60 s. If done never holds, it returns without
        // failing, so callers must assert afterwards.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    private static PhotoCalendarMain start() throws InterruptedException {
        // setup() takes the activity through create, start and resume and makes it visible. The
        // helpers below then wait until currentFragment is set, which every test reads.
        PhotoCalendarMain home = Robolectric.buildActivity(PhotoCalendarMain.class).setup().get();
        settle();
        await(() -> home.currentFragment != null);
        return home;
    }

    /** Opens the add-calendar editor, types the name and presses save. */
    private static CalendarEditFragment addCalendar(PhotoCalendarMain home, String name)
            throws InterruptedException {
        // The editor is then looked up by its fragment tag. If it was not added, the assertNotNull
        // fails.
        home.openAddMenu();
        settle();
        CalendarEditFragment editor = (CalendarEditFragment)
                home.getSupportFragmentManager().findFragmentByTag("calendar editor");
        assertNotNull(editor);
        View panel = editor.getView();
        ((EditText) panel.findViewById(R.id.calendar_input)).setText(name);
        // Save runs on whatever text was set. The caller decides, through the assertions, whether
        // the editor should close or stay.
        panel.findViewById(R.id.save_btn).performClick();
        settle();
        return editor;
    }

    @Test
    public void addedCalendarShowsAsSecondPageAndSwipesIntoView() throws Exception {
        PhotoCalendarMain home = start();
        CalendarHolder pager = (CalendarHolder) home.findViewById(R.id.calendar_scroll);
        // A fresh start holds exactly one calendar page. Every page count below is relative to
        // this one.
        assertEquals(1, pager.getAdapter().getCount());

        // An empty name is refused: the editor stays open and no page is added.
        CalendarEditFragment refused = addCalendar(home, "  ");
        assertTrue(refused.isAdded());
        // A refused save must give the no-title error toast and leave the pager unchanged.
        assertEquals(home.getString(R.string.no_title_calendar_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, pager.getAdapter().getCount());
        // Cancel closes the refused editor, so the next addCalendar finds only its own editor
        // under the same tag.
        refused.getView().findViewById(R.id.cancel_btn).performClick();
        settle();

        addCalendar(home, "Garden");
        // A successful save removes the editor fragment and adds a second page.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("calendar editor"));
        assertEquals(2, pager.getAdapter().getCount());

        // Picks whichever of pages 0 and 1 is not current, so the swipe always changes the page.
        // For example, if current is 0, other is 1.
        int other = pager.getCurrentItem() == 0 ? 1 : 0;
        pager.setCurrentItem(other);
        settle();
        assertEquals(other, pager.getCurrentItem());
        // instantiateItem is used only to reach the fragment at that position, so the calendar's
        // name can be read from it.
        MonthCalendarFragment page = (MonthCalendarFragment) pager.getAdapter()
                .instantiateItem(pager, other);
        assertEquals("Garden", page.getCalendarName());
    }

    @Test
    public void searchFindsTheNoteWithTheWord() throws Exception {
        PhotoCalendarMain home = start();
        ContentValues note = new ContentValues();
        note.put("calendar", 1);
        // Days are stored as yyyyMMdd integers and times as hhmm, here 10 December 2026 at 12:00.
        note.put("day", 20261210);
        note.put("time", 1200);
        note.put("type", 1);
        note.put("desc", "Picnic by the lake");
        // Inserted after the start, so the search must read the provider at search time and not
        // rely on data loaded at startup.
        home.getContentResolver().insert(PhotoCalendarContract.PhotosTable.contentUri, note);

        ListView results = search(home, "lake");
        boolean found = false;
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter instead of read from the laid-out list, so
            // rows that are off-screen are checked too.
            View row = results.getAdapter().getView(i, null, results);
            TextView desc = (TextView) row.findViewById(R.id.search_desc);
            if (desc != null && desc.getText().toString().contains("Picnic by the lake")) {
                found = true;
                // 10 December 2026 is a Thursday
                assertEquals(new java.text.DateFormatSymbols().getShortWeekdays()[java.util.Calendar.THURSDAY],
                        ((TextView) row.findViewById(R.id.search_week)).getText().toString());
            }
        }
        // Fails if no row's description contains the note text. The weekday check runs only on
        // matching rows.
        assertTrue(found);
    }

    /** Types the word into the home screen's search panel and returns its result list. */
    private static ListView search(PhotoCalendarMain home, String word) throws Exception {
        // The search panel opens through the options item, as a toolbar tap would.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        settle();
        View root = home.findViewById(R.id.home_root);
        EditText input = (EditText) root.findViewById(R.id.search_input);
        input.setText(word);
        // Sends the keyboard's search action, which starts the search. Setting the text alone does
        // not trigger it.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        return (ListView) root.findViewById(R.id.search_list);
    }

    @Test
    public void searchFindsThePhotosWithTheMoodOnly() throws Exception {
        PhotoCalendarMain home = start();
        for (String mood : new String[] { "happy", "sad" }) {
            ContentValues photo = new ContentValues();
            photo.put("calendar", 1);
            photo.put("day", 20261210);
            photo.put("time", 1200);
            photo.put("type", 0);
            photo.put("desc", mood.equals("happy") ? "Sand and sea" : "Streets at night");
            // The mood is stored wrapped in # marks among ordinary tags, for example
            // "#happy#,summer". Both photos share "summer", and neither description contains the
            // mood word.
            photo.put("tags", "#" + mood + "#,summer");
            home.getContentResolver().insert(PhotoCalendarContract.PhotosTable.contentUri, photo);
        }

        ListView results = search(home, "happy");
        ArrayList<String> found = new ArrayList<String>();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            View row = results.getAdapter().getView(i, null, results);
            TextView desc = (TextView) row.findViewById(R.id.search_desc);
            if (desc != null) {
                found.add(desc.getText().toString());
            }
        }
        // Exactly one row is allowed: the sad photo, which also carries tags, must not match
        // "happy".
        assertEquals(Arrays.asList("Sand and sea"), found);
    }

    @Test
    public void helpShowsOnTheFirstStartOnly() throws Exception {
        PhotoCalendarMain first = start();
        // Gives the help 1.5 s of looper time to appear, since it may be posted with a delay.
        pass(1500);
        ViewGroup root = (ViewGroup) first.findViewById(R.id.home_root);
        assertNotNull(first.helpView);
        // The help view must be attached directly to the home root.
        assertEquals(root, first.helpView.getParent());

        // The second activity is built within the same test and gets the same 1.5 s, yet must show
        // no help.
        PhotoCalendarMain next = start();
        pass(1500);
        assertNull(next.helpView);
    }

    /** Taps the toolbar's add button and picks the item of the popup it shows. */
    private static void addFromToolbar(PhotoCalendarMain home, int itemId) throws InterruptedException {
        // The add button is found inside the toolbar by its id, and the popup it opens is taken
        // from the application shadow.
        home.findViewById(R.id.home_toolbar).findViewById(R.id.button_4).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView items = (ListView) popup.getContentView().findViewById(R.id.menu_list);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Matches by item id, not position. If no item matches, nothing is clicked and the
            // caller's next intent check fails.
            if (items.getAdapter().getItemId(i) == itemId) {
                items.performItemClick(null, i, itemId);
                break;
            }
        }
        settle();
    }

    @Test
    public void toolbarAddsAPhotoACameraShotANoteAndAudioToTheShownCalendar() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        // Registers a filesystem at / with 100000 blocks, 50000 of them free and available, so
        // StatFs queries on that path see room.
        ShadowStatFs.registerStats("/", 100000, 50000, 50000);
        PhotoCalendarMain home = start();
        // The id of the calendar on screen. The camera row, the note intent and the audio dialog
        // must all carry it.
        long shown = home.currentFragment.getCalendarId();
        ShadowActivity screen = shadowOf(home);
        // the start asks for the location and storage permissions
        while (screen.getNextStartedActivity() != null) {
        }

        // The empty loop above drained the intents started at launch, so each
        // getNextStartedActivity now returns the toolbar's own intent.
        addFromToolbar(home, R.id.menu_add_photo);
        Intent albums = screen.getNextStartedActivity();
        assertEquals("com.brilaro.PhotoMemes.action.PICK_ALBUMS", albums.getAction());

        addFromToolbar(home, R.id.menu_add_camera);
        Intent camera = screen.getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes its shot to the new row of the device's own MediaStore; it lands on today
        OutputStream shot = home.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A 64×48 bitmap compressed as JPEG at quality 90 gives the stream a real image.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, shot);
        shot.close();
        // The result carries no data intent. The app must find the shot through the output URI it
        // supplied.
        screen.receiveResult(camera, Activity.RESULT_OK, null);
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // The selection becomes, for example, "calendar = 1 AND day = 20261210".
        String onToday = "calendar = " + shown + " AND day = " + today;
        // Import may finish off the main thread, so the count is polled and then asserted.
        await(() -> MediaTest.count(PhotoCalendarContract.PhotosTable.contentUri, onToday) == 1);
        assertEquals(1, MediaTest.count(PhotoCalendarContract.PhotosTable.contentUri, onToday));
        // Exactly one image in the device MediaStore shows the capture created a single row there.
        assertEquals(1, MediaTest.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null));

        addFromToolbar(home, R.id.menu_add_note);
        Intent note = screen.getNextStartedActivity();
        assertEquals("com.brilaro.PhotoMemes.action.EDIT_NOTE", note.getAction());
        // -1 is the default when the extra is missing, so a missing calendar fails the comparison.
        assertEquals(shown, note.getLongExtra("calendar", -1));

        addFromToolbar(home, R.id.menu_add_audio);
        AudioDialog audio = (AudioDialog) home.getSupportFragmentManager().findFragmentByTag("audio dialog");
        assertNotNull(audio);
        // The dialog gets the shown calendar through its arguments bundle, not through an intent.
        assertEquals(shown, audio.getArguments().getLong("calendar"));
    }

    @Test
    public void monthsViewOpensFromThePageAndItsMonthOpensInTheCalendar() throws Exception {
        PhotoCalendarMain home = start();
        // The page's data area starts the months screen for a result, so the result intent is read
        // from getNextStartedActivityForResult.
        home.findViewById(R.id.calendar_scroll).findViewById(R.id.page_data).performClick();
        ShadowActivity.IntentForResult months = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("com.brilaro.PhotoMemes.action.SHOW_MONTHS", months.intent.getAction());

        // A copy of the months intent builds the real months activity, so that activity can be
        // driven directly.
        CalendarMonthActivity view = Robolectric.buildActivity(CalendarMonthActivity.class, new Intent(months.intent))
                .setup().get();
        // taps the first month shown in the gallery's year row
        ViewGroup gallery = (ViewGroup) ((ViewGroup) view.findViewById(R.id.zoom_timeline_holder)).getChildAt(1);
        // Waits until the first year row exists and has month cells, since the gallery fills after
        // setup.
        await(() -> gallery.getChildCount() > 0
                && ((ViewGroup) gallery.getChildAt(0).findViewById(R.id.month_cell_holder)).getChildCount() > 0);
        View year = gallery.getChildAt(0);
        ViewGroup cells = (ViewGroup) year.findViewById(R.id.month_cell_holder);
        Rect cell = new Rect();
        cells.getChildAt(0).getHitRect(cell);
        // The month of the first cell is read before the tap, so the month carried on afterwards
        // can be compared with it.
        int month = ((com.brilaro.PhotoMemes.gui.widget.SmallCalendarCellView) cells.getChildAt(0)
                .findViewById(R.id.zoom_month_view)).getMonth();
        // The tap lands at the cell's hit-rect centre, in the year row's coordinates. onItemTap
        // must report it as handled.
        assertTrue(view.onItemTap(year, 0, cell.centerX(), cell.centerY()));
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());

        // Hands the months screen's result back to the home screen, which then starts the single
        // calendar screen.
        shadowOf(home).receiveResult(months.intent, Activity.RESULT_OK, shadowOf(view).getResultIntent());
        Intent calendar = shadowOf(home).getNextStartedActivity();
        assertEquals("com.brilaro.PhotoMemes.action.SHOW_CALENDAR", calendar.getAction());
        // -1 is the default, so a missing current_month extra fails.
        assertEquals(month, calendar.getIntExtra("current_month", -1));
        // the calendar screen's title names the month picked
        SingleCalendarActivity shown = Robolectric.buildActivity(SingleCalendarActivity.class, calendar).setup().get();
        // The month button's tag must hold the picked month.
        assertEquals(month, shown.findViewById(R.id.month_button).getTag());
    }

    @Test
    public void menuButtonOpensAndClosesTheSettingsMenu() throws Exception {
        PhotoCalendarMain home = start();
        // The menu button is found by its view tag inside the compat action bar.
        View menuButton = home.findViewById(R.id.actionbar_compat).findViewWithTag("home_button");
        menuButton.performClick();
        pass(1000);
        // rootId is sliding_menu while the menu is open and home_menu after it closes. The
        // content's parent is shifted right only while the menu is open.
        assertEquals(R.id.sliding_menu, home.rootId);
        View content = home.findViewById(R.id.home_menu);
        assertTrue(((View) content.getParent()).getTranslationX() > 0);

        menuButton.performClick();
        pass(1000);
        assertEquals(R.id.home_menu, home.rootId);
        // 0 with delta 0: after closing, the content must sit exactly back in place.
        assertEquals(0f, ((View) content.getParent()).getTranslationX(), 0f);
    }

    @Test
    public void weatherBoxShowsTodaysWeatherFromTheServer() throws Exception {
        // the replacement server knows today's weather (and tomorrow's, should the day turn)
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The expected text matches low 10 and high 20 read as Celsius and shown in Fahrenheit:
        // 10×9/5+32 = 50 and 20×9/5+32 = 68.
        JSONObject forecast = new JSONObject().put("today",
                new JSONObject().put("code", "sunny").put("high", 20).put("low", 10));
        long now = System.currentTimeMillis();
        JSONObject weather = new JSONObject().put(format.format(new Date(now)), forecast)
                .put(format.format(new Date(now + 86400000L)), forecast);
        File data = Files.createTempDirectory("server").toFile();
        Files.write(new File(data, "store.json").toPath(),
                new JSONObject().put("weather", weather).toString().getBytes("UTF-8"));
        // The port is passed as 0 and the real one is read back from the server's address.
        HttpServer httpServer = server.AppServer.start(0, data);
        try {
            // The saved URL points at the loopback address and the port read back from the server.
            PhotoDatabase.saveSetting(RuntimeEnvironment.getApplication(), "server_url",
                    "http://127.0.0.1:" + httpServer.getAddress().getPort());
            // the application's start reads the setting
            CalendarModel.getInstance().start();
            PhotoCalendarMain home = start();
            TextView temperature = (TextView) home.findViewById(R.id.weather_temp);
            // The text is polled because the request runs in the background and the view is filled
            // only when it returns.
            await(() -> temperature.getText().length() > 0);
            assertEquals("50\u00b0 - 68\u2109", temperature.getText().toString());
            assertEquals(View.VISIBLE, home.findViewById(R.id.page_weather).getVisibility());
        } finally {
            // Stopped in finally with no delay, so a failed assertion does not leave the server
            // running for later tests.
            httpServer.stop(0);
        }
    }

    /** The comma-separated tags of a photo, or the names in the tag table. */
    private static String column(android.net.Uri uri, String column, String selection) {
        // The query is sorted by the queried column itself, so joined values such as tag names
        // come back in a fixed order.
        android.database.Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[] {column}, selection, null, column);
        StringBuilder values = new StringBuilder();
        while (cursor.moveToNext()) {
            // Rows are joined with commas. No rows gives an empty string.
            values.append(values.length() > 0 ? "," : "").append(cursor.getString(0));
        }
        // Closed explicitly because the cursor is created here and not handed on.
        cursor.close();
        return values.toString();
    }

    /** Taps a view inside the today strip's list, as the strip's gesture detector sees it. */
    private static void tap(View list, View child) {
        // Down and up are sent at the same point 50 ms apart. The child's left and top are already
        // in the list's coordinates, so the point is the child's centre.
        long now = android.os.SystemClock.uptimeMillis();
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // Lets the looper's clock pass any tap timeouts, so the tap is delivered before the caller
        // checks the result.
        pass(500);
    }

    private static View openTags(SingleDayActivity day) throws InterruptedException {
        // Opens the tag dialog, then settles and passes a second so the dialog's window and list
        // exist.
        day.onTag();
        settle();
        pass(1000);
        // The pane returned is the root of the dialog's window, so both tag_input and save_btn can
        // be found from it.
        return ((android.support.v4.app.DialogFragment) day.getSupportFragmentManager()
                .findFragmentByTag("tag dialog")).getDialog().findViewById(R.id.tag_list).getRootView();
    }

    /** Types a tag and presses the keyboard's done key. */
    private static void typeTag(View pane, String tag) throws InterruptedException {
        EditText input = (EditText) pane.findViewById(R.id.tag_input);
        input.setText(tag);
        // The keyboard's done action submits the typed tag. The assertions below expect it stored
        // in lower case, so Picnic becomes picnic.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    /** Taps a button of the menu a tag's row swipes open: 0 edits, 1 deletes. */
    private static void tagMenu(View pane, String tag, int button) throws InterruptedException {
        ListView list = (ListView) pane.findViewById(R.id.tag_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by the adapter item, so tag is compared with the tag names the
            // adapter holds.
            if (tag.equals(list.getAdapter().getItem(i))) {
                // setSelection scrolls the row into view, and pass(200) lets the list lay it out
                // before its child is read.
                list.setSelection(i);
                pass(200);
                // Child views are indexed from the first visible position. For position 5 with 3
                // first visible, the child index is 2.
                ViewGroup row = (ViewGroup) list.getChildAt(i - list.getFirstVisiblePosition());
                ((ViewGroup) row.getChildAt(1)).getChildAt(button).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no row for " + tag);
    }

    /**
     * The tags column is one comma-separated string. It is split and sorted so the check does not
     * depend on stored order.
     */
    private static String sortedTags(long photoId) {
        String[] tags = column(PhotoCalendarContract.PhotosTable.contentUri, "tags", "_id = " + photoId).split(",");
        // Natural String order puts # before upper case and upper case before lower case, giving
        // "#happy#,Travel,Work,picnic".
        java.util.Arrays.sort(tags);
        return String.join(",", tags);
    }

    @Test
    @Config(application = NoteTest.App.class)
    public void photoIsTaggedWithAMoodAndTagsAndTagsAreRenamedAndDeleted() throws Exception {
        int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
        ContentValues photo = new ContentValues();
        photo.put("calendar", 1);
        photo.put("day", today);
        photo.put("time", 900);
        photo.put("type", 0);
        photo.put("path", "/sdcard/DCIM/p.jpg");
        photo.put("content", "/sdcard/DCIM/p.jpg");
        photo.put("preview", "/sdcard/DCIM/p.jpg");
        photo.put("tags", "Travel,Work");
        // The id returned here is what sortedTags selects on.
        long photoId = PhotoDatabase.insertPhoto(RuntimeEnvironment.getApplication(), photo);
        PhotoCalendarMain home = start();

        // the photo's day opens from the today strip
        ViewGroup strip = (ViewGroup) home.findViewById(R.id.today_slider).findViewWithTag("table");
        // The today strip fills after start, so its first child is awaited before tapping.
        await(() -> strip.getChildCount() > 0);
        tap(strip, strip.getChildAt(0));
        Intent dayIntent = shadowOf(home).getNextStartedActivity();
        assertEquals("com.brilaro.PhotoMemes.action.SHOW_SINGLE_DAY", dayIntent.getAction());
        SingleDayActivity day = Robolectric.buildActivity(SingleDayActivity.class, dayIntent).setup().get();
        settle();
        // a mood, a new tag, and a tag deleted from the list
        View pane = openTags(day);
        View moods = pane.findViewById(R.id.mood_bar);
        // The first mood is tapped. The expected tags show it as #happy#.
        tap(moods, ((ViewGroup) moods).getChildAt(0));
        typeTag(pane, "Picnic");
        // Friends is not on the photo. Deleting it shows only in the tag table, whose expected
        // list no longer names it.
        tagMenu(pane, "Friends", 1);
        pane.findViewById(R.id.save_btn).performClick();
        // Both the photo's tags and the tag table are polled together, since the save may finish
        // after the click returns.
        await(() -> "#happy#,Travel,Work,picnic".equals(sortedTags(photoId))
                && "Family,Travel,Work,none,picnic".equals(column(PhotoCalendarContract.TagsTable.contentUri, "name", null)));
        assertEquals("#happy#,Travel,Work,picnic", sortedTags(photoId));
        assertEquals("Family,Travel,Work,none,picnic", column(PhotoCalendarContract.TagsTable.contentUri, "name", null));

        // back on the day from the today strip once it shows the change, a tag renamed
        day.finish();
        com.brilaro.PhotoMemes.gui.widget.TodayHolder todayStrip =
                (com.brilaro.PhotoMemes.gui.widget.TodayHolder) home.findViewById(R.id.today_slider);
        // Waits for the strip's data to hold the new tag, so the day opened next starts from the
        // saved tags.
        await(() -> todayStrip.getAllData().get(0).getTags().contains("picnic"));
        tap(strip, strip.getChildAt(0));
        day = Robolectric.buildActivity(SingleDayActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
        settle();
        pane = openTags(day);
        // Edit on Travel followed by typing Trips renames it. The photo and the table both lose
        // Travel and gain trips.
        tagMenu(pane, "Travel", 0);
        typeTag(pane, "Trips");
        pane.findViewById(R.id.save_btn).performClick();
        await(() -> "#happy#,Work,picnic,trips".equals(sortedTags(photoId))
                && "Family,Work,none,picnic,trips".equals(column(PhotoCalendarContract.TagsTable.contentUri, "name", null)));
        assertEquals("#happy#,Work,picnic,trips", sortedTags(photoId));
        assertEquals("Family,Work,none,picnic,trips", column(PhotoCalendarContract.TagsTable.contentUri, "name", null));
    }

    /**
     * A sync moves today's note away, removes a photo and brings a note, under the open home
     * screen: the frame drawn before the today strip's posted refresh lays out its list, which
     * then shows the photo left and the new note.
     */
    @Test
    public void todayStripShowsTodaysItemsAsASyncLeavesThem() throws Exception {
        int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
        // Three items today, ordered by time: the note at 900, kept at 1000 and removed at 1100.
        long moved = CalendarViewsTest.note(1, today, 900, "Tea");
        long kept = CalendarViewsTest.item(1, today, 0, null, 1000, 0.0);
        long removed = CalendarViewsTest.item(1, today, 0, null, 1100, 0.0);
        PhotoCalendarMain home = start();
        com.brilaro.PhotoMemes.gui.widget.TodayHolder strip =
                (com.brilaro.PhotoMemes.gui.widget.TodayHolder) home.findViewById(R.id.today_slider);
        await(() -> strip.getAllData() != null && strip.getAllData().size() == 3);

        android.content.ContentResolver resolver = home.getContentResolver();
        ContentValues away = new ContentValues();
        // Moves the note to a neighbouring day of the same month and never to day 00. For example
        // 20261210 becomes 20261209, and 20261201 becomes 20261202.
        away.put("day", today % 100 == 1 ? today + 1 : today - 1);
        resolver.update(PhotoCalendarContract.PhotosTable.contentUri, away, "_id = " + moved, null);
        long added = CalendarViewsTest.note(1, today, 1200, "Lunch");
        resolver.delete(PhotoCalendarContract.PhotosTable.contentUri, "_id = " + removed, null);
        // The changes were written directly through the resolver. The poll with an empty data
        // object then makes the home screen react as it would to a sync.
        ModelRegistry.getInstance().notifyPoll(new JSONObject().put("data", new JSONObject()));
        ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
        // Runs one task at a time so the loop stops as soon as the strip holds two items, before
        // later posted tasks run. 6000 rounds give at least 30 s.
        for (int i = 0; i < 6000 && strip.getAllData().size() != 2; i++) {
            looper.runOneTask();
            Thread.sleep(5);
        }
        View list = strip.findViewWithTag("table");
        // Forces a layout at the list's current size and bounds, as the frame drawn in between
        // would.
        list.forceLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        settle();
        assertEquals(2, strip.getAllData().size());
        assertEquals(kept, strip.getAllData().get(0).getId());
        assertEquals(added, strip.getAllData().get(1).getId());
        // The child count of the laid-out list is checked on top of the data, so the rows must
        // have caught up with the two items.
        assertEquals(3, ((ViewGroup) list).getChildCount());
    }

    @Test
    public void searchByTagFindsThePhotosWithThatTag() throws Exception {
        // Each pair is a description and its comma-separated tags. Only the first photo carries
        // Travel.
        String[][] photos = {{"Beach day", "Travel,Family"}, {"Office", "Work"}};
        for (String[] p : photos) {
            ContentValues photo = new ContentValues();
            photo.put("calendar", 1);
            photo.put("day", 20261210);
            photo.put("time", 1200);
            photo.put("type", 0);
            photo.put("path", "/sdcard/DCIM/p.jpg");
            photo.put("desc", p[0]);
            photo.put("tags", p[1]);
            PhotoDatabase.insertPhoto(RuntimeEnvironment.getApplication(), photo);
        }
        PhotoCalendarMain home = start();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        settle();
        View root = home.findViewById(R.id.home_root);
        // The mood button opens the search tag dialog, looked up below by its fragment tag.
        root.findViewById(R.id.search_mood).performClick();
        settle();
        pass(1000);
        View pane = ((android.support.v4.app.DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag("search tag dialog")).getDialog().findViewById(R.id.search_tag_list);
        ListView tags = (ListView) pane;
        // At least three tags, Travel, Family and Work, must be listed before one is picked.
        await(() -> tags.getAdapter().getCount() >= 3);
        for (int i = 0; i < tags.getAdapter().getCount(); i++) {
            View row = tags.getAdapter().getView(i, null, tags);
            // Rows are matched on all their text, since which view holds the tag name is not
            // assumed.
            if (textOf(row).contains("Travel")) {
                tags.performItemClick(row, i, i);
                break;
            }
        }
        settle();

        ListView results = (ListView) root.findViewById(R.id.search_list);
        await(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            TextView desc = (TextView) results.getAdapter().getView(i, null, results).findViewById(R.id.search_desc);
            shown.append(desc != null ? desc.getText() : "").append(";");
        }
        // The joined descriptions are the failure message, so a mismatch shows what was listed.
        assertTrue(shown.toString(), shown.toString().contains("Beach day"));
        assertTrue(shown.toString(), !shown.toString().contains("Office"));
    }

    /** The texts of a row's text views. */
    private static String textOf(View view) {
        // Recurses through groups and adds a space after each child. A view that is neither text
        // nor group gives an empty string.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((ViewGroup) view).getChildAt(i))).append(' ');
            }
        }
        return text.toString();
    }
}
