/*
 * Drives a picker of users with whom a calendar can be shared, recording each user's pending
 * change in its selectionType (0 none, 1 shared, 2 will share, 3 will remove). refreshIfNeeded
 * registers this model as a ShareModel listener and asks it to switch to the calendar.
 * onCalendarStateChanged then fills selectedIds and sharedUsers with the calendar's shared users,
 * while usersById holds pending users that toggleUser handles separately. getChanges reports the
 * users marked 2 and 3, applyFollowerChanges settles every user from the returned added and
 * removed ids and pushes the shared list to ShareModel, and reloadAll unregisters the listener and
 * drops pending marks.
 */
package com.brilaro.PhotoMemes.model;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.gui.widget.FAImageView;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ScreenLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowerPickerModel extends ItemListModel<ApusUser> implements ShareModel.ShareListener {

    /**
     * Holds pending users keyed by serverId. toggleUser treats a user found here but not in
     * selectedIds as pending; reloadAll and applyFollowerChanges empty it.
     */
    final HashMap<String, ApusUser> usersById;
    /**
     * Users the calendar is shared with, copied from ShareModel at the last state change for this
     * calendar.
     */
    private final ArrayList<ApusUser> sharedUsers;
    /**
     * Its calendarId is compared with equals in onCalendarStateChanged and onFlagChanged, so it
     * must be non-null by the time those run.
     */
    private final CalendarInfo calendar;

    public FollowerPickerModel(Context ctx, CalendarInfo calendar) {
        super(ctx);
        this.calendar = calendar;
        usersById = new HashMap<String, ApusUser>();
        sharedUsers = new ArrayList<ApusUser>();
    }

    /**
     * Builds the list from three sources in order. First come entries of usersById whose id is not
     * in selectedIds, then all of sharedUsers, then users of friend group 1 that are neither
     * selected nor in usersById. Group 1 is read only when getFriendGroups returns more than one
     * group.
     */
    final ArrayList<ApusUser> getSelectedUsers() {
        ArrayList<ApusUser> ret = new ArrayList<ApusUser>();
        HashSet<String> ids = new HashSet<String>();
        ids.addAll(usersById.keySet());
        for (String id : ids) {
            if (!selectedIds.contains(id)) {
                ret.add(usersById.get(id));
            }
        }
        ret.addAll(sharedUsers);
        ArrayList<ArrayList<ApusUser>> friendGroups = ModelRegistry.getInstance().getSyncHandler().getFriendGroups();
        if (friendGroups != null && friendGroups.size() > 1) {
            ArrayList<ApusUser> friends = new ArrayList<ApusUser>();
            friends.addAll(friendGroups.get(1));
            for (ApusUser u : friends) {
                if (!selectedIds.contains(u.serverId) && !usersById.containsKey(u.serverId)) {
                    ret.add(u);
                }
            }
        }


        return ret;
    }

    @Override
    public int getColumnCount() {
        return R.layout.friend_picker_cell;
    }

    // selection types: 0 = none, 1 = shared, 2 = will share, 3 = will remove
    private int toggleUser(ApusUser friend) {
        // A user in selectedIds flips between 1 and 3: a shared user tapped once shows will
        // remove, and tapped again returns to shared. A user in usersById goes from 2 to 0 and
        // from any other state to 2. Any other user goes from 0 to 2 and from any other state to
        // 0.
        if (selectedIds.contains(friend.serverId)) {
            if (friend.selectionType == 1) {
                friend.selectionType = 3;
            } else {
                friend.selectionType = 1;
            }
        } else {
            if (usersById.containsKey(friend.serverId)) {
                if (friend.selectionType == 2) {
                    friend.selectionType = 0;
                } else {
                    friend.selectionType = 2;
                }

            } else {
                if (friend.selectionType == 0) {
                    friend.selectionType = 2;
                } else {
                    friend.selectionType = 0;
                }
            }
        }
        return friend.selectionType;
    }

    /**
     * Maps a selection type to status text and a check icon. Types 1 and 2 get the blue icon with
     * shared or will share text, 3 gets the red icon with will remove, and anything else clears
     * the text and shows the white icon.
     */
    private void bindStatus(View cell, int type) {
        TextView desc = (TextView) cell.findViewById(R.id.picker_status);
        ImageView selectedIcon = (ImageView) cell.findViewById(R.id.picker_check);
        if (type == 1 || type == 2) {
            if (type == 1) {
                desc.setText(R.string.shared);
            } else {
                desc.setText(R.string.will_share);
            }
            selectedIcon.setImageResource(R.drawable.selected_blue);
        } else if (type == 3) {
            desc.setText(R.string.will_remove);
            selectedIcon.setImageResource(R.drawable.selected_red);
        } else {
            desc.setText(null);
            selectedIcon.setImageResource(R.drawable.selected_white);
        }
    }

    /**
     * Toggles the tapped row's user, repaints its cell, and returns the user's new selectionType.
     */
    @Override
    public int getItemSpan(View cell, int row) {
        ApusUser user = getItem(row);
        //toggle the selection of the user and show its new status
        toggleUser(user);
        bindStatus(cell, user.selectionType);
        return user.selectionType;
    }

    @Override
    public View createItemView(View imageView, ApusUser user, boolean b, boolean b1, int size) {
        // A size of 0 or less falls back to 75 scaled by ScreenLayout.densityFactor. A null or
        // empty avatarUrl shows the resource:account_default image instead.
        int realSize = size <= 0 ? (int) (ScreenLayout.densityFactor * 75) : size;
        String source = (user.avatarUrl == null || user.avatarUrl.length() == 0) ? "resource:account_default" : user.avatarUrl;
        FAImageView image = (FAImageView) imageView.findViewById(R.id.picker_photo);
        image.setMax(realSize);
        // When b is true the avatar is not reloaded, but the name, status and tag are still
        // rebound.
        if (!b) {
            image.setImageUrl(source, -1);
        }
        TextView desc = (TextView) imageView.findViewById(R.id.picker_text);
        desc.setText(null);
        // The tag is the user's serverId, the same key used in selectedIds and usersById.
        imageView.setTag(user.serverId);
        TextView textView = (TextView) imageView.findViewById(R.id.picker_name);
        textView.setText(user.nickname);
        desc = (TextView) imageView.findViewById(R.id.picker_status);
        bindStatus(imageView, user.selectionType);
        return image;
    }

    @Override
    public ViewGroup.LayoutParams createLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        return params;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public void appendItems(ArrayList<ApusUser> users) {
        notifyUsers(users);
    }

    /**
     * Counts users marked 2 or 3, the same changes getChanges reports; users that are already
     * shared (1) are not counted.
     */
    @Override
    public int getSelectedSize() {
        int count = 0;
        for (ApusUser user : items) {
            //positive change (share/follow)
            if (user.selectionType == 2) {
                count++;
            } else if (user.selectionType == 3) {
                //negative change (unfollow)
                count++;
            }
        }
        return count;
    }


    /**
     * The listener is added on every call. The loading flag, cleared in onCalendarStateChanged,
     * stops a second call from requesting another switchCalendar while one is still outstanding.
     * Always returns true.
     */
    @Override
    public boolean refreshIfNeeded(boolean full) {
        ShareModel model = ModelRegistry.getInstance().getSyncHandler();
        model.addListener(this);
        if (!loading) {
            loading = true;
            model.switchCalendar(calendar.calendarId, false);
        }
        return true;
    }

    @Override
    public void onCalendarStateChanged(String calendarId) {
        // Events for other calendars are ignored. valid is set to false, and selectedIds is
        // rebuilt to hold exactly the server's shared users, discarding any earlier selection
        // keys.
        if (calendar.calendarId.equals(calendarId)) {
            loading = false;
            valid = false;
            ArrayList<ApusUser> shared = ModelRegistry.getInstance().getSyncHandler().getCalendarUsers(calendar.calendarId);
            selectedIds.clear();
            sharedUsers.clear();
            sharedUsers.addAll(shared);
            for (ApusUser user : sharedUsers) {
                selectedIds.add(user.serverId);
            }
            // The list is rebuilt on the shared session and handed to the model's handler.
            CalendarModel.getSharedSession().execute(new CalendarFollowersPickerModel$1(this));
        }
    }

    @Override
    public void onRefreshRequested() {
        CalendarModel.getSharedSession().execute(new CalendarFollowersPickerModel$2(this));
    }

    @Override
    public void reloadAll() {
        // Unregisters from ShareModel and resets every listed user to 1 if its id is in
        // selectedIds and to 0 otherwise. This drops pending 2 and 3 marks along with the pending
        // users in usersById.
        ModelRegistry.getInstance().getSyncHandler().removeListener(this);
        for (ApusUser user : items) {
            if (!selectedIds.contains(user.serverId)) {
                user.selectionType = 0;
            } else {
                user.selectionType = 1;
            }
        }
        usersById.clear();
    }

    /**
     * Adds the loaded followers as pending users and rebuilds the list on the shared session.
     */
    private void notifyUsers(final ArrayList<ApusUser> users) {
        CalendarModel.getSharedSession().execute(new CalendarFollowersPickerModel$3(this, users));
    }

    @Override
    public void onCalendarsRemoved(JSONArray list, boolean temp) {
        // ignored

    }

    @Override
    public void onCalendarsUpdated(String s) {

    }

    @Override
    public void onIncomingUpdated(String s) {

    }

    @Override
    public void onBlockedUpdated(String id) {

    }

    /**
     * Finds the first item with this serverId by linear scan and toggles it. Returns the new
     * selectionType, or -1 when no item matches.
     */
    public int toggleUserById(String id) {
        ApusUser user = null;
        for (ApusUser u2 : items) {
            if (u2.serverId.equals(id)) {
                user = u2;
                break;
            }
        }
        int status = -1;
        if (user != null) {
            status = toggleUser(user);
        }
        return status;
    }

    @Override
    public void onFlagChanged(boolean added, String id) {
        // Only flag changes for this calendar notify listeners.
        if (calendar.calendarId.equals(id)) {
            notifyListeners(true, null);
        }
    }

    @Override
    public void onUsersChanged(ArrayList<ApusUser> users) {
        // do nothing
    }

    @Override
    public void onShareDataLoaded(JSONObject friendGroups, String callId) {

    }

    @Override
    public void onCalendarsReceived(JSONArray friendGroups) {

    }

    @Override
    public void onCalendarsStored(JSONArray jsonArray, boolean reset) {

    }

    @Override
    public void onFriendsLoaded(HashMap<String, JSONObject> friends) {

    }

    @Override
    public void onLoadingChanged(boolean flag) {

    }

    /**
     * Returns null when no user is marked 2 or 3. Otherwise returns a map in which both the
     * "added" and "removed" keys are present, and either list may be empty.
     */
    public HashMap<String, ArrayList<ApusUser>> getChanges() {
        HashMap<String, ArrayList<ApusUser>> ret = null;
        ArrayList<ApusUser> added = new ArrayList<ApusUser>();
        ArrayList<ApusUser> removed = new ArrayList<ApusUser>();
        for (ApusUser user : items) {
            if (user.selectionType == 2) {
                added.add(user);
            } else if (user.selectionType == 3) {
                removed.add(user);
            }
        }
        if (added.size() > 0 || removed.size() > 0) {
            ret = new HashMap<String, ArrayList<ApusUser>>();
            ret.put("added",added );
            ret.put("removed",removed );
        }

        return ret;
    }

    /**
     * Reads the added and removed id arrays, skipping null entries and treating a missing array as
     * empty. It then reconciles the pending users and the listed items with those ids and hands
     * the users that end at 1 to ShareModel.setCalendarUsers.
     */
    public void applyFollowerChanges(JSONObject changeSet) {
        JSONArray added = changeSet.optJSONArray("added");
        JSONArray removed = changeSet.optJSONArray("removed");
        HashSet<String> addedIds = new HashSet<String>();
        if (added != null && added.length() > 0) {
            for (int i = 0, len = added.length(); i < len; i++) {
                String id = MemeUtils.optStringAt(added, i);
                if (id != null) {
                    addedIds.add(id);
                }
            }
        }
        HashSet<String> removedIds = new HashSet<String>();
        if (removed != null && removed.length() > 0) {
            for (int i = 0, len = removed.length(); i < len; i++) {
                String id = MemeUtils.optStringAt(removed, i);
                if (id != null) {
                    removedIds.add(id);
                }
            }
        }
        //mark pending users that were added as shared, then clear the pending users
        if (usersById != null) {
            for (String s : usersById.keySet()) {
                ApusUser u = usersById.get(s);
                if (addedIds.contains(s) && !removedIds.contains(s)) {
                    u.selectionType = 1;
                    selectedIds.add(s);
                }
            }
            usersById.clear();
        }
        ArrayList<ApusUser> users = new ArrayList<ApusUser>();
        // Worked cases: an item marked 3 whose id is in removed goes to 0, leaves selectedIds and
        // is left out of the list. An item at 1 in neither list drops to 0, then returns to 1
        // because it is still in selectedIds. An item marked 2 whose id is in added joins
        // selectedIds and ends at 1.
        for (ApusUser user : items) {
            if (addedIds.contains(user.serverId)) {
                selectedIds.add(user.serverId);
            } else {
                user.selectionType = 0;
            }

            //if a user has been removed refrain from pushing him back
            if (selectedIds.contains(user.serverId)) {
                if (removedIds.contains(user.serverId)) {
                    selectedIds.remove(user.serverId);

                } else {
                    user.selectionType = 1;
                }
            }
            if (user.selectionType == 1) users.add(user);
        }
        // The list sent contains only the items that end at 1, in item order.
        ModelRegistry.getInstance().getSyncHandler().setCalendarUsers(calendar.calendarId, users);
    }
}
