/*
 * Ends a round only when it matches. A null round id always proceeds, while any other id must
 * equal manager.roundId, or the job does nothing.
 */
package com.brilaro.PhotoMemes.sync;

import java.util.HashMap;

/**
 * Ends the current round with its result: the round stops running, the server and backup.plist get the status.
 */
class SyncManager$33 extends MyJob<Object> {
	final SyncManager2 manager;

	SyncManager$33(SyncManager2 manager, Object... args) {
		super(args);
		this.manager = manager;
	}

	@Override
	public void run() {
		int status = ((Integer) args[0]).intValue();
		String round = (String) args[1];
		if (round == null || round.equals(manager.roundId)) {
			// An id with no entry in rounds gives a null entry; the result is still reported and
			// the backup still finished.
			HashMap entry = round != null ? (HashMap) manager.rounds.get(round) : null;
			if (entry != null) {
				entry.put("running", Boolean.FALSE);
			}
			// reportRoundResult runs before finishBackup, and both get the same status and false.
			manager.reportRoundResult(status, false);
			manager.finishBackup(status, false);
		}
	}
}
