/*
 * Job that manualSync posts after a delay; when it runs, it resets syncing on the owning service.
 */
package com.brilaro.PhotoMemes.service;

import com.brilaro.PhotoMemes.sync.MyJob;

class SyncService$4 extends MyJob<String> {
    final SyncService service;

    SyncService$4(SyncService service, String... tags) {
        super(tags);
        this.service = service;
    }

    @Override
    public void run() {
        this.service.resetSync();
    }
}
