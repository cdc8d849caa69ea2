/*
 * Job run on the sync client's task executor. It asks the client to purge deleted files and stale
 * files, then merges the delete_files lists of both results into one set, so each path appears
 * once. If any paths remain, their deletion is posted to the server handler.
 */
package com.brilaro.PhotoMemes.service;

import com.brilaro.PhotoMemes.sync.MyJob;

import java.util.ArrayList;
import java.util.HashSet;

class SyncService$15 extends MyJob<Void> {
    final SyncService service;

    SyncService$15(SyncService service, Void... params) {
        super(params);
        this.service = service;
    }

    @Override
    public void run() {
        ServiceResult deleteResult = this.service.syncClient.purgeDeletedFiles();
        ServiceResult moveResult = this.service.syncClient.purgeStaleFiles();
        HashSet deleteThese = new HashSet();
        // Either result may be null or lack the key, and each is checked on its own, so a null
        // delete result does not drop the stale-file paths.
        if(deleteResult != null && deleteResult.actionBundle.containsKey("delete_files")) {
            ArrayList<String> existingFiles = deleteResult.actionBundle.getStringArrayList("delete_files");
            if(existingFiles != null && existingFiles.size() > 0) {
                deleteThese.addAll(existingFiles);
            }
        }

        if(moveResult != null && moveResult.actionBundle.containsKey("delete_files")) {
            ArrayList<String> existingFiles = moveResult.actionBundle.getStringArrayList("delete_files");
            if(existingFiles != null && existingFiles.size() > 0) {
                deleteThese.addAll(existingFiles);
            }
        }

        if(deleteThese.size() > 0) {
            ArrayList deleteList = new ArrayList();
            deleteList.addAll(deleteThese);
            // The set is copied into a list because deleteFiles takes an ArrayList; the deletion
            // itself runs on the handler, not on this executor.
            this.service.serverRef.get().getHandler().post(new SyncService$15$1(this, deleteList));
        }
    }
}
