/*
 * Keeps in-memory alert caches for new friends, incoming shared calendars, photo groups and media
 * groups, and shows their total on an optional badge. The caches are filled and pruned by
 * ShareModel events, and each change ends in updateBadge, either directly or through refresh.
 * setSource must be called before onRefreshRequested, onIncomingUpdated or onBlockedUpdated fire,
 * because they read lists from the source.
 */
package com.brilaro.PhotoMemes.sync;

import android.content.Context;
import android.os.Handler;

import com.brilaro.PhotoMemes.gui.widget.BadgeView;
import com.brilaro.PhotoMemes.model.ApusUser;
import com.brilaro.PhotoMemes.model.CalendarInfo;
import com.brilaro.PhotoMemes.model.ShareModel;
import com.brilaro.PhotoMemes.util.MemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncManager implements ShareModel.ShareListener {
	private Context context = null;
	/**
	 * Keyed by calendar id; values are summaries built in onIncomingUpdated.
	 */
	final HashMap<String, JSONObject> albumCache = new HashMap<String, JSONObject>();
	/**
	 * Keyed by user server id; values hold id, name, timestamp and type.
	 */
	final HashMap<String, JSONObject> userCache = new HashMap<String, JSONObject>();
	/**
	 * Keyed by album id; each value maps task ids to item objects, so its length is that album's
	 * photo count.
	 */
	final HashMap<String, JSONObject> photoCache = new HashMap<String, JSONObject>();
	final HashMap<String, JSONObject> groupCache = new HashMap<String, JSONObject>();
	final SyncListener listener = null;
	private ShareModel source = null;
	BadgeView badge = null;
	final Handler handler = new Handler();

	public SyncManager(Context context) {
		this.context = context;
	}

	/**
	 * Also registers this manager as a listener, so source must not be null.
	 */
	public void setSource(ShareModel source) {
		this.source = source;
		this.source.addListener(this);
	}

	final void reset() {}

	public boolean isPending(String friendId) {
		return false;
	}

	private void refresh(boolean clean) {
		updateBadge();
	}

	private int updateBadge() {
		// getFriendsCount already includes photo entries. For example, 2 users, one album holding
		// 3 photos, 1 calendar and 0 groups give 2 + 3 + 1 + 0 = 6.
		int count = getFriendsCount() + albumCache.size() + groupCache.size();
		if (badge != null) badge.updateVisibility(count);
		return count;
	}

	/**
	 * A null id clears every calendar alert.
	 */
	public void clearCalendarAlerts(String id) {
		if (id != null) {
			albumCache.remove(id);
		} else {
			albumCache.clear();
		}

		updateBadge();
	}

	public void removePhoto(String taskId) {
		photoCache.remove(taskId);
		updateBadge();
	}

	public void clearMediaAlerts(String gid) {
		if (gid != null) {
			groupCache.remove(gid);
		} else {
			groupCache.clear();
		}

		updateBadge();
	}

	public void clearFriendAlerts(String uid) {
		if (uid != null) {
			userCache.remove(uid);
		} else {
			userCache.clear();
		}
		updateBadge();
	}

	public int getFriendsCount() {
		// Adds the entry count of every photo group to the user count.
		int totalCount = userCache.size();

		for (String baseBlockerId : photoCache.keySet()) {
			JSONObject group = photoCache.get(baseBlockerId);
			totalCount += group.length();
		}

		return totalCount;
	}

	public int getCalendarsCount() {
		return albumCache.size();
	}

	public int getPhotoCount(String albumId) {
		// Returns 0 for an unknown album.
		return photoCache.containsKey(albumId) ? photoCache.get(albumId).length() : 0;
	}

	@Override
	public void onCalendarsStored(JSONArray list, boolean isHidden) {}

	@Override
	public void onCalendarStateChanged(String uid) {}

	@Override
	public void onCalendarsUpdated(String op) {}

	@Override
	public void onShareDataLoaded(JSONObject item, String attributes) {
		JSONObject group = photoCache.get(attributes);
		boolean changed = false;

		if (group != null) {
			String taskId = MemeUtils.optStringOrNull(item, "id");

			if (group.has(taskId)) {
				JSONObject originalItem = group.optJSONObject(taskId);

				Iterator<String> itr = item.keys();

				while (itr.hasNext()) {
					String key = itr.next();
					MemeUtils.putObject(originalItem, key, item.opt(key));
				}

				originalItem.remove("loading");
				changed = true;
			}
		}

		if (changed && listener != null && listener.isActive()) {
			listener.onStarted();
		}
	}

	@Override
	public void onFriendsLoaded(HashMap<String, JSONObject> list) {}

	@Override
	public void onFlagChanged(boolean success, String error) {}

	@Override
	public void onRefreshRequested() {
		ArrayList<ArrayList<ApusUser>> groupLists = source.getFriendGroups();

		// Expects exactly two lists: index 0 holds added users and index 1 holds removed users.
		// Any other shape is ignored.
		if (groupLists != null && groupLists.size() == 2) {
			ArrayList<ApusUser> addList = groupLists.get(0);
			boolean addModified = false;

			if (addList != null && addList.size() > 0) {
				for (ApusUser user : addList) {
					// Users already cached are skipped, so their stored details are not refreshed.
					if (!userCache.containsKey(user.serverId)) {
						JSONObject group = new JSONObject();
						MemeUtils.putString(group, "id", user.serverId);
						MemeUtils.putString(group, "name", user.nickname);
						MemeUtils.putInt(group, "timestamp", user.friendSince);
						MemeUtils.putInt(group, "type", user.friendship);
						userCache.put(user.serverId, group);

						if (listener != null && listener.isActive()) {
							listener.onUserAdded(user.serverId, user.nickname, user.friendship, user.friendSince, true);
						}
						addModified = true;
					}
				}
			} else {
				// A null or empty add list clears all friend alerts before removals are applied.
				userCache.clear();
				addModified = true;
			}

			ArrayList<ApusUser> remList = groupLists.get(1);

			if (remList != null && remList.size() > 0) {
				for (ApusUser user : remList) {
					userCache.remove(user.serverId);
				}
				addModified = true;
			}

			if (addModified) {
				refresh(true);
			}
		}
	}

	@Override
	public void onLoadingChanged(boolean value) {}

	@Override
	public void onIncomingUpdated(String fid) {
		ShareModel.IncomingCalendarTemplateModel listModel = source.getIncomingModel();

		int count = listModel.count();
		boolean listModified = false;

		// An empty incoming list clears every calendar alert. Otherwise only unseen calendars are
		// added, and cached ones missing from the list stay.
		if (count == 0) {
			albumCache.clear();
			listModified = true;
		} else {
			for (int i = 0; i < count; i++) {
				CalendarInfo c = listModel.getEntryAt(i);

				if (!albumCache.containsKey(c.calendarId)) {
					JSONObject group = new JSONObject();
					MemeUtils.putString(group, "id", c.calendarId);
					MemeUtils.putString(group, "owner_id", c.owner);
					MemeUtils.putString(group, "title", c.title);
					MemeUtils.putString(group, "skin", c.skin);
					MemeUtils.putInt(group, "type", 4);
					MemeUtils.putBoolean(group, "push", false);
					albumCache.put(c.calendarId, group);

					if (listener != null && listener.isActive()) {
						listener.onAlbumAdded(c.calendarId, c.title, 3, c.skin, null, c.owner, false, true);
					}

					listModified = true;
				}
			}

		}

		if (listModified) {
			refresh(false);
		}
	}

	@Override
	public void onBlockedUpdated(String lastEventId) {
		// Drops the cached alert of each blocked calendar; the badge refreshes only if something
		// was removed.
		boolean removed = false;
		ShareModel.BlockedCalendarTemplateModel listModel = source.getBlockedModel();

		int count = listModel.count();

		for (int i = 0; i < count; i++) {
			CalendarInfo c = listModel.getEntryAt(i);

			if (albumCache.containsKey(c.calendarId)) {
				albumCache.remove(c.calendarId);
				removed = true;
			}
		}

		if (removed) {
			refresh(true);
		}
	}

	@Override
	public void onUsersChanged(ArrayList<ApusUser> users) {
		for (ApusUser apusUser : users) {
			// A null id is skipped because clearFriendAlerts(null) would clear every friend alert.
			if (apusUser.serverId != null) {
				clearFriendAlerts(apusUser.serverId);
			}
		}

		// Also covers an empty list, where no clearFriendAlerts call updated the badge.
		updateBadge();
	}

	@Override
	public void onCalendarsReceived(JSONArray list) {
		// A null list counts as empty.
		int count = list != null ? list.length() : 0;

		for (int i = 0; i < count; i++) {
			String val = MemeUtils.optStringOrNull(list.optJSONObject(i), "sid");
			// The null check matters because clearCalendarAlerts(null) clears every calendar
			// alert.
			if (val != null) {
				clearCalendarAlerts(val);
			}
		}

		// An empty or null list clears all calendar alerts.
		if (count == 0) {
			clearCalendarAlerts(null);
		} else {
			updateBadge();
		}
	}

	@Override
	public void onCalendarsRemoved(JSONArray list, boolean isOwned) {}
}
