/*
 * Job that reads new_calendar_start from its first JSONObject argument, with 0 as the default. It
 * passes that value as the start to the outer sendUnsyncedCalendars.
 */
package com.brilaro.PhotoMemes.sync;

import com.brilaro.PhotoMemes.util.MemeUtils;

import org.json.JSONObject;

class SyncAllCalendars$5 extends MyJob<JSONObject> {
    
final SyncAllCalendars outer;

SyncAllCalendars$5(SyncAllCalendars outer, JSONObject... args)
{
super(args);
this.outer = outer;
}

    @Override
public void
run()
{
JSONObject request = this.args[0];
int start = MemeUtils.optIntOrDefault(request,"new_calendar_start",0);
this.outer.sendUnsyncedCalendars(start);
}
}
