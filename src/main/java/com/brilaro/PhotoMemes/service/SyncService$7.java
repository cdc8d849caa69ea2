/*
 * Background task used by sendResult that applies one service result to the photo database off the
 * main thread; it has no post-execute step.
 */
package com.brilaro.PhotoMemes.service;

import android.os.AsyncTask;

import com.brilaro.PhotoMemes.engine.PhotoDatabase;

class SyncService$7 extends AsyncTask {
    final SyncService service;

    SyncService$7(SyncService service) {
        super();
        this.service = service;
    }

    protected Void saveResultInBackground(ServiceResult[] params) {
        ServiceResult result = params[0];
        PhotoDatabase.applyResult(this.service.serverRef.get(), result);
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.saveResultInBackground(((ServiceResult[]) params));
    }
}
