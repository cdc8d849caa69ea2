/*
 * Calendar-list poll task, created by start, that runs an unforced list poll.
 */
package com.brilaro.PhotoMemes.service;

class SyncService$14 implements Runnable {
    final SyncService service;

    SyncService$14(SyncService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.pollCalendarList(false);
    }
}
