/*
 * Uploads locally logged sharing changes to the server in batches and starts matching download
 * passes through a ShareSyncManager. start() hands the sync manager's stored start points to
 * startSync. The four upload methods read rows of one action type from the action-log provider in
 * mtime order and merge them into a JSON "data" array. Each sends its request through
 * completeWithKey together with the row ids it consumed. When a batch overflows, the mtime of the
 * first unsent row is routed through handleFinal to a download call. Otherwise the next upload
 * runs, in the order own calendar, friend calendar, friendship, chat, and then onSyncComplete.
 */
package com.brilaro.PhotoMemes.sync;

import android.content.Context;
import android.os.Handler;
import android.database.Cursor;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.UserStore;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.util.MemeUtils;

/**
 * Sync worker whose callbacks mostly do nothing; its real work is the upload chain and the action
 * dispatch in handleFinal.
 */
public class ShareSyncWorker extends SyncWorker {
    private final int pageSize = 200;
    /**
     * Holds the same object the superclass gets, cast once so ShareSyncManager members such as
     * userState and the download methods can be reached.
     */
    final ShareSyncManager syncManager;

    public ShareSyncWorker(Context context, SyncManager2 syncManager) {
        super(context, syncManager);
        // Throws ClassCastException if the caller passes any SyncManager2 that is not a
        // ShareSyncManager.
        this.syncManager = (ShareSyncManager) syncManager;
    }

    static UserStore getCurrentUser() {
        // Reads the account state from the CalendarModel singleton on every call, so nothing is
        // cached here.
        return CalendarModel.getInstance().getAccountState();
    }

    /**
     * The share requests the manager sends for the logged actions: 102 accepts shared media,
     * 103 shares it, 104 updates a friendship, 106 sends a direct message, 105 and 107 save chat
     * history. Each returns the request's ticket.
     */
    static String createAddRequest(Handler handler, HashMap<String, String> params) {
        // Delegates straight to CalendarModel.sendAcceptRequest, with the handler and params
        // passed unchanged.
        return CalendarModel.getInstance().sendAcceptRequest(handler, params);
    }

    static String createUpdateRequest(Handler handler, HashMap<String, String> params, boolean isPublic) {
        // The isPublic flag is only passed through to CalendarModel.sendShareRequest.
        return CalendarModel.getInstance().sendShareRequest(handler, params, isPublic);
    }

    static String createRemoveRequest(Handler handler, HashMap<String, String> params) {
        // Delegates to CalendarModel.sendFriendUpdateRequest.
        return CalendarModel.getInstance().sendFriendUpdateRequest(handler, params);
    }

    static String createFriendRequest(Handler handler, HashMap<String, String> params) {
        // Delegates to CalendarModel.sendDirectMessageRequest.
        return CalendarModel.getInstance().sendDirectMessageRequest(handler, params);
    }

    static String createFriendUpdateRequest(Handler handler, HashMap<String, String> params) {
        // Delegates to CalendarModel.sendChatHistoryRequest.
        return CalendarModel.getInstance().sendChatHistoryRequest(handler, params);
    }

    @Override
    public void start() {
        // Reset before the work is queued, so the flag reads false while the posted task is
        // pending.
        this.finished = false;
        this.getHandler().execute(() -> {
                SyncState2 userState = ShareSyncWorker.this.syncManager.userState;
                // Passes the four stored start points from the manager's user state, plus the "
                // AND " string, to startSync on the handler.
                ShareSyncWorker.this.syncManager.startSync(userState.newFriendCalendarStart, userState.newCalendarStart, userState.newChatStart, userState.newFriendshipStart, " AND ");
            });
    }

    @Override
    protected void handleCode(int errcode) {
        // Any error code ends this worker through the superclass abort path.
        this.abortWithCode(errcode);
    }

    @Override
    public String actionName(int action) {
        // Returns null for every action code.
        return null;
    }

    /**
     * State, result and message callbacks are deliberately empty; progress is driven through
     * handleFinal.
     */
    @Override
    public void handleState(String key, boolean error, boolean details) {
    }

    @Override
    public void handleResult(String key, JSONObject jsonObject) {
    }

    @Override
    public void handleMessage(String message) {
    }

    @Override
    protected void handleFinal(JSONObject request, JSONObject response) {
        // A request without an "action" field yields -2, which matches no branch, so nothing is
        // scheduled.
        final int action = MemeUtils.optIntOrDefault(request, "action", -2);
        // Odd codes 111, 113, 115 and 117 start downloads from a start field in the request. Even
        // codes 112, 114, 116 and 118 restart an upload from mtime 0. Any other code is ignored.
        // The response argument is never read.
        if (action == 115) {
            this.getHandler().execute(() -> {
                    // A missing "new_syncable_calendar_start" becomes -1, while a missing
                    // "new_friendship_start" becomes 0 through optInt.
                    ShareSyncWorker.this.syncManager.downloadFriendshipChanges(request.optInt("new_friendship_start"), MemeUtils.optIntOrDefault(request, "new_syncable_calendar_start", -1));
                });
        } else if (action == 116) {
            this.getHandler().execute(() -> {
                    ShareSyncWorker.this.uploadFriendshipChanges(0);
                });
        } else if (action == 111) {
            this.getHandler().execute(() -> {
                    ShareSyncWorker.this.syncManager.downloadFriendCalendarChanges(request.optInt("new_friend_calendar_start"));
                });
        } else if (action == 112) {
            this.getHandler().execute(() -> {
                    ShareSyncWorker.this.uploadFriendCalendarChanges(0);
                });
        } else if (action == 113) {
            this.getHandler().execute(() -> {
                    ShareSyncWorker.this.syncManager.downloadCalendarChanges(request.optInt("new_own_calendar_start"));
                });
        } else if (action == 114) {
            // Unlike most branches, 114 and 118 run on the executor rather than on getHandler().
            this.executor.execute(() -> {
                    ShareSyncWorker.this.uploadCalendarChanges(0);
                });
        } else if (action == 117) {
            this.getHandler().execute(() -> {
                    ShareSyncWorker.this.syncManager.downloadChatChanges(request.optInt("new_chat_start"));
                });
        } else if (action == 118) {
            this.executor.execute(() -> {
                    ShareSyncWorker.this.uploadChatChanges(0);
                });
        }

    }

    /**
     * Uploads logged friend calendar changes (action type 102) with an mtime of at least {@code since}.
     */
    final void uploadFriendCalendarChanges(int since) {
        // Rows are matched with mtime >= since, so a later pass that starts at a split mtime picks
        // up every row with that mtime.
        String[] syncArgs = {String.valueOf(102), String.valueOf(since)};
        // Ascending mtime order is required. It lets the split point below mark where the unsent
        // rows begin, and it makes later rows for the same remote id overwrite earlier ones.
        Cursor mod = this.context.getContentResolver().query(PhotoCalendarContract.ActionLogTable.contentUri, null, "action_type = ? AND mtime >= ? AND remote_id IS NOT NULL ", syncArgs, "mtime ASC");
        JSONObject request = null;
        JSONArray idsToClear = new JSONArray();
        int lastTime = 0;
        if (mod != null) {
            if (mod.moveToFirst()) {
                JSONArray data = null;
                // Maps each remote id to its single JSON entry, so several log rows for one friend
                // become one "data" element.
                HashMap<String, JSONObject> friends = new HashMap();
                int prevTime = 0;
                while (true) {
                    int time;
                    long id = mod.getLong(mod.getColumnIndex("_id"));
                    mod.getLong(mod.getColumnIndex("local_id"));
                    String sid = mod.getString(mod.getColumnIndex("remote_id"));
                    int value = mod.getInt(mod.getColumnIndex("nvalue"));
                    String svalue = mod.getString(mod.getColumnIndex("svalue"));
                    time = mod.getInt(mod.getColumnIndex("mtime"));
                    int ack = mod.getInt(mod.getColumnIndex("timestamp"));
                    int action = mod.getInt(mod.getColumnIndex("action_type"));
                    String local = mod.getString(mod.getColumnIndex("local_str"));
                    // The request is created lazily, so an empty or null cursor leaves it null and
                    // no request is sent.
                    if (request == null) {
                        request = new JSONObject();
                        data = new JSONArray();
                        MemeUtils.putObject(request, "data", data);
                    }
                    // The batch is only split between rows with different mtimes.
                    if (prevTime == 0 || prevTime != time) {
                        // The size is checked only when mtime changes, so a batch can grow past
                        // batchSize. With batchSize 2 and one entry per row for mtimes 5,5,6,6,7,
                        // the row at 7 sees 4 entries and becomes the split point, leaving four
                        // entries sent.
                        if (data.length() > this.batchSize) {
                            // Remember where the remaining rows start.
                            lastTime = time;
                            break;
                        }
                    }
                    prevTime = time;
                    JSONObject obj;
                    // Because the map is keyed by remote id, repeated rows only update existing
                    // fields and do not add to data.length(). The batch limit therefore counts
                    // distinct friends, not rows.
                    if (friends.containsKey(sid)) {
                        obj = friends.get(sid);
                    } else {
                        obj = new JSONObject();
                        friends.put(sid, obj);
                        data.put(obj);
                        MemeUtils.putString(obj, "sid", sid);
                    }

                    // Each later row for the same friend overwrites these fields, so the entry
                    // ends up with the values of the row that has the highest mtime.
                    MemeUtils.putString(obj, "local", local);
                    MemeUtils.putInt(obj, "type", 4);
                    MemeUtils.putInt(obj, "action", action);
                    MemeUtils.putInt(obj, "mtime", time);
                    MemeUtils.putInt(obj, "nvalue", value);
                    MemeUtils.putInt(obj, "ack", ack);
                    MemeUtils.putString(obj, "svalue", svalue);

                    // Every merged row's _id is recorded, including rows that were overwritten.
                    // The row at the split point is never added, because the loop breaks before
                    // reaching it.
                    idsToClear.put(id);

                    if (!mod.moveToNext()) {
                        break;
                    }
                }

            }

            mod.close();
        }
        if (request != null) {
            MemeUtils.putInt(request, "action", 102);

            if (idsToClear.length() > 0) {
                // The consumed log ids travel with the request under "done_item", so whatever
                // completes the request can tell which rows were sent.
                MemeUtils.putObject(request, "done_item", idsToClear);
            }

            final JSONObject requestBody = request;
            // The request is handed to completeWithKey on the executor, so building the next batch
            // does not wait for it.
            executor.execute(() -> ShareSyncWorker.this.completeWithKey(requestBody, null));
        }

        // A positive lastTime means rows remain unsent. The method then dispatches a 111 request
        // with that mtime, which schedules the manager's friend-calendar download instead of
        // moving on to the friendship upload.
        if (lastTime > 0) {
            JSONObject req = new JSONObject();
            MemeUtils.putInt(req, "action", 111);
            MemeUtils.putInt(req, "new_friend_calendar_start", lastTime);
            handleFinal(req, null);
        } else {
            executor.execute(() -> {
                    // With no remainder, the chain moves on to friendship uploads, which then lead
                    // to chat uploads.
                    ShareSyncWorker.this.uploadFriendshipChanges(0);
                });
        }
    }

    /**
     * Uploads logged own calendar changes (action type 103) with an mtime of at least {@code since}.
     */
    final void uploadCalendarChanges(int since) {
        String[] syncArgs = {String.valueOf(103), String.valueOf(since)};
        // Unlike the friend-calendar query, this one also requires a non-null svalue, so svalue is
        // always usable as the inner map key below.
        Cursor mod = this.context.getContentResolver().query(PhotoCalendarContract.ActionLogTable.contentUri, null, "action_type = ?  AND mtime >= ? AND remote_id IS NOT NULL AND svalue IS NOT NULL", syncArgs, "mtime ASC");
        JSONObject request = null;
        JSONArray idsToClear = new JSONArray();
        int lastTime = 0;
        if (mod != null) {
            if (mod.moveToFirst()) {
                JSONArray data = null;
                // Two-level map from remote id to svalue to JSON entry, so rows merge only when
                // both remote id and svalue match.
                HashMap<String, HashMap<String, JSONObject>> friends = new HashMap();
                int prevTime = 0;
                while (true) {
                    int time;
                    long id = mod.getLong(mod.getColumnIndex("_id"));
                    mod.getLong(mod.getColumnIndex("local_id"));
                    String sid = mod.getString(mod.getColumnIndex("remote_id"));
                    int value = mod.getInt(mod.getColumnIndex("nvalue"));
                    String svalue = mod.getString(mod.getColumnIndex("svalue"));
                    time = mod.getInt(mod.getColumnIndex("mtime"));
                    int ack = mod.getInt(mod.getColumnIndex("timestamp"));
                    int action = mod.getInt(mod.getColumnIndex("action_type"));
                    String local = mod.getString(mod.getColumnIndex("local_str"));
                    if (request == null) {
                        request = new JSONObject();

                        data = new JSONArray();
                        MemeUtils.putObject(request, "data", data);
                    }
                    // The batch is only split between rows with different mtimes.
                    if (prevTime == 0 || prevTime != time) {
                        if (data.length() > this.batchSize) {
                            // Remember where the remaining rows start.
                            lastTime = time;
                            break;
                        }
                    }
                    prevTime = time;
                    HashMap<String, JSONObject> svs;
                    JSONObject obj;
                    // A new svalue under a known remote id still gets its own entry in data and
                    // counts toward the batch limit.
                    if (friends.containsKey(sid)) {
                        svs = friends.get(sid);

                        // Only insert value if we have not inserted it.
                        if (svs.containsKey(svalue)) {
                            obj = svs.get(svalue);
                        } else {
                            obj = new JSONObject();
                            svs.put(svalue, obj);

                            data.put(obj);
                        }
                    }else{
                        svs = new HashMap<>();
                        obj = new JSONObject();
                        svs.put(svalue, obj);
                        friends.put(sid, svs);

                        data.put(obj);
                    }
                    MemeUtils.putString(obj, "local", local);
                    MemeUtils.putInt(obj, "type", 4);
                    MemeUtils.putInt(obj, "action", action);
                    MemeUtils.putInt(obj, "mtime", time);
                    MemeUtils.putInt(obj, "nvalue", value);
                    MemeUtils.putInt(obj, "ack", ack);
                    MemeUtils.putString(obj, "svalue", svalue);
                    // Unlike the other uploads, sid is written on every row rather than only when
                    // the entry is created; the value is the same either way.
                    MemeUtils.putString(obj, "sid", sid);


                    idsToClear.put(id);

                    if (!mod.moveToNext()) {
                        break;
                    }
                }

            }

            mod.close();
        }

        if (request != null) {
            // The request is tagged 103, while a remainder is handed on as action 113 below.
            MemeUtils.putInt(request, "action", 103);
            if (idsToClear.length() > 0) {
                MemeUtils.putObject(request, "done_item", idsToClear);
            }

            final JSONObject requestBody = request;
            executor.execute(() -> ShareSyncWorker.this.completeWithKey(requestBody, null));
        }
        if (lastTime > 0) {
            JSONObject req = new JSONObject();
            MemeUtils.putInt(req, "action", 113);
            MemeUtils.putInt(req, "new_own_calendar_start", lastTime);
            // The split mtime goes through handleFinal as 113, which schedules
            // downloadCalendarChanges with it.
            handleFinal(req, null);
        } else {
            executor.execute(() -> {
                    // Own calendar changes run first in the chain, so on full completion this
                    // hands over to the friend-calendar upload.
                    ShareSyncWorker.this.uploadFriendCalendarChanges(0);
                });
        }
    }

    /**
     * Uploads logged friendship changes (action type 104) with an mtime of at least {@code since}.
     */
    final void uploadFriendshipChanges(int since) {
        String[] syncArgs = {String.valueOf(104), String.valueOf(since)};
        Cursor mod = this.context.getContentResolver().query(PhotoCalendarContract.ActionLogTable.contentUri, null, "action_type = ?  AND mtime >= ? AND remote_id IS NOT NULL", syncArgs, "mtime ASC");
        JSONObject request = null;
        JSONArray idsToClear = new JSONArray();
        int lastTime = 0;
        if (mod != null) {
            if (mod.moveToFirst()) {
                JSONArray data = null;
                // Friendship entries are merged per remote id, like friend calendar changes, but
                // carry no local string or type field.
                HashMap<String, JSONObject> friends = new HashMap();
                int prevTime = 0;
                while (true) {
                    int time;
                    long id = mod.getLong(mod.getColumnIndex("_id"));
                    mod.getLong(mod.getColumnIndex("local_id"));
                    String sid = mod.getString(mod.getColumnIndex("remote_id"));
                    int value = mod.getInt(mod.getColumnIndex("nvalue"));
                    String svalue = mod.getString(mod.getColumnIndex("svalue"));
                    time = mod.getInt(mod.getColumnIndex("mtime"));
                    int ack = mod.getInt(mod.getColumnIndex("timestamp"));
                    int action = mod.getInt(mod.getColumnIndex("action_type"));
                    // Friendship entries never include the local string.
                    mod.getString(mod.getColumnIndex("local_str"));
                    if (request == null) {
                        request = new JSONObject();

                        data = new JSONArray();
                        MemeUtils.putObject(request, "data", data);
                    }
                    // The batch is only split between rows with different mtimes.
                    if (prevTime == 0 || prevTime != time) {
                        if (data.length() > this.batchSize) {
                            // Remember where the remaining rows start.
                            lastTime = time;
                            break;
                        }
                    }
                    prevTime = time;
                    JSONObject obj;
                    if (friends.containsKey(sid)) {
                        obj = friends.get(sid);
                    } else {
                        obj = new JSONObject();
                        friends.put(sid, obj);

                        data.put(obj);
                        MemeUtils.putString(obj, "sid", sid);
                    }
                    MemeUtils.putInt(obj, "action", action);
                    MemeUtils.putInt(obj, "mtime", time);
                    MemeUtils.putInt(obj, "nvalue", value);
                    MemeUtils.putInt(obj, "ack", ack);
                    MemeUtils.putString(obj, "svalue", svalue);


                    idsToClear.put(id);

                    if (!mod.moveToNext()) {
                        break;
                    }
                }

            }

            mod.close();
        }
        if (request != null) {
            MemeUtils.putInt(request, "action", 104);
            if (idsToClear.length() > 0) {
                MemeUtils.putObject(request, "done_item", idsToClear);
            }

            final JSONObject requestBody = request;
            executor.execute(() -> ShareSyncWorker.this.completeWithKey(requestBody, null));
        }
        if (lastTime > 0) {
            JSONObject req = new JSONObject();
            MemeUtils.putInt(req, "action", 115);
            MemeUtils.putInt(req, "new_friendship_start", lastTime);
            // The remainder is routed as 115. Since this request has no
            // "new_syncable_calendar_start" field, the download gets -1 for that argument.
            handleFinal(req, null);
        } else {
            executor.execute(() -> {
                    // Friendship uploads hand over to the last stage, chat uploads.
                    ShareSyncWorker.this.uploadChatChanges(0);
                });
        }
    }

    /**
     * Uploads logged chat changes (action types 107 and 106) with an mtime of at least {@code since}.
     */
    final void uploadChatChanges(int since) {
        // The argument order must follow the query placeholders: two action types first, then the
        // mtime lower bound.
        String[] syncArgs = {String.valueOf(107), String.valueOf(106), String.valueOf(since)};
        // Remote_id is not required here, unlike the other uploads, so chat rows without a remote
        // id are sent too, under a null "friend".
        Cursor mod = this.context.getContentResolver().query(PhotoCalendarContract.ActionLogTable.contentUri, null, "(action_type = ? OR action_type = ?) AND mtime >= ?", syncArgs, "mtime ASC");
        JSONObject request = null;
        JSONArray idsToClear = new JSONArray();
        int lastTime = 0;
        if (mod != null) {
            if (mod.moveToFirst()) {
                JSONArray data = null;
                int prevTime = 0;
                while (true) {
                    int time;
                    long id = mod.getLong(mod.getColumnIndex("_id"));
                    mod.getLong(mod.getColumnIndex("local_id"));
                    String sid = mod.getString(mod.getColumnIndex("remote_id"));
                    int value = mod.getInt(mod.getColumnIndex("nvalue"));
                    String svalue = mod.getString(mod.getColumnIndex("svalue"));
                    time = mod.getInt(mod.getColumnIndex("mtime"));
                    int ack = mod.getInt(mod.getColumnIndex("timestamp"));
                    int action = mod.getInt(mod.getColumnIndex("action_type"));
                    String local = mod.getString(mod.getColumnIndex("local_str"));
                    if (request == null) {
                        request = new JSONObject();

                        data = new JSONArray();
                        MemeUtils.putObject(request, "data", data);
                    }
                    // The batch is only split between rows with different mtimes.
                    if (prevTime == 0 || prevTime != time) {
                        if (data.length() > this.batchSize) {
                            // Remember where the remaining rows start.
                            lastTime = time;
                            break;
                        }
                    }
                    prevTime = time;
                    JSONObject obj;

                    // Chat rows are never merged: each row adds one entry, so the batch check
                    // counts rows directly.
                    obj = new JSONObject();
                    data.put(obj);


                    MemeUtils.putString(obj, "friend", sid);
                    MemeUtils.putString(obj, "account", local);
                    MemeUtils.putInt(obj, "action", action);
                    // The outgoing "mtime" takes the row's timestamp column, and "type" takes
                    // nvalue, so the wire fields do not mirror the column names.
                    MemeUtils.putInt(obj, "mtime", ack);
                    MemeUtils.putInt(obj, "type", value);
                    MemeUtils.putString(obj, "msg", svalue);


                    idsToClear.put(id);

                    if (!mod.moveToNext()) {
                        break;
                    }
                }

            }

            mod.close();
        }
        if (request != null) {
            // Chat batches are sent as action 105 even though the rows queried are types 106 and
            // 107.
            MemeUtils.putInt(request, "action", 105);
            if (idsToClear.length() > 0) {
                MemeUtils.putObject(request, "done_item", idsToClear);
            }

            final JSONObject requestBody = request;
            executor.execute(() -> ShareSyncWorker.this.completeWithKey(requestBody, null));
        }
        if (lastTime > 0) {
            JSONObject req = new JSONObject();
            MemeUtils.putInt(req, "action", 117);
            MemeUtils.putInt(req, "new_chat_start", lastTime);
            // The remainder is routed as 117 to the manager's chat download, starting at the split
            // mtime.
            handleFinal(req, null);
        } else {
            // Only when the chat pass ends with no remainder does the manager hear that the sync
            // is complete.
            executor.execute(() -> {
                    //Sync completely finished.
                    ShareSyncWorker.this.syncManager.onSyncComplete();
                });
        }
    }
}
