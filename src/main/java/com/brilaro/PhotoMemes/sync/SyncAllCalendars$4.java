/*
 * Job that forwards its first JSONObject argument to the outer handleError method and does nothing
 * else.
 */
package com.brilaro.PhotoMemes.sync;

import org.json.JSONObject;

class SyncAllCalendars$4 extends MyJob<JSONObject> {
    
final SyncAllCalendars outer;

SyncAllCalendars$4(SyncAllCalendars outer, JSONObject... args)
{
super(args);
this.outer = outer;
}

    @Override
public void
run()
{
JSONObject data = this.args[0];
this.outer.handleError(data);
}
}
