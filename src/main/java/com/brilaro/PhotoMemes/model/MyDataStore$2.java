/*
 * When run, passes its first argument, cast to a HashSet of strings, to the store listener's
 * onIdsChanged, unless no listener is set.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import java.util.HashSet;

class MyDataStore$2 extends MyJob<Object> {
	final CalendarModel store;

	MyDataStore$2(CalendarModel store, Object... args) {
		super(args);
        this.store = store;
	}

	@Override
	public void run() {
		HashSet<String> hashSet = (HashSet)this.args[0];
		if (this.store.listener != null){
			this.store.listener.onIdsChanged(hashSet);
		}
	}
}
