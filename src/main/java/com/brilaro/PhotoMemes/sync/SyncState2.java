/*
 * A plain holder of four public int fields, one per kind of page, all 0 in a new instance.
 */
package com.brilaro.PhotoMemes.sync;

/**
 * Where the share sync's pages stopped, per kind: the mtime the next page of friend calendar,
 * own calendar, chat and friendship changes starts at (0 from the beginning).
 */
public class SyncState2 {
	public int newFriendCalendarStart = 0;
	public int newCalendarStart = 0;
	public int newChatStart = 0;
	public int newFriendshipStart = 0;
}
