/*
 * Loads a chosen picture in the background, runs it through ImageFetcher's transform with a 256
 * size and center crop, and writes it as avatar.jpg in the storage manager's upload directory.
 * doInBackground forwards its arguments to loadAvatar on a worker thread. onPostExecute then
 * passes the returned path to handleAvatarResult on the main thread, which either starts the
 * page's upload or shows an error.
 */
package com.brilaro.PhotoMemes.gui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.engine.StorageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class SettingAccountController$4
  extends AsyncTask
{
  final AccountSettingPage controller;
  
  SettingAccountController$4(AccountSettingPage controller)
  {
    this.controller = controller;
  }
  
  /**
   * Uses params[0] as a file path when it is non-empty, otherwise parses params[1] as a content
   * URI. Both are read before the try, so the array needs at least two elements even when the
   * second is unused. Returns the saved JPEG path, or null when decoding or saving fails or any
   * exception is caught.
   */
  protected String loadAvatar(String... params)
  {
    Bitmap bitmap = null;
    String avatarPath = null;
    String imagePath = params[0];
    String imageUri = params[1];
    Rect bounds = new Rect();
    bounds.left = 0;
    bounds.top = 0;
    bounds.bottom = 255;
    bounds.right = 255;
    try
    {
      String uploadDir = StorageManager.getInstance().getUploadedDir();
      if ((imagePath != null) && (imagePath.length() > 0))
      {
        bitmap = ImageFetcher.loadBitmap(this.controller.activityRef.get().getApplicationContext(), imagePath, bounds);
        String savedPath = null;
        if (bitmap != null)
        {
          int rotation = ImageFetcher.readExifRotation(imagePath);
          Bitmap transformed = ImageFetcher.transformBitmap(bitmap, 256, 0, ImageView.ScaleType.CENTER_CROP, rotation, 0.0F, -1, -1);
          // The original is recycled only when a different bitmap came back; recycling a returned
          // original would free the pixels about to be saved.
          if ((transformed != null) && (transformed != bitmap))
          {
            bitmap.recycle();
            bitmap = transformed;
          }
          // The file name is fixed, so each run replaces the previous avatar.jpg.
          savedPath = new File(uploadDir, "avatar.jpg").getAbsolutePath();
          if (!ImageFetcher.saveJpeg(bitmap, savedPath)) {
            savedPath = null;
          }
        }
        // The source image is removed when it was placed in the upload directory
        if (imagePath.startsWith(uploadDir)) {
          // This runs whether or not decoding and saving succeeded.
          new File(imagePath).delete();
        }
        avatarPath = savedPath;
      }
      else
      {
        InputStream boundsStream = this.controller.activityRef.get().getContentResolver().openInputStream(Uri.parse(imageUri));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills in the image size without pixels. A content stream cannot be
        // rewound, so a second stream is opened for the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(boundsStream, null, options);
        boundsStream.close();
        int sampleSize = ImageFetcher.calculateSampleSize(options, 256);
        // A negative sample size falls back to 1, which decodes at full resolution.
        if (sampleSize < 0) {
          sampleSize = 1;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        InputStream imageStream = this.controller.activityRef.get().getContentResolver().openInputStream(Uri.parse(imageUri));
        bitmap = BitmapFactory.decodeStream(imageStream, null, options);
        String savedPath = null;
        if (bitmap != null)
        {
          // Rotation is 0 here because no file path is available to read EXIF data from.
          Bitmap transformed = ImageFetcher.transformBitmap(bitmap, 256, 0, ImageView.ScaleType.CENTER_CROP, 0, 0.0F, -1, -1);
          if ((transformed != null) && (transformed != bitmap))
          {
            bitmap.recycle();
            bitmap = transformed;
          }
          savedPath = new File(uploadDir, "avatar.jpg").getAbsolutePath();
          if (!ImageFetcher.saveJpeg(bitmap, savedPath)) {
            savedPath = null;
          }
        }
        imageStream.close();
        avatarPath = savedPath;
      }
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Recycling after a successful save is harmless, since the JPEG is already on disk and only
      // its path is returned.
      if (bitmap != null) {
        bitmap.recycle();
      }
    }
    return avatarPath;
  }
  
  public void handleAvatarResult(String avatarPath)
  {
    // A null path means the load or save failed, so the error string is shown with an empty format
    // argument instead of uploading.
    if (avatarPath != null)
    {
      this.controller.uploadAvatar(avatarPath);
      return;
    }
    ((PhotoCalendarApplication)this.controller.activityRef.get().getApplication()).showMessage(this.controller.activityRef.get().getString(R.string.error_upload_avatar, ""), true, 1);
  }
  
  @Override
  protected Object doInBackground(Object... params)
  {
    return loadAvatar((String[])params);
  }
  
  @Override
  public void onPostExecute(Object result)
  {
    handleAvatarResult((String)result);
  }
}
