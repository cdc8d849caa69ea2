/*
 * Flips between two views in two halves. flip turns the first view edge-on; a posted SwapViews
 * then hides it, shows the second view and turns that one from edge-on back to flat. FlipAnimation
 * does the turning, a rotation about the Y axis through the view's centre. cancel sets a
 * synchronized flag that the end of the first half and SwapViews both check, so a cancelled flip
 * stops with the first view held edge-on. The caller's listener is attached only to the second
 * half, so it hears about the end of the whole flip.
 */
package com.brilaro.PhotoMemes.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class FlipControl
{
    final class FlipListener implements Animation.AnimationListener
    {

        /**
         * Posts instead of swapping inline, so the swap runs from the view's message queue after
         * this callback returns. The references are dropped afterwards because SwapViews already
         * holds its own.
         */
        public void onAnimationEnd(Animation animation)
        {
            if (!isCancelled())
                firstView.post(new SwapViews(firstView, secondView));
            firstView = null;
            secondView = null;
        }

        public void onAnimationRepeat(Animation animation)
        {
        }

        public void onAnimationStart(Animation animation)
        {
        }

        View firstView;
        View secondView;

        public FlipListener(View first, View second)
        {
            firstView = first;
            secondView = second;
        }
    }

    final class SwapViews
        implements Runnable
    {

        public void run()
        {
            if (!isCancelled())
            {
                // The pivot is taken from the first view's size and used for the second view too.
                float centerX = (float)firstView.getWidth() / 2.0F;
                float centerY = (float)firstView.getHeight() / 2.0F;
                firstView.setVisibility(View.GONE);
                secondView.setVisibility(View.VISIBLE);
                secondView.requestFocus();
                FlipAnimation flipAnim = null;
                // Keeps turning the same way: toFront turns the first view 0 to 90 and the second
                // -90 to 0; otherwise 0 to -90, then 90 to 0.
                if (frontVisible)
                    flipAnim = new FlipAnimation(-90F, 0.0F, centerX, centerY);
                else
                    flipAnim = new FlipAnimation(90F, 0.0F, centerX, centerY);
                // This half always lasts 500 ms, whatever duration the constructor got.
                flipAnim.setDuration(500L);
                // Keeps the flat end state once the animation stops.
                flipAnim.setFillAfter(true);
                flipAnim.setInterpolator(new DecelerateInterpolator());
                if (listener != null)
                    flipAnim.setAnimationListener(listener);
                secondView.startAnimation(flipAnim);
            }
        }

        final View firstView;
        final View secondView;

        public SwapViews(View first, View second)
        {
            firstView = first;
            secondView = second;
        }
    }

    private Animation.AnimationListener listener;
    private boolean cancelled;
    private boolean frontVisible;
    private final View firstView;
    private final View secondView;
    /**
     * Half of the constructor's duration by integer division: 1000 gives 500, and 601 gives 300.
     */
    private final int halfDuration;

    public FlipControl(View _firstView, View _secondView, int _duration, Animation.AnimationListener _listener)
    {
        listener = null;
        cancelled = false;
        frontVisible = true;
        listener = _listener;
        firstView = _firstView;
        secondView = _secondView;
        halfDuration = _duration / 2;
    }

    /**
     * Runs the first half on firstView with an accelerating curve. fillAfter holds it at
     * toDegrees, edge-on, until SwapViews hides it.
     */
    private void startFlip(float fromDegrees, float toDegrees)
    {
        float centerX = (float) firstView.getWidth() / 2.0F;
        float centerY = (float) firstView.getHeight() / 2.0F;
        FlipAnimation rotation = new FlipAnimation(fromDegrees, toDegrees, centerX, centerY);
        rotation.setDuration(halfDuration);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new FlipListener(firstView, secondView));
        firstView.startAnimation(rotation);
    }


    /**
     * Synchronized with cancel, so a flag set from another thread is seen by the UI-thread
     * callbacks.
     */
    private synchronized boolean isCancelled()
    {
        return cancelled;
    }

    /**
     * A half that is already running still completes. The flag is never reset, so later flips only
     * run their first half.
     */
    public synchronized void cancel()
    {
        cancelled = true;
    }

    /**
     * Records the target side, which SwapViews reads to choose the second half's direction.
     */
    public void flip(boolean toFront)
    {
        frontVisible = toFront;
        if (frontVisible)
            startFlip(0, 90);
        else
            startFlip(0, -90);
    }

    /**
     * Rotates its view about the vertical axis through a given pivot, from fromDegrees to
     * toDegrees.
     */
    public class FlipAnimation extends Animation
    {
        private Camera camera;
        private final float fromDegrees;
        private final float toDegrees;
        private final float pivotX;
        private final float pivotY;

        public FlipAnimation(float fromDeg, float toDeg, float centerX, float centerY)
        {
            fromDegrees = fromDeg;
            toDegrees = toDeg;
            pivotX = centerX;
            pivotY = centerY;
        }

        protected void applyTransformation(float normalizedTime, Transformation transformation)
        {
            // Linear in the already-interpolated time: from 0 to 90 at time 0.5 gives 45 degrees.
            float interpolatedDegrees = fromDegrees + (toDegrees - fromDegrees) * normalizedTime;
            float x = pivotX;
            float y = pivotY;
            Camera camera = this.camera;
            Matrix matrix = transformation.getMatrix();
            // save and restore leave the camera unchanged between frames; only the matrix keeps
            // the rotation.
            camera.save();
            camera.rotateY(interpolatedDegrees);
            camera.getMatrix(matrix);
            camera.restore();
            // Moving the pivot to the origin before the rotation and back after it makes the turn
            // happen about the view's centre instead of its top-left corner.
            matrix.preTranslate(-x, -y);
            matrix.postTranslate(x, y);
        }

        public void initialize(int width, int height, int parentWidth, int parentHeight)
        {
            super.initialize(width, height, parentWidth, parentHeight);
            // The camera is created here because the animation framework calls initialize before
            // applyTransformation.
            camera = new Camera();
        }
    }

}
