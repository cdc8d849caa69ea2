/*
 * Drives the note flows of a calendar screen end to end under Robolectric. The screen's activity
 * helper starts the note editor or opens the audio dialog, and the test plays the user's taps and
 * hands the editor's result back. It then reads the photos table through the content resolver to
 * check what was stored. A custom application binds an in-process server before the app starts, so
 * requests from the screen reach it and results come back to Home.onActionResult, which collects
 * them. Saves finish asynchronously, so each step is followed by settle(), and every test starts
 * from a fresh Home built in openCalendar.
 */
package com.brilaro.PhotoMemes.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.engine.StorageManager;
import com.brilaro.PhotoMemes.gui.widget.AudioTrack;
import com.brilaro.PhotoMemes.model.CalendarInfo;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.service.PhotoCalendarServer;
import com.brilaro.PhotoMemes.service.ServiceResult;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

/**
 * A note on the built-in calendar as a calendar screen's activity helper adds, edits, moves and
 * reminds it through NoteActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NoteTest.App.class)
public class NoteTest {

    /** The application with its in-process server bound, which Robolectric does not start itself. */
    public static class App extends PhotoCalendarApplication {
        @Override
        public void onCreate() {
            // Builds the service without creating it, so its binder can be registered for
            // bindService before the application starts; creating it waits until after
            // super.onCreate.
            ServiceController<PhotoCalendarServer> server = Robolectric.buildService(PhotoCalendarServer.class);
            // From here any bindService call for this component gets the service's binder
            // in-process, so the application's connection to its server is served by the shadow.
            shadowOf(this).setComponentNameAndServiceForBindService(
                    new ComponentName(this, PhotoCalendarServer.class), server.get().onBind(null));
            super.onCreate();
            // The service uses the application's model, made in super.onCreate.
            server.create();
        }
    }

    /** A calendar screen showing the built-in calendar. */
    public static class Home extends BaseActivity {
        /**
         * Every param passed to onActionResult, in order of arrival; tests read the last entry as
         * the ServiceResult of the latest action.
         */
        final ArrayList<Object> results = new ArrayList<Object>();

        @Override
        public CalendarInfo getCurrentCalendar() {
            // Always answers with entry 1 of the calendar store, the same calendar the tests pass
            // as 1L and query with calendar = 1.
            return ModelRegistry.getInstance().getCalendarStore(null).findEntry(1L);
        }

        @Override
        public void onActionResult(int action, Object param) {
            results.add(param);
        }
    }

    private Home home;

    @Before
    public void openCalendar() {
        home = Robolectric.buildActivity(Home.class).setup().get();
    }

    /**
     * Runs the main looper 20 times with 50 ms of real sleep between runs, about a second in all,
     * so results posted from other threads land and run; an interrupt ends the wait early without
     * failing the test.
     */
    private static void settle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Opens the editor the helper started and types the text into it. */
    private NoteActivity openEditor(Intent edit, String text) {
        // The helper must have started the note editor action; any other intent fails here before
        // the editor is built.
        assertEquals("com.brilaro.PhotoMemes.action.EDIT_NOTE", edit.getAction());
        // Builds the editor from a copy, keeping the helper's own intent object for receiveResult
        // in finishEditor.
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, new Intent(edit)).setup().get();
        shadowOf(note).setCurrentFocus(note.editor);
        note.editor.setText(text);
        return note;
    }

    /** Taps done on the editor's bar and hands the editor's answer back to the calendar screen. */
    private void finishEditor(Intent edit, NoteActivity note) {
        // Done sets the editor's result; it is then delivered to Home through the request that
        // started the editor, and settle lets the save reach the server and return.
        note.getMenuHelper().getItemView(R.id.menu_layout_done).performClick();
        shadowOf(home).receiveResult(edit, shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());
        settle();
    }

    /** The ids of the items stored on that day of the built-in calendar. */
    private static ArrayList<Long> itemsOn(int day) {
        // Only the _id column of rows with calendar = 1 on the given day; an empty list means
        // nothing is stored on that day.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                PhotoCalendarContract.PhotosTable.contentUri, new String[] {"_id"}, "calendar = 1 AND day = ?",
                new String[] {String.valueOf(day)}, null);
        ArrayList<Long> ids = new ArrayList<Long>();
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }

    private static String column(long id, String name) {
        // Expects a row with this id to exist, since moveToFirst is not checked before getString.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                PhotoCalendarContract.PhotosTable.contentUri, new String[] {name}, "_id = ?",
                new String[] {String.valueOf(id)}, null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    @Test
    public void noteIsAddedEditedMovedAndReminded() {
        // Asks the helper to add a note to calendar 1 on the test day at 930; the helper answers
        // by starting the editor for result, which is taken on the next line.
        home.activityHelper.addNote(1L, "My calendar", "default", 20300310, 930, false);
        Intent edit = shadowOf(home).getNextStartedActivityForResult().intent;
        NoteActivity note = openEditor(edit, "Buy milk");
        Bundle style = new Bundle();
        style.putString("attr", "note_3:-65536:default:txt");
        // Hands the editor a style as if picked in its popup; the attr string is stored as given,
        // which the attr column assertion checks.
        note.onPopupResult(style, 6);
        finishEditor(edit, note);

        // The last result Home received carries the saved item; the test expects type 3, and its
        // id ties every later step to the same row.
        DayInfo day = new DayInfo(((ServiceResult) home.results.get(home.results.size() - 1)).extrasBundle);
        assertEquals(3, day.getType());
        long id = day.getId();
        assertEquals(Arrays.asList(id), itemsOn(20300310));
        assertEquals("Buy milk", column(id, "label"));
        assertEquals("note_3:-65536:default:txt", column(id, "attr"));

        // Editing passes the same DayInfo, so the label of that row changes instead of a new row
        // being added.
        home.activityHelper.editNoteText(1L, "My calendar", "default", day);
        edit = shadowOf(home).getNextStartedActivityForResult().intent;
        finishEditor(edit, openEditor(edit, "Buy oat milk"));
        assertEquals("Buy oat milk", column(id, "label"));

        // Moving needs no editor; after settle the row sits only on the new day, and the old day
        // is empty.
        home.activityHelper.changeMediaDate(1L, "My calendar", "default", 20300312, day, new Bundle());
        settle();
        assertEquals(Arrays.asList(id), itemsOn(20300312));
        assertEquals(0, itemsOn(20300310).size());

        // The reminder goes in as an alarm_info bundle with day, time and text; updateMediaItem
        // applies it to the same item, and a scheduled alarm must then show on the shadow
        // AlarmManager.
        Bundle alarm = new Bundle();
        alarm.putInt("day", 20300312);
        alarm.putInt("time", 1000);
        alarm.putString("data", "Buy oat milk");
        Bundle info = new Bundle();
        info.putBundle("alarm_info", alarm);
        home.activityHelper.updateMediaItem(day, 1L, info);
        settle();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void emptyNoteCannotBeSavedAndBackClosesWithoutOne() {
        home.activityHelper.addNote(1L, "My calendar", "default", 20300310, 930, false);
        Intent edit = shadowOf(home).getNextStartedActivityForResult().intent;
        NoteActivity note = openEditor(edit, "   ");
        // Three spaces count as empty text.
        assertFalse(shadowOf(note).getOptionsMenu().findItem(R.id.menu_layout_done).isEnabled());
        note.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(note).getResultCode());
        shadowOf(home).receiveResult(edit, shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());
        settle();
        assertEquals(0, itemsOn(20300310).size());
    }
    /** Taps the dial once, or twice in a row, and lets the gesture settle. */
    private static void tap(View track, boolean twice) {
        // Down and up fall at the centre of the dial, 50 ms apart, and a second tap starts 100 ms
        // after the first so the two arrive close together; the final 400 ms of looper time lets
        // any pending gesture timeout fire.
        long t = android.os.SystemClock.uptimeMillis();
        float x = track.getWidth() / 2f;
        float y = track.getHeight() / 2f;
        for (int i = 0; i < (twice ? 2 : 1); i++) {
            track.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            track.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            t += 100;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Records a clip of about three seconds on the day in the calendar screen's audio dialog. */
    private AudioDialog recordClip(int day) {
        // Recording needs the audio permission and free space; the registered stats give the root
        // path enough blocks for the dialog to accept a recording.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        // Opens the audio dialog for the day at time 1000 on calendar 1; the dialog is then found
        // by its fragment tag.
        home.activityHelper.recordAudio(1L, "My calendar", "default", day, 1000, false);
        settle();
        AudioDialog dialog = (AudioDialog) home.getSupportFragmentManager().findFragmentByTag("audio dialog");
        AudioTrack track = (AudioTrack) dialog.getView().findViewById(R.id.track_view);
        // One tap starts recording, three seconds of looper time pass, and a double tap ends it;
        // the duration check allows 0.6 s either side of three seconds for this.
        tap(track, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        tap(track, true);
        return dialog;
    }

    @Test
    public void audioNoteIsRecordedSavedAndPlayed() throws Exception {
        // Every MediaPlayer reports a 3000 ms clip so the track's duration can be checked, and
        // every player created is kept so the one used for playback can be found later.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        final ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AudioDialog dialog = recordClip(20300311);
        AudioTrack track = (AudioTrack) dialog.getView().findViewById(R.id.track_view);
        View save = dialog.getView().findViewById(R.id.audio_save_btn);
        // After recording, the Save button is visible.
        assertEquals(View.VISIBLE, save.getVisibility());
        assertEquals(3f, track.getDuration(), 0.6f);
        save.performClick();
        settle();

        ArrayList<Long> items = itemsOn(20300311);
        assertEquals(1, items.size());
        long id = items.get(0);
        // The saved row must have type 1 and exactly the attr string given.
        assertEquals("1", column(id, "type"));
        assertEquals("m4a:3:audio", column(id, "attr"));
        // A note saved without a reminder has no alarm.
        assertNull(shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        // The platform recorder writes nothing under Robolectric; the clip's bytes stand in.
        String path = column(id, "path");
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[64]);
        }
        PhotoCalendarApplication app = (PhotoCalendarApplication) RuntimeEnvironment.getApplication();
        // A standalone player view on the app's audio engine loads the stored clip by path for
        // calendar 1; a ring tap must leave the most recently created player playing.
        AudioPlayerView player = new AudioPlayerView(app, app.getAudioEngine());
        player.setObserverEnabled(true);
        player.load(3, path, null, 1L);
        player.onRingTap(false, 0);
        settle();
        assertTrue(players.get(players.size() - 1).isPlaying());
    }

    @Test
    public void aTagRenamedToNothingKeepsItsName() {
        View dialog = recordClip(20300311).getView();
        // Opens the tag panel and adds a tag named songs with the keyboard's done action.
        dialog.findViewById(R.id.audio_button_4).performClick();
        EditText tag = (EditText) dialog.findViewById(R.id.tag_input);
        tag.setText("songs");
        tag.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        // The Edit button of the tag's row, which a swipe shows
        ViewGroup row = (ViewGroup) ((ListView) dialog.findViewById(R.id.tag_list)).getChildAt(0);
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        settle();
        // Edit puts the tag's current name back in the input.
        assertEquals("songs", tag.getText().toString());
        // The tag is renamed to an empty string, then the panel and the clip are saved.
        tag.setText("");
        tag.onEditorAction(EditorInfo.IME_ACTION_DONE);
        dialog.findViewById(R.id.save_btn).performClick();
        dialog.findViewById(R.id.audio_save_btn).performClick();
        settle();

        assertEquals("songs", column(itemsOn(20300311).get(0), "tags"));
    }

    @Test
    public void audioNoteKeepsTheDateTagAndReminderPickedInItsDialog() {
        View dialog = recordClip(20300311).getView();
        dialog.findViewById(R.id.top_left_btn).performClick();
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(2030, Calendar.MARCH, 14);
        dialog.findViewById(R.id.save_btn).performClick();
        dialog.findViewById(R.id.audio_button_4).performClick();
        EditText tag = (EditText) dialog.findViewById(R.id.tag_input);
        tag.setText("songs");
        tag.onEditorAction(EditorInfo.IME_ACTION_DONE);
        dialog.findViewById(R.id.save_btn).performClick();
        dialog.findViewById(R.id.audio_button_3).performClick();
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(2030, Calendar.DECEMBER, 16);
        TimePicker time = (TimePicker) dialog.findViewById(R.id.time_picker);
        time.setHour(8);
        time.setMinute(15);
        ((EditText) dialog.findViewById(R.id.alarm_input)).setText("Play it to Ann");
        dialog.findViewById(R.id.save_btn).performClick();
        dialog.findViewById(R.id.audio_save_btn).performClick();
        settle();

        // The clip is stored on the day picked in the dialog, not on the day it was recorded.
        long id = itemsOn(20300314).get(0);
        assertEquals("songs", column(id, "tags"));
        AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Compared in whole seconds; GregorianCalendar builds the expected time in the default
        // time zone.
        assertEquals(new GregorianCalendar(2030, Calendar.DECEMBER, 16, 8, 15).getTimeInMillis() / 1000,
                alarm.getTriggerAtMs() / 1000);
        // The alarm's PendingIntent carries the content URI of its reminder row, which holds the
        // typed text and the id of the clip it belongs to.
        Cursor row = home.getContentResolver().query(shadowOf(alarm.operation).getSavedIntent().getData(),
                new String[] {"data", "media"}, null, null, null);
        row.moveToFirst();
        assertEquals("Play it to Ann", row.getString(0));
        assertEquals(id, row.getLong(1));
        row.close();
    }
}
