/*
 * Runnable that, when run, calls finishFlipToPhoto on the view held by its flip listener.
 */
package com.brilaro.PhotoMemes.gui;

class SingleDayView$3$1
  implements Runnable
{
  final SingleDayAnimationListener listener;

  SingleDayView$3$1(SingleDayAnimationListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void run()
  {
    this.listener.view.finishFlipToPhoto();
  }
}
