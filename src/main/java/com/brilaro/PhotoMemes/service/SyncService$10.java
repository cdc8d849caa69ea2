/*
 * Background task that deletes the given file paths from disk. A path is skipped when the storage
 * manager does not report it as owned, and a file that no longer exists is left alone. It returns
 * nothing and has no post-execute step.
 */
package com.brilaro.PhotoMemes.service;

import android.os.AsyncTask;

import com.brilaro.PhotoMemes.engine.StorageManager;

import java.io.File;
import java.util.ArrayList;

class SyncService$10 extends AsyncTask {
    final SyncService service;

    SyncService$10(SyncService service) {
        super();
        this.service = service;
    }

    protected Void deleteFilesInBackground(Object[] params) {
        // params[0] must be a list of path strings; an element that is not a String fails the
        // cast.
        ArrayList deleteFiles = (ArrayList) params[0];
        StorageManager sm = StorageManager.getInstance();
        for (Object item : deleteFiles){
            String file = (String) item;
            if (sm.isOwnedPath(file)) {
                File f2 = new File(file);
                if (f2.exists()) {
                    f2.delete();
                }
            }
        }
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.deleteFilesInBackground(params);
    }
}
