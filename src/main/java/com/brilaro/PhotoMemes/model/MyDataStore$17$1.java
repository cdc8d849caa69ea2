/*
 * Posted through store.mainHandler by MyDataStore$17; copies the given UserStore into the outer
 * job's store.accountState and refreshes store.account from its sid.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

class MyDataStore$17$1 extends MyJob<UserStore> {
	final MyDataStore$17 outerJob;

	MyDataStore$17$1(MyDataStore$17 outerJob, UserStore... args) {
		super(args);
        this.outerJob = outerJob;
	}

	@Override
	public void run() {
		args[0].copyInto(outerJob.store.accountState);
		outerJob.store.account = outerJob.store.accountState.getSid();
	}
}
