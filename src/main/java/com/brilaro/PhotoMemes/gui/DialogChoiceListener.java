/*
 * Records the row picked in a single-choice dialog in the activity's singleChoiceIndex field,
 * where the activity can read it after the dialog closes.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.DialogInterface;

class DialogChoiceListener
  implements DialogInterface.OnClickListener
{
  final BaseActivity activity;
  
  DialogChoiceListener(BaseActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    this.activity.singleChoiceIndex = which;
  }
}
