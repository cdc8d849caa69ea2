/*
 * Reuses every step of SyncManager$55 and changes only the kind and the listener type.
 */
package com.brilaro.PhotoMemes.sync;

/**
 * Counts a calendar's notes (kind 3) and how many of them the server has, and hands the
 * counts to the listeners as type 21.
 */
class SyncManager$56 extends SyncManager$55 {
	SyncManager$56(SyncManager2 manager) {
		super(manager, 3, 21);
	}
}
