/*
 * Background task that removes a calendar's thumbnail directory when it exists and has no entries;
 * a directory that still has entries is left alone.
 */
package com.brilaro.PhotoMemes.service;

import android.os.AsyncTask;

import com.brilaro.PhotoMemes.engine.StorageManager;

import java.io.File;

class SyncService$3 extends AsyncTask {
    final SyncService service;

    SyncService$3(SyncService service) {
        super();
        this.service = service;
    }

    protected Void cleanupCalendarDir(Long[] params) {
        long calendar = params[0];
        try {
            String dir = StorageManager.getInstance().thumbPath(
                    calendar);
            File thumbDir = new File(dir);
            if (thumbDir.exists() && thumbDir.isDirectory()) {
                String[] fileList = thumbDir.list();
                // list() returns null on an I/O error, which is treated like an empty directory.
                // Any exception is swallowed, and the task returns null either way.
                if (null == fileList || fileList.length == 0) {
                    thumbDir.delete();
                }
            }
        } catch (Exception ignored) {}

        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.cleanupCalendarDir(((Long[]) params));
    }
}
