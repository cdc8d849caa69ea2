/*
 * Runs sync work for one user through a single-job executor. The sync, syncWithData, syncWithFlags
 * and cancel calls each wrap their arguments in a job object, and that job calls back into the
 * worker on the executor. Each outgoing request is stored in pendingResults under a key before the
 * manager is told to queue it. A final result that arrives while requests are still pending is
 * parked under "done" until processPending finds it alone. The stopped flag, set by the cancel
 * job, makes later completions drain pending state instead of queueing more.
 */
package com.brilaro.PhotoMemes.sync;

import android.content.Context;

import com.brilaro.PhotoMemes.util.MemeUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class SyncWorker implements SyncControl
{
    final Context context;
    SyncManager2 listener;
    String syncKey;
    String userId;
    /**
     * Requests waiting for replies, keyed by request key, each wrapped as {"data": request}. The
     * extra key "done" holds a final result that complete has deferred.
     */
    final HashMap<String, JSONObject> pendingResults;
    String syncCursor;
    final SingleJobRunner executor;
    boolean stopped;
    boolean finished;
    final int batchSize;
    final HashMap<String, Object> queryParams;
    final HashMap<String, String> extraParams;
    /**
     * Seeded from the clock at construction. It only feeds the generated request keys.
     */
    private final Random random;

    private void queueRequest(JSONObject data, String key)
    {
        // With no key, one is built from userId, the current time in ms, a random int and the
        // data's hash, e.g. "u1-5000-42-7". Locale.US keeps the digits ASCII whatever the device
        // locale.
        if (key == null)
        {
            key = String.format(Locale.US, "%s-%d-%d-%d", userId, System.currentTimeMillis(), random.nextInt(), data.hashCode());
        }
        JSONObject updatedResult = new JSONObject();
        MemeUtils.putObject(updatedResult, "data", data);
        // The entry counts toward pendingResults.size(). That keeps complete deferring and
        // processPending waiting until the entry is removed.
        pendingResults.put(key, updatedResult);
        // A missing "action" reads as -2. actionName returns null, so the progress notice carries
        // a null action name.
        String action = actionName(MemeUtils.optIntOrDefault(data, "action", -2));
        // Progress starts at 0.0 for the new request.
        listener.notifyUploadProgress(null, action, null, 0.0f, userId);
        listener.queueTask(data, 0, key, userId);
    }

    String actionName( int action)
    {
        return null;
    }

    void handleState(String key, boolean immediate, boolean deferred)
    {
    }

    void handleMessage(String key)
    {
    }

    private void handleError(JSONObject response)
    {
    }

    private void handleResponse(JSONObject response, JSONObject originalData)
    {
    }

    /**
     * Three cases. After cancel, the pending state is drained through processPending(null). With
     * requests outstanding, the result is parked under "done", replacing any earlier one, and
     * handled once they finish. Otherwise it is handled at once.
     */
    void complete(JSONObject result) {
        if (stopped)
            processPending(null);
        else if (pendingResults.size() > 0)
            pendingResults.put("done", result);
        else
            handleFinal(result, null);
    }
    /**
     * Ends a sync round using result's "action" (-2 when absent). userData is the extra reply that
     * processPending passes; it is null when called from complete.
     */
    void handleFinal(JSONObject result, JSONObject userData) {
        int action = MemeUtils.optIntOrDefault(result, "action", -2);
        switch (action) {
            case 96:
                // 96 counts as an error only when userData is present; with null it falls through
                // to the default path.
                if (userData != null) {
                    handleError(userData);
                    break;
                }
            // The default path covers every action not listed, including the -2 of a result
            // without an "action".
            default:
            {
                if (result != null)
                    handleResponse(result, userData);
                else {
                    // A null result leaves nothing to apply, so all request state is dropped
                    // instead.
                    clear();
                }
                // Status report, executor shutdown and file deletion happen on both branches
                // above.
                listener.notifyStatus(action, userId);
                executor.shutdown(false);
                listener.queueDeleteFile(userId);
                break;
            }

            // 98 stops the executor without reporting status or deleting the file.
            case 98:
                executor.shutdown(false);
                break;

            // 100 aborts with result's "reason" (-1 when absent). abortWithCode already reports
            // and shuts down, and control then falls into the 99/97 case, which just breaks.
            case 100:
                int reason = MemeUtils.optIntOrDefault(result, "reason", -1);
                abortWithCode(reason);
            case 99:
            case 97:
                break;
        }

    }

    /**
     * Same stopped check as complete. A live worker instead sends the result out as a new request
     * under key, or under a generated key when key is null.
     */
    void completeWithKey(JSONObject result, String key)
    {
        if (stopped)
            processPending(null);
        else
            queueRequest(result, key);
    }

    /**
     * The scheduler belongs to the manager, not to this worker.
     */
    CachedJobRunner getHandler()
    {
        return listener.getScheduler();
    }

    /**
     * userId, syncKey and syncCursor start null; the constructor sets none of them.
     */
    SyncWorker(Context context, SyncManager2 syncManager)
    {
        listener = null;
        this.context = context;
        listener = syncManager;
        pendingResults = new HashMap<String, JSONObject>();
        executor = new SingleJobRunner();
        stopped = false;
        finished = false;
        batchSize = 20;
        queryParams = new HashMap<String, Object>();
        extraParams = new HashMap<String, String>();
        random = new Random(System.currentTimeMillis());
    }

    void handleResult(String messageId, JSONObject data)
    {
    }

    void handleCode(int code)
    {
    }

    /**
     * Runs the worker's next step once the manager has the requests of the last one answered.
     */
    void nextStep()
    {
    }

    public void start()
    {
    }

    public void sync(String userId)
    {
        // Only enqueues a job and returns; handleMessage runs later on the executor.
        executor.execute(new UserSyncJob(this, userId));
    }

    public void syncWithData(String userId, JSONObject data)
    {
        executor.execute(new DataSyncJob(this, userId, data));
    }

    public void syncWithFlags(String action, boolean force, boolean background)
    {
        // The flags are boxed because job arguments travel as Object varargs. FlagsSyncJob unboxes
        // them in the same positions.
        executor.execute(new FlagsSyncJob(this, action, Boolean.valueOf(force), Boolean.valueOf(background)));
    }

    /**
     * Acts only when pendingResults holds exactly the "done" entry. Example: {"done":
     * {"action":98}} is cleared, handed to handleFinal with result as userData, and true is
     * returned. With two or more entries, none, or a lone request entry, action stays -1 and
     * nothing changes.
     */
    boolean processPending(JSONObject result)
    {
        JSONObject response = null;
        int action = -1;
        int reason = -1;
        if (pendingResults.size() > 1)
        {
            action = -1;
            reason = -1;
        }
        else if (pendingResults.size() == 1 && pendingResults.containsKey("done"))
        {
            response = pendingResults.get("done");
            action = MemeUtils.optIntOrDefault(response, "action", -2);
            reason = MemeUtils.optIntOrDefault(response, "reason", -1);
        }
        // A parked result whose action is itself -1 is also left in place.
        if (action != -1)
        {
            // Cleared before dispatch, so the handlers run against an empty map.
            pendingResults.clear();
            // 100 goes to handleCode with the reason here, instead of handleFinal's abort path.
            if (action == 100)
                handleCode(reason);
            else
                handleFinal(response, result);
        }
        // True only when the parked action was 98, the stop-only case.
        return (action == 98);
    }

    /**
     * Drops all request state but leaves the executor running, unlike reset and abortWithCode.
     */
    public void clear()
    {
        queryParams.remove("offset");
        queryParams.clear();
        pendingResults.clear();
        extraParams.clear();
    }

    /**
     * Same clearing as clear. It then reports code as the status, queues the file delete and shuts
     * the executor down. handleFinal's 100 case passes the result's reason here.
     */
    void abortWithCode(int code)
    {
        queryParams.remove("offset");
        queryParams.clear();
        pendingResults.clear();
        extraParams.clear();
        listener.notifyStatus(code, userId);
        listener.queueDeleteFile(userId);
        executor.shutdown(false);
    }

    /**
     * Runs directly on the caller's thread, unlike cancel. It passes true to shutdown, where the
     * finishing paths pass false.
     */
    public void reset()
    {
        clear();
        executor.shutdown(true);
    }

    public void cancel()
    {
        // Queued rather than applied here, so stopped is only set once the executor runs the job.
        executor.execute(new CancelJob(this));
    }

    /**
     * Handles a failed request of the worker (syncWithFlags).
     */
    static class FlagsSyncJob extends MyJob<Object> {
        final SyncWorker outer;

        FlagsSyncJob(SyncWorker outer, Object... args) {
            super(args);
            this.outer = outer;
        }

        @Override
        public void run() {
            // Reads the arguments by position as String, Boolean, Boolean, the order syncWithFlags
            // passes them.
            outer.handleState((String) args[0], ((Boolean) args[1]).booleanValue(), ((Boolean) args[2]).booleanValue());
        }
    }

    /**
     * Handles a cancelled request of the worker (sync).
     */
    static class UserSyncJob extends MyJob<Object> {
        final SyncWorker outer;

        UserSyncJob(SyncWorker outer, Object... args) {
            super(args);
            this.outer = outer;
        }

        @Override
        public void run() {
            // The single argument is the String that sync was given.
            outer.handleMessage((String) args[0]);
        }
    }

    /**
     * Hands a request's reply to the worker (syncWithData).
     */
    static class DataSyncJob extends MyJob<Object> {
        final SyncWorker outer;

        DataSyncJob(SyncWorker outer, Object... args) {
            super(args);
            this.outer = outer;
        }

        @Override
        public void run() {
            // Arguments by position: the userId String, then the JSONObject.
            outer.handleResult((String) args[0], (JSONObject) args[1]);
        }
    }

    /**
     * Stops the worker: it takes no new work and winds down (cancel).
     */
    static class CancelJob extends MyJob<Object> {
        final SyncWorker outer;

        CancelJob(SyncWorker outer, Object... args) {
            super(args);
            this.outer = outer;
        }

        @Override
        public void run() {
            // Set before handleCode(2), so any later complete or completeWithKey sees the stop and
            // drains pending state.
            outer.stopped = true;
            outer.handleCode(2);
        }
    }
}
