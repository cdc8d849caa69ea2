/*
 * Job that calls the outer helper's syncWithData with null and the outer calendarId. Once that
 * call returns, it starts a batch with 0 and 0.
 */
package com.brilaro.PhotoMemes.sync;

class SyncAllCalendars$8 extends MyJob<Void> {
    
final SyncAllCalendars outer;

SyncAllCalendars$8(SyncAllCalendars outer, Void... args)
{
super(args);
this.outer = outer;
}

    @Override
public void
run()
{
this.outer.helper.syncWithData(null,this.outer.calendarId);
this.outer.startBatch(0,0);
}
}
