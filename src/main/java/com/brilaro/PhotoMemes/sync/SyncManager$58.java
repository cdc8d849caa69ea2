/*
 * Inherits the whole count-and-report flow of SyncManager$55 and sets only its two constructor
 * values.
 */
package com.brilaro.PhotoMemes.sync;

/**
 * Counts a calendar's videos (kind 2) and how many of them the server has, and hands the
 * counts to the listeners as type 61.
 */
class SyncManager$58 extends SyncManager$55 {
	SyncManager$58(SyncManager2 manager) {
		super(manager, 2, 61);
	}
}
