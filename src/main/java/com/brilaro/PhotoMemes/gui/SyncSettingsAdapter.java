/*
 * Builds and drives the sync settings list. Rows are, in order: a header with sync status and a
 * mode selector, the guide row at position 1, the shared calendars, a divider, the unshared
 * calendars, and two trailing placeholders. updateItems lays out these rows and records where each
 * calendar lands. bindView fills the rows from CalendarModel counts. handleMessage rebinds one
 * row, the header or the whole list as service results arrive. The three listener objects send
 * start, stop and mode-change events back here. The start and stop buttons live in the root view
 * given to onViewAttached.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.SettingItem;
import com.brilaro.PhotoMemes.gui.widget.SegmentedGroup;
import com.brilaro.PhotoMemes.model.CalendarInfo;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.CursorModel.CursorModelListener;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.UserStore;
import com.brilaro.PhotoMemes.service.ServiceResult;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Sync panel on top of BaseSettingsPanel, which supplies items, appContext, callbacks and
 * activityRef. Row positions are only valid after updateItems has run.
 */
public class SyncSettingsAdapter extends BaseSettingsPanel
{
    private View rootView;
    private TextView syncMessageView;
    private TextView syncStatusView;
    private ProgressBar syncProgressBar;
    private SegmentedGroup syncOptionsGroup;
    /**
     * Count of shared calendars from the last updateItems; getViewType finds the divider row at
     * sharedCount + 2.
     */
    private int sharedCount;
    /**
     * Count of unshared calendars from the last updateItems.
     */
    private int unsharedCount;
    /**
     * Maps a calendar id, the row id as a decimal string, to its list position. handleMessage uses
     * it to rebind a single row without refreshing the list.
     */
    private final HashMap<String, Integer> positionByCalendarId;
    /**
     * Created once in the constructor and reattached on every header bind and button update.
     */
    private final View.OnClickListener startClickListener;
    private final View.OnClickListener stopClickListener;
    private final RadioGroup.OnCheckedChangeListener syncModeListener;

    public SyncSettingsAdapter(BaseActivity activity, BaseSettingsPanel.PanelCallbacks callbacks)
    {
        super(activity, callbacks);
        this.sharedCount = 0;
        this.unsharedCount = 0;
        this.rootView = null;
        this.positionByCalendarId = new HashMap<>();
        this.startClickListener = new StartSyncListener(this);
        this.stopClickListener = new StopSyncListener(this);
        this.syncModeListener = new SyncModeListener(this);
    }

    /**
     * Maps a sync mode to guide text: 2 gives guide_auto_sync_on, 1 gives guide_auto_sync_wifi,
     * and 0 or any other value gives guide_auto_sync_off. The text is stored on the item at
     * itemPosition and shown in the section_guide view of view, so view must be that row.
     */
    final void updateSyncOption(View view, int i, int itemPosition)
    {
        int resId = R.string.guide_auto_sync_wifi;
        if (i == 2) {
            resId = R.string.guide_auto_sync_on;
        } else if (i != 1) {
            resId = R.string.guide_auto_sync_off;
        }
        SettingItem settingItem = this.items.get(itemPosition);
        settingItem.text = this.appContext.getString(resId);
        TextView textView = (TextView)view.findViewById(R.id.section_guide);
        textView.setText(settingItem.text);
    }

    /**
     * Fills the header row. message, statusMessage and isLoading are shown only for an active
     * account. Otherwise the mode is forced to off, the group is disabled and no_account is shown.
     * syncOptionsGroup is the instance cached by createItemView, so that method must have run for
     * position 0 first.
     */
    private void bindSyncHeader(View view, String message, String statusMessage, boolean isLoading){
        UserStore accountState = CalendarModel.getInstance().getAccountState();
        // Type bits example: type 2 gives 2 & 3 = 2, so the account is active; type 4 gives 0, so
        // it is treated as having no account.
        boolean isAccountActive = accountState != null && accountState.getSid() != null && (accountState.getType() & 3) >= 1;
        // The views are looked up again here because the row passed in may be a recycled view
        // other than the one createItemView last saw.
        this.syncMessageView = (TextView)view.findViewById(R.id.setting_sync_msg);
        this.syncStatusView = (TextView)view.findViewById(R.id.setting_sync_status);
        this.syncProgressBar = (ProgressBar)view.findViewById(R.id.setting_sync_loading);
        if (isAccountActive) {
            // Mode 2 checks switch_on, 1 checks switch_wifi and anything else checks switch_off,
            // the reverse of SyncModeListener's mapping.
            int mode = CalendarModel.getInstance().getSyncCount();
            if (mode == 2) {
                this.syncOptionsGroup.check(R.id.switch_on);
            } else if (mode == 1) {
                this.syncOptionsGroup.check(R.id.switch_wifi);
            } else {
                this.syncOptionsGroup.check(R.id.switch_off);
            }
            this.syncOptionsGroup.setEnabled(true);
            this.syncMessageView.setText(message);
            this.syncStatusView.setText(statusMessage);
            if (isLoading) {
                this.syncProgressBar.setVisibility(View.VISIBLE);
            } else {
                this.syncProgressBar.setVisibility(View.INVISIBLE);
            }
            return;
        }
        this.syncOptionsGroup.check(R.id.switch_off);
        this.syncProgressBar.setVisibility(View.INVISIBLE);
        this.syncMessageView.setText(null);
        this.syncStatusView.setText(this.appContext.getString(R.string.no_account));
        this.syncOptionsGroup.setEnabled(false);
    }

    /**
     * Swaps the start and stop buttons. It does nothing before onViewAttached sets the root view or
     * after release clears it.
     */
    private void updateSyncButtons(boolean isSyncing)
    {
        if (this.rootView != null) {
            Button startButton = (Button)this.rootView.findViewById(R.id.start_btn);
            Button stopButton = (Button)this.rootView.findViewById(R.id.stop_btn);
            if (isSyncing) {
                startButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
                stopButton.setEnabled(true);
            } else {
                stopButton.setVisibility(View.GONE);
                startButton.setVisibility(View.VISIBLE);
                startButton.setEnabled(true);
            }
            startButton.setOnClickListener(startClickListener);
            stopButton.setOnClickListener(stopClickListener);
        }
    }

    /**
     * Runs the checks a user-started sync needs. Without an active account it shows
     * error_no_account. With one, a missing connection only shows no_internet_connection and does
     * not stop the flow. A low battery then shows battery_low_sync instead of starting the sync.
     */
    final void startSync()
    {
        UserStore accountState = CalendarModel.getInstance().getAccountState();
        if (accountState != null && accountState.getSid() != null && (accountState.getType() & 3) >= 1) {
            PhotoCalendarApplication app = (PhotoCalendarApplication)this.activityRef.get().getApplication();
            if (!MemeUtils.hasAnyConnection(app)) {
                app.showMessage(R.string.no_internet_connection, true, 0);
            }
            if (!this.isBatteryOk()) {
                this.activityRef.get().showMessageDialog(0, null, R.string.battery_low_sync);
            } else {
                this.requestSync();
            }
        } else {
            this.activityRef.get().showWarningDialog((String)null, R.string.error_no_account);
        }
    }

    /**
     * Asks the application to start a sync. handleBack calls this directly, so that path skips
     * startSync's account and battery checks.
     */
    private void requestSync()
    {
        PhotoCalendarApplication app = (PhotoCalendarApplication)this.activityRef.get().getApplication();
        if (app.startSync(true)) {
        }
    }

    /**
     * Asks the application to stop the sync; unlike startSync, there is no account check.
     */
    final void stopSync()
    {
        PhotoCalendarApplication app = (PhotoCalendarApplication)this.activityRef.get().getApplication();
        if (app.stopSync(true)) {
        }
    }

    /**
     * Returns true when the battery is charging or full, or at least 20% charged. For example,
     * level 15 of scale 100 gives 0.15, which fails unless the device is charging; level 20 gives
     * 0.2 and passes.
     */
    private boolean isBatteryOk()
    {
        // Registering a null receiver for the sticky battery broadcast returns its last Intent
        // without subscribing, so nothing needs unregistering.
        Intent intent = this.appContext.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        int status = intent.getIntExtra("status", -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        int plugged = intent.getIntExtra("plugged", -1);
        boolean isAcCharge = plugged == BatteryManager.BATTERY_PLUGGED_AC;
        int level = intent.getIntExtra("level", -1);
        float batteryPct = (float)level / (float)intent.getIntExtra("scale", -1);
        return isCharging || !(batteryPct < 0.2);
    }

    @Override
    public int getViewType(int position)
    {
        // Row types are 8 for the header at 0, and 5 for position 1 and the last two rows. The
        // divider at sharedCount + 2 is type 3 and calendar rows are type 0. For example, with 2
        // shared and 3 unshared calendars the size is 10: row 0 is type 8, rows 1, 8 and 9 are
        // type 5, row 4 is type 3, and rows 2, 3 and 5 to 7 are type 0.
        if (position != 1 && position != (this.items.size() - 1) && position != (this.items.size() - 2)) {
            if (position == (this.sharedCount + 2)) {
                return 3;
            } else {
                return position == 0 ? 8 : 0;
            }
        } else {
            return 5;
        }
    }

    @Override
    public View createItemView(int position, View convertView, ViewGroup parent, SettingItem item)
    {
        // Only the header row is built here; every other position returns null.
        if (position == 0) {
            LayoutInflater inflater = LayoutInflater.from(this.appContext);
            int itemType = this.getViewType(position);

            
            // A recycled view is reused only when its tag holds the header type 8; otherwise a new
            // header is inflated and tagged.
            if (convertView == null || (Integer)convertView.getTag() != itemType) {
                convertView = inflater.inflate (R.layout.setting_item_sync_header, parent, false);
                convertView.setTag(itemType);
            }
            
            ThemeResources.applyBackground(convertView.findViewById(R.id.setting_item_background), R.drawable.single, false);
            this.syncMessageView = (TextView)convertView.findViewById(R.id.setting_sync_msg);
            this.syncStatusView = (TextView)convertView.findViewById(R.id.setting_sync_status);
            this.syncProgressBar = (ProgressBar)convertView.findViewById(R.id.setting_sync_loading);
            this.syncOptionsGroup = (SegmentedGroup)convertView.findViewById(R.id.setting_sync_options);
            // The header's child views are cached for bindSyncHeader, and the mode listener is
            // attached again on each call.
            this.syncOptionsGroup.setOnCheckedChangeListener(this.syncModeListener);
            return convertView;
        } else {
            return null;
        }
    }

    @Override
    protected void bindView(View view, int position)
    {
        // Position 1 shows the guide text for the current sync mode.
        if (position == 1) {
            int mode = CalendarModel.getInstance().getSyncCount();
            this.updateSyncOption(view, mode, position);
        } else if (position == 0) {
            // The overall countCalendarItems value is used as the last sync time in the offset
            // seconds described below; 0 or less shows never_backup.
            int error = CalendarModel.getInstance().countCalendarItems((String)null);
            int pending = CalendarModel.getInstance().getPendingCount((String)null);
            // Pending values 3 and 4 are treated as syncing, the same test that picks the start or
            // stop button elsewhere.
            boolean isSyncing = pending == 3 || pending == 4;

            String message = null;
            String status = null;
            if (isSyncing) {
                message = this.appContext.getString(R.string.sync_in_progress);
            } else if (error <= 0) {
                status = this.appContext.getString(R.string.never_backup);
            } else {
                Calendar calendar = GregorianCalendar.getInstance();
                // stored times are seconds counted from the offset 1252479600
                calendar.setTimeInMillis((long)(error + 1252479600) * 1000L);
                DateFormat formatter = SimpleDateFormat.getDateTimeInstance(2, 2);

                String time = formatter.format(calendar.getTime());
                // For example, a value of 60 becomes (60 + 1252479600) * 1000 ms, one minute past
                // the offset, in MEDIUM date and time. A pending value of 2 labels it
                // last_sync_at; any other value labels it last_sync_failed_at.
                if (pending == 2) {
                    status = this.appContext.getString(R.string.last_sync_at, time);
                } else {
                    status = this.appContext.getString(R.string.last_sync_failed_at, time);
                }
            }

            this.bindSyncHeader(view, message, status, isSyncing);
        } else if (position >= 2) {
            SettingItem item = this.items.get(position);
            if (!item.isPlaceholder) {
                String status = null;
                boolean isAlert = false;
                // pending and syncState come from the same per-calendar getPendingCount call, and
                // error holds that calendar's last sync time in offset seconds.
                int pending = CalendarModel.getInstance().getPendingCount(item.calendarId);
                int error = CalendarModel.getInstance().countCalendarItems(item.calendarId);
                int syncState = CalendarModel.getInstance().getPendingCount(item.calendarId);

                // Status mapping: 4 or -1 gives waiting_sync, 3 gives in_progress and 5 gives
                // stopping_sync, all shown as alerts. Values 1 and 2 show the last sync date only.
                // Any other value shows not_synced. Under 0, waiting_sync appears only if the
                // first read was 3 or 4.
                if (pending == 4) {
                    status = this.appContext.getString(R.string.waiting_sync);
                    isAlert = true;
                } else if (syncState == 0) {
                    if (pending == 3 || pending == 4) {
                        status = this.appContext.getString(R.string.waiting_sync);
                        isAlert = true;
                    } else {
                        status = this.appContext.getString(R.string.not_synced);
                    }
                } else if (syncState == 2 || syncState == 1) {
                    Calendar calendar = GregorianCalendar.getInstance();
                    calendar.setTimeInMillis((long)(error + 1252479600) * 1000L);
                    DateFormat formatter = SimpleDateFormat.getDateInstance(2);
                    status = formatter.format(calendar.getTime());
                } else if (syncState == 3) {
                    status = this.appContext.getString(R.string.in_progress);
                    isAlert = true;
                } else if (syncState == 4 || syncState == -1) {
                    status = this.appContext.getString(R.string.waiting_sync);
                    isAlert = true;
                } else if (syncState == 5) {
                    status = this.appContext.getString(R.string.stopping_sync);
                    isAlert = true;
                } else {
                    status = this.appContext.getString(R.string.not_synced);
                }

                TextView valueView = (TextView)view.findViewById(R.id.setting_item_value);
                valueView.setText(status);
                // Both branches set a color, so a recycled row never keeps the alert color from a
                // previous calendar.
                if (isAlert) {
                    valueView.setTextColor(this.appContext.getResources().getColor(R.color.setting_alert_text));
                } else {
                    valueView.setTextColor(this.appContext.getResources().getColor(R.color.setting_text));
                }
            }
        }
    }

    @Override
    public void onItemClick(SettingItem item, int position)
    {
        // Calendar rows open the sync detail screen with request code 25. calendarId was built
        // with String.valueOf(rowId), so Long.valueOf reads back the same number.
        if (position >= 2 && !item.isPlaceholder) {
            String calendarTitle = item.title;
            String calendarId = item.calendarId;
            Intent intent = new Intent();
            intent.setAction("com.brilaro.PhotoMemes.action.SYNC_DETAIL");
            intent.putExtra("calendar", Long.valueOf(calendarId).longValue());
            intent.putExtra("title", calendarTitle);
            this.activityRef.get().startActivityForResult(intent, 25);
        }
    }

    @Override
    public void updateItems(ArrayList<SettingItem> items)
    {
        // Rebuilds the rows in the order getViewType expects. The list passed in must be empty,
        // because positions 0 and 1 and the indices stored in positionByCalendarId count from its
        // start. Old ids are cleared first so a removed calendar no longer maps to a row.
        this.positionByCalendarId.clear();
        int position = 0;
        int shared = 0;
        CalendarModel.getInstance().getAccountState().getSid();
        SettingItem settingItem = new SettingItem();
        settingItem.isFirst = true;
        settingItem.isCalendar = false;
        items.add(settingItem);
        // Position 1 is the placeholder that bindView and updateSyncOption use as the guide row.
        settingItem = new SettingItem();
        settingItem.isPlaceholder = true;
        settingItem.text = null;
        items.add(settingItem);
        ArrayList<CalendarInfo> models = ModelRegistry.getInstance().getCalendarStore((CursorModelListener) null).getEntries();
        // The first pass only counts. Shared calendars go to shared and the rest to position,
        // which ends as the unshared count.
        for (CalendarInfo model : models) {
            if (model.isShared) {
                ++shared;
            } else {
                ++position;
            }
        }
        int index = 0;
        int count = models.size();
        for (int i = 0; i < count; i++) {
            CalendarInfo info = models.get(i);
            if (info.isShared) {
                settingItem = new SettingItem();
                settingItem.isCalendar = true;
                settingItem.title = info.title;
                settingItem.calendarId = String.valueOf(info.rowId);
                // A group of one gets isFirst; otherwise the first row gets isGroupStart and the
                // last isGroupEnd. For a group of three, indices 0, 1 and 2 get start, nothing and
                // end.
                if (shared == 1) {
                    settingItem.isFirst = true;
                } else if (index == 0) {
                    settingItem.isGroupStart = true;
                } else if (index == (shared - 1)) {
                    settingItem.isGroupEnd = true;
                }

                // items.size() before the add is the index this row is about to take.
                this.positionByCalendarId.put(settingItem.calendarId, items.size());
                items.add(settingItem);
                ++index;
            }
        }

        // The divider lands at 2 + shared, the position getViewType gives type 3.
        settingItem = new SettingItem();
        settingItem.isPlaceholder = true;
        settingItem.text = null;
        items.add(settingItem);
        index = 0;
        for (int i = 0; i < count; ++i) {
            CalendarInfo info = models.get(i);
            if (!info.isShared) {
                settingItem = new SettingItem();
                settingItem.isCalendar = true;
                settingItem.title = info.title;
                settingItem.calendarId = String.valueOf(info.rowId);
                if (position == 1) {
                    settingItem.isFirst = true;
                } else if (index == 0) {
                    settingItem.isGroupStart = true;
                } else if (index == (position - 1)) {
                    settingItem.isGroupEnd = true;
                }

                this.positionByCalendarId.put(settingItem.calendarId, items.size());
                items.add(settingItem);
                ++index;
            }
        }

        // Two trailing placeholders fill size - 2 and size - 1, which getViewType gives type 5.
        settingItem = new SettingItem();
        settingItem.isPlaceholder = true;
        settingItem.text = null;
        items.add(settingItem);
        settingItem = new SettingItem();
        settingItem.isPlaceholder = true;
        settingItem.text = null;
        items.add(settingItem);
        this.unsharedCount = position;
        this.sharedCount = shared;
        // The caller's list itself becomes items, so both refer to the same rows.
        this.items = items;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        int position;
        String calendarId;
        View view;
        // Every listed code returns true and any other returns false. A null calendar id updates
        // the header, the buttons or the whole list. A known id rebinds only that row, and an
        // unknown id is ignored.
        switch (msg.what) {
            // For the overall case, the header is rebound and the stop button is shown.
            case 200022: {
                if (msg.obj != null) {
                    ServiceResult result = (ServiceResult)msg.obj;
                    calendarId = result.actionBundle.getString("calendar");

                    if (calendarId == null) {
                        view = this.callbacks.getItemView(0);
                        if (view != null) {
                            this.bindView(view, 0);
                        }
                        this.updateSyncButtons(true);
                    } else if (this.positionByCalendarId.containsKey(calendarId)) {
                        position = this.positionByCalendarId.get(calendarId);
                        view = this.callbacks.getItemView(position);
                        if (view != null) {
                            this.bindView(view, position);
                        }
                    }
                }
                return true;
            }

            // Like the case above, but the start button is shown and, for a null calendar, the
            // whole list is refreshed after the header rebind.
            case 200023:
            case 200030:
                if (msg.obj != null) {
                    ServiceResult result = (ServiceResult)msg.obj;
                    calendarId = result.actionBundle.getString("calendar");
                    int reason = result.actionBundle.getInt("reason");
                    String str = result.actionBundle.getString("msg");
                    if (calendarId == null) {
                        view = this.callbacks.getItemView(0);
                        if (view != null) {
                            this.bindView(view, 0);
                        }
                        this.updateSyncButtons(false);
                    } else if (this.positionByCalendarId.containsKey(calendarId)) {
                        position = this.positionByCalendarId.get(calendarId);
                        view = this.callbacks.getItemView(position);
                        if (view != null) {
                            this.bindView(view, position);
                        }
                    }
                    
                    if (calendarId == null) {
                        this.callbacks.refreshList();
                    }
                }
                return true;

            // Only a null calendar id has an effect: it refreshes the whole list.
            case 200024: {
                if (msg.obj != null) {
                    ServiceResult result = (ServiceResult)msg.obj;
                    calendarId = result.actionBundle.getString("calendar");
                    if (calendarId == null) {
                        this.callbacks.refreshList();
                    }
                }
                return true;
            }

            // Consumed without changing the panel.
            case 200025:
            case 200027:
            case 200028: {
                return true;
            }
            
            // Rebinds only the matching calendar row; a null id does nothing.
            case 200026: {
                if (msg.obj != null) {
                    ServiceResult result = (ServiceResult)msg.obj;
                    calendarId = result.actionBundle.getString("calendar");
                    if (calendarId != null && this.positionByCalendarId.containsKey(calendarId)) {
                        position = this.positionByCalendarId.get(calendarId);
                        view = this.callbacks.getItemView(position);
                        if (view != null) {
                            this.bindView(view, position);
                        }
                    }
                }
                return true;
            }
            
            // The message body is only checked for null. The buttons follow the current overall
            // pending count, showing stop for 3 or 4.
            case 200029: {
                if (msg.obj != null) {
                    ServiceResult result = (ServiceResult)msg.obj;
                    int progress = CalendarModel.getInstance().getPendingCount((String)null);
                    this.updateSyncButtons(progress == 3 || progress == 4);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onViewAttached(View rootView)
    {
        // Setting the root enables updateSyncButtons until release clears it.
        this.rootView = rootView;
        Button startButton = (Button)rootView.findViewById(R.id.start_btn);
        Button stopButton = (Button)rootView.findViewById(R.id.stop_btn);
        ((PhotoCalendarApplication)this.activityRef.get().getApplication()).refreshSyncState();
        int state = CalendarModel.getInstance().getPendingCount((String)null);
        boolean isRunning = state == 3 || state == 4;
        this.updateSyncButtons(isRunning);
    }

    @Override
    public void release()
    {
        super.release();
        this.rootView = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean hasFooter()
    {
        return true;
    }

    @Override
    public boolean handleBack()
    {
        // Back starts a sync through requestSync, bypassing startSync's checks, and reports the
        // back press as handled.
        this.requestSync();
        return true;
    }
}
