/*
 * Job that ignores its arguments and calls the outer sendPendingChanges with a null message and a
 * start of 0.
 */
package com.brilaro.PhotoMemes.sync;

class SyncAllCalendars$2 extends MyJob<Void> {
    
final SyncAllCalendars outer;

SyncAllCalendars$2(SyncAllCalendars outer, Void... args)
{
super(args);
this.outer = outer;
}

    @Override
public void
run()
{
this.outer.sendPendingChanges(null,0);
}
}
