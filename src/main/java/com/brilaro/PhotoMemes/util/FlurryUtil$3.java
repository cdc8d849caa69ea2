/*
 * Logs one named analytics event off the UI thread. Parameters are sent when a map was given, with
 * the manager's distribution key added as "market" when set; exceptions are ignored.
 */
package com.brilaro.PhotoMemes.util;

import android.os.AsyncTask;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

class FlurryUtil$3 extends AsyncTask
{

    protected Void reportEvent(Void[] p1)
    {
        try
        {
        if (params != null)
        {
            // Puts into the caller's own map, so the caller sees the added "market" entry
            // afterwards.
            if (analytics.distributionKey != null)
                params.put("market", analytics.distributionKey);
            FlurryAgent.logEvent(eventName, params);
        } else
        {
            FlurryAgent.logEvent(eventName);
        }
        } catch (Exception e)
        {
        }
        return null;
    }

    final AnalyticsManager analytics;
    final HashMap params;
    final String eventName;


    FlurryUtil$3(AnalyticsManager _analytics, HashMap _params, String _event_name)
    {
        super();
        analytics = _analytics;
        params = _params;
        eventName = _event_name;
    }

    @Override
    protected Object doInBackground(Object[] paramArrayOfObject)
    {
        return reportEvent((Void[])paramArrayOfObject);
    }

}
