/*
 * Moves a view from one screen position to another and reports the end through a
 * TransitionEndListener. The constructor picks one of two strategies by platform level: property
 * animators from API 11 on, view animations below that. Both strategies are inner classes that
 * write the outer object's endListener and extras fields, so starting a new transition replaces
 * whatever listener and extras were pending. The animator strategy moves and scales the view
 * itself, while the legacy one only translates it and then clears the animation through
 * clearAnimatedView. reset drops the tracked view and the pending listener.
 */
package com.brilaro.PhotoMemes.gui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

public class TransitionAnimator
{
  /**
   * Chosen once in the constructor; every public animate call is delegated to it.
   */
  private TransitionStrategy strategy = null;
  private Context context = null;
  private View animatedView = null;
  private ViewGroup container = null;
  private Handler handler = new Handler();
  /**
   * Shared with both strategies: set when a rect transition starts, fired once when it ends, then
   * cleared.
   */
  private TransitionEndListener endListener = null;
  private Bundle extras = null;
  
  public TransitionAnimator(Context context)
  {
    this.context = context;
    // property animators are only available from API 11 on
    if (Build.VERSION.SDK_INT >= 11) {
      this.strategy = new AnimatorTransitionStrategy();
    } else {
      this.strategy = new LegacyTransitionStrategy();
    }
  }
  
  /**
   * Stops any view animation on the tracked view and, when a container is set, removes the child
   * carrying the same tag from it; both fields are reset either way.
   */
  private void clearAnimatedView()
  {
    if (this.animatedView != null)
    {
      this.animatedView.clearAnimation();
      if (this.container != null)
      {
        // The view is found by tag rather than by reference, so whichever child in the container
        // carries the tracked view's tag is the one removed.
        View view = this.container.findViewWithTag(this.animatedView.getTag());
        if (view != null) {
          this.container.removeView(view);
        }
      }
    }
    this.animatedView = null;
    this.container = null;
  }
  
  public void animateBetweenRects(View view, ViewGroup group, Rect fromRect, Rect toRect, TransitionEndListener listener, Bundle bundle)
  {
    this.strategy.animateBetweenRects(view, group, fromRect, toRect, listener, bundle);
  }
  
  public void animateFromPoint(View view, ViewGroup group, int fromX, int toX, int fromY, int toY, long duration, Bundle bundle)
  {
    this.strategy.animateFromPoint(view, group, fromX, toX, fromY, toY, duration, bundle);
  }
  
  public void reset()
  {
    clearAnimatedView();
    this.endListener = null;
  }
  
  private class AnimatorTransitionStrategy
    implements Animator.AnimatorListener, TransitionStrategy
  {
    private AnimatorSet animatorSet = null;
    
    public AnimatorTransitionStrategy() {}
    
    @Override
    public void animateBetweenRects(View view, ViewGroup group, Rect fromRect, Rect toRect, TransitionEndListener listener, Bundle bundle)
    {
      // Cancelling before the shared listener and extras are overwritten means any callbacks from
      // the cancelled set still see the previous transition's values.
      if (this.animatorSet != null) {
        this.animatorSet.cancel();
      }
      TransitionAnimator.this.endListener = listener;
      TransitionAnimator.this.extras = bundle;
      // scale to fit the start rect and widen it so both rects share the aspect ratio
      float scale;
      // The start rect is widened or heightened so it has the target's aspect ratio, and the view
      // starts scaled by scale. Example: fromRect 50x50 and toRect 200x100 give ratios 2 > 1, so
      // scale = 50/100 = 0.5 and offset = (200*0.5 - 50)/2 = 25. fromRect grows 25 px on each side
      // to 100 px wide, which is 200 * 0.5. The caller's fromRect object is modified in place.
      if ((float)toRect.width() / toRect.height() > (float)fromRect.width() / fromRect.height())
      {
        scale = (float)fromRect.height() / toRect.height();
        float offset = (toRect.width() * scale - fromRect.width()) / 2.0F;
        fromRect.left = (int)(fromRect.left - offset);
        fromRect.right = (int)(offset + fromRect.right);
      }
      else
      {
        scale = (float)fromRect.width() / toRect.width();
        float offset = (toRect.height() * scale - fromRect.height()) / 2.0F;
        fromRect.top = (int)(fromRect.top - offset);
        fromRect.bottom = (int)(offset + fromRect.bottom);
      }
      view.setVisibility(View.VISIBLE);
      // With the pivot at the top-left corner, scaling leaves View.X and View.Y at the rect's
      // left/top, so the scaled view covers the adjusted start rect.
      view.setPivotX(0.0F);
      view.setPivotY(0.0F);
      AnimatorSet set = new AnimatorSet();
      set.play(ObjectAnimator.ofFloat(view, View.X, new float[] { fromRect.left, toRect.left }))
        .with(ObjectAnimator.ofFloat(view, View.Y, new float[] { fromRect.top, toRect.top }))
        .with(ObjectAnimator.ofFloat(view, View.SCALE_X, new float[] { scale, 1.0F }))
        .with(ObjectAnimator.ofFloat(view, View.SCALE_Y, new float[] { scale, 1.0F }));
      // The rect transition always takes 350 ms, the same duration the legacy strategy uses.
      set.setDuration(350L);
      set.setInterpolator(new AccelerateDecelerateInterpolator());
      set.addListener(this);
      set.start();
      this.animatorSet = set;
    }
    
    @Override
    public void animateFromPoint(View view, ViewGroup group, int fromX, int toX, int fromY, int toY, long duration, Bundle bundle)
    {
      if (this.animatorSet != null)
      {
        this.animatorSet.cancel();
        this.animatorSet = null;
      }
      // Unlike animateBetweenRects, this path leaves endListener unchanged, so its end fires
      // whatever listener is still stored, if any.
      TransitionAnimator.this.extras = bundle;
      AnimatorSet set = new AnimatorSet();
      set.play(ObjectAnimator.ofFloat(view, View.X, new float[] { fromX, toX }))
        .with(ObjectAnimator.ofFloat(view, View.Y, new float[] { fromY, toY }));
      // A duration of zero means the 400 ms default.
      if (duration != 0L) {
        set.setDuration(duration);
      } else {
        set.setDuration(400L);
      }
      set.setInterpolator(new AccelerateDecelerateInterpolator());
      set.addListener(this);
      set.start();
      this.animatorSet = set;
    }
    
    @Override
    public void onAnimationCancel(Animator animator)
    {
      // Only forgets the set; the end listener is left to onAnimationEnd.
      this.animatorSet = null;
    }
    
    @Override
    public void onAnimationEnd(Animator animator)
    {
      // The listener runs with the extras of the transition, and both are then cleared so a later
      // end callback cannot fire them a second time.
      this.animatorSet = null;
      if (TransitionAnimator.this.endListener != null) {
        TransitionAnimator.this.endListener.onTransitionEnd(TransitionAnimator.this.extras);
      }
      TransitionAnimator.this.endListener = null;
      TransitionAnimator.this.extras = null;
    }
    
    @Override
    public void onAnimationRepeat(Animator animator) {}
    
    @Override
    public void onAnimationStart(Animator animator) {}
  }
  
  public interface TransitionEndListener
  {
    void onTransitionEnd(Bundle bundle);
  }
  
  private class LegacyTransitionStrategy
    implements Animation.AnimationListener, TransitionStrategy
  {
    private AnimationSet animationSet = null;
    
    @Override
    public void animateBetweenRects(View view, ViewGroup group, Rect fromRect, Rect toRect, TransitionEndListener listener, Bundle bundle)
    {
      // container is set to null, so clearAnimatedView here only stops the animation and never
      // removes the view.
      TransitionAnimator.this.animatedView = view;
      TransitionAnimator.this.container = null;
      TransitionAnimator.this.endListener = listener;
      TransitionAnimator.this.extras = bundle;
      view.setVisibility(View.VISIBLE);
      AnimationSet set = new AnimationSet(true);
      // ABSOLUTE deltas are offsets from the view's laid-out position. This path never scales the
      // view or adjusts fromRect, unlike the animator path.
      TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, fromRect.left, Animation.ABSOLUTE, toRect.left, Animation.ABSOLUTE, fromRect.top, Animation.ABSOLUTE, toRect.top);
      translateAnimation.setDuration(350L);
      set.addAnimation(translateAnimation);
      set.setAnimationListener(this);
      this.animationSet = set;
      TransitionAnimator.this.animatedView.startAnimation(set);
    }
    
    @Override
    public void animateFromPoint(View view, ViewGroup group, int fromX, int toX, int fromY, int toY, long duration, Bundle bundle) {}
    
    @Override
    public void onAnimationEnd(Animation animation)
    {
      // Ends from any set other than the one started last are ignored, so a replaced animation
      // cannot fire the current listener.
      if (animation == this.animationSet)
      {
        this.animationSet = null;
        if (TransitionAnimator.this.endListener != null) {
          TransitionAnimator.this.endListener.onTransitionEnd(TransitionAnimator.this.extras);
        }
        // The listener is called before the tracked view is cleared, so it runs while the view
        // still has its animation state.
        TransitionAnimator.this.clearAnimatedView();
        TransitionAnimator.this.endListener = null;
        TransitionAnimator.this.extras = null;
      }
    }
    
    @Override
    public void onAnimationRepeat(Animation animation) {}
    
    @Override
    public void onAnimationStart(Animation animation) {}
  }
  
  private interface TransitionStrategy
  {
    void animateFromPoint(View view, ViewGroup group, int fromX, int toX, int fromY, int toY, long duration, Bundle bundle);
    
    void animateBetweenRects(View view, ViewGroup group, Rect fromRect, Rect toRect, TransitionEndListener listener, Bundle bundle);
  }
}
