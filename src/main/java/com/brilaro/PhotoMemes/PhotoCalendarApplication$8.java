/*
 * Exports an image file to the device's shared Pictures collection in the background, then shows a
 * success or failure toast. doInBackground hands the four string parameters to saveToGallery,
 * which picks a target folder, builds a new name, registers the image with the MediaStore and
 * copies its bytes, and returns the exported path or null. onPostExecute passes that result to
 * onSaveFinished on the UI thread. Any non-null result counts as success.
 */
package com.brilaro.PhotoMemes;

import android.content.ContentValues;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.brilaro.PhotoMemes.engine.StorageManager;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;

class PhotoCalendarApplication$8 extends AsyncTask<String, Void, String> {
    final PhotoCalendarApplication application;

    PhotoCalendarApplication$8(PhotoCalendarApplication application) {
        this.application = application;
    }

    protected String saveToGallery(String... params) {
        String fileName = params[0];
        String title = params[1];
        // Boolean.valueOf is true only for the text "true" in any letter case, so any other value,
        // including null, means false.
        boolean overwrite = Boolean.valueOf(params[2]);
        boolean deleteOriginal = Boolean.valueOf(params[3]);

        String exportPath = null;
        // Uses the public Pictures folder, creating it if absent; if that fails, falls back to the
        // storage manager's path.
        File dest = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (dest != null && dest.exists()) {
            exportPath = dest.getAbsolutePath();
        } else if (dest != null && dest.mkdirs()) {
            exportPath = dest.getAbsolutePath();
        }

        if (exportPath == null) {
            exportPath = StorageManager.getInstance().getStoragePath(false);
        }

        File src = new File(fileName);
        if (exportPath != null) {
            String oldName = src.getName();
            int extPos = oldName.lastIndexOf('.');
            long now = System.currentTimeMillis();

            String newName = oldName;
            if (overwrite) {
                // Adds the current time in seconds before the extension, e.g. "photo.jpg" at
                // 1700000000123 ms becomes "photo_1700000000.jpg".
                newName = String.format(Locale.US, "%s_%d%s", oldName.subSequence(0, extPos),
                    Math.abs(now / 1000), oldName.substring(extPos));
            }
            // substring(6) drops the six letters of "edited", so "edited_7.jpg" becomes
            // "export_7.jpg".
            if (newName.startsWith("edited")) {
                newName = String.format(Locale.US, "export%s", newName.substring(6));
            }

            File dst = new File(exportPath, newName);
            // Keeps the folder path before exportPath becomes the full file path, because the
            // check below compares the source against the folder.
            String exportDir = exportPath;
            exportPath = dst.getAbsolutePath();

            // files already inside the export folder are not copied again
            if (!fileName.startsWith(exportDir)) {
                // Since scoped storage the MediaStore makes the file, and the bytes go through its row.
                boolean copied = Build.VERSION.SDK_INT >= 29 || StorageManager.getInstance().copyFile(src, dst);
                // On API 29 and later, copied is true without a copy yet; the bytes are written
                // through the inserted row below.
                if (copied) {
                    ContentValues values = new ContentValues();
                    if (title != null) {
                        values.put("title", title);
                    } else {
                        values.put("title", "PhotoMemes image");
                    }
                    values.put("mime_type", "image/jpeg");
                    values.put("datetaken", now);
                    values.put("description", "Image created by PhotoMemes");
                    if (Build.VERSION.SDK_INT >= 29) {
                        values.put("_display_name", newName);
                        values.put("relative_path", Environment.DIRECTORY_PICTURES);
                    } else {
                        // Before API 29 the row points at the copied file through its absolute
                        // path.
                        values.put("_data", exportPath);
                    }

                    Location loc = application.getLastLocation();
                    if (loc != null) {
                        values.put("latitude", loc.getLatitude());
                        values.put("longitude", loc.getLongitude());
                    }

                    try {
                        Uri row = application.getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        if (Build.VERSION.SDK_INT >= 29) {
                            OutputStream out = application.getContentResolver().openOutputStream(row);
                            Files.copy(src.toPath(), out);
                            out.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // A failed insert or stream copy clears the result, so the error toast is
                        // shown.
                        exportPath = null;
                    }
                } else {
                    exportPath = null;
                }
            }
        }

        // The source is deleted whenever asked, even if the export failed.
        if (deleteOriginal) {
            src.delete();
        }

        // Null on failure, otherwise the destination path; a source already inside the export
        // folder returns that path without a new row.
        return exportPath;
    }

    /**
     * A null path means the export failed.
     */
    public void onSaveFinished(String filePath) {
        if (filePath != null) {
            application.showToast(R.string.completed, true, Toast.LENGTH_LONG);
        } else {
            application.showToast(R.string.error_save_gallery, true, Toast.LENGTH_LONG);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return saveToGallery(params);
    }

    @Override
    public void onPostExecute(String filePath) {
        onSaveFinished(filePath);
    }
}
