/*
 * Background task run when file ids change. It first passes the set of replaced paths to
 * PhotoDatabase.removeUsedPaths, then keeps the paths the storage manager reports as owned. On the
 * main thread it hands that list to the service's file deletion.
 */
package com.brilaro.PhotoMemes.service;

import android.os.AsyncTask;

import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.engine.StorageManager;

import java.util.ArrayList;
import java.util.HashSet;

class SyncService$9 extends AsyncTask {
    final SyncService service;

    SyncService$9(SyncService service) {
        super();
        this.service = service;
    }

    protected ArrayList<String> deleteFilesInBackground(Object[] params) {
        // params[0] must be a HashSet of path strings; onIdsChanged starts this task only with
        // non-empty sets.
        HashSet replacedIds = (HashSet) params[0];
        PhotoDatabase.removeUsedPaths(service.serverRef.get(), -1, replacedIds);
        ArrayList<String> deleteThese;
        // A set that is empty after the database call yields null. handleDeletedFiles ignores both
        // null and an empty owned list, so nothing is deleted.
        if (replacedIds.size() > 0) {
            deleteThese = new ArrayList<String>();
            StorageManager sm = StorageManager.getInstance();
            for (String thisPath : (HashSet<String>) replacedIds) {
                if (sm.isOwnedPath(thisPath)) {
                    deleteThese.add(thisPath);
                }
            }
        } else {
            deleteThese = null;
        }
        return deleteThese;
    }

    protected void handleDeletedFiles(ArrayList<String> deleteThese) {
        if (null != deleteThese && deleteThese.size() > 0) {
            service.deleteFiles(deleteThese);
        }

    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.deleteFilesInBackground(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        this.handleDeletedFiles(((ArrayList<String>) result));
    }
}
