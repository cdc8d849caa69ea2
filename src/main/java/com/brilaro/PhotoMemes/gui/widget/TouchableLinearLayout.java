/*
 * Watches touches from onInterceptTouchEvent and reports them to a ToolbarLayoutListener. A
 * single-finger DOWN is reported through setSize and an UP through setOffset, and neither is
 * intercepted, so children still handle the gesture. With two or more pointers the event is
 * reported and the layout intercepts it, so Android sends the rest of that gesture to this
 * layout's own touch handling instead of its children. Nothing is reported or intercepted while no
 * observer is set.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Custom LinearLayout to monitor Touch events.
 */
public class TouchableLinearLayout extends LinearLayout {

    /**
     * Listener for layout state changes.
     */
    private ToolbarLayoutListener touchObserver;

    public TouchableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Pass motion event to observer object.
     *
     * @param event Event information.
     */
    private void dispatchTouch(MotionEvent event) {
        // Only masked UP and DOWN trigger a callback; MOVE and pointer actions pass with none.
        // Coordinates are rounded by adding 0.5 and truncating, so 12.6 becomes 13.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        int x = (int) (event.getX() + 0.5);
        int y = (int) (event.getY() + 0.5);

        if (action == MotionEvent.ACTION_UP) {
            touchObserver.setOffset(x, y);
        } else if (action == MotionEvent.ACTION_DOWN) {
            touchObserver.setSize(x, y);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = false;

        // Without an observer every event returns false, leaving touch handling entirely to the
        // children.
        if (touchObserver != null) {
            final int action = MotionEventCompat.getActionMasked(event);

            if (event.getPointerCount() < 2) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        dispatchTouch(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    default:
                        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                            if (action == MotionEvent.ACTION_UP) {
                                // Single-finger UP is reported but not taken, so children still
                                // get the release.
                                dispatchTouch(event);
                            }
                        }
                        break;
                }
            } else {
                dispatchTouch(event);
                result = true;
            }
        }

        return result;
    }

    /**
     * Assigns observer instance to listen for state changes.
     *
     * @param observer Listener instance.
     */
    public void setObserver(ToolbarLayoutListener observer) {
        this.touchObserver = observer;
    }
}
