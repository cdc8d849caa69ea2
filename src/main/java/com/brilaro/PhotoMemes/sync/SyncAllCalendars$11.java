/*
 * Job that ignores its arguments, builds a fresh JSONObject holding action 99 and hands it to the
 * outer process method.
 */
package com.brilaro.PhotoMemes.sync;

import com.brilaro.PhotoMemes.util.MemeUtils;

import org.json.JSONObject;

class SyncAllCalendars$11 extends MyJob<Void> {
    
final SyncAllCalendars outer;

SyncAllCalendars$11(SyncAllCalendars outer, Void... args)
{
super(args);
this.outer = outer;
}

    @Override
public void
run()
{
JSONObject data = new JSONObject();
MemeUtils.putInt(data,"action",99);
this.outer.process(data);
}
}
