/*
 * Routes touches on the mood bar to the owner's gesture detector, which turns taps into mood
 * choices; with no detector the touch goes unhandled.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.MotionEvent;
import android.view.View;

class MoodBarTouchListener implements View.OnTouchListener {
  final TagView owner;

  MoodBarTouchListener(TagView tagView) {
    this.owner = tagView;
  }
  
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    if (owner.gestureDetector != null) {
      return owner.gestureDetector.onTouchEvent(event);
    }
    return false;
  }
}
