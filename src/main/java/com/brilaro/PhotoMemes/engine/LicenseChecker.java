/*
 * Runs a license check through the licensing library and records the outcome as encrypted settings
 * through PhotoDatabase. The library object is created only while READ_PHONE_STATE is granted.
 * start registers this object as the listener and starts the check whose outcome arrives through
 * the two callbacks.
 */
package com.brilaro.PhotoMemes.engine;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import com.samsung.zirconia.LicenseCheckListener;
import com.samsung.zirconia.Zirconia;

import java.lang.ref.WeakReference;

public class LicenseChecker implements LicenseCheckListener {
	private final Context appContext;
	private final Handler handler = new Handler();
	private Zirconia zirconia;
	/**
	 * Held weakly so a pending check does not keep the activity alive.
	 */
	private WeakReference<Activity> activityRef = null;

	public LicenseChecker(Activity activity) {
		this.appContext = activity.getApplicationContext();
		if (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			zirconia = new Zirconia(activity);
		}
		this.activityRef = new WeakReference<>(activity);
	}

	public void start() {
		handler.removeCallbacks(recheckRunnable);
		// Checks run only while the stored user state is zero or less and the permission is
		// granted; otherwise start only cancels the recheck.
		if (PhotoDatabase.getUserState(appContext) <= 0) {
			if (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				if (zirconia == null) {
					zirconia = new Zirconia(activityRef.get());
				}
				zirconia.setLicenseCheckListener(this);
				zirconia.checkLicense(false, false);
			}
		}
	}

	public void cancel() {
		handler.removeCallbacks(recheckRunnable);
	}

	@Override
	public void licenseCheckedAsInvalid() {
		int error = zirconia.getError();
		// Error codes 82 and 11 record the invalid state at once. Any other error records it only
		// when the activity is still running and the stored check time is more than a week old. A
		// missing time reads as 0, so that difference exceeds a week.
		if (error == 82 || error == 11) {
			PhotoDatabase.saveEncryptedSetting(appContext, "user", "tintin");
		} else {
			Activity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				String val = PhotoDatabase.getSetting(appContext, "samsung");
				long systemTime = val != null ? Long.valueOf(val) : 0;
				// The week is 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, and the L suffix keeps
				// that product in long arithmetic.
				long difference = System.currentTimeMillis() - systemTime;
				// more than one week since the stored check time
				if (difference > 7 * 24 * 60 * 60 * 1000L) {
					PhotoDatabase.saveEncryptedSetting(appContext, "user", "tintin");
				}
			}
		}
	}

	@Override
	public void licenseCheckedAsValid() {
		zirconia.getError();
		PhotoDatabase.saveEncryptedSetting(appContext, "user", "daisy");
		PhotoDatabase.saveEncryptedSetting(appContext, "verify", "1");
	}

	private final Runnable recheckRunnable = new SamsungChecker$1(this);
}
