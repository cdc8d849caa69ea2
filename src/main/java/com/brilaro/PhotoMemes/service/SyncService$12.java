/*
 * Runs on the server handler when syncing is switched on. While the service is active it makes
 * sure a calendar-list poll state and task exist, reruns that task at once and reloads the album
 * list.
 */
package com.brilaro.PhotoMemes.service;

import org.json.JSONObject;

import com.brilaro.PhotoMemes.util.MemeUtils;

class SyncService$12 implements Runnable {
    final SyncService service;

    SyncService$12(SyncService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if(service.active) {
            // A state is created only when no calendar state exists at all. Its last_update is 0,
            // so the first poll is not deferred.
            if(service.calendarStates.size() == 0) {
                JSONObject state = new JSONObject();
                MemeUtils.putInt(state, "last_update", 0);
                service.calendarStates.put("calendar_list", state);
                SyncService$12$1 poller = new SyncService$12$1(this);
                service.pollTasks.put("calendar_list", poller);
            }

            Runnable pollTask = service.pollTasks.get("calendar_list");
            // Removing the task before posting it means this call adds no second queued copy.
            service.serverRef.get().getHandler().removeCallbacks(pollTask);
            service.serverRef.get().getHandler().post(pollTask);
            service.periodicPoller.reloadAlbums(false);
        }
    }
}
