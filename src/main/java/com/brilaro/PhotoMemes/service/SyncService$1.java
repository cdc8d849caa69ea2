/*
 * Runnable that asks the owning service to check its push notification token without forcing
 * re-registration.
 */
package com.brilaro.PhotoMemes.service;

class SyncService$1 implements Runnable {
    final SyncService service;

    SyncService$1(SyncService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.checkNotificationToken(false);
    }
}
