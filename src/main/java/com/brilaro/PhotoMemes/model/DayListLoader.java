/*
 * Loads one month's photo entries for a calendar from the photos content provider and keeps them
 * as DayInfo objects, both in query order and by id. The constructor builds the selection once.
 * When an account with a sid is signed in, it widens the owner filter to the sync handler's friend
 * sids, then passes the query to configureQuery sorted by day and time. When the base model
 * delivers a cursor, consumeCursor rebuilds both collections through loadDays. The list from
 * getDays and lookups through getDay therefore reflect the last completed load.
 */
package com.brilaro.PhotoMemes.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;

import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;

import java.util.ArrayList;

public class DayListLoader extends CursorModel {
	
	private final long calendarId;
	/**
	 * Rows in cursor order (day, then time). The same instance is cleared and refilled on each
	 * load, so callers holding it see its contents change.
	 */
	private final ArrayList<DayInfo> days = new ArrayList<DayInfo>();
	/**
	 * Same entries keyed by id for getDay, rebuilt alongside days.
	 */
	private final LongSparseArray<DayInfo> dayById = new LongSparseArray<DayInfo>();
	
	/**
	 * The projection order fixes the column indices that loadDays reads, so reordering these names
	 * means updating those reads. Owner and sid are also looked up by name.
	 */
	final static private String[] columnNames = new String[] {
		"_id",
		"time",
		"preview",
		"content",
		"media",
		"path",
		"desc",
		"lat",
		"lng",
		"type",
		"label",
		"manual",
		"ctime",
		"weather",
		"h_temp",
		"l_temp",
		"attr",
		"tags",
		"day",
		"sid",
		"owner"
	};

	public DayListLoader(CursorModelListener listener, Context context, long calendarId, int month) {
		
		super(listener, context);
		
		this.calendarId = calendarId;
		
		UserStore accountState = CalendarModel.getInstance().getAccountState();
		ModelRegistry app = ModelRegistry.getInstance();
		ShareModel shareHandler = app.getSyncHandler();
		
		// Without a signed-in sid, this fallback makes both owner arguments equal "SELF_OWNER".
		String ownerId = accountState != null && accountState.getSid() != null ? accountState.getSid() : "SELF_OWNER";
		
		ArrayList<String> waitFor = null;
		
		// Friend sids are asked for only when a sid exists, so a signed-out user matches only
		// unowned or self-owned rows.
		if (accountState != null && accountState.getSid() != null) {
			waitFor = shareHandler.getFriendSids();
		}
		
		String selection = null;
		String[] selectionArgs = null;
		
		if (waitFor == null || waitFor.size() <= 0) {
		
			selection = "calendar = ?"
					+" AND time != 2400"
					+" AND lat != 360"
					+" AND lng != 360"
					+" AND month=?"
					+ "  AND (status < ? OR status IS NULL)"
					+ " AND (type= ? OR type= ? OR type = ?)"
					+ " AND (owner = ? OR owner = ? OR owner IS NULL)";
			selectionArgs = new String[] {
					String.valueOf(calendarId),
					String.valueOf(month),
					String.valueOf(65536),
					String.valueOf(0),
					String.valueOf(3),
					String.valueOf(1),
					"SELF_OWNER",
					ownerId
			};
			
		} else {
			
			// Example: three friend sids build "?,?,?", so the IN clause has three placeholders
			// and selectionArgs has 11 entries, with the sids at indices 8 to 10.
			int alias = waitFor.size();
			
			StringBuilder sb = new StringBuilder(alias * 2);
			
			for (int i = 0; i < alias; i ++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append("?");
			}
			
			String snippet = "owner IN ("+sb.toString()+") ";
			
			selection = "calendar = ?"
					+" AND time != 2400"
					+" AND lat != 360"
					+" AND lng != 360"
					+" AND month=?"
					+ "  AND (status < ? OR status IS NULL)"
					+ " AND (type= ? OR type= ? OR type = ?)"
					+ " AND ((owner = ? OR owner = ? OR owner IS NULL) OR "
					+ snippet + ")";
			
			// The order must match the placeholders in selection: calendar, month, status bound,
			// three types, two owner values, then friend sids.
			selectionArgs = new String[8 + alias];
			selectionArgs[0] = String.valueOf(calendarId);
			selectionArgs[1] = String.valueOf(month);
			selectionArgs[2] = String.valueOf(65536);
			selectionArgs[3] = String.valueOf(0);
			selectionArgs[4] = String.valueOf(3);
			selectionArgs[5] = String.valueOf(1);
			selectionArgs[6] = "SELF_OWNER";
			selectionArgs[7] = ownerId;
			
			for (int i = 0; i < alias; i ++) {
				selectionArgs[i + 8] = waitFor.get(i);
			}
			
		}
    	
		configureQuery(PhotoCalendarContract.PhotosTable.contentUri, columnNames, selection, selectionArgs, "day ASC,time ASC");
		
	}
	
	/**
	 * Copies every row into a new DayInfo. A null or empty cursor leaves both collections empty.
	 */
	private void loadDays(Cursor cursor) {
		
		days.clear();
		dayById.clear();
		UserStore accountState = CalendarModel.getInstance().getAccountState();
		String ownerId = accountState != null ? accountState.getSid() : null;
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					DayInfo day = new DayInfo();
					day.setId((long)cursor.getInt(0));
					int time = cursor.getInt(1);
					String preview = cursor.getString(2);
					String media = cursor.getString(3);
					day.setTime(time);
					day.setUrl(media);
					day.setPreview(preview);
					day.setMedia(cursor.getString(4));
					day.setPath(cursor.getString(5));
					day.setDescription(cursor.getString(6));
					day.setLat(cursor.getDouble(7));
					day.setLng(cursor.getDouble(8));
					day.setType(cursor.getInt(9));
					day.setNote(cursor.getString(10));
					// The label the month map shows under the item's marker; none is an empty one.
					day.setLabel(cursor.isNull(10) ? "" : cursor.getString(10));
					day.setManual(cursor.getInt(11));
					day.setCtime(cursor.getInt(12));
					day.setWeather(cursor.getString(13));
					day.setHTemp(cursor.getInt(14));
					day.setLTemp(cursor.getInt(15));
					day.setCalendar(calendarId);
					String attr = cursor.getString(16);
					// Type 3 entries with no attr use their path as attr.
					if (day.getType() == 3 && (attr == null || attr.length() == 0)) {
						attr = day.getPath();
					}
					day.setAttr(attr);
					day.setTagsFromCsv(cursor.getString(17));
					day.setDay(cursor.getInt(18));
					// An owner is recorded only for rows that belong to someone else: null,
					// "SELF_OWNER" in any case, and the current sid all leave it unset.
					String owner = cursor.getString(cursor.getColumnIndex("owner"));
					if (owner != null) {
						if (!owner.equalsIgnoreCase("SELF_OWNER")) {
							if (ownerId != null && ownerId.equalsIgnoreCase(owner)) {
								// no owner set
							} else {
								day.setOwner(owner);
							}
						} 
					}
					day.setPostSid(cursor.getString(cursor.getColumnIndex("sid")));
					days.add(day);
					dayById.put(day.getId(), day);
				} while (cursor.moveToNext());
			}
		}


	}
	
	public Handler getHandler() {
		return handler;
	}
	
	/**
	 * Returns null for ids that were not in the last load.
	 */
	public DayInfo getDay(long id) {
		return dayById.get(id);
	}

	@Override
	public void onReady(Object data) {
		
	}

	/**
	 * Converts the whole delivered cursor and reports it consumed.
	 */
	@Override
	public boolean consumeCursor(Cursor cursor) {
		
		loadDays(cursor);
		
		return true;
		
	}

	@Override
	public void clearData() {
		
		
	}

	@Override
	public void onError(Object data) {
	
		
	}

	@Override
	public void onUpdate(Object data) {
		
		
	}
	
	public ArrayList<DayInfo> getDays() {
		return days;
	}
	
	public void reload() {
		load(false);
	}

	@Override
	public void onStart() {
		
		stopLoad();
		
	}

	@Override
	public void onStop() {
		
		release();
		
	}
	
}
