package com.brilaro.PhotoMemes.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.support.v4.view.CalendarHolder;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The user's steps on the home screen: add a calendar, swipe to it, search a note's word. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeScreenTest {

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    private static PhotoCalendarMain start() throws InterruptedException {
        PhotoCalendarMain home = Robolectric.buildActivity(PhotoCalendarMain.class).setup().get();
        settle();
        return home;
    }

    /** Opens the add-calendar editor, types the name and presses save. */
    private static CalendarEditFragment addCalendar(PhotoCalendarMain home, String name)
            throws InterruptedException {
        home.openAddMenu();
        settle();
        CalendarEditFragment editor = (CalendarEditFragment)
                home.getSupportFragmentManager().findFragmentByTag("calendar editor");
        assertNotNull(editor);
        View panel = editor.getView();
        ((EditText) panel.findViewById(R.id.calendar_input)).setText(name);
        panel.findViewById(R.id.save_btn).performClick();
        settle();
        return editor;
    }

    @Test
    public void addedCalendarShowsAsSecondPageAndSwipesIntoView() throws Exception {
        PhotoCalendarMain home = start();
        CalendarHolder pager = (CalendarHolder) home.findViewById(R.id.calendar_scroll);
        assertEquals(1, pager.getAdapter().getCount());

        // An empty name is refused: the editor stays open and no page is added.
        CalendarEditFragment refused = addCalendar(home, "  ");
        assertTrue(refused.isAdded());
        assertEquals(home.getString(R.string.no_title_calendar_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, pager.getAdapter().getCount());
        refused.getView().findViewById(R.id.cancel_btn).performClick();
        settle();

        addCalendar(home, "Garden");
        assertNull(home.getSupportFragmentManager().findFragmentByTag("calendar editor"));
        assertEquals(2, pager.getAdapter().getCount());

        int other = pager.getCurrentItem() == 0 ? 1 : 0;
        pager.setCurrentItem(other);
        settle();
        assertEquals(other, pager.getCurrentItem());
        MonthCalendarFragment page = (MonthCalendarFragment) pager.getAdapter()
                .instantiateItem(pager, other);
        assertEquals("Garden", page.getCalendarName());
    }

    @Test
    public void searchFindsTheNoteWithTheWord() throws Exception {
        PhotoCalendarMain home = start();
        ContentValues note = new ContentValues();
        note.put("calendar", 1);
        note.put("day", 20261210);
        note.put("time", 1200);
        note.put("type", 1);
        note.put("desc", "Picnic by the lake");
        home.getContentResolver().insert(PhotoCalendarContract.PhotosTable.contentUri, note);

        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        settle();
        View root = home.findViewById(R.id.home_root);
        EditText input = (EditText) root.findViewById(R.id.search_input);
        input.setText("lake");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();

        ListView results = (ListView) root.findViewById(R.id.search_list);
        boolean found = false;
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            View row = results.getAdapter().getView(i, null, results);
            TextView desc = (TextView) row.findViewById(R.id.search_desc);
            found |= desc != null && desc.getText().toString().contains("Picnic by the lake");
        }
        assertTrue(found);
    }
}
