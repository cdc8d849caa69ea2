/*
 * Keeps one lazily created shared manager holding the application context, not the caller's, and
 * the "distribution_key" string from the app's manifest metadata. Each of startSession, logEvent
 * and endSession builds a new task object (FlurryUtil$1, FlurryUtil$3 or FlurryUtil$2), hands it
 * this manager, and runs it with no arguments.
 */
package com.brilaro.PhotoMemes.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;

public class AnalyticsManager {
    private static AnalyticsManager instance;

    final Context context;

    /**
     * Stays null when the package lookup throws or the manifest has no metadata bundle, because
     * the constructor swallows every exception.
     */
    String distributionKey = null;

    private AnalyticsManager(Context context) {
        this.context = context.getApplicationContext();
        try {
            final PackageManager pm = this.context.getPackageManager();
            ApplicationInfo ai;
            ai = pm.getApplicationInfo(this.context.getPackageName(),
                    PackageManager.GET_META_DATA);

            Bundle bundle = ai.metaData;
            distributionKey = bundle.getString("distribution_key");
        } catch (Exception e) {
        }
    }

    public static AnalyticsManager getInstance(Context context) {
        // Later calls ignore their context argument and return the first instance.
        if (instance == null)
            instance = new AnalyticsManager(context);
        return instance;
    }

    public void startSession() {
        new FlurryUtil$1(this).execute(new Void[0]);
    }

    public void logEvent(final String eventName, final HashMap<String, String> params) {
        new FlurryUtil$3(this, params, eventName).execute(new Void[0]);
    }

    public void endSession() {
        new FlurryUtil$2(this).execute(new Void[0]);
    }
}
