/*
 * Keeps a local action log of share, storage and friend changes and sends it to the server as
 * ShareSyncWorker requests. The submit methods write changes into the log on the background queue.
 * There, saveChanges replaces an older matching row and drops a change older than the one already
 * logged, and then a sync may be requested. processTask turns one logged change into a request by
 * action code, and queueCompletion routes each reply by its error key. A success deletes the sent
 * rows and informs the share model, while the current round's worker pages through changes and
 * userState records where each page starts.
 */
package com.brilaro.PhotoMemes.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.util.SparseArrayCompat;

import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.ShareModel;
import com.brilaro.PhotoMemes.model.UserStore;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.util.MemeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareSyncManager extends SyncManager2
{
    /**
     * Where the share downloads last stopped, read by the worker when a round starts.
     */
    final SyncState2 userState = new SyncState2();

    /**
     * The share model whose listeners hear how the share states were sent.
     */
    private final ShareModel owner;

    public ShareSyncManager(Context context,  CalendarModel dataCache, ShareModel owner)
    {
        super(context ,dataCache );
        this.owner = owner;
    }

    @Override
    protected void queueResponse(final JSONObject serverData, final JSONObject sendData, final String httpMethod)
    {
        // The deletes run on the background queue; done_item entries reach deleteRecords as row
        // ids and remove_item entries as remote ids.
        backgroundQueue.execute( () -> {
            deleteRecords(sendData.optJSONArray("done_item"), sendData.optJSONArray("remove_item"));
        });
    }

    @Override
    public void start()
    {
    }

    @Override
    public void stop()
    {
        super.stop();
    }

    @Override
    protected void loadPavoServer()
    {
    }

    @Override
    protected SyncControl createWorker()
    {
        // The worker carries the round id, this device's id as sync key and the current user's sid
        // as cursor; user must be non-null here, since getSid is called on it without a check.
        final String device = getDeviceId();
        UserStore user = ShareSyncWorker.getCurrentUser();
        ShareSyncWorker shareSyncTasker = new ShareSyncWorker(context,this);
        shareSyncTasker.userId = this.roundId;
        shareSyncTasker.syncKey = device;
        shareSyncTasker.syncCursor = user.getSid();
        return shareSyncTasker;
    }

    @Override
    public void trackProgress(String refId, int actionStart, int actionEnd,int nvalue)
    {
    }

    @Override
    public boolean needsSync(String constUnused,int  actionType, int nvalue)
    {
        // Both checks ignore the key and value and only ask whether the current user may send
        // share changes.
        return onPendingDone(actionType);
    }

    @Override
    public boolean canSync(String constUnused,int  actionType, int nvalue)
    {
        return onPendingDone(actionType);
    }

    /**
     * Needs a user with a sid and at least one of the two low bits of its type set: type 4 gives 4
     * & 3 = 0 and is refused, type 5 gives 1 and passes.
     */
    private boolean onPendingDone(int actionType)
    {
        UserStore user = ShareSyncWorker.getCurrentUser();
        if ((user == null) || (user.getSid() == null))
            return false;
        int userPermission = (user.getType()  & 3);
        if (userPermission < 1)
        {
            return false;
        }
        return true;
    }

    // Maps an action code to its sync type, -2 when there is none
    @Override
    protected int mapActionToType(int actionType)
    {
        // Codes 102 to 107 map to 11 to 16, each code minus 91 (e.g. 104 gives 13); any other code
        // keeps -2.
        int mapType = -2;
        switch (actionType)
        {
            case 102:
                mapType = 11;
                break;

            case 103:
                mapType = 12;
                break;

            case 104:
                mapType = 13;
                break;

            case 105:
                mapType = 14;
                break;

            case 106:
                mapType = 15;
                break;

            case 107:
                mapType = 16;
                break;
        }
        return mapType;
    }

    @Override
    protected void scheduleRefresh() {}

    @Override
    protected void checkAndConvert() {}


    @Override
    protected void reportRoundResult(int syncStatus,boolean allowed) {}

    @Override
    protected void resetProgress(boolean autoBegin) {}

    @Override
    protected void finishBackup(final int newStatus, final boolean isOnline)
    {
    }

    @Override
    protected void onStateChanged(int newStatus)
    {
    }

    @Override
    protected void processTask(JSONObject changeItem,int error,String errorTitle,String errorDescription)
    {
        // A missing action reads as -2, which selects no request below; is_auto goes to the server
        // as the client value.
        int actionType = MemeUtils.optIntOrDefault(changeItem, "action", -2);
        int throttle = MemeUtils.optIntOrDefault(changeItem, "is_auto", 0);

        // All key names are gathered so the JSONObject copy constructor copies every field,
        // letting the removals below work on the copy while changeItem itself goes to trackRequest
        // intact.
        int len = changeItem.length();
        String[] keys = new String[len];
        Iterator<String> iter = changeItem.keys();
        for (int i=0; iter.hasNext(); i++)
            keys[i] = iter.next();
        try
        {
            // copy of the change without the bookkeeping fields
            JSONObject jsonObject = new JSONObject(changeItem,keys);
            jsonObject.remove("done_item");
            jsonObject.remove("remove_item");
            jsonObject.remove("pk");
            jsonObject.remove("action");
            // When only the removed fields were present, json stays null rather than "{}".
            String json = null;
            if (jsonObject.length() > 0)
                json = jsonObject.toString();

            UserStore user = ShareSyncWorker.getCurrentUser();
            HashMap<String,String> params = new HashMap<String,String>();
            params.put("action", String.valueOf(actionType));
            params.put("json", json);
            params.put("account", user.getSid());
            params.put("client", String.valueOf(throttle));

            // 105 and 107 share the friend-update request, and any other code passes null to
            // trackRequest.
            trackRequest(actionType == 102 ? ShareSyncWorker.createAddRequest(handler, params)
                    : actionType == 104 ? ShareSyncWorker.createRemoveRequest(handler, params)
                    : actionType == 103 ? ShareSyncWorker.createUpdateRequest(handler, params, false)
                    : actionType == 106 ? ShareSyncWorker.createFriendRequest(handler, params)
                    : actionType != 105 && actionType != 107 ? null
                    : ShareSyncWorker.createFriendUpdateRequest(handler, params),
                    changeItem, error, errorTitle, errorDescription, false);
        }
        catch (JSONException ex) { ex.printStackTrace(); }
    }

    /**
     * The changes go into the action log; with send set, a round then uploads them.
     */
    public void submitCalendarShares(final JSONArray pullItems, final boolean send)
    {
        // Both steps run in order on one queue task, so the sync is requested only after
        // saveChanges has written the rows.
        backgroundQueue.execute(() -> {
            saveChanges(pullItems);
            if (send)
                workSyncJobs(true);
        });
    }

    /**
     * Same path as submitCalendarShares: the array goes into the log, then a manual sync if send
     * is set.
     */
    public void submitCalendarStorage(final JSONArray pullItems, final boolean send)
    {
        backgroundQueue.execute(() -> {
            saveChanges(pullItems);
            if (send)
                workSyncJobs(true);
        });
    }

    /**
     * Friend changes take the same path; their 105, 106 and 107 items are reshaped later by
     * collectChanges.
     */
    public void submitFriendChanges(final JSONArray pushItems, final boolean send)
    {
        backgroundQueue.execute(() -> {
            saveChanges(pushItems);
            if (send)
                workSyncJobs(true);
        });
    }

    /**
     * Builds one batch of deletes and applies it in one call: removeArray entries are action-log
     * row ids, doneArray entries are remote ids whose 102 and 103 rows go. Returns true when the
     * batch applied or there was nothing to delete, false when applyBatch returns null or throws.
     */
    private boolean deleteRecords(JSONArray removeArray, JSONArray doneArray)
    {
        ArrayList<ContentProviderOperation> workQueue = new ArrayList<>();
        if ((removeArray != null) && (removeArray.length() > 0))
        {
            int len = removeArray.length();
            for (int i = 0; i < len; i++)
            {
                // Entries that read as -1 add no delete.
                long id = MemeUtils.optLongAt(removeArray, i);
                if (id != -1)
                {
                    Uri entryUri = ContentUris.withAppendedId(PhotoCalendarContract.ActionLogTable.contentUri, id);
                    ContentProviderOperation logDelete = ContentProviderOperation.newDelete(entryUri).build();
                    workQueue.add(logDelete);
                }
            }
        }

        if ((doneArray != null) && (doneArray.length() > 0))
            for (int i = 0, len = doneArray.length(); i < len; i++)
            {
                String uuid = MemeUtils.optStringAt(doneArray, i);
                // A done uuid clears both the add (102) and update (103) rows of that remote id,
                // e.g. "s1" removes a 102 and a 103 row whose remote_id is "s1".
                String[] clauseArgs = new String[]{uuid,String.valueOf(103),String.valueOf(102)};
                ContentProviderOperation logDelete = ContentProviderOperation.newDelete(PhotoCalendarContract.ActionLogTable.contentUri).withSelection("remote_id = ? AND (action_type = ? OR action_type = ?)", clauseArgs).build();
                workQueue.add(logDelete);
            }

        boolean success = false;
        if (workQueue.size() > 0)
        {
            try
            {
                    // A RemoteException or OperationApplicationException is printed and the method
                    // returns false.
                    ContentProviderResult[] result = context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", workQueue);
                    if (result == null)
                        return success;
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
                return success;
            }
            catch (OperationApplicationException e)
            {
                e.printStackTrace();
                return success;
            }
        }
        return true;
    }

    public void submitChanges(final JSONArray doneArray)
    {
        backgroundQueue.execute(() -> {
            // Only the remote-id branch runs, so each entry of doneArray must be a remote id, not
            // a row id.
            deleteRecords(null, doneArray);
        });
    }

    /**
     * Writes each change into the action log and returns, for each row inserted, an object holding
     * its new "pk" and its source "change". Every delete and insert for the whole array goes into
     * one batch applied at the end; when the batch throws, the error is printed and the list comes
     * back empty.
     */
    @Override
    protected ArrayList<JSONObject> saveChanges(JSONArray changes)
    {
        ArrayList<JSONObject> dbInsertQueue = new ArrayList<JSONObject>();
        int len = changes.length();
        String[] projection = { "_id", "mtime" };
        // One argument array serves every change; all five slots are overwritten on each pass.
        String[] selectArgs = new String[5];
        ArrayList<ContentProviderOperation> insertArray = new ArrayList<>();
        SparseArrayCompat<JSONObject> srcList = new SparseArrayCompat<JSONObject>();

        for (int i = 0; i < len; i++)
        {
            JSONObject change = (JSONObject) MemeUtils.optObjectAt(changes, i);
            int actoinType = MemeUtils.optIntOrDefault(change, "action", -2);
            String localId = MemeUtils.optStringOrNull(change, "local");
            String localTimeStamp = MemeUtils.optStringOrNull(change, "local_str");
            String sid = MemeUtils.optStringOrNull(change, "sid");
            String svalue = MemeUtils.optStringOrNull(change, "svalue");
            int nvalue = MemeUtils.optIntOrDefault(change, "nvalue", 0);
            int mtime = MemeUtils.optIntOrDefault(change, "mtime", 0);
            int aflags = MemeUtils.optIntOrDefault(change, "timestamp", -1);

            selectArgs[0] = String.valueOf(actoinType);
            selectArgs[1] = sid;
            // The "invalid" placeholder keeps a bind argument non-null when there is no svalue (a
            // share answer, 102) or no local timestamp, so the query can still run and match.
            selectArgs[2] = (svalue != null ? svalue : "invalid");
            selectArgs[3] = localId;
            selectArgs[4] = (localTimeStamp != null ? localTimeStamp: "invalid");

            long existingActionId = -1;
            int existingMTime = 0;
            // Looks for logged rows with the same action, remote id and svalue that also match by
            // local id or by local timestamp.
            Cursor queryCursor = context.getContentResolver().query(PhotoCalendarContract.ActionLogTable.contentUri, projection,"action_type = ? AND remote_id = ? AND IFNULL(svalue, 'invalid') = ? AND (local_id = ? OR IFNULL(local_str, 'invalid') = ?)",selectArgs, "mtime ASC");
            if (queryCursor != null)
            {
                if (queryCursor.moveToFirst())
                {
                    // The loop keeps the last row of the mtime-ascending result, so the newest one
                    // wins: rows with mtime 5 and 9 leave existingMTime 9.
                    do
                        {existingActionId = queryCursor.getLong(0);
                        existingMTime = queryCursor.getInt(1);}
                    while (queryCursor.moveToNext());
                }
                queryCursor.close();
            }

            // A change replaces the logged row when it is at least as recent: with logged mtime 9,
            // incoming 9 or 12 is written and incoming 7 is dropped; with no logged row it is
            // always written.
            if (((existingActionId != -1) && (existingMTime <= mtime)) || (existingActionId == -1))
            {
                if (existingActionId != -1)
                {
                    Uri entryUri = ContentUris.withAppendedId(PhotoCalendarContract.ActionLogTable.contentUri,existingActionId);
                    ContentProviderOperation logDelete = ContentProviderOperation.newDelete(entryUri).build();
                    insertArray.add(logDelete);
                }

                ContentValues values = new ContentValues();
                // "local" must hold decimal digits, since Long.valueOf throws on null or other
                // text.
                values.put("local_id", Long.valueOf(localId));
                if (sid != null)
                    values.put("remote_id", sid);
                else
                    values.putNull("remote_id");
                if (localTimeStamp != null)
                    values.put("local_str", localTimeStamp);
                else
                    values.putNull("local_str");
                values.put("action_type", actoinType);
                values.put("nvalue", nvalue);
                if (svalue != null)
                    values.put("svalue",svalue);
                else
                    values.putNull("svalue");
                values.put("mtime", mtime);
                values.put("timestamp", aflags);
                ContentProviderOperation logInsert = ContentProviderOperation.newInsert(PhotoCalendarContract.ActionLogTable.contentUri).withValues(values).build();
                insertArray.add(logInsert);
                // Keyed by the insert's index in the batch so results line up with their changes:
                // the batch [delete, insert A, insert B] stores A at 1 and B at 2.
                srcList.put(insertArray.size() - 1, change);
                // A 104 change with negative nvalue also clears every 102 and 103 row whose
                // non-null svalue equals its svalue.
                if ((actoinType == 104) && (nvalue < 0))
                {
                    String[] clauseArgs = new String[]{String.valueOf(102),
                            String.valueOf(103), svalue};
                    ContentProviderOperation logDelete = ContentProviderOperation.newDelete(PhotoCalendarContract.ActionLogTable.contentUri).withSelection("(action_type = ? OR action_type = ?  ) AND svalue is NOT NULL and svalue = ?", clauseArgs).build();
                    insertArray.add(logDelete);
                }
            }
        }

        if (insertArray.size() > 0)
        {
            try
            {
                ContentProviderResult[] result = context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", insertArray);
                if (result != null)
                {
                    for (int i = 0; i < result.length; i++)
                    {
                        // Delete results carry no uri and are passed over; only inserts with a
                        // positive id and a stored change are returned.
                        if (result[i].uri != null)
                        {
                            long pk = ContentUris.parseId(result[i].uri);
                            if (pk > 0)
                            {
                                JSONObject change = srcList.get(i);
                                if (change != null)
                                {
                                    JSONObject dbInsert = new JSONObject();
                                    MemeUtils.putLong(dbInsert, "pk", pk);
                                    MemeUtils.putObject(dbInsert, "change", change);
                                    dbInsertQueue.add(dbInsert);
                                }
                            }
                        }
                    }
                }
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
            catch (OperationApplicationException e)
            {
                e.printStackTrace();
            }
        }
        return dbInsertQueue;
    }

     @Override
    protected ArrayList<JSONObject> collectChanges(ArrayList<JSONObject> changeList,JSONArray mergedItems)
    {
        // Every outgoing friend item carries the user's nickname, or the e-mail when there is
        // none.
        UserStore user = ShareSyncWorker.getCurrentUser();
        String nickName = user.getNickname();
        if (nickName == null)
            nickName = user.getEmail();

        // an e-mail address used as nickname is cut at the '@'
        if (nickName.equals(user.getEmail()))
        {
            int at =  nickName.indexOf('@');
            if (at >= 0)
                nickName = nickName.substring(0, at);
        }

        for(JSONObject json :changeList)
        {
            int actionType = json.optInt("action",-2);
            // Items other than 105, 106 and 107 go into mergedItems unchanged, except those with
            // no action (-2), which are dropped.
            if ((actionType != 106) && (actionType != 107) && (actionType != 105))
            {
                if (actionType != -2)
                    mergedItems.put(json);
                continue;
            }
            String value = MemeUtils.optStringOrNull(json, "local_str");
            String sid = MemeUtils.optStringOrNull(json, "sid");
            String message = MemeUtils.optStringOrNull(json, "svalue");
            int type = json.optInt("nvalue");
            int mtime = json.optInt("mtime");
            // Friend items are renamed to the server's fields: local_str becomes account, sid
            // friend, svalue msg, nvalue type, and mtime timestamp.
            JSONObject jsonObj = new JSONObject();
            MemeUtils.putString(jsonObj, "account", value);
            MemeUtils.putString(jsonObj, "friend", sid);
            MemeUtils.putString(jsonObj, "msg", message);
            MemeUtils.putInt(jsonObj, "type", type);
            MemeUtils.putInt(jsonObj, "timestamp", mtime);
            MemeUtils.putInt(jsonObj, "action", actionType);
            MemeUtils.putString(jsonObj, "nickname", nickName);
            mergedItems.put(jsonObj);
        }
         return null;
    }

    /**
     * Builds one upload from saved log rows: each entry with a pk gives its change, tagged with
     * that pk, and the pk goes into done_item so a successful reply deletes that row.
     */
    private void uploadChanges(ArrayList<JSONObject> changeList,final int actionType)
    {
        JSONArray mergedItems =  new JSONArray();
        JSONArray removeItems = new JSONArray();
        JSONArray doneItems = new JSONArray();

        ArrayList<JSONObject> unsentChanges = new ArrayList<JSONObject>();

        for (JSONObject json: changeList)
        {
            JSONObject changeItem = (JSONObject)MemeUtils.optObject(json,"change");
            long pk = json.optLong("pk",-1);
            if (pk != -1)
            {
                changeItem.remove("local_remove");
                unsentChanges.add(changeItem);
                doneItems.put(pk);
                MemeUtils.putLong(changeItem, "pk", pk);
            }
        }
        int len = unsentChanges.size();
        if (len > 0)
        {
            // Sorting before merging sends the changes oldest mtime first.
            Collections.sort(unsentChanges,new ItemOrderComparator(this));
            collectChanges(unsentChanges, mergedItems);
        }

        final JSONObject uploadRequest;
        if (mergedItems.length() > 0)
        {
            uploadRequest = new JSONObject();
            MemeUtils.putInt(uploadRequest, "action", actionType);
            MemeUtils.putObject(uploadRequest, "data", mergedItems);
            MemeUtils.putObject(uploadRequest, "remove_item", removeItems);
            MemeUtils.putObject(uploadRequest, "done_item", doneItems);
            // is_auto 1 makes notifyFinished request the next sync once this upload succeeds.
            MemeUtils.putInt(uploadRequest,"is_auto",1);
        }
        else
        {
            uploadRequest = null;
        }

        // queueRequest runs on the handler; nothing is queued when no item survives the merge.
        if (uploadRequest != null)
            handler.post(() -> { ShareSyncManager.this.queueRequest(uploadRequest);
        });
    }

    protected void notifyFinished(JSONObject taskData, boolean networkOnly,int syncType)
    {
        // Only requests with a nonzero is_auto chain into another non-manual sync; the rest end
        // here.
        int throttle = taskData.optInt("is_auto", 0);
        if (throttle != 0)
            handler.post(() -> {
                ShareSyncManager.this.submitNextWorker();
        });
    }

    /**
     * Runs a round: the worker sends the logged share actions.
     */
    public void workSyncJobs(boolean manual)
    {
        requestSync(manual, null);
    }

    public SingleJobRunner getJobRunner()
    {
        return getBackgroundQueue();
    }

    public void applyChange(JSONArray items, int action, long calendarId, String calendarSid, boolean manual, int type)
    {
        queueItems(items, action, calendarId, calendarSid, manual, type);
    }

    public void syncAll(boolean manual, String backgroundId)
    {
        requestSync(manual, backgroundId);
    }

    public void syncChanged(String backgroundId)
    {
        queueRestart(backgroundId);
    }

    /**
     * A share request was answered: its log rows are removed, and a chained upload goes on.
     */
    public void onRequestSuccess(JSONObject result)
    {
        // takeRequest removes the pending request, so a second reply with the same ticket finds
        // nothing and is ignored.
        JSONObject request = takeRequest(result);
        if (request != null)
        {
            JSONObject data = (JSONObject) MemeUtils.optObject(request, "data");
            // Order of steps: delete the sent log rows on the background queue, maybe chain the
            // next sync, then tell the share model with success true.
            queueResponse(result, data, MemeUtils.optStringOrNull(request, "requestId"));
            notifyFinished(data, false, MemeUtils.optIntOrDefault(data, "action", -2));
            owner.onShareStatesSent(MemeUtils.optIntOrDefault(data, "action", -2), data.optJSONArray("data"), true);
        }
    }

    public void onRequestError(JSONObject result)
    {
        JSONObject request = takeRequest(result);
        if (request != null)
        {
            JSONObject data = (JSONObject) MemeUtils.optObject(request, "data");
            // The stored retry count (0 when absent) and round id go to handleRequestFailed; no
            // log rows are deleted, and the share model hears false.
            this.handleRequestFailed(data, MemeUtils.optStringOrNull(request, "requestId"),
                    false, false, MemeUtils.optIntOrDefault(request, "retry", 0), MemeUtils.optStringOrNull(request, "round"));
            owner.onShareStatesSent(MemeUtils.optIntOrDefault(data, "action", -2), data.optJSONArray("data"), false);
        }
    }

    /**
     * The replies to the share requests come back on the handler like the others.
     */
    @Override
    void queueCompletion(JSONObject result)
    {
        // A null result takes the success path, where takeRequest returns null and nothing
        // happens.
        if (result != null && result.has("ApusErrorKey"))
            onRequestError(result);
        else
            onRequestSuccess(result);
    }

    private JSONObject takeRequest(JSONObject result)
    {
        // The ticket sits at result.requestId.requestId and keys the responses map of pending
        // requests.
        JSONObject params = result != null ? result.optJSONObject("requestId") : null;
        String ticket = params != null ? MemeUtils.optStringOrNull(params, "requestId") : null;
        return ticket != null ? (JSONObject) responses.remove(ticket) : null;
    }

    void submitNextWorker()
    {
        requestSync(false, null);
    }

    private ShareSyncWorker currentWorker()
    {
        // rounds maps a round id to a map whose "worker" entry is that round's worker; the result
        // is null without a current round.
        HashMap round = roundId != null ? (HashMap) rounds.get(roundId) : null;
        return round != null ? (ShareSyncWorker) round.get("worker") : null;
    }

    /**
     * The round's chain starts with the own calendars' share changes.
     */
    void startSync(int friendCalendarStart, int calendarStart, int chatStart, int friendshipStart, String separator)
    {
        // Of the start values only calendarStart is used.
        ShareSyncWorker worker = currentWorker();
        if (worker != null)
        {
            // The page runs on the worker's own executor, not on the caller's thread.
            worker.executor.execute(() -> worker.uploadCalendarChanges(calendarStart));
        }
    }

    /**
     * The next page of each kind starts at the mtime where the last page stopped.
     */
    void downloadCalendarChanges(int start)
    {
        ShareSyncWorker worker = currentWorker();
        if (worker != null)
        {
            // The start is stored before the page is queued, so userState already holds it when
            // the worker runs.
            userState.newCalendarStart = start;
            worker.executor.execute(() -> worker.uploadCalendarChanges(start));
        }
    }

    void downloadFriendCalendarChanges(int start)
    {
        ShareSyncWorker worker = currentWorker();
        if (worker != null)
        {
            userState.newFriendCalendarStart = start;
            worker.executor.execute(() -> worker.uploadFriendCalendarChanges(start));
        }
    }

    void downloadFriendshipChanges(int start, int calendarStart)
    {
        ShareSyncWorker worker = currentWorker();
        if (worker != null)
        {
            userState.newFriendshipStart = start;
            worker.executor.execute(() -> worker.uploadFriendshipChanges(start));
        }
    }

    void downloadChatChanges(int start)
    {
        ShareSyncWorker worker = currentWorker();
        if (worker != null)
        {
            userState.newChatStart = start;
            worker.executor.execute(() -> worker.uploadChatChanges(start));
        }
    }

    /**
     * The chain is through: the round ends and the next one starts from the beginning.
     */
    void onSyncComplete()
    {
        // All four starts go back to 0 so the next round pages from the beginning, and the current
        // worker is aborted with code 0.
        userState.newCalendarStart = 0;
        userState.newFriendCalendarStart = 0;
        userState.newFriendshipStart = 0;
        userState.newChatStart = 0;
        ShareSyncWorker worker = currentWorker();
        if (worker != null)
        {
            worker.abortWithCode(0);
        }
    }
}
