/*
 * Builds an intent for one image and starts it through a chooser. For wallpaper it uses
 * ACTION_ATTACH_DATA with the image as data; otherwise it uses ACTION_SEND with the image as a
 * stream and the message as text. The application creates one per share and keeps it with the
 * share data until its UI handler runs.
 */
package com.brilaro.PhotoMemes;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Hands an image to another app from the screen that asked: shared with its message, or offered
 * as wallpaper. When no app takes it, the application reports the failure.
 */
class PhotoCalendarApplication$7 {
    final PhotoCalendarApplication owner;
    /**
     * The reference is weak, so a helper held by the application does not keep a closed screen
     * alive; when that screen is gone, the chooser starts from the application instead.
     */
    private final WeakReference<Activity> activityRef;

    PhotoCalendarApplication$7(PhotoCalendarApplication owner, Activity activity) {
        this.owner = owner;
        this.activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * data holds "path" (a file path or URL), "message" and "wallpaper".
     */
    public void share(Bundle data) {
        String path = data.getString("path");
        String message = data.getString("message");
        // Any path containing a scheme separator is parsed as a URI; a plain path such as
        // /sdcard/a.jpg becomes a file URI.
        Uri uri = path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path));
        Intent intent;
        if (data.getBoolean("wallpaper")) {
            intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("mimeType", "image/*");
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            if (message != null) {
                intent.putExtra(Intent.EXTRA_TEXT, message);
            }
        }
        // The message doubles as the chooser's title.
        Intent chooser = Intent.createChooser(intent, message);
        Activity activity = activityRef.get();
        try {
            if (activity != null) {
                activity.startActivity(chooser);
            } else {
                // Starting an activity from a context that is not an activity needs
                // FLAG_ACTIVITY_NEW_TASK.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                owner.startActivity(chooser);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            owner.uiHandler.post(new PhotoCalendarApplication$7$1(this));
        }
    }
}
