/*
 * Runnable that, when run, calls finishFlipToWeb on the view held by its flip listener.
 */
package com.brilaro.PhotoMemes.gui;

class SingleDayView$2$1
  implements Runnable
{
  final SingleDayFirstAnimationListener listener;

  SingleDayView$2$1(SingleDayFirstAnimationListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void run()
  {
    this.listener.view.finishFlipToWeb();
  }
}
