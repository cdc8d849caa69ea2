/* Stand-in for Samsung's Zirconia licence library (not served by a registry). There is no licence server here, so
 * it always refuses: every check ends in licenseCheckedAsInvalid, posted to the main thread, with getError()
 * giving ERROR_NOT_LICENSED. */
package com.samsung.zirconia;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Zirconia {
    public static final int ERROR_NOT_LICENSED = 82;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LicenseCheckListener listener;
    private int error;

    public Zirconia(Activity activity) {
    }

    public void setLicenseCheckListener(LicenseCheckListener listener) {
        this.listener = listener;
    }

    public void checkLicense(boolean useCache, boolean background) {
        final LicenseCheckListener target = listener;
        handler.post(() -> {
            error = ERROR_NOT_LICENSED;
            if (target != null) {
                target.licenseCheckedAsInvalid();
            }
        });
    }

    public int getError() {
        return error;
    }
}
