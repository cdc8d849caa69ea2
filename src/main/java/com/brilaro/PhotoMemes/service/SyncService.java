/*
 * Bridges the background server and the sync layer. It owns the calendar client, its backup
 * manager, a share model and an album list model, listens to all of them, and turns their
 * callbacks into numbered results posted through the server. Polling runs on the server's handler
 * with one task per listed album plus a calendar_list task. Each task is backed by a JSON state
 * holding last_update in seconds and any outstanding request id. pendingRequests maps request ids
 * back to those states, so notifyAck and onEntryDeleted can route replies. A separate pollJob runs
 * resetSync after a delay that depends on the alert setting.
 */
package com.brilaro.PhotoMemes.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.util.LongSparseArray;
import android.view.Display;
import android.view.WindowManager;

import com.brilaro.PhotoMemes.engine.DataHolder;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.engine.SizeChangeListener;
import com.brilaro.PhotoMemes.model.Album;
import com.brilaro.PhotoMemes.model.AlbumListModel;
import com.brilaro.PhotoMemes.model.ApusUser;
import com.brilaro.PhotoMemes.model.BaseModel;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.CursorModel;
import com.brilaro.PhotoMemes.model.ShareModel;
import com.brilaro.PhotoMemes.model.UserStore;
import com.brilaro.PhotoMemes.sync.MyJob;
import com.brilaro.PhotoMemes.sync.SyncManager2;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncService implements SharedPreferences.OnSharedPreferenceChangeListener,
        SizeChangeListener, ShareModel.ShareListener, CursorModel.CursorModelListener, CalendarModel.SyncListener,
        BatteryReceiver.BatteryListener, SyncManager2.SyncListener {
    /**
     * Weak, so the service does not keep the server alive. Only destroy and onSizeChanged check it
     * for null; every other call expects the server to be live.
     */
    final WeakReference<PhotoCalendarServer> serverRef;
    /**
     * Starts true. suspend and setEnabled(false) clear it, while start and setEnabled(true) set
     * it. Poll tasks reschedule themselves only while it is true.
     */
    boolean active = true;
    CalendarModel syncClient;
    /** The sync client's backup engine; the application reaches it through the binder. */
    SyncManager2 syncManager;
    /**
     * Album list model; onFinished reads its albums to build the per-album poll states and tasks.
     */
    AlbumListModel periodicPoller;
    private ShareModel changeSyncer;
    /**
     * Alert setting read through getAlerts(). Its -1, 0 and other values pick the reset-job delays
     * in manualSync and startSync.
     */
    private final AlertState pollInterval;
    /**
     * Maps each outstanding server request id to the sid or "calendar_list" it was made for; while
     * it is non-empty, isIdle returns false.
     */
    private final HashMap<String,String> pendingRequests = new HashMap<String,String>();
    /**
     * Poll state per sid. last_update holds epoch seconds before which a poll is deferred, request
     * holds the outstanding request id, and album states also hold id, the row id. The
     * calendar_list entry may also hold the server's ack.
     */
    final HashMap<String,JSONObject> calendarStates = new HashMap<String,JSONObject>();
    /**
     * Handler runnables keyed like calendarStates. Most posts first remove the same runnable from
     * the handler queue.
     */
    final HashMap<String,Runnable> pollTasks = new HashMap<String,Runnable>();
    /**
     * Pending delayed job that calls resetSync. It is kept so it can be cancelled, and a new
     * schedule removes the old one first.
     */
    private MyJob<String> pollJob = null;
    private boolean paused = false;
    private BatteryReceiver batteryReceiver;
    /**
     * Retry of checkNotificationToken, posted 30 seconds later when a registration_type change
     * finds the push key still empty.
     */
    private final Runnable notifyRunnable = new SyncService$1(this);

    public SyncService(PhotoCalendarServer server){
        serverRef = new WeakReference<PhotoCalendarServer>(server);
        // Stored once with the first-run time in milliseconds; later runs find it and leave it.
        String samVal = PhotoDatabase.getSetting(server, "samsung");
        if (null==samVal){
            PhotoDatabase.saveSetting(server, "samsung", String.valueOf(System.currentTimeMillis()));
        }
        String udid = PhotoDatabase.getSetting(server, "udid");
        // Generated only when no id, or an empty one, is stored: a random UUID without dashes,
        // then "_", the creation time in seconds and "_android".
        if (null==udid || udid.length()==0){
            String s = UUID.randomUUID().toString();
            s = s.replace("-","");
            udid = String.format(Locale.US, "%s_%d_android", s, System.currentTimeMillis()/1000);
            PhotoDatabase.saveSetting(server, "udid", udid);
        }
        ThemeResources.init(server);
        syncClient = CalendarModel.getInstance();
        changeSyncer = new ShareModel(server, syncClient);
        // The client is started before the listeners are attached, so events raised during start
        // reach no listener here. The service takes the model's one listener slot from the app's
        // models: the replies it uses it posts on as results, the others it hands on to them.
        syncClient.start();
        syncClient.addSyncListener(this);
        syncClient.setSyncListener(this);
        changeSyncer.addListener(this);
        syncManager = syncClient.getSyncManager();
        syncManager.addListener(this);
        periodicPoller = new AlbumListModel(this, server);
        pollInterval = new AlertState(server);
        batteryReceiver = new BatteryReceiver(this);
        // Registered on the server here and unregistered in destroy.
        server.registerReceiver(batteryReceiver, batteryReceiver.createFilter());
        // Push preference changes arrive in onSharedPreferenceChanged.
        PushManager.getGcmPreferences(server).registerOnSharedPreferenceChangeListener(this);
    }

    public boolean isSyncing(String calendarId){
        return syncClient.isSyncEnabled();
    }

    public boolean hasPendingSync(){
        return syncClient.isBackupEnabled();
    }

    /**
     * Cancels any pending reset job, then sets the client flag from the manual argument, which is
     * false when absent. A new reset job follows after 60 s when alerts is -1 or 180 s when it is
     * 0; other alert values schedule none. Returns the client's setFlag result.
     */
    public boolean manualSync(String calendarId, Bundle args){
        boolean manual = args.getBoolean("manual");
        if (null!=pollJob){
            serverRef.get().getHandler().removeCallbacks(pollJob);
            pollJob = null;
        }
        boolean wasEnabled = syncClient.setFlag(manual, null);
        int alerts = pollInterval.getAlerts();
        long delay = 0;
        if (alerts==-1){
            delay = 60000;
        } else if (alerts==0){
            delay = 180000;
        }
        if (delay>0){
            pollJob = new SyncService$4(this);
            serverRef.get().getHandler().postDelayed(pollJob, delay);
        }
        return wasEnabled;
    }
    
    /**
     * Run by the delayed pollJob: calls the client's selectAccount and the share model's
     * syncCalendars with false, then starts the deleted-file cleanup on the client's executor.
     */
    final void resetSync(){
        syncClient.selectAccount(false, null);
        changeSyncer.syncCalendars(false, false, null);
        cleanupDeletedFiles();
    }

    /**
     * Re-registers for push or uploads the notification settings when the stored token is stale.
     *
     * @param forceCheck Whether to register for push again regardless of the stored token
     */
    public void checkNotificationToken(boolean forceCheck){
        UserStore state = syncClient.getAccountState();
        if (null==state || null==state.getSid()){
            return;
        }
        // Only accounts whose type has bit 0 or 1 set go on: type 4 stops here, while type 5
        // continues.
        if ((state.getType() & 3) < 1){
            return;
        }
        // Drops any pending retry, so a queued retry does not repeat this check.
        serverRef.get().getHandler().removeCallbacks(notifyRunnable);
        String regId = PushManager.getRegistrationKey(serverRef.get());
        // A forced check, or a key that isNotQqTag accepts, re-registers for push and stops here
        // without uploading settings.
        if (forceCheck || PushRegistrar.isNotQqTag(regId)) {
            PushRegistrar registrar = new PushRegistrar(serverRef.get());
            registrar.registerPush();
            return;
        }
        boolean registerGcm = false;
        String oldTag = PhotoDatabase.getSetting(serverRef.get(), "notification_token");
        String timeStamp = PhotoDatabase.getSetting(serverRef.get(), "notification_token_time");
        // A missing timestamp counts as 0, so the computed age is decades and the upload happens.
        // A stored value that is not a number makes Long.valueOf throw.
        long timeStampVal = timeStamp!=null ? Long.valueOf(timeStamp) : 0;
        long currentVal = (System.currentTimeMillis()-timeStampVal)/1000;
        // Whole days since the token was stored. An age of 16 days or more (days > 15) forces an
        // upload, as does a missing token or one that differs from the current key.
        long days = (currentVal / 86400);
        if (null==oldTag || !oldTag.equals(regId) || days>15){
            registerGcm = true;
        }
        if (registerGcm){
            sendNotificationSettings();
        }
    }

    /**
     * Defaults to true, so any failure counts as screen on. Before API 20 it asks PowerManager;
     * from API 20 on it reads the default display's state, where an unknown state also counts as
     * on.
     */
    private boolean isScreenOn(){
        boolean isScreenOn = true;
        try {
            PowerManager pm = (PowerManager) serverRef.get().getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT<20){
                isScreenOn = pm.isScreenOn();
            } else {
                WindowManager wm = (WindowManager) serverRef.get().getSystemService(Context.WINDOW_SERVICE);
                int displayType = wm.getDefaultDisplay().getState();
                isScreenOn = displayType == Display.STATE_ON || displayType == Display.STATE_UNKNOWN;
            }
        } catch (Exception ignored) {}
        return isScreenOn;
    }

    /**
     * Collects the files the sync client marks for deletion on its task executor and deletes them.
     */
    private void cleanupDeletedFiles(){
        syncClient.getTaskExecutor().submit(new SyncService$15(this));
    }

    /**
     * The list goes out as a JSON string under userinfo; a null list posts an empty bundle. The
     * later JSON callbacks below use the same shape.
     */
    @Override
    public void notifyCalendarList(JSONObject data){
        ServiceResult result = new ServiceResult();
        if (null!=data){
            result.actionBundle.putString("userinfo", data.toString());
        }
        serverRef.get().postResult(200003, 0, 0, result);
    }

    /**
     * Posted from requestCalendarSync once an events request for the album has been issued; only
     * the row id is sent.
     */
    private void notifyCalendarChanged(long rowId, int delta, int total){
        ServiceResult result = new ServiceResult();
        result.actionBundle.putLong("calendar", rowId);
        serverRef.get().postResult(200012, 0, 0, result);
    }

    /**
     * Posted from handleCalendarResponse when a reply shows no newer start, error replies
     * included.
     */
    private void notifyCalendarDeleted(long rowId, int delta, int total){
        ServiceResult result = new ServiceResult();
        result.actionBundle.putLong("calendar", rowId);
        serverRef.get().postResult(200013, 0, 0, result);
    }

    /**
     * Applies a service result to the database in the background.
     *
     * @param result The result to apply
     * Package-private so the numbered helper classes can reach it.
     */
    void sendResult(final ServiceResult result){
        new SyncService$7(this).execute(new ServiceResult[]{result});
    }

    /**
     * Removes the files from disk in the background and, in the same call, tells the sync client
     * about the deleted paths. The client is not told again if a disk delete fails.
     * Package-private so the numbered helper classes can reach it.
     */
    void deleteFiles(ArrayList<String> deleteThese){
        // An empty list touches neither disk nor client.
        if (deleteThese.size()>0){
            // The disk delete runs asynchronously, so the client is told about the paths before
            // the files are actually gone.
            new SyncService$10(this).execute(deleteThese);
            JSONArray jArray = new JSONArray();
            for (String thisPath : deleteThese){
                jArray.put(MemeUtils.buildPathObject(thisPath));
            }
            syncClient.deleteFilesByPath(jArray);
        }
    }

    public boolean applyChangeBundle(String ignoredString, Bundle bundle){
        return syncClient.applyNewMedia(bundle);
    }
    public boolean applyAbort(String taskType, Bundle bundle){
        return syncClient.applyAbortList(bundle);
    }
    public boolean refreshSync(String calendarId, Bundle bundle){
        syncClient.selectAccount(true, null);
        return true;
    }

    public boolean applySettings(String ignored, Bundle args){
        syncClient.deleteCalendar(args);
        return true;
    }

    /**
     * Applies the parts of args in a fixed order: changes, abort, new_media, delete_files,
     * delete_calendar. Each later part that returns a value overwrites the result, so with both
     * abort and new_media present the new_media answer is returned. Without changes, the result
     * starts as true.
     */
    public boolean handleChanges(String ignored, Bundle args){
        boolean updatedVisible;
        if (args.containsKey("changes")){
            // Share changes go to the share model, which returns nothing, so they count as
            // visible.
            if (args.getBoolean("is_share_change", false)){
                changeSyncer.applyChanges(args);
                updatedVisible = true;
            }else{
                updatedVisible = syncClient.applyChanges(args);
            }
        } else {
            updatedVisible = true;
        }
        if (args.containsKey("abort")){
            updatedVisible = syncClient.applyAbortList(args);
        }
        if (args.containsKey("new_media")){
            updatedVisible = syncClient.applyNewMedia(args);
        }
        if (args.containsKey("delete_files")){
            ArrayList<String> deleteFiles = args.getStringArrayList("delete_files");
            deleteFiles(deleteFiles);
        }
        if (args.containsKey("delete_calendar")){
            long calendar = args.getLong("delete_calendar");
            // Only the calendar's thumbnail directory is touched, removed in the background and
            // only if it is empty.
            new SyncService$3(this).execute(new Long[]{Long.valueOf(calendar)});
        }
        return updatedVisible;
    }
    
    /**
     * suspend(true) cancels the poll tasks without scheduling a sync. The reset job is then
     * cancelled, and the account and calendar syncs are called with false directly, as resetSync
     * does, but without the file cleanup.
     */
    public void pause(){
        suspend(true);
        if (null!=pollJob){
            serverRef.get().getHandler().removeCallbacks(pollJob);
            pollJob = null;
        }
        syncClient.selectAccount(false, null);
        changeSyncer.syncCalendars(false, false, null);
    }
    
    /**
     * Idle requires inactive, no outstanding server requests, and a false return from
     * setPaused(false).
     */
    public boolean isIdle(){
        boolean pendingRequests = this.pendingRequests.size()>0;
        boolean pausedByUser = syncClient.setPaused(false);
        return !active && !pendingRequests && !pausedByUser;
    }

    public void scheduleAlarms(){
        new SyncService$2(this).execute(new Void[0]);
    }

    @Override
    public void onBatteryIntent(Intent intent){
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // BATTERY_STATUS_FULL counts as charging, so a full battery on any plug behaves like one
        // charging above half.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        // How are we charging?
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        // Cancels the pending reset job on AC power, or when charging above half charge, but only
        // when the job's first argument is null. startSync's job is created with a timestamp tag;
        // manualSync's has none. At 0.4 charge on a non-AC plug nothing is cancelled.
        if ((acCharge || (isCharging && getBatteryLevel(intent) > 0.5)) && pollJob != null
                && pollJob.getFirstArg() == null) {
            serverRef.get().getHandler().removeCallbacks(pollJob);
            pollJob = null;
        }
    }

    /**
     * The screen coming on resumes the list poll at once.
     */
    @Override
    public void onScreenPower(boolean power){
        // Nothing happens until start or SyncService$12 has created the list task.
        Runnable pollTask = pollTasks.get("calendar_list");
        if (power && active && null!=pollTask){
            serverRef.get().getHandler().removeCallbacks(pollTask);
            serverRef.get().getHandler().post(pollTask);
        }
    }

    private float getBatteryLevel(Intent batteryIntent){
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Fraction of charge: level 45 on scale 100 gives 0.45. When both extras are missing, -1 /
        // -1 gives 1.0, which counts as above half.
        return (float) level / scale;
    }
    
    /**
     * Marks the service inactive and unqueues every poll task while keeping their states, so
     * polling can resume later. Unless noSync is set, startSync then schedules the reset job and
     * starts a sync round.
     */
    public void suspend(boolean noSync){
        active = false;
        for (String sid : pollTasks.keySet()){
            Runnable pollTask = pollTasks.get(sid);
            serverRef.get().getHandler().removeCallbacks(pollTask);
        }
        if (!noSync){
            startSync();
        }
    }

    /**
     * Tags this round with the current time in milliseconds. The reset job is replaced by a tagged
     * one due after 90 s (alerts -1), 300 s (alerts 0) or 600 s (any other value), and the tag
     * goes to the client flag and the share model's calendar sync.
     */
    private void startSync(){
        final String tag = String.valueOf(System.currentTimeMillis());
        if (null!=pollJob){
            serverRef.get().getHandler().removeCallbacks(pollJob);
            pollJob = null;
        }
        pollJob = new SyncService$11(this, tag);
        int alerts = pollInterval.getAlerts();
        long delay = 0;
        if (alerts==-1){
            delay = 90*1000;
        } else if (alerts==0){
            delay = 300*1000;
        } else {
            delay = 600*1000;
        }
        serverRef.get().getHandler().postDelayed(pollJob, delay);
        boolean flag = syncClient.setFlag(false, tag);
        changeSyncer.syncCalendars(true, false, tag);
        // When setFlag returns false and sync is not enabled, the deleted-file cleanup starts now
        // as well, ahead of the job's own run.
        if (!flag && !syncClient.isSyncEnabled()){
            cleanupDeletedFiles();
        }
    }

    /**
     * Cancels the reset job, marks the service active, reruns the calendar-list poll now and
     * reloads albums.
     */
    public void start(){
        if (null!=pollJob){
            serverRef.get().getHandler().removeCallbacks(pollJob);
            pollJob = null;
        }
        active = true;
        {
            // A list state is created only when no state exists at all, with last_update 0 so its
            // first run is not deferred. Otherwise the stored list state is reused.
            if (calendarStates.size()==0) {
                final String sid = "calendar_list";
                JSONObject state = new JSONObject();
                MemeUtils.putInt(state, "last_update", 0);
                calendarStates.put(sid, state);
                SyncService$14 poller = new SyncService$14(this);
                pollTasks.put(sid, poller);
            }

            Runnable pollTask = pollTasks.get("calendar_list");
            serverRef.get().getHandler().removeCallbacks(pollTask);
            serverRef.get().getHandler().post(pollTask);
        }

        periodicPoller.reloadAlbums(false);
    }

    /**
     * Each part is checked and set to null, so a second call does nothing. The client's listeners
     * are removed before shutdown. Tasks already on the handler are not removed here.
     */
    public void destroy(){
        if (null!=batteryReceiver){
            if (null!=serverRef && null!=serverRef.get()){
                serverRef.get().unregisterReceiver(batteryReceiver);
            }
            batteryReceiver = null;
        }
        if (null!=periodicPoller){
            periodicPoller.onStop();
            periodicPoller = null;
        }
        if (null!=syncManager){
            syncManager.removeListener(this);
            syncManager = null;
        }
        if (null!=syncClient){
            syncClient.removeSyncListener(this);
            syncClient.setSyncListener(null);
            syncClient.shutdown();
            syncClient = null;
        }
        if (null!=changeSyncer){
            changeSyncer.removeListener(this);
            changeSyncer.release();
            changeSyncer = null;
        }
    }
    
    public boolean isEnabled(){
        return active;
    }
    
    public void setEnabled(boolean enabled){
        // True whenever the value changes, in either direction.
        boolean wasDisabled = active != enabled;
        active = enabled;
        if (active){
            // On enabling, the reset job is cancelled unless alerts is -1. Disabling only clears
            // active: queued tasks stay queued, but their runs stop rescheduling.
            if (pollInterval.getAlerts()>=0 && null!=pollJob){
                serverRef.get().getHandler().removeCallbacks(pollJob);
                pollJob = null;
            }
            // Only a change from disabled reruns the list poll now and reloads albums.
            if (wasDisabled){
                final Runnable pollTask = pollTasks.get("calendar_list");
                if (null!=pollTask){
                    serverRef.get().getHandler().removeCallbacks(pollTask);
                    serverRef.get().getHandler().post(pollTask);
                }
                periodicPoller.reloadAlbums(false);
            }
        }
    }

    public void setCalendarEnabled(long rowId, boolean enabled){
        syncClient.setCalendarSelected(rowId, enabled);
    }

    /**
     * Runs one album poll, skipped while that album has an outstanding request. Otherwise the task
     * is unqueued first and then either deferred, retried later or replaced by an action-13 events
     * request. A missing album, an album type of 65536 or more, or a client with neither a pending
     * action-13 request nor an override sends nothing and reschedules nothing. An unknown sid only
     * unqueues its task.
     */
    public void requestCalendarSync(String calendarSid, int timestamp, boolean startOverride){
        JSONObject state = calendarStates.get(calendarSid);
        if (null!=state){
            String requestId = MemeUtils.optStringOrNull(state, "request");
            if (null==requestId) {
                int now = (int) (System.currentTimeMillis() / 1000);
                int lastUpdate = state.optInt("last_update", 0);
                long rowId = state.optLong("id", -1);
                String albumId = String.valueOf(rowId);
                final Runnable pollTask = pollTasks.get(calendarSid);
                serverRef.get().getHandler().removeCallbacks(pollTask);
                boolean screenOn = isScreenOn();
                // A positive timestamp or startOverride runs even with the screen off. Otherwise
                // an active service with the screen off just retries in 180 s.
                if (active && (screenOn || startOverride || timestamp > 0)) {
                    if (now <= lastUpdate && timestamp <= 0 && !startOverride) {
                        // Waits until one second past last_update: with last_update 1000 and now
                        // 990 the delay is 11 s.
                        int delay = (lastUpdate - now + 1) * 1000;
                        serverRef.get().getHandler().postDelayed(pollTask, delay);
                    } else {
                        Album calendar = PhotoDatabase.findAlbum(serverRef.get(), rowId, null);
                        if (null != calendar && calendar.type < 65536
                                && (syncClient.hasPendingRequest(albumId, 13, -1) || startOverride)) {
                            // While the client is running, the poll is retried in 60 s instead of
                            // sending.
                            if (!syncClient.isRunning()) {
                                JSONObject data = new JSONObject();
                                MemeUtils.putInt(data, "action", 13);
                                final JSONObject innerData = new JSONObject();
                                MemeUtils.putObject(data, "data", innerData);
                                MemeUtils.putString(innerData, "calendar", calendarSid);
                                // A timestamp of 0 or below, such as the -1 every poll task
                                // passes, is replaced by the client's event count and marked
                                // first. When that count is 0, a pending count above 0 is sent as
                                // setup.
                                if (timestamp == -1 || timestamp <= 0) {
                                    timestamp = syncClient.getEventCount(albumId);
                                    MemeUtils.putInt(innerData, "first", 1);
                                    if (timestamp == 0) {
                                        int mediaSetup = syncClient.getPendingCount();
                                        if (mediaSetup > 0) {
                                            MemeUtils.putInt(innerData, "setup", mediaSetup);
                                        }
                                    }
                                }
                                MemeUtils.putInt(innerData, "timestamp", timestamp);
                                // Only the low six bits of the album type are sent: type 0x45 (69)
                                // sends 5.
                                MemeUtils.putInt(innerData, "calendar_type", calendar.type & 0x3f);
                                MemeUtils.putInt(innerData, "count", 100);
                                MemeUtils.putString(data, "calendar_local", albumId);
                                HashMap<String, String> requestParams = new HashMap<String, String>();
                                requestParams.put("json", data.toString());
                                requestParams.put("action", String.valueOf(13));
                                requestId = syncClient.requestCalendarEventsAll(null, requestParams);
                                // Without an id nothing is recorded or rescheduled, so this album
                                // stays idle until its task is posted again, as onFinished does.
                                if (null != requestId) {
                                    notifyCalendarChanged(rowId, -1, -1);
                                    //Save the task
                                    pendingRequests.put(requestId, calendarSid);
                                    // The stored id makes later runs of this album a no-op until
                                    // handleCalendarResponse removes it.
                                    MemeUtils.putString(state, "request", requestId);
                                }
                            } else {
                                int delay = 60000;
                                serverRef.get().getHandler().postDelayed(pollTask, delay);
                            }
                        }
                    }
                } else if (active && !screenOn) {
                    int delay = 180 * 1000;
                    serverRef.get().getHandler().postDelayed(pollTask, delay);
                }
            }
        } else{
            Runnable pollTask = pollTasks.get(calendarSid);
            if (null!=pollTask){
                serverRef.get().getHandler().removeCallbacks(pollTask);
            }
        }
    }

    /**
     * Requests the calendar list from the server unless a request is already pending.
     *
     * @param force Whether to request even when the screen is off or the last update is recent
     * Package-private so the numbered helper classes can reach it.
     */
    void pollCalendarList(boolean force){
        JSONObject state = calendarStates.get("calendar_list");
        // The calendar_list state must already exist; while it holds a request, the call does
        // nothing and reschedules nothing.
        if (null==MemeUtils.optStringOrNull(state, "request")) {
            Runnable pollTask = pollTasks.get("calendar_list");
            serverRef.get().getHandler().removeCallbacks(pollTask);
            int now = (int) (System.currentTimeMillis() / 1000);
            int lastUpdate = state.optInt("last_update", 0);
            boolean screenOn = isScreenOn();
            if (active && (screenOn || force)) {
                // force skips the last_update wait, as in the immediate follow-up after an
                // acknowledged reply.
                if (now <= lastUpdate && !force) {
                    serverRef.get().getHandler().postDelayed(pollTask, (lastUpdate - now + 1) * 1000);
                } else if (syncClient.hasPendingRequest(null, 14, -1)) {
                    if (!syncClient.isRunning()) {
                        UserStore account = syncClient.getAccountState();
                        // Same account rule as checkNotificationToken: a sid plus type bit 0 or 1.
                        // An account that fails it leaves the task unscheduled.
                        if (null!=account && null!=account.getSid() && (account.getType() & 3) >= 1) {
                            JSONObject data = new JSONObject();
                            // Echoes the ack saved by handleCalendarListResponse; without one, a
                            // cursor of "0" goes out.
                            JSONObject ack = state.optJSONObject("ack");
                            if (null==ack) {
                                ack = new JSONObject();
                                MemeUtils.putString(ack, "cursor", "0");
                            }
                            MemeUtils.putInt(data, "client", 1);
                            MemeUtils.putObject(data, "ack", ack);
                            HashMap<String, String> requestParams = new HashMap<String, String>();
                            requestParams.put("action", String.valueOf(14));
                            requestParams.put("json", data.toString());
                            String requestId = syncClient.requestCalendarList(null, requestParams);
                            if (null!=requestId) {
                                // The id is recorded so notifyAck can route the reply, and the
                                // state's request blocks further list polls until then.
                                pendingRequests.put(requestId, "calendar_list");
                                MemeUtils.putString(state, "request", requestId);
                            }
                        }
                    } else {
                        serverRef.get().getHandler().postDelayed(pollTask, 60000L);
                    }
                }
            } else if (active && !screenOn) {
                serverRef.get().getHandler().postDelayed(pollTask, 180000L);
            }
        }
    }

    /**
     * Poll task for one album sid, created in onFinished; each run is a requestCalendarSync with
     * timestamp -1 and no override.
     */
    private class MyRunnable implements Runnable{
        private final String sid;
        public MyRunnable(String sid) {
            this.sid = sid;
        }
        @Override
        public void run() {
            requestCalendarSync(sid, -1, false);
        }
    }

    @Override
    public void onCalendarStateChanged(String icid) {}

    @Override
    public void onUsersChanged(ArrayList<ApusUser> friends) {}

    public void onCalendarUpdate(String p1, long p2) {
    }

    public void addMedia(String calendarSid, long calendar, int latitude, int longitude, ArrayList<String> filePaths,
            boolean gpsEnabled, double latDouble, double lngDouble, int altitude, boolean allowCellular,
            String name, String location, String country, int firstExtra, int secondExtra, int thirdExtra,
            String extraText) {
        // Arguments are boxed in the order SyncService$5 reads them by position, so the calendar
        // sid sits at index 4, between the file paths and the GPS flag. Changing this order means
        // changing both.
        new SyncService$5(this)
                .execute(Long.valueOf(calendar), Integer.valueOf(latitude), Integer.valueOf(longitude), filePaths,
                calendarSid, Boolean.valueOf(gpsEnabled), Double.valueOf(latDouble), Double.valueOf(lngDouble),
                Integer.valueOf(altitude), Boolean.valueOf(allowCellular), name, location, country,
                Integer.valueOf(firstExtra), Integer.valueOf(secondExtra), Integer.valueOf(thirdExtra), extraText);
    }

    public void syncMedia(String calendarSid, long calendarId, long targetId, boolean useCellular, int flags) {
        // Order must match SyncService$6's reads: calendar id, target id, sid, cellular flag,
        // flags.
        new SyncService$6(this).execute(Long.valueOf(calendarId), Long.valueOf(targetId), calendarSid,
                Boolean.valueOf(useCellular), Integer.valueOf(flags));
    }

    public void importFiles(String calendarSid, long calendarId, ArrayList<String> photoFiles, boolean useCellular,
            int flags) {
        // Order must match SyncService$8's reads: calendar id, file list, sid, cellular flag,
        // flags.
        new SyncService$8(this).execute(Long.valueOf(calendarId), photoFiles, calendarSid,
                Boolean.valueOf(useCellular), Integer.valueOf(flags));
    }

    public void toggleSyncRunning(boolean running){
        if (running){
            // Both branches post to the handler instead of running now, so the poll changes take
            // place in order with the handler's other tasks.
            serverRef.get().getHandler().post(new SyncService$12(this));
        } else {
            serverRef.get().getHandler().post(new SyncService$13(this));
        }
    }

    @Override
    public void onSizeChanged(int count, int imageCount, boolean delta) {
        if (null!=serverRef && null!=serverRef.get()){
            // Packs both counts into one int: count in the high 16 bits and imageCount in the low
            // 16. count 3 with imageCount 5 gives 0x00030005, which is 196613. An imageCount above
            // 0xFFFF spills into the count bits.
            int arg2 = count << 16;
            int arg1 = delta?1:0;
            arg2 = arg2 & 0xFFFF0000;
            arg2 |= imageCount;
            serverRef.get().postResult(200019, arg1, arg2, null);
        }
    }

    @Override
    public void onBundleReady(int type, Bundle bundle, String calendar) {
        ServiceResult result = new ServiceResult();
        if (null!=calendar){
            result.actionBundle.putString("calendar", calendar);
        }
        result.actionBundle.putInt("type", type);
        // The bundle's keys are copied in after calendar and type, so a bundle key of the same
        // name overrides those values.
        result.actionBundle.putAll(bundle);
        serverRef.get().postResult(200027, 1, 0, result);
    }

    @Override
    public void onArrayReady(int type, JSONArray array, boolean delta) {}

    @Override
    public void onFlagChanged(int status, boolean flag) {
        ServiceResult result = new ServiceResult();
        result.actionBundle.putInt("status", status);
        serverRef.get().postResult(200029, 1, 0, result);
    }

    @Override
    public void onChangesReceived(Bundle bundle) {
        // Received changes are applied through the share model, not the client.
        changeSyncer.applyChanges(bundle);
    }

    /**
     * Creates poll state and tasks for newly listed albums, drops those no longer listed and
     * restarts polling for the rest.
     */
    @Override
    public void onFinished(BaseModel model, DataHolder holder) {
        LongSparseArray<Album> albums = periodicPoller.getAlbums();
        HashSet<String> listedSids = new HashSet<String>();
        int size = albums.size();
        for (int i = 0; i < size; i++) {
            // Albums without a sid get no state or poll task.
            Album album = albums.get(albums.keyAt(i));
            String sid = album.sid;
            if (null!=sid) {
                listedSids.add(sid);
                // New album states hold only the row id and no last_update, so their first poll is
                // not deferred.
                if (null==calendarStates.get(sid)) {
                    JSONObject state = new JSONObject();
                    MemeUtils.putLong(state, "id", album.rowId);
                    calendarStates.put(sid, state);
                    MyRunnable pollTask = new MyRunnable(sid);
                    pollTasks.put(sid, pollTask);
                }
            }
        }
        HashSet<String> knownSids = new HashSet<String>();
        // Iterates a copy, because entries are removed from calendarStates inside the loop.
        knownSids.addAll(calendarStates.keySet());
        for (String sid : knownSids) {
            // The calendar_list poll is neither removed nor restarted here.
            if (!sid.equals("calendar_list")) {
                Runnable pollTask = pollTasks.get(sid);
                serverRef.get().getHandler().removeCallbacks(pollTask);
                if (!listedSids.contains(sid)) {
                    calendarStates.remove(sid);
                    pollTasks.remove(sid);
                    continue;
                }
                // Every listed album's task runs again now, even one mid-wait; an album with an
                // outstanding request makes that run a no-op.
                serverRef.get().getHandler().post(pollTask);
            }
        }
    }

    @Override
    public void onNotify(BaseModel model, boolean changed, Object data) {}

    @Override
    public void onRemoved(String calendar) {}

    @Override
    public void onShareChanged(JSONObject data) {
        changeSyncer.onShareNotification(data);
    }

    @Override
    public void onShareChanged2(JSONObject calendarState) {
        changeSyncer.onCalendarError(calendarState);
    }
    @Override
    public void onCalendarsUpdated(String msg) {}

    @Override
    public void onIncomingUpdated(String msg) {}

    @Override
    public void onBlockedUpdated(String msg) {}

    @Override
    public void onSkinChanged(JSONObject userinfo) {
        com.brilaro.PhotoMemes.model.ModelRegistry.getInstance().onSkinChanged(userinfo);
    }
    @Override
    public void onCalendarChanged(JSONObject userinfo) {
        ServiceResult result = new ServiceResult();
        if (null!=userinfo){
            result.actionBundle.putString("userinfo", userinfo.toString());
        }
        serverRef.get().postResult(200005, 0, 0, result);
    }
    @Override
    public void onResult(int result) {}
    @Override
    public void onLoadingChanged(boolean state) {}
    @Override
    public void onFlagChanged(boolean flag, String tag) {}
    @Override
    public void onMessage(String msg) {
        ServiceResult result = new ServiceResult();
        if (null!=msg){
            result.actionBundle.putString("calendar_sid", msg);
        }
        serverRef.get().postResult(200009, 0, 0, result);
    }
    @Override
    public void notifyFailed(JSONObject userinfo) {
        com.brilaro.PhotoMemes.model.ModelRegistry.getInstance().notifyFailed(userinfo);
    }
    @Override
    public void notifyMetaDone(JSONObject userinfo) {
        ServiceResult result = new ServiceResult();
        if (null!=userinfo){
            result.actionBundle.putString("userinfo", userinfo.toString());
        }
        serverRef.get().postResult(200006, 0, 0, result);
    }
    @Override
    public void onPhotostreamUpdated(JSONObject userinfo) {
        ServiceResult result = new ServiceResult();
        if (null!=userinfo){
            result.actionBundle.putString("userinfo", userinfo.toString());
        }
        serverRef.get().postResult(200008, 0, 0, result);
    }
    @Override
    public void notifyAcceptChanged(JSONObject userinfo) {
        changeSyncer.onShareResponse(userinfo);
        // The answer came from a screen's share model, which refreshes the calendars offered.
        com.brilaro.PhotoMemes.model.ModelRegistry.getInstance().notifyAcceptChanged(userinfo);
    }
    @Override
    public void notifySyncDone(JSONObject userinfo) {
        ServiceResult result = new ServiceResult();
        if (null!=userinfo){
            result.actionBundle.putString("userinfo", userinfo.toString());
        }
        serverRef.get().postResult(200007, 0, 0, result);
    }

    @Override
    public void notifyListChanged(JSONObject newAlbums){
        // The share model receives the new albums before the result is posted to the server.
        changeSyncer.dispatchToModels(newAlbums);
        ServiceResult result = new ServiceResult();
        if (null!=newAlbums){
            result.actionBundle.putString("userinfo", newAlbums.toString());
        }
        serverRef.get().postResult(200011, 0, 0, result);
    }

    @Override
    public void notifyNewCalendar(JSONObject newAlbum) {
        // The share model sees the new calendar before the result is posted.
        changeSyncer.onCalendarUpdate(newAlbum);
        ServiceResult result = new ServiceResult();
        if (null!=newAlbum){
            result.actionBundle.putString("userinfo", newAlbum.toString());
        }
        serverRef.get().postResult(200014, 0, 0, result);
    }

    @Override
    public void notifyPoll(JSONObject albumMeta) {
        com.brilaro.PhotoMemes.model.ModelRegistry.getInstance().notifyPoll(albumMeta);
    }

    @Override
    public void onCalendarsStored(JSONArray resultData, boolean receiptOnly) {}

    @Override
    public void onFriendsLoaded(HashMap<String, JSONObject> resultData) {}

    @Override
    public void onUploadStarted(String msg, String task) {
        ServiceResult result = new ServiceResult();
        if (null!=msg){
            result.actionBundle.putString("calendar", msg);
        }
        if (null!=task){
            result.actionBundle.putString("msg", task);
        }
        serverRef.get().postResult(200022, 0, 0, result);
    }

    @Override
    public void onUploadDone(String msg, String task) {
        ServiceResult result = new ServiceResult();
        if (null!=msg){
            result.actionBundle.putString("calendar", msg);
        }
        if (null!=task){
            result.actionBundle.putString("msg", task);
        }
        // A done callback with no calendar cancels the pending reset job; this result is posted
        // with arg1 1.
        if (null==msg && null!=pollJob){
            serverRef.get().getHandler().removeCallbacks(pollJob);
            pollJob = null;
        }
        serverRef.get().postResult(200023, 1, 0, result);
    }

    @Override
    public void onUploadProgress(String calendar, String msg, int size) {
        ServiceResult result = new ServiceResult();
        if (null!=calendar){
            result.actionBundle.putString("calendar", calendar);
        }
        if (null!=msg){
            result.actionBundle.putString("msg", msg);
        }
        result.actionBundle.putInt("reason", size);
        // As in onUploadDone, progress with no calendar cancels the pending reset job.
        if (null==calendar && null!=pollJob){
            serverRef.get().getHandler().removeCallbacks(pollJob);
            pollJob = null;
        }
        serverRef.get().postResult(200030, 0, 0, result);
    }

    @Override
    public void onProgressFloat(String calendar, String task, String msg, float progress) {
        ServiceResult result = new ServiceResult();
        if (null!=calendar){
            result.actionBundle.putString("calendar", calendar);
        }
        if (null!=msg){
            result.actionBundle.putString("msg", msg);
        }
        if (null!=task){
            result.actionBundle.putString("task", task);
        }
        // The float progress is stored widened to a double.
        result.actionBundle.putDouble("progress", progress);
        serverRef.get().postResult(200026, 0, 0, result);
    }

    public void onCalendarSyncDone(String calendar) {
        ServiceResult result = new ServiceResult();
        if (null!=calendar){
            result.actionBundle.putString("calendar", calendar);
        }
        serverRef.get().postResult(200024, 0, 0, result);
    }

    @Override
    public void onCalendarsRemoved(JSONArray result, boolean deltaSet) {}

    @Override
    public void onIdsChanged(HashSet<String> ids) {
        // Null or empty sets start no background task.
        if (null!=ids && ids.size()>0){
            new SyncService$9(this).execute(ids);
        }
    }

    @Override
    public void onCalendarsReceived(JSONArray calendars) {}

    @Override
    public void onEntryUpdated(JSONObject entry, String sid) {
        com.brilaro.PhotoMemes.model.ModelRegistry.getInstance().onEntryUpdated(entry, sid);
    }

    @Override
    public void onRequestData(JSONObject entry, String sid) {
        com.brilaro.PhotoMemes.model.ModelRegistry.getInstance().onRequestData(entry, sid);
    }

    @Override
    public void onEntryAdded(JSONObject entry) {
        ServiceResult result = new ServiceResult();
        if (null!=entry){
            result.actionBundle.putString("userinfo", entry.toString());
        }
        serverRef.get().postResult(200010, 0, 0, result);
    }

    @Override
    public void onEntryDeleted(JSONObject data) {
        // Replies carry their id nested as requestId.requestId; only ids found in pendingRequests
        // are handled.
        JSONObject obj = (null!=data)?data.optJSONObject("requestId"):null;
        String requestId = (null!=obj)? MemeUtils.optStringOrNull(obj, "requestId"): null;
        if (null!=requestId && pendingRequests.containsKey(requestId)){
            String calendarId = pendingRequests.get(requestId);
            handleCalendarResponse(calendarId, data);
            // Forgotten only after handleCalendarResponse has run, so any new request id it
            // records for the same album stays.
            pendingRequests.remove(requestId);
        }
    }
    
    @Override
    public void onEntryRemoved(JSONObject entry, String sid) {}

    @Override
    public void onShareDataLoaded(JSONObject data, String origin) {}

    public boolean applyChangeBundleCheck() {
        return false;
    }

    /**
     * Clears the album's outstanding request and sets last_update to now plus a delay in seconds.
     * While active, it then either requests again at once from the server timestamp or reposts the
     * poll task. Error replies keep the default 120 s delay and one device.
     */
    private void handleCalendarResponse(String calendarSid, JSONObject responseData){
        JSONObject calendar = calendarStates.get(calendarSid);
        if (null!=calendar){
            long rowId = calendar.optLong("id", -1);
            boolean onlyIcloudPurge = calendar.optBoolean("force_start", false);
            Runnable pollTask = pollTasks.get(calendarSid);
            serverRef.get().getHandler().removeCallbacks(pollTask);
            int now = (int) (System.currentTimeMillis() / 1000);
            boolean newInfo = false;
            int serverTimeStamp = 0, delay = 120; //By default, schedule extra time to retry
            int deviceCount = 1;
            int forcePoll = 0;
            int useCellular = 1;
            boolean hasConnection = MemeUtils.hasUsableNetwork(serverRef.get());
            String calendarId = String.valueOf(rowId);
            JSONObject errorObj = responseData.optJSONObject("ApusErrorKey");
            if (null==errorObj) {
                JSONObject ack = responseData.optJSONObject("ack");
                if (null != ack) {
                    int timestamp = ack.optInt("timestamp", 0);
                    int newStart = ack.optInt("new_start", 0);
                    // newInfo is true when the ack's new_start is greater than its timestamp;
                    // without an ack it stays false.
                    newInfo = newStart>timestamp;
                }
                serverTimeStamp = responseData.optInt("timestamp", -1);
                if (serverTimeStamp == -1) {
                    serverTimeStamp = 0;
                }
                deviceCount = responseData.optInt("device_count", -1);
                forcePoll = responseData.optInt("poll", 0);
                useCellular = responseData.optInt("wifi", 1);
                syncClient.scheduleSync(calendarId, serverTimeStamp, null, deviceCount);
                // The delay is 300 s for one device and 120 s otherwise, plus the server's poll
                // value. 60 s is taken off when online with a positive wifi value; offline adds 0,
                // and a non-positive wifi value is added as it is. For example, 2 devices with
                // poll 30 and wifi 1, online, give 120 + 30 - 60 = 90. Results of 0 or below
                // become 300, and results above 600 become 600.
                delay = deviceCount == 1 ? 300 : 120;
                delay += forcePoll;
                if (hasConnection) {
                    if (useCellular > 0) {
                        useCellular = -60;
                    }
                } else {
                    useCellular = 0;
                }
                delay += useCellular;
                if (delay <= 0) {
                    delay = 300; // Fall back to five minutes
                }
                if (delay > 600) {
                    //Bring back to ten minutes
                    delay = 600;
                }
            }
            if (active && deviceCount>1 && hasConnection){
                // Poll at least every 90 seconds while several devices share the calendar
                if (delay>90){
                    delay = 90;
                }
            }
            if (!newInfo){
                notifyCalendarDeleted(rowId, -1, -1);
            }
            {
                int lastUpdate = now + delay;
                // Removing request is what lets the late-join call below go ahead, since
                // requestCalendarSync skips states that still hold one.
                calendar.remove("request");
                MemeUtils.putInt(calendar, "last_update", lastUpdate);
                if (active) {
                    // A positive server timestamp together with newer data asks for the rest
                    // straight away, with that timestamp and an override, so the just-stored
                    // last_update does not defer it.
                    boolean lateJoin = serverTimeStamp>0 && newInfo;
                    if (lateJoin){
                        requestCalendarSync(calendarSid, serverTimeStamp, lateJoin);
                    } else {
                        // One second past last_update, so the rescheduled run is not deferred
                        // again.
                        serverRef.get().getHandler().postDelayed(pollTask, (delay + 1) * 1000);
                    }
                }
            }
        } else{
            // A sid without state only has its queued task removed.
            Runnable pollTask = pollTasks.get(calendarSid);
            if (null!=pollTask){
                serverRef.get().getHandler().removeCallbacks(pollTask);
            }
        }
    }

    @Override
    public void notifyHup(JSONObject data) {}

    @Override
    public void notifyAck(JSONObject data) {
        // Any id found in pendingRequests is handled as a list reply, then forgotten.
        JSONObject obj = (null!=data)?data.optJSONObject("requestId"):null;
        String requestId = (null!=obj)? MemeUtils.optStringOrNull(obj, "requestId"): null;
        if (null!=requestId && pendingRequests.containsKey(requestId)){
            handleCalendarListResponse(data);
            pendingRequests.remove(requestId);
        }
    }

    private void handleCalendarListResponse(JSONObject responseData){
        int fuseCount = 0;
        final int now = (int) (System.currentTimeMillis() / 1000);
        JSONObject errorObj = responseData.optJSONObject("ApusErrorKey");
        JSONObject state = calendarStates.get("calendar_list");
        // request is cleared first, so the pollCalendarList(true) below is not skipped. The old
        // ack is dropped and replaced only when the reply carries a new one.
        state.remove("request");
        state.remove("ack");
        boolean hasConnection = MemeUtils.hasUsableNetwork(serverRef.get());
        int delay;
        int forcePoll;
        int useCellular;
        if (null==errorObj) {
            JSONObject ack = responseData.optJSONObject("ack");
            if (null != ack) {
                MemeUtils.putObject(state, "ack", ack);
                MemeUtils.putInt(state, "last_update", now);
                // An acknowledged reply asks again at once, forced, with the new ack. last_update
                // becomes now, and no delayed repost is added.
                pollCalendarList(true);
                useCellular = 0;
                delay = 0;
                fuseCount = 1; // An acknowledged cursor is followed up at once
                forcePoll = 0;
            } else {
                int deviceCount = responseData.optInt("device_count", -1);
                forcePoll = responseData.optInt("poll", 0);
                useCellular = responseData.optInt("wifi", 1);
                // One device waits 300 s. Otherwise it waits 90 s, with 60 s taken off when online
                // and wifi is positive; the server's poll value is added below in both cases.
                if (deviceCount == 1) {
                    delay = 300;
                    useCellular = 0;
                } else {
                    if (hasConnection) {
                        if (useCellular > 0) {
                            useCellular = -60;
                        }
                    } else {
                        useCellular = 0;
                    }
                    delay = 90;
                }
            }
        } else {
            useCellular = 0;
            delay = 120; //By default, schedule extra time to ensure retry
            forcePoll = 0;
        }
        // For example, 2 devices, poll 0, wifi 1 and online give now + 90 + 0 - 60, which is now +
        // 30.
        int lastUpdate = now + delay + forcePoll + useCellular;
        if (fuseCount ==0) {
            MemeUtils.putInt(state, "last_update", lastUpdate);
            if (active) {
                Runnable pollTask = pollTasks.get("calendar_list");
                // The repost is a fixed 301 s away. If last_update is still ahead at that point,
                // the run defers to one second past it; otherwise the list is requested.
                serverRef.get().getHandler().postDelayed(pollTask, 301 * 1000);
            }
        }
    }

    public void onPausedChanged(boolean isPaused) {
        paused = !isPaused;
    }

    @Override
    public void onError(String message){
        ServiceResult result = new ServiceResult();
        result.actionBundle.putString("server_url", message);
        serverRef.get().postResult(200015, 0, 0, result);
    }

    @Override
    public void onRefreshRequested() {

    }

    /**
     * Sends the notification settings when a push registration key is present, otherwise retries later.
     *
     * @param sharedPreferences The push preference store
     * @param key The changed key
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
        if ("registration_type".equals(key)){
            // Only registration_type changes act. Any queued retry is removed first, so at most
            // one retry is pending.
            serverRef.get().getHandler().removeCallbacks(notifyRunnable);
            String oldTag = PushManager.getRegistrationKey(serverRef.get());
            if (oldTag==null || oldTag.equals("")){
                serverRef.get().getHandler().postDelayed(notifyRunnable, 30000);
            } else {
                sendNotificationSettings();
            }
        }
    }
    private void sendNotificationSettings(){
        // Missing settings fall back to the fixed defaults below; a stored value that is not an
        // integer makes Integer.valueOf throw.
        HashMap<String, String> notificationSettings = PhotoDatabase.loadSettings(serverRef.get());
        String silenceVal = notificationSettings.get("notification_silence");
        int silenceSetting = silenceVal != null ? Integer.valueOf(silenceVal) : 22000800;
        String soundVal = notificationSettings.get("notification_sound");
        int soundSetting = soundVal != null ? Integer.valueOf(soundVal) : 22000800;
        String deliveryVal = notificationSettings.get("notification_delivery");
        int deliverySetting = deliveryVal != null ? Integer.valueOf(deliveryVal) : 15;
        String chatVal = notificationSettings.get("notification_chatid");
        String gcmId = PushManager.getRegistrationKey(serverRef.get());
        // Nothing is sent unless the push key has at least two characters.
        if (gcmId!=null && gcmId.length()>1) {
            syncClient.requestSigned(gcmId, true, silenceSetting, soundSetting,
                    deliverySetting, chatVal);
        }
    }

    @Override
    public void onCountChanged(int type, int count, String calendar) {
        ServiceResult result = new ServiceResult();
        result.actionBundle.putInt("type", type);
        result.actionBundle.putInt("count", count);
        if (null!=calendar){
            result.actionBundle.putString("calendar", calendar);
        }
        serverRef.get().postResult(200028, 0, 0, result);
    }
}
