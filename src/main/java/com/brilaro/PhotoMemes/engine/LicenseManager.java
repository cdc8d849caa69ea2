/*
 * Runs a license check through the licensing library. The constructor builds the policy from the
 * salt and package name, and makes the timeout task and the UserChecker callback. start derives
 * the two device id strings once, cancels a pending timeout and, while the stored user state is
 * zero or below, hands a UserChecker$2 job to the CachedJobRunner. check creates the
 * LicenseChecker, starts the request and arms a three-minute timeout. The timeout cancels the
 * check and clears callback and checker. stop removes the timeout and calls onDestroy on the
 * checker.
 */
package com.brilaro.PhotoMemes.engine;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.brilaro.PhotoMemes.sync.CachedJobRunner;

import java.util.HashMap;
import java.util.Locale;

public class LicenseManager {
	private static final byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * The mapped codes are used only as the trailing number in the two device id strings built in
	 * start.
	 */
	private static final HashMap<LicenseCheckerCallback.ApplicationErrorCode,Integer> errorCodes = new HashMap<LicenseCheckerCallback.ApplicationErrorCode,Integer>();
	static {
		errorCodes.put(LicenseCheckerCallback.ApplicationErrorCode.NOT_MARKET_MANAGED, 0x22);
		errorCodes.put(LicenseCheckerCallback.ApplicationErrorCode.INVALID_PACKAGE_NAME, 0x23);
	}
	
	private com.android.vending.licensing.Obfuscator policy;
	LicenseCheckerCallback callback;
	com.android.vending.licensing.LicenseChecker checker;
	private CachedJobRunner scheduler;
	private Handler handler;
	private Runnable timeoutRunnable;
	Context context;
	private String deviceId;
	private String altDeviceId;
	
	public LicenseManager(Context context) {
		this.context = context;
		this.scheduler = new CachedJobRunner();
		this.handler = new Handler();
		this.policy = new com.android.vending.licensing.AESObfuscator(salt, context.getPackageName(), "android_id");
		// Clearing callback as well as checker makes later start and check calls do nothing once a
		// check has timed out.
		this.timeoutRunnable = () -> {
		    	if (checker != null) {
		    		checker.cancelCheck(callback);
		    		callback = null;
		    		checker = null;
		    	}
		};
		this.callback = new UserChecker(this);
	}

	public void start() {
		if (deviceId == null) {
			// The two strings differ only in the appended code: 35 for INVALID_PACKAGE_NAME here
			// and 34 for NOT_MARKET_MANAGED below, each after the package name and "android_id".
			deviceId =  policy.obfuscate(
					String.format(Locale.US, "%s%s%d",
							context.getPackageName(), "android_id", errorCodes.get(LicenseCheckerCallback.ApplicationErrorCode.INVALID_PACKAGE_NAME)));
			altDeviceId =  policy.obfuscate(
					String.format(Locale.US, "%s%s%d",
							context.getPackageName(), "android_id", errorCodes.get(LicenseCheckerCallback.ApplicationErrorCode.NOT_MARKET_MANAGED)));
		}
		handler.removeCallbacks(timeoutRunnable);
		// A new job is queued only when the user state is zero or below and no timeout has cleared
		// the callback.
		if (PhotoDatabase.getUserState(context) <= 0 && callback != null) {
			scheduler.execute(new UserChecker$2((UserChecker) callback));
		}

	}

	/**
	 * Run by UserChecker$2 on the scheduler with the callback that takes the answer.
	 */
	void check(LicenseCheckerCallback userCallback) {
		try {
			// Requiring checker to be null prevents a second check from starting while one is
			// still active.
			if ((callback != null) && (checker == null)) {
				checker = new com.android.vending.licensing.LicenseChecker(context, policy, PhotoDatabase.LICENSE_PUBLIC_KEY);
				checker.checkAccess(android.provider.Settings.Secure.ANDROID_ID, userCallback);
				// give up on the check after a few minutes
				handler.postDelayed(timeoutRunnable, 3 * DateUtils.MINUTE_IN_MILLIS);
			}
		}  catch (Exception e) {
			// the license check is retried on the next start
		}
	}

	public void stop() {
		// Removing the timeout first keeps it from firing after the manager has been stopped.
		handler.removeCallbacks(timeoutRunnable);
		checker.onDestroy();
	}

}
