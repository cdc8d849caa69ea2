/*
 * All counting and reporting is inherited from SyncManager$55; only the two values passed to its
 * constructor differ.
 */
package com.brilaro.PhotoMemes.sync;

/**
 * Counts a calendar's audio notes (kind 1) and how many of them the server has, and hands the
 * counts to the listeners as type 48.
 */
class SyncManager$57 extends SyncManager$55 {
	SyncManager$57(SyncManager2 manager) {
		super(manager, 1, 48);
	}
}
