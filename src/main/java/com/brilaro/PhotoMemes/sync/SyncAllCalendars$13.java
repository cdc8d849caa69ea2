/*
 * Job that ignores its arguments and calls the outer sendUnsyncedCalendars with a start of 0.
 */
package com.brilaro.PhotoMemes.sync;

class SyncAllCalendars$13 extends MyJob<Void> {
    
final SyncAllCalendars outer;

SyncAllCalendars$13(SyncAllCalendars outer, Void... args)
{
super(args);
this.outer = outer;
}

    @Override
public void
run()
{
this.outer.sendUnsyncedCalendars(0);
}
}
