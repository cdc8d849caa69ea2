/*
 * Calls PhotoDatabase.updateNewShare in the background with a Long id and an Integer, taking no
 * wake lock and posting nothing back when done.
 */
package com.brilaro.PhotoMemes;

import android.os.AsyncTask;

import com.brilaro.PhotoMemes.engine.PhotoDatabase;

// Referenced classes of package com.brilaro.PhotoMemes:
//            PhotoCalendarApplication

class PhotoCalendarApplication$13 extends AsyncTask {

    PhotoCalendarApplication$13(PhotoCalendarApplication photocalendarapplication) {
        super();
        application = photocalendarapplication;
    }

    protected Void updateCalendarEntry(Object aobj[]) {
        long l = ((Long) aobj[0]).longValue();
        // The argument order differs from the array order: aobj[1] goes first as the int and
        // aobj[0] second as the long.
        PhotoDatabase.updateNewShare(application, ((Integer) aobj[1]).intValue(), l);
        return null;
    }

    protected Object doInBackground(Object aobj[]) {
        return updateCalendarEntry(aobj);
    }

    final PhotoCalendarApplication application;
}
