package com.brilaro.PhotoMemes;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;

import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.engine.StorageManager;
import com.brilaro.PhotoMemes.service.ServiceResult;

import java.io.File;
import java.util.ArrayList;

class PhotoCalendarApplication$33
  extends AsyncTask<Bundle, Void, ServiceResult>
{
  final PhotoCalendarApplication owner;
  
  PhotoCalendarApplication$33(PhotoCalendarApplication paramPhotoCalendarApplication)
  {
    this.owner = paramPhotoCalendarApplication;
  }
  
  /**
   * Moves a day's media file and its preview into app storage, records the new paths through
   * PhotoDatabase and reports the outcome to the owner. runInBackground first copies the media,
   * then copies the preview if it lives outside app storage. It builds a ServiceResult whose
   * extras hold the new row values and the old files, ids and path to delete, then applies it. On
   * any failure the copies are removed and null is returned, and handleResult posts that null too.
   */
  protected ServiceResult runInBackground(Bundle... paramVarArgs)
  {
    ServiceResult localObject = null;
    Bundle localBundle = paramVarArgs[0];
    long l = DayInfo.getId(localBundle);
    String str1 = DayInfo.getPreview(localBundle);
    String str2 = DayInfo.getPath(localBundle);
    String str3 = DayInfo.getMedia(localBundle);
    File localFile2 = new File(str2);
    // The new media path is built under the storage root. mkdirs runs before the exists check, so
    // the check passes whether the folder was just made or was already there.
    String str4 = PhotoDatabase.buildMediaPath(0, 0L, false, StorageManager.getInstance().getStoragePath(true));
    File localFile1 = new File(str4);
    localFile1.getParentFile().mkdirs();
    String str5 = null;
    boolean bool = false;
    File localFile3 = null;
    // If the folder still does not exist, bool stays false and the method returns null without
    // copying anything.
    if (localFile1.getParentFile().exists())
    {
      bool = StorageManager.getInstance().copyFile(localFile2, localFile1);
      if (bool)
      {
        // The preview is copied as well unless it already lives in app storage
        if (!StorageManager.getInstance().isOwnedPath(str1))
        {
          str5 = PhotoDatabase.buildThumbPath(0L, null);
          File localFile4 = new File(str1);
          localFile3 = new File(str5);
          bool = StorageManager.getInstance().copyFile(localFile4, localFile3);
          // When the preview copy fails, the media copy is deleted so that no half-moved pair is
          // left behind.
          if (!bool) {
            localFile1.delete();
          }
        }
        else
        {
          str5 = str1;
        }
      }
    }
    if (bool)
    {
      localObject = new ServiceResult();
      ContentValues localContentValues = new ContentValues();
      localContentValues.put("_id", Long.valueOf(l));
      localContentValues.put("media", str3);
      localContentValues.put("preview", str5);
      localContentValues.put("path", str4);
      localObject.extrasBundle.putParcelableArray("com.brilaro.PhotoMemes.fix", new ContentValues[] { localContentValues });
      // The old preview is queued for deletion only when its path changed, that is when it was
      // copied; an owned preview keeps its path and its file.
      if (!str5.equalsIgnoreCase(str1))
      {
        ArrayList<String> localArrayList = new ArrayList<>();
        localArrayList.add(str1);
        localObject.extrasBundle.putStringArrayList("delete_files", localArrayList);
      }
      // The media string is parsed as a long here, so it must hold a numeric id.
      localObject.extrasBundle.putLongArray("delete_ids", new long[] { Long.valueOf(str3).longValue() });
      localObject.extrasBundle.putStringArray("delete_path", new String[] { str2 });
      // The cache key is moved to the new path before the database update and moved back if the
      // update fails, so it matches whichever path the database keeps.
      ImageFetcher.renameKey(str2, str4);
      // If applyResult fails, both new copies are removed, the key is restored and null is
      // returned.
      if (!PhotoDatabase.applyResult(this.owner, localObject))
      {
        localFile1.delete();
        if (localFile3 != null) {
          localFile3.delete();
        }
        ImageFetcher.renameKey(str4, str2);
        localObject = null;
      }
    }
    return localObject;
  }
  
  protected void handleResult(ServiceResult paramServiceResult)
  {
    this.owner.dispatchPendingMessage(300049, 1, 0, paramServiceResult);
  }
  
  @Override
  protected ServiceResult doInBackground(Bundle... paramVarArgs)
  {
    return runInBackground(paramVarArgs);
  }
  
  @Override
  protected void onPostExecute(ServiceResult paramServiceResult)
  {
    handleResult(paramServiceResult);
  }
}
