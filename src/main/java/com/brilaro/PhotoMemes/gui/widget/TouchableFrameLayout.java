package com.brilaro.PhotoMemes.gui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.util.MultiTouchDetector;

/**
 * Custom FrameLayout to handle generic multi-touch, with gesture and scale completion actions.
 */
public class TouchableFrameLayout extends FrameLayout {

    /**
     * Callback for Scale gesture completion.
     */
    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return true;
        }


        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (touchObserver != null) {
                // Set before the callback; it stays true afterwards, so later single-finger UP
                // events no longer report offsets.
                scaleHandled = true;
                touchObserver.setScale(detector.getScaleFactor());
            }
        }
    }

    /**
     * Scale gesture detector instance.
     */
    private ScaleGestureDetector scaleDetector = null;

    /**
     * Scale gesture callback.
     */
    private ScaleListener scaleListener = null;

    /**
     * MultiTouch detector instance.
     */
    private MultiTouchDetector gestureDetector = null;

    /**
     * MultiTouch gesture callback.
     */
    private GestureListener gestureListener = null;

    /**
     * Listener for layout state changes.
     */
    private ToolbarLayoutListener touchObserver;

    /**
     * Indicates that scale was used for last operation.
     */
    private boolean scaleHandled = false;

    /**
     * Set while a single-finger move is in progress.
     */
    private boolean isMoving = false;

    /**
     * Construct from XML.
     *
     * @param context Current context.
     * @param attrs   XML attributes set.
     */
    public TouchableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Construct from XML.
     *
     * @param context      Current context.
     * @param attrs        XML attributes set.
     * @param defStyleAttr Style identifier.
     */
    public TouchableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Passes event to gesture detectors, and processes content.
     *
     * @param event Motion data.
     */
    private void dispatchTouch(MotionEvent event) {
        // Only one detector is ever set up, so the order of the checks does not matter.
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        } else if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }

        // for actual UP event, and without any scaling touches:
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_UP && touchObserver != null && !scaleHandled &&
                (scaleDetector == null || !scaleDetector.isInProgress()) &&
                (gestureDetector == null || !gestureDetector.isInProgress())) {
            // Adding 0.5 before the cast rounds non-negative coordinates; 12.6 becomes 13 and 12.4
            // becomes 12.
            int x = (int) (event.getX() + 0.5);
            int y = (int) (event.getY() + 0.5);

            touchObserver.setOffset(x, y);
        }
    }

    /**
     * Intercept motion events before native processing, and allow this layout to process touch.
     *
     * @param event Motion data.
     * @return true when this layout takes over the touch stream.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = false;

        final int action = MotionEventCompat.getActionMasked(event);

        // Was there a second touch? Then we have scaling gesture.
        if (event.getPointerCount() < 2 && !this.scaleHandled) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    this.isMoving = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    this.isMoving = true;
                    break;
                default:
                    // Once a move has begun, the ending UP is not reported as a tap.
                    if (!this.isMoving) {
                        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                            this.isMoving = false;
                            if (action == MotionEvent.ACTION_UP) {
                                this.dispatchTouch(event);
                            }
                        } else {
                            this.isMoving = false;
                        }
                    }
                    break;
            }
        } else {
            // Two or more pointers: this layout takes the stream so children do not see the pinch.
            this.dispatchTouch(event);
            result = true;
        }

        return result;
    }

    /**
     * Assigns callback to listen for state changes. Sets up required detectors.
     *
     * @param observer Listener instance.
     */
    public void setObserver(ToolbarLayoutListener observer) {
        this.touchObserver = observer;

        if (observer != null) {
            // The custom multi-touch detector is used when gesture support is off or on API 8 and
            // below; otherwise the platform ScaleGestureDetector is used.
            if (!PhotoCalendarApplication.hasGestureSupport || Build.VERSION.SDK_INT <= 8) {
                gestureListener = new GestureListener();
                gestureDetector = new MultiTouchDetector(getContext().getApplicationContext(), gestureListener);
            } else {
                scaleListener = new ScaleListener();
                scaleDetector = new ScaleGestureDetector(getContext().getApplicationContext(), scaleListener);
            }
        } else {
            // A null observer drops both detectors, so later touches are only tracked and no
            // longer passed on.
            scaleListener = null;
            scaleDetector = null;
            gestureListener = null;
            gestureDetector = null;
        }
    }

    /**
     * Gesture event callbacks.
     */
    final class GestureListener extends MultiTouchDetector.MultiTouchListener {

        @Override
        public boolean onScaleBegin(MultiTouchDetector detector) {
            return true;
        }

        @Override
        public boolean onScale(MultiTouchDetector detector) {
            // Returns false, unlike onScale in ScaleListener, which returns true.
            return false;
        }

        @Override
        public void onScaleEnd(MultiTouchDetector detector) {
            if (touchObserver != null) {
                scaleHandled = true;
                touchObserver.setScale(detector.getScaleFactor());
            }
        }
    }
}
