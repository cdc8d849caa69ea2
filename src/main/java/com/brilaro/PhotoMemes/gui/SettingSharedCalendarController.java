/*
 * Builds the shared-calendars settings page and keeps it current. buildItems lays out a fixed
 * sequence: spacer, pending count, guide, spacer, blocked count, guide, spacer, then one row per
 * shared calendar and a closing spacer. getViewType, onItemClick, the count updaters and
 * onActivityResult all rely on those positions. The calendar list is loaded off the UI thread by
 * SharedCalendarsLoader, whose result SharedCalendarsApplier puts into sharedCalendars and then
 * rebuilds into the same items list the activity shows before calling onDataReady. While resumed,
 * the panel listens to the sync handler: pending and blocked changes rewrite only their count
 * rows, and calendar updates trigger a full reload.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.engine.SettingItem;
import com.brilaro.PhotoMemes.model.Album;
import com.brilaro.PhotoMemes.model.ApusUser;
import com.brilaro.PhotoMemes.model.CalendarInfo;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.CalendarTemplateModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.ShareModel;
import com.brilaro.PhotoMemes.model.ShareModel.ShareListener;
import com.brilaro.PhotoMemes.model.TransientModel;
import com.brilaro.PhotoMemes.model.UserStore;
import com.brilaro.PhotoMemes.sync.MyJob;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings panel for shared calendars: pending and blocked counts, then one row per calendar
 * shared by another account. It listens to the sync handler while resumed.
 */
public class SettingSharedCalendarController extends BaseSettingsPanel implements ShareListener {

    /**
     * Null until the first load is applied; after that the applier refills this same list object,
     * and onItemClick indexes it by list position.
     */
    ArrayList<Album> sharedCalendars = null;
    /**
     * The callbacks passed to the constructor, kept here so release can clear them and a load
     * finishing afterwards skips onDataReady; the count updaters use the base class's callbacks
     * instead.
     */
    PanelCallbacks listener;

    public SettingSharedCalendarController(BaseActivity activity, PanelCallbacks c) {
        super(activity, c);
        listener = c;
    }

    void buildItems(ArrayList<SettingItem> items) {
        // The sync handler supplies both counts and the calendar owners' avatars for this build.
        ShareModel sync = ModelRegistry.getInstance().getSyncHandler();
        SettingItem item = new SettingItem();
        // Spacer rows carry no value and are not clickable; getViewType gives them type 3.
        item.spacer = true;
        item.value = null;
        item.clickable = false;
        items.add(item);

        item = new SettingItem();
        item.options = null;
        item.single = true;
        item.switchable = false;
        // The count is shown as the row's value text and refreshed in place by updatePendingCount.
        item.value = String.valueOf(sync.getIncomingModel().count());
        item.title = appContext.getString(R.string.pending_calendars);
        item.clickable = true;
        items.add(item);
        item = new SettingItem();
        item.spacer = true;
        item.clickable = false;
        item.value = appContext.getString(R.string.guide_pending_calendars);
        items.add(item);

        item = new SettingItem();
        item.spacer = true;
        item.value = null;
        item.clickable = false;
        items.add(item);

        item = new SettingItem();
        item.options = null;
        item.single = true;
        item.switchable = false;
        item.value = String.valueOf(sync.getBlockedModel().count());
        item.title = appContext.getString(R.string.blocked_calendars);
        item.clickable = true;
        items.add(item);
        item = new SettingItem();
        item.spacer = true;
        item.clickable = false;
        item.value = appContext.getString(R.string.guide_blocked_calendars);
        items.add(item);

        item = new SettingItem();
        item.spacer = true;
        item.value = null;
        item.clickable = false;
        items.add(item);

        // Calendar rows start here, at index 7, after the seven fixed rows.
        int startIndex = items.size();
        if (sharedCalendars != null && sharedCalendars.size() > 0) {
            for (Album cal : sharedCalendars) {

                item = new SettingItem();
                // The row key is the calendar's sid, while clicks and results find calendars by
                // list position and rowId.
                item.key = cal.sid;
                item.title = cal.name;
                item.value = null;
                item.single = false;
                item.groupStart = false;
                item.groupEnd = false;
                item.clickable = true;
                // An owner unknown to the sync handler, or one without an avatar, gets the default
                // account icon.
                ApusUser user = sync.getUser(cal.owner);
                if (user != null && user.avatarUrl != null) {
                    item.iconUrl = user.avatarUrl;
                }
                else {
                    item.iconUrl = "resource:account_default";
                }
                items.add(item);
            }
            // One calendar is drawn as a single row. Several calendars are drawn as a group,
            // marked at the first and last rows.
            SettingItem first = items.get(startIndex);
            SettingItem last = items.get(items.size() - 1);
            if (first == last) {
                first.single = true;
            }
            else {
                first.groupStart = true;
                last.groupEnd = true;
            }
        }

        // The trailing spacer is always last, so getViewType and onItemClick treat positions 7
        // to size-2 as calendar rows.
        item = new SettingItem();
        item.spacer = true;
        items.add(item);
    }


    final ArrayList<Album> getSharedCalendars() {
        UserStore us = CalendarModel.getInstance().getAccountState();
        // Uses the same signed-in test as the password lock. It returns null when there is no
        // account, and buildItems then adds no calendar rows.
        if (us != null && us.getSid() != null && (us.getType() & 3) >= 1) {
            // The lookup reads the database directly; it runs on the loader's worker thread, never
            // on the UI thread.
            return PhotoDatabase.listOtherAlbums(appContext, us.getSid());
        }
        return null;
    }

    private void loadCalendars() {
        // Each call queues a separate loader on the shared session, and nothing cancels one that
        // is already queued.
        CalendarModel.getSharedSession().execute(new SharedCalendarsLoader(this));
    }

    @Override
    public void updateItems(ArrayList<SettingItem> items) {
        // The given list is filled and then kept, so this panel and the activity's adapter share
        // one list object that the applier later clears and refills.
        buildItems(items);
        this.items = items;
    }

    @Override
    public int getViewType(int position) {
        // The fixed positions match buildItems: 1 and 4 are the count rows, 2 and 5 are the
        // guides, 0, 3 and 6 are spacers.
        switch (position) {
        case 1:
        case 4:
            return 9;
        case 0:
        case 3:
        case 6:
            return 3;
        case 2:
        case 5:
            return 5;
        default:
            // Example: with 2 calendars, size is 10, so positions 7 and 8 are calendar rows and 9
            // is the closing spacer.
            if (position > 6 && position < items.size() - 1) {
                return 6;
            }
            // With no calendars, the size is 8, so position 7 is the closing spacer and falls
            // through to type 3.
            return 3; //[spacer][pending][guide][spacer][blocked][guide][spacer][item][spacer]
        }
    }

    private void updatePendingCount() {
        // Only the value text of the existing row changes; the list is not rebuilt, so the
        // calendar rows and positions stay put.
        if (items != null && items.size() > 0) {
            int count = ModelRegistry.getInstance().getSyncHandler().getIncomingModel().count();
            // Index 1 is the pending row. The size check only means that buildItems has run and
            // added its fixed rows.
            SettingItem item = items.get(1);
            item.value = String.valueOf(count);
            if (callbacks != null) {
                // callbacks is the base class's field, not listener, so this still reaches the
                // activity after release has cleared listener.
                callbacks.onDataReady();
            }
        }
    }

    private void updateBlockedCount() {
        if (items != null && items.size() > 0) {
            int count = ModelRegistry.getInstance().getSyncHandler().getBlockedModel().count();
            // Index 4 is the blocked row.
            SettingItem item = items.get(4);
            item.value = String.valueOf(count);
            if (callbacks != null) {
                callbacks.onDataReady();
            }
        }
    }

    @Override
    public void onItemClick(SettingItem item, int position) {
        if (position == 1) {
            //pending shares
            Intent intent = new Intent();
            intent.setAction("com.brilaro.PhotoMemes.action.SHOW_SHARED_CALENDARS");
            intent.putExtra("title", item.title);
            // type 0 asks the shared-calendar screen for the pending list, and type 1 asks it for
            // the blocked list. Both use request code 31.
            intent.putExtra("type", 0);
            // Both count rows open the same screen with request code 31; this panel's
            // onActivityResult handles only 19, so their result changes nothing here.
            activityRef.get().startActivityForResult(intent, 31);
        }
        else if (position == 4) {
            //blocked
            Intent intent = new Intent();
            intent.setAction("com.brilaro.PhotoMemes.action.SHOW_SHARED_CALENDARS");
            intent.putExtra("title", item.title);
            intent.putExtra("type", 1);
            activityRef.get().startActivityForResult(intent, 31);
        }
        else if (position > 6 && position < items.size() - 1) {
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Month is encoded as year*100 plus the month number from 1 to 12. For example, March
            // 2024 becomes 202403.
            int currentMonth = (calendar.get(Calendar.YEAR) * 100) + (calendar.get(Calendar.MONTH) + 1);
            // Subtracting the seven fixed rows turns the list position into an index in calendars.
            Album album = sharedCalendars.get(position - 6 - 1);
            CalendarTemplateModel store = ModelRegistry.getInstance().getCalendarStore(null);
            // The calendar store is searched by the album's rowId; the same id is used for the
            // screen that opens.
            CalendarInfo info = store.findEntry(album.rowId);
            // Calendars that are being deleted, are unavailable or have no stored model do not
            // open.
            if (info == null || info.deleting || info.unavailable) {
                return;
            }
            PhotoCalendarApplication app = (PhotoCalendarApplication) activityRef.get().getApplication();
            // The application's current calendar is set before the calendar screen starts, so it
            // is already in place when that screen opens.
            app.setCurrentCalendar(album.rowId, -1, true);
            Intent intent = new Intent();
            intent.setAction("com.brilaro.PhotoMemes.action.SHOW_CALENDAR");
            intent.putExtra("current_calendar", album.rowId);
            intent.putExtra("current_calendar_type", album.type);
            intent.putExtra("current_month", currentMonth);
            intent.putExtra("current_calendar_name", album.name);
            intent.putExtra("calendar_skin", album.skinName);
            // Request code 19 brings the calendar screen's result back to onActivityResult below.
            activityRef.get().startActivityForResult(intent, 19);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 19) {
            if (data == null) {
                return;
            }
            // An id of -1, or an extra that is missing, means no calendar was reported, and
            // nothing changes.
            long id = data.getLongExtra("id", -1);
            if (id != -1) {
                CalendarTemplateModel store = ModelRegistry.getInstance().getCalendarStore(null);
                CalendarInfo ci = store.findEntry(id);
                // If the calendar has no model any more, it is gone, so the list is reloaded.
                if (ci == null) {
                    loadCalendars();
                }
                else if (ci.deleting) {
                    // A calendar marked as deleting keeps its row, and its value text is switched
                    // to the delete-progress message in the row's view.
                    int position = -1;
                    if (sharedCalendars != null && sharedCalendars.size() > 0) {
                        // A linear search by rowId; the loop index is the calendar's index in
                        // sharedCalendars, not its list position.
                        int pos = 0;
                        for (Album a : sharedCalendars) {
                            if (a.rowId == id) {
                                position = pos;
                                break;
                            }
                            pos++;
                        }
                    }
                    if (position >= 0 && position < sharedCalendars.size()) {
                        // calendar rows start after the 7 fixed rows
                        View v = callbacks.getItemView(position + 6 + 1);
                        if (v != null) {
                            TextView tv = (TextView)v.findViewById(R.id.setting_item_value);
                            if (tv != null) {
                                // Only the on-screen view changes; item.value is not touched, so a
                                // later rebuild or rebinding of that row shows its normal value
                                // again.
                                tv.setText(R.string.progress_delete);
                                tv.setTextColor(activityRef.get().getResources().getColor(R.color.setting_alert_text));
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * onUsersChanged, onRefreshRequested, onCalendarStateChanged and the share-data events below
     * are part of ShareListener but are not used by this page, so they are left empty.
     */
    @Override
    public void onUsersChanged(ArrayList<ApusUser> users) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener added here is removed in release. The calendar model is refreshed and the
        // list is reloaded each time the panel is resumed.
        ModelRegistry.getInstance().getSyncHandler().addListener(this);
        ModelRegistry.getInstance().getSyncHandler().refreshCalendarModel(true);
        loadCalendars();
    }

    @Override
    public void onRefreshRequested() {
    }

    @Override
    public void onCalendarsUpdated(String userId) {
        // Any calendar update reloads the whole list, whatever the userId.
        loadCalendars();
    }

    @Override
    public void onCalendarStateChanged(String key) {
    }

    @Override
    public void onIncomingUpdated(String sid) {
        // The sid is ignored; the count is read again from the incoming model.
        updatePendingCount();
    }

    @Override
    public void onBlockedUpdated(String sid) {
        updateBlockedCount();
    }

    @Override
    public void release() {
        super.release();
        // With listener null, a load that was already queued still updates sharedCalendars and
        // items, but it no longer calls onDataReady.
        listener = null;
        ModelRegistry.getInstance().getSyncHandler().removeListener(this);
    }

	@Override
	public void onLoadingChanged(boolean started) {
	}

	@Override
	public void onFriendsLoaded(HashMap<String, JSONObject> map) {
	}

	@Override
	public void onCalendarsReceived(JSONArray array) {
	}

	@Override
	public void onShareDataLoaded(JSONObject obj, String path) {		
	}

	@Override
	public void onFlagChanged(boolean silent, String t) {	
	}
	
    @Override
    public boolean onExtraResult(Bundle args, int requestId) {
        // False tells the activity that this panel does not handle extra results; the activity
        // still refreshes the list afterwards.
        return false;
    }

	@Override
	public void onCalendarsRemoved(JSONArray array, boolean loadMore) {		
	}

	@Override
	public void onCalendarsStored(JSONArray array, boolean loadMore) {		
	}

    /**
     * A static class that holds its panel explicitly; it runs on the shared session queued by
     * loadCalendars.
     */
    static class SharedCalendarsLoader extends MyJob<Void>{
        final SettingSharedCalendarController controller;

        SharedCalendarsLoader(SettingSharedCalendarController controller, Void ... params) {
            super(params);
            this.controller = controller;
        }

        @Override
        public void run() {
            // The load runs on the worker thread; only a non-null result is posted to the activity's
            // handler so the UI update happens on its thread.
            ArrayList calendars = this.controller.getSharedCalendars();
            if(calendars != null) {
                // Posting to the activity's handler moves the list and item changes onto the UI
                // thread, where the adapter reads them.
                this.controller.activityRef.get().getHandler().post(new SharedCalendarsApplier(this, calendars));
            }

        }
    }

    static class SharedCalendarsApplier extends MyJob<Object>{
        /**
         * The applier reaches the panel through the loader that created it.
         */
        final SharedCalendarsLoader owner;

        SharedCalendarsApplier(SharedCalendarsLoader job, Object ... params) {
            super(params);
            this.owner = job;
        }

        @Override
        public void run() {
            // The first argument is the list posted from the background load; reusing the existing
            // list keeps references held elsewhere valid.
            ArrayList calendars = (ArrayList)this.args[0];
            if(this.owner.controller.sharedCalendars == null) {
                // The first load adopts the posted list itself; later loads copy into the existing
                // list.
                this.owner.controller.sharedCalendars = calendars;
            } else {
                this.owner.controller.sharedCalendars.clear();
                this.owner.controller.sharedCalendars.addAll(calendars);
            }

            // Clearing and refilling the same list object keeps the activity's items reference
            // valid, so onDataReady and the adapter see the new rows.
            this.owner.controller.items.clear();
            this.owner.controller.buildItems(this.owner.controller.items);
            if(this.owner.controller.listener != null) {
                this.owner.controller.listener.onDataReady();
            }

        }
    }
}
