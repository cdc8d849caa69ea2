/*
 * Job that needs two JSONObject arguments, a request then a message. It reads
 * delete_calendar_start from the request, with 0 as the default, and passes it with the message to
 * sendPendingChanges.
 */
package com.brilaro.PhotoMemes.sync;

import com.brilaro.PhotoMemes.util.MemeUtils;

import org.json.JSONObject;

class SyncAllCalendars$3 extends MyJob<JSONObject> {
    
final SyncAllCalendars outer;

SyncAllCalendars$3(SyncAllCalendars outer, JSONObject... args)
{
super(args);
this.outer = outer;
}

    @Override
public void
run()
{
JSONObject request = this.args[0];
JSONObject message = this.args[1];
int start = MemeUtils.optIntOrDefault(request,"delete_calendar_start",0);
this.outer.sendPendingChanges(message,start);
}
}
