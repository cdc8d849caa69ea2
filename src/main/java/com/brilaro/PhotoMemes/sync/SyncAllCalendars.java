/*
 * Backs up every calendar of one account as a chain of steps run on the listener's scheduler and
 * executor. start resets state and queues the first job. Each step queries a provider table, turns
 * rows into JSON requests passed to listener.queueRequest, and then either feeds a follow-up
 * action number to handleFinal, which picks the next job, or calls listener.completeAction so
 * nextStep can advance. In step 3 one SyncOneCalendar worker is started per calendar. queryParams
 * maps calendar keys to maps holding workers, plus an "offset" entry, and extraParams maps request
 * sids to calendar keys so the SyncQueue callbacks reach the right worker.
 */
package com.brilaro.PhotoMemes.sync;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.util.MemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drives calendar backup as a chain of batched steps: each step queries the local tables, posts a
 * request to the listener, then chains the next step through handleFinal or signals
 * completeAction.
 */
public class SyncAllCalendars
            extends SyncWorker
            implements SyncOneCalendar.SyncQueue {

    /**
     * Loaded lazily by startBatch and reset to null by start, so each run reads the calendar table
     * afresh.
     */
    private ArrayList<HashMap<String,Object>> calendarList = null;

    /**
     * The per-calendar workers and the batch "offset", under the name the jobs use.
     */
    final HashMap<String, Object> syncMap = queryParams;

    /**
     * The round's steps: 0 new calendars, 1 removed calendars, 2 calendar changes, 3 the
     * calendars' own backups.
     */
    private int step = 0;

    /**
     * Sends logged calendar edits with action_type in [1, 11) and a remote id, grouped by
     * local_id; sinceId of -1 means start from the first entry.
     */
    void queueLocalChanges(long sinceId) {

        final StringBuilder q = new StringBuilder();
        final ArrayList<String> vals = new ArrayList<>();

        // A lower bound of 1 inclusive and an upper bound of 11 exclusive select types 1 to 10;
        // values go into vals in the same order as the placeholders.
        q.append("action_type")
                .append(" >= ? AND ")
                .append("action_type")
                .append(" < ? ");
        vals.add(String.valueOf(1));
        vals.add(String.valueOf(11));

        q.append("AND ").append("remote_id")
                .append(" IS NOT NULL ");

        // A batch that stopped early resumes at the local_id it broke on, so that calendar is read
        // again from its first entry.
        if (sinceId != -1) {
            q.append(" AND ")
                    .append("local_id")
                    .append(" >= ? ");
            vals.add(String.valueOf(sinceId));
        }

        final String query = q.toString();
        final String[] args = vals.toArray(new String[vals.size()]);

        // ack collects the _id of every row read into this batch. canceled only has to cover one
        // batch, because a batch never splits one local_id's rows.
        final JSONArray ack = new JSONArray();
        JSONObject obj = null;
        JSONArray rowQueue = null;
        final HashSet<Long> canceled = new HashSet<>();
        // Stays -1 when the cursor is exhausted; any other value is the local_id to resume from
        // and chains action 78.
        long lastLocalId = -1;

        // query the transaction log
        Cursor cursor = context.getContentResolver().query(
                PhotoCalendarContract.ActionLogTable.contentUri,
                null, query, args,
                "local_id ASC, mtime ASC,action_type ASC, _id ASC");

        // A null cursor or an empty result leaves obj null and lastLocalId at -1, so nothing is
        // sent and the action simply completes.
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                while (true) {
                    long actionId = cursor.getLong(cursor.getColumnIndex("_id"));
                    long localId =  cursor.getLong(cursor.getColumnIndex("local_id"));
                    String sid = cursor.getString(cursor.getColumnIndex("remote_id")); //sid
                    int nvalue = cursor.getInt(cursor.getColumnIndex("nvalue"));
                    String svalue = cursor.getString(cursor.getColumnIndex("svalue"));
                    int mtime = cursor.getInt(cursor.getColumnIndex("mtime"));
                    int timestamp = cursor.getInt(cursor.getColumnIndex("timestamp"));
                    int actionType = cursor.getInt(cursor.getColumnIndex("action_type"));
                    String tag = cursor.getString(cursor.getColumnIndex("local_str"));

                    // The request is created on the first row, so a batch with no rows posts
                    // nothing; it is tagged with action 11.
                    if (obj == null) {
                        obj = new JSONObject();
                        rowQueue = new JSONArray();
                        MemeUtils.putObject(obj, "data", rowQueue);
                        MemeUtils.putInt(obj, "action", 11);
                    }

                    // change of local id indicates finished calendar
                    if (lastLocalId == -1 || lastLocalId != localId) {
                        lastLocalId = localId;
                        // The size test runs only where local_id changes, so a batch can exceed
                        // batchSize by a whole calendar. Example with batchSize 2: calendar 5 has
                        // three rows and calendar 7 one; at calendar 7's first row rowQueue holds
                        // 3, lastLocalId has just become 7, and the loop breaks with that row
                        // unread into this batch.
                        if (rowQueue != null && rowQueue.length() > batchSize) {
                            break;
                        }
                    }

                    // Every entry read is acknowledged, including those skipped because their
                    // calendar was canceled.
                    ack.put(actionId);

                    // Type 1 cancels the calendar: later entries with the same local_id are acked
                    // but not sent, which depends on the ascending local_id, mtime, action_type
                    // sort.
                    if (actionType == 1) {
                        JSONObject row = new JSONObject();
                        rowQueue.put(row);

                        MemeUtils.putString(row, "sid", sid);
                        MemeUtils.putInt(row, "action", actionType);
                        MemeUtils.putInt(row, "mimetype", 4);
                        MemeUtils.putInt(row, "mtime", mtime);
                        MemeUtils.putInt(row, "nvalue", nvalue);
                        MemeUtils.putInt(row, "ack", timestamp);
                        MemeUtils.putString(row, "local", tag);

                        // don't queue any more instructions for this entry
                        canceled.add(localId);

                    } else if (!canceled.contains(localId)) {
                        JSONObject row = new JSONObject();
                        rowQueue.put(row);

                        MemeUtils.putString(row, "sid", sid);
                        MemeUtils.putInt(row, "action", actionType);
                        MemeUtils.putInt(row, "mimetype", 4);
                        MemeUtils.putInt(row, "mtime", mtime);
                        MemeUtils.putInt(row, "nvalue", nvalue);
                        MemeUtils.putInt(row, "ack", timestamp);
                        MemeUtils.putString(row, "local", tag);

                        // Types 2 to 5 carry no svalue; type 7 sends svalue only when non-empty,
                        // and type 6 always sends one, using "default" when it is empty.
                        if (actionType != 2
                                && actionType != 3
                                && actionType != 4
                                && actionType != 5) {
                            // Types 8, 9 and 10 also carry no svalue, since only types 6 and 7 add
                            // one.
                            if (actionType == 7) {
                                if (svalue != null && svalue.length() > 0) {
                                    MemeUtils.putString(row, "svalue", svalue);
                                }
                            } else if (actionType == 6) {
                                if (svalue == null || svalue.length() == 0) {
                                    svalue = "default";
                                }
                                MemeUtils.putString(row, "svalue", svalue);
                            }
                        }
                    }

                    // Reaching the end clears lastLocalId so no further batch is chained.
                    if (!cursor.moveToNext()) {
                        lastLocalId = -1;
                        break;
                    }
                }

            }

            cursor.close();
        }

        // make sure this batch contains data
        if (obj != null) {

            // mark the processed log entries as done
            if (ack.length() > 0) {
                // done_item lists every log _id read, while remove_item below lists only the
                // canceled local_ids.
                MemeUtils.putObject(obj, "done_item", ack);
            }

            // if we have canceled instructions, tell the server
            if (canceled.size() > 0) {

                JSONArray array = new JSONArray();
                for (Long id: canceled) {
                    array.put(id);
                }
                MemeUtils.putObject(obj, "remove_item", array);
            }

            // send the instructions to the server
            final JSONObject finalObj = obj;
            // queueRequest runs on executor, not on the scheduler thread running this method.
            executor.execute(() -> listener.queueRequest(finalObj));
        }

        // when this instruction is done, tell ourselves to sync another
        // batch of transactions
        if (lastLocalId != -1) {
            JSONObject nxt = new JSONObject();
            // handleFinal hands action 78 and the resume id to the SyncAllCalendars$7 job;
            // completeAction is not posted on this path.
            MemeUtils.putInt(nxt, "action", 78);
            MemeUtils.putLong(nxt, "update_calendar_start", lastLocalId);
            handleFinal(nxt, null);

        }
        // notify the main thread that we are ready to continue
        else {
            executor.execute(() -> listener.completeAction());
        }
    }

    /**
     * Sends entries of action_type 1 with mtime at or after sinceId, merging rows that share a sid
     * into one entry where later rows overwrite the fields.
     */
    void sendPendingChanges(JSONObject finalAck,
                                    int sinceId) {

        final ArrayList<String> vals = new ArrayList<>();
        // In placeholder order: action_type 1, then the lower bound for mtime.
        vals.add(String.valueOf(1));
        vals.add(String.valueOf(sinceId));

        // query calendars waiting for local calendar ids
        Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.ActionLogTable.contentUri,
                null,
                "action_type = ? AND mtime >= ? AND remote_id IS NOT NULL",
                vals.toArray(new String[vals.size()]),
                "mtime ASC");

        // Holds the previous row's mtime; 0 means no row has been read yet.
        long time = 0;
        // Above 0 it is the mtime the next batch resumes from; 0 means everything was read.
        int maxT = 0;
        // ack holds log _ids and ack2 local_ids; ack2 repeats a local_id when several of its rows
        // are read.
        final JSONArray ack = new JSONArray();
        final JSONArray ack2 = new JSONArray();
        JSONObject obj = null;
        JSONArray rowQueue = null;
        // Rows that share a sid reuse one object, so rowQueue's length counts distinct sids, not
        // log rows; a sid whose rows fall in two batches gets one entry in each.
        final HashMap<String,JSONObject> entries = new HashMap<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while(true) {
                    long actionId = cursor.getLong(cursor.getColumnIndex("_id"));
                    long localId =  cursor.getLong(cursor.getColumnIndex("local_id"));
                    String sid = cursor.getString(cursor.getColumnIndex("remote_id"));
                    int nvalue = cursor.getInt(cursor.getColumnIndex("nvalue"));
                    String svalue = cursor.getString(cursor.getColumnIndex("svalue"));
                    int mtime = cursor.getInt(cursor.getColumnIndex("mtime"));
                    int timestamp = cursor.getInt(cursor.getColumnIndex("timestamp"));
                    String tag = cursor.getString(cursor.getColumnIndex("local_str"));
                    int actionType = 1;
                    JSONObject row = null;

                    if (obj == null) {
                        obj = new JSONObject();
                        rowQueue = new JSONArray();
                        MemeUtils.putObject(obj, "data", rowQueue);
                    } else {
                        // Lookup is skipped for the very first row because the map is still empty.
                        row = entries.get(sid);
                    }

                    // a new mtime may start a new batch
                    if (time == 0 || time != mtime) {
                        // The size test runs only where mtime changes, so rows with equal mtime
                        // stay together. Example with batchSize 1: rows at mtime 10 (sid A), 10
                        // (sid B), then 20; at 20 rowQueue holds 2, 2 > 1, so maxT becomes 20 and
                        // the next batch resumes from mtime 20.
                        if (rowQueue !=null && rowQueue.length() > batchSize) {
                            // The breaking row is not acked; the next batch starts at its mtime
                            // and reads it again.
                            maxT = mtime;
                            break;
                        }
                    }

                    // rows with the same sid share one entry
                    if (row == null) {
                        row = new JSONObject();
                         rowQueue.put(row);
                        entries.put(sid, row);
                        MemeUtils.putString(row,"sid",sid);
                        MemeUtils.putInt(row, "action", actionType);
                        MemeUtils.putInt(row, "mimetype", 4);
                    }

                    // Later rows overwrite these fields, so a merged entry keeps the values of its
                    // sid's last row in mtime order.
                    MemeUtils.putInt(row, "mtime", mtime);
                    MemeUtils.putInt(row, "nvalue", nvalue);
                    MemeUtils.putInt(row, "ack", timestamp);
                    MemeUtils.putString(row, "svalue", svalue);
                    MemeUtils.putString(row, "local", tag);

                    ack.put(actionId);
                    ack2.put(localId);

                    time = mtime;

                    if (!cursor.moveToNext()) {
                        maxT = 0;
                        break;
                    }
                }
            } else {
                maxT = 0;
            }
            cursor.close();
        } else {
            maxT = 0;
        }

        // if there are no more pending calendars, tell the server
        if (maxT == 0) {
            // The "0" cursor is set only once every pending row has been read, and a cursor
            // already present in finalAck is kept.
            if (finalAck == null) {
                finalAck = new JSONObject();
                MemeUtils.putString(finalAck, "cursor", "0");
            } else if (!finalAck.has("cursor")) {
                MemeUtils.putString(finalAck, "cursor", "0");
            }
        }

        // construct the json payload for the sending new calendars
        if (obj == null) {

            // With no rows at all, action 99 carries finalAck, now holding the cursor, on to the
            // SyncAllCalendars$4 job.
            JSONObject nxt = new JSONObject();
            MemeUtils.putInt(nxt, "action", 99);
            handleFinal(nxt, finalAck);

        } else {
            MemeUtils.putInt(obj, "action", 1);

            // mark the processed log entries as done
            if (ack.length() > 0) {
                MemeUtils.putObject(obj, "done_item", ack);
            }

            // list the local ids of the processed entries
            if (ack2.length() > 0) {
                MemeUtils.putObject(obj, "remove_item", ack2);
            }

            // attach the final acknowledgement
            if (finalAck != null) {
                MemeUtils.putObject(obj, "ack", finalAck);
            }

            // send the calendar data to the server
            final JSONObject finalObj = obj;
            executor.execute(() -> listener.queueRequest(finalObj));

            // send another batch of calendars
            if (maxT > 0) {
                // The follow-up carries a null ack, so a finalAck given to this call goes only
                // with this batch's request.
                JSONObject nxt = new JSONObject();
                MemeUtils.putInt(nxt, "action", 75);
                MemeUtils.putInt(nxt, "delete_calendar_start", maxT);
                handleFinal(nxt, null);

            } else {

                // tell the main thread that we are ready for the next item
                executor.execute(() -> listener.completeAction());
            }

        }
    }

    /**
     * With an ack object, sends it as action 14; with null, re-queues the transport's pending
     * requests and completes the current action.
     */
    void handleError(final JSONObject object) {
        JSONArray retryObjects = null;

        if (object != null) {
            final JSONObject obj = new JSONObject();

            // The ack is wrapped as action 14 and the action completes right after, with nothing
            // retried.
            MemeUtils.putInt(obj, "action", 14);
            MemeUtils.putObject(obj, "ack", object);

            // send the acknowledgement
            executor.execute(() -> listener.queueRequest(obj));
            executor.execute(() -> listener.completeAction());
        } else {
            // Read on the calling thread; the pending requests are queued again synchronously
            // before completeAction is posted.
            retryObjects = listener.getTransport().pendingArray();

            if (retryObjects != null && retryObjects.length() > 0) {

                // queue any pending objects again
                listener.queueItems(retryObjects, 11, -1L, null, false, -1);
            }

            // finish the current action
            executor.execute(() -> listener.completeAction());
        }
    }


    /**
     * Posts one request with every calendar whose type is in [0, 65] and whose sid is null; rows
     * the listener turns into null are left out, and if none remain the action completes.
     */
    final void sendUnsyncedCalendars(int sourceId) {

        // Locale.US keeps the numbers in ASCII digits whatever the device locale, so the selection
        // stays valid SQL.
        String query = String.format(Locale.US, "%s <= %d AND %s >= %d AND %s is NULL ",
                "type", 65,
                "type", 0,
                "sid"
              );

        String sort = "type ASC, name ASC";

        Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.CalendarsTable.contentUri,
                null, query, null, sort);

        // With a null cursor neither a request nor completeAction is posted.
        if (cursor != null) {

            JSONObject obj = null;
            JSONArray rowQueue = null;

            if (cursor.moveToFirst()) {
                while (true) {

                    // Each row is built from the cursor's current position with this run's syncKey
                    // and syncCursor, and all rows go in a single request with no batch limit.
                    JSONObject newCal = this.listener.cursorToCalendarJson(cursor, this.syncKey, this.syncCursor);
                    if (newCal != null) {
                        if (obj == null) {
                            obj = new JSONObject();
                            rowQueue = new JSONArray();
                            MemeUtils.putObject(obj, "data", rowQueue);
                            MemeUtils.putInt(obj, "action", 0);
                        }
                        rowQueue.put(newCal);
                    }

                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }

            cursor.close();

            // Either way the step ends; the next one runs once the new calendars are answered.
            if (obj != null) {
                final JSONObject finalObj = obj;
                executor.execute(() -> listener.queueRequest(finalObj));
                executor.execute(() -> listener.completeAction());
            } else {
                executor.execute(() -> listener.completeAction());
            }

        }

    }

    public SyncAllCalendars(Context context, SyncManager2 manager) {
        super(context, manager);
    }

    void submit(JSONObject data, String key) {
        completeWithKey(data, key);
    }

    void process(JSONObject result) {
        complete(result);
    }

    void finish(JSONObject result) {
        // Passes no ack, so the handleFinal branches that take one receive null.
        handleFinal(result, null);
    }

    @Override
    void nextStep() {
        // step is reset to 0 by start; values past 3 start nothing, so later calls after the
        // calendar backups begin do nothing here.
        step++;
        if (step == 1) {
            // Steps 1 and 2 run on the scheduler; step 3 runs on executor.
            getHandler().execute(new SyncAllCalendars$2(this));
        } else if (step == 2) {
            getHandler().execute(new SyncAllCalendars$6(this));
        } else if (step == 3) {
            // A batchSize of 0 here also makes an empty calendar list abort the run.
            executor.execute(() -> startBatch(0, 0));
        }
    }

    @Override
    public void calendarFinished(String calendarKey) {
        executor.execute(new SyncAllCalendars$1(this, calendarKey));
    }

    @Override
    public String actionName(int actionType) {

        String action = null;

        // Types 1 to 11 are updates and 0 is a new calendar; every other type has no name and
        // returns null.
        if (actionType >= 1 && actionType <= 11) {
            action = context.getString(R.string.backup_update_calendar);
        } else if (actionType == 0) {
            action = context.getString(R.string.backup_new_calendar);
        }

        return action;
    }

    @Override
    public String enqueueRequest(JSONObject object, String entityId, String sid) {

            // This sid-to-entity entry is what lets handleMessage, handleResult and handleState
            // find the worker later; a repeated sid overwrites the earlier entity.
            extraParams.put(sid, entityId);

            // -2 for a missing action matches no code below, so the label is null.
            int act = MemeUtils.optIntOrDefault(object, "action", -2);

            // Several codes share a label: 35 and 33 both give new photo, 50 and 48 new audio, 63
            // and 61 new video; any unlisted code gives null.
            String action = act == 35 ? context.getString(R.string.backup_new_photo) :
                                act == 21 ? context.getString(R.string.backup_new_note) :
                                act == 50 ? context.getString(R.string.backup_new_audio) :
                                        act == 63 ? context.getString(R.string.backup_new_video) :
                                                act == 32 ? context.getString(R.string.backup_update_note) :
                                        act == 47 ? context.getString(R.string.backup_update_photo) :
                                                act == 60 ? context.getString(R.string.backup_update_audio) :
                                                act == 73 ? context.getString(R.string.backup_update_video) :
                                act == 44 ? context.getString(R.string.backup_edit_photo) :
                                        act == 33 ? context.getString(R.string.backup_new_photo) :
                                                act == 48 ? context.getString(R.string.backup_new_audio) :
                                                        act == 61 ? context.getString(R.string.backup_new_video) :
                                                act == 15 ? context.getString(R.string.complete_backup) :
                                                        act == 12 ? context.getString(R.string.sync_with_account) : null;

            // Progress for the entity starts at 0.0 before the task is queued.
            this.listener.notifyUploadProgress(
                    entityId, action, null, 0.0F, userId);

            this.listener.queueTask(
                    object, 0, sid, this.userId);
            return sid;

    }


    @Override
    public void start() {
        // Clearing these makes startBatch reload the calendars and choose its abort code from this
        // run's state.
        finished = false;
        calendarList = null;

        step = 0;

        // Runs on the handler thread so the provider queries stay off the caller's thread. New
        // calendars go first, so the calendars' own backups can use their server ids.
        CachedJobRunner ch = getHandler();
        ch.execute(new SyncAllCalendars$13(this));
    }


    /*
     *  SyncOneCalendar.SyncQueue implementation
     */
    @Override
    public void recordCount(int remaining, int total, String key) {

        // remaining and total pass through unchanged, tagged with this run's userId.
        this.listener.notifyProgress(key, remaining, total, this.userId);
    }


    /**
     * Messages whose sid, calendar or worker is unknown are dropped without effect.
     */
    @Override
    public void handleMessage(String sid) {

        // find the object that generated this message
        String calendarId = extraParams.get(sid);
        // The lookup has two levels: extraParams maps the sid to a calendar key, set by
        // enqueueRequest, and queryParams maps that key to the map whose "worker" entry startBatch
        // stored.
        if (calendarId == null) {
            return;
        }

        HashMap<String,Object> entry = (HashMap<String,Object>)this.queryParams.get(calendarId);
        if (entry == null) {
            return;
        }

        SyncOneCalendar worker = (SyncOneCalendar)entry.get("worker");
        if (worker == null) {
            return;
        }

        // handle the message in the context of the worker
        worker.scheduleCalendarSync(sid);
    }

    @Override
    public void notifyReason(final String sid, int status) {
        // The status goes only to progress; the sid is then completed with false whatever the
        // status is.
        this.listener.notifyRoundProgress(sid, this.userId, status);

        this.executor.execute(() -> listener.complete(sid, false));
    }

    @Override
    public void handleResult(String sid, JSONObject data) {

        // find the object that generated this message
        String calendarId = extraParams.get(sid);
        // Same two-level lookup as handleMessage; a hit hands data to the worker's
        // scheduleRequest.
        if (calendarId == null) {
            return;
        }

        HashMap<String,Object> entry = (HashMap<String,Object>)this.queryParams.get(calendarId);
        if (entry == null) {
            return;
        }

        SyncOneCalendar worker = (SyncOneCalendar)entry.get("worker");
        if (worker == null) {
            return;
        }

        // handle the message in the context of the worker
        worker.scheduleRequest(sid, data);
    }

    @Override
    public void handleState(String sid, boolean insert, boolean complete) {

        // find the object that generated this message
        String calendarId = extraParams.get(sid);
        // Same two-level lookup; a hit hands both flags to the worker's scheduleLocalSync.
        if (calendarId == null) {
            return;
        }

        HashMap<String,Object> entry = (HashMap<String,Object>)this.queryParams.get(calendarId);
        if (entry == null) {
            return;
        }

        SyncOneCalendar worker = (SyncOneCalendar)entry.get("worker");
        if (worker == null) {
            return;
        }

        // handle the message in the context of the worker
        worker.scheduleLocalSync(sid, insert, complete);
    }

    /*
     *  end SyncOneCalendar.SyncQueue implementation
     *
     */

    @Override
    protected void handleFinal(final JSONObject object, final JSONObject ack) {

        // Only the actions this class chains are handled here; any other, including -2 for a
        // missing action, goes to SyncWorker's handleFinal.
        int action = MemeUtils.optIntOrDefault(object, "action", -2);

        if (action == 75) {

            // next batch of pending calendars
            getHandler().execute(new SyncAllCalendars$3(this, object, ack));

        } else if (action == 99) {

            getHandler().execute(new SyncAllCalendars$4(this, ack));

        } else if (action == 76) {

            // Action 76 uses its own object as the finalAck and reads pending changes from mtime
            // 0.
            getHandler().execute(() -> sendPendingChanges(object, 0));

        } else if (action == 77) {

            // Queues the same job that start queues, but without start's resets of step, finished
            // and calendarList.
            getHandler().execute(new SyncAllCalendars$13(this));

        } else if (action == 78) {

            // next batch of local changes
            getHandler().execute(new SyncAllCalendars$7(this, object));

        } else if (action == 79) {

            executor.execute(() -> listener.completeAction());

        } else if (action == 14) {

            getHandler().execute(new SyncAllCalendars$9(this, ack));

        } else {
            super.handleFinal(object, ack);
        }
    }

    @Override
    public CachedJobRunner getHandler() {
        // Every job and worker posts to the one CachedJobRunner the listener provides.
        return listener.getScheduler();
    }

    /**
     * The "offset" entry is removed during the loop so only worker maps are read, then put back if
     * workers are still finishing.
     */
    @Override
    protected void handleCode(int code){

        // finish the running workers first, abort only if none is left
        Integer finalId = (Integer)this.queryParams.get("offset");
        boolean more = false;
        this.queryParams.remove("offset");

        for(String key : this.queryParams.keySet()) {
            HashMap<String,Object> map = (HashMap<String,Object>)this.queryParams.get(key);

            if (map != null) {
                SyncOneCalendar entry = (SyncOneCalendar)map.get("worker");
                if (entry != null) {
                    // Every worker found is asked to finish, not only the first.
                    entry.scheduleFinish();
                    more = true;
                }
            }
        }

        if (!more) {
            // Aborts only when no worker exists; otherwise each worker is asked to finish first.
            abortWithCode(code);
        } else {
            // finalId is null when no batch has stored an offset, and it is put back as it was.
            this.queryParams.put("offset", finalId);
        }
    }

    @Override
    public void clear() {
        for(String key : queryParams.keySet()){
            // Skips the "offset" entry, which holds an Integer, not a worker map.
            if (key != null && !key.equalsIgnoreCase("offset")) {
                HashMap<String, Object> map = (HashMap<String, Object>) queryParams.get(key);
                if (map != null) {
                    SyncOneCalendar worker = (SyncOneCalendar) map.get("worker");
                    if (worker != null) {
                        worker.setEnabled(true);
                    }
                }
            }
        }

        // Workers are re-enabled before SyncWorker's clear runs.
        super.clear();
    }

    /**
     * Starts one SyncOneCalendar per calendar in [offset, end) and records end under "offset".
     */
    void startBatch(int offset, int batchSize) {

        // Loaded once per run; later batches in the same run reuse the list.
        if (this.calendarList == null) {
            this.calendarList = loadCalendars();
        }

        ArrayList<HashMap<String,Object>> users = null;

        // pick the calendars of this batch
        if (offset >= 0 && !this.stopped && this.calendarList != null && this.calendarList.size() > 0) {
            // End is offset + 2 - batchSize; for offset 0 and batchSize 0 it is 2, so two
            // calendars are started.
            int end = 2 - batchSize + offset;

            // Clamps end to the list size; for example, size 2 and end 2 gives end 2.
            if (end > calendarList.size() - 1) {
                // Example: with one calendar, end 2 is above 0 and becomes 1, so only index 0
                // starts; with three calendars, end 2 is not above 2 and stays 2, starting indexes
                // 0 and 1.
                end = calendarList.size();
            }

            if (offset < end) {

                for (int i = offset; i < end; ++i) {

                    HashMap<String,Object> info =  calendarList.get(i);
                    if (users == null) {
                        users = new ArrayList<>();
                    }
                    users.add(info);
                }
            }

            // Stored even when no calendar was picked, so handleCode always finds the latest end
            // under "offset".
            queryParams.put("offset", end);
        }

        if (users != null && users.size() > 0) {

            for (HashMap<String,Object> user : users) {

                // The local row id, boxed as a Long by loadCalendars, becomes the worker key, the
                // same key the SyncQueue callbacks look up.
                long userOwner = (Long)user.get("calendarId");
                String userId = (String)user.get("sid");
                String key = String.valueOf(userOwner);
                String name = (String)user.get("name");

                SyncOneCalendar child = new SyncOneCalendar(this.context, this.syncKey,
                                        this.userId, this.syncCursor, this.listener);
                child.setCalendar(userId, key, userOwner,name);
                child.setCallback(this);
                // The worker is stored in its map, and the map in queryParams, before
                // child.start(), so callbacks routed by this key already find it.
                user.put("worker", child);
                queryParams.put(key, user);
                this.listener.queueAction(key, 3);
                child.start();
            }

        } else {
            // With no calendars to start on the first call, the run aborts with code 0 if finished
            // and 1 otherwise.
            if (batchSize == 0) {
                // offset is removed before aborting so no stale batch position remains.
                queryParams.remove("offset");
                abortWithCode(finished ? 0 : 1);
            }
        }
    }

    /**
     * loads the calendars that have a sid or a linked post
     */
    private ArrayList<HashMap<String,Object> > loadCalendars() {

        // Stays null when no calendar qualifies; startBatch treats null like an empty list.
        ArrayList<HashMap<String,Object>> calendarList = null;

        // This range, [0, 65536), is wider than the [0, 65] that sendUnsyncedCalendars sends as
        // new calendars.
        String query = String.format(Locale.US, "%s >= %d AND %s < %d", "type", 0,
                "type", 65536);
        String[] cols = {
                "_id",
                "name",
                "post_id",
                "sid",
                "owner"
        };

        String[] cols2 = {
                "sid",
                "owner"
        };

        Cursor cursor = context.getContentResolver().query(PhotoCalendarContract.CalendarsTable.contentUri,
                cols, query, null, "type ASC");

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                while(true) {
                    // Columns are read by position, in the order of cols.
                    long id = cursor.getLong(0);
                    String name = cursor.getString(1);
                    long postid = cursor.getLong(2);
                    String sid = cursor.getString(3);
                    String owner = cursor.getString(4);

                    // A calendar is kept if it has a sid or a post_id other than -1.
                    if (postid != -1 || sid != null) {

                        if (calendarList == null) {
                            calendarList = new ArrayList<>();
                        }

                        // Without its own sid, the calendar takes the sid and owner of its linked
                        // post; if that post row is missing, the calendar is left out.
                        if (sid == null) {
                            // look up the sid and owner of the linked post
                            Uri postUri = ContentUris.withAppendedId(
                                    PhotoCalendarContract.PostsTable.contentUri,
                                    postid);

                            Cursor postCursor = context.getContentResolver().query(postUri,
                                    cols2, null, null, null);

                            if (postCursor != null) {
                                if (postCursor.moveToFirst()) {
                                    // Position 0 is the post's sid and position 1 its owner,
                                    // following cols2.
                                    String postId = postCursor.getString(0);
                                    String calendarId = postCursor.getString(1);
                                    HashMap<String, Object> map = new HashMap<>();
                                    map.put("owner", calendarId);

                                    map.put("sid", postId);
                                    map.put("name", name);
                                    map.put("calendarId", id);
                                    calendarList.add(map);
                                }

                                postCursor.close();
                            }
                        } else {
                            HashMap<String,Object> map = new HashMap<>();
                            map.put("owner", owner);
                            map.put("sid", sid);
                            map.put("name", name);
                            map.put("calendarId", id);
                            calendarList.add(map);
                        }
                    }

                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }

            cursor.close();
        }

        return calendarList;
    }

}
