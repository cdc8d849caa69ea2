/*
 * Job that reads update_calendar_start from its first JSONObject argument as a long, with 0L as
 * the default. It passes that value to the outer queueLocalChanges.
 */
package com.brilaro.PhotoMemes.sync;

import com.brilaro.PhotoMemes.util.MemeUtils;

import org.json.JSONObject;

class SyncAllCalendars$7 extends MyJob<JSONObject> {
    
final SyncAllCalendars outer;

SyncAllCalendars$7(SyncAllCalendars outer, JSONObject... args)
{
super(args);
this.outer = outer;
}

    @Override
public void
run()
{
JSONObject request = this.args[0];
long timestamp = MemeUtils.optLongOrDefault(request,"update_calendar_start",0L);
this.outer.queueLocalChanges(timestamp);
}
}
