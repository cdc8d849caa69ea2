package com.brilaro.PhotoMemes.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;

/**
 * Opens an email chooser for support.
 */
class SettingAboutController$1
  implements Runnable
{
  final SettingAboutController controller;

  SettingAboutController$1(SettingAboutController paramSettingAboutController)
  {
    this.controller = paramSettingAboutController;
  }
  
  @Override
  public void run()
  {
    // activityRef must still hold the activity, or this throws.
    Object localObject = (PhotoCalendarApplication)this.controller.activityRef.get().getApplication();
    ((PhotoCalendarApplication)localObject).setSkipPasswordLock(false);
    localObject = new Intent("android.intent.action.SEND");
    ((Intent)localObject).setType("message/rfc822");
    ((Intent)localObject).putExtra("android.intent.extra.EMAIL", new String[] { "support@app.example" });
    ((Intent)localObject).putExtra("android.intent.extra.SUBJECT", this.controller.activityRef.get().getString(R.string.support_subject));
    try
    {
      // If no app can take the chooser, the exception is only logged, and the password-lock skip
      // has already been cleared.
      this.controller.activityRef.get().startActivityForResult(Intent.createChooser((Intent)localObject, this.controller.activityRef.get().getString(R.string.autosend_chooser)), 40);
      return;
    }
    catch (ActivityNotFoundException localActivityNotFoundException)
    {
      localActivityNotFoundException.printStackTrace();
    }
  }
}
