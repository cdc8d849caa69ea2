/*
 * Job that takes its first JSONObject argument and passes it to the outer submit method with a
 * null second argument.
 */
package com.brilaro.PhotoMemes.sync;

import org.json.JSONObject;

class SyncAllCalendars$10 extends MyJob<JSONObject> {
    
final SyncAllCalendars outer;

SyncAllCalendars$10(SyncAllCalendars outer, JSONObject... args)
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
}
}
