/*
 * Ends the analytics session for the manager's context on an AsyncTask background thread. Any
 * exception from the call is ignored, and the task yields null.
 */
package com.brilaro.PhotoMemes.util;

import android.os.AsyncTask;

import com.flurry.android.FlurryAgent;

class FlurryUtil$2 extends AsyncTask
{

    protected Void endSession(Void[] p1)
    {
        try
        {
            FlurryAgent.onEndSession(analytics.context);
        } catch (Exception e)
        {
        }
        return null;
    }

    final AnalyticsManager analytics;


    FlurryUtil$2(AnalyticsManager _analytics)
    {
        super();
        analytics = _analytics;
    }

    @Override
    protected Object doInBackground(Object[] arrayOfObject)
    {
        return endSession((Void[]) arrayOfObject);
    }

}
