/*
 * Job that resets syncing on the owning service when the handler runs it; the tags are passed on
 * to the job base.
 */
package com.brilaro.PhotoMemes.service;

import com.brilaro.PhotoMemes.sync.MyJob;

class SyncService$11 extends MyJob<String> {
    final SyncService service;

    SyncService$11(SyncService service, String... tags) {
        super(tags);
        this.service = service;
    }

    @Override
    public void run() {
        this.service.resetSync();
    }
}
