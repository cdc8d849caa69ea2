/*
 * Copies the given UserStore into the store's accountState, then sets store.account to that
 * state's sid, when run.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

class MyDataStore$1 extends MyJob<UserStore> {
	final CalendarModel store;

	MyDataStore$1(CalendarModel store, UserStore... args) {
		super(args);
        this.store = store;
	}

	@Override
	public void run() {
		this.args[0].copyInto(this.store.accountState);
		this.store.account = this.store.accountState.getSid();
	}
}
