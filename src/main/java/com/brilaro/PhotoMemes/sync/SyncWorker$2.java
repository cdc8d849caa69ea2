package com.brilaro.PhotoMemes.sync;

/**
 * Handles a cancelled request of the worker (sync).
 */
class SyncWorker$2 extends MyJob<Object> {
	final SyncWorker outer;

	SyncWorker$2(SyncWorker outer, Object... args) {
		super(args);
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.handleMessage((String) args[0]);
	}
}
