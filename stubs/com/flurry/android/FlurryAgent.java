/* Stand-in for the Flurry analytics SDK (not served by a registry): it keeps the session and writes each event
 * to the platform log; nothing is sent anywhere. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static String sessionKey;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sessionKey = apiKey;
        Log.i(TAG, "session started");
    }

    public static synchronized void onEndSession(Context context) {
        sessionKey = null;
        Log.i(TAG, "session ended");
    }

    public static void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public static synchronized void logEvent(String eventName, Map<String, String> parameters) {
        Log.i(TAG, (sessionKey == null ? "event outside a session: " : "event: ") + eventName
                + (parameters == null ? "" : " " + parameters));
    }
}
