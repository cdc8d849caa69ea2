/*
 * Shows a friends list as settings rows and routes taps to the pending-requests, profile and
 * friend-search screens. friendGroups mirrors the sync handler's groups: group 0 supplies the
 * pending count and group 1 the friend rows. buildItems turns these groups into a fixed layout:
 * header, pending entry, guide, divider, one row per friend, then a footer. getViewType and
 * onItemClick depend on those positions. onResume loads the groups and registers the panel as a
 * listener, while release unregisters it and clears friend alerts. Results from the search and
 * profile screens arrive through onActivityResult. For these, the panel either sends accept or
 * block requests, or drops a removed friend and rebuilds the rows.
 */
package com.brilaro.PhotoMemes.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.SettingItem;
import com.brilaro.PhotoMemes.model.ApusUser;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.ShareModel;
import com.brilaro.PhotoMemes.model.UserStore;
import com.brilaro.PhotoMemes.sync.SyncManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsPanel extends BaseSettingsPanel implements ShareModel.ShareListener
{
    /**
     * Group 1 is kept in the same order as the friend rows built from it, so a row index maps
     * straight back to a user.
     */
    private final ArrayList<ArrayList<ApusUser>> friendGroups = new ArrayList<ArrayList<ApusUser>>();

    /**
     * Runs after the profile screen returns OK and matches the returned user id against serverId
     * in group 1. The status extra falls back to the friend's current friendship, so if the extra
     * is missing and the friendship is 1, the list is left unchanged.
     */
    private void onFriendRemoved(Intent data)
    {
        // check if friend still existing in friendGroups[1]
        String key = data.getStringExtra("user");
        ArrayList<ApusUser> friendGroup = friendGroups.get(1);
        ApusUser foundFriend = null;
        for (ApusUser friendUser : friendGroup)
        {
            if (friendUser.serverId.equals(key))
            {
                foundFriend = friendUser;
                break;
            }
        }

        if (foundFriend != null)
        {
            int defaultStatus = foundFriend.friendship;
            int status = data.getIntExtra("status", defaultStatus);
            // Any status other than 1 counts as no longer a friend. The user is dropped and every
            // row is rebuilt into the same items list before the host is told.
            if (status != 1)
            {
                // remove deleted friend
                friendGroup.remove(foundFriend);
                items.clear();
                buildItems(items);
                callbacks.onDataReady();
            }
        }
    }

    private void openProfile(ApusUser friend)
    {
        // slide to detail settings
        Intent intent = new Intent();
        intent.setAction("com.brilaro.PhotoMemes.action.SHOW_PROFILE");
        intent.putExtra("title", activityRef.get().getString(R.string.profile));
        intent.putExtra("user", friend.toBundle());
        // Request code 29 sends the profile screen's result back to onFriendRemoved.
        activityRef.get().startActivityForResult(intent, 29);
    }
    /**
     * Handles the users returned by the search screen. Each bundle is rebuilt into a user and
     * sorted by friendship value into users to accept and users to block. One sync request goes
     * out for each non-empty set, and then a sent-request message is shown.
     */
    private void onFriendsPicked(Intent data)
    {
        final ArrayList<ApusUser> friends = new ArrayList<ApusUser>();
        final ArrayList<Bundle> bundles = data.getParcelableArrayListExtra("friends");
        for (Bundle bundle : bundles)
        {
            ApusUser user = new ApusUser();
            user.fromBundle(bundle);
            friends.add(user);
        }
        ArrayList<ApusUser> blockedFriends = new ArrayList<ApusUser>();
        ArrayList<ApusUser>  preFriends = new ArrayList<ApusUser>();
        for (ApusUser user : friends)
        {
            // Users already at friendship 1 need no request.
            if (user.friendship == 1)
                continue;
            // The low byte and the bits above it are tested separately. A value of 0 goes to
            // accept, 256 (low byte 0, upper bits 1) goes to neither list, and 2 or 513 (non-zero
            // low byte) go to block.
            if ((user.friendship & 0xff) == 0 && (user.friendship >> 8) == 0)
            {
                preFriends.add(user);
            } else if ((user.friendship & 0xff) != 0 || (user.friendship >> 8) != 1)
            {
                blockedFriends.add(user);
            }
        }
        if (blockedFriends.size() > 0 || preFriends.size() > 0)
        {
            // Both requests carry the current account's session id.
            UserStore userStore = CalendarModel.getInstance().getAccountState();
            if (blockedFriends.size() > 0)
                ModelRegistry.getInstance().getSyncHandler().blockFriends(blockedFriends, userStore.getSid());
            if (preFriends.size() > 0)
                ModelRegistry.getInstance().getSyncHandler().acceptFriends(preFriends, userStore.getSid());
            ((PhotoCalendarApplication) activityRef.get().getApplication()).showMessage(R.string.request_sent, true, 2);

        }
    }

    /**
     * Appends rows to the given list without clearing it. Positions 0 to 3 are always header,
     * pending entry, guide and divider; friend rows start at 4, and the footer is always last.
     */
    private void buildItems(ArrayList<SettingItem> items)
    {
        SettingItem headerItem = new SettingItem();
        headerItem.sectionRow = true;
        headerItem.detail = null;
        headerItem.clickable = false;
        items.add(headerItem);

        // pending requests entry
        SettingItem pendingItem = new SettingItem();
        pendingItem.extra = null;
        pendingItem.aloneInGroup = true;
        pendingItem.toggleable = false;
        // With fewer than two groups, the pending entry shows 0.
        if (friendGroups.size() < 2)
            pendingItem.detail = "0";
        else
            pendingItem.detail = String.valueOf(friendGroups.get(0).size());
        pendingItem.title = appContext.getString(R.string.pending_friends);
        pendingItem.clickable = true;
        items.add(pendingItem);

        SettingItem guideItem = new SettingItem();
        guideItem.sectionRow = true;
        guideItem.clickable = false;
        guideItem.detail = appContext.getString(R.string.guide_pending_friends);
        items.add(guideItem);

        SettingItem dividerItem = new SettingItem();
        dividerItem.sectionRow = true;
        dividerItem.detail = null;
        dividerItem.clickable = false;
        items.add(dividerItem);

        // build normal user list
        if (friendGroups.size() >= 2)
        {
            SyncManager syncManager = ModelRegistry.getInstance().getSyncManager();
            ArrayList<ApusUser> dataSrc = friendGroups.get(1);
            // Remembers where the friend rows begin so the first and last of them can be marked
            // after the loop.
            int beginIndex = items.size();
            for (ApusUser user : dataSrc)
            {
                SettingItem normalItem = new SettingItem();
                normalItem.id = user.serverId;
                normalItem.title = user.nickname;
                normalItem.detail = null;
                normalItem.aloneInGroup = false;
                normalItem.firstInGroup = false;
                normalItem.lastInGroup = false;
                normalItem.clickable = true;
                // A user without an avatar gets the bundled account_default image, addressed with
                // a resource: prefix.
                if (user.avatarUrl == null)
                    normalItem.iconUrl = "resource:"+"account_default";
                else
                    normalItem.iconUrl = user.avatarUrl;
                 syncManager.isPending(user.serverId);
                // The row's detail shows the friend's photo count from the sync manager.
                normalItem.detail = String.valueOf(syncManager.getPhotoCount(user.serverId));
                items.add(normalItem);
            }
            // A single friend gives one row marked alone in its group. Two or more mark the first
            // row as first and the last as last, and the middle rows stay unflagged.
            if (items.size() > beginIndex)
            {
                SettingItem firstItem = items.get(beginIndex);
                SettingItem tailItem =items.get(items.size()-1);
                if (firstItem == tailItem)
                    firstItem.aloneInGroup = true;
                else
                {
                    firstItem.firstInGroup = true;
                    tailItem.lastInGroup =true;
                }
            }
        }

        // build footer item
        SettingItem footer = new SettingItem();
        footer.sectionRow = true;
        items.add(footer);
    }

    private void openSearchFriend()
    {
        UserStore userStore = CalendarModel.getInstance().getAccountState();
        // Search opens only for an account with a session id and at least one of the two lowest
        // type bits set. Type 2 passes (2 & 3 = 2); type 4 does not (4 & 3 = 0).
        if (userStore == null || userStore.getSid() == null || (userStore.getType() & 3) < 1)
        {
            activityRef.get().showWarningDialog((String)null, R.string.error_no_account);
            return;
        }

        // slide to send to detail settings
        Intent intent = new Intent();
        intent.setAction("com.brilaro.PhotoMemes.action.SEARCH_FRIEND");
        intent.putExtra("title", activityRef.get().getString(R.string.search_friend));
        // Request code 26 sends the picked users back to onFriendsPicked.
        activityRef.get().startActivityForResult(intent, 26);
    }

    public FriendsPanel(BaseActivity baseActivity, PanelCallbacks panelCallbacks_)
    {
        super(baseActivity, panelCallbacks_);
    }

    @Override
    public void updateItems(ArrayList<SettingItem> items)
    {
        // The panel keeps the caller's list after filling it, so its later clear and addAll calls
        // change the list the host holds.
        buildItems(items);
        this.items = items;
    }

    @Override
    public int getMenuResId()
    {
        return R.menu.add_friend_menu;
    }

    @Override
    public int getViewType(int position)
    {
        // View types follow buildItems' fixed layout: header, divider and footer are type 3, the
        // guide is 5, the pending entry 9 and friend rows 7. The footer check comes first, so with
        // no friends position 4 is the footer and gets type 3.
        if (position == 0 || position == 3 || position == items.size()-1)
            return 3;
        else if (position == 2)
            return 5;
        if (position == 1)
            return 9;
        else
            return 7;
    }

    @Override
    public void onActivityResult(int requestType, int resultCode, Intent data)
    {
        // Results with any other request code, or without RESULT_OK, are ignored.
        switch (requestType)
        {
            default:
                 break;
            case 26:
                 if (resultCode==Activity.RESULT_OK)
                       onFriendsPicked(data);
                 break;
            case 29:
                 if (resultCode==Activity.RESULT_OK)
                    onFriendRemoved(data);
                 break;
        }
    }

    @Override
    public void onItemClick(SettingItem item, int index)
    {
       // Index 1 is the pending entry. Taps on indexes 0, 2 and 3 do nothing.
       if (index == 1)
       { // show pending user list
           Intent intent = new Intent();
           intent.setAction("com.brilaro.PhotoMemes.action.LIST_FRIEND_REQUEST");
           intent.putExtra("title", item.title);
           activityRef.get().startActivityForResult(intent, 28);
       } else if (index > 3)
       {
          // open the friend's profile
           int rawIndex = index - 3 - 1;
           // Friend rows come after the four fixed rows, so index 4 maps to the first friend and
           // index 6 gives rawIndex 2. This relies on the rows having been built from the current
           // group 1.
           ApusUser friend = friendGroups.get(1).get(rawIndex);
           openProfile(friend);
       }
    }

    @Override
    public boolean onExtraResult(Bundle data, int requestType)
    {
        return false;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item)
    {
        // Only the add-friend item is consumed; any other item returns false.
        if (item.getItemId() ==R.id.menu_add_friend)
        {
            openSearchFriend();
            return true;
        }
        return false;
    }

    @Override
    public void release()
    {
        // Besides dropping the callbacks, this unregisters from the sync handler and clears alerts
        // for every friend still in group 1.
        super.release();
        ModelRegistry.getInstance().getSyncHandler().removeListener(this);
        if (friendGroups.size() >= 2)
        {
            // remove all user sync
            ArrayList<ApusUser> syncUsers = friendGroups.get(1);
            SyncManager syncManager = ModelRegistry.getInstance().getSyncManager();
            for (ApusUser user : syncUsers)
            {
                syncManager.clearFriendAlerts(user.serverId);
            }
        }
    }

// ShareModel.ShareListener interface
    @Override
    public void onCalendarsReceived(JSONArray list)
    {

    }
    /**
     * These ShareListener callbacks are all empty. The panel's rows change in onRefreshRequested
     * and onActivityResult, not here.
     */
    @Override
    public void onFriendsLoaded(HashMap<String, JSONObject> map){}
    @Override
    public void onCalendarStateChanged(String id)
    {

    }
    @Override
    public void onCalendarsUpdated(String id)
    {

    }
    @Override
    public void onIncomingUpdated(String id)
    {

    }
    @Override
    public void onBlockedUpdated(String id)
    {

    }
    @Override
    public void onShareDataLoaded(JSONObject record, String id)
    {

    }
    @Override
    public void onCalendarsRemoved(JSONArray list, boolean isGroup)
    {

    }
    @Override
    public void onCalendarsStored(JSONArray list, boolean isGroup)
    {

    }
    @Override
    public void onUsersChanged(ArrayList<ApusUser>list)
    {

    }
    @Override
    public void onFlagChanged(boolean flag, String id)
    {

    }
    @Override
    public void onLoadingChanged(boolean flag){}

    @Override
    public void onResume()
    {
        super.onResume();
       // Groups from the sync handler are appended to friendGroups. A null source empties the list
       // instead.
       ArrayList<ArrayList<ApusUser>>  source = ModelRegistry.getInstance().getSyncHandler().getFriendGroups();
       if (source != null)
       {
           friendGroups.addAll(source);
       }
       else
       {
           // empty player group
           friendGroups.clear();
       }

       // The panel registers as a listener before asking for a friends refresh, so it is already
       // listening when the refresh is requested.
       ModelRegistry.getInstance().getSyncHandler().addListener(this);
       ModelRegistry.getInstance().getSyncHandler().refreshFriends(false);
    }

    @Override
    public void onRefreshRequested()
    {
       // update the friend group
        ArrayList<ArrayList<ApusUser>>  source = ModelRegistry.getInstance().getSyncHandler().getFriendGroups();
        // Replaces friendGroups with the handler's current groups, builds rows into a new list,
        // then copies them into the existing items list so the list object stays the same. The
        // host is notified only while callbacks is set, because release nulls it.
        friendGroups.clear();
        if (source != null)
            friendGroups.addAll(source);
        // add users into list directly
        ArrayList<SettingItem> source_items = new ArrayList<SettingItem>();
        buildItems(source_items);
        items.clear();
        items.addAll(source_items);
        if (callbacks != null)
            callbacks.onDataReady();
    }

}
