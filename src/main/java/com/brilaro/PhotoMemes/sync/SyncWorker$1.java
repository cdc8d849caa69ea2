package com.brilaro.PhotoMemes.sync;

/**
 * Handles a failed request of the worker (syncWithFlags).
 */
class SyncWorker$1 extends MyJob<Object> {
	final SyncWorker outer;

	SyncWorker$1(SyncWorker outer, Object... args) {
		super(args);
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.handleState((String) args[0], ((Boolean) args[1]).booleanValue(), ((Boolean) args[2]).booleanValue());
	}
}
