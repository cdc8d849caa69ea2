/* Stand-in for the Play licensing library (not served by a registry). There is no licensing server here, so every
 * check is refused: the callback's dontAllow() is posted to the main thread. The obfuscator the app hands in takes
 * the place of the library's policy, which a refusal never consults. */
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    public LicenseChecker(Context context, Obfuscator policy, String encodedPublicKey) {
    }

    /** Checks the licence of the device named by the secure setting deviceIdName. */
    public synchronized void checkAccess(String deviceIdName, final LicenseCheckerCallback callback) {
        cancelCheck(callback);
        pending = callback::dontAllow;
        handler.post(pending);
    }

    /** Gives up the check still pending for this callback, which then hears nothing. */
    public synchronized void cancelCheck(LicenseCheckerCallback callback) {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }

    public synchronized void onDestroy() {
        cancelCheck(null);
    }
}
