/*
 * Job that ignores its arguments and calls the outer queueLocalChanges with the value -1L.
 */
package com.brilaro.PhotoMemes.sync;

class SyncAllCalendars$6 extends MyJob<Void> {
    
final SyncAllCalendars outer;

SyncAllCalendars$6(SyncAllCalendars outer, Void... args)
{
super(args);
this.outer = outer;
}

    @Override
public void
run()
{
this.outer.queueLocalChanges(-1L);
}
}
