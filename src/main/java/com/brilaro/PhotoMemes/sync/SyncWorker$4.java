package com.brilaro.PhotoMemes.sync;

/**
 * Stops the worker: it takes no new work and winds down (cancel).
 */
class SyncWorker$4 extends MyJob<Object> {
	final SyncWorker outer;

	SyncWorker$4(SyncWorker outer, Object... args) {
		super(args);
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.stopped = true;
		outer.handleCode(2);
	}
}
