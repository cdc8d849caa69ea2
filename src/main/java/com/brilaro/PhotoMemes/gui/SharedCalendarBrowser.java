/*
 * Pages through one list of shared calendars in a CalendarHolder pager; the list is chosen by the
 * "type" and "user" values taken from the launch intent or saved state. onCreate reads those
 * values and sizes the root view. onPostCreate then calls clearSelection, which fetches the model
 * from the sync handler, wires the pager and the nested adapter, and registers this activity as a
 * listener on both the sync handler and the model. Only after that is the menu built. A tap on the
 * current page opens a popup menu chosen from the calendar's share bits, and the change methods
 * pass JSON change records to the sync handler. Sync and model callbacks all run the same refresh
 * sequence: adapter notify, fragment update, menu refresh and empty-message update.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.MyFragmentStatePagerAdapter;
import android.support.v4.view.CalendarHolder;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DataHolder;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.ApusUser;
import com.brilaro.PhotoMemes.model.BaseModel;
import com.brilaro.PhotoMemes.model.CalendarInfo;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.CalendarTemplateModel;
import com.brilaro.PhotoMemes.model.CursorModel;
import com.brilaro.PhotoMemes.model.ShareModel;
import com.brilaro.PhotoMemes.model.UserStore;
import com.brilaro.PhotoMemes.util.AnalyticsManager;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.SoundPlayer;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The type value picks the list: 0 shows incoming calendars, 1 blocked ones and 2 the user's
 * shared ones, matching the empty messages in refreshCalendar. Any other value gets no empty text
 * and no action menu.
 */
public class SharedCalendarBrowser extends BaseActivity implements ShareModel.ShareListener, BaseModel.Listener, MonthCalendarFragment.MonthCalendarInterface {
    private CalendarHolder pager;
    SharedCalendarPagerAdapter pagerAdapter;
    private CalendarHolder.OnPageChangeListener pageListener;
    private TextView emptyView;
    private String title;
    private ProgressBar loadingBar;
    /**
     * Stays -1 if neither the intent nor saved state supplies a type, and onCreateOptionsMenu then
     * falls back to the empty menu.
     */
    private int type = -1;
    private String user;
    /**
     * Index of the page treated as current. It is read by onCellClicked, handleConfirm,
     * onItemUpdated and applyValueToCurrent, and it is saved and restored across recreation.
     */
    int position;
    /**
     * Null until clearSelection assigns it and again after onDestroy; the adapter reaches it only
     * through onDataReady.
     */
    ShareModel.SharedCalendarTemplateModel calendars;

    /**
     * Only records the index; the pager and adapter are not told, so callers keep those in step
     * themselves.
     */
    void handleRequestDone(int newPosition) {
        this.position = newPosition;

    }

    private void applyBackIcon(Menu menu) {
        this.getMenuHelper().setHomeButtonIcon(R.drawable.back_button);
    }

    /**
     * The offsets are accepted for the same call shape as showActionPopup. The inflated menu is
     * handed to setActionMode instead of being shown here, and item clicks go to a new
     * SharedActionListener.
     */
    private void showPopupMenu(View anchor, int offsetX, int offsetY, int menuId) {
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        popupMenu.getMenuInflater().inflate(menuId, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new SharedActionListener(this));
        this.setActionMode(popupMenu);
    }

    /**
     * Any open overlay is dismissed and dropped first, so at most one action popup exists at a
     * time. The menu listener is created once and then reused for later popups.
     */
    private void showActionPopup(View anchor, int offsetX, int offsetY, int menuId, int gravity) {
        if(this.overlay != null) {
            this.overlay.dismiss();
            this.overlay = null;
        }

        if(this.overlayListener == null) {
            this.overlayListener = new SharedMenuListener(this);
        }

        this.overlay = new PopupMenuWindow(this.getApplicationContext());
        this.overlay.show(anchor, gravity, offsetX, offsetY, null, menuId, this.overlayListener);

    }

    /**
     * Records the calendar's rowId as the last calendar for this activity's class name. For the
     * shared list (type 2) it also resets the entry state to 0. The updating indicator is shown
     * only if the current page's fragment has been created.
     */
    private void onItemUpdated(CalendarInfo calendar) {
        ((PhotoCalendarApplication)this.getApplication()).setLastCalendar(this.getClass().getCanonicalName(), calendar.rowId);
        if(this.type == 2) {
            this.calendars.setEntryState(calendar.calendarId, 0);
        }

        MonthCalendarFragment fragment = this.pagerAdapter.getFragmentForPosition(this.position);
        if(fragment != null) {
            fragment.setUpdating(true, this.getString(R.string.progress_update_item));
        }

    }

    /**
     * Builds one change record (action 103, type 4) carrying this.user, the calendar id, its share
     * time, the new value and the account sid, then hands it to storeCalendars. A positive value
     * adds the calendar to the model. A value of 0 first shows the updating indicator, then 0 and
     * negative values only set the entry state. Without a calendarId nothing is sent and only an
     * error message is shown. onSingleChoiceSelected calls this with 3.
     */
    void setShareState(CalendarInfo calendar, int value) {
        if(calendar.calendarId != null) {
            calendar.dirty = true;
            UserStore userStore = CalendarModel.getInstance().getAccountState();
            JSONArray changes = new JSONArray();
            JSONObject change = new JSONObject();
            MemeUtils.putInt(change, "action", 103);
            MemeUtils.putString(change, "svalue", this.user);
            MemeUtils.putString(change, "sid", calendar.calendarId);
            MemeUtils.putInt(change, "type", 4);
            MemeUtils.putLong(change, "mtime", calendar.shareTime);
            MemeUtils.putInt(change, "nvalue", value);
            MemeUtils.putString(change, "local_str", userStore.getSid());
            MemeUtils.putLong(change, "local", -1L);
            changes.put(change);
            // The model is changed locally before the sync handler gets the record, so the pages
            // can reflect it at once.
            if(value > 0) {
                this.calendars.addEntry(calendar);
            } else {
                if(value == 0 ) {
                    MonthCalendarFragment fragment = this.pagerAdapter.getFragmentForPosition(this.position);
                    if(fragment != null) {
                        fragment.setUpdating(true, this.getString(R.string.progress_update_item));
                    }
                }

                this.calendars.setEntryState(calendar.calendarId, value);
            }

            ModelRegistry.getInstance().getSyncHandler().storeCalendars(changes);
            // The analytics event is logged whenever a record was handed over, using the calendar
            // title as its only parameter.
            HashMap<String, String> params = new HashMap<>();
            params.put("name", calendar.title);
            AnalyticsManager.getInstance(this.getApplicationContext()).logEvent("share calendar done", params);
        } else {
            this.setErrorMessage(null, R.string.error_share_calendar);
        }

    }

    /**
     * Shared base for the bulk and single updates: it identifies the calendar by server id and
     * owner and adds the account sid. Callers put "nvalue" on it afterwards.
     */
    private JSONObject buildCalendarJson(CalendarInfo calendar) {
        JSONObject json = new JSONObject();
        MemeUtils.putString(json, "sid", calendar.calendarId);
        MemeUtils.putString(json, "owner", calendar.owner);
        MemeUtils.putString(json, "local_str", CalendarModel.getInstance().getAccountState().getSid());
        MemeUtils.putLong(json, "local", -1L);
        return json;
    }

    /**
     * Visible pages are refreshed from the model before the changes go to the sync handler's
     * onCalendarsReceived.
     */
    private void submitUpdates(JSONArray changes) {
        this.pagerAdapter.refreshVisibleFragments();
        ModelRegistry.getInstance().getSyncHandler().onCalendarsReceived(changes);
    }

    /**
     * Clears the application's settings-active flag and always finishes with RESULT_OK and an
     * empty intent.
     */
    private void closeWithResult(boolean changed) {
        ((PhotoCalendarApplication)this.getApplication()).setSettingsActive(false);
        this.setResult(RESULT_OK, new Intent());
        this.finish();
    }

    /**
     * Sends one record for the page at position and marks that calendar dirty. For type 2 the
     * local state becomes 3 for any positive value and 0 otherwise, so value 1 gives 3 while 0 or
     * -1 give 0.
     */
    void applyValueToCurrent(int value) {
        CalendarInfo calendar = this.calendars.getEntryAt(this.position);
        calendar.dirty = true;
        JSONObject json = this.buildCalendarJson(calendar);
        MemeUtils.putInt(json, "nvalue", value);
        JSONArray changes = new JSONArray();
        changes.put(json);
        this.submitUpdates(changes);
        if(this.type == 2) {
            this.calendars.setEntryState(calendar.calendarId, value > 0?3:0);
        }

    }

    /**
     * Builds one record per model entry with the same value and marks each entry dirty. An empty
     * model sends nothing, because submitUpdates is skipped when the array length is 0.
     */
    void applyValueToAll(int value) {
        JSONArray changes = new JSONArray();
        Iterator entries = this.calendars.getEntries().iterator();

        while(entries.hasNext()) {
            CalendarInfo calendar = (CalendarInfo)entries.next();
            JSONObject json = this.buildCalendarJson(calendar);
            MemeUtils.putInt(json, "nvalue", value);
            changes.put(json);
            calendar.dirty = true;
        }

        if(changes.length() > 0) {
            this.submitUpdates(changes);
        }

    }

    /**
     * The adapter reads the model through this accessor on every call, so it always sees the
     * current object, including null before setup and after onDestroy.
     */
    final ShareModel.SharedCalendarTemplateModel onDataReady() {
        return this.calendars;
    }

    /**
     * Performs the full screen setup. The model must be fetched before the adapter is created,
     * because every adapter method reads it back through onDataReady. Listeners are added before
     * reload so the first onFinished is received. The loading bar stays visible until
     * refreshCalendar hides it.
     */
    private void clearSelection() {

        this.getMenuHelper().setTitle(this.title);
        this.openAddMenu();
        this.calendars = ModelRegistry.getInstance().getSyncHandler().getModel(this.type, this.user);
        this.emptyView = (TextView)this.findViewById(R.id.empty_msg);
        this.pager = (CalendarHolder)this.findViewById(R.id.shared_calendar_scroll);
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        this.pagerAdapter = new SharedCalendarPagerAdapter(this, fragmentManager);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int heightPixels = metrics.heightPixels;
        int widthPixels = metrics.widthPixels;
        // The adapter and the pager get the same 0.5 to 1.0 scale range, so newly built fragments
        // match the pager's scaling.
        this.pagerAdapter.setScales(0.5F, 1.0F);
        this.pager.setScale(0.5F, 1.0F);
        this.pager.setPageWidth(ScreenLayout.calendarAreaWidthPx);
        // The page gap is a sixteenth of the screen width with integer division, so a
        // 1080-pixel-wide display gives 67 pixels.
        this.pager.setPageMargin(widthPixels / 16);
        this.pageListener = new CalendarPageListener(this);
        this.pager.setOnPageChangeListener(this.pageListener);
        // The pager starts at page 0, not at the saved position.
        this.pager.setAdapter(this.pagerAdapter, 0);
        this.pager.enableTouchEvent(true);
        this.loadingBar = (ProgressBar)this.findViewById(R.id.loading);
        this.loadingBar.setVisibility(View.VISIBLE);
        ModelRegistry.getInstance().getSyncHandler().addListener(this);
        this.calendars.addListener(this);
        this.calendars.reload(false);
        this.getMenuHelper().setHomeButtonIcon(R.drawable.back_button);
    }



    /**
     * Shows the type-specific empty message only when the model has no entries; otherwise it
     * clears and hides the message. In both cases the loading bar is hidden, which ends the state
     * set up by clearSelection.
     */
    private void refreshCalendar() {
        if(this.calendars.count() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
            if(this.type == 0) {
                this.emptyView.setText(R.string.no_incoming_calendar);
            } else if(this.type == 1) {
                this.emptyView.setText(R.string.no_blocked_calendar);
            } else if(this.type == 2) {
                this.emptyView.setText(R.string.no_shared_calendar);
            } else {
                this.emptyView.setText((CharSequence)null);
            }
        } else {
            this.emptyView.setText((CharSequence)null);
            this.emptyView.setVisibility(View.INVISIBLE);
        }

        this.loadingBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Uses the "top_small" bar drawable when the allow_landscape resource is non-zero and "top"
     * otherwise, then applies the "default" skin with the current title. This relies on title
     * having been set in onCreate or onPostCreate.
     */
    private void openAddMenu() {
        int barDrawable;
        if (getResources().getInteger(R.integer.allow_landscape) != 0) {
            barDrawable = ThemeResources.getThemeDrawableId("default", "top_small");
        }else {
            barDrawable = ThemeResources.getThemeDrawableId("default", "top");

        }
        this.getMenuHelper().setTopBackground(barDrawable);
        this.getMenuHelper().applySkin("default", title);


    }

    /**
     * Shows message dialog 0 with the block-confirmation text; the answer arrives through the base
     * activity's dialog handling.
     */
    final void openMap() {
        this.showMessageDialog(0, null, R.string.confirm_block_calendar);
    }


    /**
     * The calendarDialogShowing flag keeps a second dialog from opening. Titles and rowIds are
     * filled in parallel, so the chosen index in singleChoiceValues addresses the same entry in
     * the "calendars" array stored in inputInfo. onSingleChoiceSelected reads that array back.
     * With no entries no dialog is shown.
     */
    private void showShareDialog() {
        if(!this.calendarDialogShowing) {
            this.calendarDialogShowing = true;
            ArrayList<CalendarInfo> ownCalendars = ((ShareModel.CommonCalendarTemplateModel)this.calendars).getEntries();
            if(ownCalendars.size() > 0) {
                this.singleChoiceValues = new String[ownCalendars.size()];
                long[] rowIds = new long[this.singleChoiceValues.length];
                int index = 0;

                CalendarInfo calendar;
                for(Iterator entries = ownCalendars.iterator(); entries.hasNext(); ++index) {
                    calendar = (CalendarInfo)entries.next();
                    this.singleChoiceValues[index] = calendar.title;
                    rowIds[index] = calendar.rowId;
                }

                this.inputInfo = new Bundle();
                this.inputInfo.putLongArray("calendars", rowIds);
                this.singleChoiceIndex = 0;
                this.dialogTitle = this.getString(R.string.choose_calendar_to_share);
                this.showDialog(9);
                HashMap<String, String> params = new HashMap<>();
                params.put("count", String.valueOf(this.singleChoiceValues.length));
                AnalyticsManager.getInstance(this.getApplicationContext()).logEvent("share calendar", params);
            }
        }
    }

    @Override
    public void onActionResult(int code, Object data) {

    }

    @Override
    public void onPageDataClicked(long id) {

    }

    /**
     * Only the page at the current position reacts to a tap. The order of checks matters: extra
     * wins first, then any bit of 0x30000, then 0x200 or 0x100. For example, a status of 0x10100
     * gets the unblock menu even though 0x100 is also set.
     */
    @Override
    public void onCellClicked(long id, int index, View anchor) {
        if(index == this.position) {
            CalendarInfo calendar = this.onDataReady().getEntryAt(this.position);
            if(calendar != null) {
                // pick the popup menu matching the calendar's share state
                int menuId;
                if(calendar.extra) {
                    menuId = R.menu.unshare_menu;
                } else if((calendar.shareStatus & 0x30000) > 0) {
                    menuId = R.menu.unblock_menu;
                } else if((calendar.shareStatus & 0x200) > 0 || (calendar.shareStatus & 0x100) > 0) {
                    menuId = R.menu.accept_block_menu;
                } else {
                    menuId = R.menu.block_menu;
                }

                // The popup is offset left by half the anchor's width and down by half its height,
                // so a 200 by 100 anchor gives offsets (-100, 50).
                this.showPopupMenu(anchor, -anchor.getWidth() / 2, anchor.getHeight() / 2, menuId);
            }
        }

    }

    @Override
    public void onCalendarAttached(long id, int index, MonthCalendarFragment fragment) {

    }

    @Override
    public void onOwnerClicked(ApusUser user) {

    }

    /**
     * This is the same refresh sequence used by every data callback. notifyDataSetChanged lets
     * getItemPosition drop or move pages, and refreshVisibleFragments then pushes current data
     * into the pages that remain.
     */
    @Override
    public void onFinished(BaseModel model, DataHolder data) {
        this.pagerAdapter.notifyDataSetChanged();
        this.pagerAdapter.refreshVisibleFragments();

        this.getMenuHelper().refresh();
        this.refreshCalendar();
    }

    @Override
    public void onNotify(BaseModel model, boolean changed, Object data) {

    }

    @Override
    public void onFriendsLoaded(HashMap<String, JSONObject> shares) {

    }

    @Override
    public void onCalendarsReceived(JSONArray items) {

    }

    /**
     * Shows the completed message before refreshing. onCalendarsRemoved does the same.
     */
    @Override
    public void onCalendarsStored(JSONArray items, boolean flag) {
        ((PhotoCalendarApplication)this.getApplication()).showMessage(R.string.completed, true, 1);
        this.pagerAdapter.notifyDataSetChanged();
        this.pagerAdapter.refreshVisibleFragments();

        this.getMenuHelper().refresh();
        this.refreshCalendar();
    }

    @Override
    public void onShareDataLoaded(JSONObject result, String message) {

    }

    @Override
    public void onLoadingChanged(boolean flag) {

    }

    @Override
    public void onFlagChanged(boolean flag, String message) {

    }

    @Override
    protected boolean handleDialogInput(String text, int which, int dialogId) {
        return super.handleDialogInput(text, which, dialogId);
    }

    @Override
    protected boolean handleServerResponse(JSONObject response, int requestCode) {
        return super.handleServerResponse(response, requestCode);
    }

    @Override
    public float getScaleX() {
        return 0;
    }

    @Override
    public void onUsersChanged(ArrayList<ApusUser> users) {

    }

    /**
     * Back key presses arrive here through onKeyDown and close the activity.
     */
    @Override
    public void refreshMenuHelper() {
        this.closeWithResult(false);
    }

    @Override
    public void onCalendarsRemoved(JSONArray items, boolean flag) {
        ((PhotoCalendarApplication)this.getApplication()).showMessage(R.string.completed, true, 1);
        this.pagerAdapter.notifyDataSetChanged();
        this.pagerAdapter.refreshVisibleFragments();

        this.getMenuHelper().refresh();
        this.refreshCalendar();
    }

    @Override
    public float getScaleY() {
        return 0;
    }

    @Override
    public void onCalendarStateChanged(String calendarId) {

    }

    @Override
    public void onCalendarsUpdated(String calendarId) {
        this.pagerAdapter.notifyDataSetChanged();
        this.pagerAdapter.refreshVisibleFragments();

        this.getMenuHelper().refresh();
        this.refreshCalendar();
    }

    /**
     * The base class gets the first chance. If it does not handle the confirmation, the current
     * calendar is marked dirty and passed to onItemUpdated, and the method reports the
     * confirmation as handled in every case.
     */
    @Override
    protected boolean handleConfirm() {
        boolean handled = super.handleConfirm();
        if(!handled) {
            CalendarInfo calendar = this.calendars.getEntryAt(this.position);
            calendar.dirty = true;
            this.onItemUpdated(calendar);
            handled = true;
        }

        return handled;
    }

    @Override
    public void onBlockedUpdated(String calendarId) {
        this.pagerAdapter.notifyDataSetChanged();
        this.pagerAdapter.refreshVisibleFragments();

        this.getMenuHelper().refresh();
        this.refreshCalendar();
    }

    @Override
    public void onIncomingUpdated(String calendarId) {
        this.pagerAdapter.notifyDataSetChanged();
        this.pagerAdapter.refreshVisibleFragments();

        this.getMenuHelper().refresh();
        this.refreshCalendar();
    }

    /**
     * The floating flag is read before super.finish. The exit animation is chosen afterwards:
     * zoom_exit for the floating layout and slide_left_out otherwise, while the screen underneath
     * uses hold.
     */
    @Override
    public void finish() {
        boolean floating = getResources().getInteger(R.integer.setting_is_floating)>0;
        super.finish();
        if(floating) {
            this.overridePendingTransition(R.anim.hold, R.anim.zoom_exit);
        } else {
            this.overridePendingTransition(R.anim.hold, R.anim.slide_left_out);
        }

    }

    /**
     * The index chosen in the dialog selects a rowId from the array stored by showShareDialog, and
     * inputInfo is then cleared. The calendar is looked up in the calendar store and shared with
     * value 3. A rowId with no matching entry is ignored.
     */
    @Override
    protected void onSingleChoiceSelected() {
        long rowId = this.inputInfo.getLongArray("calendars")[this.singleChoiceIndex];
        this.inputInfo = null;
        CalendarModel calendarModel = CalendarModel.getInstance();
        CalendarInfo calendar = ModelRegistry.getInstance().getCalendarStore((CursorModel.CursorModelListener) null).findEntry(rowId);
        if(calendar != null) {
            this.setShareState(calendar, 3);
        }

    }

    @Override
    public void onRefreshRequested() {
        this.pagerAdapter.notifyDataSetChanged();
        this.pagerAdapter.refreshVisibleFragments();
        this.getMenuHelper().refresh();
        this.refreshCalendar();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The switch has only a default branch. It forces portrait when the allow_landscape
        // resource is 0 and does nothing otherwise.
        switch (configuration.orientation)
        {
            default:
                if (getResources().getInteger(R.integer.allow_landscape) == 0){
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                else{
                    break;
                }
                return;
        }
    }

    /**
     * Portrait is requested before the layout is set when landscape is not allowed. The extras
     * come from the intent when one exists and from savedState otherwise. With the floating
     * resource set, the root is resized to the popup dimensions and centred in its parent.
     */
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        if (getResources().getInteger(R.integer.allow_landscape)==0){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        this.setContentView(R.layout.activity_shared_calendar);
        Intent intent = this.getIntent();
        if(intent != null) {
            this.title = intent.getStringExtra("title");
            this.type = intent.getIntExtra("type", -1);
            this.user = intent.getStringExtra("user");
        } else {
            this.title = savedState.getString("title");
            this.type = savedState.getInt("type");
            this.user = savedState.getString("user");
        }


        this.rootId = R.id.profile_background;
        rootContainer = (ViewGroup) findViewById(R.id.activity_root);
        if (getResources().getInteger(R.integer.setting_is_floating)>0){
            int popupWidth = this.getResources().getDimensionPixelSize(R.dimen.popup_activity_width);
            int popupHeight = this.getResources().getDimensionPixelSize(R.dimen.popup_activity_height);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(popupWidth, popupHeight);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            rootContainer.setLayoutParams(params);
        }

        ThemeResources.applyBackgroundWithConfig(rootContainer, R.drawable.setting_background, true, Bitmap.Config.RGB_565);
        this.getMenuHelper().setTitle(title, 0,-1);
    }

    /**
     * Needs calendars to be set, which is why the menu is only initialized after clearSelection.
     * Types 0 and 1 count model entries. Type 2 counts the user's own entries plus two, so a
     * single own calendar gives 3 and the add menu. A real menu is inflated only when the count
     * exceeds 1, so a type 0 list with one calendar gets the empty menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int itemCount = 0;
        int menuId = R.menu.top_action_menu;
        if(this.type == 0) {
            itemCount = this.calendars.count();
        } else if(this.type == 1) {
            itemCount = this.calendars.count();
        } else if(this.type == 2) {
            ArrayList<CalendarInfo> ownCalendars = ((ShareModel.CommonCalendarTemplateModel)this.calendars).getEntries();
            if(ownCalendars != null && ownCalendars.size() > 0) {
                itemCount = ownCalendars.size() + 2;
            }

            menuId = R.menu.top_add_menu;
        } else {
            menuId = -1;
        }

        if(itemCount > 1 && menuId != -1) {
            this.getMenuInflater().inflate(menuId, menu);
        } else {
            this.getMenuInflater().inflate(R.menu.top_empty_menu, menu);

        }
        this.applyBackIcon(menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Listeners are removed from the sync handler and the model before the references are dropped.
     * The pager loses its adapter and page listener, and after this onDataReady returns null.
     */
    public void onDestroy() {
        ModelRegistry.getInstance().getSyncHandler().removeListener(this);
        this.calendars.removeListener(this);
        this.pager.setAdapter(null);
        this.pager.setOnPageChangeListener((CalendarHolder.OnPageChangeListener) null);
        this.pager = null;
        this.handler = null;
        this.calendars = null;
        super.onDestroy();
    }

    /**
     * Back closes through refreshMenuHelper and the menu key is consumed without action. Every
     * other key returns false without reaching the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                this.refreshMenuHelper();
                break;
            case KeyEvent.KEYCODE_MENU:
                break;
            default:
                handled = false;
        }

        return handled;
    }

    /**
     * A long press on back is consumed so it does nothing; other keys report not handled.
     */
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                break;
            default:
                handled = false;
        }

        return handled;
    }

    /**
     * The action item opens an accept/block-all popup for type 0 and an unblock-all popup for type
     * 1, each after sound 0. The add item opens the share dialog only for type 2, after sound 7.
     * Both items report handled even when their branch does nothing, and only other items go to
     * the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if(item.getItemId() == R.id.menu_action) {
            if(this.type == 0) {
                SoundPlayer.getInstance().playSound(0);
                this.showActionPopup(this.getMenuHelper().getItemView(R.id.menu_action), 0, 0, R.menu.accept_block_all, 80);
            } else if(this.type == 2) {
                ;
            } else if(this.type == 1) {
                SoundPlayer.getInstance().playSound(0);
                this.showActionPopup(this.getMenuHelper().getItemView(R.id.menu_action), 0, 0, R.menu.unblockall_menu, 80);
            }
        } else if(item.getItemId() == R.id.menu_add) {
            if(this.type == 0) {
                ;
            } else if(this.type != 1) {
                if(this.type == 2) {
                    SoundPlayer.getInstance().playSound(7);
                    this.showShareDialog();
                }
            } else {
                ;
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Saved values override those read from the intent in onCreate. They must be in place before
     * clearSelection, because the model is fetched by type and user.
     */
    protected void onPostCreate(Bundle savedState) {
        super.onPostCreate(savedState);
        if(savedState != null) {
            this.title = savedState.getString("title");
            this.type = savedState.getInt("type");
            this.user = savedState.getString("user");
            this.position = savedState.getInt("position");
        }

        this.clearSelection();
        // The menu counts the model's calendars, so it is built once clearSelection has the model.
        this.getMenuHelper().initialize();
    }

    public void onPostResume() {
        super.onPostResume();
    }

    /**
     * Reads the same keys as onPostCreate. The lifecycle runs this before onPostCreate, so both
     * leave the fields with the same values.
     */
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        if(savedState != null) {
            this.title = savedState.getString("title");
            this.type = savedState.getInt("type");
            this.user = savedState.getString("user");
            this.position = savedState.getInt("position");
        }

    }

    public void onResume() {
        super.onResume();
    }

    /**
     * user is written only when non-null; on restore, getString then returns null for the missing
     * key, as before.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", this.title);
        outState.putInt("type", this.type);
        if(this.user != null) {
            outState.putString("user", this.user);
        }

        outState.putInt("position", this.position);
    }


    /**
     * Pages are tagged with each calendar's server id, so mFragments maps a calendarId to its
     * fragment. The owning activity is held through a weak reference and its model is re-read on
     * every call instead of being cached.
     */
    final static class SharedCalendarPagerAdapter  extends MyFragmentStatePagerAdapter {
        /**
         * Defaults used by getItem until setScales runs; clearSelection changes them to 0.5 and
         * 1.0 before the adapter is attached.
         */
        private  float scaleStart = 0.5F;
        private float scaleEnd = 0.5F;
        private int selectedPosition = -1;
        private long selectedId = -1L;
        final WeakReference<SharedCalendarBrowser>    browserRef;
        public SharedCalendarPagerAdapter(SharedCalendarBrowser owner, FragmentManager fragmentManager) {

            super(fragmentManager);
            this.browserRef = new WeakReference<>(owner);
        }

        /**
         * Walks every stored fragment that is neither removing nor detached and has an item index.
         * It finds that fragment's entry by its tag through indexOfServerId and pushes the entry's
         * current data into it. A tag with no matching entry is skipped.
         */
        public void refreshVisibleFragments() {
            Iterator tags = this.mFragments.keySet().iterator();

            while(tags.hasNext()) {
                String tag = (String)tags.next();
                Fragment fragment = (Fragment)this.mFragments.get(tag);
                if(fragment != null && !fragment.isRemoving() && !fragment.isDetached()) {
                    MonthCalendarFragment calendarFragment = (MonthCalendarFragment)fragment;
                    if(calendarFragment.hasItemIndex()) {
                        int index = ((SharedCalendarBrowser)this.browserRef.get()).onDataReady().indexOfServerId(tag);
                        CalendarInfo calendar = ((SharedCalendarBrowser)this.browserRef.get()).onDataReady().getEntryAt(index);
                        if(calendar != null) {
                            calendarFragment.updateFromItem(calendar);
                        }
                    }
                }
            }

        }

        public void startUpdate(View container) {
        }

        /**
         * Stores the range for fragments built later by getItem and applies it to every fragment
         * already stored.
         */
        public void setScales(float start, float end) {
            this.scaleStart = start;
            this.scaleEnd = end;
            Iterator tags = this.mFragments.keySet().iterator();

            while(tags.hasNext()) {
                String tag = (String)tags.next();
                ((MonthCalendarFragment)this.mFragments.get(tag)).setScale(this.scaleStart, this.scaleEnd);
            }

        }

        public void setSelectedPosition(int selected) {
            this.selectedPosition = selected;
        }

        /**
         * Maps the index to a calendarId and looks up the fragment under that tag; it returns null
         * when that page has not been created.
         */
        public MonthCalendarFragment getFragmentForPosition(int index) {
            CalendarInfo calendar = ((SharedCalendarBrowser)this.browserRef.get()).onDataReady().getEntryAt(index);
            return (MonthCalendarFragment)this.mFragments.get(calendar.calendarId);
        }

        /**
         * Returns 0 when the activity has no model, for example after onDestroy has cleared it.
         */
        public int getCount() {
            CalendarTemplateModel model = ((SharedCalendarBrowser)this.browserRef.get()).onDataReady();
            return model == null?0:model.getEntries().size();
        }

        /**
         * Because the tag is the server id, a calendar keeps its fragment when its index in the
         * list changes.
         */
        public String getFragmentTag(int index) {
            return ((SharedCalendarBrowser)this.browserRef.get()).onDataReady().getEntryAt(index).calendarId;
        }

        /**
         * Creates a fresh page from the entry's fields, the current scale range and its index.
         */
        public Fragment getItem(int index) {
            CalendarInfo calendar = ((SharedCalendarBrowser)this.browserRef.get()).onDataReady().getEntryAt(index);
            long rowId = calendar.rowId;
            int sortIndex = calendar.sortKey;
            String calendarTitle = calendar.title;
            String skin = calendar.skin;
            return MonthCalendarFragment.newInstance(rowId, calendar.monthKey, calendarTitle, sortIndex, skin, this.scaleStart, this.scaleEnd, calendar.shareStatus, calendar.extra, index, calendar.calendarId, calendar.owner);
        }

        /**
         * Looks up the fragment's server id in the model and returns its current index, so a page
         * follows its calendar when the list reorders. A missing id gives -2, PagerAdapter's
         * POSITION_NONE, so the page of a removed calendar is dropped.
         */
        public int getItemPosition(Object item) {
            MonthCalendarFragment fragment = (MonthCalendarFragment)item;
            int index = ((SharedCalendarBrowser)this.browserRef.get()).onDataReady().indexOfServerId(fragment.getCalendarSid());
            return index == -1?-2:index;
        }
    }
}
