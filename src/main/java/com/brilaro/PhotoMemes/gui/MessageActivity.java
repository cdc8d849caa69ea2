/*
 * Shows a horizontally scrolling list of pending alerts and lets the user open their media,
 * preview a sender, and accept or decline friend requests and calendar shares. Alert rows are
 * ContentValues kept in alerts, whose index is also the adapter position. Each row's JSON "extra"
 * is parsed and cached in alertExtras by the row's _id, and sender users are cached in users,
 * often under several keys at once (server id, nickname, username). New rows go through
 * refreshAlerts, which resolves their users and requests remote media; replies to request 49 reach
 * applySyncData, which fills the media cache and rebinds the matching card. Share-model callbacks
 * run through handler, reconcile the user cache and drop alerts whose user or share no longer
 * applies, and refreshMenuHelper cancels notifications, releases cached images and finishes the
 * screen.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.AlertManager;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.gui.widget.FACircleImageView;
import com.brilaro.PhotoMemes.gui.widget.FAImageView;
import com.brilaro.PhotoMemes.gui.widget.ThumbnailCallback;
import com.brilaro.PhotoMemes.model.Album;
import com.brilaro.PhotoMemes.model.ApusUser;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.MediaEntry;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.CursorModel;
import com.brilaro.PhotoMemes.model.ShareModel;
import com.brilaro.PhotoMemes.model.UserStore;
import com.brilaro.PhotoMemes.sync.MyJob;
import com.brilaro.PhotoMemes.sync.SyncManager;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.ThemeResources;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that displays any pending alerts
 */
public class MessageActivity extends BaseActivity
        implements AlertManager.AlertListener,
        ThumbnailCallback, ShareModel.ShareListener {
    /**
     * Created for each list in setupGestures together with gestureListener; both are set to null
     * in onDestroy.
     */
    GestureDetector gestureDetector = null;
    private GestureListener gestureListener = null;
    RecyclerView recyclerView = null;
    AlertAdapter adapter = null;
    private LinearLayoutManager layoutManager = null;

    /**
     * Live alert rows in display order; the adapter reads this same list through refreshCalendar,
     * so every add or remove here must be followed by an adapter notification before the next
     * layout pass.
     */
    final ArrayList<ContentValues> alerts = new ArrayList<>();
    /**
     * Parsed "extra" JSON of each alert, keyed by the row's _id; filled lazily by the ensure
     * methods and by the adapter's bind code, and read by openAlert, previewUser and the removal
     * logic.
     */
    final LongSparseArray<JSONObject> alertExtras = new LongSparseArray<>();

    // cache of information that may have come from the cloud
    private final HashMap<String, MediaEntry> mediaItemsByKey = new HashMap<>();
    /**
     * Request tag returned by requestRemoteMedia for each media sid, so ensureSessionUser asks the
     * server for a given sid at most once while this screen lives.
     */
    private final HashMap<String, String> syncTagsBySid = new HashMap<>();
    LongSparseArray<Album> shareInfos = new LongSparseArray<>();

    /**
     * Cached sender users; one ApusUser object is often stored under several keys at once (server
     * id, nickname, username or alert key), so removal code must remove every key of a user.
     */
    final HashMap<String, ApusUser> users = new HashMap<>();
    private ImageButton closeButton;
    private View rootView;
    /**
     * _id of the alert the list should first center on, taken from the launching intent;
     * onAlertsLoaded resets it to -1 after its first scroll so later loads scroll to the last card
     * instead.
     */
    long cardId = -1;

    /**
     * Only carried through the saved instance state in onSaveInstanceState and
     * onRestoreInstanceState.
     */
    private int scrollPos = 0;
    private FrameLayout alertHolder = null;
    /**
     * True while a viewer opened by openAlert is showing; blocks openAlert and previewUser, and is
     * cleared when onActionResult receives event 27.
     */
    private boolean zooming = false;
    /**
     * Latest rows from onAlertsLoaded keyed by _id; refreshMenuHelper uses them in place of alerts
     * when cancelling notifications, so rows removed from the screen are cancelled too.
     */
    final LongSparseArray<ContentValues> updatedAlerts = new LongSparseArray<>();
    /**
     * Spacing decorations for the two orientations; clearSelection and onConfigurationChanged
     * attach the one matching the current orientation.
     */
    private final RecyclerView.ItemDecoration portraitScrollListener = new MessageSpacingDecorationPrimary(this);
    private final RecyclerView.ItemDecoration landscapeScrollListener = new MessageSpacingDecorationSecondary(this);
    TextView countText;
    /**
     * Alert ids handled by the previous refreshAlerts pass; rows not in this set are treated as
     * new and get their users and media resolved.
     */
    private final HashSet<Long> seenAlertIds = new HashSet<>();
    PhotoCalendarApplication app = null;

    // scroll the list to the given position
    private void handleRequestDone(int pos) {
        // Posting defers the scroll to a later handler pass, after the caller has issued its
        // adapter change; the position travels in the job and is read back from args[0] inside
        // run.
        handler.post(new MyJob<Integer>(pos) {
            @Override
            public void run() {
                int pos = args[0];
                recyclerView.scrollToPosition(pos);
            }
        });
    }

    /**
     * Resolves the owner of a type 5 alert into the user cache. When the row is new to
     * alertExtras, or its "owner" nickname is not yet cached, the owner is looked up through the
     * share model (resolveOwner, then getUser), then in the existing cache, and finally a
     * placeholder holding only nickname and server id is created. The parsed extra is stored for
     * the row in every case.
     */
    private void ensureUser(ContentValues cv) {
        long alertId = cv.getAsLong("_id");
        JSONObject extra = null;
        // A row whose "extra" is not valid JSON leaves extra null; the null is still stored for
        // the row at the end of the method.
        try {
            extra = new JSONObject(cv.getAsString("extra"));
        }
        catch (Exception x) {
            x.printStackTrace();
        }
        String sid = MemeUtils.optStringOrNull(extra, "sid");
        String owner = MemeUtils.optStringOrNull(extra, "owner");
        // cache the extra data
        JSONObject cachedExtra = alertExtras.get(alertId, null);
        // check to see if we have the user
        // does not mean the sender has already authorized the share
        ShareModel sharer = ModelRegistry.getInstance().getSyncHandler();
        // entry could exist in the map based on username
        // since this fires before the user sync
        // we always check for the existence of the user
        if (cachedExtra == null || (owner != null && !users.containsKey(owner))) {
            // resolveOwner maps the alert's sid and owner nickname to a server user id; only a
            // non-null id is used for getUser.
            String userid = sharer.resolveOwner(sid, owner, null);
            ApusUser u = null;
            if (userid != null) {
                u = sharer.getUser(userid);
            }
            if (u == null) { // check if user already exists
                u = users.get(owner);
            }
            // The placeholder is stored under both the nickname and the server id so later lookups
            // by either key find the same object; cards keep the default avatar until a user with
            // a server id replaces it.
            if (u == null) { // empty placeholder
                u = new ApusUser();
                u.nickname = owner;
                u.serverId = userid;
                users.put(owner, u);
                users.put(userid, u);
            }
            // Re-storing under the nickname also caches a user found through the share model,
            // which the two branches above do not store.
            users.put(owner, u);
        }
        alertExtras.put(alertId, extra);
    }

    /**
     * Handles the accept and decline buttons of a type 5 card. The owner nickname comes from the
     * cached extra, the user from the cache, and the response is sent only when that user has a
     * server id; otherwise the click does nothing, which matches bindCalendarCard showing the
     * buttons only for such users.
     */
    void respondToAlert(ContentValues cv, boolean accept) {
        // get the database id for the alert
        long apusAlertId = cv.getAsLong("_id");
        // For a calendar-share row the alert_key column holds the calendar sid, which sendResponse
        // uses both in the response and to find the rows to remove.
        String sid = cv.getAsString("alert_key");
        // get the owner nickname from the cache for easy lookup
        String owner = (String) MemeUtils.optStringOrNull(alertExtras.get(apusAlertId), "owner");
        // get the ApusUser from the cache
        ApusUser user = users.get(owner);
        if (user != null) {
            if (user.serverId != null) {
                sendResponse(sid, user.serverId, accept);
            }
        }
    }

    /**
     * Opens the share view for the given user, passing this account's sid together with the user's
     * server id, nickname and avatar URL.
     */
    void shareCalendarWith(ApusUser user) {
        showShareView(CalendarModel.getInstance().getAccountState().getSid(), user.serverId, user.nickname,
                user.avatarUrl, 0);
    }

    /**
     * Answers a calendar share and removes every alert it settles. A one-element JSON array
     * describing the share is handed to the share model's onCalendarsReceived, with nvalue 2 for
     * accept and 0 for decline. The sync manager's alerts for the calendar are cleared, then type
     * 4 rows keyed by the sharing user's id and type 5 rows keyed by the calendar sid are dropped
     * from the list and marked inactive in the database.
     */
    private void sendResponse(String apusCalname, String userid, boolean accept) {
        UserStore user = CalendarModel.getInstance().getAccountState();
        JSONObject o = new JSONObject();
        MemeUtils.putString(o, "sid", apusCalname); // send in calendar album
        MemeUtils.putString(o, "owner", userid); // send in user object
        MemeUtils.putString(o, "local_str", user.getSid()); // send in user object
        MemeUtils.putLong(o, "local", -1L); // send in user object
        // Example: accept gives nvalue 2 and decline gives 0; local_str carries this account's sid
        // and local is fixed at -1.
        MemeUtils.putInt(o, "nvalue", accept ? 2 : 0); // state
        ShareModel sm = ModelRegistry.getInstance().getSyncHandler();
        JSONArray ja = new JSONArray();
        ja.put(o);
        sm.onCalendarsReceived(ja);
        // remove alert from sync manager
        SyncManager sync = ModelRegistry.getInstance().getSyncManager();
        sync.clearCalendarAlerts(apusCalname);
        // remove from alert list UI
        int count = alerts.size();
        HashSet<Long> updates = new HashSet<>();
        // Rows are removed in place, so i and count step back after each removal. Example: with
        // rows A, B, C and B matching at i = 1, B is removed, i drops to 0 and is incremented back
        // to 1, now pointing at C, with count 2.
        for (int i = 0; i < count; i++) {
            ContentValues cv2 = alerts.get(i);
            long alertId = cv2.getAsLong("_id");
            int atype2 = cv2.getAsInteger("type");
            String remoteSid2 = cv2.getAsString("alert_key");
            if (atype2 == 4) {
                if (remoteSid2.equals(userid)) {
                    updates.add(Long.valueOf(alertId));
                    // remove from active alerts
                    alerts.remove(i);
                    i--;
                    count--;
                }
            }
            else if (atype2 == 5) {
                if (remoteSid2.equals(apusCalname)) {
                    updates.add(Long.valueOf(alertId));
                    // remove from active alerts
                    alerts.remove(i);
                    i--;
                    count--;
                }
            }
        }
        // update alert state in db
        if (updates.size() > 0) {
            // Ids are gathered during the scan and written afterwards; -1 marks the alert
            // inactive, the same state onAlertsLoaded filters out on the next load.
            for (Long alertId : updates) {
                // mark alert inactive
                PhotoDatabase.setAlertActive(getApplicationContext(),
                        alertId.longValue(), -1);
            }
        }
        // update UI async
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                SyncManager sMan = ModelRegistry.getInstance().getSyncManager();
                // When the last alert is gone, all three kinds of sync-manager alerts are cleared
                // and showNoAlerts closes the screen.
                if (alerts.size() == 0) {
                    sMan.clearFriendAlerts(null);
                    sMan.clearCalendarAlerts(null);
                    sMan.clearMediaAlerts(null);
                    showNoAlerts();
                }
            }
        });
    }

    /**
     * Removes, and marks inactive in the database, every row of types 4, 5, 6 or 7 tied to any key
     * in uids. The key depends on the type: type 6 compares the extra's "sender" and "nickname",
     * type 4 the row's "data" and "alert_key" columns, and types 5 and 7 the extra's "owner". The
     * adapter is not notified here; every caller does it afterwards.
     */
    private void removeAlertsFor(HashSet<String> uids) {
        // The same in-place removal pattern as sendResponse: i and count step back after each
        // removal so the next row is not skipped.
        int count = alerts.size();
        for (int i = 0; i < count; i++) {
            ContentValues cv = alerts.get(i);
            int atype2 = cv.getAsInteger("type");
            long desiredId = cv.getAsLong("_id");
            if (atype2 == 6 ||
                    atype2 == 4 ||
                    atype2 == 7 ||
                    atype2 == 5
                    ) {
                JSONObject extra = alertExtras.get(desiredId);
                boolean matched = false;
                // Example: uids {"s1", "bob"} removes a type 6 row whose extra has sender "s1",
                // and also one whose sender differs but whose nickname is "bob".
                if (atype2 == 6) {
                    String owner = (String) MemeUtils.optStringOrNull(extra, "sender");
                    String nickname = (String) MemeUtils.optStringOrNull(extra, "nickname");
                    if (uids.contains(owner) ||
                        uids.contains(nickname)) {
                        matched = true;
                    }
                }
                else if (atype2 == 4) {
                    // Friend-request rows carry the user in their columns rather than in the
                    // extra: data is the nickname and alert_key the server id, matching how
                    // ensureSharer caches them.
                    String remoteStr = cv.getAsString("data");
                    String remoteSid2 = cv.getAsString("alert_key");
                    if (uids.contains(remoteSid2) || uids.contains(remoteStr)) {
                        matched = true;
                    }
                }
                else if (atype2 == 5) {
                    String owner = (String) MemeUtils.optStringOrNull(extra, "owner");
                    if (uids.contains(owner)) {
                        matched = true;
                    }
                }
                else {
                    // Only type 7 reaches this branch, matched on its extra "owner" like type 5.
                    String userid = (String) MemeUtils
                            .optStringOrNull(extra, "owner");
                    if (uids.contains(userid)) {
                        matched = true;
                    }
                }
                // Rows of types 1, 2 and 3 are never removed here, whatever their content.
                if (matched) {
                    PhotoDatabase.setAlertActive(getApplicationContext(),
                            desiredId, -1);
                    alerts.remove(i);
                    i--;
                    count--;
                }
            }
        }
    }

    /**
     * Resolves a confirmed single tap into an action on the card under it. A tap inside the card's
     * avatar view (R.id.user) previews the sender; anywhere else opens the alert. Returns true
     * whenever a card lay under the tap, whichever action ran, and false when the tap hit empty
     * space or the list is gone.
     */
    private boolean onSingleTapAt(float x, float y) {
        boolean touched = false;
        if (recyclerView != null) {
            // x and y are in the list's coordinates, as delivered by the gesture detector for
            // touches on the list.
            View v = recyclerView.findChildViewUnder(x, y);
            if (v != null) {
                // check whether the tap hit the user avatar
                View cardUser = v.findViewById(R.id.user);
                if (cardUser != null) {
                    // Converts the tap to card-relative coordinates so it can be compared with the
                    // avatar's left and top. Example: card left 400 and tap x 450 give fx 50; an
                    // avatar at left 16 and 48 wide spans 16 to 64, so the tap is inside.
                    int itemLeft = v.getLeft();
                    int itemTop = v.getTop();
                    float fx = x - itemLeft;
                    float fy = y - itemTop;
                    touched = true;
                    int bigImgLeft = (int) cardUser.getLeft();
                    int bigImgTop = (int) cardUser.getTop();
                    // touched is first assumed true and cleared when the point falls outside any
                    // edge of the avatar's rectangle; cards without an avatar view keep it false
                    // and open the alert.
                    if (fx < bigImgLeft ||
                            fy < bigImgTop ||
                            fx > bigImgLeft + cardUser.getWidth() ||
                            fy > bigImgTop + cardUser.getHeight()) {
                        touched = false;
                    }
                }
                int pos = recyclerView.getChildAdapterPosition(v);
                if (touched) {
                    previewUser(pos);
                }
                else {
                    openAlert(pos);
                }
                // Reset to true so the caller reports the tap as consumed for both outcomes.
                touched = true;
            }
        }
        return touched;
    }

    /**
     * Resolves the sender of a type 6 alert into the user cache. When the row is new or its
     * "sender" is not cached, the share model is asked first via findUserByKey; a found user is
     * cached under both sender and nickname, otherwise the cache is tried by sender then nickname,
     * and as a last resort a placeholder holding username and nickname is stored under both keys.
     * The parsed extra is stored for the row in every case.
     */
    private void ensureSender(ContentValues cv) {
        long persistentKey = cv.getAsLong("_id");
        JSONObject extra = null;
        try {
            extra = new JSONObject(cv.getAsString("extra"));
        }
        catch (Exception x) {
            x.printStackTrace();
        }
        // cache the extra data
        JSONObject cachedExtra = alertExtras.get(persistentKey, null);
        // check to see if we have the user
        // does not mean the sender has already authorized the share
        ShareModel sharer = ModelRegistry.getInstance().getSyncHandler();
        // entry could exist in the map based on username
        // since this fires before the user sync
        // we always check for the existence of the user
        String owner = MemeUtils.optStringOrNull(extra, "sender");
        // The nickname is kept as a second key because bindChatCard and removeAlertsFor also fall
        // back to it when the sender key is missing.
        String nickname = MemeUtils.optStringOrNull(extra, "nickname");

        // Only a new row or an uncached sender triggers lookups; a row seen before with a cached
        // sender skips straight to storing its extra.
        if (cachedExtra == null || (owner != null && !users.containsKey(owner))) {
            // the server returned share info
            ApusUser u = sharer.findUserByKey(owner);
            // or we use the cache
            if (u == null) {
                // try to lookup from username
                u = users.get(owner);
                // A user already cached under either key is reused as is, so a sender known only
                // by nickname stays cached under the nickname only.
                if (u == null) {
                    u = users.get(nickname);
                }
            } else {
                // we need to cache both
                users.put(nickname, u);
                users.put(owner, u);
            }
            // The placeholder has no server id, so bindChatCard keeps the default avatar and
            // loading spinner and hides the card's buttons until a refresh supplies a real user.
            if (u == null) { // empty placeholder
                u = new ApusUser();
                u.username = owner;
                u.nickname = nickname;
                users.put(nickname, u);
                users.put(owner, u);
            }
        }
        alertExtras.put(persistentKey, extra);
    }

    /**
     * Handles the yes and no buttons of a type 4 card. The row's alert_key is the cache key
     * ensureSharer stored the user under, so the lookup finds that entry.
     */
    void acceptOrDeclineFriend(ContentValues cv, boolean accept) {
        cv.getAsLong("_id");
        // get the owner id for easy lookup
        String owner = cv.getAsString("alert_key");
        // get the ApusUser from the cache
        ApusUser user = users.get(owner);
        if (accept) {
            acceptFriend(user);
        }
        else {
            declineFriend(user);
        }
    }

    /**
     * Accepts one friend request through the share model on behalf of this account, clears the
     * sync manager's friend alerts for the user, then removes only the type 4 rows whose alert_key
     * equals the user's server id and marks them inactive. Other alerts from the same user stay,
     * unlike declineFriend.
     */
    private void acceptFriend(ApusUser user) {
        ShareModel sm = ModelRegistry.getInstance().getSyncHandler();
        UserStore u = CalendarModel.getInstance().getAccountState();
        ArrayList<ApusUser> list = new ArrayList<ApusUser>();
        list.add(user);
        // backend impl.
        sm.acceptFriends(list, u.getSid());
        // cleanup sync manager
        SyncManager sMan = ModelRegistry.getInstance().getSyncManager();
        // Clearing the sync-manager entry first keeps the same request from being offered again
        // after this screen drops the row.
        sMan.clearFriendAlerts(user.serverId);
        // remove matching friend request alerts
        HashSet<Long> removed = new HashSet<>();
        int count = alerts.size();
        // In-place removal as in sendResponse; the ids are written to the database only after the
        // scan completes.
        for (int i = 0; i < count; i++) {
            ContentValues cv2 = alerts.get(i);
            long alertId = cv2.getAsLong("_id");
            int atype2 = cv2.getAsInteger("type");
            String remoteSid = cv2.getAsString("alert_key");
            if (atype2 == 4 &&
                    remoteSid.equals(user.serverId)) {
                removed.add(alertId);
                // remove from active alerts
                alerts.remove(i);
                i--;
                count--;
            }
        }
        // update alert state in db
        if (removed.size() > 0) {
            // Each id is marked -1, which onAlertsLoaded treats as a dead row on the next load.
            for (Long alertId : removed) {
                // mark alert inactive
                PhotoDatabase.setAlertActive(getApplicationContext(),
                        alertId.longValue(), -1);
            }
        }
        // update UI
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                SyncManager sMan = ModelRegistry.getInstance().getSyncManager();
                // An empty list clears every kind of sync-manager alert and closes the screen
                // through showNoAlerts.
                if (alerts.size() == 0) {
                    sMan.clearFriendAlerts(null);
                    sMan.clearCalendarAlerts(null);
                    sMan.clearMediaAlerts(null);
                    showNoAlerts();
                }

            }
        });
    }

    /**
     * Applies the server reply to a request 49 (remote media fetch): updates a cached friend from
     * the first "friends" element, caches the returned media item in mediaItemsByKey under both
     * its "id" and "hash" values, starts a calendar sync when allowed, and rebinds the matching
     * card if it is on screen. The friend update touches only a user cached under the reply's
     * nickname.
     */
    private void applySyncData(JSONObject serverResult) {
        String nickname = MemeUtils.optStringOrNull(serverResult, "nickname");
        JSONObject mediaItem = serverResult.optJSONObject("media");
        JSONObject cal = serverResult.optJSONObject("calendar");
        // we always have zero or one friends
        JSONArray friends = serverResult.optJSONArray("friends");
        SyncManager sync = ModelRegistry.getInstance().getSyncManager();
        int friendCount = 0;
        // friendCount is assigned inside the condition so the branch is entered only when the
        // array has at least one element; only element 0 is read.
        if (friends != null && (friendCount = friends.length()) > 0) {
            JSONObject friend = friends.optJSONObject(0);
            if (users.containsKey(nickname)) {
                ApusUser user = users.get(nickname);
                int oldFriendSince = user.friendSince;
                int oldFriendStatus = user.friendship;
                int modifiedSince = MemeUtils.optIntOrDefault(friend,
                        "friend_since", 0);
                // update friend map
                // check precedence
                int mtime = MemeUtils.optIntOrDefault(friend,
                        "mtime", 0);
                // The reply's fields are applied only when its mtime is not older than the cached
                // user's modifiedTime. Example: cached modifiedTime 100 and reply mtime 100
                // applies; reply mtime 99 is ignored.
                if (mtime >= user.modifiedTime) {
                    user.fromJson(friend);
                }
                // friend_since precedence: the reply's friendship state is taken only when its
                // friend_since is not older than the user's current value; otherwise the values
                // from before fromJson are restored. Example: current 500 and reply 600 take the
                // reply's 600 and status; a reply with 400 keeps the old pair.
                if (modifiedSince < user.friendSince) { // reset the old value
                    user.friendSince = oldFriendSince;
                    user.friendship = oldFriendStatus;
                } else {
                    user.friendSince = modifiedSince;
                    user.friendship = MemeUtils.optIntOrDefault(friend, "status", 0);
                }
                users.put(user.serverId, user);
                // Friendship -1 or -2 evicts the user under its server id, the reply nickname and
                // its username, and clears its friend alerts; friendship 1 only clears the friend
                // alerts.
                if (user.friendship == -1 || user.friendship == -2) {
                    // clean up
                    users.remove(user.serverId);
                    users.remove(nickname);
                    if (user.username != null) {
                        users.remove(user.username);
                    }
                    sync.clearFriendAlerts(user.serverId);
                }
                else if (user.friendship == 1) {
                    // remove from sync list since we are friends
                    sync.clearFriendAlerts(user.serverId);
                }
            }
        }
        String calendarSid = null;
        String photoSid = null;
        String photoHash = null;
        // update cached media
        if (mediaItem != null) {
            // photoSid holds the item's "calendar" field and calendarSid its "id" field; both,
            // with the hash, are used below as cache and alert keys.
            photoSid = (String) MemeUtils.optStringOrNull(
                    mediaItem, "calendar"); // server side calendar id
            calendarSid = (String) MemeUtils.optStringOrNull(
                    mediaItem, "id"); // unique id of media
            photoHash = (String) MemeUtils.optStringOrNull(
                    mediaItem, "hash"); // content hash of media
            // An item already cached under its id or its hash is not rebuilt, so a second reply
            // for the same media leaves the first entry untouched.
            if (!mediaItemsByKey.containsKey(calendarSid)
                    && !mediaItemsByKey.containsKey(photoHash)) {
                MediaEntry me = new MediaEntry();
                me.type  = MemeUtils
                        .optIntOrDefault(mediaItem, "mimetype", 0);
                me.sid = calendarSid;
                me.label = (String) MemeUtils
                        .optStringOrNull(mediaItem, "label");
                me.desc = (String) MemeUtils
                        .optStringOrNull(mediaItem, "desc");
                me.day = MemeUtils.optIntOrDefault(mediaItem, "day", 0);
                me.time  = MemeUtils.optIntOrDefault(mediaItem, "time", 0);
                // Type 3 items take their content from getNoteContent; every other type gets the
                // media URL as both content and path, which bindPhotoAddedCard then loads.
                if (me.type == 3) {
                    me.content = CalendarModel.getInstance().getNoteContent(mediaItem);
                } else {
                    String remoteBase = CalendarModel.getInstance().getMediaUrl(mediaItem);
                    me.content = remoteBase;
                    me.path = remoteBase;
                }
                // Audio and video attr is stored as "attr:|r|:audio" or "attr:|r|:video". Example:
                // attr "x" and r -3 give "x:3:audio", and the audio binders read the 3 back from
                // the second part as the sound type.
                if (me.type == 1) {
                    me.attr = String.format(Locale.US, "%s:%d:audio",
                            MemeUtils.optStringOrNull(mediaItem, "attr")
                            , Math.abs(MemeUtils.optIntOrDefault(mediaItem, "r", 0)));
                } else if (me.type == 2) {
                    me.attr = String.format(Locale.US, "%s:%d:video",
                            MemeUtils.optStringOrNull(mediaItem, "attr")
                            , Math.abs(MemeUtils.optIntOrDefault(mediaItem, "r", 0)));
                } else {
                    me.attr = (String) MemeUtils.optStringOrNull(mediaItem, "attr");
                }
                mediaItemsByKey.put(calendarSid, me);
                mediaItemsByKey.put(photoHash, me);
            }
        }
        // Syncs the item's calendar when the sync mode is 2 or a usable network is available.
        if (mediaItem != null && photoSid != null) {
            if (CalendarModel.getInstance().getSyncMode() == 2 ||
                    MemeUtils.hasUsableNetwork(this)) {
                app.syncCalendar(photoSid);
            }
        }
        // auto fill sync updates
        if (calendarSid != null
                && photoHash != null) {
            // Finds the first row whose alert_key equals the media id or hash; with no match,
            // index ends equal to count and no attached holder has that position, so the method
            // returns before binding.
            int count = alerts.size();
            int index = 0;
            for ( ; index < count; index++) {
                ContentValues cv = alerts.get(index);
                String alertKey = (String) cv
                        .getAsString("alert_key");
                if (alertKey.equals(calendarSid) ||
                        alertKey.equals(photoHash)) {
                    break;
                }
            }
            // find ui item pos
            AlertAdapter.AlertViewHolder holder = (AlertAdapter.AlertViewHolder)
                    recyclerView.findViewHolderForAdapterPosition(index);
            // update UI
            if (holder == null) {
                return;
            }
            // Only a card currently attached to the list is rebound; an off-screen card picks up
            // the cached media through onBindViewHolder when it scrolls back in.
            final View v = holder.itemView;
            adapter.bindPhotoAddedCard(v, index);
        }
    }

    /**
     * Opens the alert under the finger whether or not the press lands on the avatar, and returns
     * true only when a card lay under the point.
     */
    private boolean onLongPressAt(float x, float y) {
        boolean touched = false;
        // called when user hold one finger to the screen
        View v = null;
        v = recyclerView.findChildViewUnder(x, y);
        if (v != null) {
            int pos = recyclerView.getChildAdapterPosition(v);
            openAlert(pos);
            touched = true;
        }
        return touched;
    }

    /**
     * Resolves the user of a type 4 (friend request) alert from the row's columns: alert_key is
     * the user's server id and data the nickname. When the row is new or its key is not cached,
     * getUser is tried first; otherwise a placeholder is built whose friendship comes from the
     * "atter" column and friendSince from "target". The user is stored under both keys and the
     * parsed extra under the row id.
     */
    private void ensureSharer(ContentValues cv) {
        long alertId = cv.getAsLong("_id");
        JSONObject extra = null;
        try {
            extra = new JSONObject(cv.getAsString("extra"));
        }
        catch (Exception x) {
            x.printStackTrace();
        }
        // cache the extra data
        JSONObject cachedExtra = alertExtras.get(alertId, null);
        // check to see if we have the user
        // does not mean the sender has already authorized the share
        ShareModel sharer = ModelRegistry.getInstance().getSyncHandler();
        // entry could exist in the map based on username
        // since this fires before the user sync
        // we always check for the existence of the user
        String sender = cv.getAsString("data");
        String owner = cv.getAsString("alert_key");
        // The check uses alert_key, the same key acceptOrDeclineFriend later reads from the cache.
        if (cachedExtra == null || (owner != null && !users.containsKey(owner))) {
            int atype = cv.getAsInteger("atter");
            int friendSince = cv.getAsInteger("target");
            ApusUser u = sharer.getUser(owner);
            if (u == null) {
                // placeholder built from the alert data
                u = new ApusUser();
                u.serverId = owner;
                u.nickname = sender;
                u.friendship = atype;
                u.friendSince = friendSince;
            }
            // we need to cache both
            users.put(owner, u);
            // Storing under the nickname lets bindFriendCard, which looks users up by the data
            // column, find the same object.
            users.put(sender, u);
        }
        alertExtras.put(alertId, extra);
    }

    /**
     * Declines a friend request through the share model and then removes every alert of types 4 to
     * 7 tied to the user's server id, nickname or username via removeAlertsFor, not only the
     * friend request itself.
     */
    private void declineFriend(ApusUser user) {
        ShareModel sm = ModelRegistry.getInstance().getSyncHandler();
        UserStore u = CalendarModel.getInstance().getAccountState();
        ArrayList<ApusUser> list = new ArrayList<ApusUser>();
        list.add(user);
        // backend impl.
        sm.declineFriends(list, u.getSid());
        // cleanup sync manager
        SyncManager sMan = ModelRegistry.getInstance().getSyncManager();
        sMan.clearFriendAlerts(user.serverId);
        // remove every alert of this user
        HashSet<String> removed = new HashSet<>();
        // Null nickname and username are left out so removeAlertsFor does not match rows whose key
        // fields are missing.
        removed.add(user.serverId);
        if (user.nickname != null) {
            removed.add(user.nickname);
        }
        if (user.username != null) {
            removed.add(user.username);
        }
        removeAlertsFor(removed);
        // update UI
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                SyncManager sMan = ModelRegistry.getInstance().getSyncManager();
                if (alerts.size() == 0) {
                    sMan.clearFriendAlerts(null);
                    sMan.clearCalendarAlerts(null);
                    sMan.clearMediaAlerts(null);
                    showNoAlerts();
                }

            }
        });
    }

    /**
     * Prepares a type 7 alert: when the row is new or its media sid is not yet in mediaItemsByKey,
     * it requests the media from the server once per sid and resolves the sharing user, whose key
     * is the extra's "owner". The result of the request arrives later through handleServerResponse
     * and applySyncData, which fill mediaItemsByKey and rebind the card.
     */
    private void ensureSessionUser(ContentValues cv) {
        long alertId = cv.getAsLong("_id");
        JSONObject extra = null;
        try {
            extra = new JSONObject(cv.getAsString("extra"));
        }
        catch (Exception x) {
            x.printStackTrace();
        }
        // cache the extra data
        JSONObject cachedExtra = alertExtras.get(alertId, null);
        ShareModel sharer = ModelRegistry.getInstance().getSyncHandler();
        String sid = null;
        // The sid comes from the freshly parsed extra and falls back to the cached one, so a row
        // whose extra no longer parses still uses the sid stored earlier.
        if (extra != null) {
            sid = (String) MemeUtils.optStringOrNull(extra, "sid");
        }
        if (sid == null && cachedExtra != null) {
            sid =  (String) MemeUtils.optStringOrNull(cachedExtra, "sid");
        }
        // since this fires before the user sync
        // we always attempt to asynchronously load the media item
        if (cachedExtra == null || (sid != null && !mediaItemsByKey.containsKey(sid))) {
            // get the uid who shared with us
            String uid = (String) MemeUtils.optStringOrNull(extra, "owner");
            // syncTagsBySid guards against issuing a second request for a sid already in flight,
            // since refreshAlerts can run this again before the reply arrives.
            if (!syncTagsBySid.containsKey(sid)) {
                CalendarModel cm = CalendarModel.getInstance();
                String tag = cm.requestRemoteMedia(handler, sid, uid);
                // The returned tag is registered as a pending request before it is recorded
                // against the sid.
                addPendingRequest(tag);
                // assume we are waiting for this sid
                syncTagsBySid.put(sid, tag);
            }
            // check to see if the user is cached
            ApusUser u = sharer.findUserByKey(uid);
            // or we use the cache
            if (u == null) {
                // Cache fallback, then a placeholder with only the nickname set; without a server
                // id, bindPhotoAddedCard shows the default avatar.
                u = users.get(uid);
                if (u == null) {
                    u = new ApusUser();
                    u.nickname = uid;
                }
            }
            users.put(uid, u);
        }
        // The extra is stored last so the cachedExtra check above saw the state from before this
        // call.
        alertExtras.put(alertId, extra);
    }

    /**
     * Opens the media of the alert at pos in the viewer. A DayInfo is built from the cached extra,
     * or for type 7 from the MediaEntry cached under the extra's sid, and handed to
     * activityHelper.zoomPhoto. Nothing opens while zooming is set, when the row's extra is not
     * cached, for types without a branch here, or for a type 7 alert whose media has not arrived
     * yet.
     */
    private void openAlert(int pos) {
        boolean canOpenMedia = true;
        // check params
        if (zooming) {
            canOpenMedia = false;
        }
        if (canOpenMedia) {
            ContentValues vals = alerts.get(pos);
            int type = vals.getAsInteger("type");
            long pcid = vals.getAsLong("_id");
            JSONObject extra = alertExtras.get(pcid, null);
            if (extra != null) {
                // The extra's "_id" becomes the DayInfo calendar id; -1 when absent.
                long cid = extra.optLong("_id", -1);
                String tagName = "-1";
                String sid = (String) MemeUtils.optStringOrNull(extra, "sid");
                String content = null;
                String path = null;
                String label = null;
                String desc = null;
                DayInfo info = null;
                // mimeType starts at 3 and is set to 0 only for photo content, so type 2 and type
                // 7 subtype 3 alerts open with 3.
                int mimeType = 3;
                int day = 0;
                int time  = 0;
                if (type == 1) {
                    content = (String) MemeUtils.optStringOrNull(extra, "content");
                    path = (String) MemeUtils.optStringOrNull(extra, "path");
                    desc = (String) MemeUtils.optStringOrNull(extra, "desc");
                    day = extra.optInt("day", 0);
                    time  = extra.optInt("time", 0);
                    MemeUtils.optStringOrNull(extra, "media");
                    info = new DayInfo();
                    mimeType = 0;
                }
                else if (type == 7 &&
                        MemeUtils.optIntOrDefault(extra, "type", 0) == 0) {
                    // Depends on applySyncData having cached the media under this sid; the entry's
                    // mediaId is kept in tagName.
                    if (sid != null && mediaItemsByKey.containsKey(sid)) {
                        MediaEntry src = mediaItemsByKey.get(sid);
                        content = src.content;
                        path = src.path;
                        desc = src.desc;
                        day = src.day;
                        time  = src.time;
                        tagName = String.valueOf(src.mediaId);
                        info = new DayInfo();
                        mimeType = 0;
                    }
                }
                else if (type == 2) {
                    label = (String) MemeUtils.optStringOrNull(extra, "label");
                    desc = (String) MemeUtils.optStringOrNull(extra, "desc");
                    day = extra.optInt("day", 0);
                    time  = extra.optInt("time", 0);
                    info = new DayInfo();
                } else if (type == 7 &&
                        MemeUtils.optIntOrDefault(extra, "type", 0) == 3) {
                    if (sid != null && mediaItemsByKey.containsKey(sid)) {
                        MediaEntry src = mediaItemsByKey.get(sid);
                        content = src.content;
                        path = src.path;
                        desc = src.desc;
                        label = src.label;
                        day = src.day;
                        time  = src.time;
                        info = new DayInfo();
                    }
                }
                else if (type == 6) {
                    content = (String) MemeUtils.optStringOrNull(extra, "url");
                    label = (String) MemeUtils.optStringOrNull(extra, "msg");
                    if (content != null) {
                        CalendarModel cm = CalendarModel.getInstance();
                        String site = cm.getSiteUrl();
                        int mimetype = extra.optInt("mimetype", 3);
                        if (mimetype == 3) {
                            if (!content.startsWith(site)) {
                                content = String.format(Locale.US, "%s/%s", site, content);
                            }
                        }
                        else {
                            // compat mode
                            final String oldServer = "http://server-one.example";
                            // For other mimetypes, a URL on one of two fixed older hosts has that
                            // host prefix replaced with the current site, unless the site is that
                            // same host; any other URL is used unchanged.
                            if (content.startsWith(oldServer)) {
                                if (!site.equalsIgnoreCase(oldServer)) { // hard reset
                                    content = content.replace(oldServer, site);
                                }
                            }
                            else {
                                final String oldServer2 = "http://server-two.example";
                                if (content.startsWith(oldServer2)) {
                                    if (!site.equalsIgnoreCase(oldServer2)) {
                                        content = content.replace(oldServer2, site);
                                    }
                                }
                            }
                        }
                        path = content;
                        // The chat text is dropped as the label once a URL is present, so the
                        // viewer shows the linked media with mimeType 0.
                        label = null;
                        mimeType = 0;
                        info = new DayInfo();
                    }
                    else if (label != null) {
                        // A chat with text but no URL still opens, showing only the message as the
                        // label with mimeType 3.
                        info = new DayInfo();
                    }
                }
                // Only non-null fields are copied into the DayInfo, so the viewer keeps its own
                // defaults for missing ones.
                if (info != null) {
                    info.setCalendar(cid);
                    info.setDay(day);
                    info.setTime(time);
                    info.setType(mimeType);
                    if (label != null) {
                        info.setLabel(label);
                    }
                    if (desc != null) {
                        info.setDescription(desc);
                    }
                    if (content != null) {
                        info.setUrl(content);
                    }
                    if (path != null) {
                        info.setPath(path);
                    }
                    if (sid != null) {
                        info.setPostSid(sid);
                    }
                    ArrayList<DayInfo> loadedMedia = new ArrayList<DayInfo>();
                    loadedMedia.add(info);
                    // set only when a viewer is actually opened
                    zooming = true;
                    // The viewer gets a one-item list whose only entry is also the selected item,
                    // at index 0.
                    activityHelper.zoomPhoto(loadedMedia, info, null, 0);
                }
            }
        }
    }

    /**
     * Opens the share view for the sender of the alert at pos. The sender key is the extra's
     * "owner" for types 5 and 7, and the row's data column, then its alert_key, for type 4; type 6
     * and other types open nothing. Only a cached user with a server id is used, since the share
     * view needs it.
     */
    private void previewUser(int pos) {
        boolean canOpenMedia = true;
        // check params
        if (zooming) {
            canOpenMedia = false;
        }
        if (canOpenMedia) {
            ContentValues vals = alerts.get(pos);
            int type = vals.getAsInteger("type");
            long pcid = vals.getAsLong("_id").longValue();
            JSONObject extra = alertExtras.get(pcid, null);
            // check if this alert has been closed
            if (extra != null) {
                ApusUser user = null;
                // A cached placeholder without a server id counts as not found.
                if (type == 5) {
                    String sender = (String) MemeUtils.optStringOrNull(extra, "owner");
                    if (sender != null) {
                        user = users.get(sender);
                        if (user == null || user.serverId == null) {
                            user = null;
                        }
                    }
                }
                else if (type == 7) {
                    String sender = (String) MemeUtils.optStringOrNull(extra, "owner");
                    if (sender != null) {
                        user = users.get(sender);
                        if (user == null || user.serverId == null) {
                            user = null;
                        }
                    }
                }
                else if (type == 6) {
                    // no clip in message
                }
                else if (type == 4) {
                    String sender = vals.getAsString("data");
                    String userNick = vals.getAsString("alert_key");
                    if (sender != null) {
                        user = users.get(sender);
                        if (user == null || user.serverId == null) {
                            user = null;
                        }
                    }
                    // alert_key is tried only when the data column gave no usable user;
                    // ensureSharer caches friend-request users under both values.
                    if (user == null && userNick != null) {
                        user = users.get(userNick);
                        if (user == null || user.serverId == null) {
                            user = null;
                        }
                    }
                }
                if (user != null) {
                    shareCalendarWith(user);
                }
            }
        }
    }

    private void clearSelection() {
        // Replaces any previous list with a new horizontal RecyclerView filling alertHolder, wires
        // gestures and the orientation's spacing decoration, attaches a new adapter, then scrolls
        // to the card whose _id is cardId, or to the last card when none matches. Called once from
        // onCreate.
        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        // attach a new list
        recyclerView = new RecyclerView(this);
        layoutManager = new LinearLayoutManager(this);
        // Horizontal orientation makes the alerts page side by side, which onSingleTapAt and
        // onLongPressAt rely on when mapping points to cards.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new android.support.v7.widget.DefaultItemAnimator());
        recyclerView.setLayoutParams(params);
        recyclerView.setTag("table");
        // Fixed size lets the list skip relayout of itself when only item content changes.
        recyclerView.setHasFixedSize(true);
        // touch controls
        setupGestures();

        // Any orientation other than landscape, including undefined, takes the portrait
        // decoration.
        boolean isPortrait = getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_LANDSCAPE ? true : false;
        if (isPortrait) {
            recyclerView.addItemDecoration(portraitScrollListener);
        }
        else {
            recyclerView.addItemDecoration(landscapeScrollListener);
        }

        alertHolder.addView(recyclerView);
        adapter = new AlertAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // get index to scroll to
        int count = alerts.size();
        // Example: three alerts with cardId matching the second give index 1; with no match the
        // default stays at count - 1 = 2, the last card.
        int index = count - 1;
        int i = 0;
        for( ; i < count; i++) {
            ContentValues cv = alerts.get(i);
            long id = cv.getAsLong("_id");
            if (id == cardId) {
                index = i;
                break;
            }
        }
        // scroll the view and lock the state
        handleRequestDone(index);

    }

    /**
     * Accessor used by the static adapter through its weak reference; returns the activity's own
     * list, not a copy, so positions match alerts exactly.
     */
    private ArrayList<ContentValues> refreshCalendar() {
        return alerts;
    }

    /**
     * Gives the adapter the live alertExtras, into which its bind code also writes lazily parsed
     * extras.
     */
    private LongSparseArray<JSONObject> openAddMenu() {
        return alertExtras;
    }

    /**
     * Gives the adapter the live user cache used to look up avatars and button state.
     */
    private HashMap<String, ApusUser> openMap() {
        return users;
    }

    /**
     * Gives the adapter the live media cache filled by applySyncData.
     */
    private  HashMap<String, MediaEntry> getMediaItems() {
        return mediaItemsByKey;
    }

    /**
     * Processes the current alerts after each load. Rows whose _id was not in the previous pass
     * are routed by type to the matching ensure method; rows already seen are only refreshed, and
     * only type 6 ones. The seen set is then rebuilt from the current rows, so a row that vanishes
     * and returns later is treated as new again.
     */
    final void refreshAlerts() {
        for (ContentValues cv : alerts) {
            long desiredId = cv.getAsLong("_id");
            if (!seenAlertIds.contains(desiredId)) {
                int atype = cv.getAsInteger("type");
                // Type 6 resolves a chat sender, type 4 a friend-request user, type 5 a calendar
                // owner, and type 7 requests its media and owner; other types need no lookup.
                if (atype == 6) {
                    ensureSender(cv);
                }
                else if (atype == 4) {
                    // fetch friend request share info if needed
                    ensureSharer(cv); // this data will be cached in the user map
                }
                else if (atype == 5) {
                    // fetch shared calendar share info if needed
                    ensureUser(cv);
                }
                else if (atype == 7) {
                    // request new media early
                    ensureSessionUser(cv);
                }
                // A new row skips the refresh below, because its extra was just parsed and cached
                // by the ensure call.
                continue;
            }
            int type = cv.getAsInteger("type");
            // For a seen chat row, msg, url and mimetype from the row's current extra are copied
            // into the cached object, so cards keep the same JSON instance while showing the new
            // text.
            if (type == 6) {
                JSONObject extra = alertExtras.get(desiredId, null);
                if (extra != null) {
                    // refresh meta-data
                    try {
                        JSONObject newExtra = new JSONObject(cv.getAsString("extra"));
                        if (newExtra != null) {
                            // mimetype defaults to 3 when missing and is always written back,
                            // while msg and url are written only when present, so a missing value
                            // keeps the old one.
                            int type2 = newExtra.optInt("mimetype", 3);
                            String msg = (String) MemeUtils.optStringOrNull(newExtra, "msg");
                            // update old values with new data
                            if (msg != null) {
                                MemeUtils.putString(extra, "msg", msg);
                            }
                            msg = (String) MemeUtils.optStringOrNull(newExtra, "url");
                            if (msg != null) {
                                MemeUtils.putString(extra, "url", msg);
                            }
                            MemeUtils.putInt(extra, "mimetype", type2);
                        }
                    }
                    catch (Exception x) {
                        x.printStackTrace();
                    }
                }
            }
        }
        // remember the alerts already processed
        seenAlertIds.clear();
        // Example: a pass over ids {1, 2} leaves {1, 2}; if the next pass sees {2, 3}, only 3 is
        // treated as new and the set becomes {2, 3}.
        for (ContentValues cv : alerts) {
            long desiredId = cv.getAsLong("_id");
            seenAlertIds.add(desiredId);
        }
    }

    /**
     * Called once the list becomes empty: posts a "no alerts" message through the application and
     * then closes the screen with refreshMenuHelper.
     */
    final void showNoAlerts() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                app.showMessage(R.string.no_alerts, true, 1);
                refreshMenuHelper();
            }
        });
    }

    /**
     * A new listener and detector are made for each list; touches on the list go to a
     * MessageTouchListener created for this activity.
     */
    private void setupGestures() {
        gestureListener = new GestureListener(this);
        gestureDetector = new GestureDetector(getApplicationContext(), gestureListener);
        recyclerView.setOnTouchListener(new MessageTouchListener(this));
    }

    /**
     * Turns detector callbacks into card actions. The activity is held weakly, so a lingering
     * detector does not keep a finished activity reachable, and every callback checks that the
     * activity still exists.
     */
    private static class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private final WeakReference<MessageActivity> activityRef;

        public GestureListener(MessageActivity act) {
            activityRef = new WeakReference<MessageActivity>(act);
        }

        /**
         * Returning true reports the down event as handled so the detector keeps tracking the
         * gesture and can later report long presses and confirmed taps.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            // called when user touches the screen in any way
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // called when user hold one finger to the screen
            float x = e.getX();
            float y = e.getY();
            if (activityRef.get() != null) {
                activityRef.get().onLongPressAt(x, y);
            }
        }

        /**
         * Confirmed single taps arrive only after the detector has ruled out a double tap; false
         * is returned once the activity is gone.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
            return activityRef.get() != null ? activityRef.get().onSingleTapAt(x, y) : false;
        }
    }

    /**
     * Adapter that reads rows, extras, users and media from the activity through a weak reference,
     * so positions are indices into the activity's alerts list. It maps each alert to a view type
     * from the alert type and, for type 7, the extra's "type"; binds each card kind; records every
     * image key it loads so refreshMenuHelper can evict them; and maps image URLs to media sids
     * for onThumbnail.
     */
    static class AlertAdapter extends RecyclerView.Adapter {
        final long itemId = -1L;
        protected FrameLayout.LayoutParams params = null;
        boolean hasLoadedImage = false;
        private final HashSet<String> loadedKeys = new HashSet<String>();
        private final HashMap<String, String> mediaIdsByKey = new HashMap<String, String>();
        final Context context;
        private final int maxImageSize;
        final WeakReference<MessageActivity> activityRef;

        /**
         * Only the application context is kept strongly, for inflating layouts and reading
         * resources.
         */
        public AlertAdapter(MessageActivity act) {
            context = act.getApplicationContext();
            // 256 density-independent pixels converted to pixels and rounded. Example: density 2.0
            // gives 512.5, truncated to 512; density 1.5 gives 384.5, truncated to 384.
            maxImageSize = (int) (ScreenLayout.densityFactor * 256.0F + 0.5);
            activityRef = new WeakReference<MessageActivity>(act);
        }

        @Override
        public int getItemCount() {
            return countAlerts();
        }

        @Override
        public int getItemViewType(int pos) {
            // Parses and caches the row's extra when it is not cached yet, because the type 7
            // mapping below depends on the extra's "type".
            ArrayList<ContentValues> entries = activityRef.get() != null ?
                    activityRef.get().refreshCalendar() : null;
            LongSparseArray<JSONObject> extras = activityRef.get().openAddMenu();
            ContentValues cv = entries.get(pos);
            int type = cv.getAsInteger("type");
            long desiredId = cv.getAsLong("_id");
            JSONObject o = extras.get(desiredId, null);
            if (o == null) {
                try {
                    String value = cv.getAsString("extra");
                    if (value != null) {
                        o = new JSONObject(value);
                        extras.put(desiredId, o);
                    }
                }
                catch (Exception x) {
                    // ignore
                }
            }
            // Mapping: types 3, 1 and 2 give view types 2 (audio), 0 (photo) and 1 (note), and
            // type 7 maps the same way by its extra "type" 1, 0 or 3. Example: type 7 with extra
            // type 1 gives 2.
            if (type == 3 || (type == 7 && MemeUtils.optIntOrDefault(o, "type", 0) == 1)) {
                return 2; // audio
            }
            if (type == 1 || (type == 7 && MemeUtils.optIntOrDefault(o, "type", 0) == 0)) {
                return 0; // photo
            }
            if (type == 2 || (type == 7 && MemeUtils.optIntOrDefault(o, "type", 0) == 3)) {
                return 1; // note
            }
            if (type == 5) {
                return 4; // shared calendar
            }
            if (type == 4) {
                return 3; // friend request
            }
            if (type == 6) {
                return 6; // chat
            }
            // Any other combination, such as type 7 with an extra "type" of 2, yields -1.
            return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parentViewGroup, int viewType) {
            return createAlertViewHolder(parentViewGroup, viewType);
        }

        /**
         * Returns the media sid recorded for an image URL in the photo bind paths; onThumbnail
         * uses it to find other content for the media.
         */
        public String getMediaIdForKey(String key) {
            return mediaIdsByKey.get(key);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            bindAlertHolder((AlertViewHolder) holder, i);
        }

        /**
         * Binds the card at position i. Types 1, 2 and 3 show content from the row's own extra,
         * which onAlertsLoaded filled from the local media database; types 7, 4, 5 and 6 go to
         * their own bind methods. The loading spinner and avatar are hidden first so a reused card
         * does not show state from its previous row.
         */
        public void bindAlertHolder(AlertViewHolder holder, int i) {
            int viewType = getItemViewType(i);
            View v = holder.itemView;
            ProgressWheel throttler = (ProgressWheel) v.findViewById(R.id.card_loading);
            final FACircleImageView photoView = (FACircleImageView)
                    v.findViewById(R.id.user);
            // Extras are parsed lazily and cached, as in getItemViewType, for rows that reach
            // binding first.
            LongSparseArray<JSONObject> extras = activityRef.get().openAddMenu();
            ContentValues alert = (ContentValues) activityRef.get().refreshCalendar().get(i);
            long itemId = alert.getAsLong("_id");
            JSONObject extra = (JSONObject) extras.get(itemId, null);
            if (extra == null) {
                try {
                    extra = new JSONObject(
                            alert.getAsString("extra"));
                    extras.put(itemId, extra);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            int type = alert.getAsInteger("type");
            throttler.setVisibility(View.INVISIBLE);
            photoView.setVisibility(View.INVISIBLE);
            TextView view = (TextView) v.findViewById(R.id.title);
            PhotoCalendarApplication app = (PhotoCalendarApplication)
                    activityRef.get().getApplication();
            // For local media alerts the title is the row's data column and the alert drawable is
            // shown.
            if (type == 3 || type == 2 || type == 1) {
                ((ImageView) v.findViewById(R.id.alert)).setVisibility(View.VISIBLE);
                view.setText(alert.getAsString("data"));
                if (viewType == 0) { // photo
                    String url = (String) MemeUtils.optStringOrNull(extra, "content");
                    String path = (String) MemeUtils.optStringOrNull(extra, "path");
                    String desc = (String) MemeUtils.optStringOrNull(extra, "desc");
                    String sid = (String) MemeUtils.optStringOrNull(extra, "sid");
                    FAImageView imageView = (FAImageView)
                            v.findViewById(R.id.photo);
                    imageView.setObserver(activityRef.get());
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setMax(maxImageSize);
                    TextView descView = (TextView)
                            v.findViewById(R.id.desc);
                    // use the local path unless the content is edited or remote
                    if (url.indexOf("edited_") == -1 && !url.startsWith("http")) {
                        url = path;
                    }
                    // Recording the key lets refreshMenuHelper evict the image from ImageFetcher's
                    // cache when the screen closes.
                    loadedKeys.add(url);
                    // The URL to sid mapping lets onThumbnail look up site content for this media.
                    if (sid != null) {
                        mediaIdsByKey.put(url, sid);
                    }
                    imageView.setImageUrlWithMax(url, -1, maxImageSize);
                    descView.setText(desc);
                    // clip art pin off
                    ImageView badge = (ImageView) v.findViewById(R.id.pin);
                    ImageView preset = (ImageView) v.findViewById(R.id.decor);
                    // Note pin and decor views are hidden on photo cards.
                    badge.setVisibility(View.INVISIBLE);
                    preset.setVisibility(View.INVISIBLE);
                }
                else if (viewType == 2) { // audio
                    // ensure we don't duplicate resources
                    FrameLayout mediaHolder = (FrameLayout)
                            v.findViewById(R.id.audio_holder);
                    // A recycled audio card still holds the previous player, found by its "player"
                    // tag, so it is removed before a new one is attached.
                    View oldPlayer = mediaHolder.findViewWithTag("player");
                    if (oldPlayer != null) {
                        mediaHolder.removeView(oldPlayer);
                    }
                    // attach the audio player
                    AudioPlayerView audioPlayer = new AudioPlayerView(context,
                            app.getAudioManager());
                    audioPlayer.setObserverEnabled(true);
                    View child = audioPlayer.getView();
                    child.setTag("player");
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    );
                    child.setLayoutParams(lp);
                    mediaHolder.addView(child);
                    String path = (String) MemeUtils.optStringOrNull(extra, "content");
                    String attrs = (String) MemeUtils.optStringOrNull(extra, "attr");
                    long calendarId = MemeUtils.optLongOrDefault(extra, "calendar", -1L);
                    String desc = (String) MemeUtils.optStringOrNull(extra, "desc");
                    TextView descView = (TextView) v.findViewById(R.id.desc);
                    descView.setText(desc);
                    // The sound type is the second colon-separated part of attr, read only when
                    // attr has at least three parts. Example: "x:3:audio" gives 3, while "x:3"
                    // leaves 0.
                    int soundType = 0;
                    if (attrs != null) {
                        String[] parts = attrs.split(":");
                        if (parts.length > 2) {
                            soundType = Integer.valueOf(parts[1]);
                        }
                    }
                    audioPlayer.load(soundType, path, null, calendarId);
                }
                else { // note
                    String large = (String) MemeUtils.optStringOrNull(extra, "content");
                    String text = (String) MemeUtils.optStringOrNull(extra, "path");
                    String label = (String) MemeUtils.optStringOrNull(extra, "label");
                    // Note attr has the form theme:color, where color is a decimal int; when attr
                    // is missing or empty the path field is parsed instead.
                    String type2 = (String) MemeUtils.optStringOrNull(extra, "attr");
                    if (type2 == null || type2.length() == 0) {
                        type2 = text;
                    }
                    String desc = (String) MemeUtils.optStringOrNull(extra, "desc");
                    FAImageView imageView = (FAImageView) v.findViewById(R.id.photo);
                    TextView labelView = (TextView) v.findViewById(R.id.text);
                    TextView descView = (TextView) v.findViewById(R.id.desc);
                    large = ScreenLayout.toResourceUri(large);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setMax(maxImageSize);
                    imageView.setImageUrlWithMax(large, -1, maxImageSize);
                    loadedKeys.add(large); // hold the thumbnail for this
                    descView.setText(desc);
                    // Default text color is black at 87% opacity.
                    int textColor = 0xDE000000;
                    String theme = null;
                    Bundle g = null;
                    if (type2 != null) {
                        String[] parts = type2.split(":");
                        theme = parts[0];
                        textColor = Integer.parseInt(parts[1]);
                        // A color of 0 or opaque black is replaced by the default. Example: attr
                        // "t:-16777216" gives theme "t" and color 0xff000000, which becomes
                        // 0xDE000000.
                        if (textColor == 0 || textColor == 0xff000000) {
                            textColor = 0xDE000000; // black at 87% opacity
                        }
                        labelView.setTextColor(textColor);
                    }
                    // The theme bundle and both sizes go to layoutNoteViews, which lays out the
                    // label, pin and decor views.
                    g = app.getThemeBundle(theme);
                    // The same dimension is passed as both the default font size and the label
                    // size.
                    int labelSize = context.getResources().getDimensionPixelSize(
                            R.dimen.alert_card_content_width
                    );
                    int defaultFontSize = labelSize;
                    ImageView pinView = (ImageView) v.findViewById(R.id.pin);
                    ImageView decorView = (ImageView) v.findViewById(R.id.decor);
                    labelView.setText(label);
                    MemeUtils.layoutNoteViews(textColor, g, labelView,
                            0, 0, decorView,
                            pinView, true, defaultFontSize, labelSize);
                }
            }
            else if (type == 7) {
                // photo added alert
                bindPhotoAddedCard(v, i);
            }
            else if (type == 4) {
                // friend request alert
                bindFriendCard(v, i);
            }
            else if (type == 5) {
                // shared calendar alert
                bindCalendarCard(v, i);
            }
            else if (type == 6) {
                // Chat rows bind as chat cards unless the view type is 5, in which case
                // bindEmptyCard leaves the card as inflated.
                if (viewType == 5) {
                    bindEmptyCard(v, i);
                }
                else {
                    // chat message alert
                    bindChatCard(v, i);
                }
            }
        }

        /**
         * The stable id of a card is the alert row's _id.
         */
        @Override
        public long getItemId(int i) {
            ArrayList<ContentValues> entries = activityRef.get() != null ?
                    activityRef.get().refreshCalendar() : null;
            ContentValues cv = entries.get(i);
            return cv.getAsLong("_id");
        }

        /**
         * Binds a type 4 card. The user is looked up by the row's data column, the nickname key
         * ensureSharer caches; a user with a server id shows its avatar (or the default) and bio,
         * otherwise the default avatar and a loading spinner show until a later refresh rebinds
         * the card. The "atter" column chooses between a read-only card and one with yes and no
         * buttons.
         */
        void bindFriendCard(View v, int pos) {
            LongSparseArray<JSONObject> extras = activityRef.get().openAddMenu();
            ArrayList<ContentValues> entries = activityRef.get()
                    .refreshCalendar();
            ProgressWheel throttler = (ProgressWheel) v.findViewById(R.id.card_loading);
            FACircleImageView photoView = (FACircleImageView) v.findViewById(R.id.user);
            // hide the alert drawable
            ((ImageView) v.findViewById(R.id.alert)).setVisibility(View.GONE);
            ContentValues cv = entries.get(pos);
            long desiredId = cv.getAsLong("_id");
            JSONObject cachedExtra = extras.get(desiredId, null);
            // Parses and caches the extra when missing so later lookups by _id, such as
            // previewUser, find it.
            if (cachedExtra == null) {
                try {
                    JSONObject extra = new JSONObject(cv.getAsString("extra"));
                    extras.put(desiredId, extra);
                }
                catch (Exception x) {
                    x.printStackTrace();
                }
            }
            throttler.setVisibility(View.INVISIBLE);
            photoView.setVisibility(View.VISIBLE);

            TextView view = (TextView) v.findViewById(R.id.title);
            // the item id is the user id, but may not be correct
            String nickname = cv.getAsString("data");
            String serverId = cv.getAsString("alert_key");
            // atter drives the buttons below; target is read but not used in this method.
            int atter = cv.getAsInteger("atter"); // attribute
            int target = cv.getAsInteger("target");
            HashMap<String, ApusUser> list = activityRef.get().openMap();
            ApusUser user = (ApusUser) list.get(nickname);
            TextView descView = (TextView) v.findViewById(R.id.desc);
            // A cached placeholder without a server id is treated as still loading.
            if (user != null && user.serverId != null) {
                throttler.setVisibility(View.INVISIBLE);
                if (user.avatarUrl != null && user.avatarUrl.length() > 0) {
                    photoView.setImageUrl(user.avatarUrl, -1);
                }
                else {
                    photoView.setImageUrl("resource:account_default", -1);
                }
                descView.setText(user.bio);
            }
            else {
                photoView.setImageUrl("resource:account_default", -1);
                throttler.setVisibility(View.VISIBLE);
                descView.setText(null);
            }
            ((TextView) v.findViewById(R.id.nickname)).setText(nickname);
            View v2 = v.findViewById(R.id.button_holder);

            // atter 1 shows the read-only new-friend title with the buttons hidden; any other
            // value shows the request title with both buttons.
            if (atter == 1) { // read-only notification
                view.setText(context
                        .getString(R.string.new_friend)
                );
                v2.setVisibility(View.INVISIBLE);
            }
            else { // show as accept or decline
                view.setText(context
                        .getString(R.string.new_friend_request)
                );
                v2.setVisibility(View.VISIBLE);
                Button btn_yes = (Button) v2.findViewById(R.id.btn_yes);
                Button btn_no = (Button) v2.findViewById(R.id.btn_no);
                btn_yes.setOnClickListener(onYesClick);
                btn_no.setOnClickListener(onNoClick);
                // The row itself is the button tag, so the shared click listeners know which alert
                // was answered without holding a position.
                btn_yes.setTag(cv);
                btn_no.setTag(cv);
            }
        }

        /**
         * One listener instance each for all friend cards; yes accepts and no declines through
         * acceptOrDeclineFriend.
         */
        View.OnClickListener onYesClick = new ItemSecondaryFlagOnClickListener(this);
        View.OnClickListener onNoClick = new ItemSecondaryFlagOffClickListener(this);

        /**
         * Binds a type 7 card, from onBindViewHolder and again from applySyncData once media
         * arrives. The title follows the extra's "type" (3 note, 1 audio, anything else photo) and
         * the avatar comes from the user cached under the extra's "owner". The content area is
         * filled only when mediaItemsByKey already holds the extra's sid; until then the card
         * shows just its header.
         */
        void bindPhotoAddedCard(View v, int pos) {
            LongSparseArray<JSONObject> extras = activityRef.get().openAddMenu();
            ArrayList<ContentValues> entries = activityRef.get()
                    .refreshCalendar();
            ProgressWheel throttler = (ProgressWheel) v.findViewById(R.id.card_loading);
            FACircleImageView photoView = (FACircleImageView) v.findViewById(R.id.user);
            // hide the alert drawable
            ((ImageView) v.findViewById(R.id.alert)).setVisibility(View.GONE);
            ContentValues cv = entries.get(pos);
            long desiredId = cv.getAsLong("_id").longValue();
            JSONObject cachedExtra = extras.get(desiredId, null);
            if (cachedExtra == null) {
                try {
                    JSONObject extra = new JSONObject(cv.getAsString("extra"));
                    extras.put(desiredId, extra);
                    cachedExtra = extra;
                }
                catch (Exception x) {
                    x.printStackTrace();
                }
            }
            int alertType = cv.getAsInteger("type");
            throttler.setVisibility(View.INVISIBLE);
            photoView.setVisibility(View.VISIBLE);
            TextView view = (TextView) v.findViewById(R.id.title);
            // The subtype comes from the cached extra and matches the getItemViewType mapping, so
            // the card's layout suits the content bound here.
            int type = MemeUtils.optIntOrDefault(cachedExtra, "type", 0);
            String uid = (String) MemeUtils.optStringOrNull(cachedExtra, "owner");
            String sid = (String) MemeUtils.optStringOrNull(cachedExtra, "sid");
            if (type == 3) {
                view.setText(R.string.new_note_added);
            }
            else if (type == 1) {
                view.setText(R.string.new_audio_added);
            }
            else {
                view.setText(R.string.new_photo_added);
            }
            HashMap<String, ApusUser> list = activityRef.get().openMap();
            ApusUser user = (ApusUser) list.get(uid);
            // Without a cached user with a server id the default avatar shows; unlike the friend
            // and calendar cards, no spinner appears.
            if (user != null && user.serverId != null) {
                if (user.avatarUrl != null && user.avatarUrl.length() > 0) {
                    photoView.setImageUrl(user.avatarUrl, -1);
                }
                else {
                    photoView.setImageUrl("resource:account_default", -1);
                }
            }
            else {
                photoView.setImageUrl("resource:account_default", -1);
            }
            // display the card contents
            MediaEntry cachedMedia = activityRef.get().getMediaItems().get(sid);
            if (cachedMedia != null) {
                // calendarId is used only by the audio branch, when loading the player.
                long calendarId = cachedMedia.calendarId;
                TextView descView = (TextView) v.findViewById(R.id.desc);
                if (type == 3) { // note
                    FAImageView photoView2 = (FAImageView) v.findViewById(R.id.photo);
                    TextView labelView = (TextView) v.findViewById(R.id.text);
                    String url = ScreenLayout.toResourceUri(cachedMedia.content);
                    photoView2.setMax(maxImageSize);
                    photoView2.setScaleType(ImageView.ScaleType.FIT_XY);
                    photoView2.setImageUrlWithMax(url, -1, maxImageSize);
                    loadedKeys.add(url); // hold the thumbnail for this
                    labelView.setText(cachedMedia.label);
                    // Note color comes from the second part of attr, falling back to the entry's
                    // path. Example: "t:-1" sets the label color to -1, opaque white.
                    String attr = cachedMedia.attr;
                    if (attr == null || attr.length() == 0) {
                        attr = cachedMedia.path;
                    }
                    if (attr != null) {
                        String[] parts = attr.split(":");
                        labelView.setTextColor(Integer.parseInt(parts[1]));
                    }
                } else if (type == 1) { // audio
                    // ensure we don't duplicate resources
                    FrameLayout mediaHolder = (FrameLayout)
                            v.findViewById(R.id.audio_holder);
                    // As in bindAlertHolder, the previous player is removed by its tag before a
                    // new one is attached.
                    View oldPlayer = mediaHolder.findViewWithTag("player");
                    if (oldPlayer != null) {
                        mediaHolder.removeView(oldPlayer);
                    }
                    // attach the audio player
                    PhotoCalendarApplication app = (PhotoCalendarApplication)
                            activityRef.get().getApplication();
                    AudioPlayerView audioPlayer = new AudioPlayerView(context,
                            app.getAudioManager());
                    audioPlayer.setObserverEnabled(true);
                    View child = audioPlayer.getView();
                    child.setTag("player");
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    );
                    child.setLayoutParams(lp);
                    mediaHolder.addView(child);
                    // attr was written by applySyncData as "attr:n:audio", so the second part is
                    // the sound type n. Example: "x:3:audio" loads with sound type 3.
                    String attrs = cachedMedia.attr;
                    String path = cachedMedia.content;
                    int soundType = 0;
                    if (attrs != null) {
                        String[] parts = attrs.split(":");
                        if (parts.length > 2) {
                            soundType = Integer.valueOf(parts[1]);
                        }
                    }
                    audioPlayer.load(soundType, path, null, calendarId);
                }
                else { // photo
                    FAImageView photoView2 = (FAImageView) v.findViewById(R.id.photo);
                    // The path to sid mapping lets onThumbnail try other content for this media.
                    mediaIdsByKey.put(cachedMedia.path, sid); // path to s_id map
                    photoView2.setObserver(activityRef.get());
                    photoView2.setMax(maxImageSize);
                    photoView2.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    photoView2.setImageUrlWithMax(cachedMedia.path, -1, maxImageSize);
                    loadedKeys.add(cachedMedia.path);
                }
            }
        }

        /**
         * Inflates the layout for a view type: 0 and 1 share the media card, 2 is audio, 3 friend
         * request, 4 shared calendar, 6 chat and 5 chat photo.
         */
        public AlertViewHolder createAlertViewHolder(ViewGroup parentViewGroup,
                int viewType) {
            // Inflate item layout
            View itemLayoutView = null;
            LayoutInflater inflater = LayoutInflater.from(context);
            if (viewType == 0 || viewType == 1) { // photo or note
                itemLayoutView = inflater.inflate(R.layout.alert_card,
                        parentViewGroup, false);
            }
            else if (viewType == 2) {
                itemLayoutView = inflater.inflate(R.layout.alert_audio_card,
                        parentViewGroup, false);
            }
            else if (viewType == 3) {
                // inflate the friend request layout
                itemLayoutView = inflater.inflate(R.layout.alert_friend_card,
                        parentViewGroup, false);
            }
            else if (viewType == 4) {
                // inflate the shared calendar layout
                itemLayoutView = inflater.inflate(R.layout.alert_calendar_card,
                        parentViewGroup, false);
            }
            else if (viewType == 6) {
                // inflate the chat layout
                itemLayoutView = inflater.inflate(R.layout.alert_chat_card,
                        parentViewGroup, false);
            }
            else if (viewType == 5) {
                // inflate the chat photo layout
                itemLayoutView = inflater.inflate(R.layout.alert_chat_photo_card,
                        parentViewGroup, false);
            }
            return new AlertAdapter.AlertViewHolder(itemLayoutView);
        }

        /**
         * Binds a type 5 card. The row's data column is the calendar name and the extra supplies
         * the skin theme and the owner nickname. When the owner is cached with a server id, the
         * avatar and accept/decline buttons appear, the buttons only while the "target" column is
         * 0; otherwise the default avatar and a spinner show with no buttons. target also selects
         * the new or updated title.
         */
        void bindCalendarCard(View v, int pos) {
            LongSparseArray<JSONObject> extras = activityRef.get().openAddMenu();
            ArrayList<ContentValues> entries = activityRef.get()
                    .refreshCalendar();
            ProgressWheel throttler = (ProgressWheel) v.findViewById(R.id.card_loading);
            FACircleImageView photoView = (FACircleImageView) v.findViewById(R.id.user);
            // hide the alert drawable
            ((ImageView) v.findViewById(R.id.alert)).setVisibility(View.GONE);
            ContentValues cv = entries.get(pos);
            long desiredId = cv.getAsLong("_id").longValue();
            int target = cv.getAsInteger("target"); // status
            JSONObject cachedExtra = extras.get(desiredId, null);
            if (cachedExtra == null) {
                try {
                    JSONObject extra = new JSONObject(cv.getAsString("extra"));
                    extras.put(desiredId, extra);
                    cachedExtra = extra;
                }
                catch (Exception x) {
                    x.printStackTrace();
                }
            }
            throttler.setVisibility(View.INVISIBLE);
            photoView.setVisibility(View.VISIBLE);
            // setup the text
            TextView view = (TextView) v.findViewById(R.id.title);
            TextView nickView = (TextView) v.findViewById(R.id.nickname);
            String calendarName = cv.getAsString("data");
            String sid = cv.getAsString("alert_key");
            int state = cv.getAsInteger("atter");
            // The theme name picks both the small header drawable and the calendar name's
            // highlight color.
            String theme = (String) MemeUtils.optStringOrNull(
                    cachedExtra, "skin");
            String nickname = (String) MemeUtils.optStringOrNull(
                    cachedExtra, "owner");
            TextView calNameView = (TextView) v.findViewById(R.id.calendar_name);
            ImageView topView = (ImageView) v.findViewById(R.id.calendar_top);
            int resourceId = ThemeResources.getThemeDrawableId(
                    theme, "top_small");
            // The drawable's resource id is set as the view's tag before displayResource loads it.
            topView.setTag(resourceId);
            ImageFetcher.displayResource(topView, resourceId);
            nickView.setText(nickname);
            calNameView.setText(calendarName);
            calNameView.setTextColor(ThemeResources.getThemeHighlightColor(
                    theme));
            View v2 = v.findViewById(R.id.button_holder);
            HashMap<String, ApusUser> list = activityRef.get().openMap();
            // The owner is looked up by the nickname key ensureUser caches.
            ApusUser user = (ApusUser) list.get(nickname);
            // wait for the user request to go through
            if (user != null && user.serverId != null) {
                if (user.avatarUrl != null && user.avatarUrl.length() > 0) {
                    photoView.setImageUrl(user.avatarUrl, -1);
                }
                else {
                    photoView.setImageUrl("resource:account_default", -1);
                }
                v2.setVisibility(View.VISIBLE);
                Button btn_yes = (Button) v2.findViewById(R.id.btn_yes);
                Button btn_no = (Button) v2.findViewById(R.id.btn_no);
                btn_yes.setOnClickListener(onAcceptClick);
                btn_no.setOnClickListener(onDeclineClick);
                btn_yes.setTag(cv);
                btn_no.setTag(cv);
                // Example: target 0 keeps the buttons visible with the new-share title; target 1
                // hides them and shows the update title.
                if (target != 0) { // no yes/no
                    v2.setVisibility(View.INVISIBLE);
                }
            }
            else {
                photoView.setImageUrl("resource:account_default", -1);
                throttler.setVisibility(View.VISIBLE);
                v2.setVisibility(View.INVISIBLE);
            }
            if (target == 0) {
                view.setText(R.string.new_shared_calendar);
            }
            else {
                view.setText(R.string.update_shared_calendar);
            }
        }

        /**
         * One listener instance each for all calendar cards; both forward to respondToAlert with
         * accept true or false.
         */
        View.OnClickListener onAcceptClick = new ItemFlagOnClickListener(this);
        View.OnClickListener onDeclineClick = new ItemFlagOffClickListener(this);

        void bindEmptyCard(View v, int pos) {
            // this card should never render
        }

        /**
         * Returns the adapter's own set, not a copy, of every image key loaded so far;
         * refreshMenuHelper evicts each one.
         */
        public HashSet<String> getLoadedKeys() {
            return loadedKeys;
        }

        /**
         * Binds a type 6 card: title, sender nickname and message text from the cached extra, and
         * an avatar from the user cached under the extra's "sender", falling back to "nickname".
         * The open button is shown only for a user with a server id and carries that user as its
         * tag.
         */
        void bindChatCard(View v, int pos) {
            LongSparseArray<JSONObject> extras = activityRef.get().openAddMenu();
            ArrayList<ContentValues> entries = activityRef.get()
                    .refreshCalendar();
            ProgressWheel throttler = (ProgressWheel) v.findViewById(R.id.card_loading);
            FACircleImageView photoView = (FACircleImageView) v.findViewById(R.id.user);
            // hide the alert drawable
            ((ImageView) v.findViewById(R.id.alert)).setVisibility(View.GONE);
            ContentValues cv = entries.get(pos);
            long desiredId = cv.getAsLong("_id").longValue();
            JSONObject cachedExtra = extras.get(desiredId, null);
            if (cachedExtra == null) {
                try {
                    JSONObject extra = new JSONObject(cv.getAsString("extra"));
                    extras.put(desiredId, extra);
                    cachedExtra = extra;
                }
                catch (Exception x) {
                    x.printStackTrace();
                }
            }
            throttler.setVisibility(View.INVISIBLE);
            photoView.setVisibility(View.VISIBLE);

            // setup the text
            TextView view = (TextView) v.findViewById(R.id.title);
            view.setText(R.string.new_chat);
            String sender = (String) MemeUtils.optStringOrNull(
                    cachedExtra, "sender");
            String nickname = (String) MemeUtils.optStringOrNull(cachedExtra, "nickname");
            String msg = (String) MemeUtils.optStringOrNull(cachedExtra, "msg");
            String url = (String) MemeUtils.optStringOrNull(cachedExtra, "url");
            HashMap<String, ApusUser> list = activityRef.get().openMap();
            ApusUser user = (ApusUser) list.get(sender);
            // fall back to the matching nickname
            if (user == null) {
                // Mirrors ensureSender, which may cache the user under either key.
                user = (ApusUser) list.get(nickname);
            }
            View v2 = v.findViewById(R.id.button_holder);
            // wait for the user request to go through
            if (user != null && user.serverId != null) {
                if (user.avatarUrl != null && user.avatarUrl.length() > 0) {
                    photoView.setImageUrl(user.avatarUrl, -1);
                }
                else {
                    photoView.setImageUrl("resource:account_default", -1);
                }
                v2.setVisibility(View.VISIBLE);
            }
            else {
                photoView.setImageUrl("resource:account_default", -1);
                throttler.setVisibility(View.VISIBLE);
                v2.setVisibility(View.INVISIBLE);
            }

            Button btn_yes = (Button) v2.findViewById(R.id.btn_yes);
            btn_yes.setOnClickListener(onOpenClick);
            // The tag may be null when no user is cached; UserClickListener ignores a null tag.
            btn_yes.setTag(user);
            ((TextView) v.findViewById(R.id.nickname)).setText(nickname);
            TextView textView = (TextView) v.findViewById(R.id.desc);
            textView.setText(msg);
            // A message with a URL is underlined to mark it as openable by openAlert; without one
            // the typeface is reset to normal.
            if (url != null) {
                int flags = textView.getPaintFlags();
                flags = flags | Paint.UNDERLINE_TEXT_FLAG;
                textView.setPaintFlags(flags);
            }
            else {
                textView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            }
        }

        /**
         * Shared listener for the chat cards' open button; it opens the share view for the tagged
         * user.
         */
        View.OnClickListener onOpenClick = new UserClickListener(this);

        /**
         * Drops the adapter's shared listeners when the activity is destroyed; cards bound after
         * this call would get null listeners.
         */
        public void releaseListeners() {
            onOpenClick = null;
            onDeclineClick = null;
            onAcceptClick = null;
            onNoClick = null;
            onYesClick = null;
        }

        /**
         * Each click listener holds the adapter weakly and does nothing once the adapter or its
         * activity is gone; the row or user to act on always comes from the clicked button's tag.
         */
        protected static class ItemFlagOnClickListener implements View.OnClickListener {
            private final WeakReference<AlertAdapter> adapterRef;

            public ItemFlagOnClickListener(AlertAdapter adapter) {
                adapterRef = new WeakReference<AlertAdapter>(adapter);
            }

            @Override
            public void onClick(View v2) { // accept calendar share
                AlertAdapter adapter = adapterRef.get();
                if (adapter != null && adapter.activityRef.get() != null) {
                    adapter.activityRef.get().respondToAlert(
                            (ContentValues) v2.getTag(), true);
                }
            }
        }

        /**
         * Calendar-share decline, the counterpart of the listener above.
         */
        protected static class ItemFlagOffClickListener implements View.OnClickListener {
            private final WeakReference<AlertAdapter> adapterRef;

            public ItemFlagOffClickListener(AlertAdapter adapter) {
                adapterRef = new WeakReference<AlertAdapter>(adapter);
            }

            @Override
            public void onClick(View v2) { // decline calendar share
                AlertAdapter adapter = adapterRef.get();
                if (adapter != null && adapter.activityRef.get() != null) {
                    adapter.activityRef.get().respondToAlert(
                            (ContentValues) v2.getTag(), false);
                }
            }
        }

        /**
         * Friend-request accept, fed the row set as the tag in bindFriendCard.
         */
        protected static class ItemSecondaryFlagOnClickListener implements View.OnClickListener {
            private final WeakReference<AlertAdapter> adapterRef;

            public ItemSecondaryFlagOnClickListener(AlertAdapter adapter) {
                adapterRef = new WeakReference<AlertAdapter>(adapter);
            }

            @Override
            public void onClick(View v2) { // accept friend request
                AlertAdapter adapter = adapterRef.get();
                if (adapter != null && adapter.activityRef.get() != null) {
                    adapter.activityRef.get().acceptOrDeclineFriend(
                            (ContentValues) v2.getTag(), true);
                }
            }
        }

        /**
         * Friend-request decline, fed the same row tag.
         */
        protected static class ItemSecondaryFlagOffClickListener implements View.OnClickListener {
            private final WeakReference<AlertAdapter> adapterRef;

            public ItemSecondaryFlagOffClickListener(AlertAdapter adapter) {
                adapterRef = new WeakReference<AlertAdapter>(adapter);
            }

            @Override
            public void onClick(View v2) { // decline friend request
                AlertAdapter adapter = adapterRef.get();
                if (adapter != null && adapter.activityRef.get() != null) {
                    adapter.activityRef.get().acceptOrDeclineFriend(
                            (ContentValues) v2.getTag(), false);
                }
            }
        }

        /**
         * Opens the share view for the user tagged by bindChatCard; a button without a user tag
         * does nothing.
         */
        protected static class UserClickListener implements View.OnClickListener {
            private final WeakReference<AlertAdapter> adapterRef;

            public UserClickListener(AlertAdapter adapter) {
                adapterRef = new WeakReference<AlertAdapter>(adapter);
            }

            @Override
            public void onClick(View v2) { // open the share view for the sender
                AlertAdapter adapter = adapterRef.get();
                if (adapter != null && adapter.activityRef.get() != null
                        && v2.getTag() != null) {
                    adapter.activityRef.get().shareCalendarWith((ApusUser) v2.getTag());
                }
            }
        }

        /**
         * Reports 0 once the activity has been collected, so the list shows nothing instead of
         * reading a dead activity.
         */
        public synchronized int countAlerts() {
            ArrayList<ContentValues> entries = activityRef.get() != null ?
                    activityRef.get().refreshCalendar() : null;
            int count = 0;
            if (entries != null) {
                count = entries.size();
            }
            return count;
        }

        // alert view-holder
        public class AlertViewHolder extends RecyclerView.ViewHolder {
            public AlertViewHolder(View itemView) {
                super(itemView);
            }

        }
    }

    /**
     * Clearing zooming lets taps and long presses open alerts and preview users again.
     */
    @Override
    public void onActionResult(int event, Object data) {
        // the media viewer has been closed
        if (event == 27) {
            zooming = false;
        }
    }

    /**
     * Reconciles the user cache with a map of friend records keyed by server id. Each record is
     * matched against every cache key by server id, nickname or hash, and applied with the same
     * mtime and friend_since precedence as applySyncData. Users whose friendship is -1 or -2 are
     * pruned together with their alerts. All the work runs through handler.
     */
    @Override
    public void onFriendsLoaded(final HashMap<String, JSONObject> results) {
        handler.post(new MyJob<Object>(results) {
            @Override
            public void run() {
                HashMap<String, JSONObject> results = (HashMap<String, JSONObject>) args[0];
                // Clears the job's reference to the map once it has been read.
                args[0] = null;
                // With an empty cache there is nothing to reconcile, so the records are ignored.
                if (users != null && users.size() > 0) {
                    if (results != null && results.size() > 0) {
                        // list of removed users
                        HashSet<String> removed = new HashSet<String>();
                        Iterator<String> iter = results.keySet().iterator();
                        SyncManager sync = ModelRegistry.getInstance().getSyncManager();
                        boolean dirty = false;
                        while (iter.hasNext()) {
                            String serverId = (String) iter.next();
                            JSONObject result = results.get(serverId);
                            // nickname and hash are the other keys a cached user may be stored
                            // under.
                            String nickname = (String) MemeUtils.optStringOrNull(result, "nickname");
                            // check for hash state
                            String pwdTag = (String) MemeUtils.optStringOrNull(result, "hash");
                            // A cached user may be stored under its server id, its nickname or its
                            // hash, so all three are matched. A missing nickname or hash is
                            // not matched.
                            for (String tag : users.keySet()) {
                                if (serverId.equals(tag) || (nickname != null && nickname.equals(tag)) ||
                                        (pwdTag != null && pwdTag.equals(tag))) {
                                    ApusUser user = users.get(tag);
                                    // update friend map
                                    // check precedence
                                    int oldFriendSince = user.friendSince;
                                    int oldFriendStatus = user.friendship;
                                    int modifiedSince = result.optInt(
                                            "friend_since", 0);
                                    int mtime = result.optInt("mtime", 0);
                                    // dirty records that either fromJson or the friendship values
                                    // changed the user, which later triggers an adapter refresh
                                    // even when nothing is removed.
                                    if (mtime >= user.modifiedTime) {
                                        user.fromJson(result);
                                        dirty = true;
                                    }
                                    // Example: cached friendSince 500 with a record friend_since
                                    // of 400 restores the earlier pair; 600 takes 600 and the
                                    // record's status.
                                    if (modifiedSince < user.friendSince) { // reset the old value
                                        user.friendSince = oldFriendSince;
                                        user.friendship = oldFriendStatus;
                                    } else {
                                        user.friendSince = modifiedSince;
                                        user.friendship = result.optInt("status", 0);
                                        dirty = true;
                                    }
                                    // All keys of a blocked or removed user are collected for
                                    // pruning, and its friend alerts are cleared right away.
                                    if (user.friendship == -1 || user.friendship == -2) {
                                        dirty = true;
                                        // clean up
                                        if (serverId != null) {
                                            removed.add(serverId);
                                        }
                                        if (nickname != null) {
                                            removed.add(nickname);
                                        }
                                        if (pwdTag != null) {
                                            removed.add(pwdTag);
                                        }
                                        sync.clearFriendAlerts(serverId);
                                    } else if (user.friendship == 1) {
                                        // remove from sync list since we are friends
                                        sync.clearFriendAlerts(serverId);
                                    }
                                }
                            }
                        }
                        // Removal waits until the key iteration is over, because removing from
                        // users while iterating its key set would throw
                        // ConcurrentModificationException.
                        if (dirty || removed.size() > 0) {
                            // prune
                            for (String n : removed) {
                                users.remove(n);
                            }
                            // removeAlertsFor marks the removed rows inactive in the database;
                            // when nothing is left the sync alerts are cleared and the screen
                            // closes.
                            removeAlertsFor(removed);
                            adapter.notifyDataSetChanged();
                            if (alerts.size() <= 0) {
                                sync.clearCalendarAlerts(null);
                                sync.clearFriendAlerts(null);
                                sync.clearMediaAlerts(null);
                                showNoAlerts();
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Share-listener callbacks this screen does not act on have empty bodies.
     */
    @Override
    public void onCalendarsReceived(JSONArray calendars) {
    }

    @Override
    public void onCalendarsRemoved(JSONArray shares, boolean complete) {
    }

    @Override
    public void onShareDataLoaded(JSONObject result, String sid) {
    }

    @Override
    public void onLoadingChanged(boolean syncing) {
    }

    @Override
    public void onFlagChanged(boolean success, String message) {
    }

    /**
     * Lets the base class handle known requests first; a failed request 49 is then claimed as
     * handled with no further action, and anything else is reported unhandled.
     */
    @Override
    protected boolean handleRequestError(String action, int requestId, int statusCode) {
        boolean matchId = super.handleRequestError(action, requestId, statusCode);
        if (!matchId) {
            // remote media fetch error
            if (requestId == 49) {
                matchId = true;
            }
            else {
                matchId = false;
            }
        }
        return matchId;
    }

    /**
     * A successful request 49 reply not handled by the base class is applied through applySyncData
     * and claimed as handled.
     */
    @Override
    protected boolean handleServerResponse(JSONObject top, int requestId) {
        boolean matchId = super.handleServerResponse(top, requestId); // default
        if (!matchId) {
            if (requestId == 49) {
                applySyncData(top);
                matchId = true;
            }
            else {
                matchId = false;
            }
        }
        return matchId;
    }

    @Override
    public void onUsersChanged(ArrayList<ApusUser> friends) {
    }

    // close the alert screen and release its resources
    @Override
    public void refreshMenuHelper() {
        // Closing order: mark the screen inactive and detach the alert listener so no new loads
        // arrive, swap in the latest loaded rows, cancel their notifications, detach from the
        // share model, evict every image the adapter loaded, hand the theme drawables reported by
        // getMissingTopDrawables to takeBitmaps, then finish with RESULT_OK and a slide-out
        // animation. Reached from the back key and from showNoAlerts.
        PhotoCalendarApplication application = (PhotoCalendarApplication) getApplication();
        application.setAlertScreenActive(false);
        application.getAlertManager().setListener((AlertManager.AlertListener) null);
        // LongSparseArray keeps keys sorted, so the rebuilt list is in ascending _id order.
        // Example: ids 9 and 4 loaded in that order come back as 4, 9.
        if (updatedAlerts.size() > 0) {
            alerts.clear();
            int size = updatedAlerts.size();
            for (int i = 0; i < size; i++) {
                alerts.add(updatedAlerts.valueAt(i));
            }
        }
        AlertManager.cancelAlertList(getApplicationContext(), alerts, true);
        ModelRegistry.getInstance().getSyncHandler().removeListener(this);
        for (String key : adapter.getLoadedKeys()) {
            ImageFetcher.evictCachedEntry(key, false, false);
        }
        int[] resourceIds = ThemeResources.getMissingTopDrawables(ModelRegistry.getInstance()
                .getCalendarStore((CursorModel.CursorModelListener) null).getSkinNames());
        if (resourceIds != null) {
            ImageFetcher.takeBitmaps(resourceIds, false);
        }
        setResult(RESULT_OK, new Intent());
        finish();
        overridePendingTransition(R.anim.hold, R.anim.push_up_out);
    }

    @Override
    public void onCalendarsStored(JSONArray shares, boolean complete) {
    }

    @Override
    public void onCalendarsUpdated(String userId) {
    }

    @Override
    public void onCalendarStateChanged(String calendarSid) {
        // Re-checks every type 5 row against the share model's cached calendar and drops the rows
        // whose share is settled; the calendar sid passed in is carried by the job but not used to
        // filter the rows.
        handler.post(new MyJob<String>(calendarSid) {
            @Override
            public void run() {
                String sid = args[0];
                int count = alerts.size();
                ShareModel sm = ModelRegistry.getInstance().getSyncHandler();
                SyncManager sync = ModelRegistry.getInstance().getSyncManager();
                boolean dirty = false;
                for (int i = 0; i < count; i++) {
                    ContentValues cv = alerts.get(i);
                    if (cv.getAsInteger("type").intValue() == 5) {
                        String alertKey = cv.getAsString("alert_key");
                        JSONObject share = sm.getCachedCalendar(alertKey);
                        if (share != null) {
                            int shareStatus = share.optInt("share_status", 0);
                            // && binds tighter than ||, so a row is removed when neither bit 0x200
                            // nor bit 0x100 is set, or when any bit of 0x30000 is set. Example:
                            // status 0x100 keeps the row, 0 removes it, and 0x10100 removes it.
                            if ((shareStatus & 0x200) == 0 && (shareStatus & 0x100) == 0
                                    || (shareStatus & 0x30000) > 0) {
                                // the share is no longer pending
                                sync.clearCalendarAlerts(alertKey);
                                // Removed rows are dropped from the list in place with the same
                                // step-back as elsewhere; the sync manager's alerts for the
                                // calendar are cleared first.
                                alerts.remove(i);
                                i--;
                                count--;
                            } else {
                                // For a still-pending share, the cached owner is refreshed from
                                // the share model by server id, then username, then nickname, and
                                // the found user is stored under every key it has.
                                long alertId = cv.getAsLong("_id");
                                String owner = MemeUtils.optStringOrNull(alertExtras.get(alertId), "owner");
                                ApusUser user = users.get(owner);
                                if (user != null) {
                                    ApusUser found;
                                    if (user.serverId != null) {
                                        found = sm.getUser(user.serverId);
                                    } else if (user.username != null) {
                                        found = sm.findUserByKey(user.username);
                                    } else {
                                        found = sm.findUserByKey(user.nickname);
                                    }
                                    if (found != null) {
                                        if (user.nickname != null) {
                                            users.put(user.nickname, found);
                                        }
                                        users.put(found.serverId, found);
                                        if (found.username != null) {
                                            users.put(found.username, found);
                                        }
                                    }
                                }
                            }
                            // Any row with a cached share marks the list dirty, whether it was
                            // removed or only refreshed.
                            dirty = true;
                        }
                    }
                }
                if (dirty) {
                    adapter.notifyDataSetChanged();
                }
                // An empty list clears all sync alerts and closes the screen, even when no row
                // changed in this pass.
                if (alerts.size() <= 0) {
                    sync.clearCalendarAlerts(null);
                    sync.clearFriendAlerts(null);
                    sync.clearMediaAlerts(null);
                    showNoAlerts();
                }
            }
        });
    }

    @Override
    public void onIncomingUpdated(String userId) {
    }

    @Override
    public void onBlockedUpdated(String userId) {
    }

    /**
     * Refreshes every cached user from the share model, looking each up by server id, then
     * username, then nickname, and merging with mergeFrom. A user stored under several keys is
     * visited once per key. Users whose friendship is -1 or -2 are pruned with their alerts, as in
     * onFriendsLoaded.
     */
    @Override
    public void onRefreshRequested() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Skipped entirely while the cache is empty.
                if (users != null && users.size() > 0) {
                    HashSet<String> removed = new HashSet<String>();
                    SyncManager sync = ModelRegistry.getInstance().getSyncManager();
                    Iterator<String> iter = users.keySet().iterator();
                    ShareModel sm = ModelRegistry.getInstance().getSyncHandler();
                    boolean dirty = false;
                    while (iter.hasNext()) {
                        String key = iter.next();
                        ApusUser user = users.get(key);
                        // refresh the cached user from the share model
                        ApusUser found;
                        if (user.serverId != null) {
                            found = sm.getUser(user.serverId);
                        } else if (user.username != null) {
                            found = sm.findUserByKey(user.username);
                        } else if (user.nickname != null) {
                            found = sm.findUserByKey(user.nickname);
                        } else {
                            found = null;
                        }
                        if (found != null) {
                            // mergeFrom reporting a change marks the list for an adapter refresh.
                            if (user.mergeFrom(found)) {
                                dirty = true;
                            }
                            if (user.friendship == -1 || user.friendship == -2) {
                                if (user.serverId != null) {
                                    removed.add(user.serverId);
                                }
                                if (user.nickname != null) {
                                    removed.add(user.nickname);
                                }
                                if (user.username != null) {
                                    removed.add(user.username);
                                }
                                sync.clearFriendAlerts(user.serverId);
                                dirty = true;
                            } else if (user.friendship == 1) {
                                // remove from sync list since we are friends
                                sync.clearFriendAlerts(user.serverId);
                            }
                        }
                    }
                    // As in onFriendsLoaded, removal waits until after iterating the key set, and
                    // an emptied list closes the screen.
                    if (dirty || removed.size() > 0) {
                        for (String n : removed) {
                            users.remove(n);
                        }
                        removeAlertsFor(removed);
                        adapter.notifyDataSetChanged();
                        if (alerts.size() <= 0) {
                            sync.clearCalendarAlerts(null);
                            sync.clearFriendAlerts(null);
                            sync.clearMediaAlerts(null);
                            showNoAlerts();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 0 stands for landscape and also covers undefined; only portrait sets 1.
        int onscreenOrientation = 0;
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                onscreenOrientation = 1;
                break;
            case Configuration.ORIENTATION_UNDEFINED:
                break;
        }
        // When the allow_landscape resource is 0 the screen is forced back to portrait and the
        // decorations are left alone.
        boolean allowLandscape = getResources().getInteger(
                R.integer.allow_landscape) != 0;
        if (!allowLandscape) { // force into portrait mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            // The other orientation's decoration is removed before this one is added, then the
            // list is invalidated and the holder relaid out so the new spacing applies.
            if (recyclerView != null) {
                if (onscreenOrientation == 1) {
                    recyclerView.removeItemDecoration(landscapeScrollListener);
                    recyclerView.addItemDecoration(portraitScrollListener);
                } else {
                    recyclerView.removeItemDecoration(portraitScrollListener);
                    recyclerView.addItemDecoration(landscapeScrollListener);
                }
                recyclerView.invalidate();
                alertHolder.requestLayout();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The orientation lock is requested before the layout is set, so a device held sideways
        // switches to portrait before the list is built.
        boolean allowLandscape = getResources().getInteger(
                R.integer.allow_landscape) != 0;
        if (!allowLandscape) { // force into portrait mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_alert);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // The window fills the screen and dims the activity behind it by 30%.
        getWindow().getAttributes().flags =
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        getWindow().getAttributes().dimAmount = (float) 0.30;

        rootViewId = R.id.alert_root;

        // The launching intent carries the initial rows and, under "center", the index of the card
        // to center on. Example: center 2 makes cardId the _id of the third row.
        Intent i = getIntent();
        if (i != null) {
            Bundle b = i.getExtras();
            ArrayList<ContentValues> alarmAlerts = b.getParcelableArrayList(
                    "com.brilaro.PhotoMemes.push.alert");
            alerts.addAll(alarmAlerts);
            int pos = b.getInt("center");
            cardId = alarmAlerts.get(pos).getAsLong("_id");
        }

        rootView = findViewById(R.id.alert_root);
        closeButton = (ImageButton)  findViewById(R.id.alert_close);
        alertHolder = (FrameLayout) findViewById(R.id.alert_holder);
        closeButton.setOnClickListener(new MessageClickListener(this));
        countText = (TextView) findViewById(R.id.alert_count);
        // The count text appears only for more than one alert, as it does after each load in
        // onAlertsLoaded.
        if (alerts.size() > 1) {
            countText.setText(getString(R.string.alert_count,
                    Integer.valueOf(alerts.size())));
        }
        else {
            countText.setText(null);
        }

        app = (PhotoCalendarApplication) getApplication();
        // Listeners are registered before asking the alert manager for its current alerts.
        app.getAlertManager().setListener(this);
        ArrayList<ContentValues> smsResults = app.getAlertManager().getAlerts();
        ModelRegistry.getInstance().getSyncHandler().addListener(this);
        // Filtering runs on a worker and its result is applied through handler, which calls
        // adapter.notifyDataSetChanged; clearSelection below creates the adapter that post relies
        // on.
        if (smsResults != null && smsResults.size() > 0) {
            onAlertsLoaded(smsResults);
        }
        clearSelection();
        // Marks the alert screen active in the application; refreshMenuHelper and onResume set
        // this flag too.
        app.setAlertScreenActive(true);
    }

    /**
     * Handles an image view's thumbnail callback for key. A local key whose media sid is known is
     * retried with the site content from the database when that content differs from the key;
     * otherwise the invalid-media placeholder is set. For an http key the placeholder is set only
     * when some connection exists; offline, a toast reports the missing connection and the view is
     * left as is.
     */
    @Override
    public void onThumbnail(String key, FAImageView asyncView) {
        String content = null;
        // set when the invalid-media placeholder should be shown
        boolean valid = false;
        if (!key.startsWith("http")) {
            // check if this is a media key with a cached image path
            String mediaId = adapter.getMediaIdForKey(key);
            if (mediaId != null) {
                content = PhotoDatabase
                        .findSiteContent(this, mediaId);
            }
            if (content != null && !content.equalsIgnoreCase(key)) {
                // configure the request
                int maxImage = (int) (256 * ScreenLayout.densityFactor + 0.5);
                asyncView.setImageUrlWithMax(content, -1, maxImage);
            }
            else {
                valid = true;
            }
        }
        else {
            // check the network state
            if (!MemeUtils.hasAnyConnection(this)) { // disconnected
                // valid stays false here, so no placeholder replaces the image while offline.
                Toast.makeText(this, R.string.no_internet_connection,
                        Toast.LENGTH_SHORT)
                        .show();
                valid = false;
            }
            else {
                valid = true;
            }
        }
        if (valid) {
            asyncView.setNoImageDrawable(R.drawable.invalid_media);
        }
    }

    @Override
    public void onDestroy() {
        ((PhotoCalendarApplication) getApplication()).getAlertManager().removeListener(this);
        // Unregisters from the share model and alert manager before tearing down the list, so late
        // callbacks do not use the adapter after it is gone.
        ModelRegistry.getInstance().getSyncHandler().removeListener(this);
        alertHolder.removeView(recyclerView);
        recyclerView.setAdapter(null);
        recyclerView.setOnTouchListener(null);
        gestureDetector = null;
        gestureListener = null;
        // Releasing the adapter's shared click listeners lets cards still held elsewhere stop
        // forwarding clicks.
        if (adapter != null) {
            adapter.releaseListeners();
        }
        adapter = null;
        recyclerView = null;
        alertHolder = null;
        layoutManager = null;
        closeButton.setOnClickListener(null);
        closeButton = null;
        super.onDestroy();
    }

    /**
     * Back closes through refreshMenuHelper instead of the default back handling, so notifications
     * and cached images are released; the menu key is swallowed and other keys fall through.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // nothing
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK) { // exit
            refreshMenuHelper();
        }
        else {
            handled = false;
        }
        return handled;
    }

    /**
     * Long-pressing back is consumed so it does nothing extra.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Restoring zooming keeps the viewer guard in place after recreation.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        scrollPos = savedInstanceState.getInt("pos");
        zooming = savedInstanceState.getBoolean("zooming");
    }

    /**
     * Marks the alert screen active again on every resume before refreshState runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((PhotoCalendarApplication) getApplication()).setAlertScreenActive(true);
        refreshState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pos", scrollPos);
        outState.putBoolean("zooming", zooming);
    }

    @Override
    public boolean onDataReady() {
        return true;
    }

    /**
     * Filters a freshly loaded alert list on a worker thread and applies it on handler. Rows
     * marked active -1 are dropped; types other than 1, 2 and 3 are kept; media alerts of types 1,
     * 2 and 3 are kept only when their "media" id is positive and the local database still has
     * that photo, whose JSON then replaces the row's "extra". An empty result posts nothing, so
     * the screen keeps its current rows.
     */
    @Override
    public void onAlertsLoaded(ArrayList<ContentValues> list) {
        // filter the alerts on a worker thread
        CalendarModel.getWorker().onReady(new MyJob<Object>(list) {
            @Override
            public void run() {
                ArrayList<ContentValues> lists =
                        (ArrayList<ContentValues>) args[0];
                // Rejected rows are removed from the list carried by the job, stepping i and count
                // back after each removal.
                int count = lists.size();
                // list is dynamic
                for (int i = 0; i < count; i++) {
                    ContentValues cv = lists.get(i);
                    int atype = cv.getAsInteger("type");
                    boolean isActive = true;
                    if (cv.containsKey("active")) {
                        int state = cv.getAsInteger("active");
                        if (state == -1) {
                            isActive = false;
                        }
                    }
                    boolean retainAlert = false;
                    // clear dead db entries
                    if (!isActive) {
                        retainAlert = false;
                    }
                    else {
                        if (atype != 2 &&
                                atype != 1 &&
                                atype != 3) {
                            retainAlert = true;
                        }
                        else {
                            // media alerts need their local media entry
                            long rawMediaId = cv.getAsLong("media");
                            // Example: a type 1 row with media 0, or one whose photo is gone from
                            // the database, is dropped; with media 12 found, its toJson output
                            // becomes the extra that bindAlertHolder reads.
                            if (rawMediaId > 0) {
                                MediaEntry cachedState = PhotoDatabase
                                        .findPhoto((Context) app, rawMediaId, (String) null);
                                if (cachedState != null) {
                                    JSONObject extra = cachedState.toJson();
                                    cv.put("extra", extra.toString());
                                    retainAlert = true;
                                }
                            }
                        }
                    }
                    if (!retainAlert) {
                        lists.remove(i);
                        i--;
                        count--;
                    }

                }
                if (lists.size() > 0) {
                    // ui post-load setup
                    handler.post(new MyJob<Object>(lists) {
                        @Override
                        public void run() {
                            ArrayList<ContentValues> lists =
                                    (ArrayList<ContentValues>) args[0];
                            // The shown rows are replaced wholesale, then refreshAlerts resolves
                            // users and media for ids it has not seen.
                            alerts.clear();
                            alerts.addAll(lists);
                            refreshAlerts();
                            adapter.notifyDataSetChanged();
                            // Defaults to the last card; cardId is honored only on the first
                            // applied load and then reset to -1.
                            int pos = alerts.size() - 1;
                            if (cardId != -1) {
                                // find the pos of the item
                                int index = 0;
                                for (ContentValues cv : alerts) {
                                    long desiredId = cv.getAsLong("_id").longValue();
                                    if (desiredId == cardId) {
                                        pos = index;
                                        break;
                                    }
                                    index++;
                                }
                                cardId = -1;
                            }
                            // scroll and update adapter UI
                            handleRequestDone(pos);
                            if (alerts.size() > 1) {
                                countText.setText(getString(R.string.alert_count,
                                        Integer.valueOf(alerts.size())));
                            }
                            else {
                                countText.setText(null);
                            }
                            // Every row shown is recorded in updatedAlerts so refreshMenuHelper
                            // can cancel them all on close.
                            for (ContentValues cv : alerts) {
                                long desiredId = cv.getAsLong("_id");
                                updatedAlerts.put(desiredId, cv);
                            }
                            // schedule the notification cleanup async
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Notification cleanup is posted separately and passes false,
                                    // while refreshMenuHelper passes true on close.
                                    AlertManager.cancelAlertList(
                                            getApplicationContext(), alerts, false);
                                }
                            });
                        }
                    });
                }
            }
        });
    }
}
