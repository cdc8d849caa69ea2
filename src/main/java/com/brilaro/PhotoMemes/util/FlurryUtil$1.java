/*
 * Background task that starts an analytics session and, on the first run only, logs one "customer"
 * event describing the device, locale, installer and distribution market. The firstRun preference
 * decides whether the event is sent, and it is set to false after logging. Any exception is
 * swallowed, so a failure before the commit leaves firstRun true and the event is tried again the
 * next time the task runs.
 */
package com.brilaro.PhotoMemes.util;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Locale;

class FlurryUtil$1 extends AsyncTask
{

    protected Void reportFirstRun(Void[] paramArrayOfVoid)
    {
        try
        {
            String apiKey = "YOUR_FLURRY_API_KEY";
            FlurryAgent.onStartSession(analytics.context, apiKey);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(analytics.context);
            // A missing preference counts as a first run.
            boolean firstRun = prefs.getBoolean("firstRun", true);
            if (firstRun)
            {
                String apiLevel = Integer.toString(android.os.Build.VERSION.SDK_INT);
                String model = android.os.Build.MODEL;
                HashMap map = new HashMap();
                map.put("model", model);
                map.put("apiLevel", apiLevel);
                // Optional fields are added only when non-null; model, apiLevel and release are
                // always put.
                if (android.os.Build.MANUFACTURER != null)
                    map.put("maker", android.os.Build.MANUFACTURER);
                if (android.os.Build.PRODUCT != null)
                    map.put("product", android.os.Build.PRODUCT);
                map.put("release", android.os.Build.VERSION.RELEASE);
                Locale locale = Locale.getDefault();
                if (locale != null)
                {
                    String lang = locale.getLanguage();
                    // getDisplayCountry gives the country name in the default locale, not a code.
                    String country = locale.getDisplayCountry();
                    if (lang != null)
                        map.put("lang", lang);
                    if (country != null)
                        map.put("country", country);
                }
                // Package name of the app that installed this one; null when unknown.
                String sourcePackage = analytics.context.getPackageManager().getInstallerPackageName(analytics.context.getPackageName());
                if (sourcePackage != null)
                    map.put("installer", sourcePackage);
                if (analytics.distributionKey != null)
                    map.put("market", analytics.distributionKey);
                FlurryAgent.logEvent("customer", map);
                // commit writes synchronously, which here happens on the background thread.
                prefs.edit().putBoolean("firstRun", false).commit();
            }
        } catch (Exception e)
        {
        }
        return null;
    }

    final AnalyticsManager analytics;


    FlurryUtil$1(AnalyticsManager _analytics)
    {
        super();
        analytics = _analytics;
    }

    /**
     * AsyncTask entry point; the Object[] is cast to Void[] for reportFirstRun.
     */
    @Override
    protected Object doInBackground(Object aobj[])
    {
        return reportFirstRun((Void[])aobj);
    }
}
