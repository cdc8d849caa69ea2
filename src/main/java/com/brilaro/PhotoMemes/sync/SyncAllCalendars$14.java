/*
 * Job that submits its first JSONObject argument through the outer submit with a null second
 * argument, then sends a new request with action 77 to process.
 */
package com.brilaro.PhotoMemes.sync;

import com.brilaro.PhotoMemes.util.MemeUtils;

import org.json.JSONObject;

class SyncAllCalendars$14 extends MyJob<JSONObject> {
    
final SyncAllCalendars outer;

SyncAllCalendars$14(SyncAllCalendars outer, JSONObject... args)
{
super(args);
this.outer = outer;
}

    @Override
public void
run()
{
JSONObject params = this.args[0];
this.outer.submit(params,(String)null);

JSONObject request = new JSONObject();
MemeUtils.putInt(request,"action",77);
this.outer.process(request);
}
}
