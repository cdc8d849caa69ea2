/*
 * Sends every server request the app makes and routes each reply back to whoever asked. A request
 * method gets a request id from ServerApi, and track ties that id to the caller's Handler. When
 * ServerApi calls one of the ResponseListener methods, buildResponse wraps the reply and a
 * MyDataStore job is queued, either on the single task executor or on the main thread.
 * dispatchNotification then passes the reply to the waiting Handler. The handlers, earlyReplies
 * and unwatched maps share one lock, so a reply is neither lost nor kept forever, whichever side
 * arrives first. Sync mode and backup status come from SyncManager2, which also sends its own
 * requests through this object.
 */
package com.brilaro.PhotoMemes.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.engine.ServerApi;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.service.ServiceResult;
import com.brilaro.PhotoMemes.sync.CachedJobRunner;
import com.brilaro.PhotoMemes.sync.MyJob;
import com.brilaro.PhotoMemes.sync.SyncManager2;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's server client and sync hub. It owns the ServerApi, sends every request the app makes
 * through it and turns each reply into the MyDataStore job that handles it. Account jobs run on
 * the task executor; the jobs that tell the SyncListener run on the main thread. A reply also goes
 * to the Handler the request came from, as message 101 holding
 * {"requestId":{"requestId","type"},"data"|"ApusErrorKey"} with the request type in arg2.
 */
public class CalendarModel implements ServerApi.ResponseListener, MediaUrlBuilder {

	/** The events the server replies raise; SyncService and ModelRegistry implement it. */
	public interface SyncListener {
		void onChangesReceived(Bundle data);
		void onMessage(String calendarSid);
		void onIdsChanged(HashSet<String> ids);
		void onEntryAdded(JSONObject data);
		void onEntryDeleted(JSONObject response);
		void onRequestData(JSONObject data, String requestId);
		void onEntryUpdated(JSONObject data, String requestId);
		void onEntryRemoved(JSONObject data, String requestId);
		void onCalendarChanged(JSONObject data);
		void onPhotostreamUpdated(JSONObject data);
		void notifyCalendarList(JSONObject response);
		void notifyMetaDone(JSONObject response);
		void onShareChanged(JSONObject data);
		void onShareChanged2(JSONObject response);
		void onSkinChanged(JSONObject response);
		void notifyPoll(JSONObject response);
		void notifyFailed(JSONObject response);
		void notifyAck(JSONObject response);
		void notifyAcceptChanged(JSONObject response);
		void notifySyncDone(JSONObject response);
		void notifyNewCalendar(JSONObject response);
		void notifyListChanged(JSONObject response);
		void notifyHup(JSONObject response);
	}

	/** Runs work off the main thread; load reads the synced calendars as albums. */
	public static class Session {
		/**
		 * One executor backs every job this session runs. sharedSession uses a cached pool, so its
		 * jobs may run in parallel. worker uses a single thread, so its jobs run one at a time in
		 * the order they were submitted.
		 */
		private final ExecutorService executor;

		Session(ExecutorService executor) {
			this.executor = executor;
		}

		public void execute(Runnable job) {
			executor.execute(job);
		}

		/**
		 * Does the same as execute: the job goes straight to the executor as a Runnable.
		 */
		public void onReady(MyJob<Object> job) {
			executor.execute(job);
		}

		/**
		 * Reads the static instance rather than a field, so a CalendarModel must have been
		 * constructed first. Otherwise model is null and the job fails on its first use. The query
		 * runs on the executor thread, and the result is posted back, so the listener always runs
		 * on the main thread.
		 */
		public void load(final TransientModel.UpdateListener<ArrayList<Album>> listener) {
			final CalendarModel model = instance;
			executor.execute(() -> {
				final ArrayList<Album> albums = new ArrayList<Album>();
				// Keeps only calendars that have a server id and a type below 65536. They are
				// ordered by type, then owner, then name. A null cursor still delivers an empty
				// list.
				Cursor cursor = model.context.getContentResolver().query(PhotoCalendarContract.CalendarsTable.contentUri,
						null, "type < ? AND sid IS NOT NULL", new String[] { String.valueOf(65536) },
						"type ASC, owner ASC,name ASC");
				if (cursor != null) {
					while (cursor.moveToNext()) {
						Album album = new Album();
						album.fromCursor(cursor);
						albums.add(album);
					}
					cursor.close();
				}
				// The worker no longer touches albums after this post, so the main thread becomes
				// its only user.
				model.mainHandler.post(() -> listener.onModelLoaded(albums));
			});
		}
	}

	/**
	 * Setting key for the configured server. When it is not empty, it wins both for ServerApi's
	 * base URL and in getServerUrl.
	 */
	public static final String SERVER_URL_SETTING = "server_url";
	/** The sync server the code falls back to when no server check answered. */
	static final String DEFAULT_SYNC_SERVER = "http://primary.example";

	/**
	 * Every constructor call overwrites this, so a later CalendarModel replaces the earlier one
	 * for getInstance and Session.load.
	 */
	private static CalendarModel instance = null;
	/**
	 * These static executors are shared by every CalendarModel and live for the whole process.
	 */
	private static final Session sharedSession = new Session(Executors.newCachedThreadPool());
	private static final Session worker = new Session(Executors.newSingleThreadExecutor());
	private static final CachedJobRunner scheduler = new CachedJobRunner();

	/**
	 * The application context, so this long-lived object does not hold on to an Activity.
	 */
	final Context context;
	final Handler mainHandler;
	/**
	 * The live account object. Reply jobs get a copy from copyAccount instead of this one, except
	 * the weather job.
	 */
	final UserStore accountState;
	/**
	 * The account's sid, read at construction and again in selectAccount. Null turns off
	 * isSyncEnabled and hasPendingRequest.
	 */
	String account;
	/**
	 * Holds a single listener: adding a second one replaces the first.
	 */
	SyncListener listener;
	/** The backup and sync engine; CalendarModel is its transport, SyncService its listener. */
	final SyncManager2 syncManager;
	final JSONObject defaultData;
	private final ServerApi serverApi;
	/**
	 * A single thread, so account and backup jobs run strictly in the order their replies arrived;
	 * onAvatarUploaded depends on this.
	 */
	private final ExecutorService taskExecutor;
	/**
	 * Maps a request id to the Handler waiting for it. The entry is removed on delivery, so each
	 * reply reaches its Handler once.
	 */
	private final HashMap<String, Handler> handlers = new HashMap<String, Handler>();
	/** Replies that came before their request's Handler was tracked (OkHttp may answer first). */
	private final HashMap<String, JSONObject> earlyReplies = new HashMap<String, JSONObject>();
	/** Requests whose replies no Handler will take; their replies are not kept. */
	private final HashSet<String> unwatched = new HashSet<String>();
	/**
	 * Maps the request id of each calendar or list request still in flight to its action.
	 * trackSync adds entries, syncDone removes them.
	 */
	private final HashMap<String, String> syncRequests = new HashMap<String, String>();
	/**
	 * Maps a calendar id to the server time stored by scheduleSync. getEventCount reads it.
	 */
	private final HashMap<String, Integer> eventCounts = new HashMap<String, Integer>();
	private final HashSet<Long> selectedCalendars = new HashSet<Long>();
	/**
	 * pendingArray always returns this same array, so callers share its contents.
	 */
	private final JSONArray pending = new JSONArray();
	/**
	 * The server a server check chose. It stays null until setServerUrl is called.
	 */
	private String serverUrl = null;
	private boolean paused = false;
	private boolean accountActive = true;
	/**
	 * The last weather reply. handleData replaces it, and fetchWeather hands out copies of it.
	 */
	private JSONObject weather = new JSONObject();

	/**
	 * The context is swapped for the application context before anything else uses it. instance is
	 * set last, so getInstance returns null until the constructor finishes.
	 */
	public CalendarModel(Context context, String cacheDir, boolean paused) {
		// Everything that follows uses this.context, never the caller's context.
		this.context = context.getApplicationContext();
		this.mainHandler = new Handler(Looper.getMainLooper());
		this.accountState = new UserStore(this.context);
		this.account = accountState.getSid();
		this.paused = paused;
		this.defaultData = new JSONObject();
		// Template reply data with code 14 and a null msg.
		MemeUtils.putInt(defaultData, "code", 14);
		MemeUtils.putString(defaultData, "msg", null);
		this.taskExecutor = Executors.newSingleThreadExecutor();
		// ServerApi gets this object as its ResponseListener before the rest of the constructor
		// has run.
		this.serverApi = new ServerApi(this.context, this, cacheDir);
		this.serverApi.setBaseUrl(getConfiguredServer());
		this.syncManager = new SyncManager2(this.context, this);
		// Publishes this object for getInstance and Session.load.
		instance = this;
	}

	public static CalendarModel getInstance() {
		return instance;
	}

	public static Session getSharedSession() {
		return sharedSession;
	}

	public static Session getWorker() {
		return worker;
	}

	public static CachedJobRunner getScheduler() {
		return scheduler;
	}

	public ExecutorService getTaskExecutor() {
		return taskExecutor;
	}

	public SyncManager2 getSyncManager() {
		return syncManager;
	}

	/**
	 * Points ServerApi at the server_url setting (read again here, as at construction); an empty
	 * setting leaves the code's own host.
	 */
	public void start() {
		serverApi.setBaseUrl(getConfiguredServer());
	}

	/**
	 * Stops delivery to every Handler still waiting. Their ids move to unwatched, so their replies
	 * are dropped when they arrive instead of being parked in earlyReplies. The requests
	 * themselves are left to ServerApi.
	 */
	public void shutdown() {
		synchronized (handlers) {
			unwatched.addAll(handlers.keySet());
			handlers.clear();
		}
	}

	/** True while a calendar or list request sent for SyncService waits for its reply. */
	public boolean isRunning() {
		// Locked because senders add entries and reply callbacks remove them, possibly from
		// different threads.
		synchronized (syncRequests) {
			return syncRequests.size() > 0;
		}
	}

	public void addSyncListener(SyncListener l) {
		listener = l;
	}

	/**
	 * Clears the listener only if it is the one passed in, so an old listener cannot remove a
	 * newer one.
	 */
	public void removeSyncListener(SyncListener l) {
		if (listener == l) {
			listener = null;
		}
	}

	public void setSyncListener(SyncListener l) {
		listener = l;
	}

	// ---- account

	public UserStore getAccountState() {
		return accountState;
	}

	/** The user agent the requests carry, also used by the web views. */
	public String getSessionToken() {
		return serverApi.getUserAgent();
	}

	/** The picture the lock screen shows: the account's avatar. */
	public String getAuthToken() {
		return accountState.getAvatar();
	}

	/** The site the static pictures are served from. */
	public String getAccessToken() {
		return getSiteUrl();
	}

	public String getSiteUrl() {
		return serverApi.getBaseUrl();
	}

	/**
	 * Reloads the stored account; active says whether its sync may run, and the engine's rounds stop
	 * when it may not.
	 */
	public void selectAccount(boolean active, Object unused) {
		// A fresh UserStore reads the stored account, and copyInto writes it over accountState in
		// place. Anyone holding accountState sees the reload.
		UserStore stored = new UserStore(context);
		stored.getSid();
		stored.copyInto(accountState);
		account = accountState.getSid();
		accountActive = active;
		// Only the inactive case touches the engine; activating an account does not start a round
		// here.
		if (!active) {
			syncManager.stop();
		}
	}

	/**
	 * Stores the account fields of a reply into userStore; full replaces the stored account (login,
	 * register), otherwise the fields are merged into it. The saved state reaches accountState on
	 * the main thread.
	 */
	boolean storeAccount(JSONObject data, UserStore userStore, boolean full) {
		// Null data saves nothing and returns false.
		if (data == null) {
			return false;
		}
		ContentValues old = userStore.getValues();
		ContentValues cv = new ContentValues();
		// In merge mode the new values start from the stored ones, so fields the reply leaves out
		// keep their old values.
		if (!full && old != null) {
			cv.putAll(old);
		}
		// The sid comes from "sid" or, failing that, "id". A reply of {"id":"u1"} stores sid u1. A
		// full store without either key stops here, before anything is written.
		String sid = MemeUtils.optStringOrNull(data, "sid");
		if (sid == null) {
			sid = MemeUtils.optStringOrNull(data, "id");
		}
		if (sid != null) {
			cv.put("sid", sid);
		} else if (full) {
			return false;
		}
		String username = MemeUtils.optStringOrNull(data, "username");
		// Written even in merge mode. A reply that has neither username nor hash therefore puts
		// null in place of the stored username.
		cv.put("username", username != null ? username : MemeUtils.optStringOrNull(data, "hash"));
		// The avatar comes as a blob name (or a URL); the account keeps its URL.
		String avatar = MemeUtils.optStringOrNull(data, "avatar");
		if (avatar == null) {
			avatar = MemeUtils.optStringOrNull(data, "thumbnail");
		}
		if (avatar != null) {
			// A value starting with "http" is kept as it is. Any other value, such as a blob name
			// "ab12", is turned into a URL by ServerApi.getBlobUrl("ab12", false).
			cv.put("avatar", avatar.startsWith("http") ? avatar : ServerApi.getBlobUrl(avatar, false));
		}
		String[] texts = { "nickname", "fullname", "email", "email2", "bio", "phone", "address", "pwd" };
		for (String key : texts) {
			// Text fields are copied only when the reply has the key, so a merge never clears
			// them.
			if (data.has(key)) {
				cv.put(key, MemeUtils.optStringOrNull(data, key));
			}
		}
		// A full account has each number, 0 when the reply leaves it out (as ApusUser reads a user):
		// the getters unbox what the stored row gives back.
		String[] numbers = { "birthday", "gender", "privacy", "tzoffset", "mtime", "upload" };
		for (String key : numbers) {
			// A full store writes 0 for every number the reply leaves out. A merge writes only the
			// numbers present; optInt turns a non-numeric value into 0.
			if (full || data.has(key)) {
				cv.put(key, data.optInt(key));
			}
		}
		if (data.has("type") || data.has("account_type")) {
			// "type" wins over "account_type". {"account_type":3} stores 3, while
			// {"type":2,"account_type":3} stores 2.
			cv.put("type", data.optInt("type", data.optInt("account_type")));
		}
		if (data.has("event_cursor")) {
			JSONObject cursor = data.optJSONObject("event_cursor");
			// The cursor is stored as JSON text, whether the reply sent it as an object or as a
			// string.
			cv.put("event_cursor", cursor != null ? cursor.toString() : MemeUtils.optStringOrNull(data, "event_cursor"));
		}
		boolean saved = userStore.saveValues(cv);
		if (saved) {
			// The job is posted only after the save succeeded, so a failed save never reaches
			// accountState.
			mainHandler.post(new MyDataStore$1(this, userStore));
		}
		return saved;
	}

	/**
	 * A number counts as true when it is non-zero: {"x":2} gives true and {"x":0} gives false.
	 * Anything else goes through optBoolean, and a missing key or null data returns def.
	 */
	boolean readBoolean(JSONObject data, String key, boolean def) {
		if (data == null) {
			return def;
		}
		Object value = data.opt(key);
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		return data.optBoolean(key, def);
	}

	// ---- replies to the requesters

	/** {"data", "ApusErrorKey", "requestId"} as the requesters and ShareModel read them. */
	JSONObject buildResponse(JSONObject data, JSONObject error, JSONObject request) {
		// The result carries either ApusErrorKey or data, never both; an error wins even when data
		// is also present.
		JSONObject result = new JSONObject();
		MemeUtils.putObject(result, "requestId", request);
		if (error != null) {
			MemeUtils.putObject(result, "ApusErrorKey", error);
		} else {
			MemeUtils.putObject(result, "data", data);
		}
		return result;
	}

	void dispatchRecord(JSONObject response, JSONObject error, JSONObject request, String name) {
		dispatchNotification(name, buildResponse(response, error, request));
	}

	/** Hands the result to the Handler its request came from, if one is waiting for it. */
	void dispatchNotification(String name, JSONObject result) {
		// The id is read from the nested request object, so a result without "requestId" reaches
		// no Handler and is not parked.
		JSONObject request = result != null ? result.optJSONObject("requestId") : null;
		String requestId = request != null ? MemeUtils.optStringOrNull(request, "requestId") : null;
		Handler handler;
		synchronized (handlers) {
			// Removing the entry makes each reply go to its Handler at most once.
			handler = requestId != null ? handlers.remove(requestId) : null;
			// When no Handler is waiting, the reply is parked for track, unless the id was marked
			// unwatched. In that case the mark is used up and the reply is dropped.
			if (handler == null && requestId != null && !unwatched.remove(requestId)) {
				earlyReplies.put(requestId, result);
			}
		}
		// The message is sent outside the lock, so the handlers lock is never held while the
		// Handler's queue is touched.
		if (handler != null) {
			Message msg = handler.obtainMessage(101, result);
			// The request type travels in arg2, or -1 when the request has none. The result object
			// travels in obj, under what 101.
			msg.arg2 = request.optInt("type", -1);
			handler.sendMessage(msg);
		}
	}

	/**
	 * There are three cases. A Handler with an id is registered, and a reply that already arrived
	 * is handed to it at once. An id without a Handler throws away a parked reply, or else marks
	 * the id so its later reply is dropped. A null id tracks nothing and is returned as null.
	 */
	private String track(Handler handler, String requestId) {
		if (handler != null && requestId != null) {
			JSONObject early;
			synchronized (handlers) {
				handlers.put(requestId, handler);
				early = earlyReplies.remove(requestId);
			}
			if (early != null) {
				// Sent again through dispatchNotification, which removes the Handler just
				// registered and delivers the parked reply, so the Handler gets it exactly once.
				dispatchNotification(null, early);
			}
		} else if (requestId != null) {
			synchronized (handlers) {
				if (earlyReplies.remove(requestId) == null) {
					unwatched.add(requestId);
				}
			}
		}
		return requestId;
	}

	private void reply(JSONObject result, JSONObject error, JSONObject params) {
		dispatchRecord(result, error, params, null);
	}

	/**
	 * Jobs get a snapshot of the account, so they never write to accountState from the executor
	 * thread.
	 */
	private UserStore copyAccount() {
		UserStore userStore = new UserStore(context);
		accountState.copyInto(userStore);
		return userStore;
	}

	// ---- what the jobs hand on

	void handleData(JSONObject response, UserStore userStore) {
		// A null response leaves the cached weather as it was. Any other response replaces it,
		// even one without a today or current block.
		if (response != null) {
			weather = response;
			ContentValues cv = new ContentValues();
			// "today" is preferred; "current" is used only when "today" is missing.
			JSONObject today = response.optJSONObject("today");
			if (today == null) {
				today = response.optJSONObject("current");
			}
			if (today != null) {
				cv.put("day", MemeUtils.optIntOrDefault(today, "day", 0));
				cv.put("high", MemeUtils.optIntOrDefault(today, "high", 0));
				cv.put("low", MemeUtils.optIntOrDefault(today, "low", 0));
				cv.put("code", MemeUtils.optStringOrNull(today, "code"));
				cv.put("current", MemeUtils.optStringOrNull(today, "current"));
				// Each reply adds a new row rather than updating one. getTodayWeather picks the
				// newest row by _id.
				context.getContentResolver().insert(PhotoCalendarContract.WeatherTable.contentUri, cv);
			}
		}
	}

	/**
	 * Keeps the calendars of a calendar list reply (action 14) in the provider: one the device does
	 * not hold yet, by its server id or by the local key it sent it under, is added with its owner.
	 */
	void storeCalendars(JSONObject data) {
		// Null data, or data without a calendars array, adds nothing.
		JSONArray calendars = data != null ? data.optJSONArray("calendars") : null;
		for (int i = 0; calendars != null && i < calendars.length(); i++) {
			JSONObject calendar = calendars.optJSONObject(i);
			String sid = MemeUtils.optStringOrNull(calendar, "id");
			// rowId starts from the local key the calendar was sent under. The sid lookup below
			// can replace it.
			long rowId = syncManager.parseLocalId(MemeUtils.optStringOrNull(calendar, "local"));
			Cursor cursor = sid == null ? null : context.getContentResolver().query(
					PhotoCalendarContract.CalendarsTable.contentUri, new String[] { "_id" }, "sid = ?", new String[] { sid }, null);
			if (cursor != null) {
				// A row already holding this sid wins. When none does, the local key's row id is
				// kept, so a calendar sent from this device is not added twice.
				rowId = cursor.moveToFirst() ? cursor.getLong(0) : rowId;
				cursor.close();
			}
			// A new row is added only when the calendar has a sid, matches neither by sid nor by
			// local key, and is not marked deleted.
			if (sid != null && rowId == -1L && calendar.optInt("deleted") == 0) {
				ContentValues values = new ContentValues();
				values.put("sid", sid);
				values.put("name", MemeUtils.optStringOrNull(calendar, "title"));
				values.put("type", calendar.optInt("calendar_type"));
				values.put("mtime", calendar.optInt("mtime"));
				long id = PhotoDatabase.saveAlbumValues(context, -1L, values);
				String owner = MemeUtils.optStringOrNull(calendar, "owner");
				// The owner is written in a second save, and only when it differs from this
				// account, so calendars this account owns keep no owner value.
				if (id != -1L && owner != null && !owner.equals(account)) {
					ContentValues shared = new ContentValues();
					shared.put("owner", owner);
					PhotoDatabase.saveAlbumValues(context, id, shared);
				}
			}
		}
	}

	void handleSyncCalendarList(JSONObject response) {
		// The job is posted to the main thread, but notifyAck below runs right away on the current
		// thread, usually before the job.
		mainHandler.post(new MyDataStore$8(this, response));
		if (listener != null) {
			listener.notifyAck(withData(response));
		}
	}

	/**
	 * The reply with its data's fields also at the top, where SyncService reads the poll answers
	 * (ack, timestamp, device_count, poll, wifi) beside requestId and ApusErrorKey.
	 */
	private JSONObject withData(JSONObject response) {
		// data's keys are copied first and the reply's own keys second, so a top-level key such as
		// requestId overwrites a key of the same name inside data.
		JSONObject merged = new JSONObject();
		JSONObject data = response.optJSONObject("data");
		for (JSONObject part : new JSONObject[] { data, response }) {
			Iterator<String> keys = part != null ? part.keys() : null;
			while (keys != null && keys.hasNext()) {
				String key = keys.next();
				MemeUtils.putObject(merged, key, part.opt(key));
			}
		}
		return merged;
	}

	void notifyBackupItemMetaDone(JSONObject response) {
		JSONObject data = response.optJSONObject("data");
		if (data != null) {
			mainHandler.post(new MyDataStore$4(this, data));
		}
	}

	void onSyncResponse(JSONObject response) {
		JSONObject data = response.optJSONObject("data");
		// The change job is posted before the $7 job, and the main looper runs them in that order.
		if (data != null && data.has("change")) {
			mainHandler.post(new MyDataStore$11(this, data));
		}
		mainHandler.post(new MyDataStore$7(this, response));
	}

	void handleMetaFetchDone(JSONObject response) {
		JSONObject data = response.optJSONObject("data");
		// All four posts go to the main looper, so they run in the order written: the merged
		// reply, then the data, then the id set, then the raw reply.
		mainHandler.post(new MyDataStore$5(this, withData(response)));
		if (data != null) {
			mainHandler.post(new MyDataStore$3(this, data));
			JSONArray ids = data.optJSONArray("ids");
			if (ids != null) {
				// Duplicate ids collapse in the set. optString turns non-string elements into
				// their text form.
				HashSet<String> set = new HashSet<String>();
				for (int i = 0; i < ids.length(); i++) {
					set.add(ids.optString(i));
				}
				mainHandler.post(new MyDataStore$2(this, set));
			}
		}
		mainHandler.post(new MyDataStore$12(this, response));
	}

	void handleSharedChanged(JSONObject response) {
		mainHandler.post(new MyDataStore$6(this, response));
	}

	void handleAcceptChanged(JSONObject response) {
		mainHandler.post(new MyDataStore$13(this, response));
	}

	/**
	 * Data that came down (holidays with the profile, a calendar's items in a backup round): handed
	 * on as a poll result when there is some, so the app's models read it once things settle.
	 */
	public void handleEmptyNotification(JSONObject holiday) {
		if (holiday != null) {
			final JSONObject result = new JSONObject();
			MemeUtils.putObject(result, "data", holiday);
			mainHandler.post(() -> {
				// The listener is checked when the job runs, not when it was posted, so a listener
				// removed in between is skipped.
				if (listener != null) {
					listener.notifyPoll(result);
				}
			});
		}
	}

	// ---- requests made by the screens and the models

	/** Login: username, password and the one-time code. */
	public String requestWithTriple(Handler handler, String username, String password, String code) {
		// Each request method returns ServerApi's request id after track has tied it to the
		// Handler. A null id means nothing is tracked, and the caller gets null.
		return track(handler, serverApi.login(username, password, code));
	}

	/** Register: {username, email, password, tmp_password}. */
	public String requestCalendarFetch(Handler handler, HashMap<String, String> params) {
		return track(handler, serverApi.registerAccount(params));
	}

	/** Password reset (or a new password when newPassword is set). */
	public String requestWithParams(Handler handler, String username, String password, int accountType,
			boolean newPassword) {
		return track(handler, serverApi.changePassword(username, password, accountType, newPassword));
	}

	/** Profile update with the JSON text of the changed fields. */
	public String postJson(Handler handler, String json) {
		HashMap<String, String> meta = new HashMap<String, String>();
		meta.put("json", json);
		// The account's type is read when the request is sent, not when the reply arrives.
		return track(handler, serverApi.updateAccount(account, accountState.getType(), meta));
	}

	public String requestWithList(Handler handler, String url, ArrayList<HashMap<String, String>> photos) {
		return track(handler, serverApi.uploadAvatar(account, url, photos));
	}

	public String requestAtLocation(Handler handler, String sid, int type, double lat, double lng) {
		return track(handler, serverApi.retrieveAccount(sid, type, lat, lng));
	}

	public String sendRequestForAccount(Handler handler, String term, String cursor) {
		return track(handler, serverApi.searchFriends(account, term, cursor));
	}

	public String requestRemoteMedia(Handler handler, String media, String owner) {
		return track(handler, serverApi.retrieveContent(account, media, getDeviceId(), owner));
	}

	/** Push token and notification settings. */
	public String requestSigned(String token, boolean background, int silence, int sound, int delivery, String chatId) {
		// There is no Handler, so the reply is dropped once it arrives.
		return track(null, serverApi.updateToken(account, token, silence, delivery, sound, chatId, background));
	}

	public String sendAcceptRequest(Handler handler, HashMap<String, String> accepted) {
		return track(handler, serverApi.acceptMedia(accepted, getDeviceId()));
	}

	public String sendShareRequest(Handler handler, HashMap<String, String> share, boolean isPublic) {
		return track(handler, serverApi.shareMedia(share, isPublic));
	}

	public String sendFriendUpdateRequest(Handler handler, HashMap<String, String> metaData) {
		return track(handler, serverApi.updateFriend(metaData));
	}

	public String sendDirectMessageRequest(Handler handler, HashMap<String, String> message) {
		return track(handler, serverApi.sendDirectMessage(message));
	}

	public String sendChatHistoryRequest(Handler handler, HashMap<String, String> metaData) {
		return track(handler, serverApi.saveChatHistory(metaData));
	}

	public String requestFriendList(Handler handler, String cursor, int timestamp) {
		return track(handler, serverApi.listFriends(account, cursor, timestamp));
	}

	/**
	 * The account parameter hides the field: the caller's account is sent, not the current one.
	 */
	public String requestWithFlag(Handler handler, String account, String users, boolean byId) {
		return track(handler, serverApi.retrieveFriend(account, users, byId));
	}

	public String sendRequestWithFlags(Handler handler, String cursor, int timestamp) {
		return track(handler, serverApi.fetchShares(account, cursor, timestamp, getDeviceId()));
	}

	/**
	 * These three overloads track no Handler, so any reply reaches only the MyDataStore jobs.
	 */
	public String buildRequest(String account, String calendar, int needOwner) {
		return track(null, serverApi.retrieveMediaMeta(account, calendar, getDeviceId(), needOwner));
	}

	public String buildRequest(HashMap<String, String> params) {
		return track(null, serverApi.getCommonCalendars(params, getDeviceId()));
	}

	public String encodeMap(HashMap<String, String> params) {
		return track(null, serverApi.getFollowers(params));
	}

	/** The cached weather with "request" set to the id of the fetch just sent. */
	public JSONObject loadWeather(Handler handler, int type, Location location) {
		return fetchWeather(handler, type, location);
	}

	public JSONObject fetchWeather(Handler handler, int type, Location location) {
		// 360 is sent for both coordinates when there is no location. No real latitude or
		// longitude reaches that value.
		double lat = location != null ? location.getLatitude() : 360;
		double lng = location != null ? location.getLongitude() : 360;
		// The request goes out first, so the returned copy holds the weather from before this
		// fetch's reply.
		String requestId = track(handler, serverApi.fetchWeather(account, type, lat, lng, null, null, null));
		JSONObject result;
		try {
			// A copy made through toString, so the caller's changes never reach the cached object.
			// If parsing fails, an empty object is returned.
			result = new JSONObject(weather.toString());
		} catch (Exception e) {
			result = new JSONObject();
		}
		MemeUtils.putString(result, "request", requestId);
		return result;
	}

	/** The stored weather row of a yyyymmdd day, or null. */
	public ContentValues getTodayWeather(int day) {
		ContentValues cv = null;
		// If several rows exist for the day, the newest one wins.
		Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.WeatherTable.contentUri, null,
				"day = ?", new String[] { String.valueOf(day) }, "_id DESC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				cv = new ContentValues();
				android.database.DatabaseUtils.cursorRowToContentValues(cursor, cv);
			}
			cursor.close();
		}
		return cv;
	}

	// ---- the sync engine's transport (SyncManager2) and SyncService's polls

	public String sendCalendarCreateRequest(Handler handler, HashMap<String, String> map) {
		// The device id is read from the udid setting on every request.
		return track(handler, serverApi.backupNewCalendars(account, getDeviceId(), map));
	}

	public String sendCalendarUpdateRequest(Handler handler, HashMap<String, String> map) {
		return track(handler, serverApi.backupUpdatedCalendars(account, getDeviceId(), map));
	}

	public String sendCalendarRemoveRequest(Handler handler, HashMap<String, String> map) {
		return track(handler, serverApi.backupUpdatedCalendars(account, getDeviceId(), map));
	}

	public String sendItemCreateRequest(Handler handler, HashMap<String, String> map) {
		return track(handler, serverApi.backupNewMedia(account, getDeviceId(), map));
	}

	public String sendDeleteRequest(Handler handler, HashMap<String, String> map) {
		return track(handler, serverApi.backupUpdatedMedia(account, getDeviceId(), map));
	}

	public String sendTokenRequest(Handler handler, HashMap<String, String> map) {
		return track(handler, serverApi.backupNewMediaForDevice(account, getDeviceId(), map));
	}

	public String sendStatusRequest(Handler handler, HashMap<String, String> map) {
		return track(handler, serverApi.markBackup(account, getDeviceId(), map));
	}

	public String sendListRequest(Handler handler, HashMap<String, String> map) {
		return track(handler, serverApi.syncCalendar(account, getDeviceId(), map));
	}

	public String sendDownloadRequest(Handler handler, HashMap<String, String> map) {
		return track(handler, serverApi.fetchCalendarChanges(account, getDeviceId(), map, false));
	}

	public String sendFileCheckRequest(Handler handler, HashMap<String, String> map) {
		return track(handler, serverApi.getUploadUrl(map));
	}

	public String sendMultipartRequest(Handler handler, String url, HashMap<String, String> map,
			ArrayList<HashMap<String, String>> parts) {
		return track(handler, serverApi.publishMedia(account, url, map, parts));
	}

	public String sendServerCheck(Handler handler, JSONObject request) {
		// Every value is flattened to a string by optString. {"a":1} sends "1", and a nested
		// object sends its JSON text.
		HashMap<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = request.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, request.optString(key));
		}
		return track(handler, serverApi.checkProxy(map));
	}

	public String sendConvertRequest(Handler handler, String localUid) {
		return track(handler, serverApi.convertAccount(account, accountState.getType(), localUid));
	}

	/** A calendar's events since its last sync (action 13). */
	public String requestCalendarEventsAll(Handler handler, HashMap<String, String> params) {
		return trackSync(handler, serverApi.fetchCalendarChanges(account, getDeviceId(), params, true), params);
	}

	/** The calendar list (action 14). */
	public String requestCalendarList(Handler handler, HashMap<String, String> params) {
		return trackSync(handler, serverApi.syncCalendar(account, getDeviceId(), params), params);
	}

	/**
	 * params must not be null, since its action is read here. Only a request id that was actually
	 * issued is recorded.
	 */
	private String trackSync(Handler handler, String requestId, HashMap<String, String> params) {
		if (requestId != null) {
			synchronized (syncRequests) {
				syncRequests.put(requestId, params.get("action"));
			}
		}
		return track(handler, requestId);
	}

	private void syncDone(JSONObject params) {
		// The reply's params carry the request id, and removing it here is what lets isRunning
		// turn false.
		String requestId = params != null ? MemeUtils.optStringOrNull(params, "requestId") : null;
		if (requestId != null) {
			synchronized (syncRequests) {
				syncRequests.remove(requestId);
			}
		}
	}

	public String getServerUrl() {
		// Precedence is the configured setting, then the server check's choice, then
		// DEFAULT_SYNC_SERVER.
		String configured = getConfiguredServer();
		if (configured != null) {
			return configured;
		}
		return serverUrl != null ? serverUrl : DEFAULT_SYNC_SERVER;
	}

	/** The sync server a server check chose; a configured server_url stays in force. */
	public void setServerUrl(String url) {
		serverUrl = url;
	}

	public int getTargetType() {
		return 131074;
	}

	public JSONArray pendingArray() {
		return pending;
	}

	// ---- sync state

	/** The automatic sync mode SyncManager2 reads from backup.plist: 0 off, 1 Wi-Fi only, 2 any network. */
	public int getSyncCount() {
		return syncManager.getAutoSyncMode();
	}

	public int getSyncMode() {
		return getSyncCount();
	}

	/** Sets the automatic sync mode, as getSyncCount reads it. */
	public void syncCalendar(int mode) {
		syncManager.setAutoSyncMode(mode);
	}

	public boolean isSyncEnabled() {
		// All four must hold. Mode 1 enables sync while leaving isBackupEnabled false, because
		// backup needs mode 2.
		return accountActive && !paused && account != null && getSyncCount() > 0;
	}

	public boolean isBackupEnabled() {
		return isSyncEnabled() && getSyncCount() > 1;
	}

	/** Pauses or resumes the sync engine; returns whether sync was paused before. */
	public boolean setPaused(boolean paused) {
		boolean was = this.paused;
		// The field and the engine are set together, so isSyncEnabled and the engine agree.
		this.paused = paused;
		syncManager.setPaused(paused);
		return was;
	}

	/**
	 * Asks the engine for a sync round, tagged with a background id; a manual one clears a pause.
	 * Returns whether the round was asked for.
	 */
	public boolean setFlag(boolean manual, String tag) {
		if (manual) {
			// Only this object's flag is cleared; syncManager.setPaused is not called here.
			paused = false;
		}
		return syncManager.requestSync(manual, tag);
	}

	public void setCalendarSelected(long calendarId, boolean selected) {
		if (selected) {
			selectedCalendars.add(calendarId);
		} else {
			selectedCalendars.remove(calendarId);
		}
	}

	/** Keeps the server time a calendar is synced to. */
	public void scheduleSync(String calendarId, int timestamp, Object unused, int devices) {
		// Only calendarId and timestamp are kept; a later call for the same calendar overwrites
		// the earlier one.
		eventCounts.put(calendarId, timestamp);
	}

	public int getEventCount(String calendarId) {
		Integer count = eventCounts.get(calendarId);
		// Returns the stored timestamp, or 0 for a calendar never scheduled.
		return count != null ? count : 0;
	}

	/** Whether the account may ask the server for a calendar's (or the list's) changes. */
	public boolean hasPendingRequest(String calendarId, int action, int day) {
		// Depends only on the account; the calendar, action and day are ignored.
		return accountActive && account != null;
	}

	public int getPendingCount() {
		return getPendingCount(null);
	}

	/**
	 * The backup state SyncManager2 keeps in backup.plist, of one calendar or all: 1 failed, 2 done,
	 * 3 running, 4 waiting, 5 stopping; 0 for a calendar it has not seen, -1 for none stored.
	 */
	public int getPendingCount(String calendarId) {
		// backup.plist is read again on every call. Take {"calendars":{"c1":{"status":3}}}: c1
		// gives 3 and c2 gives 0. A plist without calendars gives -1. With no calendar id, a
		// missing plist gives 0 and a missing "backup" key gives -1.
		JSONObject plist = syncManager.readBackup();
		if (calendarId == null) {
			return plist != null ? MemeUtils.optIntOrDefault(plist, "backup", -1) : 0;
		}
		JSONObject calendars = plist != null ? plist.optJSONObject("calendars") : null;
		if (calendars == null) {
			return -1;
		}
		JSONObject entry = calendars.optJSONObject(calendarId);
		return entry != null ? MemeUtils.optIntOrDefault(entry, "status", -1) : 0;
	}

	/** The last backup time of one calendar or all, in seconds after 1252479600; 0 for none. */
	public int countCalendarItems(String calendarId) {
		// For one calendar its "done" time is read, otherwise the plist's "timestamp". A missing
		// entry or a value of 0 or less returns 0.
		JSONObject entry = syncManager.readBackup();
		if (calendarId != null) {
			JSONObject calendars = entry != null ? entry.optJSONObject("calendars") : null;
			entry = calendars != null ? calendars.optJSONObject(calendarId) : null;
		}
		int time = MemeUtils.optIntOrDefault(entry, calendarId != null ? "done" : "timestamp", 0);
		return time > 0 ? time : 0;
	}

	// ---- media

	public String getMediaUrl(JSONObject media) {
		return serverApi.getMediaUrl(media);
	}

	public String getNoteContent(JSONObject media) {
		return serverApi.getContentUrl(media);
	}

	/**
	 * The MediaUrlBuilder methods only forward to ServerApi's URL builders.
	 */
	@Override
	public String encodeJson(JSONObject media) {
		return serverApi.getMediaUrl(media);
	}

	@Override
	public String buildJsonRequest(JSONObject media) {
		return serverApi.getPreviewMediaUrl(media);
	}

	@Override
	public String buildPutRequest(JSONObject note) {
		return serverApi.getContentUrl(note);
	}

	@Override
	public String buildGetRequest(JSONObject note) {
		return serverApi.getStyleUrl(note);
	}

	public OkHttpClient getHttpClient() {
		return serverApi.getHttpClient();
	}

	/** The share changes a screen made: handed to the share model. */
	public boolean applyChanges(Bundle bundle) {
		// The listener gets the bundle even when it is null or empty. The return value only says
		// whether the bundle had contents.
		if (listener != null) {
			listener.onChangesReceived(bundle);
		}
		return bundle != null && !bundle.isEmpty();
	}

	/** Drops the pending uploads of the listed items. */
	public boolean applyAbortList(Bundle bundle) {
		// Each listed id removes that item's rows from the action log. An empty array deletes
		// nothing and returns false.
		long[] ids = bundle != null ? bundle.getLongArray("ids") : null;
		if (ids == null) {
			return false;
		}
		for (long id : ids) {
			context.getContentResolver().delete(PhotoCalendarContract.ActionLogTable.contentUri, "local_id = ?",
					new String[] { String.valueOf(id) });
		}
		return ids.length > 0;
	}

	/** Logs the new items of a bundle for the next sync. */
	public boolean applyNewMedia(Bundle bundle) {
		long[] ids = bundle != null ? bundle.getLongArray("ids") : null;
		// A bundle without a calendar logs -1 as the calendar.
		long calendar = bundle != null ? bundle.getLong("calendar", -1) : -1;
		if (ids == null) {
			return false;
		}
		for (long id : ids) {
			logAction(id, calendar, 21);
		}
		return ids.length > 0;
	}

	/**
	 * By item type (photo, audio, video, note): the update action its changes go up under, and
	 * its removal and day-move codes.
	 */
	private static final int[] UPDATE_ACTIONS = { 47, 60, 73, 32 };
	/**
	 * All three arrays are indexed by item.type, so the type must be between 0 and 3. A removed
	 * video (type 2), for example, queues action 62 under update action 73.
	 */
	private static final int[] REMOVE_ACTIONS = { 34, 49, 62, 22 };
	private static final int[] MOVE_ACTIONS = { 42, 57, 70, 31 };

	/**
	 * Logs the removal of an item the server has (one with a sid), or its move to the day it now
	 * has, and has the engine send it; an item not backed up yet goes up as it is.
	 */
	public void logItemChange(MediaEntry item, String calendarSid, boolean removed) {
		// Nothing is logged for a null item or for one without a sid.
		if (item == null || item.sid == null) {
			return;
		}
		JSONObject change = new JSONObject();
		MemeUtils.putInt(change, "action", (removed ? REMOVE_ACTIONS : MOVE_ACTIONS)[item.type]);
		MemeUtils.putString(change, "local", String.valueOf(item.rowId));
		MemeUtils.putString(change, "sid", item.sid);
		MemeUtils.putLong(change, "calendar", item.calendarId);
		MemeUtils.putInt(change, "day", item.day);
		MemeUtils.putInt(change, "mtime", item.mtime);
		// The change goes to the engine as a single-element array.
		syncManager.queueItems(new JSONArray().put(change), UPDATE_ACTIONS[item.type], item.calendarId, calendarSid,
				false, item.type);
	}

	public void deleteCalendar(Bundle bundle) {
		String sid = bundle != null ? bundle.getString("calendar_sid") : null;
		if (sid != null && listener != null) {
			listener.onMessage(sid);
		}
	}

	private void logAction(long localId, long calendar, int action) {
		ContentValues cv = new ContentValues();
		cv.put("local_id", localId);
		cv.put("calendar", calendar);
		cv.put("action_type", action);
		// The time is stored in whole seconds, cast to int.
		cv.put("mtime", (int) (System.currentTimeMillis() / 1000));
		context.getContentResolver().insert(PhotoCalendarContract.ActionLogTable.contentUri, cv);
	}

	public void deleteFilesByPath(JSONArray paths) {
		for (int i = 0; i < paths.length(); i++) {
			// Missing or null entries are skipped. The result of delete is ignored, so a file that
			// is already gone is no error.
			String path = paths.optString(i, null);
			if (path != null) {
				new File(path).delete();
			}
		}
	}

	/**
	 * Adds photos to one day of a calendar: MediaStore ids, or files when inFiles (a camera shot).
	 */
	public ServiceResult addMediaBatch(ArrayList paths, long calendar, int day, int time, boolean inFiles,
			double lat, double lng, int copyMode, boolean moveFiles, String tag, String withTag, String weather,
			int high, int low, int locType, String meta) {
		return logNewMedia(PhotoDatabase.addPhotos(context, paths, calendar, day, time, inFiles, lat, lng, copyMode,
				moveFiles, tag, withTag, weather, high, low, locType, meta), calendar);
	}

	/** Imports the listed MediaStore photos into a calendar, each on the day it was taken. */
	public ServiceResult importMedia(long calendar, ArrayList paths, boolean moveFiles, int copyMode,
			WeakReference ref) {
		return logNewMedia(PhotoDatabase.syncPaths(context, calendar, paths, moveFiles, copyMode, ref), calendar);
	}

	/** Imports the MediaStore photos of an album (bucket; -1 for all) not yet in the calendar. */
	public ServiceResult syncNewMedia(long calendar, long bucket, boolean moveFiles, int copyMode, WeakReference ref) {
		return logNewMedia(PhotoDatabase.syncMediaStore(context, calendar, bucket, moveFiles, copyMode, ref),
				calendar);
	}

	/** Hands the new rows to applyNewMedia, which logs them for the next sync. */
	private static ServiceResult logNewMedia(ServiceResult result, long calendar) {
		// The new rows come back in extrasBundle as ContentValues. Their _id values become the
		// "ids" that applyNewMedia reads, so rows with _id 5 and 9 give [5, 9].
		ArrayList<ContentValues> rows = result.extrasBundle.getParcelableArrayList("new_ids");
		if (rows != null) {
			long[] ids = new long[rows.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = rows.get(i).getAsLong("_id");
			}
			result.actionBundle.putLongArray("ids", ids);
			result.actionBundle.putLong("calendar", calendar);
		}
		return result;
	}

	/** Files of photos deleted on the device, for SyncService to remove. */
	public ServiceResult purgeDeletedFiles() {
		return collectFiles("status = -1");
	}

	/** Files of photos whose calendar is gone. */
	public ServiceResult purgeStaleFiles() {
		return collectFiles("calendar NOT IN (SELECT _id FROM calendars)");
	}

	private ServiceResult collectFiles(String where) {
		ServiceResult result = new ServiceResult();
		ArrayList<String> files = new ArrayList<String>();
		Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.PhotosTable.contentUri,
				new String[] { "path" }, where + " AND path IS NOT NULL", null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				files.add(cursor.getString(0));
			}
			cursor.close();
		}
		result.actionBundle.putStringArrayList("delete_files", files);
		return result;
	}

	private String getDeviceId() {
		return PhotoDatabase.getSetting(context, "udid");
	}

	/** The server_url setting, or null when it is empty. */
	private String getConfiguredServer() {
		String url = PhotoDatabase.getSetting(context, SERVER_URL_SETTING);
		// An empty setting counts as none, just like a missing one.
		return url != null && url.length() > 0 ? url : null;
	}

	// ---- ServerApi.ResponseListener: each reply becomes its job

	@Override
	public void onAccountResult(JSONObject result, JSONObject error, JSONObject params) {
		// An error always goes straight back to the requester. On success, account updates and
		// every other account reply take different jobs.
		int type = params.optInt("type");
		if (error != null) {
			dispatchRecord(null, error, params, "ApusAccountCreatedNotification");
		} else if (type == ServerApi.STATE_ACCOUNT_UPDATE) {
			taskExecutor.execute(new MyDataStore$28(this, result, params, copyAccount()));
		} else {
			// Other account replies keep the whole result under "data" and also lift friend and
			// calendar to the top.
			JSONObject response = new JSONObject();
			MemeUtils.putObject(response, "data", result);
			MemeUtils.putObject(response, "requestId", params);
			MemeUtils.putObject(response, "friend", result.optJSONObject("friend"));
			MemeUtils.putObject(response, "calendar", result.optJSONObject("calendar"));
			taskExecutor.execute(new MyDataStore$16(this, response, copyAccount()));
		}
	}

	@Override
	public void onPasswordResult(JSONObject result, JSONObject error, JSONObject params) {
		if (error != null) {
			dispatchRecord(null, error, params, "ApusPasswordDoneNotification");
		} else {
			taskExecutor.execute(new MyDataStore$17(this, result, params, copyAccount()));
		}
	}

	@Override
	public void onAccountConverted(JSONObject result, JSONObject error, JSONObject params) {
		// The job runs whether or not error is set. No reply is sent to the requester here.
		taskExecutor.execute(new MyDataStore$27(this, result, params, copyAccount()));
	}

	@Override
	public void onAccountNotified(JSONObject result, JSONObject error, JSONObject params) {
		if (result != null) {
			// The job is only queued, while the reply goes out at once, so the requester may hear
			// back before the job is done.
			taskExecutor.execute(new MyDataStore$29(this, result, params, copyAccount()));
		}
		reply(result, error, params);
	}

	@Override
	public void onAvatarUploaded(JSONObject result, JSONObject error, JSONObject params) {
		if (result != null) {
			taskExecutor.execute(new MyDataStore$32(this, result, copyAccount()));
		}
		// After the store job, so the page that refreshes its avatar reads the new one.
		taskExecutor.execute(() -> reply(result, error, params));
	}

	@Override
	public void onWeatherResult(JSONObject result, JSONObject error, JSONObject params) {
		if (result != null) {
			// This job gets accountState itself, not a copy.
			taskExecutor.execute(new MyDataStore$18(this, result, accountState));
		}
		reply(result, error, params);
	}

	@Override
	public void onFriendsListed(JSONObject result, JSONObject error, JSONObject params) {
		if (result != null) {
			// The main-thread job and the requester both get the reply; the job runs later, when
			// the looper reaches it.
			mainHandler.post(new MyDataStore$33(this, result, params));
		}
		reply(result, error, params);
	}

	@Override
	public void onFriendRetrieved(JSONObject result, JSONObject error, JSONObject params) {
		if (result != null) {
			mainHandler.post(new MyDataStore$34(this, buildResponse(result, null, params)));
		}
		reply(result, error, params);
	}

	@Override
	public void onSharesFetched(JSONObject result, JSONObject error, JSONObject params) {
		if (result != null) {
			mainHandler.post(new MyDataStore$34(this, buildResponse(result, null, params)));
		}
		reply(result, error, params);
	}

	@Override
	public void onMediaMetaRetrieved(JSONObject result, JSONObject error, JSONObject params) {
		if (result != null) {
			// On success only the job gets the reply. The requester is answered directly only on
			// error.
			mainHandler.post(new MyDataStore$36(this, buildResponse(result, null, params)));
		} else {
			reply(result, error, params);
		}
	}

	@Override
	public void onFollowersListed(JSONObject result, JSONObject error, JSONObject params) {
		if (result != null) {
			mainHandler.post(new MyDataStore$10(this, buildResponse(result, null, params)));
		}
		reply(result, error, params);
	}

	@Override
	public void onCommonCalendarsRetrieved(JSONObject result, JSONObject error, JSONObject params) {
		// These jobs are posted on error too, with ApusErrorKey in place of data.
		mainHandler.post(new MyDataStore$35(this, buildResponse(result, error, params)));
		reply(result, error, params);
	}

	@Override
	public void onMediaShared(JSONObject result, JSONObject error, JSONObject params) {
		mainHandler.post(new MyDataStore$30(this, buildResponse(result, error, params)));
		reply(result, error, params);
	}

	@Override
	public void onMediaAccepted(JSONObject result, JSONObject error, JSONObject params) {
		mainHandler.post(new MyDataStore$31(this, buildResponse(result, error, params)));
		reply(result, error, params);
	}

	@Override
	public void onFriendUpdated(JSONObject result, JSONObject error, JSONObject params) {
		if (result != null) {
			mainHandler.post(new MyDataStore$9(this, result));
		}
		reply(result, error, params);
	}

	@Override
	public void onCalendarMatched(JSONObject result, JSONObject error, JSONObject params) {
		mainHandler.post(new MyDataStore$14(this, buildResponse(result, error, params)));
		reply(result, error, params);
	}

	@Override
	public void onCalendarMatchReplied(JSONObject result, JSONObject error, JSONObject params) {
		onCalendarMatched(result, error, params);
	}

	@Override
	public void onNewCalendarsBackedUp(JSONObject result, JSONObject error, JSONObject params) {
		// Backup replies go to jobs on the task executor, so they are handled in the order they
		// arrived.
		taskExecutor.execute(new MyDataStore$23(this, buildResponse(result, error, params)));
		reply(result, error, params);
	}

	@Override
	public void onUpdatedCalendarsBackedUp(JSONObject result, JSONObject error, JSONObject params) {
		taskExecutor.execute(new MyDataStore$24(this, buildResponse(result, error, params)));
		reply(result, error, params);
	}

	@Override
	public void onNewMediaBackedUp(JSONObject result, JSONObject error, JSONObject params) {
		taskExecutor.execute(new MyDataStore$20(this, buildResponse(result, error, params)));
		reply(result, error, params);
	}

	@Override
	public void onUpdatedMediaBackedUp(JSONObject result, JSONObject error, JSONObject params) {
		taskExecutor.execute(new MyDataStore$21(this, buildResponse(result, error, params)));
		reply(result, error, params);
	}

	@Override
	public void onMediaBackedUp(JSONObject result, JSONObject error, JSONObject params) {
		taskExecutor.execute(new MyDataStore$22(this, buildResponse(result, error, params)));
		reply(result, error, params);
	}

	@Override
	public void onCalendarSynced(JSONObject result, JSONObject error, JSONObject params) {
		// The request stops counting for isRunning before anything else is done with the reply.
		syncDone(params);
		// Stored before the reply goes on, so the round's calendar batch finds the new calendars.
		storeCalendars(result);
		taskExecutor.execute(new MyDataStore$19(this, buildResponse(result, error, params)));
		reply(result, error, params);
	}

	@Override
	public void onCalendarChangesFetched(JSONObject result, JSONObject error, JSONObject params) {
		taskExecutor.execute(new MyDataStore$25(this, buildResponse(result, error, params)));
		reply(result, error, params);
	}

	@Override
	public void onCalendarChangesReplied(JSONObject result, JSONObject error, JSONObject params) {
		syncDone(params);
		taskExecutor.execute(new MyDataStore$26(this, buildResponse(result, error, params)));
		reply(result, error, params);
	}

	@Override
	public void onBackupMarked(JSONObject result, JSONObject error, JSONObject params) {
		// From here on, replies go only to their requester, and no job runs.
		reply(result, error, params);
	}

	@Override
	public void onUploadUrlReceived(JSONObject result, JSONObject error, JSONObject params) {
		reply(result, error, params);
	}

	@Override
	public void onMediaPublished(JSONObject result, JSONObject error, JSONObject params) {
		reply(result, error, params);
	}

	@Override
	public void onProxyChecked(JSONObject result, JSONObject error, JSONObject params) {
		reply(result, error, params);
	}

	@Override
	public void onFriendsSearched(JSONObject result, JSONObject error, JSONObject params) {
		reply(result, error, params);
	}

	@Override
	public void onTokenUpdated(JSONObject result, JSONObject error, JSONObject params) {
		reply(result, error, params);
	}

	@Override
	public void onContentRetrieved(JSONObject result, JSONObject error, JSONObject params) {
		reply(result, error, params);
	}

	@Override
	public void onChatResult(JSONObject result, JSONObject error, JSONObject params) {
		reply(result, error, params);
	}

	@Override
	public void onFeedLoaded(JSONObject result, JSONObject error, JSONObject params) {
		reply(result, error, params);
	}

	@Override
	public void onFeedPageLoaded(JSONObject result, JSONObject error, JSONObject params) {
		reply(result, error, params);
	}

	@Override
	public void onMediaFetched(JSONObject result, JSONObject error, JSONObject params) {
		reply(result, error, params);
	}

	@Override
	public void onMediaListed(JSONObject result, JSONObject error, JSONObject params) {
		reply(result, error, params);
	}

	@Override
	public void onDirectMessageSent(JSONObject result, JSONObject error, JSONObject params) {
		reply(result, error, params);
	}

	@Override
	public void onStatusReceived(JSONObject result, JSONObject error, JSONObject params) {
		reply(result, error, params);
	}

	@Override
	public void onChatHistorySaved(JSONObject result, JSONObject error, JSONObject params) {
		reply(result, error, params);
	}

	@Override
	public void onChatHistoryFetched(JSONObject result, JSONObject error, JSONObject params) {
		reply(result, error, params);
	}

	@Override
	public void onMediaContentListed(JSONObject result, JSONObject error, JSONObject params) {
		reply(result, error, params);
	}

	@Override
	public void onChatPhotoUploaded(JSONObject result, JSONObject error, JSONObject params) {
		reply(result, error, params);
	}
}
