/*
 * Background task behind importFiles. Under a partial wake lock it hands one calendar's list of
 * photo files to the sync client's import, passing a weak reference to the service, and tags the
 * result with the calendar sid. On the main thread the result goes to the server along with its
 * code, and new media in the action bundle are applied. The extras then choose database write-back
 * or file deletion.
 */
package com.brilaro.PhotoMemes.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.brilaro.PhotoMemes.engine.StorageManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class SyncService$8 extends AsyncTask {
    final SyncService service;

    SyncService$8(SyncService service) {
        super();
        this.service = service;
    }

    protected ServiceResult runSyncFiles(Object[] params) {
        PowerManager power = (PowerManager) service.serverRef
                .get().getSystemService(Context.POWER_SERVICE);
        String idLock = "PhotoMemes lock ";
        PowerManager.WakeLock wl = power.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, idLock);
        ServiceResult serviceResult;
        try {
            wl.acquire();
            // Positions follow importFiles' execute call: 0 is the calendar id, 1 the file list, 2
            // the calendar sid, 3 the cellular flag and 4 the flags.
            long calendarId = (Long) params[0];
            String calendarSid = (String) params[2];
            boolean useCellular = (Boolean) params[3];
            int flags = (Integer) params[4];
            ArrayList photoFiles = (ArrayList) params[1];
            // Only a weak reference to the service is passed, so the import does not keep the
            // service reachable through it.
            WeakReference weakRef = new WeakReference<SyncService>(
                    service);
            serviceResult = service.syncClient.importMedia(calendarId,
                    photoFiles, useCellular, flags, weakRef);
            serviceResult.message = calendarSid;
        } catch (Exception e){
            e.printStackTrace();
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

    protected void handleFilesResult(final ServiceResult result) {
        int resultCode = null == result ? -1 : result.resultCode;
        if (resultCode <= 0) {
            int type = 0;
            StorageManager sm = StorageManager.getInstance();
            if (null != sm.getWritableThumbDir()) {
                type = 1;
            }
            // resultType is set only for codes of 0 or below: 1 when the storage manager has a
            // writable thumbnail directory, otherwise 0.
            result.resultType = type;
        }
        service.serverRef.get().postResult(300010, 1, resultCode,
                result);
        if (!result.actionBundle.isEmpty()) {
            service.syncClient.applyNewMedia(result.actionBundle);
        }
        // When the fix extra is present, the result is written to the database and delete_files is
        // ignored.
        if (result.extrasBundle.containsKey("com.brilaro.PhotoMemes.fix")) {
            service.sendResult(result);
        } else if (result.extrasBundle
                .containsKey("delete_files")) {
            service.deleteFiles(result.extrasBundle
                    .getStringArrayList("delete_files"));
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.runSyncFiles(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        this.handleFilesResult(((ServiceResult) result));
    }

    @Override
    protected void onPreExecute() {
    }
}
