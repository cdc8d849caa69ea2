/*
 * Background task behind syncMedia. Under a partial wake lock it asks the sync client to sync new
 * media for a calendar and target, passing a weak reference to the service, and tags the result
 * with the calendar sid. On the main thread the result is posted to the server along with its
 * code, and any action bundle is applied as new media. The extras then select database write-back
 * or file deletion.
 */
package com.brilaro.PhotoMemes.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.brilaro.PhotoMemes.engine.StorageManager;

import java.lang.ref.WeakReference;

class SyncService$6 extends AsyncTask {
    final SyncService service;

    SyncService$6(SyncService service) {
        super();
        this.service = service;
    }

    protected ServiceResult runSyncEvents(Object[] params) {
        PowerManager power = (PowerManager) service.serverRef.get().getSystemService(Context.POWER_SERVICE);
        String idLock = "PhotoMemes lock ";
        PowerManager.WakeLock wl = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, idLock);
        ServiceResult serviceResult;
        try {
            wl.acquire();
            // Positions follow syncMedia's execute call: calendar id, target id, calendar sid,
            // cellular flag, flags.
            long calendarId = (Long) params[0];
            long targetId = (Long) params[1];
            String phase = (String) params[2];
            boolean useCellular = (Boolean) params[3];
            int flags = (Integer) params[4];
            // Only a weak reference goes to the client, so the client does not keep the service
            // reachable through it.
            WeakReference serverRef = new WeakReference<SyncService>(service);
            serviceResult = service.syncClient.syncNewMedia(calendarId, targetId, useCellular, flags, serverRef);
            serviceResult.message = phase;
        }
        catch (Exception e){
            e.printStackTrace();
            // Any exception, including a bad cast, becomes code -1 carrying the sid from position
            // 2, and finally still releases the wake lock.
            serviceResult = new ServiceResult();
            serviceResult.resultCode = -1;
            serviceResult.message = (String) params[2];
            return serviceResult;
        }
        finally {
            wl.release();
        }
        return serviceResult;
    }

    protected void handleSyncResult(final ServiceResult result) {
        int resultCode = (null == result) ? -1 : result.resultCode;
        if (resultCode <= 0) {
            int type = 0;
            StorageManager sm = StorageManager.getInstance();
            if (null != sm.getWritableThumbDir()) {
                type = 1;
            }
            result.resultType = type;
        }
        // The result code travels as the third argument, next to the result object itself.
        service.serverRef.get().postResult(300009, 1, resultCode, result);
        if (!result.actionBundle.isEmpty()) {
            service.syncClient.applyNewMedia(result.actionBundle);
        }
        // When the fix extra is present, the result is written to the database and delete_files is
        // not acted on.
        if (result.extrasBundle.containsKey("com.brilaro.PhotoMemes.fix")) {
            service.sendResult(result);
        } else if (result.extrasBundle.containsKey("delete_files")) {
            service.deleteFiles(result.extrasBundle.getStringArrayList("delete_files"));
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.runSyncEvents(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        this.handleSyncResult(((ServiceResult) result));
    }

    @Override
    protected void onPreExecute() {}
}
