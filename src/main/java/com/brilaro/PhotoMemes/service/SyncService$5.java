/*
 * Background task behind addMedia. Under a partial wake lock it unpacks seventeen positional
 * arguments, passes them to the sync client's media batch upload and tags the result with the
 * calendar sid. On the main thread the result is delivered to the server and any action bundle is
 * applied as new media. The extras then decide whether the result is also written to the database
 * or files are deleted.
 */
package com.brilaro.PhotoMemes.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.brilaro.PhotoMemes.engine.StorageManager;

import java.util.ArrayList;

class SyncService$5 extends AsyncTask {
    final SyncService service;

    SyncService$5(SyncService service) {
        super();
        this.service = service;
    }

    protected ServiceResult runSaveEvent(Object[] params) {
        PowerManager power = (PowerManager) service.serverRef.get().getSystemService(Context.POWER_SERVICE);
        String idLock = "PhotoMemes lock ";
        PowerManager.WakeLock wl = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, idLock);
        ServiceResult serviceResult;
        try {
            wl.acquire();
            // Positions match addMedia's execute call: 0 is the calendar row id, 1-2 the integer
            // coordinates, 3 the file paths and 4 the calendar sid. 5-9 are the GPS flag, decimal
            // coordinates, altitude and cellular flag, and 10-16 are the optional texts and
            // extras.
            long calendar = (Long) params[0];
            int latitude = (Integer) params[1];
            int longitude = (Integer) params[2];
            ArrayList filePaths = (ArrayList) params[3];
            String local = (String) params[4];
            boolean gpsEnabled = (Boolean) params[5];
            double latDouble = (Double) params[6];
            double lngDouble = (Double) params[7];
            int altitude = (Integer) params[8];
            boolean allowCellular = (Boolean) params[9];
            String name = null != params[10] ? (String) params[10] : null;
            String location = null != params[11] ? (String) params[11] : null;
            String country = null != params[12] ? (String) params[12] : null;
            // A null first or second extra becomes -1. The third extra must not be null, or its
            // unboxing throws into the catch.
            int firstExtra = null != params[13] ? ((Integer) params[13]).intValue() : -1;
            int secondExtra = null != params[14] ? ((Integer) params[14]).intValue() : -1;
            int thirdExtra = (Integer) params[15];
            String extraText = null != params[16] ? (String) params[16] : null;
            serviceResult = service.syncClient.addMediaBatch(filePaths, calendar, latitude, longitude,
                    gpsEnabled, latDouble, lngDouble, altitude, allowCellular,
                    name, location, country, firstExtra, secondExtra, thirdExtra, extraText);
            serviceResult.message = local;
        } catch (Exception e){
            e.printStackTrace();
            serviceResult = new ServiceResult();
            serviceResult.resultCode = -1;
            serviceResult.message = (String) params[4];
            return serviceResult;
        }
        finally {
            // Release sits in finally, so the early return in the catch also gives up the wake
            // lock.
            wl.release();
        }
        return serviceResult;
    }

    protected void handleSaveResult(final ServiceResult result) {
        // For codes of 0 or below, resultType records whether a writable thumbnail directory
        // exists: 1 if so, else 0.
        if (result.resultCode <= 0) {
            int type = 0;
            StorageManager sm = StorageManager.getInstance();
            if (null != sm.getWritableThumbDir()) {
                type = 1;
            }
            result.resultType = type;
        }
        service.serverRef.get().deliverResult(result);
        if (!result.actionBundle.isEmpty()) {
            service.syncClient.applyNewMedia(result.actionBundle);
        }
        // The fix extra takes precedence: when it is present, the result is written to the
        // database and any delete_files extra is not acted on.
        if (result.extrasBundle.containsKey("com.brilaro.PhotoMemes.fix")) {
            service.sendResult(result);
        } else if (result.extrasBundle.containsKey("delete_files")) {
            service.deleteFiles(result.extrasBundle.getStringArrayList("delete_files"));
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.runSaveEvent(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        this.handleSaveResult(((ServiceResult) result));
    }

    @Override
    protected void onPreExecute() {
    }
}
