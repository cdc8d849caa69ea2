/*
 * Syncs the local photo calendar provider with a remote server through the CalendarModel
 * transport. Public queue methods hand jobs to two single-job runners. Changes are merged into the
 * in-memory `tasks` list by dispatchTask and the attachTo methods. processTask then turns each
 * request into a transport call, and the returned ticket stays in `responses` until
 * queueCompletion routes the reply back. A round is one SyncControl worker kept in `rounds` under
 * roundId, and `pendingRequests` holds outstanding keyed jobs plus a parked "done" request that
 * retryPending replays. Backup state lives as JSON in backup.plist, read and written through
 * synchronized helpers.
 */
package com.brilaro.PhotoMemes.sync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.engine.StorageManager;
import com.brilaro.PhotoMemes.model.Album;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.UserStore;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager2 {

	/**
	 * Compared with an id in finishPending and reset to 0 there and in resetRound; the constructor
	 * also starts it at 0.
	 */
	private int pendingCount;
	/**
	 * True from construction and after resetRound; startRound sets it to false when it opens a new
	 * round.
	 */
	boolean roundOpen = false;
	/**
	 * Set by completeAction until the worker's next step runs.
	 */
	volatile boolean stepWaiting = false;

	/**
	 * Sync progress per calendar local id (a JSON object with action, start and end) plus a global
	 * "action" entry; written by trackProgress, read by needsSync, cleared by resetRound and
	 * recreated lazily when null.
	 */
	HashMap<String, Object> pendingActions;

	/**
	 * Set by start() and cleared by stop(); nothing in this class reads it back.
	 */
	private boolean started = false;

	/**
	 * Queued task objects, each holding a "task" type, a "data" request and a "taskId" added by
	 * enqueueTask; the attachTo and remove helpers edit or drop entries in place while walking the
	 * list by index.
	 */
	final ArrayList<JSONObject> tasks;
	/**
	 * Outstanding jobs keyed by generated ids, each wrapped as {"data": request}; the special key
	 * "done" instead holds a bare parked request, usually action 10, that retryPending or
	 * resetRound acts on once the other jobs are gone.
	 */
	final HashMap<String, Object> pendingRequests;
	/**
	 * Transport ticket (or generated upload key) mapped to the request record {requestId, data,
	 * retry, round}; queueCompletion only forwards replies whose ticket is present here, and
	 * isIdle requires it to be empty.
	 */
	final HashMap<String, Object> responses;

	// Round id -> map holding "worker", "running" and "beat".
	final HashMap<String, Object> rounds;

	/**
	 * Built on the main looper; it is passed to every transport send call and used for delayed
	 * posts, such as the task timers in enqueueTask and the retry in requestSync.
	 */
	final Handler handler;

	/**
	 * Two separate single-job runners: background work (counts, status and progress jobs) goes to
	 * backgroundQueue, and replies, worker steps and request bookkeeping go to callbackQueue.
	 */
	final SingleJobRunner backgroundQueue;
	final SingleJobRunner callbackQueue;

	private final int mode = 1;

	final CalendarModel client;
	/**
	 * Handles items whose file is not yet cached; queueFileUpload registers a "file-..." key in
	 * `responses` before asking it to fetch.
	 */
	final PhotoFetcher fileUploader;
	/**
	 * Per calendar_sid batch built by batchItem; an entry is removed from this map when its batch
	 * is flushed at 50 items.
	 */
	final HashMap<String, JSONObject> batches;

	/**
	 * Seeded from the clock at construction and used only to add a random part to generated keys,
	 * so two keys made in the same second with equal hashes still differ.
	 */
	private final Random random;

	/**
	 * Both ids are cached on first use by getUserId and getDeviceId and never refreshed
	 * afterwards.
	 */
	private String userId = null;
	private String deviceId = null;
	private String pathPrefix = null;
	protected String lastError = null;

	/**
	 * Id of the latest round started by startRound; the progress callbacks compare incoming round
	 * ids with it case-insensitively and drop reports from older rounds.
	 */
	String roundId = null;
	final Context context;

	/**
	 * Registered through addListener; loadCalendarCounts delivers count bundles to them.
	 */
	final HashSet<SyncListener> listeners;

	/**
	 * Listener callbacks whose int type reuses the sync action codes, for example onBundleReady
	 * type 11 for the per-kind bundle built in loadCalendarCounts.
	 */
	public interface SyncListener {
		void onCountChanged(int type, int count, String calendarSid);
		void onBundleReady(int type, Bundle data, String calendarSid);
		void onArrayReady(int type, JSONArray data, boolean force);
		void onFlagChanged(int type, boolean isAuto);
		void onUploadStarted(String taskName, String data);
		void onUploadProgress(String taskName, String data, int percent);
		void onProgressFloat(String taskName, String data, String parameterString, float data2);
		void onUploadDone(String data, String responseString);
		void onError(String data);
		void onRemoved(String data);
	}

	public SyncManager2(Context aContext, CalendarModel aClient) {

		// The handler is created first and bound to the main looper, so jobs posted through it run
		// on the UI thread no matter which thread built the manager.
		handler = new SyncMessageHandler(this, Looper.getMainLooper());

		client = aClient;

		context = aContext;
		backgroundQueue = new SingleJobRunner();
		callbackQueue = new SingleJobRunner();
		random = new Random(System.currentTimeMillis());
		pendingCount = 0;
		// The manager starts with no round open in the sense used by startRound; roundOpen only
		// flips to false once a round begins.
		roundOpen = true;

		tasks = new ArrayList<JSONObject>();
		pendingRequests = new HashMap<String, Object>();
		rounds = new HashMap<String, Object>();
		pendingActions = new HashMap<String, Object>();
		responses = new HashMap<String, Object>();

		// The uploader gets a reference to this manager and the context before `batches` and
		// `listeners` exist, so its constructor must not call back into them.
		fileUploader = new PhotoFetcher(context, this);
		batches = new HashMap<String, JSONObject>();

		listeners = new HashSet<SyncListener>();
	}

	/**
	 * Counts the items of the given type in a calendar and returns the count
	 * together with the first and last day.
	 */
	Bundle countEvents(final int kind, final long calendarId) {
		int all = 0;
		String[] projection = { "day" };
		// The first query binds calendar, target 0, type and the status bound 65536; the second
		// omits the target clause, so "all" counts items for every target while "total" counts
		// only untargeted or target-0 items. Both skip rows whose time is 2400.
		String[] selectionArgs = { String.valueOf(calendarId), "0", String.valueOf(kind), String.valueOf(65536) };
		String[] selectionArgs2 = { String.valueOf(calendarId), String.valueOf(kind), String.valueOf(65536) };

		Cursor cr = context.getContentResolver().query(PhotoCalendarContract.PhotosTable.contentUri, projection,
				" calendar = ? AND (target IS NULL  OR target = ?) AND type = ? AND (status IS NULL OR status < ?) AND time != 2400",
				selectionArgs, "day ASC");

		int count;
		int started;
		int finished;
		if (cr != null) {
			count = cr.getCount();
			// The cursor is ordered by day ascending, so the first and last rows give the smallest
			// and largest day. For rows with days 3, 5 and 9 the result is total 3, start 3, end
			// 9; an empty or null cursor yields zeros.
			started = cr.moveToFirst() ? cr.getInt(0) : 0;
			finished = cr.moveToLast() ? cr.getInt(0) : 0;
			cr.close();
		} else {
			finished = 0;
			started = 0;
			count = 0;
		}

		// An aggregate query returns one row, so only moveToFirst is needed; "all" stays 0 if the
		// query returns null.
		Cursor cr2 = context.getContentResolver().query(PhotoCalendarContract.PhotosTable.contentUri,
				new String[] { "count(*) AS count" },
				" calendar = ? AND type = ? AND (status IS NULL OR status < ?) AND time != 2400", selectionArgs2, null);
		if (cr2 != null) {
			if (cr2.moveToFirst()) {
				all = cr2.getInt(0);
			}
			cr2.close();
		}

		Bundle result = new Bundle();
		result.putInt("total", count);
		result.putInt("start", started);
		result.putInt("end", finished);
		result.putInt("all", all);
		return result;
	}

	/**
	 * Builds the single-item payload for a file that already has a known hash and sends it. The
	 * returned ticket is null when the transport did not accept the request, and callers store
	 * non-null tickets in `responses`.
	 */
	String sendItem(JSONObject item, JSONArray hashes, String type, String fileHash, String key) {

		JSONObject content = new JSONObject();
		// Copies every key into a fresh object, so the removals below leave the caller's item
		// untouched for the request record kept in `responses`.
		Iterator<String> ke = item.keys();
		while (ke.hasNext()) {
			String k = ke.next();
			MemeUtils.putObject(content, k, MemeUtils.optObject(item, k));
		}

		content.remove("start");
		content.remove("end");
		content.remove("calendar");
		content.remove("calendar_sid");
		content.remove("calendar_local");
		content.remove("multiparts");

		// Actions 33 and 48 send the hash as "file_hash" together with the optional hashes array
		// and drop the action key; every other action carries the hash as "svalue" instead.
		int action = MemeUtils.optIntOrDefault(item, "action", -2);
		if (action != 33 && action != 48) {
			MemeUtils.putString(content, "svalue", fileHash);
		} else {
			content.remove("action");
			MemeUtils.putString(content, "file_hash", fileHash);

			if (hashes != null) {
				MemeUtils.putObject(content, "hashes", hashes);
			}
		}

		// The flag is sent as a string; an item without is_auto is reported as "0".
		String auto = String.valueOf(MemeUtils.optIntOrDefault(item, "is_auto", 0));

		JSONObject data = new JSONObject();
		MemeUtils.putString(data, "calendar_sid", MemeUtils.optStringOrNull(item, "calendar_sid"));
		MemeUtils.putString(data, "calendar_local", MemeUtils.optStringOrNull(item, "calendar_local"));
		MemeUtils.putString(data, "action", key);
		MemeUtils.putString(data, "is_auto", auto);

		JSONArray list = new JSONArray();
		list.put(content);

		MemeUtils.putObject(data, "data", list);

		// The wire shape is {calendar_sid, calendar_local, action: key, is_auto, data: [content]},
		// serialized once into the "json" parameter next to the action key.
		String json = data.toString();

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("action", key);
		map.put("json", json);

		// The same 33/48 split picks the transport call: sendTokenRequest for those two actions
		// and sendDeleteRequest for the rest.
		return action != 33 && action != 48 ? client.sendDeleteRequest(handler, map) : client.sendTokenRequest(handler, map);
	}

	/**
	 * Reads one photo row and wraps it as an action 21 request. It returns null when the row is
	 * missing, the cursor is null, or the row's album has no server sid or a type of 65536 or
	 * more.
	 */
	JSONObject buildItemCreateRequest(long itemId, int manual) {
		Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, itemId);
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		JSONObject result;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				long calendarId = cursor.getLong(cursor.getColumnIndex("calendar"));
				Album album = PhotoDatabase.findAlbum(context, calendarId, (String) null);
				// Albums without a server sid cannot be addressed remotely, and types at or above
				// 65536 are excluded here as they are in countEvents.
				if (album != null && album.sid != null && album.type < 65536) {
					int userAccount = album.type;
					String localUid = getDeviceId();
					String localCalendarId = String.valueOf(calendarId);
					String serverUid = client.getAccountState().getSid();

					// The manual flag is passed into cursorToJson's account parameter, which
					// stores it on the item as "manual".
					JSONObject item = cursorToJson(cursor, album.sid, manual, localUid, serverUid, null);
					MemeUtils.putInt(item, "action", 21);
					int day = MemeUtils.optIntOrDefault(item, "day", 0);

					result = new JSONObject();
					MemeUtils.putString(result, "calendar_sid", album.sid);
					MemeUtils.putInt(result, "action", 21);
					MemeUtils.putString(result, "calendar_local", localCalendarId);
					MemeUtils.putString(result, "device_id", localUid);
					// Only the low six bits of the album type go out; for a type of 70 the
					// calendar_type is 70 & 0x3f = 6.
					MemeUtils.putInt(result, "calendar_type", userAccount & 0x3f);
					MemeUtils.putInt(result, "is_auto", 1);
					// A single-item request covers exactly one day, so start and end both equal
					// the item's day.
					MemeUtils.putInt(result, "start", day);
					MemeUtils.putInt(result, "end", day);
					MemeUtils.putInt(result, "ver", 260);

					JSONArray array = new JSONArray();
					MemeUtils.putObject(result, "data", array);
					array.put(item);
				} else {
					result = null;
				}
			} else {
				result = null;
			}
			// The cursor is closed on every branch once it was non-null, including when the album
			// check fails.
			cursor.close();
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Builds an item request whose action depends on whether the item has blobs and on the
	 * requested action. Items with blobs are wrapped in an envelope with a data array; plain items
	 * carry the routing fields themselves and are returned directly. Null cases match
	 * buildItemCreateRequest.
	 */
	JSONObject buildItemRequest(long itemId, int type, int action) {
		Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, itemId);
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		JSONObject result;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				long calendarId = cursor.getLong(cursor.getColumnIndex("calendar"));
				Album album = PhotoDatabase.findAlbum(context, calendarId, (String) null);
				if (album != null && album.sid != null && album.type < 65536) {
					int userAccount = album.type;
					String localUid = getDeviceId();
					String localCalendarId = String.valueOf(calendarId);
					String serverUid = client.getAccountState().getSid();

					JSONObject item = cursorToJson(cursor, album.sid, type, localUid, serverUid, null);

					// cursorToJson writes exactly two entries into "blobs" whenever it writes the
					// key, so in practice this test is true exactly when the item has blobs.
					boolean multi = item.has("blobs")
							&& ((JSONArray) MemeUtils.optObject(item, "blobs")).length() >= 2;
					int day = MemeUtils.optIntOrDefault(item, "day", 0);
					int itemType;
					// With blobs: action 1 gives 50, action 2 gives 63, anything else 35. Without
					// blobs the same inputs give 48, 61 and 33.
					if (multi) {
						if (action == 1) {
							itemType = 50;
						} else if (action == 2) {
							itemType = 63;
						} else {
							itemType = 35;
						}
						result = new JSONObject();
						MemeUtils.putString(result, "calendar_sid", album.sid);
						MemeUtils.putInt(result, "action", itemType);
						MemeUtils.putString(result, "calendar_local", localCalendarId);
						MemeUtils.putString(result, "device_id", localUid);
						MemeUtils.putInt(result, "calendar_type", userAccount & 0x3f);
						MemeUtils.putInt(result, "is_auto", 1);
						MemeUtils.putInt(result, "start", day);
						MemeUtils.putInt(result, "end", day);
						MemeUtils.putInt(result, "ver", 260);

						JSONArray array = new JSONArray();
						MemeUtils.putObject(result, "data", array);
						array.put(item);
					} else {
						if (action == 1) {
							itemType = 48;
						} else if (action == 2) {
							itemType = 61;
						} else {
							itemType = 33;
						}
						// A plain item becomes the request itself, so the routing fields sit
						// beside the item fields; processTask and sendMultipartItem read them from
						// there.
						MemeUtils.putString(item, "calendar_sid", album.sid);
						MemeUtils.putString(item, "calendar_local", localCalendarId);
						MemeUtils.putString(item, "device_id", localUid);
						MemeUtils.putInt(item, "calendar_type", userAccount & 0x3f);
						MemeUtils.putInt(item, "is_auto", 1);
						MemeUtils.putInt(item, "start", day);
						MemeUtils.putInt(item, "end", day);
						result = item;
					}
					// Set after the branches: for the envelope case the inner item and the
					// envelope both carry the same action, and for the plain case this is the
					// request's own action.
					MemeUtils.putInt(item, "action", itemType);
				} else {
					result = null;
				}
			} else {
				result = null;
			}
			cursor.close();
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Decides from the stored server info whether the sync server should be
	 * checked again and sends the check request if so.
	 */
	void checkServer(int source, JSONObject server) {
		// Any locale whose language code contains "zh" counts here; it changes which server gets
		// checked.
		boolean chinese = Locale.getDefault().getLanguage().contains("zh");
		int now = (int) (System.currentTimeMillis() / 1000L);
		boolean shareServer;
		boolean needsCheck;
		boolean retryDue;
		if (server != null) {
			String url = MemeUtils.optStringOrNull(server, "url");
			int time = MemeUtils.optIntOrDefault(server, "time", 0);
			int error = MemeUtils.optIntOrDefault(server, "error", 0);
			int count = MemeUtils.optIntOrDefault(server, "count", 0);
			boolean fixed = MemeUtils.optBooleanOrDefault(server, "fixed", false);
			// For the relay URL, a new check is needed only after an error, when the server is not
			// fixed and has been counted at least once, and either the stored time is over a day
			// (86400 s) old or the locale is Chinese.
			if (url.equalsIgnoreCase("http://relay.example")) {
				shareServer = true;
				needsCheck = error != 0 && !fixed && count >= 1 && (now - time > 86400 || chinese);
			} else if (url.equalsIgnoreCase("http://primary.example")) {
				// For the primary URL, a check is due once the stored time is over a day old,
				// unless the server is marked fixed.
				shareServer = false;
				needsCheck = !fixed && now - time > 86400;
			} else {
				// Any other stored URL is treated as unknown and always checked.
				shareServer = false;
				needsCheck = true;
			}
			// A retry is also due after 10 or more counts when the last check is over 12 hours
			// (43200 s) old.
			retryDue = count >= 10 && now - time > 43200;
		} else {
			// Without stored server info there is nothing to compare, so a check is requested.
			retryDue = false;
			shareServer = false;
			needsCheck = true;
		}
		boolean wifi = MemeUtils.hasUsableNetwork(context);
		// Sends a check in three cases: a non-relay server on a usable network outside the Chinese
		// locale; the relay server in that locale with a network; or a due check when the manager
		// is idle or the retry is due with a network. Example: no stored info, no network and an
		// idle manager still sends, via needsCheck and isIdle.
		if ((!shareServer && wifi && !chinese) || (shareServer && chinese && wifi)
				|| needsCheck && (isIdle() || retryDue && wifi)) {
			JSONObject request = new JSONObject();
			MemeUtils.putInt(request, "action", 101);
			MemeUtils.putString(request, "device_id", getDeviceId());
			// The key mixes the current second, a random int and the request hash, so repeated
			// checks do not overwrite each other in `pendingRequests`.
			String key = String.format(Locale.US, "auto-check-%d-%d-%d", Integer.valueOf(now),
					Integer.valueOf(random.nextInt()), Integer.valueOf(request.hashCode()));
			JSONObject job = new JSONObject();
			MemeUtils.putObject(job, "data", request);
			// The job is registered before sending so the manager is no longer idle; retryPending
			// and completeConvert keep action 101 jobs when they trim the pending map.
			pendingRequests.put(key, job);
			processTask(request, 0, key, null);
		}
	}

	/**
	 * Read-modify-write of backup.plist under the manager lock. A value of -1 means leave the
	 * field as it is. With a null calendar, the top-level "timestamp" takes `done`, and "backup"
	 * is written from `status` even when that is -1.
	 */
	final synchronized void updateCalendarStatus(String calendar, int status, int upload, int download, String unused, int done,
			int devices) {
		JSONObject plist = readBackup();
		if (plist == null) {
			plist = new JSONObject();
		}
		JSONObject calendars = (JSONObject) MemeUtils.optObject(plist, "calendars");
		if (calendars == null) {
			calendars = new JSONObject();
			MemeUtils.putObject(plist, "calendars", calendars);
		}
		if (calendar != null) {
			// A calendar seen for the first time starts with zero counters, status 0 and one
			// device before the new values are applied.
			JSONObject entry = (JSONObject) MemeUtils.optObject(calendars, calendar);
			if (entry == null) {
				entry = new JSONObject();
				MemeUtils.putObject(calendars, calendar, entry);
				MemeUtils.putInt(entry, "upload", 0);
				MemeUtils.putInt(entry, "download", 0);
				MemeUtils.putInt(entry, "done", 0);
				MemeUtils.putInt(entry, "status", 0);
				MemeUtils.putInt(entry, "calendar_devices", 1);
			}
			if (done != -1) {
				MemeUtils.putInt(entry, "done", done);
			}
			if (status != -1) {
				MemeUtils.putInt(entry, "status", status);
			}
			if (upload != -1) {
				MemeUtils.putInt(entry, "upload", upload);
			}
			// The download value and the stored "cursor" are changed only when the download value
			// differs, so repeating the same download count keeps the cursor.
			if (download != -1 && download != MemeUtils.optIntOrDefault(entry, "download", 0)) {
				MemeUtils.putInt(entry, "download", download);
				entry.remove("cursor");
			}
			if (devices != -1) {
				MemeUtils.putInt(entry, "calendar_devices", devices);
			}
		} else {
			if (done != -1) {
				MemeUtils.putInt(plist, "timestamp", done);
			}
			MemeUtils.putInt(plist, "backup", status);
		}
		// Going through saveBackup instead of saveJsonFile also posts the new backup status once
		// the write succeeds.
		saveBackup(plist);
	}

	/**
	 * Hands a reply to the worker of the named round; replies for a round that is gone or has no
	 * worker are dropped.
	 */
	void notifyWorkerResponse(String key, JSONObject response, String round) {
		if (round != null && rounds.containsKey(round)) {
			HashMap round2 = (HashMap) rounds.get(round);
			if (round2 != null) {
				SyncControl worker = (SyncControl) round2.get("worker");
				if (worker != null) {
					worker.syncWithData(key, response);
				}
			}
		}
	}

	/**
	 * Turns saved change entries {pk, change} into one batched request plus separate action 44
	 * entries, then posts both to callbackQueue. The done_item list holds action-log row ids to
	 * delete after success; remove_item holds local ids of removed objects.
	 */
	void sendChanges(ArrayList<JSONObject> changes, int action, String calendarLocal, String calendarSid) {
		JSONArray data = new JSONArray();
		JSONArray removeItems = new JSONArray();
		JSONArray doneItems = new JSONArray();
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject entry : changes) {
			JSONObject change = (JSONObject) MemeUtils.optObject(entry, "change");
			int changeAction = MemeUtils.optIntOrDefault(change, "action", -2);
			long pk = MemeUtils.optLongOrDefault(entry, "pk", -1L);
			// Changes that saveChanges did not store (pk -1) are skipped entirely, so they are
			// neither sent nor cleaned up.
			if (pk != -1L) {
				change.remove("local_remove");
				list.add(change);
				// Removal actions (1, 22, 34, 49, 62) put their local id into remove_item and
				// their row into done_item. Other actions also mark their row done, except 44, 33,
				// 61 and 48.
				if (changeAction != 1 && changeAction != 22 && changeAction != 34 && changeAction != 49
						&& changeAction != 62) {
					if (changeAction != 44 && changeAction != 33 && changeAction != 61 && changeAction != 48) {
						doneItems.put(pk);
					}
				} else {
					if (change.has("local")) {
						removeItems.put(MemeUtils.optStringOrNull(change, "local"));
					}
					doneItems.put(pk);
				}
				// The row id is copied onto the change after classification so collectChanges can
				// carry it into the merged entries.
				MemeUtils.putLong(change, "pk", pk);
			}
		}
		ArrayList<JSONObject> separate;
		if (list.size() > 0) {
			// Sorting happens before merging because collectChanges depends on order: once a
			// removal of a sid is seen, later changes of that sid are dropped.
			Collections.sort(list, new SyncItemComparator(this));
			separate = collectChanges(list, data);
		} else {
			separate = null;
		}
		JSONObject request;
		if (data.length() > 0) {
			request = new JSONObject();
			MemeUtils.putInt(request, "action", action);
			MemeUtils.putObject(request, "data", data);
			// Calendar routing fields are added only for item-level actions (21 and up);
			// calendar-level requests carry just action, data and the cleanup lists.
			if (action >= 21) {
				MemeUtils.putString(request, "calendar_local", calendarLocal);
				MemeUtils.putString(request, "calendar_sid", calendarSid);
				MemeUtils.putString(request, "calendar", calendarLocal);
			}
			MemeUtils.putObject(request, "remove_item", removeItems);
			MemeUtils.putObject(request, "done_item", doneItems);
			MemeUtils.putInt(request, "is_auto", 1);
		} else {
			request = null;
		}
		if (separate != null) {
			String localUid = getDeviceId();
			for (JSONObject entry : separate) {
				MemeUtils.putString(entry, "calendar_local", calendarLocal);
				MemeUtils.putString(entry, "calendar_sid", calendarSid);
				MemeUtils.putString(entry, "calendar", calendarLocal);
				MemeUtils.putString(entry, "device_id", localUid);
				MemeUtils.putInt(entry, "is_auto", 1);
			}
		}
		// Nothing is posted when every change was skipped or merged away.
		if (request != null || separate != null) {
			callbackQueue.execute(new SyncManager$21(this, request, separate, Integer.valueOf(action)));
		}
	}

	/**
	 * Deletes action-log rows for each {sid, mtime, timestamp} pair whose timestamp is older and
	 * whose mtime is not newer than the given values. A missing or non-positive timestamp becomes
	 * the current time on the same offset, which removes every older row for that sid.
	 */
	private void deleteStaleRecords(JSONArray array) {
		int timestamp = (int) (System.currentTimeMillis() / 1000L) - 1252479600; // EPOC 2009

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		int length = array.length();
		for (int i = 0; i < length; i++) {
			String[] args = new String[3];
			JSONObject pair = (JSONObject) MemeUtils.optObjectAt(array, i);
			String sid = MemeUtils.optStringOrNull(pair, "sid");

			int mtime = MemeUtils.optIntOrDefault(pair, "mtime", 0);
			int timestamp_ = MemeUtils.optIntOrDefault(pair, "timestamp", 0);

			if (timestamp_ <= 0)
				timestamp_ = timestamp;

			args[0] = sid;
			args[1] = String.valueOf(timestamp_);
			args[2] = String.valueOf(mtime);

			ops.add(ContentProviderOperation.newDelete(PhotoCalendarContract.ActionLogTable.contentUri)
					.withSelection("remote_id = ? AND timestamp < ? AND mtime <= ?", args)
					.build());
		}

		// All deletes go in one provider batch; failures are only printed, and the caller is not
		// told.
		if (ops.size() > 0) {
			try {
				context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", ops);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Drops ids from the done and remove lists whose action log rows already
	 * carry one of the given remote ids.
	 */
	private void pruneSyncedIds(JSONArray remoteIds, JSONArray doneItems, JSONArray removeItems) {
		if (remoteIds != null && remoteIds.length() > 0) {
			// Builds one placeholder per id; three ids give "remote_id IN ( ?,?,? )" with the ids
			// bound in order.
			StringBuilder builder = new StringBuilder();
			int length = remoteIds.length();
			String[] args = new String[length];
			for (int i = 0; i < length; i++) {
				args[i] = MemeUtils.optStringAt(remoteIds, i);
				if (i != 0) {
					builder.append(',');
				}
				builder.append('?');
			}
			String selection = String.format(Locale.US, "remote_id IN ( %s )", builder.toString());
			String[] projection = { "_id", "local_id" };
			Cursor cursor = context.getContentResolver()
					.query(PhotoCalendarContract.ActionLogTable.contentUri, projection, selection, args, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						long rowId = cursor.getLong(0);
						long localId = cursor.getLong(1);
						if (doneItems != null) {
							int count = doneItems.length();
							for (int i = 0; i < count; i++) {
								// Only the first matching done_item entry is cleared for each row.
								// On API 19 and up it is removed; older releases overwrite it with
								// -1, which deleteRecords and deleteCalendarRecords skip as row
								// ids.
								if (MemeUtils.optLongAt(doneItems, i) == rowId) {
									if (Build.VERSION.SDK_INT >= 19) {
										doneItems.remove(i);
										break;
									}
									try {
										doneItems.put(i, -1);
										break;
									} catch (JSONException e) {
										e.printStackTrace();
										break;
									}
								}
							}
						}
						if (removeItems != null) {
							int count = removeItems.length();
							for (int i = 0; i < count; i++) {
								// remove_item entries are compared as longs against the row's
								// local_id, so string entries that do not parse as a number never
								// match.
								if (MemeUtils.optLongAt(removeItems, i) == localId) {
									if (Build.VERSION.SDK_INT >= 19) {
										removeItems.remove(i);
										break;
									}
									try {
										removeItems.put(i, String.valueOf(-1));
										break;
									} catch (JSONException e) {
										e.printStackTrace();
										break;
									}
								}
							}
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
	}

	/**
	 * Sends a request whose data carries a file part. Routing and cleanup fields are stripped, the
	 * target and the hashes and blobs are flattened into string parameters, and the file described
	 * by "multiparts" is sent as one part. A ticket is kept in `responses`; a refused send posts
	 * SyncManager$46.
	 */
	void uploadMultipart(JSONObject request, String key, int target) {
		JSONObject data = (JSONObject) MemeUtils.optObject(request, "data");
		String round = MemeUtils.optStringOrNull(request, "round");
		String[] names = new String[data.length()];
		Iterator<String> iterator = data.keys();
		int index = 0;
		while (iterator.hasNext()) {
			names[index] = iterator.next();
			index++;
		}
		JSONObject params;
		try {
			// JSONObject(JSONObject, String[]) copies only the listed top-level keys into a new
			// object, so the removals below leave `data` intact for the failure callback.
			params = new JSONObject(data, names);
		} catch (JSONException e) {
			e.printStackTrace();
			params = null;
		}
		if (params != null) {
			params.remove("done_item");
			params.remove("remove_item");
			params.remove("start");
			params.remove("end");
			params.remove("pk");
			params.remove("old_path");
			params.remove("calendar");
			// A caller target is kept only when its low 16 bits are 4 or 2; 262148 & 0xffff is 4,
			// so that value passes. Otherwise the client's target type picks 131074 for type 2 and
			// 262148 for anything else.
			if (target != -1 && ((target & 0xffff) == 4 || (target & 0xffff) == 2)) {
				MemeUtils.putString(params, "target", String.valueOf(target));
			} else {
				int targetType = client.getTargetType();
				if (targetType == 4) {
					MemeUtils.putString(params, "target", String.valueOf(262148));
				} else if (targetType == 2) {
					MemeUtils.putString(params, "target", String.valueOf(131074));
				} else {
					MemeUtils.putString(params, "target", String.valueOf(262148));
				}
			}
			// The hashes array is required here and is turned into its JSON text because every
			// parameter value in the map is a string.
			MemeUtils.putString(params, "hashes", ((JSONArray) MemeUtils.optObject(params, "hashes")).toString());
			JSONArray blobs = (JSONArray) MemeUtils.optObject(params, "blobs");
			if (blobs != null) {
				MemeUtils.putString(params, "blobs", blobs.toString());
			}
			// The multiparts object leaves the parameter map and becomes the single file part
			// below.
			JSONObject multiparts = (JSONObject) MemeUtils.optObject(params, "multiparts");
			params.remove("multiparts");
			HashMap<String, String> map = new HashMap<String, String>();
			Iterator<String> keys = params.keys();
			while (keys.hasNext()) {
				String name = keys.next();
				map.put(name, String.valueOf(MemeUtils.optObject(params, name)));
			}
			String path = MemeUtils.optStringOrNull(multiparts, "path");
			String uploadDir = StorageManager.getInstance().getUploadedDir();
			// Files outside the upload folder are copied there first
			if (!path.startsWith(uploadDir)) {
				// The copy keeps the file name, and the part's path is switched only when copying
				// succeeds, so a failed copy still uploads from the original location.
				File file = new File(path);
				String name = file.getName();
				File copy = new File(uploadDir, name);
				String absolutePath = copy.getAbsolutePath();
				if (StorageManager.getInstance().copyFile(file, copy)) {
					MemeUtils.putString(multiparts, "path", absolutePath);
				}
			}
			ArrayList<HashMap<String, String>> parts = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> part = new HashMap<String, String>();
			Iterator<String> partKeys = multiparts.keys();
			while (partKeys.hasNext()) {
				String name = partKeys.next();
				Object value = multiparts.opt(name);
				if (value != null) {
					part.put(name, String.valueOf(value));
				}
			}
			parts.add(part);
			String ticket;
			// The primary server is called with a null key, while other servers get the caller's
			// key.
			if (client.getServerUrl().equalsIgnoreCase("http://primary.example")) {
				ticket = client.sendMultipartRequest(handler, null, map, parts);
			} else {
				ticket = client.sendMultipartRequest(handler, key, map, parts);
			}
			if (ticket != null) {
				responses.put(ticket, request);
			} else {
				String requestId = MemeUtils.optStringOrNull(request, "requestId");
				callbackQueue.execute(new SyncManager$46(this, data, requestId, round));
			}
		}
	}

	/**
	 * Registers the request under a "file-<label>-<seconds>-<random>-<hash>" key in `responses`
	 * before handing the item to the uploader, so the uploader's reply under that key can be
	 * matched. The size limit is 1632 for the primary server and 2048 for others.
	 */
	private void queueFileUpload(JSONObject item, String requestId, String round) {
		String label = MemeUtils.optStringOrNull((JSONObject) MemeUtils.optObject(item, "multiparts"), "label");
		String key = String.format(Locale.US, "file-%s-%d-%d-%d", label,
				Integer.valueOf((int) (System.currentTimeMillis() / 1000L)), Integer.valueOf(random.nextInt()),
				Integer.valueOf(item.hashCode()));
		JSONObject request = new JSONObject();
		MemeUtils.putString(request, "requestId", requestId);
		MemeUtils.putObject(request, "data", item);
		if (round != null) {
			MemeUtils.putString(request, "round", round);
		}
		responses.put(key, request);
		if (client.getServerUrl().equalsIgnoreCase("http://primary.example")) {
			fileUploader.setMaxSize(1632);
		} else {
			fileUploader.setMaxSize(2048);
		}
		fileUploader.fetch(item, key);
	}

	/**
	 * With retry set, uploads and server checks are cleaned up first; 16 is at least 3, so
	 * cleanupRequest does not post an auto state for it. A key held in `pendingRequests` is
	 * completed; any other key is offered to the worker of every round.
	 */
	void handleRequestCancelled(JSONObject request, String key, boolean retry) {
		if (retry) {
			cleanupRequest(request, true, 16);
		}
		if (pendingRequests.containsKey(key)) {
			completeRequest(key);
		} else {
			for (String round : rounds.keySet()) {
				HashMap map = (HashMap) rounds.get(round);
				if (map != null) {
					SyncControl worker = (SyncControl) map.get("worker");
					if (worker != null) {
						worker.sync(key);
					}
				}
			}
		}
	}

	/**
	 * After cleanup, a convert request (action -1) goes to completeConvert, a key in
	 * `pendingRequests` to completeRequest, and anything else to the worker of the named round
	 * with the success and retryable flags.
	 */
	void handleRequestFailed(JSONObject request, String key, boolean success, boolean retryable, int retry,
			String round) {
		cleanupRequest(request, success, retry);
		if (MemeUtils.optIntOrDefault(request, "action", -2) == -1) {
			completeConvert(key);
		} else if (pendingRequests.containsKey(key)) {
			completeRequest(key);
		} else if (round != null && rounds.containsKey(round)) {
			HashMap map = (HashMap) rounds.get(round);
			if (map != null) {
				SyncControl worker = (SyncControl) map.get("worker");
				if (worker != null) {
					worker.syncWithFlags(key, success, retryable);
				}
			}
		}
	}

	/**
	 * Applies a successful reply. Ids the server already reported are pruned first; then action 44
	 * deletes only its own row, and calendar-level actions 0, 1, 11 and 14 use
	 * deleteCalendarRecords, where remove_item holds calendar ids. All other actions delete done
	 * rows and rows by remote id.
	 */
	void handleRequestDone(JSONObject request, JSONArray remoteIds, JSONArray staleRecords) {
		int action = MemeUtils.optIntOrDefault(request, "action", -2);
		JSONArray doneItems = (JSONArray) MemeUtils.optObject(request, "done_item");
		JSONArray removeItems = (JSONArray) MemeUtils.optObject(request, "remove_item");
		pruneSyncedIds(remoteIds, doneItems, removeItems);
		if (action == 44) {
			long pk = MemeUtils.optLongOrDefault(request, "pk", -1L);
			if (pk != -1L) {
				JSONArray ids = new JSONArray();
				ids.put(pk);
				deleteRecords(ids, null);
			}
		} else if (action != 11 && action != 0 && action != 1 && action != 14) {
			if (doneItems != null && doneItems.length() > 0 || removeItems != null && removeItems.length() > 0) {
				deleteRecords(doneItems, removeItems);
			}
		} else if (doneItems != null && doneItems.length() > 0 || removeItems != null && removeItems.length() > 0) {
			deleteCalendarRecords(doneItems, removeItems);
		}
		if (staleRecords != null && staleRecords.length() > 0) {
			deleteStaleRecords(staleRecords);
		}
	}

	/**
	 * On success the server URL comes from the reply data, defaulting to the relay URL, and is
	 * persisted. On failure the primary URL is used, and it is persisted only when `fallback` is
	 * set. The client is switched in both cases before SyncManager$6 is posted.
	 */
	void applyServerCheck(JSONObject request, boolean success, boolean fallback) {
		String server;
		if (success) {
			server = MemeUtils.optStringOrNull((JSONObject) MemeUtils.optObject(request, "data"), "url");
			if (server == null) {
				server = "http://relay.example";
			}
			setServer(server, false);
		} else {
			if (fallback) {
				setServer("http://primary.example", false);
			}
			server = "http://primary.example";
		}
		client.setServerUrl(server);
		handler.post(new SyncManager$6(this, server));
	}

	/**
	 * Merges a calendar-level update (dispatchTask passes -1 for item action 2 and 0 for action 3)
	 * into queued tasks. It walks `tasks`, skipping types 9 and 10, trims or drops conflicting
	 * tasks, and appends the change to the last trimmed action 11 task that still has items.
	 */
	private boolean attachToPendingTask(String local, int action, JSONObject change) {
		int size = tasks.size();
		JSONArray match = null;
		for (int idx = 0; idx < size; idx++) {
			JSONObject task = tasks.get(idx);
			int type = MemeUtils.optIntOrDefault(task, "task", -2);
			if (type != 9 && type != 10) {
				JSONObject data = (JSONObject) MemeUtils.optObject(task, "data");
				String calendarLocal = MemeUtils.optStringOrNull(data, "calendar_local");
				int dataAction = MemeUtils.optIntOrDefault(data, "action", -2);
				// Types 3, 2, 18 and 17 are single-item tasks; for the same calendar they are
				// dropped outright at the end of this check.
				if (type != 3 && type != 2 && type != 18 && type != 17) {
					// For item-level tasks (actions 21 to 74) of the same calendar, items whose
					// mimetype equals `action` are dropped. With -1 no item is kept, so the whole
					// task goes. Example: action 0 against items of mimetype 0, 0 and 3 keeps only
					// the mimetype 3 item.
					if (calendarLocal != null && calendarLocal.equalsIgnoreCase(local) && dataAction >= 21
							&& dataAction <= 74) {
						JSONArray items = (JSONArray) MemeUtils.optObject(data, "data");
						JSONArray kept = new JSONArray();
						if (action != -1) {
							int length = items.length();
							for (int i = 0; i < length; i++) {
								JSONObject item = (JSONObject) MemeUtils.optObjectAt(items, i);
								MemeUtils.optStringOrNull(item, "local");
								if (MemeUtils.optIntOrDefault(item, "mimetype", -1) != action) {
									kept.put(item);
								}
							}
						}
						if (kept.length() == 0) {
							// Removing by index shifts the later entries left, so idx and size
							// step back to visit the next task at the same index.
							tasks.remove(idx);
							idx--;
							size--;
						} else {
							MemeUtils.putObject(data, "data", kept);
						}
					} else if (dataAction == 11) {
						JSONArray items = (JSONArray) MemeUtils.optObject(data, "data");
						JSONArray kept = new JSONArray();
						int length = items.length();
						for (int i = 0; i < length; i++) {
							JSONObject item = (JSONObject) MemeUtils.optObjectAt(items, i);
							String itemLocal = MemeUtils.optStringOrNull(item, "local");
							int itemAction = MemeUtils.optIntOrDefault(item, "action", -2);
							// In action 11 tasks, items of this local are dropped: with -1 those
							// with item actions 2 to 5, otherwise only actions 3 and 5; other
							// locals are kept.
							if (action == -1) {
								if (itemAction != 2 && itemAction != 3 && itemAction != 4 && itemAction != 5
										|| !itemLocal.equalsIgnoreCase(local)) {
									kept.put(item);
								}
							} else if (itemAction != 3 && itemAction != 5 || !itemLocal.equalsIgnoreCase(local)) {
								kept.put(item);
							}
						}
						if (kept.length() == 0) {
							tasks.remove(idx);
							idx--;
							size--;
						} else {
							MemeUtils.putObject(data, "data", kept);
							// The change's row id joins done_item so the surviving task deletes
							// that log row after it succeeds.
							JSONArray doneItems = (JSONArray) MemeUtils.optObject(data, "done_item");
							if (change.has("pk")) {
								doneItems.put(MemeUtils.optLongOrDefault(change, "pk", -1L));
							}
							match = kept;
						}
					}
				} else if (calendarLocal != null && calendarLocal.equalsIgnoreCase(local)) {
					tasks.remove(idx);
					idx--;
					size--;
				}
			}
		}
		boolean attached;
		// Only a non-null change is appended, and only to the last matching list; the return value
		// tells dispatchTask to remove that change from its own task.
		if (match != null && change != null) {
			attached = true;
			match.put(change);
		} else {
			attached = false;
		}
		return attached;
	}

	/**
	 * Merges a calendar removal whose local is `locals`. Item-level tasks of that calendar are
	 * dropped, and items of that local leave calendar tasks with action 0, 11 or 1. Only an action
	 * 1 task that still has items can absorb the change, gaining its pk and local in the cleanup
	 * lists. With a null change it only purges.
	 */
	private boolean attachToPendingSend(String locals, JSONObject change) {
		int size = tasks.size();
		JSONArray match = null;
		for (int idx = 0; idx < size; idx++) {
			JSONObject task = tasks.get(idx);
			int type = MemeUtils.optIntOrDefault(task, "task", -2);
			if (type != 9 && type != 10) {
				JSONObject data = (JSONObject) MemeUtils.optObject(task, "data");
				String calendarLocal = MemeUtils.optStringOrNull(data, "calendar_local");
				int action = MemeUtils.optIntOrDefault(data, "action", -2);
				// Item-level tasks of a removed calendar are dropped whole, since their items
				// belong to that calendar.
				if (calendarLocal != null && calendarLocal.equalsIgnoreCase(locals) && action >= 21 && action <= 74) {
					tasks.remove(idx);
					idx--;
					size--;
				} else if (action == 0 || action == 11 || action == 1) {
					JSONArray items = (JSONArray) MemeUtils.optObject(data, "data");
					JSONArray kept = new JSONArray();
					int length = items.length();
					for (int i = 0; i < length; i++) {
						JSONObject item = (JSONObject) MemeUtils.optObjectAt(items, i);
						if (!MemeUtils.optStringOrNull(item, "local").equalsIgnoreCase(locals)) {
							kept.put(item);
						}
					}
					if (kept.length() == 0) {
						tasks.remove(idx);
						idx--;
						size--;
					} else {
						MemeUtils.putObject(data, "data", kept);
						// Only action 1 tasks, the calendar removals, take over the change;
						// updates and creates only lose the matching items.
						if (action == 1 && change != null) {
							JSONArray doneItems = (JSONArray) MemeUtils.optObject(data, "done_item");
							if (change.has("pk")) {
								doneItems.put(MemeUtils.optLongOrDefault(change, "pk", -1L));
							}
							((JSONArray) MemeUtils.optObject(data, "remove_item")).put(locals);
							match = kept;
						}
					}
				}
			}
		}
		boolean attached;
		if (match != null && change != null) {
			attached = true;
			match.put(change);
		} else {
			attached = false;
		}
		return attached;
	}

	/**
	 * Merges an item removal into tasks of the same calendar. Matching items leave item-level
	 * tasks. Tasks with action 32, 47, 60 or 73 that still have items absorb the change when
	 * `attach` is set, and single-item tasks for the same calendar and local are dropped. Without
	 * a change local nothing in the item-level branch matches.
	 */
	boolean attachToPendingRemove(String calendarLocal, JSONObject change, boolean attach) {
		int size = tasks.size();
		JSONArray match = null;
		String local;
		if (change != null) {
			local = MemeUtils.optStringOrNull(change, "local");
		} else {
			local = null;
		}
		for (int idx = 0; idx < size; idx++) {
			JSONObject task = tasks.get(idx);
			int type = MemeUtils.optIntOrDefault(task, "task", -2);
			if (type != 9 && type != 10) {
				JSONObject data = (JSONObject) MemeUtils.optObject(task, "data");
				String taskCalendar = MemeUtils.optStringOrNull(data, "calendar_local");
				String taskLocal = MemeUtils.optStringOrNull(data, "local");
				int action = MemeUtils.optIntOrDefault(data, "action", -2);
				if (type != 3 && type != 2 && type != 18 && type != 17) {
					if (local != null && taskCalendar != null && taskCalendar.equalsIgnoreCase(calendarLocal)
							&& action >= 21 && action <= 74) {
						JSONArray items = (JSONArray) MemeUtils.optObject(data, "data");
						JSONArray kept = new JSONArray();
						int length = items.length();
						for (int i = 0; i < length; i++) {
							JSONObject item = (JSONObject) MemeUtils.optObjectAt(items, i);
							if (!MemeUtils.optStringOrNull(item, "local").equalsIgnoreCase(local)) {
								kept.put(item);
							}
						}
						if (kept.length() == 0) {
							tasks.remove(idx);
							idx--;
							size--;
						} else {
							MemeUtils.putObject(data, "data", kept);
							// Only tasks processTask sends through sendDeleteRequest (32, 47, 60,
							// 73) can absorb the removal, taking its pk and local into their
							// cleanup lists.
							if ((action == 32 || action == 47 || action == 60 || action == 73) && taskCalendar != null
									&& taskCalendar.equalsIgnoreCase(calendarLocal) && attach) {
								JSONArray doneItems = (JSONArray) MemeUtils.optObject(data, "done_item");
								if (change.has("pk")) {
									doneItems.put(MemeUtils.optLongOrDefault(change, "pk", -1L));
								}
								((JSONArray) MemeUtils.optObject(data, "remove_item")).put(local);
								match = kept;
							}
						}
					}
				} else if (taskCalendar != null && local != null && taskCalendar.equalsIgnoreCase(calendarLocal)
						&& taskLocal.equalsIgnoreCase(local)) {
					tasks.remove(idx);
					idx--;
					size--;
				}
			}
		}
		boolean attached;
		// Returns true only when attaching was requested and a surviving list was found; callers
		// passing false use this just for purging.
		if (match != null && attach) {
			attached = true;
			match.put(change);
		} else {
			attached = false;
		}
		return attached;
	}

	/**
	 * Deletes action-log rows by row id (skipping -1 placeholders) and by remote id in one batch.
	 * It returns true even when the batch fails, and the failure is only printed.
	 */
	private boolean deleteRecords(JSONArray rowIds, JSONArray remoteIds) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		if (rowIds != null && rowIds.length() > 0) {
			int length = rowIds.length();
			for (int i = 0; i < length; i++) {
				long rowId = MemeUtils.optLongAt(rowIds, i);
				if (rowId != -1L) {
					ops.add(ContentProviderOperation.newDelete(
							ContentUris.withAppendedId(PhotoCalendarContract.ActionLogTable.contentUri, rowId)).build());
				}
			}
		}
		if (remoteIds != null && remoteIds.length() > 0) {
			int length = remoteIds.length();
			for (int i = 0; i < length; i++) {
				String remoteId = MemeUtils.optStringAt(remoteIds, i);
				if (remoteId != null) {
					String[] args = { remoteId };
					ops.add(ContentProviderOperation.newDelete(PhotoCalendarContract.ActionLogTable.contentUri)
							.withSelection("remote_id = ?", args).build());
				}
			}
		}
		if (ops.size() > 0) {
			try {
				context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", ops);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Serializes under the manager lock, so it cannot interleave with readJsonFile or the
	 * synchronized backup updaters. It overwrites the whole file in the app's files dir as UTF-8
	 * and returns false if opening or writing fails.
	 */
	synchronized boolean saveJsonFile(JSONObject object, String name) {
		boolean saved = false;
		File file = new File(context.getFilesDir(), name);
		try {
			FileOutputStream stream = new FileOutputStream(file);
			stream.write(object.toString().getBytes("UTF-8"));
			stream.close();
			saved = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return saved;
	}

	/**
	 * The album list is read on the caller's thread; the sync work runs as SyncManager$38 on
	 * backgroundQueue, and the result is true however that job ends.
	 */
	private boolean syncAutoAlbums(boolean manual, UserStore account) {
		ArrayList<ContentValues> albums = PhotoDatabase.listAlbums(context);
		backgroundQueue.execute(new SyncManager$38(this, albums, account, Boolean.valueOf(manual)));
		return true;
	}

	/**
	 * Counts the synced action log entries of a calendar for the given kind.
	 */
	Bundle countActions(int kind, long calendarId) {
		int last = 0;
		String[] projection = { "day" };
		String[] args = new String[3];
		args[0] = String.valueOf(calendarId);
		int fromAction;
		int toAction;
		// Each kind maps to an action range: kind 0 gives 33–47, kind 3 gives 21–32, kind 1 gives
		// 48–60, kind 2 gives 61–73, and kind 4 gives 0–11. Any other kind queries only action 0.
		if (kind == 0) {
			fromAction = 33;
			toAction = 47;
		} else if (kind == 3) {
			fromAction = 21;
			toAction = 32;
		} else if (kind == 1) {
			fromAction = 48;
			toAction = 60;
		} else if (kind == 2) {
			fromAction = 61;
			toAction = 73;
		} else if (kind == 4) {
			toAction = 11;
			fromAction = 0;
		} else {
			toAction = 0;
			fromAction = 0;
		}
		args[1] = String.valueOf(fromAction);
		args[2] = String.valueOf(toAction);
		// Only rows that already carry a remote id are counted, ordered by day so the first and
		// last rows give the range.
		Cursor cursor = context.getContentResolver()
				.query(PhotoCalendarContract.ActionLogTable.contentUri, projection,
						"calendar = ?  AND remote_id IS NOT NULL AND action_type >= ? AND action_type <= ?", args,
						"day ASC");
		int count;
		int first;
		if (cursor != null) {
			count = cursor.getCount();
			first = cursor.moveToFirst() ? cursor.getInt(0) : 0;
			if (cursor.moveToLast()) {
				last = cursor.getInt(0);
			}
			cursor.close();
		} else {
			first = 0;
			count = 0;
		}
		Bundle bundle = new Bundle();
		bundle.putInt("total", count);
		bundle.putInt("start", first);
		bundle.putInt("end", last);
		// "all" repeats the total here, keeping the same bundle shape as countEvents.
		bundle.putInt("all", count);
		return bundle;
	}

	/**
	 * Collects url items per calendar and sends them once 50 are batched.
	 */
	final String batchItem(JSONObject item, JSONArray hashes, String dataKey, String fileHash, String key) {
		int action = MemeUtils.optIntOrDefault(item, "action", -2);
		// Only actions 33 and 48 are batched; other items return null without being sent, so
		// callers must send them another way.
		if (action == 33 || action == 48) {
			JSONObject content = new JSONObject();
			Iterator<String> iterator = item.keys();
			while (iterator.hasNext()) {
				String name = iterator.next();
				MemeUtils.putObject(content, name, MemeUtils.optObject(item, name));
			}
			content.remove("start");
			content.remove("end");
			content.remove("calendar");
			content.remove("calendar_sid");
			content.remove("calendar_local");
			content.remove("multiparts");
			content.remove("action");
			MemeUtils.putString(content, "file_hash", fileHash);
			if (hashes != null) {
				// Unlike sendItem, the hashes go into the batch entry as JSON text rather than as
				// an array.
				MemeUtils.putString(content, "hashes", hashes.toString());
			}
			String calendarSid = MemeUtils.optStringOrNull(item, "calendar_sid");
			JSONObject batch = batches.get(calendarSid);
			// A batch takes its action and calendar_local from the first item for that calendar
			// sid; later items are added to its data list as they come.
			if (batch == null) {
				batch = new JSONObject();
				MemeUtils.putString(batch, "calendar_sid", calendarSid);
				MemeUtils.putString(batch, "calendar_local", MemeUtils.optStringOrNull(item, "calendar_local"));
				MemeUtils.putInt(batch, "action", action);
				MemeUtils.putObject(batch, "data", new JSONArray());
				batches.put(calendarSid, batch);
			}
			JSONArray list = (JSONArray) MemeUtils.optObject(batch, "data");
			list.put(content);
			// The 50th item flushes the batch: it is serialized, removed from `batches`, and sent.
			// Within this branch the action is 33 or 48, so sendTokenRequest is the call taken;
			// the ticket is returned only on flush.
			if (list.length() >= 50) {
				String json = batch.toString();
				batches.remove(calendarSid);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("action", String.valueOf(action));
				map.put("json", json);
				return action != 33 && action != 48 ? client.sendDeleteRequest(handler, map)
						: client.sendTokenRequest(handler, map);
			}
		}
		return null;
	}

	/**
	 * Wraps one calendar row as an action 0 request with a single calendar entry; it returns null
	 * when the row is missing or the cursor is null.
	 */
	JSONObject buildCalendarSnapshot(long calendarId) {
		JSONObject result = null;
		Uri uri = ContentUris.withAppendedId(PhotoCalendarContract.CalendarsTable.contentUri, calendarId);
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				JSONObject calendar = cursorToCalendarJson(cursor, getDeviceId(), client.getAccountState().getSid());

				result = new JSONObject();
				MemeUtils.putInt(result, "action", 0);
				MemeUtils.putLong(result, "calendar", calendarId);

				JSONArray array = new JSONArray();
				MemeUtils.putObject(result, "data", array);
				array.put(calendar);
			}
			cursor.close();
		}

		return result;
	}

	/**
	 * Drops queued tasks of exactly `type` whose data names the same calendar (case-insensitive)
	 * and local.
	 */
	private void removeTasks(String local, String calendarLocal, int type) {
		int size = tasks.size();
		for (int idx = 0; idx < size; idx++) {
			JSONObject task = tasks.get(idx);
			int taskType = MemeUtils.optIntOrDefault(task, "task", -2);
			if (taskType != 9 && taskType != 10) {
				JSONObject data = (JSONObject) MemeUtils.optObject(task, "data");
				String taskCalendar = MemeUtils.optStringOrNull(data, "calendar_local");
				String taskLocal = MemeUtils.optStringOrNull(data, "local");
				// Both locals must be present for the match; taskLocal is read without a null
				// check.
				if (taskType == type && taskCalendar != null && taskCalendar.equalsIgnoreCase(calendarLocal)
						&& taskLocal.equalsIgnoreCase(local)) {
					tasks.remove(idx);
					idx--;
					size--;
				}
			}
		}
	}

	/**
	 * Posted to backgroundQueue so the state change runs after background jobs already queued.
	 */
	private void postAutoState(boolean running, String finalServer) {
		backgroundQueue.execute(new SyncManager$8(this, Boolean.valueOf(running), finalServer));
	}

	/**
	 * Merges an item update into item-level tasks of the same calendar. Items with the same local
	 * and the same action are dropped, so the newer change replaces them. A surviving task with
	 * action 32, 47, 60 or 73 takes the change's pk and becomes the match.
	 */
	private boolean attachToPendingUpdate(String calendarLocal, JSONObject change) {
		int size = tasks.size();
		JSONArray match = null;
		String local = change != null ? MemeUtils.optStringOrNull(change, "local") : null;
		int action = MemeUtils.optIntOrDefault(change, "action", -2);
		for (int idx = 0; idx < size; idx++) {
			JSONObject task = tasks.get(idx);
			int type = MemeUtils.optIntOrDefault(task, "task", -2);
			JSONObject data = (JSONObject) MemeUtils.optObject(task, "data");
			// Calendar-level and single-item task types (1, 2, 3, 9, 10, 17, 18) are never touched
			// here.
			if (type != 9 && type != 10 && type != 2 && type != 3 && type != 1 && type != 17 && type != 18) {
				String taskCalendar = MemeUtils.optStringOrNull(data, "calendar_local");
				int dataAction = MemeUtils.optIntOrDefault(data, "action", -2);
				if (taskCalendar != null && taskCalendar.equalsIgnoreCase(calendarLocal) && dataAction >= 21
						&& dataAction <= 74) {
					JSONArray items = (JSONArray) MemeUtils.optObject(data, "data");
					JSONArray kept = new JSONArray();
					int length = items.length();
					for (int i = 0; i < length; i++) {
						JSONObject item = (JSONObject) MemeUtils.optObjectAt(items, i);
						String itemLocal = MemeUtils.optStringOrNull(item, "local");
						int itemAction = MemeUtils.optIntOrDefault(item, "action", -2);
						if (!itemLocal.equalsIgnoreCase(local) || itemAction != action) {
							kept.put(item);
						}
					}
					if (kept.length() == 0) {
						tasks.remove(idx);
						idx--;
						size--;
					} else {
						MemeUtils.putObject(data, "data", kept);
						if (dataAction == 32 || dataAction == 47 || dataAction == 60 || dataAction == 73) {
							JSONArray doneItems = (JSONArray) MemeUtils.optObject(data, "done_item");
							if (change.has("pk")) {
								doneItems.put(MemeUtils.optLongOrDefault(change, "pk", -1L));
							}
							match = kept;
						}
					}
				}
			}
		}
		boolean attached;
		if (match != null) {
			attached = true;
			match.put(change);
		} else {
			attached = false;
		}
		return attached;
	}

	/**
	 * Deletes action-log rows by row id and, for each id in the second array, every row whose
	 * calendar or local_id equals it. It reports true regardless of the batch outcome.
	 */
	boolean deleteCalendarRecords(JSONArray rowIds, JSONArray calendarIds) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		if (rowIds != null && rowIds.length() > 0) {
			int length = rowIds.length();
			for (int i = 0; i < length; i++) {
				long rowId = MemeUtils.optLongAt(rowIds, i);
				if (rowId != -1L) {
					ops.add(ContentProviderOperation.newDelete(
							ContentUris.withAppendedId(PhotoCalendarContract.ActionLogTable.contentUri, rowId)).build());
				}
			}
		}
		if (calendarIds != null && calendarIds.length() > 0) {
			int length = calendarIds.length();
			for (int i = 0; i < length; i++) {
				long calendarId = MemeUtils.optLongAt(calendarIds, i);
				if (calendarId != -1L) {
					String[] args = { String.valueOf(calendarId), String.valueOf(calendarId) };
					ops.add(ContentProviderOperation.newDelete(PhotoCalendarContract.ActionLogTable.contentUri)
							.withSelection("calendar = ? OR local_id = ?", args).build());
				}
			}
		}
		if (ops.size() > 0) {
			try {
				context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", ops);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Drops acknowledged log rows by remote id, then stale ones by timestamp.
	 */
	private void cleanupRecords(JSONArray removeIds, JSONArray staleRecords) {
		if (removeIds != null && removeIds.length() > 0) {
			deleteRecords((JSONArray) null, removeIds);
		}
		if (staleRecords != null && staleRecords.length() > 0) {
			deleteStaleRecords(staleRecords);
		}
	}

	/**
	 * Picks how to send an item that has a file part. A hash known by path reuses it. A file the
	 * uploader has not cached is queued for upload. An existing file is hashed and either reuses a
	 * stored data key or asks the server with a file check. Otherwise nothing is sent and
	 * SyncManager$27 is posted.
	 */
	private void sendMultipartItem(JSONObject item, int retry, String requestId, String round) {
		int action = MemeUtils.optIntOrDefault(item, "action", -2);
		JSONObject multiparts = (JSONObject) MemeUtils.optObject(item, "multiparts");
		String path = MemeUtils.optStringOrNull(multiparts, "path");
		String label = MemeUtils.optStringOrNull(multiparts, "label");
		String localUid = getDeviceId();
		String serverUid = this.client.getAccountState().getSid();
		JSONObject known = findHashByPath(label);
		int isAuto = MemeUtils.optIntOrDefault(item, "is_auto", 0);
		int mimetype = MemeUtils.optIntOrDefault(item, "mimetype", 0);
		boolean skip;
		boolean uploading;
		String ticket;
		// The stored entry is reused only when the lookup object holds both fields; anything else
		// falls through as unknown.
		if (known != null && known.length() == 2) {
			// A manual (is_auto 0) item with action 33 or 48 whose file is already known is
			// skipped, and SyncManager$26 reports it.
			if (isAuto == 0 && (action == 33 || action == 48)) {
				skip = true;
				uploading = false;
				ticket = null;
			} else {
				String fileHash = MemeUtils.optStringOrNull(known, "file_hash");
				ticket = sendItem(item,
						MemeUtils.buildCacheKeysForType(fileHash,
								MemeUtils.optIntOrDefault(item, "ctime", 0),
								MemeUtils.optIntOrDefault(item, "day", 0),
								MemeUtils.optIntOrDefault(item, "time", 0),
								MemeUtils.optStringOrNull(item, "local"), localUid,
								MemeUtils.optStringOrNull(item, "calendar_sid"), serverUid, mimetype),
						MemeUtils.optStringOrNull(known, "data_key"), fileHash, String.valueOf(action));
				uploading = false;
				skip = false;
			}
		} else if (!fileUploader.isCached(item)) {
			ticket = null;
			skip = true;
			uploading = true;
			queueFileUpload(item, requestId, round);
		} else if (path != null && new File(path).exists()) {
			// The file hash is computed on the calling thread, and the hashes array built from it
			// is stored on the item for the file check.
			String fileHash = MemeUtils.computeFileSha1(path);
			JSONArray hashes = MemeUtils.buildCacheKeysForType(fileHash,
					MemeUtils.optIntOrDefault(item, "ctime", 0),
					MemeUtils.optIntOrDefault(item, "day", 0),
					MemeUtils.optIntOrDefault(item, "time", 0),
					MemeUtils.optStringOrNull(item, "local"), localUid,
					MemeUtils.optStringOrNull(item, "calendar_sid"), serverUid, mimetype);
			JSONObject stored = findDataKey(fileHash);
			if (stored != null && stored.length() == 2) {
				ticket = sendItem(item, hashes, MemeUtils.optStringOrNull(stored, "data_key"), fileHash,
						String.valueOf(action));
				uploading = false;
				skip = false;
			} else {
				MemeUtils.putObject(item, "hashes", hashes);
				MemeUtils.putString(item, "file_hash", fileHash);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("calendar_local", MemeUtils.optStringOrNull(item, "calendar_local"));
				map.put("calendar_sid", MemeUtils.optStringOrNull(item, "calendar_sid"));
				map.put("device_id", MemeUtils.optStringOrNull(item, "device_id"));
				map.put("file_hash", MemeUtils.optStringOrNull(item, "file_hash"));
				// The first two cache keys go out as "psig" and "csig"; buildCacheKeysForType must
				// return at least two entries.
				map.put("psig", MemeUtils.optStringAt(hashes, 0));
				map.put("csig", MemeUtils.optStringAt(hashes, 1));
				// Same target mapping as uploadMultipart: client type 2 gives 131074 and anything
				// else 262148.
				int targetType = this.client.getTargetType();
				if (targetType == 4) {
					map.put("target", String.valueOf(262148));
				} else if (targetType == 2) {
					map.put("target", String.valueOf(131074));
				} else {
					map.put("target", String.valueOf(262148));
				}
				if (this.client.getServerUrl().equalsIgnoreCase("http://primary.example")) {
					map.put("proxy", String.valueOf(1));
				} else {
					map.put("proxy", String.valueOf(0));
				}
				ticket = this.client.sendFileCheckRequest(handler, map);
				uploading = false;
				skip = false;
			}
		} else {
			ticket = null;
			skip = false;
			uploading = false;
		}
		// Any ticket registers the request record, so the reply can be matched in `responses`.
		if (ticket != null) {
			JSONObject request = new JSONObject();
			MemeUtils.putString(request, "requestId", requestId);
			MemeUtils.putObject(request, "data", item);
			MemeUtils.putInt(request, "retry", retry);
			if (round != null) {
				MemeUtils.putString(request, "round", round);
			}
			responses.put(ticket, request);
		} else if (skip) {
			if (!uploading) {
				callbackQueue.execute(new SyncManager$26(this, item, requestId));
			}
		} else {
			callbackQueue.execute(new SyncManager$27(this, item, requestId, round));
		}
	}

	/**
	 * Merges an item create into queued action 21 tasks of the same calendar: earlier items with
	 * the same local and action are replaced by this change. Unlike the update path, any surviving
	 * task becomes the match.
	 */
	private boolean attachToPendingItemCreate(String calendarLocal, JSONObject change) {
		int size = tasks.size();
		JSONArray match = null;
		String local = change != null ? MemeUtils.optStringOrNull(change, "local") : null;
		int action = MemeUtils.optIntOrDefault(change, "action", -2);
		for (int idx = 0; idx < size; idx++) {
			JSONObject task = tasks.get(idx);
			int type = MemeUtils.optIntOrDefault(task, "task", -2);
			JSONObject data = (JSONObject) MemeUtils.optObject(task, "data");
			if (type != 9 && type != 10 && type != 2 && type != 3 && type != 18 && type != 17) {
				String taskCalendar = MemeUtils.optStringOrNull(data, "calendar_local");
				int dataAction = MemeUtils.optIntOrDefault(data, "action", -2);
				if (taskCalendar != null && taskCalendar.equalsIgnoreCase(calendarLocal) && dataAction == 21) {
					JSONArray items = (JSONArray) MemeUtils.optObject(data, "data");
					JSONArray kept = new JSONArray();
					int length = items.length();
					for (int i = 0; i < length; i++) {
						JSONObject item = (JSONObject) MemeUtils.optObjectAt(items, i);
						String itemLocal = MemeUtils.optStringOrNull(item, "local");
						int itemAction = MemeUtils.optIntOrDefault(item, "action", -2);
						if (!itemLocal.equalsIgnoreCase(local) || itemAction != action) {
							kept.put(item);
						}
					}
					if (kept.length() == 0) {
						tasks.remove(idx);
						idx--;
						size--;
					} else {
						MemeUtils.putObject(data, "data", kept);
						match = kept;
					}
				}
			}
		}
		boolean attached;
		if (match != null) {
			attached = true;
			match.put(change);
		} else {
			attached = false;
		}
		return attached;
	}

	/**
	 * Only a matching id resets the counter and posts SyncManager$11; stale ids are ignored.
	 */
	private void finishPending(int id) {
		if (pendingCount == id) {
			pendingCount = 0;
			callbackQueue.execute(new SyncManager$11(this));
		}
	}

	/**
	 * Removes queued type 3 tasks for the same calendar and local.
	 */
	private void removeDeleteTasks(String local, String calendarLocal) {
		int size = tasks.size();
		for (int idx = 0; idx < size; idx++) {
			JSONObject task = tasks.get(idx);
			int type = MemeUtils.optIntOrDefault(task, "task", -2);
			if (type != 9 && type != 10) {
				JSONObject data = (JSONObject) MemeUtils.optObject(task, "data");
				String taskCalendar = MemeUtils.optStringOrNull(data, "calendar_local");
				String taskLocal = MemeUtils.optStringOrNull(data, "local");
				if (type == 3 && taskCalendar != null && taskCalendar.equalsIgnoreCase(calendarLocal)
						&& taskLocal.equalsIgnoreCase(local)) {
					tasks.remove(idx);
					idx--;
					size--;
				}
			}
		}
	}

	/**
	 * Starts a new sync round unless a round is still running; returns false when one is.
	 */
	private boolean startRound(boolean manual) {
		int now = (int) (System.currentTimeMillis() / 1000L);
		HashSet<String> idle = new HashSet<String>();
		boolean running = false;
		// A round counts as running only when its map holds "running" true; missing flags count as
		// idle, and idle rounds are collected for replacement.
		for (String key : rounds.keySet()) {
			HashMap round = (HashMap) rounds.get(key);
			if (round.containsKey("running") ? ((Boolean) round.get("running")).booleanValue() : false) {
				running = true;
				continue;
			}
			idle.add(key);
		}
		// The parked request is cleared before deciding; handleAutoSync parks it again if this
		// returns false.
		pendingRequests.remove("done");
		if (!running) {
			int type = client.getAccountState().getType();
			String localUid = getDeviceId();
			// A round needs an account whose low two type bits are set and a known device id.
			// Otherwise status 2 is reported, and true is still returned because nothing was
			// running.
			if ((type & 3) >= 1 && localUid != null) {
				for (String key : idle) {
					HashMap round = (HashMap) rounds.get(key);
					if (round != null) {
						SyncControl worker = (SyncControl) round.get("worker");
						if (worker != null) {
							// Idle rounds are reset and dropped, uploads cancelled and the task
							// list cleared, so nothing from an older round reaches the new worker.
							worker.reset();
						}
					}
					rounds.remove(key);
				}
				fileUploader.cancelAll();
				tasks.clear();
				backgroundQueue.execute(new SyncManager$19(this));
				resetProgress(manual);
				roundOpen = false;
				// roundId is assigned before the worker is built, because createWorker copies it
				// into the worker.
				roundId = String.format(Locale.US, "round-%d-%d",
						Integer.valueOf((int) (System.currentTimeMillis() / 1000L)), Integer.valueOf(random.nextInt()));
				SyncControl worker = createWorker();
				HashMap round = new HashMap();
				round.put("worker", worker);
				round.put("running", true);
				// "beat" records the start second of the round.
				round.put("beat", now);
				rounds.put(roundId, round);
				// The worker starts only after the round is registered, so callbacks carrying this
				// roundId already find it.
				worker.start();
			} else {
				notifyStatus(2, (String) null);
				maybeFinish();
			}
		}
		return !running;
	}

	/**
	 * Sends a status report as an action 15 job; runWaitingStep does not wait on such jobs, so a
	 * report does not hold up the worker's next step.
	 */
	private void reportStatus(final int status) {

		JSONObject data = new JSONObject();
		MemeUtils.putInt(data, "action", 15);
		MemeUtils.putInt(data, "status", status);

		String taskId = String.format(Locale.US, "auto-status-%d-%d-%d",
				Integer.valueOf((int) (System.currentTimeMillis() / 1000L)), Integer.valueOf(random.nextInt()),
				Integer.valueOf(data.hashCode()));

		JSONObject job = new JSONObject();
		MemeUtils.putObject(job, "data", data);
		pendingRequests.put(taskId, job);
		processTask(data, 0, taskId, roundId);
	}

	/**
	 * For a queued item delete: in item-level tasks of the same calendar with actions 21 to 47,
	 * items with action 43 and a different local are removed, and a task left empty is dropped.
	 */
	private void removeItemDeletes(String local, String calendarLocal) {
		int size = tasks.size();
		for (int idx = 0; idx < size; idx++) {
			JSONObject task = tasks.get(idx);
			int type = MemeUtils.optIntOrDefault(task, "task", -2);
			if (type != 9 && type != 10 && type != 2 && type != 3 && type != 1 && type != 18 && type != 17) {
				JSONObject data = (JSONObject) MemeUtils.optObject(task, "data");
				String taskCalendar = MemeUtils.optStringOrNull(data, "calendar_local");
				MemeUtils.optStringOrNull(data, "local");
				int action = MemeUtils.optIntOrDefault(data, "action", -2);
				if (taskCalendar != null && taskCalendar.equalsIgnoreCase(calendarLocal) && action >= 21
						&& action <= 47) {
					JSONArray items = (JSONArray) MemeUtils.optObject(data, "data");
					int length = items.length();
					int nulled = 0;
					for (int i = 0; i < length; i++) {
						JSONObject item = (JSONObject) MemeUtils.optObjectAt(items, i);
						String itemLocal = MemeUtils.optStringOrNull(item, "local");
						if (MemeUtils.optIntOrDefault(item, "action", -2) == 43 && !itemLocal.equalsIgnoreCase(local)) {
							// JSONArray.remove is only available from API 19
							if (Build.VERSION.SDK_INT >= 19) {
								// Removing by index shifts later items left, so i and length step
								// back.
								items.remove(i);
								i--;
								length--;
							} else {
								items.put(JSONObject.NULL);
								nulled++;
							}
						}
					}
					if (items.length() != 0 && nulled != items.length()) {
						if (Build.VERSION.SDK_INT < 19 && nulled > 0) {
							JSONArray compacted = new JSONArray();
							int count = items.length();
							for (int i = 0; i < count; i++) {
								JSONObject item = (JSONObject) MemeUtils.optObjectAt(items, i);
								if (!item.equals(JSONObject.NULL)) {
									compacted.put(item);
								}
							}
							if (compacted.length() > 0) {
								MemeUtils.putObject(data, "data", compacted);
							} else {
								tasks.remove(idx);
								idx--;
								size--;
							}
						}
					} else {
						tasks.remove(idx);
						idx--;
						size--;
					}
				}
			}
		}
	}

	/**
	 * Upserts hash-log rows keyed by file hash and path. A new pair is inserted with its data key
	 * and url (or nulls). An existing row is updated only when a new data key or url is given,
	 * keeping its old sid when the url is missing. Entries without a path are skipped.
	 */
	void saveFileHashes(JSONArray array) {
		if (array != null && array.length() > 0) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			int length = array.length();
			String[] projection = { "_id", "sid" };
			// The argument array is reused for each entry; the query reads it immediately, before
			// the next iteration overwrites it.
			String[] args = new String[2];
			for (int i = 0; i < length; i++) {
				JSONObject entry = (JSONObject) MemeUtils.optObjectAt(array, i);
				String fileHash = MemeUtils.optStringOrNull(entry, "file_hash");
				String dataKey = MemeUtils.optStringOrNull(entry, "data_key");
				String path = MemeUtils.optStringOrNull(entry, "path");
				String url = MemeUtils.optStringOrNull(entry, "url");
				if (path != null) {
					args[0] = fileHash;
					args[1] = path;
					Cursor cursor = context.getContentResolver()
							.query(PhotoCalendarContract.HashLogTable.contentUri, projection, "fhash=? AND path = ?",
									args, null);
					long rowId;
					String sid;
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							// With duplicate rows the loop leaves the last row's id and sid, so
							// only that row is updated.
							do {
								rowId = cursor.getLong(0);
								sid = cursor.getString(1);
							} while (cursor.moveToNext());
						} else {
							sid = null;
							rowId = -1L;
						}
						cursor.close();
					} else {
						sid = null;
						rowId = -1L;
					}
					if (rowId == -1L) {
						ContentValues values = new ContentValues();
						values.put("fhash", fileHash);
						values.put("path", path);
						if (dataKey != null) {
							values.put("datakey", dataKey);
						} else {
							values.putNull("datakey");
						}
						if (url != null) {
							values.put("sid", url);
						} else {
							values.putNull("sid");
						}
						ops.add(ContentProviderOperation.newInsert(PhotoCalendarContract.HashLogTable.contentUri)
								.withValues(values).build());
					} else if (dataKey != null || url != null) {
						String[] idArgs = { String.valueOf(rowId) };
						ContentProviderOperation.Builder builder = ContentProviderOperation
								.newUpdate(PhotoCalendarContract.HashLogTable.contentUri)
								.withSelection("_id = ?", idArgs);
						if (dataKey != null) {
							builder.withValue("datakey", dataKey);
						}
						if (url != null) {
							builder.withValue("sid", url);
						} else if (sid != null) {
							builder.withValue("sid", sid);
						}
						ops.add(builder.build());
					}
				}
			}
			// All inserts and updates go in one batch after the loop; failures are only printed.
			if (ops.size() > 0) {
				try {
					context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", ops);
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A request arriving while other jobs are outstanding is parked under "done" and replayed by
	 * retryPending; otherwise it runs at once.
	 */
	void queueDone(JSONObject object) {

		if (pendingRequests.size() > 0) {
			pendingRequests.put("done", object);
		} else {
			handleAutoSync(object);
		}
	}

	/**
	 * Deletes every hash-log row with each given file hash in one batch.
	 */
	private void deleteFilesByHash(JSONArray array) {
		if (array != null && array.length() > 0) {
			final int length = array.length();

			final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			for (int i = 0; i < length; i++) {
				String[] args = new String[] { MemeUtils.optStringAt(array, i) };
				ops.add(ContentProviderOperation
						.newDelete(PhotoCalendarContract.HashLogTable.contentUri)
						.withSelection("fhash = ?", args)
						.build());
			}

			if (ops.size() > 0) {
				try {
					context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", ops);
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Merges a calendar create into queued tasks whose data action is 0 (types other than 2, 3, 9,
	 * 10, 17, 18). Items with the same local and action are replaced, and any surviving task takes
	 * the change.
	 */
	private boolean attachToPendingCreate(JSONObject change) {
		int size = tasks.size();
		JSONArray match = null;
		String local = change != null ? MemeUtils.optStringOrNull(change, "local") : null;
		int action = MemeUtils.optIntOrDefault(change, "action", -2);
		for (int idx = 0; idx < size; idx++) {
			JSONObject task = tasks.get(idx);
			int op = MemeUtils.optIntOrDefault(task, "task", -2);
			JSONObject data = (JSONObject) MemeUtils.optObject(task, "data");
			if (op != 9 && op != 10 && op != 2 && op != 3 && op != 17
					&& (op != 18 && MemeUtils.optIntOrDefault(data, "action", -2) == 0)) {
				JSONArray list = (JSONArray) MemeUtils.optObject(data, "data");
				JSONArray kept = new JSONArray();
				int length = list.length();
				for (int i = 0; i < length; i++) {
					JSONObject item = (JSONObject) MemeUtils.optObjectAt(list, i);
					String localId = MemeUtils.optStringOrNull(item, "local");
					int itemAction = MemeUtils.optIntOrDefault(item, "action", -2);
					if (!localId.equalsIgnoreCase(local) || itemAction != action) {
						kept.put(item);
					}
				}
				if (kept.length() == 0) {
					tasks.remove(idx);
					idx--;
					size--;
				} else {
					MemeUtils.putObject(data, "data", kept);
					match = kept;
				}
			}
		}
		boolean attached;
		if (match != null) {
			attached = true;
			match.put(change);
		} else {
			attached = false;
		}
		return attached;
	}

	/**
	 * Merges a calendar update into queued action 11 tasks, replacing items with the same local
	 * and action and adding the change's pk to done_item of the surviving task.
	 */
	private boolean attachToPendingCalendarUpdate(JSONObject change) {
		int size = tasks.size();
		JSONArray match = null;
		String local = change != null ? MemeUtils.optStringOrNull(change, "local") : null;
		int action = MemeUtils.optIntOrDefault(change, "action", -2);
		for (int idx = 0; idx < size; idx++) {
			JSONObject task = tasks.get(idx);
			int op = MemeUtils.optIntOrDefault(task, "task", -2);
			JSONObject data = (JSONObject) MemeUtils.optObject(task, "data");
			if (op != 9 && op != 10 && op != 2 && op != 3 && op != 18
					&& (op != 17 && MemeUtils.optIntOrDefault(data, "action", -2) == 11)) {
				JSONArray list = (JSONArray) MemeUtils.optObject(data, "data");
				JSONArray kept = new JSONArray();
				int length = list.length();
				for (int i = 0; i < length; i++) {
					JSONObject item = (JSONObject) MemeUtils.optObjectAt(list, i);
					String localId = MemeUtils.optStringOrNull(item, "local");
					int itemAction = MemeUtils.optIntOrDefault(item, "action", -2);
					if (!localId.equalsIgnoreCase(local) || itemAction != action) {
						kept.put(item);
					}
				}
				if (kept.length() == 0) {
					tasks.remove(idx);
					idx--;
					size--;
				} else {
					MemeUtils.putObject(data, "data", kept);
					JSONArray doneItems = (JSONArray) MemeUtils.optObject(data, "done_item");
					if (change.has("pk")) {
						doneItems.put(MemeUtils.optLongOrDefault(change, "pk", -1L));
					}
					match = kept;
				}
			}
		}
		boolean attached;
		if (match != null) {
			attached = true;
			match.put(change);
		} else {
			attached = false;
		}
		return attached;
	}

	/**
	 * Merges the task's changes into pending tasks where possible and tells
	 * whether the task itself still has to be queued.
	 */
	private boolean dispatchTask(JSONObject task) {
		boolean send = false;
		// With no queued tasks there is nothing to merge into, so the task is always queued.
		if (tasks.size() > 0) {
			int type = MemeUtils.optIntOrDefault(task, "task", -2);
			// Single-item tasks of types 2, 3 and 17 are never merged themselves; they purge
			// conflicting queued tasks below and are then queued.
			if (type != 3 && type != 2 && type != 17) {
				JSONObject data = (JSONObject) MemeUtils.optObject(task, "data");
				JSONArray items = (JSONArray) MemeUtils.optObject(data, "data");
				int nulled = 0;
				int length = items.length();
				// Tasks with 10 or more items are queued as they are, without trying to merge.
				if (length >= 10) {
					send = true;
				} else {
					// Type 8 holds calendar removals; each item that attaches to a queued task
					// leaves this task.
					if (type == 8) {
						for (int i = 0; i < length; i++) {
							JSONObject item = (JSONObject) MemeUtils.optObjectAt(items, i);
							if (attachToPendingSend(MemeUtils.optStringOrNull(item, "local"), item)) {
								if (Build.VERSION.SDK_INT >= 19) {
									items.remove(i);
									i--;
									length--;
								} else {
									items.put(JSONObject.NULL);
									nulled++;
								}
							}
						}
					} else if (type == 7) {
						// Type 7 holds calendar updates: item action 1 uses the removal path, 2
						// and 3 use attachToPendingTask with -1 and 0, and any other action uses
						// the calendar update merge.
						for (int i = 0; i < length; i++) {
							JSONObject item = (JSONObject) MemeUtils.optObjectAt(items, i);
							String local = MemeUtils.optStringOrNull(item, "local");
							int itemAction = MemeUtils.optIntOrDefault(item, "action", -2);
							if (itemAction == 1 ? attachToPendingSend(local, item)
									: itemAction == 2 ? attachToPendingTask(local, -1, item)
									: itemAction == 3 ? attachToPendingTask(local, 0, item)
									: attachToPendingCalendarUpdate(item)) {
								if (Build.VERSION.SDK_INT >= 19) {
									items.remove(i);
									i--;
									length--;
								} else {
									items.put(JSONObject.NULL);
									nulled++;
								}
							}
						}
					} else if (type == 5) {
						// Type 5 holds item removals, always offered with attaching enabled.
						String calendarLocal = MemeUtils.optStringOrNull(data, "calendar_local");
						for (int i = 0; i < length; i++) {
							if (attachToPendingRemove(calendarLocal, (JSONObject) MemeUtils.optObjectAt(items, i), true)) {
								if (Build.VERSION.SDK_INT >= 19) {
									items.remove(i);
									i--;
									length--;
								} else {
									items.put(JSONObject.NULL);
									nulled++;
								}
							}
						}
					} else if (type == 4) {
						String calendarLocal = MemeUtils.optStringOrNull(data, "calendar_local");
						for (int i = 0; i < length; i++) {
							JSONObject item = (JSONObject) MemeUtils.optObjectAt(items, i);
							int itemAction = MemeUtils.optIntOrDefault(item, "action", -2);
							boolean attached;
							// Type 4 holds item updates. Removal actions 22, 34, 49 and 62 go to
							// the removal merge; action 43 first drops queued type 3 tasks for its
							// local.
							if (itemAction != 22 && itemAction != 34 && itemAction != 49 && itemAction != 62) {
								if (itemAction == 43) {
									removeDeleteTasks(MemeUtils.optStringOrNull(item, "local"), calendarLocal);
									attached = attachToPendingUpdate(calendarLocal, item);
								} else {
									attached = attachToPendingUpdate(calendarLocal, item);
								}
							} else {
								attached = attachToPendingRemove(calendarLocal, item, true);
							}
							if (attached) {
								if (Build.VERSION.SDK_INT >= 19) {
									items.remove(i);
									i--;
									length--;
								} else {
									items.put(JSONObject.NULL);
									nulled++;
								}
							}
						}
					} else if (type == 1) {
						// Type 1 holds item creates, and only its action 21 items are merged.
						String calendarLocal = MemeUtils.optStringOrNull(data, "calendar_local");
						for (int i = 0; i < length; i++) {
							JSONObject item = (JSONObject) MemeUtils.optObjectAt(items, i);
							if (MemeUtils.optIntOrDefault(item, "action", -2) == 21 && attachToPendingItemCreate(calendarLocal, item)) {
								if (Build.VERSION.SDK_INT >= 19) {
									items.remove(i);
									i--;
									length--;
								} else {
									items.put(JSONObject.NULL);
									nulled++;
								}
							}
						}
					} else if (type == 6) {
						// Type 6 holds calendar creates.
						for (int i = 0; i < length; i++) {
							if (attachToPendingCreate((JSONObject) MemeUtils.optObjectAt(items, i))) {
								if (Build.VERSION.SDK_INT >= 19) {
									items.remove(i);
									i--;
									length--;
								} else {
									items.put(JSONObject.NULL);
									nulled++;
								}
							}
						}
					}
					// On API 19 and up attached items are removed in place and nulled stays 0, so
					// the task is queued only if any items remain. Example: three items that all
					// attach leave none, and the task is not queued. Types without a branch keep
					// their items and are queued when non-empty.
					if (nulled > 0) {
						if (nulled < items.length()) {
							JSONArray compacted = new JSONArray();
							int count = items.length();
							for (int i = 0; i < count; i++) {
								JSONObject item = (JSONObject) MemeUtils.optObjectAt(items, i);
								if (!item.equals(JSONObject.NULL)) {
									compacted.put(item);
								}
							}
							if (compacted.length() > 0) {
								MemeUtils.putObject(data, "data", compacted);
								send = true;
							} else {
								send = false;
							}
						}
					} else if (items.length() > 0) {
						send = true;
					}
				}
			} else {
				JSONObject data = (JSONObject) MemeUtils.optObject(task, "data");
				String local = MemeUtils.optStringOrNull(data, "local");
				String calendarLocal = MemeUtils.optStringOrNull(data, "calendar_local");
				// A type 3 task clears matching item deletes and queued type 3 tasks; other
				// single-item types clear queued tasks of their own type.
				if (type == 3) {
					removeItemDeletes(local, calendarLocal);
					removeDeleteTasks(local, calendarLocal);
				} else {
					removeTasks(local, calendarLocal, type);
				}
				send = true;
			}
		} else {
			send = true;
		}
		return send;
	}

	private void handleAutoSync(JSONObject job) {
		// Only action 10 starts a round. "manual" defaults to false. A request that a running round
		// holds back is parked under "done"; retryPending runs it once the round has ended.
		if (MemeUtils.optIntOrDefault(job, "action", -2) == 10
				&& !startRound(MemeUtils.optBooleanOrDefault(job, "manual", false))) {
			pendingRequests.put("done", job);
		}
	}

	/**
	 * Folds interrupted statuses back into settled ones: calendar status 3 or 5 becomes 1, 4
	 * becomes 2, and others stay. A top-level backup of 3 or 4 becomes 1. With a null argument the
	 * file is read; the file is saved only when a calendars object exists.
	 */
	synchronized JSONObject markBackupStatus(JSONObject plist) {

		if (plist == null) {
			plist = readBackup();
		}

		if (plist != null) {
			JSONObject calendars = (JSONObject) MemeUtils.optObject(plist, "calendars");
			if (calendars != null) {
				Iterator keys = calendars.keys();
				while (keys.hasNext()) {
					JSONObject calendar = (JSONObject) MemeUtils.optObject(calendars, (String) keys.next());
					int status = MemeUtils.optIntOrDefault(calendar, "status", 0);
					if (status != 3 && status != 5) {
						if (status == 4) {
							status = 2;
						}
					} else {
						status = 1;
					}
					MemeUtils.putInt(calendar, "status", status);
				}
				int backup = MemeUtils.optIntOrDefault(plist, "backup", 0);
				if (backup == 3 || backup == 4) {
					MemeUtils.putInt(plist, "backup", 1);
				}
				saveBackup(plist);
			}
		}
		return plist;
	}

	/**
	 * A successful write is followed by posting SyncManager$41 with the top-level backup status,
	 * defaulting to 0.
	 */
	boolean saveBackup(JSONObject plist) {
		boolean saved = saveJsonFile(plist, "backup.plist");
		if (saved) {
			int status = MemeUtils.optIntOrDefault(plist, "backup", 0);
			handler.post(new SyncManager$41(this, status));
		}
		return saved;
	}

	/**
	 * Replays the parked "done" request only when it is the sole pending entry; with other jobs
	 * outstanding it just calls maybeFinish.
	 */
	private void retryPending(JSONObject object) {
		int sz = pendingRequests.size();
		JSONObject done;
		int startAction;
		if (sz > 1) {
			done = null;
			startAction = -1;
		} else if (sz == 1 && pendingRequests.containsKey("done")) {
			done = (JSONObject) pendingRequests.get("done");
			startAction = MemeUtils.optIntOrDefault(done, "action", -2);
		} else {
			done = null;
			startAction = -1;
		}
		if (startAction != -1) {
			// Keep only convert and server check requests
			HashMap<String, Object> keeping = new HashMap<String, Object>();
			// Only wrapped jobs with action -1 or 101 are kept. The parked entry has no "data"
			// wrapper, so it reads as -2 and is dropped here before being replayed below.
			for (String key : pendingRequests.keySet()) {
				JSONObject pair = (JSONObject) pendingRequests.get(key);
				int action = MemeUtils.optIntOrDefault((JSONObject) MemeUtils.optObject(pair, "data"), "action", -2);
				if (action != -1 && action != 101) {
					continue;
				}
				keeping.put(key, pair);
			}
			pendingRequests.clear();
			if (keeping.size() > 0) {
				pendingRequests.putAll(keeping);
			}
			handleAutoSync(done);
		} else {
			maybeFinish();
		}
	}

	/**
	 * Finds a queued task by its taskId, removes it, and sends its request as a pending job under
	 * an "auto-<taskId>-..." key. A task already merged away or removed is not found, and nothing
	 * is sent.
	 */
	final void cancelAutoTask(String taskId) {
		Iterator<JSONObject> iterator = tasks.iterator();
		int index = 0;
		JSONObject jsonRequest;
		while (true) {
			if (!iterator.hasNext()) {
				jsonRequest = null;
				break;
			}
			jsonRequest = iterator.next();
			// Every queued task has a taskId because enqueueTask sets it before adding the task.
			if (MemeUtils.optStringOrNull(jsonRequest, "taskId").equals(taskId)) {
				break;
			}
			index++;
		}
		if (jsonRequest != null) {
			tasks.remove(index);
			String key = String.format(Locale.US, "auto-%s-%d-%d-%d", taskId,
					Integer.valueOf((int) (System.currentTimeMillis() / 1000L)), Integer.valueOf(random.nextInt()),
					Integer.valueOf(jsonRequest.hashCode()));
			JSONObject hash = new JSONObject();
			JSONObject request = (JSONObject) MemeUtils.optObject(jsonRequest, "data");
			MemeUtils.putObject(hash, "data", request);
			pendingRequests.put(key, hash);
			processTask(request, 0, key, null);
		}
	}

	void scheduleRefresh() {
		backgroundQueue.execute(new SyncManager$4(this));
	}

	/**
	 * Order matters: the job is dropped, then a parked request may run, then the waiting worker
	 * step is retried once the pending map has shrunk.
	 */
	final void completeRequest(String key) {
		pendingRequests.remove(key);
		retryPending((JSONObject) null);
		runWaitingStep();
	}

	/**
	 * Clears progress tracking and reopens the manager. A parked action 10 request is dropped and
	 * restarted through queueRestart after status 2; otherwise the running rounds are stopped.
	 */
	final void resetRound() {
		pendingCount = 0;
		if (pendingActions != null) {
			pendingActions.clear();
		}
		roundOpen = true;
		if (MemeUtils.optIntOrDefault((JSONObject) pendingRequests.get("done"), "action", -2) == 10) {
			pendingRequests.remove("done");
			notifyStatus(2, (String) null);
			queueRestart((String) null);
		} else {
			stopRounds();
		}
	}

	/**
	 * Finishes a convert job. If a request is parked under "done", pending jobs are trimmed to
	 * convert and server check jobs and the round is reset; otherwise the manager just tries to
	 * finish.
	 */
	private void completeConvert(String key) {
		pendingRequests.remove(key);
		if ((pendingRequests.containsKey("done")
				? MemeUtils.optIntOrDefault((JSONObject) pendingRequests.get("done"), "action", -2) : -1) != -1) {
			HashMap<String, Object> keeping = new HashMap<String, Object>();
			for (String name : pendingRequests.keySet()) {
				JSONObject pair = (JSONObject) pendingRequests.get(name);
				int action = MemeUtils.optIntOrDefault((JSONObject) MemeUtils.optObject(pair, "data"), "action", -2);
				if (action != -1 && action != 101) {
					continue;
				}
				keeping.put(name, pair);
			}
			pendingRequests.clear();
			if (keeping.size() > 0) {
				pendingRequests.putAll(keeping);
			}
			resetRound();
			UserStore account = client.getAccountState();
			if (account != null && account.getEmail() != null) {}
		} else {
			maybeFinish();
		}
	}

	/**
	 * Reads the whole file into memory under the manager lock and parses it. It returns null when
	 * the file is missing, unreadable or not valid JSON.
	 */
	final synchronized JSONObject readJsonFile(String name) {
		File file = new File(context.getFilesDir(), name);
		if (file.exists()) {
			try {
				RandomAccessFile input = new RandomAccessFile(file, "r");
				byte[] bytes = new byte[(int) input.length()];
				input.readFully(bytes);
				input.close();
				String json = new String(bytes, "UTF-8");
				return new JSONObject(json);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Every running round is flagged not running and its worker cancelled; status 2 is then
	 * reported for the current roundId, even when no round was running.
	 */
	private void stopRounds() {
		for (String key : rounds.keySet()) {
			HashMap round = (HashMap) rounds.get(key);
			if (round.containsKey("running") ? ((Boolean) round.get("running")).booleanValue() : false) {
				round.put("running", false);
				SyncControl worker = (SyncControl) round.get("worker");
				if (worker != null) {
					worker.cancel();
				}
			}
		}
		notifyStatus(2, roundId);
	}

	/**
	 * Passing a null change makes attachToPendingSend only purge tasks of this calendar, never
	 * attach.
	 */
	final void purgePendingCalendar(String calendarLocal) {
		attachToPendingSend(calendarLocal, (JSONObject) null);
	}

	/**
	 * Needs an account with a server sid. An account whose low two type bits are clear posts
	 * SyncManager$23 and is refused.
	 */
	final boolean canAutoSync() {
		boolean allowed = false;
		UserStore account = client.getAccountState();
		if (account != null && account.getSid() != null) {
			if ((account.getType() & 3) < 1) {
				callbackQueue.execute(new SyncManager$23(this));
			} else {
				allowed = true;
			}
		}
		return allowed;
	}

	/**
	 * At most one convert job (action -1) is pending at a time; a second call while one waits does
	 * nothing.
	 */
	final void scheduleConvert() {

		boolean busy = false;
		Iterator keys = pendingRequests.keySet().iterator();
		while (keys.hasNext()) {
			JSONObject job = (JSONObject) pendingRequests.get((String) keys.next());
			int action = MemeUtils.optIntOrDefault((JSONObject) MemeUtils.optObject(job, "data"), "action", -2);
			if (action == -1) {
				busy = true;
				break;
			}
		}

		if (busy == false) {

			JSONObject jobData = new JSONObject();
			MemeUtils.putInt(jobData, "action", -1);

			String taskId = String.format(Locale.US, "auto-convert-%d-%d-%d",
					Integer.valueOf((int) (System.currentTimeMillis() / 1000L)), Integer.valueOf(random.nextInt()),
					Integer.valueOf(jobData.hashCode()));

			JSONObject job = new JSONObject();
			MemeUtils.putObject(job, "data", jobData);
			pendingRequests.put(taskId, job);
			processTask(jobData, 0, taskId, null);
		}
	}

	/**
	 * Drops one calendar entry from backup.plist under the manager lock and saves only if the
	 * entry existed.
	 */
	final synchronized void removeCalendarEntry(String calendarSid) {
		JSONObject plist = readBackup();
		JSONObject calendars = (JSONObject) MemeUtils.optObject(plist, "calendars");
		if (calendars != null && calendars.has(calendarSid)) {
			calendars.remove(calendarSid);
			saveBackup(plist);
		}
	}

	final void maybeFinish() {
		if (isIdle()) {}
	}

	/**
	 * Idle means no running or parked round (action 10), no outstanding tickets, no queued tasks
	 * and no pending jobs.
	 */
	final boolean isIdle() {
		return getCurrentAction() != 10 && responses.size() <= 0 && tasks.size() <= 0 && pendingRequests.size() <= 0;
	}

	/**
	 * Returns the action of the pending "done" request, 10 while a round is
	 * running, or -1.
	 */
	final int getCurrentAction() {
		int action;
		if (pendingRequests.size() > 0 && pendingRequests.containsKey("done")) {
			action = MemeUtils.optIntOrDefault((JSONObject) pendingRequests.get("done"), "action", -2);
		} else {
			action = -1;
		}
		// A parked request with any action other than -1 is reported as is; only without one are
		// the rounds scanned.
		if (action == -1) {
			Iterator<String> iterator = rounds.keySet().iterator();
			HashMap round;
			do {
				if (!iterator.hasNext()) {
					return action;
				}
				String key = iterator.next();
				round = (HashMap) rounds.get(key);
			} while (round.containsKey("running") ? !((Boolean) round.get("running")).booleanValue() : true);
			action = 10;
		}
		return action;
	}

	/**
	 * Cached as "android/<deviceId>/" on first use; parseLocalId compares paths against it.
	 */
	private String getPathPrefix() {
		if (pathPrefix == null) {
			pathPrefix = "android" + "/" + getDeviceId() + "/";
		}
		return pathPrefix;
	}

	/**
	 * Same status folding as markBackupStatus, always reading the file first.
	 */
	private synchronized JSONObject normalizeBackup() {
		JSONObject plist = readBackup();

		JSONObject calendars = (JSONObject) MemeUtils.optObject(plist, "calendars");
		if (calendars != null) {
			Iterator keys = calendars.keys();
			while (keys.hasNext()) {
				JSONObject calendar = (JSONObject) MemeUtils.optObject(calendars, (String) keys.next());
				int status = MemeUtils.optIntOrDefault(calendar, "status", 0);
				if (status != 3 && status != 5) {
					if (status == 4) {
						status = 2;
					}
				} else {
					status = 1;
				}
				MemeUtils.putInt(calendar, "status", status);
			}

			int status = MemeUtils.optIntOrDefault(plist, "backup", 0);
			if (status == 3 || status == 4) {
				MemeUtils.putInt(plist, "backup", 1);
			}

			saveBackup(plist);
		}

		return plist;
	}

	public final JSONObject readBackup() {
		return readJsonFile("backup.plist");
	}

	private String getUserId() {
		if (userId == null) {
			userId = client.getAccountState().getSid();
		}
		return userId;
	}

	/**
	 * Merges the changes into the output array. Item removals (action 44) are
	 * returned separately; changes of removed entries are dropped.
	 */
	ArrayList<JSONObject> collectChanges(ArrayList<JSONObject> changes, JSONArray output) {
		// Entries are merged by key "sid_action" in first-seen order. The last change for a key
		// overwrites the fields, and action 44 changes become separate entries instead.
		HashMap<String, JSONObject> merged = new HashMap<String, JSONObject>();
		HashSet<String> removed = new HashSet<String>();
		ArrayList<JSONObject> separate = null;
		String who = getUserId();
		ArrayList<JSONObject> pending = new ArrayList<JSONObject>();
		for (JSONObject change : changes) {
			int action = MemeUtils.optIntOrDefault(change, "action", -2);
			String local = MemeUtils.optStringOrNull(change, "local");
			String sid = MemeUtils.optStringOrNull(change, "sid");
			String svalue = MemeUtils.optStringOrNull(change, "svalue");
			int nvalue = MemeUtils.optIntOrDefault(change, "nvalue", 0);
			int mtime = MemeUtils.optIntOrDefault(change, "mtime", 0);
			int day = MemeUtils.optIntOrDefault(change, "day", 0);
			long pk = MemeUtils.optLongOrDefault(change, "pk", -1L);
			int timestamp = MemeUtils.optIntOrDefault(change, "timestamp", -1);
			// After a removal of a sid has been seen, any later change of that sid is skipped,
			// which is why sendChanges sorts first.
			if (!removed.contains(sid)) {
				if (action == 44) {
					if (separate == null) {
						separate = new ArrayList<JSONObject>();
					}
					JSONObject entry = new JSONObject();
					MemeUtils.putInt(entry, "action", 44);
					MemeUtils.putInt(entry, "mimetype", 0);
					MemeUtils.putString(entry, "local", local);
					MemeUtils.putString(entry, "sid", sid);
					MemeUtils.putInt(entry, "mtime", mtime);
					MemeUtils.putInt(entry, "day", day);
					MemeUtils.putLong(entry, "pk", pk);
					// A missing timestamp leaves "ack" out of the separate entry, while merged
					// entries always carry it, as "-1" when absent.
					if (change.has("timestamp")) {
						MemeUtils.putString(entry, "ack", String.valueOf(timestamp));
					}
					MemeUtils.putObject(entry, "multiparts", MemeUtils.buildPathObject(svalue));
					MemeUtils.putInt(entry, "start", day);
					MemeUtils.putInt(entry, "end", day);
					MemeUtils.putString(entry, "who", who);
					MemeUtils.putInt(entry, "ver", 260);
					separate.add(entry);
					continue;
				}
				// Example: sid "s7" with action 33 gives the key "s7_33"; a second change with
				// that key reuses the same entry and position.
				String key = String.format(Locale.US, "%s_%d", sid, Integer.valueOf(action));
				JSONObject entry = merged.get(key);
				if (entry == null) {
					entry = new JSONObject();
					pending.add(entry);
				}
				MemeUtils.putString(entry, "local", local);
				MemeUtils.putString(entry, "sid", sid);
				MemeUtils.putInt(entry, "mtime", mtime);
				MemeUtils.putInt(entry, "day", day);
				MemeUtils.putLong(entry, "pk", pk);
				MemeUtils.putString(entry, "svalue", svalue);
				MemeUtils.putInt(entry, "nvalue", nvalue);
				MemeUtils.putInt(entry, "action", action);
				MemeUtils.putString(entry, "ack", String.valueOf(timestamp));
				MemeUtils.putString(entry, "who", who);
				MemeUtils.putInt(entry, "ver", 260);
				int mimetype = 0;
				// The mimetype follows the action range: up to 11 gives 4, 12–32 gives 3, 33–47
				// gives 0, 48–60 gives 1, 61–73 gives 2, and higher actions keep 0.
				if (action <= 11) {
					mimetype = 4;
				} else if (action <= 32) {
					mimetype = 3;
				} else if (action <= 47) {
					mimetype = 0;
				} else if (action <= 60) {
					mimetype = 1;
				} else if (action <= 73) {
					mimetype = 2;
				}
				MemeUtils.putInt(entry, "mimetype", mimetype);
				// Removal actions mark the sid so other entries of that object can be filtered out
				// below.
				if (action == 1 || action == 22 || action == 34 || action == 62 || action == 49) {
					removed.add(sid);
				}
				merged.put(key, entry);
			}
		}
		// When any removal was seen, non-removal entries of removed sids are dropped, and pending
		// is emptied so the final loop adds nothing twice.
		if (removed.size() > 0) {
			for (JSONObject entry : pending) {
				int action = MemeUtils.optIntOrDefault(entry, "action", -2);
				String sid = MemeUtils.optStringOrNull(entry, "sid");
				if (action != 22 && action != 34 && action != 49 && action != 62 && action != 1) {
					if (!removed.contains(sid)) {
						output.put(entry);
					}
					continue;
				}
				output.put(entry);
			}
			if (separate != null) {
				// Rotates the separate list once: each original entry is taken from the front and
				// put back only if kept. These entries all have action 44, so only the removed-sid
				// test decides.
				for (int count = separate.size(); count > 0; count--) {
					JSONObject entry = separate.remove(0);
					int action = MemeUtils.optIntOrDefault(entry, "action", -2);
					String sid = MemeUtils.optStringOrNull(entry, "sid");
					if (action != 22 && action != 34 && action != 49 && action != 62 && action != 1) {
						if (!removed.contains(sid)) {
							separate.add(entry);
						}
					} else {
						separate.add(entry);
					}
				}
				// An empty separate list becomes null so callers can test a single value.
				if (separate.size() == 0) {
					separate = null;
				}
			}
			pending.clear();
		}
		for (JSONObject entry : pending) {
			output.put(entry);
		}
		return separate;
	}

	/**
	 * Builds the item JSON for one photo row. `sid` is the calendar's server sid, `account` goes
	 * out as "manual", `udid` is the device id, `result` the account's server sid, and `file`
	 * optional hash info. These feed the cache keys.
	 */
	public JSONObject cursorToJson(Cursor cr, String sid, int account, String udid, String result, JSONObject file) {

		JSONObject json = new JSONObject();

		long localid = cr.getLong(cr.getColumnIndex("_id"));
		int type = cr.getInt(cr.getColumnIndex("type"));
		String attribs = cr.getString(cr.getColumnIndex("attr"));
		String path = cr.getString(cr.getColumnIndex("path"));
		String content = cr.getString(cr.getColumnIndex("content"));
		String tags = cr.getString(cr.getColumnIndex("tags"));
		String extra = cr.getString(cr.getColumnIndex("extra"));

		// Type 3 rows with no attr fall back to their path, and type 0 rows to "jpg".
		if (type == 3 && (attribs == null || attribs.length() == 0))
			attribs = path;
		if (type == 0 && (attribs == null || attribs.length() == 0))
			attribs = "jpg";

		if (type == 0) {
			// An extra value like "a:b" yields blobs ["a","b"]; further parts are ignored and
			// fewer than two parts yield none.
			String[] array = (extra != null) ? extra.split(":") : null;
			if (array != null && array.length >= 2) {
				JSONArray blobs = new JSONArray();

				blobs.put(array[0]);
				blobs.put(array[1]);

				MemeUtils.putObject(json, "blobs", blobs);
			}
			MemeUtils.putString(json, "attr", attribs);
		} else if (type != 1 && type != 2) {
			MemeUtils.putString(json, "attr", attribs);
		} else {
			// Types 1 and 2 split attr on colons: with three or more parts the first is the format
			// and the second-last the duration, so "mp4:10:42:x" gives attr "mp4" and duration
			// "42". Shorter values fall back to "m4a".
			String[] components = attribs.split(":");
			if (components.length >= 3) {
				MemeUtils.putString(json, "duration", components[components.length - 2]);
				MemeUtils.putString(json, "attr", components[0]);
			} else {
				MemeUtils.putString(json, "attr", "m4a");
			}

			String[] array = (extra != null) ? extra.split(":") : null;
			if (array != null && array.length >= 2) {
				JSONArray blobs = new JSONArray();

				blobs.put(array[0]);
				blobs.put(array[1]);

				MemeUtils.putObject(json, "blobs", blobs);
			}
		}
		MemeUtils.putInt(json, "mimetype", type);

		int day = cr.getInt(cr.getColumnIndex("day"));
		int time = cr.getInt(cr.getColumnIndex("time"));
		int month = cr.getInt(cr.getColumnIndex("month"));

		int ctime = cr.getInt(cr.getColumnIndex("ctime"));
		int mtime = cr.getInt(cr.getColumnIndex("mtime"));

		MemeUtils.putInt(json, "day", day);
		MemeUtils.putInt(json, "time", time);
		MemeUtils.putInt(json, "month", month);
		MemeUtils.putInt(json, "ctime", ctime);
		MemeUtils.putInt(json, "mtime", mtime);
		MemeUtils.putInt(json, "day", day);

		double lat = cr.getDouble(cr.getColumnIndex("lat"));
		double lng = cr.getDouble(cr.getColumnIndex("lng"));
		double alt = cr.getDouble(cr.getColumnIndex("altitude"));
		int course = cr.getInt(cr.getColumnIndex("geotagging"));
		int loc_type = cr.getInt(cr.getColumnIndex("loc_type"));
		String meta = cr.getString(cr.getColumnIndex("meta"));

		MemeUtils.putInt(json, "course", course);
		MemeUtils.putDouble(json, "lat", lat);
		MemeUtils.putDouble(json, "lng", lng);
		MemeUtils.putDouble(json, "altitude", alt);
		if (meta != null)
			MemeUtils.putString(json, "meta", meta);
		MemeUtils.putInt(json, "loc_type", loc_type);

		String description = cr.getString(cr.getColumnIndex("desc"));
		String label = cr.getString(cr.getColumnIndex("label"));

		// Tags are appended after the description between markers; description "Hi" with tags
		// "a,b" gives "Hi__tag__a,b##tag##".
		if ((tags != null && tags.length() > 0) ||
			(description != null && description.length() > 0)) {
			StringBuilder builder = new StringBuilder();
			if (description != null) {
				builder.append(description);
			}

			if (tags != null) {
				builder.append("__tag__");
				builder.append(tags);
				builder.append("##tag##");
			}

			MemeUtils.putString(json, "description", builder.toString());
		}

		MemeUtils.putString(json, "label", label);

		// The local id is built from the row id, the device id and ctime, so the same row maps to
		// the same local id on this device.
		String localId = MemeUtils.buildPathKey(localid, getDeviceId(), ctime, false);
		MemeUtils.putString(json, "local", localId);

		MemeUtils.putInt(json, "ver", 260);

		String weather = cr.getString(cr.getColumnIndex("weather"));
		if (weather != null) {
			MemeUtils.putString(json, "weather", weather);
			int h_temp = cr.getInt(cr.getColumnIndex("h_temp"));
			int l_temp = cr.getInt(cr.getColumnIndex("l_temp"));
			MemeUtils.putInt(json, "weather_high", h_temp);
			MemeUtils.putInt(json, "weather_low", l_temp);
		}

		MemeUtils.putInt(json, "manual", account);

		// Types above 3 get no hashes. Type 3 hashes its label, and types 0 to 2 hash the supplied
		// file hash or fall through to the path and blob rules below.
		if (type != 0 && type != 1 && type != 2) {
			if (type == 3) {
				MemeUtils.putObject(json, "hashes",
						MemeUtils.buildCacheKeysForType(label, ctime, day, time, localId, udid, sid, result, type));
			}
		} else if (file != null) {
			String file_hash = MemeUtils.optStringOrNull(file, "file_hash");
			MemeUtils.putString(json, "file_hash", file_hash);
			MemeUtils.putObject(json, "hashes",
					MemeUtils.buildCacheKeysForType(file_hash, ctime, day, time, localId, udid, sid, result, type));
		} else {
			// The path column takes precedence over content as the file source.
			if (path != null) {
				content = path;
			}
			// Local files are uploaded; remote ones are hashed from their blob id
			if (!content.startsWith("http") && !content.startsWith("cache:")) {
				MemeUtils.putObject(json, "multiparts", MemeUtils.buildPathObject(content));
			} else {
				// Remote content is hashed from the first blob id, and only when exactly two blobs
				// are present.
				JSONArray blobs = json.optJSONArray("blobs");
				if (blobs != null && blobs.length() == 2) {
					String blobHash = MemeUtils.optStringAt(blobs, 0);
					if (blobHash != null) {
						MemeUtils.putObject(json, "hashes",
								MemeUtils.buildCacheKeysForType(blobHash, ctime, day, time, localId, udid, sid, result, type));
					}
				}
			}
		}
		return json;
	}

	/**
	 * Builds the calendar JSON for one calendar row: title, skin (default when the theme name is
	 * empty), local id, and mtime and ctime both set to now on the same offset as
	 * deleteStaleRecords. The hashes come from buildWeatherCacheKeys.
	 */
	public JSONObject cursorToCalendarJson(Cursor cursor, String udid, String userSid) {
		JSONObject json = new JSONObject();
		long localid = cursor.getLong(cursor.getColumnIndex("_id"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		int type = cursor.getInt(cursor.getColumnIndex("type"));
		MemeUtils.putString(json, "title", name);
		String skin = ThemeResources.getThemeName(cursor.getLong(cursor.getColumnIndex("skin")));
		String skinName = skin == null || skin.length() == 0 ? "default" : skin;
		String localId = MemeUtils.buildPathKey(localid, getDeviceId(), cursor.getInt(cursor.getColumnIndex("ctime")),
				true);
		MemeUtils.putString(json, "skin", skinName);
		MemeUtils.putString(json, "local", localId);
		int now = (int) (System.currentTimeMillis() / 1000L) - 1252479600;
		MemeUtils.putInt(json, "mtime", now);
		MemeUtils.putInt(json, "ctime", now);
		MemeUtils.putInt(json, "ver", 260);
		MemeUtils.putInt(json, "mimetype", 4);
		MemeUtils.putInt(json, "calendar_type", type);
		MemeUtils.putObject(json, "hashes", MemeUtils.buildWeatherCacheKeys(name, 0, type, localId, udid, userSid));
		return json;
	}

	public void refresh() {
		scheduleRefresh();
	}

	/**
	 * Stores the backup status of the round (3 while it runs).
	 */
	void onStateChanged(int state) {
		updateCalendarStatus(null, state, -1, -1, null, -1, -1);
	}

	public void notifyStatus(int status, String round) {
		// Posted to callbackQueue so the status job runs after replies already queued.
		callbackQueue.execute(new SyncManager$33(this, Integer.valueOf(status), round));
	}

	/**
	 * Result 1 reports status 2, result 2 reports nothing, and any other result reports status 1.
	 */
	void reportRoundResult(int result, boolean manual) {
		if (result != 2) {
			reportStatus(result == 1 ? 2 : 1);
		}
	}

	public void onCalendarChanged(long calendarId) {
		backgroundQueue.execute(new SyncManager$12(this, Long.valueOf(calendarId)));
	}

	public void addListener(SyncListener l) {
		listeners.add(l);
	}

	/**
	 * A null id always resets. Otherwise it resets only when the parked request is not manual
	 * ("reason" false) and carries the same background_id.
	 */
	public void handleBackgroundId(String roundId) {

		if (roundId == null) {
			resetRound();
		} else {
			JSONObject lastRequest = (JSONObject) pendingRequests.get("done");
			if (lastRequest != null && !MemeUtils.optBooleanOrDefault(lastRequest, "reason", false)) {
				String lastroundId = MemeUtils.optStringOrNull(lastRequest, "background_id");
				if (lastroundId != null && lastroundId.equals(roundId)) {
					resetRound();
				}
			}
		}
	}

	public void queueAction(String local, int action) {
		backgroundQueue.execute(new SyncManager$39(this, local, Integer.valueOf(action)));
	}

	/**
	 * Remembers the day range handled for an action so later requests inside
	 * it can be skipped.
	 */
	void trackProgress(String calendar, int action, int start, int end) {
		if (pendingActions == null) {
			pendingActions = new HashMap<String, Object>();
		}
		// With no calendar, the global action is recorded; resetProgress stores 11 and
		// onRoundFinished 79, which needsSync reads as round done.
		if (calendar == null) {
			pendingActions.put("action", action);
		} else {
			JSONObject progress = null;
			if (pendingActions.containsKey(calendar)) {
				progress = (JSONObject) pendingActions.get(calendar);
			}
			if (progress == null) {
				progress = new JSONObject();
				pendingActions.put(calendar, progress);
			}
			// For the same action a positive pair widens the range: stored 5..10 with 3..12
			// becomes 3..12.
			if (MemeUtils.optIntOrDefault(progress, "action", -2) == action) {
				int oldStart = MemeUtils.optIntOrDefault(progress, "start", 0);
				int oldEnd = MemeUtils.optIntOrDefault(progress, "end", 0);
				if (start > 0 && end > 0) {
					if (start < oldStart) {
						MemeUtils.putInt(progress, "start", start);
					}
					if (end > oldEnd) {
						MemeUtils.putInt(progress, "end", end);
					}
				} else if (start < 0 && end < 0) {
					// A negative pair narrows the range instead. Stored 5..10 with start -7 and
					// end -8: 10 - 8 > 0 sets end to 8 and 5 - 7 < 0 sets start to 7, giving 7..8.
					if (oldEnd + end > 0) {
						MemeUtils.putInt(progress, "end", -end);
					}
					if (oldStart + start < 0) {
						MemeUtils.putInt(progress, "start", -start);
					}
				}
			} else if (start > 0 && end > 0) {
				// A different action replaces the range only with positive bounds; other calls
				// leave it as is.
				MemeUtils.putInt(progress, "start", start);
				MemeUtils.putInt(progress, "end", end);
				MemeUtils.putInt(progress, "action", action);
			}
		}
	}

	public void notifyProgress(String calendar, int current, int total, String round) {
		// Progress from a round other than the current one is ignored.
		if (round != null && roundId != null && roundId.equalsIgnoreCase(round)) {
			backgroundQueue.execute(new SyncManager$36(this, calendar, Integer.valueOf(current), Integer.valueOf(total), round));
		}
	}

	public void onCalendarFinished(String calendar, int action, String unused, int count) {
		if (pendingActions != null && calendar != null) {
			// Finishing a calendar removes its tracked range before the job is posted.
			pendingActions.remove(calendar);
		}
		backgroundQueue.execute(new SyncManager$53(this, calendar, Integer.valueOf(action), Integer.valueOf(count)));
	}

	public void postUpdate(String first, String second) {
		callbackQueue.execute(new SyncManager$15(this, second, first));
	}

	public void notifyRoundProgress(String calendar, String round, int value) {
		if (roundId != null && roundId.equalsIgnoreCase(round)) {
			backgroundQueue.execute(new SyncManager$35(this, calendar, round, Integer.valueOf(value)));
		}
	}

	public void notifyUploadProgress(String taskName, String data, String parameter, float progress, String round) {
		if (round != null && roundId != null && roundId.equalsIgnoreCase(round)) {
			backgroundQueue.execute(new SyncManager$29(this, taskName, data, parameter, Float.valueOf(progress), round));
		}
	}

	/**
	 * Registers a sent request by ticket. Without a ticket, a failure posts SyncManager$24 and a
	 * refused or untracked send posts SyncManager$25.
	 */
	void trackRequest(String ticket, JSONObject data, int retry, String requestId, String round, boolean failed) {
		if (ticket != null) {
			JSONObject request = new JSONObject();
			MemeUtils.putString(request, "requestId", requestId);
			MemeUtils.putObject(request, "data", data);
			MemeUtils.putInt(request, "retry", retry);
			if (round != null) {
				MemeUtils.putString(request, "round", round);
			}
			responses.put(ticket, request);
		} else if (failed) {
			callbackQueue.execute(new SyncManager$24(this, data, requestId));
		} else {
			callbackQueue.execute(new SyncManager$25(this, data, requestId, round));
		}
	}

	public void setServer(String server, boolean enabled) {
		backgroundQueue.execute(new SyncManager$7(this, Boolean.valueOf(enabled), server));
	}

	public void queueItems(JSONArray items, int action, long calendarId, String calendarSid, boolean manual, int type) {
		backgroundQueue.execute(new SyncManager$40(this, items, Integer.valueOf(action), Long.valueOf(calendarId),
				calendarSid, Boolean.valueOf(manual), Integer.valueOf(type)));
	}

	public void queueRequest(final JSONObject request) {
		callbackQueue.execute(new SyncManager$42(this, request));
	}

	/**
	 * Only tasks that dispatchTask did not fully merge are queued. Each gets a unique taskId, and
	 * SyncManager$18 is posted with that id after the delay in seconds, where -1 means 1 second.
	 */
	void enqueueTask(JSONObject task, int delay) {
		if (dispatchTask(task)) {
			String key = String.format(Locale.US, "%d-%d-%d",
					Integer.valueOf((int) (System.currentTimeMillis() / 1000L)), Integer.valueOf(random.nextInt()),
					Integer.valueOf(task.hashCode()));
			MemeUtils.putString(task, "taskId", key);
			tasks.add(task);

			int seconds = delay == -1 ? 1 : delay;
			handler.postDelayed(new SyncManager$18(this, key), seconds * 1000);
		}
	}

	void processTask(JSONObject request, int retry, String requestId, String round) {
		boolean failed = false;
		int action = MemeUtils.optIntOrDefault(request, "action", -2);
		int start = MemeUtils.optIntOrDefault(request, "start", 0);
		int end = MemeUtils.optIntOrDefault(request, "end", 0);
		// Manual requests (is_auto 0) for actions 21 to 73 or 12 record their day range before
		// sending, so needsSync can skip requests already covered.
		if (MemeUtils.optIntOrDefault(request, "is_auto", 0) == 0 && (action > 20 && action < 74 || action == 12)) {
			String calendarLocal = MemeUtils.optStringOrNull(request, "calendar_local");
			if (calendarLocal != null) {
				trackProgress(calendarLocal, action, start, end);
			}
		}
		// Any request with a file part goes through the file path, whatever its action.
		if ((JSONObject) MemeUtils.optObject(request, "multiparts") != null) {
			sendMultipartItem(request, retry, requestId, round);
		} else {
			String ticket;
			if (action == 101) {
				ticket = client.sendServerCheck(handler, request);
				failed = false;
			} else if (action != -1) {
				// The copy keeps every top-level key, and routing and cleanup fields are then
				// stripped; the action travels as its own parameter instead.
				String[] names = new String[request.length()];
				Iterator<String> iterator = request.keys();
				int index = 0;
				while (iterator.hasNext()) {
					names[index] = iterator.next();
					index++;
				}
				try {
					JSONObject params = new JSONObject(request, names);
					params.remove("done_item");
					params.remove("remove_item");
					params.remove("start");
					params.remove("end");
					params.remove("pk");
					params.remove("old_path");
					params.remove("calendar");
					params.remove("action");
					// A request left with no fields sends a null json value.
					String json = params.length() > 0 ? params.toString() : null;
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("action", String.valueOf(action));
					map.put("json", json);
					// Routing by action: 35 and 50 use token requests, 21 creates items,
					// 32/47/60/73 use delete requests, 1 removes and 0 creates calendars, 2–11
					// update calendars, and 15, 14 and 12 use status, list and download. Example:
					// 47 goes to sendDeleteRequest and 5 to sendCalendarUpdateRequest; unknown
					// actions send nothing.
					if (action == 35 || action == 50) {
						ticket = client.sendTokenRequest(handler, map);
					} else if (action == 21) {
						ticket = client.sendItemCreateRequest(handler, map);
					} else if (action == 32 || action == 47 || action == 60 || action == 73) {
						ticket = client.sendDeleteRequest(handler, map);
					} else if (action == 1) {
						ticket = client.sendCalendarRemoveRequest(handler, map);
					} else if (action == 0) {
						ticket = client.sendCalendarCreateRequest(handler, map);
					} else if (action > 1 && action <= 11) {
						ticket = client.sendCalendarUpdateRequest(handler, map);
					} else if (action == 15) {
						ticket = client.sendStatusRequest(handler, map);
					} else if (action == 14) {
						ticket = client.sendListRequest(handler, map);
					} else if (action == 12) {
						ticket = client.sendDownloadRequest(handler, map);
					} else {
						ticket = null;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					failed = true;
					ticket = null;
				}
			} else {
				// The convert call runs only for accounts whose low two type bits are clear; its
				// result is not tracked as a ticket, so the request is reported through the
				// no-ticket path.
				UserStore account = client.getAccountState();
				String localUid = getDeviceId();
				if ((account.getType() & 3) < 1) {
					client.sendConvertRequest(handler, localUid);
					failed = false;
					ticket = null;
				} else {
					failed = true;
					ticket = null;
				}
			}
			// Every non-file request ends here, so each one is tracked or reported exactly once.
			trackRequest(ticket, request, retry, requestId, round, failed);
		}
	}

	void queueResponse(final JSONObject request, final JSONObject response, final String key) {
		backgroundQueue.execute(new SyncManager$50(this, request, response, key));
	}

	/**
	 * A file request cancels its upload by label. A server check applies failure, with `success`
	 * as the fallback flag. Other requests post the auto state only while retry is below 3.
	 */
	void cleanupRequest(JSONObject request, boolean success, int retry) {
		int action = MemeUtils.optIntOrDefault(request, "action", -2);
		if (request.has("multiparts")) {
			String label = MemeUtils.optStringOrNull((JSONObject) MemeUtils.optObject(request, "multiparts"), "label");
			fileUploader.cancel(label);
		} else if (action == 101) {
			applyServerCheck(request, false, success);
		}
		if (action != 101 && retry < 3) {
			postAutoState(false, client.getServerUrl());
		}
	}

	void resetProgress(boolean manual) {
		// Records global action 11, so needsSync no longer sees the round as finished (79).
		trackProgress(null, 11, 0, 0);
	}

	/**
	 * Only posts the delete job and returns true without waiting for it.
	 */
	public boolean queueDelete(long calendarId, long item, final int deleteType,
			final int start, final int end) {
		backgroundQueue.execute(new SyncManager$13(this, Long.valueOf(calendarId), Long.valueOf(item),
				Integer.valueOf(deleteType), Integer.valueOf(start), Integer.valueOf(end)));
		return true;
	}

	/**
	 * Decides whether a request is still needed given tracked progress. Without tracking
	 * everything is needed. With no calendar, actions outside 0..11 are needed only when the
	 * global action is 79 or unset. Per calendar only actions 12–20, negative ones, and 74 and up
	 * are checked.
	 */
	boolean needsSync(String calendar, int action, int day) {
		boolean needed = true;
		if (pendingActions != null && pendingActions.size() != 0) {
			Object stored = pendingActions.get("action");
			int current = stored != null ? (Integer) stored : 79;
			if (calendar == null) {
				if (action < 0 || action > 11) {
					needed = current == 79;
				}
			} else {
				JSONObject progress = (JSONObject) pendingActions.get(calendar);
				if (progress != null && action != 33 && action != 21 && (action < 21 || action >= 74)
						&& (action < 0 || action > 11)) {
					int tracked = MemeUtils.optIntOrDefault(progress, "action", -2);
					// Action 13 is skipped when the calendar tracks action 12 or the round is not
					// marked finished.
					if (action == 13) {
						if (tracked == 12 || current != 79) {
							needed = false;
						}
					} else if (tracked == action) {
						int trackedStart = MemeUtils.optIntOrDefault(progress, "start", 0);
						int trackedEnd = MemeUtils.optIntOrDefault(progress, "end", 0);
						// For the same tracked action only days after the range are needed: with
						// range 5..9, day 10 is needed and days 3 and 7 are not.
						if (day < trackedStart) {
							needed = false;
						} else if (day <= trackedEnd) {
							needed = false;
						}
					}
				}
			}
		}
		return needed;
	}

	public boolean requestSync(boolean manual, String backgroundId) {
		boolean requested = false;
		// Only the mode, network and account checks apply for action -1.
		boolean allowed = canSync(null, -1, -1);
		// An automatic request that is not allowed yet is retried through SyncManager$17 after 5
		// seconds, and false is returned.
		if (!manual && !allowed) {
			handler.postDelayed(new SyncManager$17(this), 5000L);
		} else {
			JSONObject request = new JSONObject();
			MemeUtils.putInt(request, "action", 10);
			// "reason" stores the manual flag, which handleBackgroundId reads so manual requests
			// are not reset by background ids.
			MemeUtils.putBoolean(request, "reason", manual);
			if (backgroundId != null) {
				MemeUtils.putString(request, "background_id", backgroundId);
			}
			callbackQueue.execute(new SyncManager$16(this, request));
			requested = true;
		}
		return requested;
	}

	/**
	 * Maps an action to the task type dispatchTask merges by: 0 gives 6, 1 gives 8, 11 gives 7, 21
	 * gives 1, 33 gives 2, 48 gives 17 and 61 gives 18. 32/47/60/73 give 4, 22/34/49/62 give 5,
	 * and any other action gives 0.
	 */
	int mapActionToType(int action) {

		int type = 1;

		switch (action) {
		case 0:
			type = 6;
			break;
		case 1:
			type = 8;
			break;
		case 11:
			type = 7;
			break;
		case 21:
			break;
		case 33:
			type = 2;
			break;
		case 48:
			type = 17;
			break;
		case 61:
			type = 18;
			break;
		case 32:
		case 47:
		case 60:
		case 73:
			type = 4;
			break;
		case 22:
		case 34:
		case 49:
		case 62:
			type = 5;
			break;
		default:
			type = 0;
			break;
		}

		return type;
	}

	/**
	 * Stores received changes in the action log and returns them paired with
	 * the new row id ("pk").
	 */
	ArrayList<JSONObject> saveChanges(JSONArray array) {
		int length = array.length();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		String[] projection = { "_id", "mtime" };
		String[] args = new String[3];
		ContentValues values = new ContentValues();
		ArrayList<JSONObject> result = new ArrayList<JSONObject>();
		for (int i = 0; i < length; i++) {
			JSONObject change = (JSONObject) MemeUtils.optObjectAt(array, i);
			int action = MemeUtils.optIntOrDefault(change, "action", -2);
			String local = MemeUtils.optStringOrNull(change, "local");
			String localStr = MemeUtils.optStringOrNull(change, "local_str");
			String sid = MemeUtils.optStringOrNull(change, "sid");
			String svalue = MemeUtils.optStringOrNull(change, "svalue");
			int nvalue = MemeUtils.optIntOrDefault(change, "nvalue", 0);
			int mtime = MemeUtils.optIntOrDefault(change, "mtime", 0);
			int day = MemeUtils.optIntOrDefault(change, "day", 0);
			long pk = MemeUtils.optLongOrDefault(change, "pk", -1L);
			int timestamp = MemeUtils.optIntOrDefault(change, "timestamp", -1);
			long calendar = MemeUtils.optLongOrDefault(change, "calendar", -1L);
			// Before storing, older log rows that this change makes obsolete are queued for
			// deletion. A calendar removal (1) clears the calendar, 3 and 2 clear item and
			// calendar action ranges, and 44 and 43 clear the opposite action's older rows. Item
			// removals clear unsynced rows of the local or rows with the sid.
			if (action != 22 && action != 34 && action != 49 && action != 62) {
				if (action == 1) {
					String[] deleteArgs = { String.valueOf(calendar) };
					ops.add(ContentProviderOperation.newDelete(PhotoCalendarContract.ActionLogTable.contentUri)
							.withSelection("calendar = ?", deleteArgs).build());
				} else if (action == 3) {
					String[] deleteArgs = { String.valueOf(calendar), String.valueOf(33), String.valueOf(47),
							String.valueOf(5), String.valueOf(3) };
					ops.add(ContentProviderOperation.newDelete(PhotoCalendarContract.ActionLogTable.contentUri)
							.withSelection("calendar = ? AND ((action_type >= ? AND action_type <= ?) OR action_type = ? OR action_type = ?) ",
									deleteArgs).build());
				} else if (action == 2) {
					String[] deleteArgs = { String.valueOf(calendar), String.valueOf(21), String.valueOf(74),
							String.valueOf(4), String.valueOf(5), String.valueOf(3), String.valueOf(2) };
					ops.add(ContentProviderOperation.newDelete(PhotoCalendarContract.ActionLogTable.contentUri)
							.withSelection("calendar = ? AND ((action_type >= ? AND action_type <= ?) OR action_type = ? OR action_type = ? OR action_type = ? OR action_type = ?) ",
									deleteArgs).build());
				} else if (action == 44) {
					String[] deleteArgs = { String.valueOf(calendar), String.valueOf(43), String.valueOf(mtime) };
					ops.add(ContentProviderOperation.newDelete(PhotoCalendarContract.ActionLogTable.contentUri)
							.withSelection(" local_id = ? AND action_type = ? AND mtime < ?", deleteArgs).build());
				} else if (action == 43) {
					String[] deleteArgs = { String.valueOf(calendar), String.valueOf(44), String.valueOf(mtime) };
					ops.add(ContentProviderOperation.newDelete(PhotoCalendarContract.ActionLogTable.contentUri)
							.withSelection(" local_id = ? AND action_type = ? AND mtime < ? ", deleteArgs).build());
				}
			} else {
				String[] deleteArgs = { local, sid, String.valueOf(calendar) };
				ops.add(ContentProviderOperation.newDelete(PhotoCalendarContract.ActionLogTable.contentUri)
						.withSelection("((local_id = ? AND remote_id IS NULL) OR remote_id = ?) AND calendar = ? ",
								deleteArgs)
						.build());
			}
			// Looks up the latest row for the same id and action; with ascending mtime order the
			// loop leaves the newest row's id and mtime.
			args[0] = String.valueOf(calendar);
			args[1] = sid;
			args[2] = String.valueOf(action);
			Cursor cursor = context.getContentResolver()
					.query(PhotoCalendarContract.ActionLogTable.contentUri, projection,
							"(local_id = ? OR remote_id = ? ) AND action_type = ? ", args, " mtime ASC");
			int storedMtime;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						pk = cursor.getLong(0);
						storedMtime = cursor.getInt(1);
					} while (cursor.moveToNext());
				} else {
					storedMtime = 0;
				}
				cursor.close();
			} else {
				storedMtime = 0;
			}
			long parseId;
			// The change is stored when no row exists or the stored row is not newer. Stored mtime
			// 100 with incoming 120 replaces the row; incoming 90 is skipped and reported with pk
			// -1.
			if (pk != -1L && storedMtime <= mtime || pk == -1L) {
				if (pk != -1L) {
					ops.add(ContentProviderOperation.newDelete(
							ContentUris.withAppendedId(PhotoCalendarContract.ActionLogTable.contentUri, pk)).build());
				}
				values.clear();
				// The local id must be a decimal number, since it is parsed as a long for the
				// column.
				values.put("local_id", Long.valueOf(local));
				if (sid != null) {
					values.put("remote_id", sid);
				} else {
					values.putNull("remote_id");
				}
				if (localStr != null) {
					values.put("local_str", localStr);
				} else {
					values.putNull("local_str");
				}
				values.put("calendar", Long.valueOf(calendar));
				values.put("action_type", Integer.valueOf(action));
				values.put("nvalue", Integer.valueOf(nvalue));
				if (svalue != null) {
					values.put("svalue", svalue);
				} else {
					values.putNull("svalue");
				}
				values.put("day", Integer.valueOf(day));
				values.put("mtime", Integer.valueOf(mtime));
				values.put("timestamp", Integer.valueOf(timestamp));
				// The insert runs at once, outside the batch, so the new row id is known for the
				// returned pair.
				Uri uri = context.getContentResolver().insert(PhotoCalendarContract.ActionLogTable.contentUri, values);
				if (uri != null) {
					parseId = ContentUris.parseId(uri);
				} else {
					parseId = -1L;
				}
				// For actions 31, 42, 57 and 70 every row of this local takes the new day.
				if (parseId != -1L && (action == 31 || action == 42 || action == 57 || action == 70)) {
					String[] updateArgs = { local };
					ops.add(ContentProviderOperation.newUpdate(PhotoCalendarContract.ActionLogTable.contentUri)
							.withSelection("local_id = ?", updateArgs).withValue("day", Integer.valueOf(day)).build());
				}
			} else {
				parseId = -1L;
			}
			// The queued deletes and updates are applied and cleared per change, so each change
			// sees the effects of the previous ones.
			if (ops.size() > 0) {
				try {
					context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", ops);
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}
				ops.clear();
			}
			// A pk of -1 marks a change that was not stored; sendChanges skips those.
			JSONObject entry = new JSONObject();
			MemeUtils.putLong(entry, "pk", parseId);
			MemeUtils.putObject(entry, "change", change);
			result.add(entry);
		}
		return result;
	}

	/**
	 * The account replies pause the rounds (stop) or let them run again (start).
	 */
	public void setPaused(boolean paused) {
		if (paused) {
			stop();
		} else {
			start();
		}
	}

	/**
	 * Refreshing right after marking started lets queued work resume without waiting for another
	 * trigger.
	 */
	public void start() {
		started = true;
		scheduleRefresh();
	}

	/**
	 * Stops the running rounds, which then end as failed, and drops a request parked for after them;
	 * with none running (none yet, or the last one done) no round is ended. The manager takes new work
	 * afterwards.
	 */
	public void stop() {
		started = false;
		pendingRequests.remove("done");
		if (getCurrentAction() == 10) {
			stopRounds();
		}
	}

	/**
	 * Both runners are shut down and the uploader released before the rounds are dropped; tasks
	 * and pending jobs are left as they are.
	 */
	public void shutdown() {
		backgroundQueue.shutdown(true);
		callbackQueue.shutdown(true);
		fileUploader.release();
		rounds.clear();
	}

	/**
	 * Result 1 stores backup status 2 and anything else 1, with the current time on the same
	 * offset. Interrupted statuses are then normalized, and SyncManager$32 is posted.
	 */
	void finishBackup(int result, boolean manual) {
		boolean succeeded = result == 1;
		updateCalendarStatus(null, succeeded ? 2 : 1, -1, -1, null,
				(int) (System.currentTimeMillis() / 1000L) - 1252479600, -1);
		normalizeBackup();
		handler.post(new SyncManager$32(this, result, manual));
	}

	public void removeListener(SyncListener l) {
		listeners.remove(l);
	}

	public void onCalendarRemoved(String calendar) {
		callbackQueue.execute(new SyncManager$14(this, calendar));
	}

	public void onRoundFinished(String calendar, String round) {
		if (round != null && roundId != null && roundId.equalsIgnoreCase(round)) {
			// Records global action 79, the value needsSync reads as round finished, before the
			// finish job runs.
			trackProgress(null, 79, 0, 0);
			backgroundQueue.execute(new SyncManager$37(this, calendar, round));
		}
	}

	/**
	 * A pending delete is handled on backgroundQueue; otherwise the backup entry, the action-log
	 * rows and the queued tasks for the calendar are cleared on the calling thread.
	 */
	public void onCalendarDeleted(String calendarLocal, boolean pending) {
		if (pending) {
			if (calendarLocal != null) {
				backgroundQueue.execute(new SyncManager$51(this, calendarLocal));
			}
		} else if (calendarLocal != null) {
			removeCalendarEntry(calendarLocal);
			JSONArray ids = new JSONArray();
			ids.put(calendarLocal);
			deleteCalendarRecords(null, ids);
			purgePendingCalendar(calendarLocal);
		}
	}

	public void queueUpdate(JSONObject change) {
		callbackQueue.execute(new SyncManager$43(this, change));
	}

	public void queueTask(JSONObject request, int retry, String requestId, String round) {
		callbackQueue.execute(new SyncManager$30(this, request, Integer.valueOf(retry), requestId, round));
	}

	/**
	 * Auto-sync mode 2 allows any network and mode 1 needs a usable network; other modes refuse.
	 * For an action, the account needs its low two type bits set. Calendar item actions are
	 * allowed when the status is -1 to 2 or needsSync says yes. Example: mode 1 without a network
	 * gives false.
	 */
	public boolean canSync(String calendar, int action, int day) {
		boolean wifi = MemeUtils.hasUsableNetwork(context);
		int autoSync = getAutoSyncMode();
		boolean enabled;
		if (autoSync != 2 && (autoSync != 1 || !wifi)) {
			enabled = false;
		} else {
			enabled = true;
		}
		UserStore account = client.getAccountState();
		if (account != null && account.getSid() != null) {
			if (action > -1 && (account.getType() & 3) >= 1) {
				if (enabled && calendar != null) {
					int status = getBackupStatus(calendar);
					if (action >= 21 && action < 74 || action == 13) {
						enabled = status == 1 || status == 2 || status == -1 || status == 0
								|| needsSync(calendar, action, day);
					} else if (action >= 0 && action <= 11) {
						enabled = needsSync(null, action, -1);
					}
				} else if (enabled && (action >= 0 && action <= 11 || action == 14)) {
					int status = getBackupStatus((String) null);
					enabled = status == 1 || status == 2 || status == -1 || status == 0 || needsSync(null, action, -1);
				}
			} else if (action > -1) {
				// An account without sync rights refuses every concrete action, while action -1
				// only uses the mode check.
				enabled = false;
			}
		} else {
			enabled = false;
		}
		return enabled;
	}

	/**
	 * Running means a round is active, or backup status 3 or 4 (as set by markBackupStopped);
	 * notify also posts SyncManager$2.
	 */
	public boolean isRunning(boolean notify) {
		int action = getCurrentAction();
		int status = getBackupStatus((String) null);
		boolean running = action == 10 || status == 3 || status == 4;
		if (notify) {
			callbackQueue.execute(new SyncManager$2(this));
		}
		return running;
	}

	/**
	 * Negative stored times read as 0, as does a calendar missing from the file.
	 */
	public int getDoneTime(String calendar) {
		JSONObject plist = readBackup();
		int done;
		if (calendar != null) {
			JSONObject calendars = (JSONObject) MemeUtils.optObject(plist, "calendars");
			if (calendars != null) {
				JSONObject entry = (JSONObject) MemeUtils.optObject(calendars, calendar);
				if (entry != null) {
					done = MemeUtils.optIntOrDefault(entry, "done", 0);
					if (done < 0) {
						done = 0;
					}
					return done;
				}
			}
			done = 0;
		} else {
			done = MemeUtils.optIntOrDefault(plist, "timestamp", 0);
			if (done < 0) {
				done = 0;
			}
		}
		return done;
	}

	void loadPavoServer() {
		checkServer(0, readJsonFile("pavo_server.plist"));
	}

	public void queueStatus(int status) {
		backgroundQueue.execute(new SyncManager$28(this, Integer.valueOf(status)));
	}

	void queueRemoteRequest(final String key, final String dataKey) {
		callbackQueue.execute(new SyncManager$49(this, key, dataKey));
	}

	public void deleteFilesByPath(JSONArray array) {
		if (array != null && array.length() > 0) {
			int length = array.length();
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			for (int i = 0; i < length; i++) {
				String[] args = { MemeUtils.normalizePath(MemeUtils.optStringAt(array, i)) };
				ops.add(ContentProviderOperation.newDelete(PhotoCalendarContract.HashLogTable.contentUri)
						.withSelection("path = ?", args).build());
			}
			if (ops.size() > 0) {
				try {
					context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", ops);
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void queueChange(JSONObject change) {
		callbackQueue.execute(new SyncManager$44(this, change));
	}

	public boolean syncAlbums(boolean manual) {
		return syncAutoAlbums(manual, client.getAccountState());
	}

	/**
	 * With no file, the top-level status reads 0. A missing calendars object gives -1, while a
	 * calendar missing from an existing calendars object gives 0.
	 */
	public int getBackupStatus(String calendar) {
		JSONObject plist = readBackup();
		int status;
		if (calendar != null) {
			JSONObject calendars = (JSONObject) MemeUtils.optObject(plist, "calendars");
			if (calendars != null) {
				JSONObject entry = (JSONObject) MemeUtils.optObject(calendars, calendar);
				status = entry != null ? MemeUtils.optIntOrDefault(entry, "status", -1) : 0;
			} else {
				status = -1;
			}
		} else {
			status = plist != null ? MemeUtils.optIntOrDefault(plist, "backup", -1) : 0;
		}
		return status;
	}

	void checkAndConvert() {
		if ((client.getAccountState().getType() & 3) < 1) {
			scheduleConvert();
		}
	}

	/**
	 * Only rows never acknowledged by the server (no remote id) are deleted for each local id.
	 */
	public void deleteUnsyncedActions(JSONArray array) {
		if (array != null && array.length() > 0) {
			int length = array.length();
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			for (int i = 0; i < length; i++) {
				String[] args = { String.valueOf(MemeUtils.optLongAt(array, i)) };
				ops.add(ContentProviderOperation.newDelete(PhotoCalendarContract.ActionLogTable.contentUri)
						.withSelection("local_id = ? AND remote_id IS NULL ", args).build());
			}
			if (ops.size() > 0) {
				try {
					context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", ops);
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void queueRemoval(JSONObject change) {
		callbackQueue.execute(new SyncManager$45(this, change));
	}

	public int getDownloadProgress(String calendar) {
		JSONObject calendars = (JSONObject) MemeUtils.optObject(readBackup(), "calendars");
		if (calendars != null) {
			JSONObject entry = (JSONObject) MemeUtils.optObject(calendars, calendar);
			if (entry != null) {
				int download = MemeUtils.optIntOrDefault(entry, "download", 0);
				if (download < 0) {
					download = 0;
				}
				return download;
			}
		}
		return 0;
	}

	/**
	 * Stores backup status 3, which isRunning treats as running and markBackupStatus later folds
	 * back to 1.
	 */
	void markBackupStopped() {
		updateCalendarStatus(null, 3, -1, -1, null, -1, -1);
		handler.post(new SyncManager$22(this));
	}

	/**
	 * Accepts "android/<deviceId>/123" or a bare "123" and returns 123. Other paths containing a
	 * slash, or names that are not numbers, give -1.
	 */
	public long parseLocalId(String path) {
		long id = -1L;
		if (path != null && path.startsWith(getPathPrefix())) {
			String name = path.substring(path.lastIndexOf("/") + 1);
			if (name.length() > 0) {
				try {
					id = Long.valueOf(name);
				} catch (Exception e) {
					// not a numeric id
				}
			}
		} else if (path != null && path.indexOf("/") == -1) {
			try {
				id = Long.valueOf(path);
			} catch (Exception e) {
				// not a numeric id
			}
		}
		return id;
	}

	/**
	 * Must run after roundId is set, since the worker copies it together with the device id and
	 * account sid.
	 */
	SyncControl createWorker() {
		String localUid = getDeviceId();
		UserStore account = client.getAccountState();
		SyncAllCalendars worker = new SyncAllCalendars(context, this);
		worker.userId = roundId;
		worker.syncKey = localUid;
		worker.syncCursor = account.getSid();
		return worker;
	}

	public CalendarModel getTransport() {
		return client;
	}

	/**
	 * Returns the first hash-log row for the path, or null when none exists.
	 */
	public JSONObject findHashByPath(String path) {
		JSONObject result = null;
		String[] args = new String[1];
		String[] projection = { "fhash", "datakey" };
		args[0] = path;
		Cursor cursor = context.getContentResolver()
				.query(PhotoCalendarContract.HashLogTable.contentUri, projection, "path = ?", args, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String dataKey = cursor.getString(1);
				String fileHash = cursor.getString(0);
				result = new JSONObject();
				MemeUtils.putString(result, "file_hash", fileHash);
				MemeUtils.putString(result, "data_key", dataKey);
			}
			cursor.close();
		}
		return result;
	}

	public CachedJobRunner getScheduler() {
		return CalendarModel.getScheduler();
	}

	/**
	 * Returns the data key of the first row with this file hash, or null when none exists.
	 */
	public JSONObject findDataKey(String fileHash) {
		JSONObject result = null;
		String[] args = new String[1];
		String[] projection = { "fhash", "datakey" };
		args[0] = fileHash;
		Cursor cursor = context.getContentResolver()
				.query(PhotoCalendarContract.HashLogTable.contentUri, projection, "fhash= ?", args, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String dataKey = cursor.getString(1);
				result = new JSONObject();
				MemeUtils.putString(result, "file_hash", fileHash);
				MemeUtils.putString(result, "data_key", dataKey);
			}
			cursor.close();
		}
		return result;
	}

	public SingleJobRunner getBackgroundQueue() {
		return backgroundQueue;
	}

	public void queueRestart(String backgroundId) {
		callbackQueue.execute(new SyncManager$31(this, backgroundId));
	}

	void queueBackup(String value) {
		callbackQueue.execute(new SyncManager$47(this, value));
	}

	/**
	 * Backup runs only when the stored status is 1 and the basic sync check passes.
	 */
	public boolean shouldBackup() {
		return getBackupStatus((String) null) == 1 ? canSync(null, -1, -1) : false;
	}

	/**
	 * A missing file or negative value gives 0.
	 */
	public int getBackupSetupTime() {
		int setupTime = 0;
		JSONObject plist = readBackup();
		if (plist != null) {
			int stored = MemeUtils.optIntOrDefault(plist, "backup_setup_time", 0);
			if (stored >= 0) {
				setupTime = stored;
			}
		}
		return setupTime;
	}

	void queueProgress(String value) {
		callbackQueue.execute(new SyncManager$48(this, value));
	}

	public int getAutoSyncMode() {
		JSONObject plist = readBackup();
		return plist != null ? MemeUtils.optIntOrDefault(plist, "auto_sync", 0) : 0;
	}

	/** Sets auto_sync in backup.plist under the lock its reads and the rounds' writes share. */
	public synchronized void setAutoSyncMode(int mode) {
		// Writes through saveJsonFile directly, so unlike saveBackup no status is posted for this
		// change.
		JSONObject plist = readBackup();
		if (plist == null) {
			plist = new JSONObject();
		}
		MemeUtils.putInt(plist, "auto_sync", mode);
		saveJsonFile(plist, "backup.plist");
	}

	public void loadCalendarCounts(String calendarLocal) {
		String name = null;
		// The id must parse as a long; for a calendar with several rows the loop keeps the last
		// row's name and type.
		long calendarId = Long.valueOf(calendarLocal);
		Cursor cursor = context.getContentResolver()
				.query(ContentUris.withAppendedId(PhotoCalendarContract.CalendarsTable.contentUri, calendarId), null,
						null, null, null);
		int type;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					name = cursor.getString(cursor.getColumnIndex("name"));
					type = cursor.getInt(cursor.getColumnIndex("type"));
				} while (cursor.moveToNext());
			} else {
				type = 0;
			}
			cursor.close();
		} else {
			type = 0;
		}
		if (name != null) {
			// Calendars below type 65536 start four async count tasks, using the scheduler
			// executor from API 11. Others, and missing calendars, get count -1 for types 33, 21,
			// 48, 61 and 11 on the calling thread.
			if (type < 65536) {
				AsyncTask<Long, Integer, HashMap<String, Object>> task = new SyncManager$55(this);
				if (Build.VERSION.SDK_INT >= 11) {
					task.executeOnExecutor(getScheduler().getExecutor(), new Long[] { calendarId });
				} else {
					task.execute(new Long[] { Long.valueOf(calendarId) });
				}
				AsyncTask<Long, Integer, HashMap<String, Object>> task1 = new SyncManager$56(this);
				if (Build.VERSION.SDK_INT >= 11) {
					task1.executeOnExecutor(getScheduler().getExecutor(), new Long[] { calendarId });
				} else {
					task1.execute(new Long[] { Long.valueOf(calendarId) });
				}
				AsyncTask<Long, Integer, HashMap<String, Object>> task2 = new SyncManager$57(this);
				if (Build.VERSION.SDK_INT >= 11) {
					task2.executeOnExecutor(getScheduler().getExecutor(), new Long[] { calendarId });
				} else {
					task2.execute(new Long[] { Long.valueOf(calendarId) });
				}
				AsyncTask<Long, Integer, HashMap<String, Object>> task3 = new SyncManager$58(this);
				if (Build.VERSION.SDK_INT >= 11) {
					task3.executeOnExecutor(getScheduler().getExecutor(), new Long[] { calendarId });
				} else {
					task3.execute(new Long[] { Long.valueOf(calendarId) });
				}
				// The changes left to back up, by kind, come as one bundle (type 11).
				getScheduler().getExecutor().execute(() -> {
					Bundle update = new Bundle();
					update.putBundle("photo", countActions(0, calendarId));
					update.putBundle("note", countActions(3, calendarId));
					update.putBundle("audio", countActions(1, calendarId));
					update.putBundle("video", countActions(2, calendarId));
					update.putBundle("calendar_info", countActions(4, calendarId));
					handler.post(() -> {
						// The listener set is copied before the callbacks run on the main thread,
						// so a listener may add or remove listeners during the loop.
						for (SyncListener listener : new ArrayList<SyncListener>(listeners)) {
							listener.onBundleReady(11, update, calendarLocal);
						}
					});
				});
			} else {
				Bundle bundle = new Bundle();
				bundle.putInt("count", -1);
				for (SyncListener listener : listeners) {
					listener.onBundleReady(33, bundle, calendarLocal);
					listener.onBundleReady(21, bundle, calendarLocal);
					listener.onBundleReady(48, bundle, calendarLocal);
					listener.onBundleReady(61, bundle, calendarLocal);
					listener.onBundleReady(11, bundle, calendarLocal);
				}
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("count", -1);
			for (SyncListener listener : listeners) {
				listener.onBundleReady(33, bundle, calendarLocal);
				listener.onBundleReady(21, bundle, calendarLocal);
				listener.onBundleReady(48, bundle, calendarLocal);
				listener.onBundleReady(61, bundle, calendarLocal);
				listener.onBundleReady(11, bundle, calendarLocal);
			}
		}
	}

	/**
	 * Read once from the "udid" setting and cached; a null result is looked up again on the next
	 * call.
	 */
	public String getDeviceId() {
		if (deviceId == null) {
			deviceId = PhotoDatabase.getSetting(context, "udid");
		}
		return deviceId;
	}

	/**
	 * A reply the transport hands back through SyncMessageHandler: "requestId" holds the sent
	 * request with its ticket under "requestId", and "data" the answer or "ApusErrorKey" the
	 * error. Replies to tickets this manager does not wait for are left alone.
	 */
	void queueCompletion(JSONObject result) {
		JSONObject params = result != null ? result.optJSONObject("requestId") : null;
		String ticket = params != null ? MemeUtils.optStringOrNull(params, "requestId") : null;
		Object request = ticket != null ? responses.get(ticket) : null;
		if (request instanceof JSONObject) {
			queueResponse((JSONObject) request, result, ticket);
		}
	}

	/**
	 * Writes the server ids that a reply acknowledged into the rows their local keys name:
	 * calendars for action 0, items for the item actions.
	 */
	void applyRemoteIds(int action, JSONArray items) {
		// Calendar-level actions other than 0 and negative actions are ignored; for example 11 is
		// skipped and 21 updates the photos table.
		if (items == null || (action != 0 && action < 21)) {
			return;
		}
		Uri table = action == 0 ? PhotoCalendarContract.CalendarsTable.contentUri
				: PhotoCalendarContract.PhotosTable.contentUri;
		for (int i = 0; i < items.length(); i++) {
			JSONObject ack = items.optJSONObject(i);
			String sid = MemeUtils.optStringOrNull(ack, "sid");
			// Acks whose local id cannot be parsed, or that lack a sid, are skipped.
			long id = parseLocalId(MemeUtils.optStringOrNull(ack, "local"));
			if (sid != null && id != -1L) {
				ContentValues values = new ContentValues();
				values.put("sid", sid);
				context.getContentResolver().update(ContentUris.withAppendedId(table, id), values, null, null);
			}
		}
	}

	/**
	 * The round's worker finished a calendar step. Its next step runs once the requests that
	 * step queued are answered.
	 */
	public void completeAction() {
		callbackQueue.execute(() -> {
			stepWaiting = true;
			runWaitingStep();
		});
	}

	/**
	 * The waiting step runs only when the flag is set, no tasks are queued, and every pending
	 * entry is the parked request or a server check, convert or status job. One pending calendar
	 * request blocks it.
	 */
	final void runWaitingStep() {
		if (!stepWaiting || tasks.size() > 0) {
			return;
		}
		for (String key : new ArrayList<String>(pendingRequests.keySet())) {
			Object job = pendingRequests.get(key);
			int action = job instanceof JSONObject
					? MemeUtils.optIntOrDefault((JSONObject) MemeUtils.optObject((JSONObject) job, "data"), "action", -2) : -2;
			if (!key.equals("done") && action != 101 && action != -1 && action != 15) {
				return;
			}
		}
		stepWaiting = false;
		// The worker of the current round must be a SyncWorker for the cast to hold.
		HashMap round = roundId != null ? (HashMap) rounds.get(roundId) : null;
		SyncWorker worker = round != null ? (SyncWorker) round.get("worker") : null;
		if (worker != null) {
			worker.nextStep();
		}
	}

	/**
	 * One calendar of the round is done; its counts go to the listeners again.
	 */
	public void complete(String calendar, boolean failed) {
		if (calendar != null && !failed) {
			loadCalendarCounts(calendar);
		}
	}

	/**
	 * Drops a round that ended, after the status jobs queued before it.
	 */
	public void queueDeleteFile(final String round) {
		callbackQueue.execute(() -> {
			if (round != null) {
				rounds.remove(round);
			}
			// After the round is dropped, a request parked while it ran may now be replayed.
			retryPending((JSONObject) null);
		});
	}
}
