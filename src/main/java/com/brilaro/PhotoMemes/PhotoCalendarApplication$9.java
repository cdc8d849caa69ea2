/*
 * Background job that removes tags with no content and then adds the default tag set, using the
 * application context for both database calls.
 */
package com.brilaro.PhotoMemes;

import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.sync.MyJob;

class PhotoCalendarApplication$9 extends MyJob<Void> {
    final PhotoCalendarApplication application;

    PhotoCalendarApplication$9(PhotoCalendarApplication application, Void... args) {
        super(args);
        this.application = application;
    }

    @Override
    public void run() {
        PhotoDatabase.deleteEmptyTags(application.getApplicationContext());
        PhotoDatabase.insertDefaultTags(application.getApplicationContext());
    }
}
