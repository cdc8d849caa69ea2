/*
 * Forwards each touch on the view it is attached to into the activity's gesture detector, and
 * reports the touch as unhandled while that detector is still null.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.MotionEvent;
import android.view.View;

class CalendarDayTouchListener
  implements View.OnTouchListener
{
  final CalendarDayTimelineActivity activity;
  
  CalendarDayTouchListener(CalendarDayTimelineActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    if (this.activity.gestureDetector != null) {
      return this.activity.gestureDetector.onTouchEvent(event);
    }
    return false;
  }
}
