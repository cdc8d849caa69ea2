/*
 * Shows the backup state of one calendar as a fixed twelve-row list: a status header, four section
 * titles, and seven count rows for photos, notes, audio and calendar updates. Service results
 * reach handleMessage. Message 200027 stores a whole per-category Bundle through storeSyncBundle,
 * 200028 subtracts a count through updateProgress, and the reset, cancel and restart messages
 * clear "working" flags or ask the application to check backup status again. After each change,
 * refreshCalendar rebuilds the header text from the "total" values and the model's pending state,
 * then notifies the adapter. Messages for any calendar id other than calendarId are ignored, and
 * the Bundles survive recreation through the saved instance state.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.service.ServiceResult;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SyncStatusDetailActivity extends BaseActivity {

    /**
     * Row layout is fixed by position: 0 is the header, 1, 4, 7 and 10 are section titles, and
     * every other position is a count row. Each inflated view carries its view type as an Integer
     * tag, so a recycled convertView is reused only when its tag matches the type being drawn.
     */
    private static class SyncStatusAdapter extends BaseAdapter {
        public Bundle note;
        public Bundle photo;
        public final Bundle video;
        public Bundle audio;
        public Bundle update;

        /**
         * Header text; null leaves the header line empty.
         */
        public String statusText;

        /**
         * Last value returned by CalendarModel.getPendingCount, copied in refreshCalendar; 3 keeps
         * the header spinner showing.
         */
        public int syncState;
        private final Context context;

        public SyncStatusAdapter(Context context) {
            super();
            this.note = null;
            this.photo = null;
            this.video = null;
            this.audio = null;
            this.update = null;
            this.statusText = null;
            this.syncState = 0;
            // Keeps the application context rather than the activity passed in, so the adapter
            // holds no reference to the activity.
            this.context = context.getApplicationContext();
        }

        /**
         * Only positions 1, 4, 7 and 10 are routed here by getView; any other index would leave
         * the title null.
         */
        private View getSectionView(int index, View convertView, ViewGroup parent) {
            LayoutInflater inflater;
            String title = null;
            TextView textView;
            inflater = LayoutInflater.from(this.context);
            // A recycled view is reused only if its tag is 1; otherwise a fresh section layout is
            // inflated and tagged.
            if(convertView != null && (((Integer) convertView.getTag()).intValue() == 1)) {
                textView = (TextView) convertView.findViewById(R.id.sync_status_section_name);
            }
            else {
                convertView = inflater.inflate(R.layout.sync_status_section, parent, false);
                convertView.setTag(Integer.valueOf(1));
                textView = (TextView) convertView.findViewById(R.id.sync_status_section_name);
            }
            if(index == 1) {
                title = this.context.getString(R.string.photo_progress);
            }
            else if(index == 4) {
                title = this.context.getString(R.string.note_progress);
            }
            else if(index == 7) {
                title = this.context.getString(R.string.audio_progress);
            }
            else if(index == 10) {
                title = this.context.getString(R.string.calendar_progress);
            }
            textView.setText(title);
            return convertView;
        }

        /**
         * Builds the single header row from statusText and decides whether its spinner runs.
         */
        private View getHeaderView(View convertView, ViewGroup parent) {
            LayoutInflater inflater;
            ProgressBar progressBar;
            TextView textView;
            inflater = LayoutInflater.from(this.context);
            if(convertView != null && ((int) (((Integer) convertView.getTag())))==0) {
                textView = (TextView) convertView.findViewById(R.id.sync_status);
                progressBar = (ProgressBar) convertView.findViewById(R.id.sync_status_loading);
            }
            else {
                convertView = inflater.inflate(R.layout.sync_status_header, parent, false);
                convertView.setTag(Integer.valueOf(0));
                textView = (TextView) convertView.findViewById(R.id.sync_status);
                progressBar = (ProgressBar) convertView.findViewById(R.id.sync_status_loading);
            }
            textView.setText(this.statusText);
            // The spinner stops only once all four Bundles (photo, note, update, audio) have
            // arrived and the pending state is not 3. For example, if audio is still null, the
            // spinner keeps turning even when the text says the backup is complete.
            if(this.photo != null && this.note != null && this.update != null && this.audio != null && this.syncState != 3) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            else {
                progressBar.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Picks the Bundle for a count row by position: 2 photo, 3 update's "photo", 5 note, 6
         * update's "note", 8 audio, 9 update's "audio", 11 update's "calendar_info". It then fills
         * the name, count and date range from that Bundle's "total", "start", "end" and "working"
         * keys.
         */
        private View getItemView(int index, View convertView, ViewGroup parent) {
            LayoutInflater inflater;
            String title;
            String remaining;
            Bundle bundle = null;
            inflater = LayoutInflater.from(this.context);
            if(convertView == null || ((int) (((Integer) convertView.getTag())))!=2) {
                convertView = inflater.inflate(R.layout.sync_status_item, parent, false);
                convertView.setTag(Integer.valueOf(2));
            }
            TextView nameTv = (TextView) convertView.findViewById(R.id.sync_status_item_name);
            TextView sizeTv = (TextView) convertView.findViewById(R.id.sync_status_item_period);
            TextView countTv = (TextView) convertView.findViewById(R.id.sync_status_item_count);
            ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.sync_status_item_progress);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.sync_status_item_image);
            // Clears all three texts first so a recycled row never shows values left over from
            // another position.
            title = null;
            nameTv.setText(title);
            countTv.setText(title);
            sizeTv.setText(title);
            switch (index) {
                case 2: {
                    bundle = this.photo;
                    title = this.context.getString(R.string.remaining);
                    break;
                }
                case 3: {
                    if (this.update != null) {
                        bundle = this.update.getBundle("photo");
                    }
                    title = this.context.getString(R.string.remaining_update);
                    break;
                }
                case 5: {
                    bundle = this.note;
                    title = this.context.getString(R.string.remaining);
                    break;
                }
                case 6: {
                    if (this.update != null) {
                        bundle = this.update.getBundle("note");
                    }
                    title = this.context.getString(R.string.remaining_update);
                    break;
                }
                case 8: {
                    bundle = this.audio;
                    title = this.context.getString(R.string.remaining);
                    break;
                }
                case 9: {
                    if (this.update != null) {
                        bundle = this.update.getBundle("audio");
                    }
                    title = this.context.getString(R.string.remaining_update);
                    break;
                }
                case 11: {
                    if (this.update != null) {
                        bundle = this.update.getBundle("calendar_info");
                    }
                    title = this.context.getString(R.string.remaining_update);
                    break;
                }
                // getView never routes a position here, since every count-row position has its own
                // case; bundle stays null, so the row would show the collecting-data state.
                default: {
                    title = this.context.getString(R.string.remaining_update);
                }
            }
            nameTv.setText(title);
            if(bundle != null) {
                // Three outcomes follow from "total": a positive value shows the count and a date
                // range, 0 shows "0", and a negative value such as -1 blanks the whole row and
                // hides its image.
                int total = bundle.getInt("total");
                if(total > 0) {
                    countTv.setText(String.valueOf(total));
                    // The calendar-update row (position 11) has no start/end range, so only its
                    // count is shown.
                    if(index != 11) {
                        // Dates are stored as yyyymmdd integers
                        int start = bundle.getInt("start");
                        int end = bundle.getInt("end");
                        // The year is start / 10000, the month is the middle two digits minus one
                        // because Calendar months are zero-based, and the day is the last two
                        // digits.
                        int year = start / 10000;
                        int month = start / 100 % 100 - 1;
                        int day = start % 100;
                        Calendar calendar = GregorianCalendar.getInstance();
                        calendar.set(year, month, day);
                        // Style 2 is DateFormat.MEDIUM, formatted in the default locale.
                        title = SimpleDateFormat.getDateInstance(2).format(calendar.getTime());
                        // When start equals end, the same date is shown on both sides of the dash.
                        if(end != start) {
                            calendar.set(end / 10000, end / 100 % 100 - 1, end % 100);
                            remaining = SimpleDateFormat.getDateInstance(2).format(calendar.getTime());
                        }
                        else {
                            remaining = title;
                        }
                        // Locale.US only fixes the "%s - %s" pattern; the two dates were already
                        // formatted in the default locale.
                        sizeTv.setText(String.format(Locale.US, "%s - %s", title, remaining));
                    }
                    else {
                        sizeTv.setText(null);
                    }
                    imageView.setVisibility(View.VISIBLE);
                }
                else if(total == 0) {
                    countTv.setText("0");
                    sizeTv.setText(null);
                    imageView.setVisibility(View.VISIBLE);
                }
                else {
                    nameTv.setText(null);
                    countTv.setText(null);
                    sizeTv.setText(null);
                    imageView.setVisibility(View.INVISIBLE);
                }
                // A missing "working" key defaults to 0, so the row's spinner runs only while a
                // delta has set the key to 1.
                if(bundle.getInt("working", 0) == 1) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                else {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            } else {
                // No Bundle has arrived for this row yet, so it shows a spinner and the
                // collecting-data text instead of counts.
                progressBar.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.INVISIBLE);
                sizeTv.setText(this.context.getString(R.string.collecting_data));
                countTv.setText(null);
            }

            return convertView;
        }

        @Override
        public int getCount() {
            // Fixed at twelve rows: one header, four section titles and seven count rows.
            return 12;
        }

        @Override
        public Object getItem(int position) {
            return Integer.valueOf(position);
        }

        @Override
        public long getItemId(int position) {
            return (long)position;
        }

        /**
         * The returned values must stay within 0 to getViewTypeCount() - 1, and they must match
         * the tags checked in the three row builders.
         */
        @Override
        public int getItemViewType(int position) {
            int itemViewType;
            switch(position) {
            case 0: {
                itemViewType = 0;
                break;
            }
            case 1:
            case 4:
            case 7:
            case 10: {
                itemViewType = 1;
                break;
            }
            default: {
                itemViewType = 2;
                break;
            }
            }

            return itemViewType;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = this.getItemViewType(position);
            if(viewType == 0) {
                convertView = this.getHeaderView(convertView, parent);
            }
            else if(viewType == 1) {
                convertView = this.getSectionView(position, convertView, parent);
            }
            else {
                convertView = this.getItemView(position, convertView, parent);
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }
    }

    /**
     * Holds all displayed state; handlers write its Bundles and statusText, and the Bundles are
     * also saved across recreation.
     */
    private SyncStatusAdapter adapter;
    /**
     * Id of the calendar being shown; incoming calendar strings are parsed and compared against
     * it. It is -1 when the Intent lacks the extra.
     */
    private long calendarId;

    private String title;
    private ListView listView;

    /**
     * Applies a per-item progress count to the matching Bundle. Type 21 goes to note; 33 or 35 to
     * photo; 48 or 50 to audio. Type 32 goes to update's "note"; 44 or 47 to update's "photo"; 60
     * to update's "audio"; 11 to update's "calendar_info". Any other type is ignored.
     */
    private void updateProgress(int type, int count, String calendar) {
        if(calendar == null) {
            return;
        }
        // The calendar string must be a decimal id, because Long.valueOf throws
        // NumberFormatException on anything else.
        if(Long.valueOf(calendar).longValue() != this.calendarId) {
            return;
        }

        if(type == 21) {
            this.applyProgressDelta(this.adapter.note, count);
        }
        else if(type == 32) {
            this.updateSection("note", count);
        }
        else if(type != 0x21 && type != 0x23) {
            if(type != 0x30 && type != 50) {
                if(type != 44 && type != 47) {
                    if(type == 0x3C) {
                        this.updateSection("audio", count);
                    }
                    else if(type == 11) {
                        this.updateSection("calendar_info", count);
                    }
                }
                else {
                    this.updateSection("photo", count);
                }
            }
            else {
                this.applyProgressDelta(this.adapter.audio, count);
            }
        }
        else {
            this.applyProgressDelta(this.adapter.photo, count);
        }
    }

    /**
     * Replaces a whole category Bundle with the message's own actionBundle. Later deltas from
     * updateProgress then modify that same object in place. Types other than 21, 33, 48 and 11 are
     * ignored.
     */
    private void storeSyncBundle(int type, Bundle bundle, String calendar) {
        if(calendar == null) {
            return;
        }
        if(Long.valueOf(calendar).longValue() != this.calendarId) {
            return;
        }
        if(type == 21) {
            this.adapter.note = bundle;
            this.refreshCalendar();
        }
        else if(type == 0x21) {
            this.adapter.photo = bundle;
            this.refreshCalendar();
        }
        else if(type == 0x30) {
            this.adapter.audio = bundle;
            this.refreshCalendar();
        }
        else if(type == 11) {
            this.adapter.update = bundle;
            this.refreshCalendar();
        }
    }

    /**
     * The menu argument is not used; only the home button icon is set.
     */
    private void configureMenu(Menu menu) {
        this.getMenuHelper().setHomeButtonIcon(R.drawable.back_button);
    }

    @Override
    public void onActionResult(int type, Object result) {
    }

    /**
     * Only the calendar check matters here; the message text is ignored, and the header is
     * recomputed from the stored Bundles.
     */
    private void onSyncChanged(String calendar, String message) {
        if(calendar == null) {
            return;
        }
        if(Long.valueOf(calendar).longValue() != this.calendarId) {
            return;
        }
        this.refreshCalendar();
    }

    private void onTaskProgress(String calendar, String task, String message, float progress) {
    }

    /**
     * A cancel is handled exactly like a reset, so working flags are cleared and a fresh status
     * check is requested.
     */
    private void onSyncCancelled(String calendar, String message) {
        this.resetSync(calendar);
    }

    /**
     * Handles the sync result codes, each of which carries a ServiceResult whose actionBundle
     * holds a "calendar" id string plus code-specific keys. It returns true for every listed code
     * and passes unknown codes to the base class.
     */
    @Override
    protected boolean handleMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
            case 200022: {
                if (msg.obj != null) {
                    Bundle bundle = ((ServiceResult) msg.obj).actionBundle;
                    this.onSyncChanged(bundle.getString("calendar"), bundle.getString("msg"));
                }
                break;
            }
            case 200023: {
                if (msg.obj != null) {
                    Bundle bundle = ((ServiceResult) msg.obj).actionBundle;
                    this.onSyncCancelled(bundle.getString("calendar"), bundle.getString("msg"));
                }
                break;
            }
            // This case has no break, so a task-progress message also runs the 200024 restart
            // logic below.
            case 200026: {
                if (msg.obj != null) {
                    Bundle bundle = ((ServiceResult) msg.obj).actionBundle;
                    this.onTaskProgress(bundle.getString("calendar"), bundle.getString("task"),
                            bundle.getString("msg"), bundle.getFloat("progress"));
                }
                // falls through to the status check
            }
            case 200024: {
                if (msg.obj != null) {
                    this.restartSync(((ServiceResult) msg.obj).actionBundle.getString("calendar"));
                }
                break;
            }
            // Consumed with no action, so this code never reaches the base handler.
            case 200025: {
                break;
            }
            case 200029: {
                if (msg.obj != null) {
                    ((ServiceResult) msg.obj).actionBundle.getInt("status");
                }
                break;
            }
            case 200027: {
                if (msg.obj != null) {
                    Bundle bundle = ((ServiceResult) msg.obj).actionBundle;
                    this.storeSyncBundle(bundle.getInt("type"), bundle, bundle.getString("calendar"));
                }
                break;
            }
            case 200028: {
                if (msg.obj != null) {
                    Bundle bundle = ((ServiceResult) msg.obj).actionBundle;
                    this.updateProgress(bundle.getInt("type"), bundle.getInt("count"),
                            bundle.getString("calendar"));
                }
                break;
            }
            case 200030: {
                if (msg.obj != null) {
                    Bundle bundle = ((ServiceResult) msg.obj).actionBundle;
                    this.onSyncReset(bundle.getString("calendar"), bundle.getString("msg"));
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Codes not listed above are left to BaseActivity.
        if (!handled) {
            handled = super.handleMessage(msg);
        }
        return handled;
    }

    /**
     * Same handling as a cancel.
     */
    private void onSyncReset(String calendar, String message) {
        this.resetSync(calendar);
    }

    /**
     * Subtracts count from "total", clamping the result at 0, and keeps "working" in step. For
     * example, total 5 with count 3 stores 2 and sets working to 1, while count 7 stores 0 and
     * removes working. A count of -1 leaves the total unchanged and only clears working. A null
     * Bundle skips the refresh as well.
     */
    private void applyProgressDelta(Bundle bundle, int count) {
        if(bundle != null) {
            if(count != -1) {
                int total = bundle.getInt("total");
                total -= count;
                if(total < 0) {
                    total = 0;
                }

                bundle.putInt("total", total);
                if(total == 0) {
                    bundle.remove("working");
                }
                else {
                    bundle.putInt("working", 1);
                }

            }
            else {
                bundle.remove("working");
            }

            this.refreshCalendar();
        }
    }

    // A null calendar resets the status regardless of the shown calendar
    private void resetSync(String calendar) {
        // Calendar ids other than the shown one are ignored.
        if(calendar != null && Long.valueOf(calendar).longValue() != this.calendarId) {
            return;
        }

        // Clears every spinner flag so no row keeps spinning after a reset or cancel; the totals
        // stay as they were.
        if(this.adapter.note != null) {
            this.adapter.note.remove("working");
        }

        if(this.adapter.photo != null) {
            this.adapter.photo.remove("working");
        }

        if(this.adapter.audio != null) {
            this.adapter.audio.remove("working");
        }

        if(this.adapter.video != null) {
            this.adapter.video.remove("working");
        }

        if(this.adapter.update != null) {
            Bundle noteBundle = this.adapter.update.getBundle("note");
            if(noteBundle != null) {
                noteBundle.remove("working");
            }

            Bundle photoBundle = this.adapter.update.getBundle("photo");
            if(photoBundle != null) {
                photoBundle.remove("working");
            }

            Bundle audioBundle = this.adapter.update.getBundle("audio");
            if(audioBundle != null) {
                audioBundle.remove("working");
            }

            Bundle videoBundle = this.adapter.update.getBundle("video");
            if(videoBundle != null) {
                videoBundle.remove("working");
            }

            Bundle calendarBundle = this.adapter.update.getBundle("calendar_info");
            if(calendarBundle != null) {
                calendarBundle.remove("working");
            }
        }

        // Asks the application to check this calendar's backup status again; refreshCalendar then
        // recomputes the header text from the stored totals.
        this.adapter.statusText = this.getString(R.string.checking_backup_status);
        ((PhotoCalendarApplication) this.getApplication()).checkBackupStatus(this.calendarId);
        this.refreshCalendar();
    }

    /**
     * Unlike resetSync, a null calendar is ignored here, the working flags stay set, and no
     * refresh is triggered, so the new header text appears on the next notify.
     */
    private void restartSync(String calendar) {
        if (calendar == null) {
            return;
        }

        if (Long.valueOf(calendar).longValue() != this.calendarId) {
            return;
        }

        this.adapter.statusText = this.getString(R.string.checking_backup_status);
        PhotoCalendarApplication application = (PhotoCalendarApplication) this.getApplication();
        application.checkBackupStatus(this.calendarId);
    }

    /**
     * Same arithmetic as applyProgressDelta, applied to a named sub-Bundle of update. The update
     * Bundle must contain that section, because the result of getBundle is used without a check.
     * Nothing happens until update has arrived.
     */
    private void updateSection(String sectionName, int count) {
        if(this.adapter.update != null) {
            Bundle sectionBundle = this.adapter.update.getBundle(sectionName);
            if (count != -1) {
                int total = sectionBundle.getInt("total");
                total -= count;
                if (total < 0) {
                    total = 0;
                }

                sectionBundle.putInt("total", total);
                if (total == 0) {
                    sectionBundle.remove("working");
                } else {
                    sectionBundle.putInt("working", 1);
                }
            }
            else {
                sectionBundle.remove("working");
            }

            this.refreshCalendar();
        }
    }

    /**
     * Tells the application that the sync status screen is no longer visible, then closes with
     * RESULT_CANCELED.
     */
    public void onTouchReleased() {
        ((PhotoCalendarApplication) this.getApplication()).setSyncStatusVisible(false);
        this.setResult(RESULT_CANCELED, new Intent());
        this.finish();
    }

    /**
     * Runs from onPostCreate, after any saved Bundles are restored. If any of the four Bundles is
     * still missing, it requests a backup status check and leaves those rows in the
     * collecting-data state.
     */
    private void onDataReady() {
        this.getMenuHelper().setTitle(this.title);
        this.clearSelection();
        this.listView = (ListView) this.findViewById(R.id.sync_detail_list);
        this.listView.setDivider(null);
        this.listView.setDividerHeight(0);
        this.listView.setAdapter(this.adapter);

        if(this.adapter.photo == null || this.adapter.note == null || this.adapter.audio == null || this.adapter.update == null) {
            this.adapter.statusText = this.getString(R.string.checking_backup_status);
            PhotoCalendarApplication application = (PhotoCalendarApplication) this.getApplication();
            application.checkBackupStatus(this.calendarId);
        }

        this.adapter.notifyDataSetChanged();
    }

    /**
     * The allow_landscape resource chooses between the small and full themed top image, and the
     * default skin is then applied with the screen title.
     */
    private void clearSelection() {
        int carrierResid;
        if(this.getResources().getInteger(R.integer.allow_landscape) != 0) {
            carrierResid = ThemeResources.getThemeDrawableId("default", "top_small");
        }
        else {
            carrierResid = ThemeResources.getThemeDrawableId("default", "top");
        }

        this.getMenuHelper().setTopBackground(carrierResid);
        this.getMenuHelper().applySkin("default", this.title);
    }

    /**
     * Derives the header text in two stages. First, totals alone decide it: all three main totals
     * at -1 gives removed; all seven at 0 gives completed; all seven at or below 0 with some
     * negative gives null; any positive total gives out of sync. Then the pending state overrides
     * that result: 3 gives in progress, 4 waiting, 5 stopping, and -1 or 0 gives not synced unless
     * the photo or note total is -1. Missing Bundles count as 0.
     */
    private void refreshCalendar() {
        int noteCount = 0;
        int photoCount = 0;
        int audioCount = 0;
        int update_total_calendar = 0;
        if (this.adapter.note != null) {
            noteCount = this.adapter.note.getInt("total");
        }

        if (this.adapter.photo != null) {
            photoCount = this.adapter.photo.getInt("total");
        }

        if (this.adapter.audio != null) {
            audioCount = this.adapter.audio.getInt("total");
        }

        int update_total_note = 0;
        int update_total_photo = 0;
        int update_total_audio = 0;
        if (this.adapter.update != null) {
            // Once update has arrived, it must hold all four sub-Bundles, since each getBundle
            // result is read directly.
            update_total_note = this.adapter.update.getBundle("note").getInt("total");
            update_total_photo = this.adapter.update.getBundle("photo").getInt("total");
            update_total_audio = this.adapter.update.getBundle("audio").getInt("total");
            update_total_calendar = this.adapter.update.getBundle("calendar_info").getInt("total");
        }

        // Audio must also be -1 here; for example, photo -1, note -1 and audio 0 falls to the next
        // branch and ends with null text.
        if (noteCount == -1 && photoCount == -1 && audioCount == -1) {
            this.adapter.statusText = this.getString(R.string.removed);
        } else if (photoCount <= 0 && noteCount <= 0 && update_total_audio <= 0 && update_total_note <= 0
                && update_total_calendar <= 0 && audioCount <= 0 && update_total_photo <= 0) {
            if (photoCount == 0 && noteCount == 0 && update_total_audio == 0 && update_total_note == 0
                    && update_total_calendar == 0 && update_total_photo == 0 && audioCount == 0) {
                this.adapter.statusText = this.getString(R.string.backup_completed);
            } else {
                this.adapter.statusText = null;
            }
        } else {
            this.adapter.statusText = this.getString(R.string.out_of_sync);
        }

        // Any other state value keeps the text chosen from the totals.
        int state = CalendarModel.getInstance().getPendingCount(String.valueOf(this
                .calendarId));
        if (state == 3) {
            this.adapter.statusText = this.getString(R.string.in_progress);
        } else if (state == 4) {
            this.adapter.statusText = this.getString(R.string.waiting_sync);
        } else if (state == -1 || state == 0) {
            if (photoCount != -1 && noteCount != -1) {
                this.adapter.statusText = this.getString(R.string.not_synced);
            }
        } else if (state == 5) {
            this.adapter.statusText = this.getString(R.string.stopping_sync);
        }

        // Stored for getHeaderView, where state 3 keeps the spinner running.
        this.adapter.syncState = state;
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Here refreshing the menu helper closes the screen.
     */
    @Override
    public void refreshMenuHelper() {
        this.onTouchReleased();
    }

    /**
     * The transition is applied after super.finish(): a zoom exit in floating mode, otherwise a
     * slide to the left.
     */
    @Override
    public void finish() {
        int is_floating = this.getResources().getInteger(R.integer.setting_is_floating);
        super.finish();
        if(is_floating > 0) {
            this.overridePendingTransition(R.anim.hold, R.anim.zoom_exit);
        }
        else {
            this.overridePendingTransition(R.anim.hold, R.anim.slide_left_out);
        }
    }

    /**
     * Re-applies the portrait lock after every configuration change when landscape is not allowed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(this.getResources().getInteger(R.integer.allow_landscape) == 0) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Reads the calendar id and title from the launching Intent; the saved state is read only when
     * there is no Intent. The Bundles themselves are restored again in onRestoreInstanceState and
     * onPostCreate. In floating mode the root is resized to the popup dimensions and centred.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(this.getResources().getInteger(R.integer.allow_landscape) == 0) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        int is_floating = this.getResources().getInteger(R.integer.setting_is_floating);
        this.setContentView(R.layout.sync_status_detail);
        this.adapter = new SyncStatusAdapter(this);
        Intent intent = this.getIntent();
        if(intent != null) {
            // Falls back to -1 when the extra is absent, and -1 then acts as the calendar id for
            // every comparison.
            this.calendarId = intent.getLongExtra("calendar", -1);
            this.title = intent.getStringExtra("title");
        }
        else {
            this.calendarId = savedInstanceState.getLong("calendar");
            this.title = savedInstanceState.getString("title");
            this.adapter.photo = savedInstanceState.getBundle("photo");
            this.adapter.note = savedInstanceState.getBundle("note");
            this.adapter.audio = savedInstanceState.getBundle("audio");
            this.adapter.update = savedInstanceState.getBundle("update");
        }

        this.getMenuHelper().setTitle(this.title, 0, -1);

        this.rootId = R.id.sync_detail_background;
        this.rootContainer = ((ViewGroup) this.findViewById(R.id.sync_detail_root));
        if(is_floating > 0) {
            int width = this.getResources().getDimensionPixelSize(R.dimen.popup_activity_width);
            int height = this.getResources().getDimensionPixelSize(R.dimen.popup_activity_height);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            this.rootContainer.setLayoutParams(layoutParams);
        }

        // The background is loaded with RGB_565, which uses two bytes per pixel and no alpha.
        ThemeResources.applyBackgroundWithConfig(this.rootContainer, R.drawable.setting_background, true,
                Bitmap.Config.RGB_565);
    }

    /**
     * Inflates an empty menu and returns true so the action bar still shows the back icon set by
     * configureMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.top_empty_menu, menu);
        this.configureMenu(menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Drops the handler, list and adapter references before the base class tears down.
     */
    @Override
    public void onDestroy() {
        this.handler = null;
        listView.setAdapter(null);
        listView.setOnItemClickListener(null);
        this.listView = null;
        this.adapter = null;
        super.onDestroy();
    }

    /**
     * Back closes the screen through refreshMenuHelper and onTouchReleased, and Menu is swallowed.
     * Every other key returns false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                this.refreshMenuHelper();
                handled = true;
                break;
            }
            case KeyEvent.KEYCODE_MENU: {
                handled = true;
                break;
            }
        }

        return handled;
    }

    /**
     * Consumes a long press on Back; other keys are not handled.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent keyEvent) {
        boolean handled = false;
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs after onRestoreInstanceState, so the saved Bundles are restored once more before
     * onDataReady binds the list.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.getMenuHelper().refresh();
        if(savedInstanceState != null) {
            this.title = savedInstanceState.getString("title");
            this.calendarId = savedInstanceState.getLong("calendar");
            this.adapter.photo = savedInstanceState.getBundle("photo");
            this.adapter.note = savedInstanceState.getBundle("note");
            this.adapter.audio = savedInstanceState.getBundle("audio");
            this.adapter.update = savedInstanceState.getBundle("update");
        }

        this.onDataReady();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    /**
     * Restores the same fields that onSaveInstanceState wrote; a key that was never saved comes
     * back as null.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null) {
            this.title = savedInstanceState.getString("title");
            this.calendarId = savedInstanceState.getLong("calendar");
            this.adapter.photo = savedInstanceState.getBundle("photo");
            this.adapter.note = savedInstanceState.getBundle("note");
            this.adapter.audio = savedInstanceState.getBundle("audio");
            this.adapter.update = savedInstanceState.getBundle("update");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only Bundles that have arrived are saved, so after recreation a missing category still shows
     * the collecting-data state and triggers a new status check.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", this.title);
        outState.putLong("calendar", this.calendarId);
        if (this.adapter.photo != null) {
            outState.putBundle("photo", this.adapter.photo);
        }

        if (this.adapter.note != null) {
            outState.putBundle("note", this.adapter.note);
        }

        if (this.adapter.audio != null) {
            outState.putBundle("audio", this.adapter.audio);
        }

        if (this.adapter.update != null) {
            outState.putBundle("update", this.adapter.update);
        }
    }
}
