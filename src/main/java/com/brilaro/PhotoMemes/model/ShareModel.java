package com.brilaro.PhotoMemes.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.brilaro.PhotoMemes.engine.DataHolder;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.sync.MyJob;
import com.brilaro.PhotoMemes.sync.ShareSyncManager;
import com.brilaro.PhotoMemes.sync.SingleJobRunner;
import com.brilaro.PhotoMemes.sync.SyncManager;
import com.brilaro.PhotoMemes.util.AnalyticsManager;
import com.brilaro.PhotoMemes.util.MemeUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ShareModel is the central data model for the social sharing feature.
 * It manages friend lists (FriendModel), incoming/blocked calendar lists,
 * calendars shared with a single friend (CommonCalendarTemplateModel), and follower lists
 * (CalendarFollowerModel). It hands changes to ShareSyncManager and
 * notifies registered ShareListeners of data changes.
 */
public class ShareModel implements CursorModel.CursorModelListener {

    private final ConcurrentHashMap<String, ApusUser> userMap; //sid -> ApusUser for all loaded friends
    final HashSet<ShareListener> listeners;
    private final FriendModel friendModel;
    private final BlockedCalendarTemplateModel blockedModel;
    final FriendCalendarModel calendarModel;
    private final IncomingCalendarTemplateModel incomingModel;
    private final HashMap<String, Object> models;
    private final SingleJobRunner worker;

    private Context context;
    private CalendarModel session;
    private CalendarFollowerModel currentCalendar; //follower model for whichever calendar is currently being viewed
    private ArrayList<String> friendSids; //sids of the users in friendGroups index 1
    private ArrayList<ArrayList<ApusUser>> friendGroups; //index 0: users with status 0, index 1: users with status 1
    private final Handler mainHandler; //handler attached to the main looper
    private ShareSyncManager syncManager;
    private SyncManager syncListener;

    /**
     * Constructs the ShareModel, initializing all child models and the sync manager.
     */
    public ShareModel(Context context, CalendarModel session) {
        this.currentCalendar = null;
        this.friendSids = null;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.syncManager = null;
        this.syncListener = null;
        this.models = new HashMap();
        this.worker = new SingleJobRunner();
        this.context = null;
        this.userMap = new ConcurrentHashMap();
        this.listeners = new HashSet();
        this.context = context;
        this.session = session;
        this.friendGroups = new ArrayList();
        this.friendModel = new FriendModel(this.context);
        this.friendModel.addListener((BaseModel.Listener) this);
        this.blockedModel = new BlockedCalendarTemplateModel(this, this.context, this);
        this.calendarModel = new FriendCalendarModel(this.context);
        this.incomingModel = new IncomingCalendarTemplateModel(this, this.context, this);
        this.calendarModel.addListener(this);
        this.syncManager = new ShareSyncManager(this.context, this.session, this);
    }

    /**
     * Persists a list of updated ApusUser objects to the database via FriendModel.
     * @param changes ApusUser objects with modified friendship state to write
     */
    private void saveFriendList(ArrayList<ApusUser> changes) {
        this.friendModel.pushFriendUpdates(changes);
        this.friendModel.reset(true);
    }

    /**
     * Deletes the friends whose sids appear in {@code sids} and drops their calendars.
     * @param sids set of server ids of friends to remove
     */
    private void removeFriends(HashSet<String> sids) {
        this.friendModel.deleteFriends(sids);
        this.friendModel.reset(true);
        removeCalendars(sids);
    }

    /**
     * Passes a calendar share payload down to FriendCalendarModel.
     * @param data      outer JSON object containing items[], timestamps, cursor info
     * @param origin    optional request id string
     * @param shareInfo JSON object with per-calendar sharing privilege state
     */
    private void sendCalendarData(JSONObject data, String origin, JSONObject shareInfo) {
        getCalendarModel().loadCalendars(data, origin, shareInfo);
    }

    /**
     * Returns the CalendarFollowerModel for a given calendar id, creating it if create=true.
     * @param sid    the calendar id to look up or create
     * @param create true to create the model if it does not yet exist
     * @return the CalendarFollowerModel, or null if create=false and no cached model found
     */
    private CalendarFollowerModel getOrCreateCalendar(String sid, boolean create) {
        CalendarFollowerModel model = null;
        // The current calendar is checked first, because it may not be stored in models.
        if (this.currentCalendar != null && this.currentCalendar.media.equals(sid)) { //check if currently active calendar matches the requested sid
            model = this.currentCalendar;
        } else if (this.models.containsKey(sid)) { //check if a model for this sid has already been created
            model = (CalendarFollowerModel) this.models.get(sid);
        } else if (create) {
            model = new CalendarFollowerModel(this.context, sid);
        }
        // A listener is added on every lookup. Whether repeat adds are ignored depends on
        // BaseModel.
        if (model != null) {
            model.addListener(this);
        }
        return model;
    }

    /**
     * Removes all calendars owned by the given set of friend sids from local state.
     * @param sids sids of friends whose calendars should be removed
     */
    private void removeCalendars(HashSet<String> sids) {
        this.calendarModel.removeCalendarsFor(sids);
    }

    /**
     * Applies friend change records, persists updated users, and removes any deleted relationships.
     * @param changes JSONArray of friend-change records
     */
    private void handleFriendChanges(JSONArray changes) {
        // The in-memory lists are updated before the sync submit and the table writes, so the UI
        // groups reflect the change at once.
        ArrayList<ApusUser> userChanges = this.friendModel.applyFriendChanges(changes); //apply changes to in-memory model first
        syncManager.submitFriendChanges(changes, true);

        HashSet<String> removed = new HashSet<String>();
        for (int i = 0, count = changes.length(); i < count; i++) { //iterate over all change records to detect deletions
            JSONObject change = changes.optJSONObject(i);
            // A negative nvalue, as sent by decline (-2) or by updateFriendStatus (-1), also
            // deletes the friend rows and their calendars.
            if (change.optInt("nvalue", 0) < 0) { //a negative nvalue indicates the relationship is being removed
                String sid = MemeUtils.optStringOrNull(change, "svalue");
                if (sid != null) {
                    removed.add(sid);
                }
            }
        }

        if (userChanges.size() > 0) { //only persist if there are actual user field changes to write
            saveFriendList(userChanges);
        }
        // removeFriends also calls removeCalendars, so the calendar scan runs twice for the same
        // sids.
        if (removed.size() > 0) { //only clean up local data if there are actual deletions
            removeCalendars(removed);
            removeFriends(removed);
        }
    }

    /**
     * Returns the CommonCalendarTemplateModel for the given owner sid, creating it if needed.
     * @param owner sid of the calendar owner
     */
    private CommonCalendarTemplateModel getCommonCalendarModel(String owner) {
        CommonCalendarTemplateModel model;
        // models is shared with the follower lookups and keyed by an owner sid or a calendar id.
        // An owner key that holds a follower model fails the cast here.
        if (this.models.containsKey(owner)) { //reuse existing model if one was already created for this owner
            model = (CommonCalendarTemplateModel) this.models.get(owner);
        } else {
            model = new CommonCalendarTemplateModel(this, this.context, owner, this);
            this.models.put(owner, model);
        }
        return model;
    }

    /** Returns the FriendModel instance. */
    final FriendModel getFriendModel() {
        return this.friendModel;
    }

    /** Returns the FriendCalendarModel instance. */
    private FriendCalendarModel getCalendarModel() {
        return this.calendarModel;
    }

    /**
     * Returns the current ordered calendar list from the calendar model.
     */
    private ArrayList<JSONObject> getCalendarList() {
        return this.calendarModel != null ? this.calendarModel.getCalendarOrder() : null;
    }

    /**
     * Enqueues a job on the worker that rebuilds the blocked calendar list.
     */
    private void loadFriendsAsync() {
        this.worker.execute(new ShareModel$2(this));
    }

    /**
     * Enqueues a job on the worker that rebuilds the incoming calendar list.
     */
    private void loadCalendarsAsync() {
        this.worker.execute(new ShareModel$3(this));
    }

    /**
     * Returns the calendar template model for the given type.
     * @param type  0 = incoming, 1 = blocked, 2 = calendars shared with {@code owner}
     * @param owner sid of the owner, used for type 2 only
     * @return the matching model, or null if the type is unrecognized
     */
    public SharedCalendarTemplateModel getModel(int type, String owner) {
        if (type == 0) {
            return getIncomingModel();
        } else if (type == 1) {
            return getBlockedModel();
        } else if (type == 2) {
            return getCommonCalendarModel(owner);
        }
        return null;
    }

    /**
     * Resolves the owner sid for a given calendar id.
     * @param cid    calendar id to resolve
     * @param email  key to look the user up by when no sid is given
     * @param sid    optional sid to look up in user map
     * @return the owner sid string, or null if the calendar is not cached and a request is issued
     */
    public String resolveOwner(String cid, String email, String sid) {
        JSONObject calendar = getCachedCalendar(cid);
        String owner = null;
        if (calendar == null) { //calendar not yet in local cache -- need to fetch it from the server
            UserStore account = this.session.getAccountState();
            ApusUser user = sid != null ? this.friendModel.getUserBySid(sid) : this.friendModel.getUserByKey(email); //prefer sid lookup over email if available
            // The last argument is 1 when the user is unknown or has no sid, and 0 otherwise. The
            // call returns null while that request is under way.
            this.session.buildRequest(account.getSid(), cid, user == null || user.serverId == null ? 1 : 0);
        } else {
            owner = MemeUtils.optStringOrNull(calendar, "owner"); //extract owner field from the cached calendar JSON
        }
        return owner;
    }

    /**
     * Collects the calendar ids shared by the user or by known friends.
     * @param data   map of owner sid -> set of calendar ids shared by that owner
     * @param filter existing set to add ids into, or null to create a new one
     * @return the populated filter set
     */
    public HashSet<Long> filterSids(HashMap<String, HashSet<Long>> data, HashSet<Long> filter) {
        // An empty map returns the filter unchanged, which can be null.
        if (data.size() > 0) {
            UserStore account = this.session.getAccountState();
            if (filter == null) {
                filter = new HashSet<Long>();
            }
            String owner = account.getSid();
            for (String key : data.keySet()) {
                // friendSids holds only accepted friends, so calendars from pending users are left
                // out. If friendSids is still null, only the user's own calendars pass.
                if (owner.equals(key) || (this.friendSids != null && this.friendSids.indexOf(key) >= 0)) { //include only if it is the user's own sid or a known friend sid
                    filter.addAll(data.get(key)); //add all calendar ids shared under this owner key
                }
            }
        }
        return filter;
    }

    /**
     * Releases all resources: unregisters listeners, stops the sync manager, and shuts down the worker.
     */
    public void release() {
        this.friendModel.removeListener(this);
        this.calendarModel.removeListener(this);
        this.syncManager.stop();
        // The listeners are not cleared here, so a caller still registered can receive callbacks
        // that were already posted.
        this.worker.shutdown(true);
    }

    /** Registers a ShareListener to receive social data change callbacks. */
    public void addListener(ShareListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Handles onFinished callbacks from the child models and forwards them to the ShareListeners.
     * @param model  the model that finished loading
     * @param holder result holder containing the completed data
     */
    @Override
    public void onFinished(BaseModel model, DataHolder holder) {
        if (model == this.friendModel) {
            boolean hasChanged = false;
            ArrayList<ArrayList<ApusUser>> friends = this.friendModel.getGroups();
            ArrayList<ApusUser> plain = friends.size() == 2 ? friends.get(1) : null;
            // Only the accepted group at index 1 is compared. Changes that affect only pending
            // users never raise the friend-list notification.
            ArrayList<ApusUser> existing = this.friendGroups.size() == 2 ? this.friendGroups.get(1) : null;
            if (existing == null) {
                hasChanged = plain != null && plain.size() > 0;
            } else if (existing.size() != plain.size()) {
                hasChanged = true;
            } else if (plain.size() > 0) {
                Iterator<ApusUser> findIt = plain.iterator();
                while (true) {
                    if (!findIt.hasNext()) {
                        break;
                    }
                    ApusUser user = findIt.next();
                    // Each matched sid is removed from friendSids. Anything left over afterwards
                    // is a friend who was dropped. The list is rebuilt right after, so this
                    // consuming use is harmless.
                    int index = this.friendSids.indexOf(user.serverId);
                    if (index == -1) { //user from new list not found in the old sid list -- list has changed
                        hasChanged = true;
                        break;
                    }
                    this.friendSids.remove(index);
                }
                if (this.friendSids.size() > 0) {
                    hasChanged = true;
                }
            }

            if (this.friendSids != null) { //rebuild the flat friendSids list from the new friends group
                this.friendSids.clear();
            } else {
                this.friendSids = new ArrayList<String>();
            }
            this.friendGroups.clear();
            this.friendGroups.addAll(friends);
            for (ApusUser user : plain) {
                this.friendSids.add(user.serverId);
            }
            // Listeners are asked to refresh on every friend reload, even when the friend list has
            // not changed.
            for (ShareListener listener : this.listeners) { //notify all ShareListeners that the friend data model has been refreshed
                listener.onRefreshRequested();
            }

            // The notification carries the full new list of friend sids, and is sent only when
            // membership of the friend group changed.
            if (hasChanged) {
                JSONArray sids = new JSONArray();
                Iterator<String> it = this.friendSids.iterator();
                while (it.hasNext()) {
                    sids.put(it.next());
                }
                JSONObject data = new JSONObject();
                MemeUtils.putObject(data, "friends", sids);
                this.session.dispatchNotification("ApusFriendListReadyNotification", data);
                ModelRegistry.getInstance().onFriendListReady();
            }
        } else if (model == this.calendarModel) {
            // The chat check and the sync jobs run on the worker, off the calling thread.
            this.worker.execute(new SyncJobs());
            // The incoming and blocked lists are rebuilt from the new calendar order.
            this.worker.execute(new ShareModel$6(this));
            for (ShareListener listener2 : this.listeners) {
                listener2.onCalendarsUpdated((String) null);
            }
        } else if (model == this.incomingModel) {
            for (ShareListener listener3 : this.listeners) {
                listener3.onIncomingUpdated((String) null);
            }
        } else if (model == this.blockedModel) {
            for (ShareListener listener4 : this.listeners) {
                listener4.onBlockedUpdated((String) null);
            }
        } else if (model instanceof CalendarFollowerModel) {
            CalendarFollowerModel calendarModel = (CalendarFollowerModel) model;
            for (ShareListener listener5 : this.listeners) {
                listener5.onCalendarStateChanged(calendarModel.media);
            }
        }
    }

    /**
     * Propagates loading/flag state changes from models to registered ShareListeners.
     * @param model the model that sent the notification
     * @param flag  change flag from the source model
     * @param extra optional extra data from the source model
     */
    @Override
    public void onNotify(BaseModel model, boolean flag, Object extra) {
        if (model == this.friendModel) {
            for (ShareListener listener : this.listeners) {
                listener.onLoadingChanged(this.friendModel.isLoaded()); //forward the friend model loading state to ShareListeners
            }
        } else if (model instanceof CalendarFollowerModel) {
            CalendarFollowerModel calendarModel = (CalendarFollowerModel) model;
            for (ShareListener listener2 : this.listeners) {
                // clearData is evaluated once for each listener.
                listener2.onFlagChanged(calendarModel.clearData(), calendarModel.media);
            }
        }
    }

    /**
     * Sets the SyncManager reference.
     * @param manager sync manager instance to register
     */
    public void setSyncListener(SyncManager manager) {
        this.syncListener = manager;
    }

    /**
     * Removes a calendar from the calendar model.
     * @param cid the calendar id to remove
     */
    public void deleteCalendar(String cid) {
        if (this.calendarModel != null) {
            this.calendarModel.removeCalendar(cid);
        }
    }

    /**
     * Stores a list of follower ApusUser objects for a given calendar.
     * @param cid   calendar id
     * @param users list of ApusUser followers to set
     */
    public void setCalendarUsers(String cid, ArrayList<ApusUser> users) {
        CalendarFollowerModel follower = getOrCreateCalendar(cid, false);
        if (follower != null) {
            follower.setFollowers(users);
        }
    }

    /**
     * Switches to a different calendar, setting it as current and refreshing its followers.
     * @param cid        calendar id to switch to
     * @param userAction passed on to the follower refresh
     * @return true (always)
     */
    public boolean switchCalendar(String cid, boolean userAction) {
        CalendarFollowerModel follower = getOrCreateCalendar(cid, true);
        if (follower != this.currentCalendar) {
            this.currentCalendar = follower;
        }
        boolean loadData = true;
        // When the friend model is refreshed too recently, follower data is not asked to include
        // friends.
        if (this.friendModel != null && !this.friendModel.isRefreshable()) {
            loadData = false;
        }
        // A null follower cannot reach here, because create is true.
        follower.refreshFollowers(userAction, loadData);
        return true;
    }

    /**
     * Accepts incoming friend requests from the given users.
     * @param users list of ApusUser objects whose requests are being accepted
     * @param sid   requester's user sid
     */
    public void acceptFriends(ArrayList<ApusUser> users, String sid) {
        JSONArray pending = new JSONArray();
        // Seconds since a fixed offset subtracted from epoch seconds. Example: 1252479700 epoch
        // seconds gives now = 100. The cast to int fits until about 68 years after the offset.
        int now = (int) ((System.currentTimeMillis() / 1000) - 1252479600);

        Iterator<ApusUser> it = users.iterator();
        while (it.hasNext()) {
            ApusUser user = it.next();
            if (user.serverId != null) { //skip local-only users that have no server id yet
                JSONObject change = new JSONObject();
                MemeUtils.putString(change, "svalue", user.serverId);
                MemeUtils.putString(change, "sid", sid);
                MemeUtils.putString(change, "local_str", sid);
                MemeUtils.putInt(change, "local", -1);
                MemeUtils.putInt(change, "mtime", now);
                MemeUtils.putInt(change, "timestamp", now);
                // action 104 marks a friend-status change. nvalue is the new status, and 1 moves a
                // pending user into the friend group.
                MemeUtils.putInt(change, "nvalue", 1); //1 means accepted
                MemeUtils.putInt(change, "action", 104);
                pending.put(change);
                SyncManager syncMgr = this.syncListener;
                if (syncMgr != null) {
                    // Cached photos for this user are dropped under both the sid and the username
                    // keys, so the changed state is not shown from stale images.
                    syncMgr.removePhoto(user.serverId); //remove cached photo keyed by sid
                    if (user.username != null) { //also remove any cached photo keyed by username
                        syncMgr.removePhoto(user.username);
                    }
                }
            }
        }
        handleFriendChanges(pending);
        Iterator<ShareListener> lit = this.listeners.iterator();
        while (lit.hasNext()) {
            lit.next().onUsersChanged(users); //notify UI that the listed users' friendship state has changed
        }
        // The model is reset a second time, after handleFriendChanges already reset it when users
        // changed, so the cursor reloads with the listeners' view.
        this.friendModel.reset(true);

        HashMap<String, String> params = new HashMap<String, String>();
        // The count is the list size and includes users skipped for having no server id.
        params.put("count", String.valueOf(users.size())); //log how many friend requests were accepted in this batch
        AnalyticsManager.getInstance(this.context.getApplicationContext()).logEvent("accept friend", params);
    }

    /**
     * Processes a JSONArray of shared calendar records, accepting their owners as friends.
     * @param calendars JSONArray of calendar records (owner, nvalue, ...)
     */
    public void onCalendarsReceived(JSONArray calendars) {
        // Only the last record's nvalue chooses the analytics event for the whole batch. An empty
        // array logs "accept calendar".
        int status = 2; //default to "accepted" share status
        int size = calendars.length();
        ArrayList<ApusUser> friendList = new ArrayList<ApusUser>();

        for (int i = 0; i < size; i++) { //extract owner sids from each calendar record so the corresponding friends can be accepted
            JSONObject calendar = calendars.optJSONObject(i);
            status = calendar.optInt("nvalue", 2);
            // Each answer is logged as action 102, the kind the share round uploads as answers.
            MemeUtils.putInt(calendar, "action", 102);
            String share_owner = MemeUtils.optStringOrNull(calendar, "owner");
            if (share_owner != null) {
                ApusUser u = new ApusUser();
                u.serverId = share_owner;
                friendList.add(u);
            }
        }

        // Every owner is sent as an accept, whatever the calendar's status, including calendars
        // being blocked.
        if (friendList.size() > 0) { //accept the owners of newly shared calendars as friends
            acceptFriends(friendList, this.session.getAccountState().getSid());
        }

        // The submit comes after the accepts, so the owners are friends before the calendar shares
        // are processed.
        this.syncManager.submitCalendarShares(calendars, true);
        Iterator<ShareListener> it = this.listeners.iterator();
        while (it.hasNext()) {
            it.next().onCalendarsReceived(calendars);
        }

        this.calendarModel.reset(true);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("count", String.valueOf(size)); //log how many calendars were received
        if (status == 2) { //nvalue=2 means the shared calendar was accepted
            AnalyticsManager.getInstance(this.context.getApplicationContext()).logEvent("accept calendar", params);
        } else if (status == 1) { //nvalue=1 means the calendar was unblocked
            AnalyticsManager.getInstance(this.context.getApplicationContext()).logEvent("unblock calendar", params);
        } else {
            AnalyticsManager.getInstance(this.context.getApplicationContext()).logEvent("block calendar", params);
        }
    }

    /**
     * Handles the server response for a share operation, extracting the request id and forwarding data.
     * @param result JSONObject result containing "data" and "requestId" keys
     */
    public void onShareResponse(JSONObject result) {
        JSONObject data = result.optJSONObject("data");
        JSONObject requestId = result.optJSONObject("requestId");
        String sid = requestId != null ? MemeUtils.optStringOrNull(requestId, "requestId") : null;
        loadShareData(data, sid);
    }

    /**
     * Enqueues a share-data load job on the sync manager's job runner.
     * @param data   outer JSON object containing friends and calendar data
     * @param origin request id string, or null
     */
    public void loadShareData(final JSONObject data, final String origin) {
        // The job runs on the sync manager's runner, so it is ordered with the sync jobs.
        this.syncManager.getJobRunner().execute(() -> {
                if (data != null) {
                    ShareModel.this.loadFollowers(data, origin);
                }
                ShareModel.this.refreshCalendarModel(true);
                Iterator<ShareListener> it = ShareModel.this.listeners.iterator();
                while (it.hasNext()) {
                    it.next().onShareDataLoaded(data, origin);
                }
        });
    }

    /**
     * Parses a changes Bundle and dispatches each item to the sync manager.
     * @param bundle Bundle containing a "changes" key with a JSON string array of change records
     * @return true if the bundle held any change records
     */
    public boolean applyChanges(Bundle bundle) {
        String rawChanges = bundle.getString("changes");
        JSONArray changes = null;
        if (rawChanges != null) {
            try {
                changes = new JSONArray(rawChanges);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        boolean ready = false;
        // Records missing a calendar id, an action or a calendar_sid are skipped. The return value
        // is true as soon as the array is non-empty, whether or not any record was applied.
        if (changes != null && changes.length() > 0) {
            ready = true;
            int numChanges = changes.length();
            for (int i = 0; i < numChanges; i++) { //iterate over each change record in the batch
                JSONObject obj = changes.optJSONObject(i);
                if (obj != null) {
                    long itemId = obj.optLong("calendar", -1L);
                    int day = obj.optInt("day", -1);
                    int type = obj.optInt("action", -2);
                    boolean patch = obj.optBoolean("start", false);
                    String sid = MemeUtils.optStringOrNull(obj, "calendar_sid");
                    JSONArray items = obj.optJSONArray("changes");
                    if (sid != null && itemId != -1 && type != -2) {
                        this.syncManager.applyChange(items, type, itemId, sid, patch, day);
                    }
                }
            }
        }
        return ready;
    }

    /**
     * Refreshes the FriendModel and, if refreshable, requests a fresh friend list from the server.
     * @param force passed on to the friend model refresh
     * @return true (always)
     */
    public boolean refreshFriends(boolean force) {
        FriendModel model = getFriendModel();
        model.refreshFriendModel(force);
        if (model.isRefreshable()) {
            model.requestFriends((String) null, 0);
        }
        return true;
    }

    /**
     * Triggers a calendar sync either fully or for changed calendars only.
     * @param sync  true for the full sync path
     * @param force passed on to the full sync
     * @param debug tag passed on to the sync manager
     * @return true (always)
     */
    public boolean syncCalendars(boolean sync, boolean force, String debug) {
        if (sync) {
            this.syncManager.syncAll(force, debug);
        } else {
            this.syncManager.syncChanged(debug);
        }
        return true;
    }

    /** Returns the two friend groups (status 0 users at index 0, status 1 users at index 1). */
    public ArrayList<ArrayList<ApusUser>> getFriendGroups() {
        return this.friendGroups;
    }

    /** Returns the list of followers for a calendar, or null if no model exists for it. */
    public ArrayList<ApusUser> getCalendarUsers(String cid) {
        CalendarFollowerModel follower = getOrCreateCalendar(cid, false);
        if (follower != null) {
            return follower.getEntries();
        }
        return null;
    }

    /** Unregisters a ShareListener. */
    public void removeListener(ShareListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Records the given users with relationship status 0 and syncs the change.
     * @param users list of ApusUser objects to update
     * @param sid   requester's user sid
     */
    public void blockFriends(ArrayList<ApusUser> users, String sid) {
        JSONArray blocked = new JSONArray();
        // These records use the same time base as acceptFriends. nvalue 0 puts the user back with
        // status 0.
        int now = (int) ((System.currentTimeMillis() / 1000) - 1252479600);

        Iterator<ApusUser> it = users.iterator();
        while (it.hasNext()) {
            ApusUser user = it.next();
            if (user.serverId != null) { //skip local-only users that have no server id yet
                JSONObject change = new JSONObject();
                MemeUtils.putString(change, "svalue", user.serverId);
                MemeUtils.putString(change, "sid", sid);
                MemeUtils.putString(change, "local_str", sid);
                MemeUtils.putInt(change, "local", -1);
                MemeUtils.putInt(change, "mtime", now);
                MemeUtils.putInt(change, "timestamp", now);
                MemeUtils.putInt(change, "nvalue", 0);
                MemeUtils.putInt(change, "action", 104);
                blocked.put(change);
                SyncManager syncMgr = this.syncListener;
                if (syncMgr != null) {
                    syncMgr.removePhoto(user.serverId);
                    if (user.username != null) {
                        syncMgr.removePhoto(user.username);
                    }
                }
            }
        }
        handleFriendChanges(blocked);
        this.friendModel.reset(true);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("count", String.valueOf(users.size()));
        // The analytics label differs from the action this method takes.
        AnalyticsManager.getInstance(this.context.getApplicationContext()).logEvent("add friend", params);
    }

    public void storeCalendars(JSONArray calendars) {
        this.syncManager.submitCalendarStorage(calendars, true);
    }

    public void onShareBlockResponse(JSONObject result) {
        JSONObject data = result.optJSONObject("data");
        JSONObject requestId = result.optJSONObject("requestId");
        String sid = requestId != null ? MemeUtils.optStringOrNull(requestId, "requestId") : null;
        sendCalendarData(data, sid, result.optJSONObject("share_info"));
    }

    public void loadFollowers(JSONObject response, String sid) {
        // A response with no friends array is read as an empty page.
        JSONArray friends = response.optJSONArray("friends");
        getFriendModel().loadFriends(response, sid);

        HashMap<String, JSONObject> followers = new HashMap<String, JSONObject>();
        int size = friends != null ? friends.length() : 0;
        for (int i = 0; i < size; i++) {
            JSONObject follower = friends.optJSONObject(i);
            String id = MemeUtils.optStringOrNull(follower, "id");
            if (id != null) {
                followers.put(id, follower);
            }
        }

        Iterator<ShareListener> it = this.listeners.iterator();
        while (it.hasNext()) {
            it.next().onFriendsLoaded(followers);
        }
    }

    public void refreshCalendarModel(boolean full) {
        getCalendarModel().refreshCalendars(full);
    }

    public ApusUser getUser(String sid) {
        ApusUser user = this.friendModel.getUserBySid(sid);
        if (user == null) { //user not found in the friend model -- fetch from server
            UserStore account = this.session.getAccountState();
            JSONArray sids = new JSONArray();
            sids.put(sid);
            // The lookup returns null at once. The fetched user arrives only later, through the
            // friend reload.
            this.session.requestWithFlag((Handler) null, account.getSid(), sids.toString(), false);
        }
        return user;
    }

    /** Returns the cached friend sid list (flat, no group structure). */
    public ArrayList<String> getFriendSids() {
        return this.friendSids;
    }

    public void declineFriends(ArrayList<ApusUser> users, String sid) {
        JSONArray declined = new JSONArray();
        int now = (int) ((System.currentTimeMillis() / 1000) - 1252479600);

        Iterator<ApusUser> it = users.iterator();
        while (it.hasNext()) {
            ApusUser user = it.next();
            if (user.serverId != null) { //skip local-only users that have no server id yet
                JSONObject change = new JSONObject();
                MemeUtils.putString(change, "svalue", user.serverId);
                MemeUtils.putString(change, "sid", sid);
                MemeUtils.putString(change, "local_str", sid);
                MemeUtils.putInt(change, "local", -1);
                MemeUtils.putInt(change, "mtime", now);
                MemeUtils.putInt(change, "timestamp", now);
                // -2 is negative, so handleFriendChanges also deletes this friend's rows and
                // calendars.
                MemeUtils.putInt(change, "nvalue", -2); //-2 means declined
                MemeUtils.putInt(change, "action", 104);
                declined.put(change);
                SyncManager syncMgr = this.syncListener;
                if (syncMgr != null) {
                    syncMgr.removePhoto(user.serverId);
                    if (user.username != null) {
                        syncMgr.removePhoto(user.username);
                    }
                }
            }
        }
        handleFriendChanges(declined);
        Iterator<ShareListener> lit = this.listeners.iterator();
        while (lit.hasNext()) {
            lit.next().onUsersChanged(users);
        }
        this.friendModel.reset(true);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("count", String.valueOf(users.size()));
        AnalyticsManager.getInstance(this.context.getApplicationContext()).logEvent("decline friend", params);
    }

    /**
     * Logs the given share actions (chat messages among them) and has a round send them.
     */
    public void sendActions(JSONArray actions) {
        this.syncManager.submitFriendChanges(actions, true);
    }

    public void syncFriendChanges(JSONArray response) {
        this.syncManager.submitChanges(response);
    }

    public void onCalendarUpdate(JSONObject result) {
        JSONObject error = result.optJSONObject("ApusErrorKey"); //non-null means the server returned an error for this update
        JSONObject data = result.optJSONObject("data");
        JSONObject requestId = result.optJSONObject("requestId");
        String sid = requestId != null ? MemeUtils.optStringOrNull(requestId, "requestId") : null;
        // Calendar data is applied before the sync manager hears of the success or error, so its
        // follow-up work sees the new calendars.
        sendCalendarData(data, sid, result.optJSONObject("share_info"));
        if (error != null) {
            this.syncManager.onRequestError(result);
        } else {
            this.syncManager.onRequestSuccess(result);
        }
        if (data != null && data.has("friends")) {
            loadFollowers(data, (String) null);
        }
        HashSet<String> keys = new HashSet<String>();
        // The keys are copied first, so the loop does not walk models while it is being changed.
        keys.addAll(this.models.keySet());
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            Object model = this.models.get(it.next());
            // Follower models are also kept in models and are skipped here by the type check.
            if (model != null && (model instanceof CommonCalendarTemplateModel)) {
                ((CommonCalendarTemplateModel) model).applyServerItems(result); //propagate the update result to common calendar models
            }
        }
    }

    public ApusUser findUserBySid(String sid) {
        // Despite the name, this looks the user up by email.
        return this.friendModel.getUserByKey(sid);
    }

    /** Builds an SQL selection limiting rows to the user's own, ownerless and friends' calendars. */
    public String buildOwnerFilter() {
        UserStore account = CalendarModel.getInstance().getAccountState();
        String sid = "SELF_OWNER";
        if (account != null && account.getSid() != null) {
            sid = account.getSid();
        }
        ArrayList<String> friends = null;
        if (account != null && account.getSid() != null) { //only fetch friends when an account sid is known
            friends = getFriendSids();
        }
        // Single quotes are doubled so a sid cannot end the SQL literal. Rows owned by SELF_OWNER,
        // by the account sid or by no owner always match.
        String ownerClause = String.format(Locale.US, "(owner = '%s' OR owner = '%s' OR owner IS NULL)", new Object[]{"SELF_OWNER", sid.replace("'", "''")});
        if (friends != null && friends.size() > 0) {
            int size = friends.size();
            // The builder size is only an initial hint and grows as needed.
            StringBuilder sids = new StringBuilder(size * 2);
            for (int i = 0; i < size; i++) { //build a quoted comma-separated list of friend sids for the SQL IN clause
                if (i > 0) {
                    sids.append(",");
                }
                sids.append("'");
                String friend = friends.get(i);
                // A null sid appends the text "null" as a literal value.
                sids.append(friend != null ? friend.replace("'", "''") : null); //double quotes so a sid cannot end the literal
                sids.append("'");
            }
            String friendClause = "owner IN (" + sids.toString() + ") ";
            ownerClause = "(" + ownerClause + " OR " + friendClause + ")"; //combine self-owned and friend-owned calendars in a single OR group
        }
        return ownerClause;
    }

    public void updateFriendStatus(ArrayList<ApusUser> users, String sid) {
        JSONArray changes = new JSONArray();
        int now = (int) ((System.currentTimeMillis() / 1000) - 1252479600);

        Iterator<ApusUser> it = users.iterator();
        while (it.hasNext()) {
            ApusUser user = it.next();
            if (user.serverId != null) { //skip local-only users that have no server id yet
                JSONObject change = new JSONObject();
                MemeUtils.putString(change, "svalue", user.serverId);
                MemeUtils.putString(change, "sid", sid);
                MemeUtils.putString(change, "local_str", sid);
                MemeUtils.putInt(change, "local", -1);
                MemeUtils.putInt(change, "mtime", now);
                MemeUtils.putInt(change, "timestamp", now);
                // -1 deletes the friend locally, through the negative nvalue rule in
                // handleFriendChanges.
                MemeUtils.putInt(change, "nvalue", -1); //negative values remove the friendship locally
                MemeUtils.putInt(change, "action", 104);
                changes.put(change);
                SyncManager syncMgr = this.syncListener;
                if (syncMgr != null) {
                    syncMgr.removePhoto(user.serverId);
                    if (user.username != null) {
                        syncMgr.removePhoto(user.username);
                    }
                }
            }
        }
        handleFriendChanges(changes);
        Iterator<ShareListener> lit = this.listeners.iterator();
        while (lit.hasNext()) {
            lit.next().onUsersChanged(users);
        }
        this.friendModel.reset(true);
    }

    public void dispatchToModels(JSONObject result) {
        JSONObject error = result.optJSONObject("ApusErrorKey"); //non-null means the server returned an error
        if (error != null) {
            this.syncManager.onRequestError(result);
        } else {
            this.syncManager.onRequestSuccess(result);
        }
        JSONObject data = result.optJSONObject("data");
        if (data != null && data.has("friends")) {
            loadFollowers(data, (String) null);
        }
        HashSet<String> keys = new HashSet<String>();
        keys.addAll(this.models.keySet());
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            Object model = this.models.get(it.next());
            if (model != null && (model instanceof CommonCalendarTemplateModel)) {
                ((CommonCalendarTemplateModel) model).clearDirtyFlags(result);
            }
        }
    }

    /**
     * The friend or pending user with this nickname, or null when no loaded user has it.
     */
    public ApusUser getUserByNickname(String nickname) {
        for (ApusUser user : this.userMap.values()) {
            if (nickname != null && nickname.equals(user.nickname)) {
                return user;
            }
        }
        return null;
    }

    public ApusUser findUserByKey(String key) {
        ApusUser user = null;
        // Despite the parameter name, this lookup goes through the username map. An unknown key
        // requests the user with the flag set to true and returns null.
        String sid = this.friendModel.getSidByKey(key);
        if (sid != null) {
            user = getUser(sid);
        } else {
            UserStore account = this.session.getAccountState();
            JSONArray keys = new JSONArray();
            keys.put(key);
            this.session.requestWithFlag((Handler) null, account.getSid(), keys.toString(), true);
        }
        return user;
    }

    public ArrayList<ApusUser> getFriendList() {
        return this.friendModel.getFriendGroups();
    }

    @Override
    public void onResult(int result) {
    }

    public void dispatchUpdate(JSONObject response) {
        HashSet<String> keys = new HashSet<String>();
        keys.addAll(this.models.keySet());
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            Object model = this.models.get(it.next());
            if (model != null && (model instanceof CommonCalendarTemplateModel)) {
                ((CommonCalendarTemplateModel) model).onCalendarsLoaded(response);
            }
        }
    }

    public JSONObject getCachedCalendar(String cid) {
        return this.calendarModel.getCalendarById(cid);
    }

    public void checkChatRoom() {
        UserStore account = this.session.getAccountState();
        // The same account gate as requestFollowers: the low two bits of the type must not both be
        // zero.
        if (account != null && account.getSid() != null && (account.getType() & 3) >= 1) {
            JSONObject object = account.getEventCursor();
            if (object != null && !object.has("chat_id")) {
            }
        }
    }

    public void onCalendarError(JSONObject result) {
        JSONObject error = result.optJSONObject("ApusErrorKey"); //non-null means the server returned an error
        if (error != null) {
            this.syncManager.onRequestError(result);
        } else {
            this.syncManager.onRequestSuccess(result);
            JSONObject data = result.optJSONObject("data");
            JSONObject requestId = result.optJSONObject("requestId");
            String sid = requestId != null ? MemeUtils.optStringOrNull(requestId, "requestId") : null;
            loadShareData(data, sid);
        }
    }

    /** Returns the BlockedCalendarTemplateModel instance. */
    public BlockedCalendarTemplateModel getBlockedModel() {
        return this.blockedModel;
    }

    /**
     * Handles the server response for a media-calendar request.
     * @param result JSONObject containing "data" and "requestId"
     */
    public void onMediaCalendar(JSONObject result) {
        JSONObject data = result.optJSONObject("data");
        JSONObject requestId = result.optJSONObject("requestId");
        String sid = requestId != null ? MemeUtils.optStringOrNull(requestId, "requestId") : null;
        // A data object with no media key, or a null data object, fails here or on has below.
        CalendarFollowerModel follower = getOrCreateCalendar(MemeUtils.optStringOrNull(data, "media"), true);
        if (data.has("friends")) {
            loadShareData(data, (String) null);
        }
        // The followers are loaded after any share data has been queued, but the queued job runs
        // on another thread, so their order is not fixed.
        follower.loadFollowers(data, sid);
    }

    /**
     * Tells the listeners how a round sent the share (102) or web (103) states of the action log.
     */
    public void onShareStatesSent(int action, JSONArray states, boolean okay) {
        ShareModel$4 job = new ShareModel$4();
        job.shareModel = this;
        job.args = new Object[]{action, states, okay};
        this.mainHandler.post(job);
    }

    /** Returns the IncomingCalendarTemplateModel instance. */
    public IncomingCalendarTemplateModel getIncomingModel() {
        return this.incomingModel;
    }

    /**
     * Handles server share-notification payloads, forwards friend data, and notifies listeners.
     * @param response JSONObject containing share notification data
     */
    public void onShareNotification(final JSONObject response) {
        // The friend write runs on the worker, the listener callbacks on the main thread.
        this.worker.execute(new ShareModel$1(this, response, null));
        this.mainHandler.post(() -> {
                Iterator<ShareListener> it = ShareModel.this.listeners.iterator();
                while (it.hasNext()) {
                    it.next().onShareDataLoaded(response, null);
                }
        });
    }

    // -------------------------------------------------------------------------
    // Inner classes
    // -------------------------------------------------------------------------

    /**
     * BaseModel that manages the paginated list of followers for a single calendar.
     */
    public class CalendarFollowerModel extends BaseModel {

        public String media;
        String cursor;
        final ArrayList<ApusUser> followers;

        public CalendarFollowerModel(Context context, String sid) {
            super(context);
            this.media = null;
            this.cursor = null;
            this.followers = new ArrayList();
            this.media = sid;
        }

        public ArrayList<ApusUser> getEntries() {
            return this.followers;
        }

        @Override
        public void onReady(Object result) {
        }

        public void setFollowers(ArrayList<ApusUser> users) {
            this.followers.clear();
            this.followers.addAll(users);
        }

        public void loadFollowers(JSONObject data, String extra) {
            if (data != null) {
                JSONArray friends = data.optJSONArray("followers");
                final String cursor = MemeUtils.optStringOrNull(data, "follower_cursor");
                boolean firstLoad = data.optInt("first_load", 0) == 1;
                // The cursor is set on the handler thread, ahead of the follower append posted
                // below.
                if (cursor != null) {
                    this.handler.post(new ShareModel$CalendarFollowerModel$1(this, cursor));
                }
                final ArrayList<ApusUser> userList = new ArrayList();
                // A data object without a followers array throws a NullPointerException here.
                int size = friends.length();
                for (int i = 0; i < size; i++) {
                    JSONObject user = friends.optJSONObject(i);
                    ApusUser u = new ApusUser();
                    u.fromJson(user);
                    u.selectionType = 1;
                    userList.add(u);
                }
                // first_load=1 replaces the list. Any other value appends this page to what is
                // already there.
                this.handler.post(new ShareModel$CalendarFollowerModel$2(this, userList, firstLoad));
                return;
            }
            // A null response still clears pending, so the UI stops waiting.
            this.handler.post(new ShareModel$CalendarFollowerModel$3(this));
        }

        public void requestFollowers(boolean reset, boolean force) {
            // A request already pending blocks a new one. Note that refreshFollowers passes force
            // as reset and loadData as force.
            if (this.pendingTag == null) {
                // When reset is false, paging starts again from the beginning. When it is true,
                // the saved cursor is kept and the friends flag is sent as 0.
                if (!reset) {
                    this.cursor = null;
                } else {
                    force = false;
                }
                UserStore accountState = ShareModel.this.session.getAccountState();
                // The low two bits of the account type must not both be zero. Otherwise no request
                // is built and pendingTag stays null.
                if (accountState != null && accountState.getSid() != null && (accountState.getType() & 3) >= 1) {
                    HashMap<String, String> params = new HashMap();
                    params.put("account", accountState.getSid());
                    params.put("media", this.media);
                    params.put("friends", String.valueOf(force ? 1 : 0));
                    if (this.cursor != null && this.cursor.length() > 0) {
                        params.put("cursor", this.cursor);
                    }
                    this.pendingTag = ShareModel.this.session.encodeMap(params);
                }
            }
        }

        @Override
        public void onError(Object error) {
        }

        public boolean clearData() {
            // True only while loading with a follower cursor set. It is passed on as
            // onFlagChanged's flag.
            return this.loading && this.cursor != null;
        }

        public boolean refreshFollowers(final boolean force, final boolean loadData) {
            this.handler.post(new ShareModel$CalendarFollowerModel$4(this, force, loadData));
            return true;
        }

        @Override
        public void onUpdate(Object update) {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public boolean isRefreshable() {
            int now = (int) (System.currentTimeMillis() / 1000);
            // With no request time, or one more than 30 seconds old, a refresh is allowed.
            return this.requestId <= 0 || now - this.requestId > 30;
        }
    }

    /**
     * Calendar template model for the calendars shared with a specific friend.
     * Tracks both locally-known and pending entries and applies dirty-flag and server-item updates.
     */
    public class CommonCalendarTemplateModel extends SharedCalendarTemplateModel {

        private String follower;
        private HashMap<String, CalendarInfo> pendingEntries;

        public CommonCalendarTemplateModel(CursorModel.CursorModelListener listener, Context context, String owner, ShareModel model) {
            super(listener, context, model);
            this.follower = null;
            this.pendingEntries = null;
            this.follower = owner;
            this.pendingEntries = new HashMap();
        }

        @Override
        public int addEntry(CalendarInfo calendar) {
            CalendarInfo copy = new CalendarInfo();
            copy.copyFrom(calendar);
            copy.local = true;
            copy.dirty = true;
            // The map is keyed by the original calendarId and holds a copy marked local and dirty.
            // The caller's object is never stored. The returned index is the copy's position in
            // entries.
            this.entriesById.put(calendar.calendarId, copy);
            this.entries.add(copy);
            this.handler.post(new ShareModel$CommonCalendarTemplateModel$2(this));
            return this.entries.size() - 1;
        }

        public void buildEntries(HashMap<String, CalendarInfo> map) {
            ArrayList<JSONObject> cached = this.outer.getCalendarList();
            final ArrayList<CalendarInfo> built = new ArrayList();
            if (cached != null) {
                Iterator<JSONObject> it = cached.iterator();
                while (it.hasNext()) {
                    JSONObject obj = it.next();
                    String cid = MemeUtils.optStringOrNull(obj, "id");
                    int shareStatus = obj.optInt("share_status", 0);
                    String cowner = MemeUtils.optStringOrNull(obj, "owner");
                    // Only calendars that are shared (status > 0) and owned by this follower are
                    // kept. A cached object with no owner throws a NullPointerException.
                    if (shareStatus > 0 && cowner.equals(this.follower)) {
                        CalendarInfo entry = new CalendarInfo();
                        // Server fields from the store win over the cached JSON when both exist.
                        CalendarInfo remote = (CalendarInfo) map.get(cid);
                        entry.calendarId = cid;
                        entry.local = false;
                        if (remote == null) {
                            entry.readJson(obj);
                        } else {
                            entry.copyFrom(remote);
                        }
                        built.add(entry);
                    }
                }
            } else {
                for (String cid2 : map.keySet()) {
                    CalendarInfo remote2 = (CalendarInfo) map.get(cid2);
                    CalendarInfo entry2 = new CalendarInfo();
                    entry2.calendarId = cid2;
                    entry2.local = false;
                    entry2.copyFrom(remote2);
                    built.add(entry2);
                }
            }

            this.handler.post(new ShareModel$CommonCalendarTemplateModel$10(this, built));
        }

        @Override
        public boolean setEntryState(String cid, int state) {
            // Status 0 removes the entry right away. Any other status updates it in place and
            // marks it dirty. An unknown cid does nothing, but the return value still reports
            // whether the state was 0.
            boolean removed = state == 0; //state 0 removes the entry from the list
            if (this.entriesById.containsKey(cid)) {
                CalendarInfo entry = (CalendarInfo) this.entriesById.get(cid);
                entry.shareStatus = state;
                // Share times count seconds from the same fixed offset used in the friend-change
                // records, so that all of them compare on one scale.
                entry.shareTime = (int) ((System.currentTimeMillis() / 1000) - 1252479600);
                entry.dirty = true;
                if (removed) {
                    this.entries.remove(entry);
                    this.entriesById.remove(cid);
                }
                this.handler.post(new ShareModel$CommonCalendarTemplateModel$3(this));
            }
            return removed;
        }

        @Override
        public boolean reload(boolean full) {
            // An actual reload needs the model not to be loading already. Otherwise listeners are
            // only notified with the current entries.
            if (isRefreshable() && !isLoading()) {
                this.loading = true;
                this.handler.post(new ShareModel$CommonCalendarTemplateModel$1(this));
                ArrayList<CalendarInfo> calendars = ModelRegistry.getInstance().getCalendarStore((CursorModel.CursorModelListener) null).getEntries();
                this.pendingEntries.clear();
                HashMap<String, CalendarInfo> remoteEntries = new HashMap();
                for (CalendarInfo calendar : calendars) {
                    // Local calendars with an id are the ones to confirm with the server.
                    // Non-local calendars owned by the follower make up the immediate list. A
                    // non-local calendar with a null owner throws a NullPointerException.
                    if (calendar.calendarId != null && calendar.local) {
                        this.pendingEntries.put(calendar.calendarId, calendar);
                    } else if (calendar.owner.equals(this.follower)) {
                        remoteEntries.put(calendar.calendarId, calendar);
                    }
                }
                // The list is first filled from local data, and the server reply handled in
                // onCalendarsLoaded then replaces it.
                buildEntries(remoteEntries);
                UserStore accountState = ShareModel.this.session.getAccountState();
                HashMap<String, String> params = new HashMap();
                params.put("owner", accountState.getSid());
                params.put("account", accountState.getSid());
                params.put("follower", this.follower);
                JSONArray cids = new JSONArray();
                for (String cid : this.pendingEntries.keySet()) {
                    cids.put(cid);
                }
                params.put("json", cids.toString());
                this.pendingTag = ShareModel.this.session.buildRequest(params);
            } else {
                this.handler.post(new ShareModel$CommonCalendarTemplateModel$5(this));
            }
            return true;
        }

        public void clearDirtyFlags(JSONObject response) {
            // When a response has data, every entry becomes clean, whichever ids the response
            // names.
            if (response.optJSONObject("data") != null) {
                boolean dirty = false;
                for (String cid : this.entriesById.keySet()) {
                    ((CalendarInfo) this.entriesById.get(cid)).dirty = false;
                    dirty = true;
                }
                if (dirty) {
                    this.handler.post(new ShareModel$CommonCalendarTemplateModel$6(this));
                }
            }
        }

        public void applyServerItems(JSONObject result) {
            JSONObject data = result.optJSONObject("data");
            JSONObject shareData = result.optJSONObject("share_info");
            if (data != null) {
                JSONArray items = data.optJSONArray("items");
                final HashSet<String> blocked = new HashSet();
                int size = items != null ? items.length() : 0;
                boolean trigger = false;
                for (int i = 0; i < size; i++) {
                    JSONObject item = items.optJSONObject(i);
                    String cid = MemeUtils.optStringOrNull(item, "id");
                    if (this.entriesById.containsKey(cid)) {
                        CalendarInfo entry = (CalendarInfo) this.entriesById.get(cid);
                        int sinceTime = entry.shareTime;
                        // A newer server share_time replaces the entry's fields. In every case the
                        // entry is marked clean, because the server has now seen it.
                        if (item.optInt("share_time", 0) > sinceTime) { //only update if the server has a more recent share_time
                            entry.readJson(item);
                            trigger = true;
                        }
                        entry.dirty = false;
                        if (entry.shareStatus == 0) { //status 0 -- schedule for removal
                            blocked.add(cid);
                        }
                    }
                }
                if (shareData != null) {
                    Iterator<String> sit = shareData.keys();
                    while (sit.hasNext()) {
                        String cid2 = sit.next();
                        JSONObject info = shareData.optJSONObject(cid2);
                        int when = info.optInt("share_time", 0);
                        int status = info.optInt("privilege", 0);
                        if (this.entriesById.containsKey(cid2) && (status & 16) == 0) { //skip privileges with bit 0x10 set
                            CalendarInfo entry2 = (CalendarInfo) this.entriesById.get(cid2);
                            if (when >= entry2.shareTime) {
                                entry2.shareStatus = status;
                                entry2.shareTime = when;
                                trigger = true;
                            }
                            entry2.dirty = false;
                            if (entry2.shareStatus == 0) { //status 0 -- schedule for removal
                                blocked.add(cid2);
                            }
                        }
                    }
                }
                // Removals are applied only when some entry was also updated. Status-0 entries
                // whose timestamps were not newer stay in the list.
                if (trigger && blocked.size() > 0) {
                    this.handler.post(new ShareModel$CommonCalendarTemplateModel$4(this, blocked));
                }
            }
        }

        public void onCalendarsLoaded(JSONObject response) {
            JSONObject requestId = response.optJSONObject("requestId");
            String tag = null;
            if (requestId != null) {
                tag = MemeUtils.optStringOrNull(requestId, "requestId");
            }
            // A response is only taken when its requestId matches this model's pendingTag, so
            // replies for other owners or stale replies are ignored.
            if (this.pendingTag != null && tag != null && tag.equals(this.pendingTag)) {
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    JSONArray mine = data.optJSONArray("my_calendars");
                    JSONArray theirs = data.optJSONArray("his_calendars");
                    // A data object with no his_calendars or my_calendars throws a
                    // NullPointerException.
                    int size = theirs.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject obj = theirs.optJSONObject(i);
                        String cid = MemeUtils.optStringOrNull(obj, "id");
                        int status = obj.optInt("share_status", 0);
                        if (status > 0) {
                            if (this.entriesById.containsKey(cid)) {
                                // A known calendar is replaced only when bits 0x30000 are set. A
                                // new one without those bits gets bit 512 added.
                                if ((status & 196608) > 0) { //replace the known entry when bits 0x30000 are set
                                    CalendarInfo entry = new CalendarInfo();
                                    entry.local = false;
                                    entry.readJson(obj);
                                    this.entriesById.put(cid, entry);
                                }
                            } else {
                                CalendarInfo entry2 = new CalendarInfo();
                                entry2.local = false;
                                entry2.readJson(obj);
                                this.entriesById.put(cid, entry2);
                                if ((status & 196608) == 0) {
                                    entry2.shareStatus |= 512;
                                }
                            }
                        }
                    }
                    if (mine.length() > 0) {
                        int myCount = mine.length();
                        // A local pending calendar is only kept when the server lists it in
                        // my_calendars. It is then stored as a local copy, not the store's object.
                        for (int i2 = 0; i2 < myCount; i2++) { //merge in local pending entries listed in my_calendars
                            String cid2 = MemeUtils.optStringAt(mine, i2);
                            CalendarInfo pending = (CalendarInfo) this.pendingEntries.get(cid2);
                            if (pending != null) {
                                CalendarInfo entry3 = new CalendarInfo();
                                entry3.local = true;
                                entry3.copyFrom(pending);
                                this.entriesById.put(cid2, entry3);
                            }
                        }
                    }
                    final ArrayList<CalendarInfo> sorted = new ArrayList();
                    sorted.addAll(this.entriesById.values());
                    Collections.sort(sorted, new LabelOrderComparator());
                    this.handler.post(new ShareModel$CommonCalendarTemplateModel$8(this, sorted));
                    return;
                }
                this.handler.post(new ShareModel$CommonCalendarTemplateModel$9(this));
            }
        }

        public ArrayList<CalendarInfo> getPendingEntries() {
            ArrayList<CalendarInfo> result = new ArrayList();
            for (String cid : this.pendingEntries.keySet()) {
                // Pending calendars are the ones the server has not yet confirmed into
                // entriesById.
                if (!this.entriesById.containsKey(cid)) {
                    result.add(this.pendingEntries.get(cid));
                }
            }
            return result;
        }
    }

    /**
     * Calendar template model for incoming shared calendars that are not blocked.
     */
    public class IncomingCalendarTemplateModel extends SharedCalendarTemplateModel {

        public IncomingCalendarTemplateModel(CursorModel.CursorModelListener listener, Context context, ShareModel model) {
            super(listener, context, model);
        }

        @Override
        public void onJsonLoaded(ArrayList<JSONObject> calendars) {
            final ArrayList<CalendarInfo> list = new ArrayList();
            Iterator<JSONObject> it = calendars.iterator();
            while (it.hasNext()) {
                JSONObject obj = it.next();
                String cid = MemeUtils.optStringOrNull(obj, "id");
                int status = obj.optInt("share_status", 0);
                // Incoming means shared (status > 0), none of the 0x30000 bits set, and bit 512 or
                // bit 256 set. Reusing an entry from entriesById keeps any fields that are not
                // overwritten here.
                if (status > 0 && (status & 196608) == 0 && ((status & 512) > 0 || (status & 256) > 0)) {
                    CalendarInfo entry = (CalendarInfo) this.entriesById.get(cid);
                    if (entry == null) {
                        entry = new CalendarInfo();
                        entry.local = false;
                    }
                    entry.calendarId = cid;
                    entry.skin = MemeUtils.optStringOrNull(obj, "skin");
                    if (entry.skin == null) {
                        entry.skin = "default";
                    }
                    entry.title = MemeUtils.optStringOrNull(obj, "title");
                    entry.owner = MemeUtils.optStringOrNull(obj, "owner");
                    entry.shareTime = obj.optInt("share_time", 0);
                    entry.shareStatus = status;
                    list.add(entry);
                }
            }
            this.handler.post(new ShareModel$IncomingCalendarTemplateModel$1(this, list));
        }

        @Override
        public boolean reload(boolean full) {
            this.outer.loadCalendarsAsync(); //rebuilds the list on the worker, which then calls onJsonLoaded
            return true;
        }
    }

    /**
     * Calendar template model for blocked calendars.
     */
    public class BlockedCalendarTemplateModel extends SharedCalendarTemplateModel {

        public BlockedCalendarTemplateModel(CursorModel.CursorModelListener listener, Context context, ShareModel model) {
            super(listener, context, model);
        }

        @Override
        public void onJsonLoaded(ArrayList<JSONObject> calendars) {
            final ArrayList<CalendarInfo> list = new ArrayList();
            Iterator<JSONObject> it = calendars.iterator();
            while (it.hasNext()) {
                JSONObject obj = it.next();
                String cid = MemeUtils.optStringOrNull(obj, "id");
                int status = obj.optInt("share_status", 0);
                // Blocked means shared (status > 0) with any of the 0x30000 bits set. The rules
                // are exclusive with the incoming ones, so a calendar is in at most one of the two
                // lists.
                if (status > 0 && (status & 196608) > 0) {
                    CalendarInfo entry = (CalendarInfo) this.entriesById.get(cid);
                    if (entry == null) {
                        entry = new CalendarInfo();
                        entry.local = false;
                    }
                    entry.dirty = false;
                    entry.calendarId = cid;
                    entry.skin = MemeUtils.optStringOrNull(obj, "skin");
                    if (entry.skin == null) {
                        entry.skin = "default";
                    }
                    entry.title = MemeUtils.optStringOrNull(obj, "title");
                    entry.owner = MemeUtils.optStringOrNull(obj, "owner");
                    entry.shareTime = obj.optInt("share_time", 0);
                    entry.shareStatus = status;
                    list.add(entry);
                }
            }
            this.handler.post(new ShareModel$BlockedCalendarTemplateModel$1(this, list));
        }

        @Override
        public boolean reload(boolean full) {
            this.outer.loadFriendsAsync(); //rebuilds the list on the worker, which then calls onJsonLoaded
            return true;
        }
    }

    /**
     * Base calendar template model for the share-related lists
     * (IncomingCalendarTemplateModel, BlockedCalendarTemplateModel, CommonCalendarTemplateModel).
     */
    public class SharedCalendarTemplateModel extends CalendarTemplateModel {

        final ShareModel outer;

        public SharedCalendarTemplateModel(CursorModel.CursorModelListener listener, Context context, ShareModel model) {
            super(listener, context);
            this.outer = model;
        }

        /**
         * The base versions do nothing. Only subclasses that keep their own entries override them.
         */
        public int addEntry(CalendarInfo calendar) {
            return 0;
        }

        public void onJsonLoaded(ArrayList<JSONObject> calendars) {
        }

        public boolean setEntryState(String cid, int state) {
            return false;
        }

        @Override
        public boolean reload(boolean full) {
            return true;
        }

        @Override
        public boolean isRefreshable() {
            // Always true, so the models that inherit it rely on their own loading checks.
            return true;
        }
    }

    /**
     * BaseModel that keeps the calendars shared with the user, keyed by calendar id.
     */
    public class FriendCalendarModel extends BaseModel {

        private final ConcurrentHashMap<String, JSONObject> calendarsById;
        final ArrayList<JSONObject> calendarOrder;
        int pageSize;

        public FriendCalendarModel(Context context) {
            super(context);
            this.calendarsById = new ConcurrentHashMap();
            this.calendarOrder = new ArrayList();
            this.pageSize = 0;
        }

        private void storeCalendar(String cid, JSONObject data) {
        }

        public ArrayList<JSONObject> getCalendarOrder() {
            return this.calendarOrder;
        }

        public JSONObject getCalendarById(String cid) {
            return this.calendarsById.get(cid);
        }

        @Override
        public void onReady(Object result) {
        }

        /**
         * Cost is owners × calendars, because every owner scans the whole map.
         */
        public void removeCalendarsFor(HashSet<String> owners) {
            ArrayList<String> toDelete = new ArrayList();
            for (String owner : owners) {
                for (String key : ((AbstractMap<String, JSONObject>) this.calendarsById).keySet()) {
                    String calendarOwner = MemeUtils.optStringOrNull((JSONObject) this.calendarsById.get(key), "owner");
                    if (calendarOwner != null && calendarOwner.equals(owner)) {
                        toDelete.add(key);
                    }
                }
            }
            if (toDelete.size() > 0) {
                Iterator<String> it = toDelete.iterator();
                while (it.hasNext()) {
                    this.calendarsById.remove(it.next());
                }
                final ArrayList<JSONObject> refreshed = new ArrayList();
                refreshed.addAll(this.calendarsById.values());
                if (refreshed.size() > 1) {
                    Collections.sort(refreshed, new ShareOrderComparator());
                }
                this.handler.post(new ShareModel$FriendCalendarModel$2(this, refreshed));
                storeCalendar("ApusSyncCalendarDoneNotification", null);
            }
            // reset runs even when nothing was removed.
            reset(true);
        }

        public void loadCalendars(JSONObject result, String extra, JSONObject shareData) {
            if (result != null) {
                JSONArray items = result.optJSONArray("items");
                String cursor = MemeUtils.optStringOrNull(result, "cursor");
                int size = result.optInt("calendar_max", 0);
                boolean firstLoad = result.optInt("calendar_first_load", 0) == 1;
                int timestamp = result.optInt("calendar_timestamp", 0);
                int length = items.length();
                JSONObject obj;
                String cid;
                int itemTime;
                // A first load replaces the whole map. Later pages merge into it, and a known id
                // is overwritten only when the new share_time is strictly greater, so replaying an
                // older or equal item changes nothing.
                if (firstLoad) {
                    this.calendarsById.clear();
                    for (int i = 0; i < length; i++) {
                        obj = items.optJSONObject(i);
                        cid = MemeUtils.optStringOrNull(obj, "id");
                        this.calendarsById.put(cid, obj);
                    }
                } else {
                    for (int i2 = 0; i2 < length; i2++) {
                        obj = items.optJSONObject(i2);
                        cid = MemeUtils.optStringOrNull(obj, "id");
                        if (this.calendarsById.containsKey(cid)) {
                            int shareTime = this.calendarsById.get(cid).optInt("share_time", 0);
                            itemTime = obj.optInt("share_time", 0);
                            if (itemTime > shareTime) { //only overwrite if the incoming item has a more recent share_time
                                this.calendarsById.put(cid, obj);
                            }
                        } else {
                            this.calendarsById.put(cid, obj);
                        }
                    }
                }
                if (shareData != null) {
                    Iterator<String> sit = shareData.keys();
                    while (sit.hasNext()) {
                        String cid2 = sit.next();
                        JSONObject info = shareData.optJSONObject(cid2);
                        itemTime = info.optInt("share_time", 0);
                        int status = info.optInt("privilege", 0);
                        // A share_info entry applies only to a calendar that is already known,
                        // whose privilege has bit 16 clear, and whose share_time is at least the
                        // stored one. Ties win here, unlike items above.
                        if (this.calendarsById.containsKey(cid2) && (status & 16) == 0 && itemTime >= this.calendarsById.get(cid2).optInt("share_time", 0)) {
                            JSONObject stub = this.calendarsById.get(cid2);
                            MemeUtils.putInt(stub, "share_status", status);
                            MemeUtils.putInt(stub, "share_time", itemTime);
                            // Only share_status and share_time of the stored JSON are updated.
                            // The calendar's other fields, such as owner and title, stay in the
                            // map.
                            this.calendarsById.put(cid2, stub);
                        }
                    }
                }
                final ArrayList<JSONObject> refreshed = new ArrayList();
                refreshed.addAll(this.calendarsById.values());
                if (refreshed.size() > 1) {
                    Collections.sort(refreshed, new ShareTitleComparator());
                }
                // The reply to the pending request, or a first page, stamps the request time and
                // the page size; a cursor asks for the next page.
                this.handler.post(new ShareModel$FriendCalendarModel$4(this, refreshed, size, firstLoad, size, extra,
                        cursor));
                return;
            }
            // A null result only frees pendingTag. The calendar order is left as it was.
            this.handler.post(new ShareModel$FriendCalendarModel$5(this, extra));
        }

        public boolean requestCalendars(String mode, int size) {
            // Only one request can be in flight at a time. A call made while pendingTag is set is
            // silently dropped but still returns true.
            if (this.pendingTag == null) {
                this.pendingTag = ShareModel.this.session.sendRequestWithFlags((Handler) null, mode, size);
            }
            return true;
        }

        public boolean refreshCalendars(boolean force) {
            // A forced refresh asks for pageSize items, and only if refreshable. A plain refresh
            // asks for 0 items and ignores the 30-second rule.
            if (force) {
                if (isRefreshable()) {
                    requestCalendars((String) null, this.pageSize);
                }
            } else {
                requestCalendars((String) null, 0);
            }
            return true;
        }

        @Override
        public void onError(Object error) {
        }

        public void removeCalendar(String cid) {
            // Rebuilds and re-sorts the visible order from the map. An unknown cid still reposts
            // the order and notifies listeners.
            this.calendarsById.remove(cid);
            ArrayList<JSONObject> remaining = new ArrayList<JSONObject>();
            remaining.addAll(this.calendarsById.values());
            if (remaining.size() > 1) {
                Collections.sort(remaining, new ShareTimeComparator());
            }
            final ArrayList<JSONObject> sorted = remaining;
            this.handler.post(new ShareModel$FriendCalendarModel$7(this, sorted));
        }

        @Override
        public void onUpdate(Object update) {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public boolean isRefreshable() {
            int now = (int) (System.currentTimeMillis() / 1000);
            // Same 30-second rule as the friend model, but measured against requestId. Any value
            // of 0 or less counts as idle.
            return this.requestId <= 0 || now - this.requestId > 30 || this.valid;
        }
    }

    /**
     * CursorModel over the friends table. Splits the users into two groups by status
     * and keeps lookup maps from email and username to sid.
     */
    public class FriendModel extends CursorModel {

        final ArrayList<ArrayList<ApusUser>> sortedGroups = new ArrayList<>();
        private final HashMap<String, String> sidsByEmail = new HashMap<>();
        private final HashMap<String, String> sidsByUsername = new HashMap<>();
        int lastLoad = 0;

        public FriendModel(Context context) {
            super(null, context);
            configureQuery(PhotoCalendarContract.UsersTable.contentUri, null, null, null, null);
            // Both groups stand empty until the table is read, so changes made before that find
            // no user instead of no group.
            this.sortedGroups.add(new ArrayList<ApusUser>());
            this.sortedGroups.add(new ArrayList<ApusUser>());
        }

        private void loadFromCursor(Cursor cursor) {
            ArrayList pending = new ArrayList<>();
            ArrayList friends = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ApusUser user = new ApusUser();
                    user.fromCursor(cursor);
                    // The low byte of status picks the group: 1 goes to the friend list; 0 goes to
                    // the pending list only when every higher bit is also 0. Any other value,
                    // including negative ones, is left out of both groups, so it never reaches
                    // userMap or the lookup maps.
                    if ((user.friendship & 0xff) == 1) {
                        friends.add(user);
                    } else if ((user.friendship & 0xff) == 0 && user.friendship >> 8 == 0) {
                        pending.add(user);
                    }
                } while (cursor.moveToNext());
            }
            if (pending.size() > 0) {
                Collections.sort(pending, new UserRankComparator());
            }
            if (friends.size() > 0) {
                Collections.sort(friends, new UserNameComparator());
            }
            // groups always ends up with exactly two lists, pending at index 0 and friends at
            // index 1. onFinished and applyFriendChanges both rely on this layout.
            this.sortedGroups.clear();
            this.sortedGroups.add(pending);
            this.sortedGroups.add(friends);
            // userMap and both lookup maps are rebuilt from scratch, so a user that has left the
            // table can no longer be found by sid, email or username. When two users share an
            // email or username, the one seen later wins.
            ShareModel.this.userMap.clear();
            this.sidsByEmail.clear();
            this.sidsByUsername.clear();
            for (ApusUser user : (ArrayList<ApusUser>) pending) {
                ShareModel.this.userMap.put(user.serverId, user);
                this.sidsByEmail.put(user.email, user.serverId);
                this.sidsByUsername.put(user.username, user.serverId);
            }
            for (ApusUser user : (ArrayList<ApusUser>) friends) {
                ShareModel.this.userMap.put(user.serverId, user);
                this.sidsByEmail.put(user.email, user.serverId);
                this.sidsByUsername.put(user.username, user.serverId);
            }
        }

        public ApusUser getUserBySid(String sid) {
            return (ApusUser) ShareModel.this.userMap.get(sid);
        }

        public ArrayList<ArrayList<ApusUser>> getGroups() {
            return this.sortedGroups;
        }

        /** Applies status changes to the loaded users and returns the users of the groups that changed. */
        public ArrayList<ApusUser> applyFriendChanges(JSONArray changes) {
            ArrayList pending = this.sortedGroups.get(0);
            ArrayList friends = this.sortedGroups.get(1);
            ArrayList changed = new ArrayList<>();
            int length = changes.length();
            boolean friendsChanged = false;
            boolean pendingChanged = false;
            for (int i = 0; i < length; i++) {
                JSONObject change = changes.optJSONObject(i);
                String sid = MemeUtils.optStringOrNull(change, "svalue");
                int status = change.optInt("nvalue", 0);
                int mtime = change.optInt("mtime", 0);
                ApusUser user = (ApusUser) ShareModel.this.userMap.get(sid);
                if (user != null) {
                    int oldStatus = user.friendship;
                    boolean statusChanged = oldStatus != status;
                    user.friendship = status;
                    user.friendSince = mtime;
                    if (statusChanged) {
                        // Only moves out of status 0 or status 1 shift a user between lists. Any
                        // other old status updates the fields in place and leaves the lists as
                        // they are.
                        if (oldStatus == 0) {
                            pending.remove(user);
                            if (status == 1) {
                                friends.add(user);
                                friendsChanged = true;
                                pendingChanged = true;
                            } else {
                                pendingChanged = true;
                            }
                        } else if (oldStatus == 1) {
                            friends.remove(user);
                            friendsChanged = true;
                            if (status == 0) {
                                pending.add(user);
                                pendingChanged = true;
                            }
                        }
                    }
                }
            }
            if (pending.size() > 0 && pendingChanged) {
                Collections.sort(pending, new UserRankOrderComparator());
            }
            // The result holds whole groups, not only the users that changed. If pending and
            // friends both changed, every user in both groups is returned and then written back to
            // the table.
            if (pendingChanged) {
                changed.addAll(pending);
            }
            if (friends.size() > 0 && friendsChanged) {
                Collections.sort(friends, new UserNameOrderComparator());
            }
            if (friendsChanged) {
                changed.addAll(friends);
            }
            // The listeners are always notified, even when no change matched a known user.
            this.handler.post(new ShareModel$FriendModel$9(this));
            return changed;
        }

        @Override
        public void onReady(Object result) {
        }

        public void pushFriendUpdates(ArrayList<ApusUser> users) {
            int success = 1;
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            for (ApusUser user : users) {
                String[] args = {user.serverId};
                ops.add(ContentProviderOperation.newUpdate(PhotoCalendarContract.UsersTable.contentUri)
                        .withSelection("sid = ?", args).withValues(user.toContentValues()).build());
            }
            // If the batch returns null or throws, success is 0 and listeners are not notified. An
            // empty user list keeps success at 1 and still notifies them.
            if (ops != null && ops.size() > 0) {
                try {
                    success = this.context.getContentResolver()
                            .applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", ops) != null ? 1
                            : 0;
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                    success = 0;
                } catch (OperationApplicationException e1) {
                    e1.printStackTrace();
                    success = 0;
                }
            }
            if (success != 0) {
                this.handler.post(new ShareModel$FriendModel$8(this));
            }
        }

        public void deleteFriends(HashSet<String> sids) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            Iterator<String> iterator = sids.iterator();
            while (iterator.hasNext()) {
                String[] args = {iterator.next()};
                ops.add(ContentProviderOperation.newDelete(PhotoCalendarContract.UsersTable.contentUri)
                        .withSelection("sid = ?", args).build());
            }
            int success;
            if (ops != null && ops.size() > 0) {
                try {
                    success = this.context.getContentResolver()
                            .applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", ops) != null ? 1 : 0;
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                    success = 0;
                } catch (OperationApplicationException e1) {
                    e1.printStackTrace();
                    success = 0;
                }
            } else {
                success = 1;
            }
            // The deleted users also leave the loaded groups.
            if (success != 0) {
                this.handler.post(new ShareModel$FriendModel$7(this, sids));
            }
        }

        /** Writes a page of friends from the server response into the friends table. */
        public void loadFriends(JSONObject response, final String origin) {
            if (response != null) {
                JSONArray friends = response.optJSONArray("friends");
                final String cursor = MemeUtils.optStringOrNull(response, "friend_cursor");
                final int timestamp = response.optInt("timestamp", 0);
                boolean firstLoad;
                if (response.optInt("friend_first_load", 0) == 1) {
                    firstLoad = true;
                } else {
                    firstLoad = false;
                }
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                // On a first load the whole friends table is wiped first, so only users in this
                // page and later pages will remain.
                if (firstLoad) {
                    ops.add(ContentProviderOperation.newDelete(PhotoCalendarContract.UsersTable.contentUri).build());
                }
                // A non-null friend_cursor means more pages are waiting. pendingTag is cleared on
                // the main thread so that requestFriends is allowed to fetch the next page with
                // the same timestamp.
                if (cursor != null) {
                    this.handler.post(new ShareModel$FriendModel$4(this, cursor, origin, timestamp));
                }
                // One ApusUser is reused for every row. toContentValues is called inside each
                // iteration, so each insert takes the values that are current at that point.
                ApusUser user = new ApusUser();
                int length = friends != null ? friends.length() : 0;
                for (int i = 0; i < length; i++) {
                    JSONObject friend = friends.optJSONObject(i);
                    String sid = MemeUtils.optStringOrNull(friend, "id");
                    int friendSince = friend.optInt("friend_since", 0);
                    user.fromJson(friend);
                    ApusUser known = (ApusUser) ShareModel.this.userMap.get(sid);
                    // When the local copy has a later friend_since, its status and time override
                    // the server row. This keeps a local accept, block or decline from being
                    // undone by an older page.
                    if (known != null && friendSince < known.friendSince) { //keep the newer local state
                        user.friendSince = known.friendSince;
                        user.friendship = known.friendship;
                    }
                    boolean keep;
                    // A negative status is never inserted, so declined and removed users stay out
                    // of the table.
                    if (user.friendship >= 0) {
                        keep = true;
                    } else {
                        keep = false;
                    }
                    // Outside a first load, the existing row for the sid is deleted before it is
                    // re-inserted, so each sid keeps a single row. On a first load the table is
                    // already empty, so only rows that will not be kept get a delete.
                    if (!firstLoad || !keep) {
                        String[] args = {sid};
                        ops.add(ContentProviderOperation.newDelete(PhotoCalendarContract.UsersTable.contentUri)
                                .withSelection("sid = ?", args).build());
                    }
                    if (keep) {
                        ContentValues values = user.toContentValues();
                        ops.add(ContentProviderOperation.newInsert(PhotoCalendarContract.UsersTable.contentUri)
                                .withValues(values).build());
                    }
                }
                // Write failures are only logged. The paging and reset below still go ahead.
                if (ops != null && ops.size() > 0) {
                    try {
                        this.context.getContentResolver()
                                .applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", ops);
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    } catch (OperationApplicationException e1) {
                        e1.printStackTrace();
                    }
                }
                // Only the last page, the one with no cursor, stamps lastLoad and reloads
                // the cursor. isRefreshable then blocks another request for 30 seconds.
                if (cursor == null) {
                    this.handler.post(new ShareModel$FriendModel$5(this, origin));
                }
            } else {
                this.handler.post(new ShareModel$FriendModel$6(this, origin));
            }
        }

        @Override
        public boolean consumeCursor(Cursor cursor) {
            loadFromCursor(cursor);
            return true;
        }

        public boolean requestFriends(String cursor, int timestamp) {
            if (this.pendingTag == null) {
                this.pendingTag = ShareModel.this.session.requestFriendList((Handler) null, cursor, timestamp);
            }
            return true;
        }

        public boolean refreshFriendModel(boolean force) {
            if (!isLoading()) {
                if (isQueryReady()) {
                    load(!force);
                } else {
                    this.handler.post(new ShareModel$FriendModel$3(this));
                }
            }
            return true;
        }

        public ApusUser getUserByKey(String email) {
            String sid = this.sidsByEmail.get(email);
            return sid != null ? (ApusUser) ShareModel.this.userMap.get(sid) : null;
        }

        @Override
        public void clearData() {
        }

        @Override
        public void onError(Object error) {
        }

        public String getSidByKey(String username) {
            return this.sidsByUsername.get(username);
        }

        @Override
        public void onUpdate(Object update) {
        }

        public ArrayList<ApusUser> getFriendGroups() {
            // This returns the pending group at index 0, not the friend group, or null when the
            // groups have not been built.
            return this.sortedGroups != null && this.sortedGroups.size() >= 2 ? this.sortedGroups.get(0) : null;
        }

        public boolean isLoaded() {
            // This returns the loading flag as it stands.
            return this.loading;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public boolean isRefreshable() {
            int now = (int) (System.currentTimeMillis() / 1000);
            // A timestamp of 0 or less means the friends were never loaded, so a refresh is
            // allowed. Otherwise a refresh needs 30 seconds to have passed or valid to be true.
            // Example: a stamp of 1000 with now at 1025 gives false unless valid is set.
            return this.lastLoad <= 0 || now - this.lastLoad > 30 || this.valid;
        }
    }

    /**
     * Interface implemented by UI components that need to react to ShareModel data change events.
     */
    /**
     * Checks the chat room and runs the share sync jobs, on the worker.
     */
    private class SyncJobs extends MyJob<Void> {
        @Override
        public void run() {
            ShareModel.this.checkChatRoom();
            ShareModel.this.syncManager.workSyncJobs(true);
        }
    }

    public interface ShareListener {

        void onFriendsLoaded(HashMap<String, JSONObject> friends);

        void onCalendarsReceived(JSONArray calendars);

        void onCalendarsRemoved(JSONArray calendars, boolean removed);

        void onShareDataLoaded(JSONObject data, String origin);

        void onLoadingChanged(boolean loading);

        void onFlagChanged(boolean flagged, String sid);

        void onUsersChanged(ArrayList<ApusUser> users);

        void onCalendarsStored(JSONArray calendars, boolean stored);

        void onCalendarStateChanged(String sid);

        void onCalendarsUpdated(String sid);

        void onIncomingUpdated(String sid);

        void onBlockedUpdated(String sid);

        void onRefreshRequested();
    }
}
