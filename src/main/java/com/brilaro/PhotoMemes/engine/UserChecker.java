/*
 * The licence result is stored through three callbacks, each writing encrypted settings through
 * PhotoDatabase. start only passes the call on to the LicenseManager it wraps. Nothing is returned
 * to the caller; readers of the "user" and "verify" settings see the outcome.
 */
package com.brilaro.PhotoMemes.engine;

import android.content.Context;

import com.android.vending.licensing.LicenseCheckerCallback;

/**
 * Takes the store licence check's answer for LicenseManager and stores it in PhotoDatabase the
 * way LicenseChecker stores Samsung's: "daisy" and "verify" when allowed, "tintin" when refused.
 * An application error counts as a refusal only once the first run, the "samsung" setting, is
 * more than a week old.
 */
class UserChecker implements LicenseCheckerCallback {
	final LicenseManager checker;
	final LicenseCheckerCallback callback;
	private final Context context;

	UserChecker(LicenseManager manager) {
		checker = manager;
		// callback is this same object, so whoever reads it gets these allow, dontAllow and
		// applicationError methods.
		callback = this;
		context = manager.context;
	}

	void start() {
		checker.start();
	}

	@Override
	public void allow() {
		PhotoDatabase.saveEncryptedSetting(context, "user", "daisy");
		PhotoDatabase.saveEncryptedSetting(context, "verify", "1");
	}

	@Override
	public void dontAllow() {
		PhotoDatabase.saveEncryptedSetting(context, "user", "tintin");
	}

	@Override
	public void applicationError(ApplicationErrorCode errorCode) {
		String val = PhotoDatabase.getSetting(context, "samsung");
		// A missing "samsung" setting counts as 0, so the age test passes at once and the error is
		// stored as a refusal. A non-numeric value makes Long.valueOf throw NumberFormatException.
		long firstRun = val != null ? Long.valueOf(val) : 0;
		// One week is 7*24*60*60*1000 = 604,800,000 ms. Within that week nothing is written, so
		// the earlier "user" value stays.
		if (System.currentTimeMillis() - firstRun > 7 * 24 * 60 * 60 * 1000L) {
			PhotoDatabase.saveEncryptedSetting(context, "user", "tintin");
		}
	}
}
