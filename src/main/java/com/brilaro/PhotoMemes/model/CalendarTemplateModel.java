/*
 * Keeps an in-memory, sorted list of calendar rows whose type is below 512, rebuilt from each
 * cursor the loader delivers. consumeCursor passes a non-empty cursor to refreshEntries.
 * refreshEntries reads each row through readEntry, which reuses the CalendarInfo already stored in
 * entriesById for a known row id, so fields such as selected and monthKey survive reloads. Rows
 * that are no longer returned leave the map and ModelRegistry, and the list is then sorted with
 * EntryComparator and renumbered. entries and entriesById share the same objects, and lookups read
 * them without querying, except findEntry when the map is empty.
 */
package com.brilaro.PhotoMemes.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.sync.MyJob;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public class CalendarTemplateModel extends CursorModel {
	
	private final String selection;
	private final String sortOrder;

	/**
	 * Maps the row id, as a decimal string, to its entry. It outlives reloads so readEntry can
	 * tell new rows from known ones.
	 */
	final HashMap<String, CalendarInfo> entriesById;
	final ArrayList<CalendarInfo> entries;
	
	private final Comparator<CalendarInfo> comparator = new EntryComparator(this);

	public CalendarTemplateModel(CursorModelListener setListener,
			Context applicationContext) {
		super(setListener, applicationContext);
		
		selection = "type < 512";
		sortOrder = "type ASC, owner ASC,name ASC";
		
		entriesById = new HashMap<String, CalendarInfo>();
		entries = new ArrayList<CalendarInfo>();
		
		// Only configures the loader; nothing is queried until load or reload runs.
		configureQuery(PhotoCalendarContract.CalendarsTable.contentUri, null, selection, null, sortOrder);
	}
	
	/**
	 * Fills a CalendarInfo from the cursor's current row, reusing the stored entry or creating and
	 * registering a new one. A reused entry loses isNew and isOwner. A new entry is isOwner only
	 * when isFirstLoad is false and the owner is SELF_OWNER, so the first fill flags none.
	 */
	private CalendarInfo readEntry(Cursor cursor, boolean isFirstLoad, final UserStore accountState, int month) {
		
		long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		int adapterType = cursor.getInt(cursor.getColumnIndex("type"));
		int ctime = cursor.getInt(cursor.getColumnIndex("ctime"));
		int mtime = cursor.getInt(cursor.getColumnIndex("mtime"));
		int share = cursor.getInt(cursor.getColumnIndex("share"));
		int edit = cursor.getInt(cursor.getColumnIndex("edit"));
		String editTime = cursor.getString(cursor.getColumnIndex("edit_time"));
		int status = cursor.getInt(cursor.getColumnIndex("status"));
		long skinId = cursor.getLong(cursor.getColumnIndex("skin"));
		String owner = cursor.getString(cursor.getColumnIndex("owner"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String serverId = cursor.getString(cursor.getColumnIndex("sid"));
		long postId = cursor.getLong(cursor.getColumnIndex("post_id"));
		int newShare = cursor.getInt(cursor.getColumnIndex("new_share"));
		
		String skin = ThemeResources.getThemeName(skinId);
		if (skin == null || skin.length() == 0) skin = "default";
		if (owner == null || owner.length() == 0) owner = "SELF_OWNER";
		
		final String rowIdString = String.valueOf(rowId);
		CalendarInfo e = null;
		if (entriesById.containsKey(rowIdString)) {
			e = (CalendarInfo)entriesById.get(rowIdString);
			e.isOwner = false;
			e.isNew = false;
		} else {
			e = new CalendarInfo();
			entriesById.put(rowIdString, e);
			e.isNew = true;
			if (isFirstLoad == false && owner.equalsIgnoreCase("SELF_OWNER")) 
				e.isOwner = true;
			else e.isOwner = false; 
		}
		
		e.rowId = rowId;
		e.title = name;
		e.type = adapterType;
		// Editable when no account or sid is known, or the owner is the account's sid or
		// SELF_OWNER; owner abc with sid xyz gives false.
		e.editable = (owner == null || accountState == null || accountState.getSid() == null || accountState.getSid().equals(owner) || owner.equals("SELF_OWNER")); 
		e.skin = skin; 
		e.owner = owner;
		e.calendarId = serverId;
		e.postId = postId;
		e.createTime = ctime;
		e.modifiedTime = mtime;
		e.share = share;
		e.edit = edit;
		e.editTime = editTime;
		e.status = status;
		e.skinId = skinId;
		// Set only while not positive, so a reused entry keeps the month of its first read.
		if (e.monthKey <= 0) e.monthKey = month;
		// A row with post id -1 and no server id gets hasNewShare 0. Any other row gets 1 when
		// new_share is positive and loses isOwner.
		if (e.postId == -1L && (e.calendarId == null || e.calendarId.length() <= 0)) {
			e.hasNewShare = 0;
		} else {
			if (newShare > 0) e.hasNewShare = 1;
			else e.hasNewShare = 0;
			e.isOwner = false;
		}
		e.newShare = newShare;
		e.hidden = false;
		return e;
	}
	
	/**
	 * The cursor must already be on its first row, as consumeCursor arranges, because the do-while
	 * reads before moving.
	 */
	private void refreshEntries(Cursor cursor) {
		final UserStore providerState = CalendarModel.getInstance().getAccountState();
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// month key in yyyyMM form
		final int year = cal.get(Calendar.YEAR) * 100;
		// Calendar.MONTH counts from 0, so March in year Y gives Y*100 + 3.
		final int month = year + cal.get(Calendar.MONTH) + 1;
		
		CalendarInfo e;
		HashSet<Long> allIdSet = new HashSet<Long>();
		final int startCount = entriesById.size();
		int count = 0;
		// An empty map marks the first fill, so readEntry sets isOwner on no entry.
		boolean initGetAll = startCount == 0;
		boolean syncNeeded = false;
		boolean hasNewShare = false;
		entries.clear();
		final boolean isFirstLaunch = ScreenLayout.isFirstLaunch(appContext); 
		// The flag is cleared at once, so the rename below happens on one refresh only.
		if (isFirstLaunch) {
			ScreenLayout.clearFirstLaunch(appContext);
		}
		do {
			e = readEntry(cursor, initGetAll, providerState, month);
			entries.add(e);
			allIdSet.add(e.rowId);
			e.position = count++;
			if (!e.editable) syncNeeded = true;
			if (e.isNew) hasNewShare |= e.isNew;
		} while (cursor.moveToNext());
		
		//cleanup 
		HashSet<String> removeSet = new HashSet<String>();
		// Iterates a copy of the keys because entries are removed from the map inside the loop.
		removeSet.addAll(entriesById.keySet());
		long rowId;
		for (String s : removeSet) {
			rowId = Long.valueOf(s);
			e = (CalendarInfo) entriesById.get(s);
			if (allIdSet.contains(rowId) == false) {
				entriesById.remove(s);
				ModelRegistry.getInstance().removeModel(rowId);
			} else if (isFirstLaunch && e.type == 0) {
				// On first launch the type 0 calendar takes the localized default name, which is
				// also saved to the photo database.
				e.title = appContext.getString(R.string.default_calendar_name);
				PhotoDatabase.saveAlbumByName(appContext, e.skinId, e.title, e.type, e.rowId);
			}
		}
		// Unpauses the calendar model only when some row is read-only or new, and the account has
		// a sid with either of the two low type bits set; type 2 gives 2 & 3 = 2.
		if ((syncNeeded || hasNewShare) && providerState != null && providerState.getSid() != null && (providerState.getType() & 3) >= 1) {
			CalendarModel.getInstance().setPaused(false);
		}
		
		Collections.sort(this.entries, comparator);
		count = entries.size();
		for (int i = 0; i < count; i++) {
			e = entries.get(i);
			e.position = i;
		}
	}
	
	/**
	 * Sets both share flags and returns the previous newShare, or 0 when no entry is found. The
	 * lookup may query the provider if the map is empty.
	 */
	public int updateEntryFlag(long rowId, int newFlagValue) {
		CalendarInfo entry = findEntry(rowId);
		int oldFlagValue = 0;
		if (entry != null) {
			oldFlagValue = entry.newShare;
			entry.hasNewShare= newFlagValue;
			entry.newShare = newFlagValue;
		}
		return oldFlagValue;
	}
	
	public CalendarInfo getEntryAt(int position) {
		if (position >= 0 && position < entries.size()) {
			return entries.get(position);
		}
		return null; 
	}
	
	public int getPositionById(long id) {		
		CalendarInfo entry = findEntry(id);
		if (entry != null) {
			return entry.position;
		}
		return -1;
	}
	
	/**
	 * Returns the list index of the first entry with this server id, or -1; a null serverId
	 * matches nothing.
	 */
	public int indexOfServerId(String serverId) {
		int count = 0;
		for (CalendarInfo entry : entries) {
			if (entry.calendarId != null && entry.calendarId.equals(serverId)) {
				return count;
			} 
			count++;
		}
		return -1;
	}
	
	/**
	 * When the map is empty and rowId is not -1, this loads that single row, adds it to both
	 * collections and re-sorts, so lookups work before the first full load. It returns null when
	 * there is no cursor or no row.
	 */
	public CalendarInfo findEntry(long rowId) {
		CalendarInfo e = null;
		if (entriesById.size() == 0 && rowId != -1L) {
			Uri singleEntry = ContentUris.withAppendedId(PhotoCalendarContract.CalendarsTable.contentUri, rowId);
			ContentResolver cr = appContext.getContentResolver();
			Cursor cursor = cr.query(singleEntry, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					final UserStore providerState = CalendarModel.getInstance().getAccountState();
					e = null;
					Calendar cal = Calendar.getInstance();
					cal.setTime(new Date());
					final int month = cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH) + 1;
					e = readEntry(cursor, true, providerState, month);
					entries.add(e);
					entriesById.put(String.valueOf(e.rowId), e);
					Collections.sort(this.entries, comparator);
					int count = entries.size();
					for (int i = 0; i < count; i++) {
						e = entries.get(i);
						e.position = i;
					}
				}
				cursor.close();
			} else {
				return null;
			}
		} else {
			e = entriesById.get(String.valueOf(rowId));
		}
		return e;
	}
	
	public ArrayList<CalendarInfo> getEntries() {
		return entries;
	}
	
	/**
	 * Runs on the handler thread: marks the calendar selected or not and tells the listeners.
	 */
	public void refreshAsync(final long calendarId, final boolean selected) {
		// SelectionUpdater reads its arguments in this order: the boxed id, then the flag.
		handler.post(new SelectionUpdater(this, calendarId, selected));
	}

	/**
	 * Reloads the calendars once the server's changes to them are stored.
	 */
	public void processDirty() {
		load(true);
	}

	@Override
	public void onReady(Object chained) {
	}
	
	public void handleOutdated(JSONObject where) {
		// A null object or a missing key counts as outdated, so only an explicit false skips the
		// reset and reload.
		boolean outdated = true;
		if (where != null && where.has("outdated")) {
			outdated = where.optBoolean("outdated", true);
		}
		if (outdated) {
			reset(true);
			reload(false);
		}
	}

	/**
	 * A cursor with no rows empties the model and removes its ids from ModelRegistry, while a null
	 * cursor changes nothing. Returning true makes deliverCursor call finish every time.
	 */
	@Override
	public boolean consumeCursor(Cursor cursor) {
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				refreshEntries(cursor);
			} else {
				for (String s : entriesById.keySet()) {
					ModelRegistry.getInstance().removeModel(Long.parseLong(s));
				}
				entriesById.clear();
				entries.clear();
			}
		}
		return true;
	}
	
	public boolean hasSkin(String skinName) {
		for (CalendarInfo entry : entries) {
			if (entry.skin != null && entry.skin.length() != 0) {
				if (skinName.equals(entry.skin)) return true;
			} else {
				if (skinName.equals("default")) return true;
			}
		}
		return false;
	}
	
	/**
	 * A title clashes with other entries, or with every entry when rowId is -1. A clash blocks
	 * only when that entry is the user's own, by an empty or SELF_OWNER owner or by an owner equal
	 * to the account sid.
	 */
	public boolean isNameAvailable(String name, long rowId) {
		UserStore providerState = CalendarModel.getInstance().getAccountState();
		final int size = entries.size();
		CalendarInfo calendar;
		String sName;
		long id;
		boolean available = true;
		for (int i = 0; i < size; i++) {
			calendar = entries.get(i);
			sName = calendar.title;
			id = calendar.rowId;
			if (sName.equals(name) && (rowId == -1L || rowId != id)) {
				String owner = calendar.owner;
				if (owner == null || owner.length() == 0 || owner.equalsIgnoreCase("SELF_OWNER")) return false;
				if (providerState.getSid() != null && providerState.getSid().equals(owner)) return false;
			}
		}
		return available;
	}

	public boolean reload(boolean reset) {
		super.load(reset);
		return true;
	}

	@Override
	public void clearData() {
	}

	@Override
	public void onError(Object chained) {
	}

	@Override
	public void onUpdate(Object chained) {
	}
	
	public HashSet<String> getSkinNames() {
		HashSet<String> skins = new HashSet<String>();
		for (CalendarInfo entry : entries) {
			if (entry.skin != null && entry.skin.length() != 0) {
				skins.add(entry.skin);
			} else {
				skins.add("default");
			}
		}
		return skins;
	}
	
	/**
	 * Returns the row id of the first type 0 entry in sorted order, or -1.
	 */
	public long getDefaultId() {
		for (CalendarInfo calendar : entries) {
			if (calendar.type == 0) return calendar.rowId;
		}
		return -1;
	}
	
	/**
	 * The skin of the default calendar, the theme the main screen shows.
	 */
	public String getSkin() {
		// With no default calendar, findEntry(-1) never queries and returns null, so the result is
		// default.
		CalendarInfo calendar = findEntry(getDefaultId());
		return calendar != null ? calendar.skin : "default";
	}

	public int count() {
		return entries.size();
	}

	/**
	 * Job posted by refreshAsync; args holds the row id as a Long and the selected flag as a
	 * Boolean.
	 */
	static class SelectionUpdater extends MyJob<Object> {
		final CalendarTemplateModel model;

		SelectionUpdater(final CalendarTemplateModel owner, final Object... objects) {
			super(objects);
			this.model = owner;
		}

		@Override
		public void run() {
			final long longValue = (Long)args[0];
			final boolean booleanValue = (Boolean)args[1];
			final CalendarInfo calendarInfo = model.entriesById.get(String.valueOf(longValue));
			if (calendarInfo != null) {
				calendarInfo.selected = booleanValue;
			}
			model.notifyListeners(booleanValue, args[0]);
		}
	}
}
