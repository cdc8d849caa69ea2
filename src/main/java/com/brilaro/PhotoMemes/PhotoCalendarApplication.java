/*
 * Builds the app's shared engines and models at start, binds the background service, and carries
 * the screens' requests and the service's events. Each build or queue request gets a token of the
 * form 'code#n' from newToken, registered under the screen's name. It then starts an AsyncTask,
 * or, for the service's media requests, puts the code and params on messageQueue for a worker
 * thread started once the service connects. Replies come back through serviceEvents and
 * handleServiceResult, which marks the affected months dirty and passes the reply to
 * dispatchPendingMessage. Sync and action events go to every screen. Screen flags live in one
 * Bundle, and per-calendar choices in small maps.
 */
package com.brilaro.PhotoMemes;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.brilaro.Android.app.FingertipApplication;
import com.brilaro.PhotoMemes.engine.AlertManager;
import com.brilaro.PhotoMemes.engine.AudioEngine;
import com.brilaro.PhotoMemes.engine.CalendarHelper;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.engine.LicenseChecker;
import com.brilaro.PhotoMemes.engine.LocationProvider;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.engine.StorageManager;
import com.brilaro.PhotoMemes.gui.BaseActivity;
import com.brilaro.PhotoMemes.gui.widget.CalendarGridView;
import com.brilaro.PhotoMemes.model.Album;
import com.brilaro.PhotoMemes.model.CalendarInfo;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.CursorModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.service.CalendarService;
import com.brilaro.PhotoMemes.service.IPhotoCalendarService;
import com.brilaro.PhotoMemes.service.LocalRequestHandler;
import com.brilaro.PhotoMemes.service.MyTaskService;
import com.brilaro.PhotoMemes.service.PhotoCalendarServer;
import com.brilaro.PhotoMemes.service.ServiceParams;
import com.brilaro.PhotoMemes.service.ServiceResult;
import com.brilaro.PhotoMemes.sync.SyncManager2;
import com.brilaro.PhotoMemes.util.AnalyticsManager;
import com.brilaro.PhotoMemes.util.LunarCalendar;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.SoundPlayer;
import com.brilaro.PhotoMemes.util.ThemeResources;

import org.json.JSONObject;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The application: starts the app's shared parts, binds the background service, and carries the
 * screens' requests. A screen's build...Request registers the pending reply under the screen's
 * name and runs the request's task, whose reply reaches that screen's handler; the service's
 * events reach the models or every open screen.
 */
public class PhotoCalendarApplication extends FingertipApplication {
    /**
     * Static, so it can be read without an instance; it is true until onCreate sets it from the
     * multitouch feature.
     */
    public static boolean hasGestureSupport = true;

    /**
     * Receives the bound service on connect and null on disconnect.
     */
    LocalRequestHandler handler;
    CalendarService calendarService;
    AlertManager alarms;
    /**
     * Null until onServiceConnected runs and again after a disconnect; the sync methods check it
     * before every call.
     */
    IPhotoCalendarService service;
    /**
     * Holds strings of the form 'code#:#arg' and Object[]{code, ServiceParams} pairs for the
     * worker thread. The queue is unbounded, so add never blocks the caller.
     */
    final LinkedBlockingQueue<Object> messageQueue = new LinkedBlockingQueue<Object>();
    /**
     * Created at most once, by the synchronized startWorker; a disconnect does not clear it.
     */
    Thread workerThread;
    /**
     * While it is non-null, applyPollData posts no further reload.
     */
    Runnable pendingReload;
    volatile boolean serviceReady = false;
    PhotoCalendarHandler uiHandler;
    SyncManager2 syncManager;
    /**
     * Set together with shareData by sharePhoto; a later call replaces both.
     */
    PhotoCalendarApplication$7 shareHelper;
    Bundle shareData;

    private final PhotoCalendarApplication$4 serviceEvents = new PhotoCalendarApplication$4(this);
    private final SyncServiceConnection connection = new SyncServiceConnection(this);
    private final Bundle uiState = new Bundle();
    /**
     * The last month shown for each calendar id, as yyyymm.
     */
    private final HashMap<Long, Integer> currentMonths = new HashMap<Long, Integer>();
    /**
     * The last calendar id for each screen name.
     */
    private final HashMap<String, Long> lastCalendars = new HashMap<String, Long>();
    /**
     * Built-in note styles by name, filled in onCreate; other names get a fresh style on every
     * lookup.
     */
    private final HashMap<String, Bundle> noteStyles = new HashMap<String, Bundle>();
    /**
     * -1 means no calendar has been chosen.
     */
    private long currentCalendarId = -1L;
    private int currentCalendarType = -1;
    private long selectedEventId = -1L;
    /**
     * Shared by all request codes and incremented before use: the first token of the process ends
     * in #1 and the next in #2, whatever their codes.
     */
    private int requestCount = 0;
    private CalendarModel calendarModel;
    private LocationProvider locationProvider;
    private AudioEngine audioEngine;
    private LicenseChecker licenseChecker;

    @Override
    public void onCreate() {
        super.onCreate();
        // The UI handler must exist before anything below posts to it.
        uiHandler = new PhotoCalendarHandler(this);
        hasGestureSupport = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
        // The image caches are sized from the screen.
        StorageManager.init(this);
        ScreenLayout.initDisplayMetrics(this);
        ImageFetcher.init(this);
        ThemeResources.init(this);
        ThemeResources.initPaints();
        CalendarGridView.initStatics(this);
        LunarCalendar.reload(this);
        SoundPlayer.create(this, 2);
        AnalyticsManager.getInstance(this).startSession();
        // The model keeps its cache under cacheDir/volley.
        calendarModel = new CalendarModel(this, new File(getCacheDir(), "volley").getAbsolutePath(), false);
        ModelRegistry.init(this);
        // The registry is set up and given the hub, and becomes the model's sync listener, before
        // the model starts, so the first events find it in place.
        ModelRegistry.getInstance().initHub(calendarModel);
        calendarModel.setSyncListener(ModelRegistry.getInstance());
        calendarModel.start();
        ImageFetcher.setUserAgent(calendarModel.getSessionToken());
        ModelRegistry.getInstance().getEngine().setApplication(this);
        handler = new LocalRequestHandler(this);
        calendarService = new CalendarService(this);
        alarms = new AlertManager(this);
        locationProvider = new LocationProvider(this);
        locationProvider.startUpdates();
        // Only the built-in names are cached; getNoteStyle builds the others on demand.
        for (String name : AppConstants.DEFAULT_NOTE_NAMES) {
            noteStyles.put(name, newNoteStyle(name));
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new PhotoCalendarApplication$9(this));
        uiHandler.post(new PhotoCalendarApplication$35(this));
        // The service is created by binding; onServiceConnected then fills in service, syncManager
        // and the request handler's service.
        bindService(new Intent(this, PhotoCalendarServer.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onTerminate() {
        // Queued for the worker in the same 'code#:#arg' form that startWorker uses, before the
        // service is unbound.
        messageQueue.add("300005#:#0");
        AnalyticsManager.getInstance(this).endSession();
        unbindService(connection);
        super.onTerminate();
    }

    /**
     * The first screen to register also starts the licence check, which needs an activity.
     */
    @Override
    public synchronized void registerContext(String name, Context context) {
        // The method is synchronized, so two screens registering at once cannot start two licence
        // checkers.
        super.registerContext(name, context);
        if (licenseChecker == null && context instanceof Activity) {
            licenseChecker = new LicenseChecker((Activity) context);
            licenseChecker.start();
        }
    }

    public LicenseChecker getLicenseChecker() {
        return licenseChecker;
    }

    // ---- the service and the worker

    /**
     * The bound service's connection; its runnable reads this$0.
     */
    static class SyncServiceConnection implements ServiceConnection {
        /**
         * The owning application, whose service fields this connection sets on connect and clears
         * on disconnect.
         */
        final PhotoCalendarApplication this$0;

        SyncServiceConnection(PhotoCalendarApplication application) {
            this$0 = application;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Runs on the main thread; the binder is wrapped into the service interface, and the
            // sync manager is read from it straight away.
            this$0.service = IPhotoCalendarService.Stub.asInterface(binder);
            this$0.syncManager = this$0.service.getSyncManager();
            this$0.handler.setService(this$0.service);
            // The rest of the setup is posted to the UI handler and runs after this callback
            // returns.
            this$0.uiHandler.post(new PhotoCalendarApplication$IPhotoCalendarServiceConnection$1(this));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With these cleared, the sync calls return false or do nothing until the next bind.
            // workerThread is kept, so startWorker will not start a second thread.
            this$0.service = null;
            this$0.syncManager = null;
            this$0.serviceReady = false;
            this$0.handler.setService(null);
        }
    }

    void onSyncServiceConnected() {
        try {
            // A failed registration is only logged; the worker is started anyway.
            service.registerCallback(serviceEvents);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        startWorker();
    }

    private synchronized void startWorker() {
        // The null check under the lock means the connect path and checkState together start at
        // most one thread. The first entry is queued before start, so it is the first item the
        // thread can take.
        if (workerThread == null) {
            workerThread = new Thread(new PhotoCalendarApplication$1(this), "PhotoMemes requests");
            messageQueue.add("300000#:#0");
            workerThread.start();
        }
    }

    /**
     * Makes sure the service is bound and the request worker runs.
     */
    void checkState() {
        // With no service, only a rebind is asked for; the worker is started only on the branch
        // where the service is already bound.
        if (service == null) {
            bindService(new Intent(this, PhotoCalendarServer.class), connection, Context.BIND_AUTO_CREATE);
        } else {
            startWorker();
        }
    }

    /**
     * Lets the system start the service's sync about every half hour when the network is up.
     */
    void scheduleSync() {
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 1 is fixed, so scheduling again replaces the earlier job. The period is 30 * 60 *
        // 1000 = 1,800,000 ms.
        JobInfo job = new JobInfo.Builder(1, new ComponentName(this, MyTaskService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(30 * 60 * 1000L)
                .build();
        scheduler.schedule(job);
    }

    void handleSyncResult(int code, int arg1, int arg2, ServiceResult result) {
        sendToAllActivities(code, arg1, arg2, result);
    }

    /**
     * Replies of the service's requests go to the screen that asked.
     */
    void handleServiceResult(int code, int arg1, int arg2, ServiceResult result) {
        // Codes 300008 to 300010 are the queued media requests from buildAddPhotosRequest,
        // buildImportRequest and buildImportPhotosRequest. Their reply ends the loading state.
        // When the result's timestamp is not -1, it is passed to updateMonthCache as the calendar
        // id with day 0, which refreshes every month of that model.
        if (code >= 300008 && code <= 300010) {
            uiHandler.post(() -> setLoading(false));
            if (result != null && result.timestamp != -1L) {
                uiHandler.post(() -> updateMonthCache(result.timestamp, 0));
            }
        }
        // Every reply, media or not, then goes on under its code and both args.
        dispatchPendingMessage(code, arg1, arg2, result);
    }

    /**
     * An action the service asks of the screens (action -2 means none) goes to every screen.
     */
    void dispatchUserAction(Bundle action) {
        // For example, a bundle without an 'action' key reads -2 and is dropped, while action 5
        // goes to every screen with code 200000 and arg1 5.
        if (action.getInt("action", -2) != -2) {
            sendToAllActivities(200000, action.getInt("action"), 0, action);
        }
    }

    /**
     * A static entry that takes the application explicitly and forwards to dispatchUserAction.
     */
    static void processActions(PhotoCalendarApplication application, Bundle action) {
        application.dispatchUserAction(action);
    }

    public void sendEvent(int code, Bundle data) {
        sendToAllActivities(code, 0, 0, data);
    }

    /**
     * New data on the server: the models reload once things settle.
     */
    public void applyPollData(JSONObject data) {
        // Polls arriving within one second collapse into a single delayed reload.
        if (pendingReload == null) {
            pendingReload = new PhotoCalendarApplication$2(this);
            uiHandler.postDelayed(pendingReload, 1000);
        }
    }

    void reload() {
        ModelRegistry.getInstance().refreshAll();
    }

    static void applyPollDataIfAny(PhotoCalendarApplication application, JSONObject room, int arg) {
        // A null room is ignored.
        if (room != null) {
            application.applyPollData(room);
        }
    }

    static void notifyEntryAdded(PhotoCalendarApplication application, JSONObject entry, int arg) {
        ModelRegistry.getInstance().onEntryAdded(entry);
    }

    void applyUpdates(ArrayList<Bundle> updates) {
        for (Bundle update : updates) {
            // Each update names a calendar and a yyyymmdd day; a day of 0 reloads the whole
            // calendar.
            updateMonthCache(update.getLong("calendar"), update.getInt("day"));
        }
    }

    // ---- requests

    private String newToken(int code, String contextName) {
        // For example, with requestCount at 4, code 300012 gives the token '300012#5'. Every
        // caller registers the token before starting its task, so the pending entry exists before
        // any reply.
        String token = code + "#" + (++requestCount);
        registerPending(code, token, contextName);
        return token;
    }

    private String calendarSid(long calendarId) {
        Album album = PhotoDatabase.findAlbum(this, calendarId, null);
        // Null when no album matches the id.
        return album != null ? album.sid : null;
    }

    private CalendarInfo findCalendar(long calendarId) {
        // Looks the calendar up in the store the registry holds; it is null when the id is
        // unknown.
        return ModelRegistry.getInstance().getCalendarStore((CursorModel.CursorModelListener) null).findEntry(calendarId);
    }

    public String buildCalendarRequest(String contextName, String name, long skinId, long id, int type) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("skin", skinId);
        values.put("type", type);
        // The modified time is seconds from currentTimeMillis less a fixed offset, the same value
        // that now() gives.
        values.put("mtime", (int) (System.currentTimeMillis() / 1000 - 1252479600));
        String token = newToken(300011, contextName);
        // The task receives the id and the values, in that order.
        new PhotoCalendarApplication$14(this).execute(Long.valueOf(id), values);
        return token;
    }

    public String buildDeleteCalendarRequest(String contextName, long id) {
        CalendarInfo info = findCalendar(id);
        // An unknown calendar returns null and registers no pending request.
        if (info == null) {
            return null;
        }
        String token = newToken(300012, contextName);
        new PhotoCalendarApplication$16(this).execute(Long.valueOf(id), info);
        return token;
    }

    public String requestBlockCalendar(String contextName, String sid) {
        Album album = PhotoDatabase.findAlbum(this, -1L, sid);
        // The album is found by sid, then the calendar by the album's row id; if either is
        // missing, the method returns null without a token.
        CalendarInfo info = album != null ? findCalendar(album.rowId) : null;
        if (info == null) {
            return null;
        }
        String token = newToken(300043, contextName);
        new PhotoCalendarApplication$17(this).execute(Long.valueOf(album.rowId), info);
        return token;
    }

    public String buildCleanCalendarRequest(String contextName, long id, boolean photosOnly, String sid) {
        // photosOnly picks the reply code: 300024 when true, 300025 otherwise.
        String token = newToken(photosOnly ? 300024 : 300025, contextName);
        new PhotoCalendarApplication$18(this).execute(Long.valueOf(id), Boolean.valueOf(photosOnly), sid);
        return token;
    }

    public String buildRestoreRequest(String contextName, long mediaId, long calendarId, String sid) {
        String token = newToken(300019, contextName);
        new PhotoCalendarApplication$19(this).execute(Long.valueOf(mediaId), Long.valueOf(calendarId), sid);
        return token;
    }

    public String buildUpdatePhotoFileRequest(String contextName, long mediaId, long calendarId, String path, String sid) {
        String token = newToken(300018, contextName);
        new PhotoCalendarApplication$20(this).execute(Long.valueOf(mediaId), Long.valueOf(calendarId), path, sid);
        return token;
    }

    public String buildMediaPathRequest(String contextName, String contentPath, String thumbPath, String attr, long id,
            String sid) {
        String token = newToken(300023, contextName);
        new PhotoCalendarApplication$21(this).execute(Long.valueOf(id), contentPath, thumbPath, attr, sid);
        return token;
    }

    public String buildChangeTimeRequest(String contextName, int time, long mediaId, long calendarId, Bundle replaced,
            String sid) {
        String token = newToken(300013, contextName);
        new PhotoCalendarApplication$22(this).execute(Integer.valueOf(time), Long.valueOf(mediaId), Long.valueOf(calendarId),
                replaced, sid);
        return token;
    }

    public String buildChangeDateRequest(String contextName, long calendarId, Bundle day, Bundle current, int date,
            String sid) {
        String token = newToken(300026, contextName);
        new PhotoCalendarApplication$23(this).execute(Long.valueOf(calendarId), Integer.valueOf(date), day, current, sid);
        return token;
    }

    public String buildAddEntryRequest(String contextName, ContentValues values, Bundle alarmInfo) {
        String token = newToken(300020, contextName);
        // values must hold a 'calendar' long; its sid is looked up on the calling thread before
        // the task starts.
        new PhotoCalendarApplication$24(this).execute(values, alarmInfo, calendarSid(values.getAsLong("calendar")));
        return token;
    }

    public String buildCoverRequest(String contextName, long mediaId, long currentId, boolean manual, String sid) {
        String token = newToken(300014, contextName);
        new PhotoCalendarApplication$25(this).execute(Long.valueOf(mediaId), Long.valueOf(currentId), Boolean.valueOf(manual), sid);
        return token;
    }

    public String buildUpdateItemRequest(String contextName, long mediaId, ArrayList<String> tags, String sid) {
        String token = newToken(300030, contextName);
        new PhotoCalendarApplication$27(this).execute(tags, Long.valueOf(mediaId), sid);
        return token;
    }

    public String buildItemRequest(String contextName, Bundle alarm) {
        String token = newToken(300031, contextName);
        new PhotoCalendarApplication$28(this).execute(alarm);
        return token;
    }

    public String buildDeleteAlarmRequest(String contextName, Bundle alarm) {
        String token = newToken(300032, contextName);
        new PhotoCalendarApplication$29(this).execute(alarm);
        return token;
    }

    public String buildMoveItemsRequest(String contextName, long calendarId, ArrayList<String> items, String sid) {
        String token = newToken(300029, contextName);
        new PhotoCalendarApplication$30(this).execute(items, Long.valueOf(calendarId), sid);
        return token;
    }

    public String buildCopyItemsRequest(String contextName, long calendarId, ArrayList<String> items, String sid) {
        String token = newToken(300028, contextName);
        new PhotoCalendarApplication$31(this).execute(items, Long.valueOf(calendarId), sid);
        return token;
    }

    public String buildDeleteItemsRequest(String contextName, long calendarId, ArrayList<String> items, String sid) {
        String token = newToken(300027, contextName);
        new PhotoCalendarApplication$32(this).execute(items, Long.valueOf(calendarId), sid);
        return token;
    }

    public String buildRemoveMediaRequest(String contextName, long calendarId, Bundle day, Bundle replaced, String sid) {
        String token = newToken(300015, contextName);
        new PhotoCalendarApplication$34(this).execute(Long.valueOf(calendarId), day, replaced, sid);
        return token;
    }

    public String buildPreviewRequest(String contextName, String url, int size, int type) {
        String token = newToken(300039, contextName);
        new PhotoCalendarApplication$10(this).execute(url, Integer.valueOf(size), Integer.valueOf(type));
        return token;
    }

    public String buildDeleteFromMediaStoreRequest(String contextName, Bundle day) {
        String token = newToken(300049, contextName);
        new PhotoCalendarApplication$33(this).execute(day);
        return token;
    }

    public String createMonthCover(String contextName, long calendarId, int month, int prevMonth, int nextMonth,
            String skin, String title, String subtitle) {
        // For example, calendar 7 and month 5 write cover_7_5.jpg under cacheDir, so a second
        // cover for the same pair overwrites the first.
        String outPath = new File(getCacheDir(), "cover_" + calendarId + "_" + month + ".jpg").getAbsolutePath();
        String token = newToken(300016, contextName);
        // The week start is read now, on the calling thread, and passed to the task with the texts
        // and the output path.
        new PhotoCalendarApplication$11(this).execute(Long.valueOf(calendarId), Integer.valueOf(month),
                Integer.valueOf(prevMonth), Integer.valueOf(nextMonth), Boolean.valueOf(isSundayFirst()), skin, title,
                subtitle, outPath);
        return token;
    }

    /**
     * Rebuilds the day covers left pending by an upgrade; null when there are none.
     */
    public String findUpgradeRequest(String contextName) {
        // With no pending days, nothing is registered and null is returned.
        if (!CalendarHelper.hasPendingDays(this)) {
            return null;
        }
        String token = newToken(300105, contextName);
        new PhotoCalendarApplication$15(this).execute();
        return token;
    }

    /**
     * The service's media requests wait in the worker's queue until the service is bound.
     */
    private String queueServiceRequest(int code, String contextName, Bundle params) {
        ServiceParams serviceParams = new ServiceParams();
        serviceParams.bundle = params;
        String token = newToken(code, contextName);
        // The token is made before the pair is queued, so the pending entry exists before the
        // worker can take the request.
        uiHandler.post(new PhotoCalendarApplication$5(this));
        messageQueue.add(new Object[]{Integer.valueOf(code), serviceParams});
        return token;
    }

    public String buildImportRequest(String contextName, long calendarId, long bucketId, boolean moveFiles) {
        Bundle params = new Bundle();
        params.putString("sid", calendarSid(calendarId));
        params.putLong("calendar", calendarId);
        params.putLong("bucket", bucketId);
        params.putBoolean("move_files", moveFiles);
        return queueServiceRequest(300009, contextName, params);
    }

    public String buildImportPhotosRequest(String contextName, long calendarId, ArrayList<String> paths, boolean moveFiles) {
        Bundle params = new Bundle();
        params.putString("sid", calendarSid(calendarId));
        params.putLong("calendar", calendarId);
        params.putStringArrayList("paths", paths);
        params.putBoolean("move_files", moveFiles);
        return queueServiceRequest(300010, contextName, params);
    }

    /**
     * Camera shots are files; picked photos are MediaStore ids.
     */
    public String buildAddPhotosRequest(String contextName, ArrayList<String> photos, long calendarId, int day, int time,
            boolean camera, boolean moveFiles, String tag) {
        Bundle params = new Bundle();
        params.putString("sid", calendarSid(calendarId));
        params.putLong("calendar", calendarId);
        params.putStringArrayList("paths", photos);
        params.putInt("day", day);
        params.putInt("time", time);
        params.putBoolean("in_files", camera);
        params.putBoolean("move_files", moveFiles);
        params.putString("tag", tag);
        // lat and lng are added only when a location is known; otherwise both keys are absent.
        Location location = getLastLocation();
        if (location != null) {
            params.putDouble("lat", location.getLatitude());
            params.putDouble("lng", location.getLongitude());
        }
        return queueServiceRequest(300008, contextName, params);
    }

    public void applyTagChanges(HashMap<String, String> renamed, HashSet<String> added, HashSet<String> removed,
            HashMap<String, Long> tags) {
        // Returns nothing and registers no token, so no screen awaits a reply.
        new PhotoCalendarApplication$12(this).execute(renamed, added, removed, tags);
    }

    public void sharePhoto(BaseActivity activity, String url, String message, boolean wallpaper) {
        // Only one share is held at a time; a second call before the posted runnable runs replaces
        // both the helper and the data.
        shareHelper = new PhotoCalendarApplication$7(this, activity);
        shareData = new Bundle();
        shareData.putString("path", url);
        shareData.putString("message", message);
        shareData.putBoolean("wallpaper", wallpaper);
        uiHandler.post(new PhotoCalendarApplication$36(this));
    }

    public void startExport(String path, String title, boolean overwrite, boolean deleteSource) {
        // The two flags travel as the strings 'true' or 'false'.
        new PhotoCalendarApplication$8(this).execute(path, title, String.valueOf(overwrite), String.valueOf(deleteSource));
    }

    public boolean updateDescription(long mediaId, String description, String sid) {
        // Writes with the current modified time; the month is refreshed only when the update
        // reports a change.
        boolean updated = PhotoDatabase.updatePhotoDescription(this, description, mediaId, now(), null);
        if (updated) {
            refreshEntry(mediaId);
        }
        return updated;
    }

    public boolean updateNoteValue(long mediaId, String value, String sid) {
        boolean updated = PhotoDatabase.updateLabel(this, value, mediaId, now(), null);
        if (updated) {
            refreshEntry(mediaId);
        }
        return updated;
    }

    private void refreshEntry(long mediaId) {
        // Reads the entry's calendar and day so that only its month is marked dirty; with no
        // matching row, the caches stay as they are.
        Cursor cursor = getContentResolver().query(PhotoCalendarContract.PhotosTable.contentUri,
                new String[]{"calendar", "day"}, "_id = ?", new String[]{String.valueOf(mediaId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                updateMonthCache(cursor.getLong(0), cursor.getInt(1));
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
    }

    private static int now() {
        // Seconds from currentTimeMillis less a fixed offset, cast to int.
        return (int) (System.currentTimeMillis() / 1000 - 1252479600);
    }

    // ---- messages

    public void showMessage(String message, boolean fromApp, int duration) {
        showToast(message, fromApp, duration);
    }

    public void showMessage(int resId, boolean fromApp, int duration) {
        showToast(getString(resId), fromApp, duration);
    }

    public void showResMessage(int resId, boolean fromApp, int duration) {
        showMessage(resId, fromApp, duration);
    }

    public void showMessageResource(int resId, boolean fromApp, int duration) {
        showMessage(resId, fromApp, duration);
    }

    public void showToast(int resId, boolean fromApp, int duration) {
        showToast(getString(resId), fromApp, duration);
    }

    /**
     * Shown on the main thread; a duration of 1 or more is a long toast.
     */
    public void showToast(String message, boolean fromApp, int duration) {
        // Posted to the UI handler, so callers on any thread can use it. Duration 0 gives a short
        // toast; 1 or more gives a long one.
        uiHandler.post(() -> Toast.makeText(this, message,
                duration >= 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }

    // ---- screen state

    public void setActivityBusy(boolean busy) {
        // All screen flags share uiState. A flag that was never set reads false, except in
        // isLocked, which reads 'locked' with a default of true.
        uiState.putBoolean("activity_busy", busy);
    }

    public void setAlertScreenActive(boolean active) {
        uiState.putBoolean("alert_screen", active);
    }

    public void setBackPending(boolean pending) {
        uiState.putBoolean("back_pending", pending);
    }

    public void setDayZoomActive(boolean active) {
        uiState.putBoolean("day_zoom", active);
    }

    public void setMonthZoomActive(boolean active) {
        uiState.putBoolean("month_zoom", active);
    }

    public void setZoomActive(boolean active) {
        uiState.putBoolean("zoom", active);
    }

    public void setZoomShowing(boolean showing) {
        uiState.putBoolean("zoom_showing", showing);
    }

    public void setFirstLaunch(boolean first) {
        uiState.putBoolean("first_launch", first);
    }

    public void setLoginVisible(boolean visible) {
        uiState.putBoolean("login_visible", visible);
    }

    public void setPickerActive(boolean active) {
        uiState.putBoolean("picker", active);
    }

    public void setProgressActive(boolean active) {
        uiState.putBoolean("progress", active);
    }

    public void setRestartFlag(boolean restart) {
        uiState.putBoolean("restart", restart);
    }

    public void setRunning(boolean running) {
        uiState.putBoolean("running", running);
    }

    public void setSettingsActive(boolean active) {
        uiState.putBoolean("settings", active);
    }

    public void setSkipPasswordLock(boolean skip) {
        uiState.putBoolean("skip_password", skip);
    }

    public void setSlideShowActive(boolean active) {
        uiState.putBoolean("slideshow", active);
    }

    public void setSyncStatusVisible(boolean visible) {
        uiState.putBoolean("sync_status", visible);
    }

    public void setLocalOnly(boolean localOnly) {
        uiState.putBoolean("local_only", localOnly);
    }

    public void setLoading(boolean loading) {
        uiState.putBoolean("loading", loading);
    }

    public void setSyncing(boolean syncing) {
        uiState.putBoolean("syncing", syncing);
    }

    /**
     * True when the password lock is on, the password has not been entered since the app started,
     * and the current screen has not asked to skip it.
     */
    public boolean isLocked() {
        // The preference is read on every call, so turning the lock on takes effect at the next
        // check without a restart.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("password_lock", false)
                && uiState.getBoolean("locked", true) && !uiState.getBoolean("skip_password");
    }

    public void setLocked(boolean locked) {
        uiState.putBoolean("locked", locked);
    }

    // ---- calendars

    public void setActiveCalendar(int calendarId, int type, boolean markSeen) {
        // The int id is widened to a long and forwarded.
        setCurrentCalendar(calendarId, type, markSeen);
    }

    /**
     * Opening a shared calendar clears its new-share mark.
     */
    public void setCurrentCalendar(long calendarId, int type, boolean markSeen) {
        currentCalendarId = calendarId;
        currentCalendarType = type;
        // An id of -1 means no calendar, so nothing is marked; otherwise the task gets the id and
        // 0.
        if (markSeen && calendarId != -1L) {
            new PhotoCalendarApplication$13(this).execute(Long.valueOf(calendarId), Integer.valueOf(0));
        }
    }

    public void setLastCalendar(String contextName, long calendarId) {
        lastCalendars.put(contextName, calendarId);
    }

    public void setCalendarMonth(long calendarId, int month) {
        // Shares the map with setCurrentMonth, so both setters overwrite the same entry.
        currentMonths.put(calendarId, month);
    }

    public void setCurrentMonth(long calendarId, int month) {
        currentMonths.put(calendarId, month);
    }

    /**
     * The month (yyyymm) last shown for a calendar, or the current one.
     */
    public int getCurrentMonth(long calendarId) {
        Integer month = currentMonths.get(calendarId);
        if (month != null) {
            return month;
        }
        Calendar today = GregorianCalendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1; May 2024 gives 2024 * 100 + 4 + 1 = 202405.
        return today.get(Calendar.YEAR) * 100 + today.get(Calendar.MONTH) + 1;
    }

    public void selectEvent(long eventId, int day, boolean show) {
        selectedEventId = eventId;
    }

    /**
     * Marks a calendar's month (day as yyyymmdd) dirty so it reloads, or all its months for day 0.
     */
    public void updateMonthCache(long calendarId, int day) {
        if (day > 0) {
            // For example, day 20240517 marks month 202405 of that calendar dirty.
            ModelRegistry.getInstance().getModel(calendarId).markMonthDirty(day / 100, false);
        } else {
            ModelRegistry.getInstance().getModel(calendarId).refreshAll();
        }
    }

    public String getCalendarName(long calendarId) {
        Album album = PhotoDatabase.findAlbum(this, calendarId, null);
        // Null when no album matches the id.
        return album != null ? album.name : null;
    }

    public boolean isOwnCalendar(long calendarId) {
        Album album = PhotoDatabase.findAlbum(this, calendarId, null);
        // A calendar counts as the user's own only when the album's owner field equals SELF_OWNER
        // exactly; a missing album gives false.
        return album != null && "SELF_OWNER".equals(album.owner);
    }

    public boolean isCalendarNameAvailable(String name, long calendarId) {
        return isNameAvailable(name, calendarId);
    }

    /**
     * True when none of the user's other calendars has this name.
     */
    public boolean isNameAvailable(String name, long calendarId) {
        // Asks the registry's calendar store, passing the calendar's own id along with the name.
        return ModelRegistry.getInstance().getCalendarStore((CursorModel.CursorModelListener) null)
                .isNameAvailable(name, calendarId);
    }

    // ---- skins, notes and settings

    public long getSkinId(String name) {
        return ThemeResources.getThemeIdByName(name);
    }

    public String getSkinName(long skinId) {
        return ThemeResources.getThemeName(skinId);
    }

    public ArrayList<ContentValues> getSkins() {
        return ThemeResources.getThemeRows();
    }

    /**
     * A note background's layout: its thumbnail, and the frame the text fills within its bounds.
     */
    private static Bundle newNoteStyle(String name) {
        Bundle style = new Bundle();
        style.putString("name", name);
        style.putString("thumb", name + "_thumb");
        // Every style, built-in or not, uses the same 320x320 bounds and a frame inset by 32 on
        // each side, which is 256 wide and 256 high.
        style.putParcelable("bounds", new Rect(0, 0, 320, 320));
        style.putParcelable("frame", new Rect(32, 32, 288, 288));
        return style;
    }

    public Bundle getNoteStyle(String name) {
        Bundle style = noteStyles.get(name);
        // Unknown names are built fresh each time and not cached, so changes a caller makes to
        // such a bundle are not kept.
        return style != null ? style : newNoteStyle(name);
    }

    public HashMap<String, Bundle> getNoteStyles() {
        // Returns the live map, so a caller's changes show in later lookups.
        return noteStyles;
    }

    public Bundle getNoteBundle(String name) {
        return getNoteStyle(name);
    }

    public Bundle getNoteSettings(String name) {
        return getNoteStyle(name);
    }

    public Bundle getThemeBundle(String name) {
        return getNoteStyle(name);
    }

    public Bundle getFrameInfo(String name) {
        return getNoteStyle(name);
    }

    public boolean isSundayFirst() {
        return MemeUtils.isSundayFirst(this);
    }

    /**
     * Short weekday names indexed by Calendar's day of the week (1 is Sunday); the month grid
     * orders them itself.
     */
    /**
     * Indexed by Calendar.SUNDAY (1) to Calendar.SATURDAY (7); the screens turn the labels for a
     * Monday start themselves.
     */
    public String[] getWeekdayNames() {
        // Uses the default locale at the time of the call, so a locale change shows at the next
        // call.
        return new DateFormatSymbols().getShortWeekdays();
    }

    public int getLayoutMode() {
        // The preference is stored as a string; when it is missing, the default 1 applies, and a
        // value that is not a number makes parseInt throw NumberFormatException.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("shape_option", "1"));
    }

    public boolean isPrivateMode() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("private_photo", false);
    }

    // ---- audio, alerts, location

    public AudioEngine getAudioEngine() {
        if (audioEngine == null) {
            // Created on first use and kept for the life of the application; the check is not
            // synchronized.
            audioEngine = new AudioEngine(this);
        }
        return audioEngine;
    }

    public AudioEngine getAudioHost() {
        // Returns the same engine as getAudioEngine.
        return getAudioEngine();
    }

    public AudioEngine getAudioManager() {
        return getAudioEngine();
    }

    public void stopAudioSession() {
        if (audioEngine != null) {
            // When no engine was ever made, there is nothing to stop.
            audioEngine.stop();
            audioEngine.stopRecording();
        }
    }

    public AlertManager getAlertManager() {
        return alarms;
    }

    /**
     * The pending alert of an entry, or null.
     */
    public ContentValues getAlert(long mediaId) {
        // The alert manager is keyed by the entry id as a string.
        return alarms.popDueAlert(String.valueOf(mediaId));
    }

    public ContentValues findAlert(long mediaId) {
        return getAlert(mediaId);
    }

    public Location getLastLocation() {
        return locationProvider.getLastLocation();
    }

    public Location getLocationInfo() {
        return getLastLocation();
    }

    // ---- sync and account

    /**
     * Turns sync on in the service; true when it was off.
     */
    public boolean startSync(boolean manual) {
        Intent intent = new Intent(this, PhotoCalendarServer.class);
        intent.putExtra("from_gui", 1);
        intent.putExtra("sync", 1);
        // Starting the service as well as binding keeps it running apart from the binding; the
        // extras mark the start as coming from the UI with sync on.
        startService(intent);
        try {
            // With no bound service the result is false even though the service was started;
            // otherwise it is what setSyncEnabled reports.
            return service != null && service.setSyncEnabled(true, manual);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean stopSync(boolean manual) {
        try {
            // Unlike startSync, nothing is started when the service is unbound.
            return service != null && service.setSyncEnabled(false, manual);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The backup engine is the bound service's, so it is there once the service is.
     */
    public void refreshSyncState() {
        // syncManager comes from the service, so it is null before connect and after a disconnect,
        // and then this does nothing.
        if (syncManager != null) {
            syncManager.refresh();
        }
    }

    /**
     * The counts come back to the screens as a sync event.
     */
    public void checkBackupStatus(long calendarId) {
        if (syncManager != null) {
            syncManager.loadCalendarCounts(String.valueOf(calendarId));
        }
    }

    public void syncCalendar(String sid) {
        try {
            if (service != null) {
                // Sent only while the service is bound; a remote failure is logged and otherwise
                // ignored.
                service.requestCalendarSync(sid);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void onLoginSucceeded() {
        // Registration and login both start sync as not manual.
        startSync(false);
    }

    public void onUserRegistered() {
        startSync(false);
    }

    public void notifyResumed() {
        uiHandler.post(new PhotoCalendarApplication$6(this));
    }

    // ---- licence

    /**
     * True once the stored licence state says unlicensed past its grace time.
     */
    public boolean isLicenseFailed() {
        // Negative stored states count as failed; zero and above do not.
        return PhotoDatabase.getUserState(this) < 0;
    }

    /**
     * 1 when the package is signed otherwise than at the first start, whose signing is stored;
     * else 0.
     */
    public int getSignatureState() {
        // For example, the first run stores the digest and returns 0, while a later run signed
        // with another certificate yields a different digest and returns 1.
        String signing = signingDigest();
        if (signing == null) {
            return 0;
        }
        String stored = PhotoDatabase.getSetting(this, "signature");
        if (stored == null) {
            // The first digest seen is stored and is never replaced here.
            PhotoDatabase.saveSetting(this, "signature", signing);
            return 0;
        }
        return stored.equals(signing) ? 0 : 1;
    }

    /**
     * SHA-256 of the package's signing certificate in hex, or null when it has none.
     */
    private String signingDigest() {
        try {
            Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            StringBuilder hex = new StringBuilder();
            // Only the first signature is hashed; each byte becomes two lower-case hex digits,
            // giving a 64-character string.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    public void showLicenseGuide() {
        // The 1 makes this a long toast.
        showMessage(R.string.not_licensed_guide, true, 1);
    }

    public void showLicenseRules() {
        showMessage(R.string.not_licensed_reason, true, 1);
    }
}
