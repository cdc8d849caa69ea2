/*
 * Runs the popup's flip and slide transitions and reports each one's end through a single
 * AnimationCallback. PopupAnimator picks one AnimationStrategy in its constructor and forwards
 * every public call to it. The strategy writes the outer state and inverted fields, and the
 * callback receives both when the transition ends. HoneycombAnimator drives property animations
 * and cancels any running AnimatorSet before starting the next, while ViewAnimator only makes
 * views visible and reports completion at once. Call setCallback before a transition starts,
 * because a null callback means the end goes unreported.
 */
package com.brilaro.PhotoMemes.gui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

public class PopupAnimator {
	/**
	 * Length in milliseconds of every HoneycombAnimator transition.
	 */
	private final int duration = 500;

	/**
	 * Receives the outer inverted and state fields as they stood when a transition ended: state is
	 * 1 for slideOutUp, 2 for flipOut, 3 for slideInUp, 4 for flipIn and 5 for slideInDown.
	 */
	public static interface AnimationCallback {
		void onAnimationFinished(boolean inverted, int state);
	}

	/**
	 * Each method sets the state code that is reported when the transition completes.
	 */
	interface AnimationStrategy {
		void flipOut(View contents);

		void slideInUp(View contents, float parentTop, float parentHeight);

		void slideInDown(View contents, float parentTop, float parentHeight);

		void slideOutUp(View cancelButton, View fullView, View rightSideButton, float top, float barHeight);

		void flipIn(View view, Rect originalRect);
	}

	// Fallback without animation: only updates state and reports completion at once
	private class ViewAnimator implements Animation.AnimationListener, AnimationStrategy {

		@Override
		public void flipOut(View contents) {
			// Only the flip methods change inverted: flipOut clears it and flipIn sets it, so a
			// slide reports whatever value the last flip left.
			inverted = false;
			state = 2;
			contents.setVisibility(View.VISIBLE);
			// No Animation object exists here, so null is passed, and onAnimationEnd never reads
			// its argument.
			onAnimationEnd(null);
		}

		@Override
		public void slideInUp(View contents, float parentTop, float parentHeight) {
			state = 3;
			contents.setVisibility(View.VISIBLE);
			onAnimationEnd(null);
		}

		@Override
		public void slideInDown(View contents, float parentTop, float parentHeight) {
			state = 5;
			contents.setVisibility(View.VISIBLE);
			onAnimationEnd(null);
		}

		@Override
		public void onAnimationStart(Animation animation) {}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (callback != null) {
				callback.onAnimationFinished(inverted, state);
			}
		}

		@Override
		public void slideOutUp(View cancelButton, View fullView, View rightSideButton, float top, float barHeight) {
			// No view is touched here, so the three bar views stay where they are and only state 1
			// is reported.
			state = 1;
			onAnimationEnd(null);
		}

		@Override
		public void flipIn(View view, Rect originalRect) {
			inverted = true;
			state = 4;
			view.setVisibility(View.VISIBLE);
			onAnimationEnd(null);
		}

	}
	
	private class HoneycombAnimator implements Animator.AnimatorListener, AnimationStrategy {

		/**
		 * Holds the set that is running, or null once it ends or is cancelled. All five start
		 * methods cancel it first, so two sets never move the same views at once.
		 */
		private AnimatorSet currentSet = null;

		@Override
		public void flipOut(View contents) {
			// Cancelling happens before state is written, so any end notification from the old set
			// reports the state it was started with.
			if (currentSet != null) {
				currentSet.cancel();
			}

			inverted = false;
			state = 2;
			contents.setVisibility(View.VISIBLE);
			// The pivot sits at the horizontal centre of the top edge, so rotationX tilts the
			// panel about its top. For example, a 400 px wide view pivots at (200, 0).
			contents.setPivotX(contents.getWidth() / 2.0f);
			contents.setPivotY(0);

			AnimatorSet set = new AnimatorSet();

			// Rotates from flat to -89 degrees, one short of edge-on, and stays there. The view
			// itself remains VISIBLE.
			ObjectAnimator fadeIn = ObjectAnimator.ofFloat(contents, "rotationX", 0, -89);
			
			set.play(fadeIn);
			set.setDuration(duration);
			set.setInterpolator(new DecelerateInterpolator());
			set.addListener(this);
			set.start();

			currentSet = set;
		}
		
		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// The field is cleared before the callback, so a start method called from inside the
			// callback finds nothing to cancel.
			currentSet = null;
			if (callback != null) {
				callback.onAnimationFinished(inverted, state);
			}
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			// Only clears the field. The completion callback is left to onAnimationEnd.
			currentSet = null;
		}

		@Override
		public void slideInUp(View contents, float parentTop, float parentHeight) {
			if (currentSet != null) {
				currentSet.cancel();
			}
			state = 3;
			contents.setVisibility(View.VISIBLE);

			AnimatorSet set = new AnimatorSet();

			// Moves the top edge from one parent height above parentTop down to parentTop. For
			// example, parentTop 100 and parentHeight 600 start the view at Y = -500.
			ObjectAnimator fadeIn = ObjectAnimator.ofFloat(contents, View.Y, parentTop - parentHeight, parentTop);
			
			set.play(fadeIn);
			set.setDuration(duration);
			set.setInterpolator(new DecelerateInterpolator());
			set.addListener(this);
			set.start();

			currentSet = set;
		}

		@Override
		public void slideInDown(View contents, float parentTop, float parentHeight) {
			if (currentSet != null) {
				currentSet.cancel();
			}
			state = 5;
			contents.setVisibility(View.VISIBLE);

			AnimatorSet set = new AnimatorSet();
			
			// Uses the same start and end values as slideInUp, so both enter from above parentTop.
			ObjectAnimator fadeIn = ObjectAnimator.ofFloat(contents, View.Y, parentTop - parentHeight, parentTop);
			
			set.play(fadeIn);
			set.setDuration(duration);
			set.setInterpolator(new DecelerateInterpolator());
			set.addListener(this);
			set.start();

			currentSet = set;
		}

		@Override
		public void flipIn(View view, Rect originalRect) {
			if (currentSet != null) {
				currentSet.cancel();
			}

			inverted = true;
			state = 4;
			view.setVisibility(View.VISIBLE);
			// Pivot X comes from the centre of the anchor rect, so originalRect must be non-null.
			// For example, left 100 and right 300 give a pivot of 200.
			view.setPivotX(originalRect.exactCenterX());
			view.setPivotY(0);

			AnimatorSet set = new AnimatorSet();

			// Exact reverse of the flipOut rotation, from -89 degrees back to flat.
			ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "rotationX", -89, 0);

			set.play(fadeIn);
			set.setDuration(duration);
			set.setInterpolator(new DecelerateInterpolator());
			set.addListener(this);
			set.start();

			currentSet = set;
		}

		@Override
		public void slideOutUp(View buttonToRemove, View itemsBelow1, View itemsBelow2, float offset, float barHeight) {
			if (currentSet != null) {
				currentSet.cancel();
			}

			state = 1;
			AnimatorSet set = new AnimatorSet();

			// All three views move together by barHeight from their layout top. For example, top
			// 120 and barHeight 48 end at Y = 72.
			set.play(ObjectAnimator.ofFloat(buttonToRemove, View.Y, buttonToRemove.getTop(), buttonToRemove.getTop()
					- barHeight))
					.with(ObjectAnimator.ofFloat(itemsBelow1, View.Y, itemsBelow1.getTop(), itemsBelow1.getTop() - barHeight))
					.with(ObjectAnimator.ofFloat(itemsBelow2, View.Y, itemsBelow2.getTop(), itemsBelow2.getTop() - barHeight));
			
			set.setDuration(duration);
			set.setInterpolator(new DecelerateInterpolator());
			set.addListener(this);
			set.start();

			currentSet = set;
		}
	}
	
	
	/**
	 * Chosen once in the constructor and never replaced.
	 */
	private final AnimationStrategy strategy;
	private AnimationCallback callback;
	/**
	 * Shared by both strategies: written when a transition starts and read when it ends.
	 */
	private int state = 0;
	private boolean inverted = false;

	public PopupAnimator() {
		// API 11 is where the android.animation property animators became available. Older
		// platforms get the instant fallback.
		if (Build.VERSION.SDK_INT >= 11)
			strategy = new HoneycombAnimator();
		else
			strategy = new ViewAnimator();
	}
	
	public void flipOut(View contents) {
		strategy.flipOut(contents);
	}
	
	public void flipIn(View view, Rect originalRect) {
		strategy.flipIn(view, originalRect);
	}
	
	public void slideOutUp(View cancelButton, View fullView, View rightSideButton, float topOffset, float offset) {
		strategy.slideOutUp(cancelButton, fullView, rightSideButton, topOffset, offset);
	}


	public void slideInDown(View contents, float parentTop, float parentHeight) {
		strategy.slideInDown(contents, parentTop, parentHeight);
	}

	public void slideInUp(View contents, float parentTop, float parentHeight) {
		strategy.slideInUp(contents, parentTop, parentHeight);
	}

	public void setCallback(AnimationCallback callback) {
		this.callback = callback;
	}

}
