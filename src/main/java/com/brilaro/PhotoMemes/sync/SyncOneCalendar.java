/*
 * start and the schedule methods only post jobs to executor, and those jobs share waiting, total,
 * failed and finished. A key enters waiting when its request is sent and leaves it when an answer,
 * drop or failure for it comes. Once the item keys are gone, the download key is added, and its
 * removal calls finish. After that, finished makes every later job return at once.
 */
package com.brilaro.PhotoMemes.sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.util.MemeUtils;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backs up one calendar within a round: sends the items that have no server id yet, then brings
 * down what changed on the server since the calendar's last download, and tells its SyncQueue how
 * far it is. Its steps run one at a time on its own runner.
 */
public class SyncOneCalendar {

	/**
	 * The round's worker, which sends the requests and hears how the calendar goes.
	 */
	public interface SyncQueue {
		/**
		 * The key passed here is the one requestDone looks up later, so the outcome of a request
		 * must be reported with that same key. The returned string is not read here.
		 */
		String enqueueRequest(JSONObject req, String calendarKey, String key);

		/**
		 * For three sent items this is called with 3,3 when they are enqueued, and then with 2,3,
		 * 1,3 and 0,3 as they are answered.
		 */
		void recordCount(int remaining, int total, String key);

		/**
		 * Called only from finish, with calendarKey rather than sid, and with 1 or 2.
		 */
		void notifyReason(String sid, int status);

		/**
		 * Called right after notifyReason, and only from the first finish.
		 */
		void calendarFinished(String calendarKey);
	}

	final Context context;
	final String deviceId;
	final String round;
	final String userSid;
	final SyncManager2 manager;
	/**
	 * Every public entry point posts its work here instead of running it on the caller's thread.
	 */
	final SingleJobRunner executor;
	/**
	 * Requests sent and not yet answered, by key, each with the item row it is for.
	 */
	final HashMap<String, Long> waiting;

	/**
	 * The calendar's server id, sent as calendar_sid in the download request.
	 */
	String sid;
	/**
	 * Forms every request key together with round, and names the calendar to the callback.
	 */
	String calendarKey;
	/**
	 * The provider row id that sendItems matches against the calendar column and that
	 * applyDownload writes into rows.
	 */
	long calendarId;
	String name;
	SyncQueue callback;
	boolean enabled = true;
	/**
	 * Set by any failure report, and turned by finish into status 2 instead of 1.
	 */
	boolean failed = false;
	/**
	 * Once true, requestDone and finish return at once, so answers that come after the end change
	 * nothing.
	 */
	boolean finished = false;
	/**
	 * The number of item requests built this round; 0 goes straight to the download.
	 */
	int total = 0;

	/**
	 * setCalendar and setCallback must come before start, because sendItems reads calendarId and
	 * both sendItems and download call callback.
	 */
	public SyncOneCalendar(Context context, String deviceId, String round, String userSid, SyncManager2 manager) {
		this.context = context;
		this.deviceId = deviceId;
		this.round = round;
		this.userSid = userSid;
		this.manager = manager;
		this.executor = new SingleJobRunner();
		this.waiting = new HashMap<String, Long>();
	}

	public void setCalendar(String sid, String calendarKey, long calendarId, String name) {
		this.sid = sid;
		this.calendarKey = calendarKey;
		this.calendarId = calendarId;
		this.name = name;
	}

	public void setCallback(SyncQueue callback) {
		this.callback = callback;
	}

	/**
	 * The calendar is taken for the round until it is enabled again, which ends its work.
	 */
	public void setEnabled(boolean enabled) {
		// Only setEnabled(true) touches the runner, by calling shutdown(false); setEnabled(false)
		// just stores the flag.
		this.enabled = enabled;
		if (enabled) {
			executor.shutdown(false);
		}
	}

	public void start() {
		enabled = false;
		executor.execute(this::sendItems);
	}

	/**
	 * A request was dropped without an answer: the item counts as done.
	 */
	public void scheduleCalendarSync(final String key) {
		// Unlike scheduleLocalSync, this leaves failed as it is.
		executor.execute(() -> requestDone(key));
	}

	public void scheduleRequest(final String key, final JSONObject data) {
		executor.execute(() -> {
			// Only the download answer's data is written to the provider; for an item answer only
			// the key counts.
			if (key.equals(downloadKey())) {
				applyDownload(data);
			}
			requestDone(key);
		});
	}

	/**
	 * A request failed: the calendar ends the round as failed once the rest is done.
	 */
	public void scheduleLocalSync(final String key, boolean success, boolean retryable) {
		executor.execute(() -> {
			// failed is set before requestDone, so that when this is the download key, finish
			// already sees the failure.
			failed = true;
			requestDone(key);
		});
	}

	public void scheduleFinish() {
		executor.execute(this::finish);
	}

	/**
	 * For round "r1" and key "k" this gives "r1-k-download", which differs from every item key
	 * such as "r1-k-item-57".
	 */
	private String downloadKey() {
		return String.format(Locale.US, "%s-%s-download", round, calendarKey);
	}

	/**
	 * Photos, audio and videos go as media requests, notes as item create requests.
	 */
	private void sendItems() {
		String[] projection = { "_id", "type" };
		// Rows that already have a sid, rows with status at or above 65536 and rows whose time is
		// 2400 are left out; the rest come ordered by day.
		String[] args = { String.valueOf(calendarId), String.valueOf(65536) };
		Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.PhotosTable.contentUri, projection,
				"calendar = ? AND sid IS NULL AND (status IS NULL OR status < ?) AND time != 2400", args, "day ASC");
		HashMap<String, JSONObject> requests = new HashMap<String, JSONObject>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				long itemId = cursor.getLong(0);
				int type = cursor.getInt(1);
				// Type 3 rows go to buildItemCreateRequest, and other types pass their type to
				// buildItemRequest. A null request skips the row, so it is neither counted nor
				// waited for.
				JSONObject request = type == 3 ? manager.buildItemCreateRequest(itemId, 0)
						: manager.buildItemRequest(itemId, 0, type);
				if (request != null) {
					String key = String.format(Locale.US, "%s-%s-item-%d", round, calendarKey, itemId);
					waiting.put(key, itemId);
					requests.put(key, request);
				}
			}
			cursor.close();
		}
		// total counts only the requests that were built; with none, the download starts at once
		// and recordCount is never called.
		total = requests.size();
		if (total == 0) {
			download();
			return;
		}
		callback.recordCount(total, total, calendarKey);
		// requests is a HashMap, so the requests are enqueued in no fixed order, not in the day
		// order of the query. Every key is already in waiting before the first one goes out.
		for (String key : requests.keySet()) {
			callback.enqueueRequest(requests.get(key), calendarKey, key);
		}
	}

	private void requestDone(String key) {
		// Unknown or repeated keys, and anything after finish, are ignored, so each request is
		// counted once.
		if (finished || !waiting.containsKey(key)) {
			return;
		}
		waiting.remove(key);
		// The download key ends the calendar, while item keys update the count. For example, with
		// total 2 the first answer reports 1 of 2, and the second reports 0 of 2 and sends the
		// download.
		if (key.equals(downloadKey())) {
			finish();
		} else {
			callback.recordCount(waiting.size(), total, calendarKey);
			if (waiting.isEmpty()) {
				download();
			}
		}
	}

	/**
	 * Asks for the calendar's changes since the server time stored at its last download.
	 */
	private void download() {
		JSONObject request = new JSONObject();
		MemeUtils.putInt(request, "action", 12);
		MemeUtils.putString(request, "calendar_sid", sid);
		MemeUtils.putString(request, "calendar_local", calendarKey);
		MemeUtils.putString(request, "device_id", deviceId);
		MemeUtils.putInt(request, "timestamp", manager.getDownloadProgress(calendarKey));
		MemeUtils.putInt(request, "is_auto", 1);
		String key = downloadKey();
		// The download has no item row, so its entry holds -1.
		waiting.put(key, -1L);
		callback.enqueueRequest(request, calendarKey, key);
	}

	/**
	 * Writes the calendar's changed items into the provider: a row is found by its server id, or
	 * by the local key of an item this device sent; removed items are deleted. Items that came are
	 * handed on to the app's models as a poll's data, so the months they have open read them.
	 */
	private void applyDownload(JSONObject data) {
		// A reply without an "items" array writes no rows, but its "timestamp" is still stored.
		JSONArray items = data != null ? data.optJSONArray("items") : null;
		int count = items != null ? items.length() : 0;
		for (int i = 0; i < count; i++) {
			JSONObject item = items.optJSONObject(i);
			String itemSid = MemeUtils.optStringOrNull(item, "id");
			// Entries that are not objects, or that have no "id", are skipped.
			if (item == null || itemSid == null) {
				continue;
			}
			long rowId = findItem(itemSid, MemeUtils.optStringOrNull(item, "local"));
			// A row id of -1 means no row was found: a deleted item is then ignored, and any other
			// item is inserted.
			if (MemeUtils.optIntOrDefault(item, "deleted", 0) == 1) {
				if (rowId != -1L) {
					context.getContentResolver().delete(
							ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, rowId), null, null);
				}
				continue;
			}
			ContentValues values = new ContentValues();
			values.put("sid", itemSid);
			values.put("calendar", Long.valueOf(calendarId));
			// The helpers add a column only when the item has that field, so an update leaves the
			// columns of absent fields as they are.
			putInt(values, item, "day", "day");
			putInt(values, item, "time", "time");
			putInt(values, item, "month", "month");
			putInt(values, item, "ctime", "ctime");
			putInt(values, item, "mtime", "mtime");
			// The server's "mimetype" goes into the type column that sendItems reads.
			putInt(values, item, "mimetype", "type");
			putInt(values, item, "manual", "manual");
			putString(values, item, "desc", "desc");
			putString(values, item, "label", "label");
			putString(values, item, "attr", "attr");
			putInt(values, item, "target", "target");
			if (rowId != -1L) {
				context.getContentResolver().update(
						ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, rowId), values, null, null);
			} else {
				// New rows get status 0 and, above, a sid, so the sid IS NULL condition in
				// sendItems keeps them from being sent back.
				values.put("status", Integer.valueOf(0));
				values.put("media", String.valueOf(-1));
				// A new item shows what the client builds from the server's media, as a media post's.
				boolean note = MemeUtils.optIntOrDefault(item, "mimetype", 0) == 3;
				values.put("content", note ? manager.client.buildPutRequest(item) : manager.client.encodeJson(item));
				values.put("preview", note ? manager.client.buildGetRequest(item) : manager.client.buildJsonRequest(item));
				context.getContentResolver().insert(PhotoCalendarContract.PhotosTable.contentUri, values);
			}
		}
		// Only a reply with at least one item is passed on to the client.
		if (count > 0) {
			manager.client.handleEmptyNotification(data);
		}
		// Only a reply that carries "timestamp" updates the stored status; a missing
		// "device_count" passes -1.
		if (data != null && data.has("timestamp")) {
			manager.updateCalendarStatus(calendarKey, -1, -1, MemeUtils.optIntOrDefault(data, "timestamp", 0), null, -1,
					MemeUtils.optIntOrDefault(data, "device_count", -1));
		}
	}

	/**
	 * Looks the row up by server id first and tries the local key through parseLocalId only when
	 * no row has that sid. If several rows share the sid, the first one the cursor returns is
	 * used.
	 */
	private long findItem(String itemSid, String local) {
		long rowId = -1L;
		String[] args = { itemSid };
		Uri uri = PhotoCalendarContract.PhotosTable.contentUri;
		Cursor cursor = context.getContentResolver().query(uri, new String[] { "_id" }, "sid = ?", args, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				rowId = cursor.getLong(0);
			}
			cursor.close();
		}
		if (rowId == -1L) {
			rowId = manager.parseLocalId(local);
		}
		return rowId;
	}

	/**
	 * Copies an int only when the item has the key, storing it under the given column name.
	 */
	private static void putInt(ContentValues values, JSONObject item, String name, String column) {
		if (item.has(name)) {
			values.put(column, Integer.valueOf(MemeUtils.optIntOrDefault(item, name, 0)));
		}
	}

	/**
	 * When optStringOrNull gives null, no column is added.
	 */
	private static void putString(ContentValues values, JSONObject item, String name, String column) {
		String value = MemeUtils.optStringOrNull(item, name);
		if (value != null) {
			values.put(column, value);
		}
	}

	/**
	 * Ends the calendar's part of the round: its status (1 done, 2 failed) goes to the round.
	 */
	private void finish() {
		// finish can be reached both from scheduleFinish and from the download answer; this flag
		// lets only the first call report.
		if (finished) {
			return;
		}
		finished = true;
		// After this, any late answer meets an empty waiting map in requestDone.
		waiting.clear();
		callback.notifyReason(calendarKey, failed ? 2 : 1);
		callback.calendarFinished(calendarKey);
	}
}
