/*
 * Runs on the server handler when syncing is switched off and removes every queued album and list
 * poll task, leaving their states in place.
 */
package com.brilaro.PhotoMemes.service;

class SyncService$13 implements Runnable {
    final SyncService service;

    SyncService$13(SyncService service) {
        this.service = service;
    }

    @Override
    public void run() {
        for (String sid : service.pollTasks.keySet()){
            Runnable pollTask = service.pollTasks.get(sid);
            service.serverRef.get().getHandler().removeCallbacks(pollTask);
        }
    }
}
