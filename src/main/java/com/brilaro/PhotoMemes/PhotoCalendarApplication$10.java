/*
 * Downloads a file in the background and hands the result to the application on the main thread.
 * The task takes a source string, an Integer passed on to ImageFetcher.downloadToFile and an
 * Integer type, and it posts a Bundle under code 300039.
 */
package com.brilaro.PhotoMemes;

import android.os.AsyncTask;
import android.os.Bundle;

import com.brilaro.PhotoMemes.engine.ImageFetcher;

// Referenced classes of package com.brilaro.PhotoMemes:
//            PhotoCalendarApplication

class PhotoCalendarApplication$10 extends AsyncTask {

    PhotoCalendarApplication$10(PhotoCalendarApplication photocalendarapplication) {
        super();
        application = photocalendarapplication;
    }

    protected Bundle buildBundle(Object aobj[]) {
        String s = (String) aobj[0];
        int i = ((Integer) aobj[1]).intValue();
        int j = ((Integer) aobj[2]).intValue();
        String s1 = ImageFetcher.downloadToFile(s, i);
        Bundle bundle = new Bundle();
        // A failed download leaves "path" absent, so receivers must check for it; "type" is always
        // set.
        if (s1 != null) {
            bundle.putString("path", s1);
        }
        bundle.putInt("type", j);
        return bundle;
    }

    protected void postBundle(Bundle bundle) {
        application.dispatchPendingMessage(300039, 1, 0, bundle);
    }

    protected Object doInBackground(Object aobj[]) {
        return buildBundle(aobj);
    }

    protected void onPostExecute(Object obj) {
        postBundle((Bundle) obj);
    }

    final PhotoCalendarApplication application;
}
