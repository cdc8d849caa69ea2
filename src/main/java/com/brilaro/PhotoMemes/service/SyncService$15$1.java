/*
 * Job posted back on the server handler that passes its first argument, the collected path list,
 * to the service's file deletion.
 */
package com.brilaro.PhotoMemes.service;

import com.brilaro.PhotoMemes.sync.MyJob;

import java.util.ArrayList;

class SyncService$15$1 extends MyJob<Object> {
    final SyncService$15 task;

    SyncService$15$1(SyncService$15 task, Object... params) {
        super(params);
        this.task = task;
    }

    @Override
    public void run() {
        ArrayList deleteList = (ArrayList) this.args[0];
        this.task.service.deleteFiles(deleteList);
    }
}
