/*
 * Base listener whose callbacks all do nothing and whose isActive returns false. Subclasses
 * override the events they need, and SyncManager calls these events only while isActive is true.
 */
package com.brilaro.PhotoMemes.sync;

import org.json.JSONObject;

class SyncListener {
	public void onUserAdded(String uid, String name, int type, int timestamp, boolean ui) {}

	public void onAlbumAdded(String aid, String name, int type, String skin, String share, String oid, boolean status, boolean ui) {}

	public boolean isActive() {
		return false;
	}

	public void onStarted() {}

	public void onFinished() {}

	public void onPhotoAdded(String albumId, String albumName, String taskId, String requestId, int width, int height, boolean mine) {}

	public void onItemChanged(JSONObject item, String taskId, String requestId, boolean isIncoming) {}
}
