package com.brilaro.PhotoMemes.sync;

import org.json.JSONObject;

/**
 * Hands a request's reply to the worker (syncWithData).
 */
class SyncWorker$3 extends MyJob<Object> {
	final SyncWorker outer;

	SyncWorker$3(SyncWorker outer, Object... args) {
		super(args);
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.handleResult((String) args[0], (JSONObject) args[1]);
	}
}
