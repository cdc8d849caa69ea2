/*
 * Calendar-list poll task that calls the service's list poll without forcing it.
 */
package com.brilaro.PhotoMemes.service;

class SyncService$12$1 implements Runnable {
    final SyncService$12 task;

    SyncService$12$1(SyncService$12 task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.service.pollCalendarList(false);
    }
}
