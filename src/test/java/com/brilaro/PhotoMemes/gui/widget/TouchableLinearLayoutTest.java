/*
 * Checks that TouchableLinearLayout still passes a tap through to a child Button while it reports
 * the touch to its ToolbarLayoutListener observer. The expected string shows how the layout uses
 * the observer's callbacks: the down point arrives through setSize and the up point through
 * setOffset.
 */
package com.brilaro.PhotoMemes.gui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A layout that tells its observer where a touch went down and came up, while its children still get the tap. */
@RunWith(RobolectricTestRunner.class)
public class TouchableLinearLayoutTest {

    @Test
    public void aTapOnAButtonInsideClicksItAndIsReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TouchableLinearLayout layout = new TouchableLinearLayout(activity, null);
        Button button = new Button(activity);
        layout.addView(button, new LinearLayout.LayoutParams(200, 100));
        activity.setContentView(layout);
        // Slots 0 and 1 take setSize's values and slots 2 and 3 take setOffset's, in the order the
        // final assertion joins them.
        final int[] reported = new int[4];
        layout.setObserver(new ToolbarLayoutListener() {
            @Override public void setScale(float s) { }
            @Override public void setOffset(int x, int y) { reported[2] = x; reported[3] = y; }
            @Override public void setSize(int w, int h) { reported[0] = w; reported[1] = h; }
        });
        final boolean[] clicked = new boolean[1];
        button.setOnClickListener(v -> clicked[0] = true);
        // Lets the pending layout pass run, so the button has its 200x100 bounds before touches
        // are tested against them.
        shadowOf(Looper.getMainLooper()).idle();

        long now = SystemClock.uptimeMillis();
        // Down at (30, 20) and up at (40, 25), 50 ms later, both fall inside the button, so the
        // pair is a tap on it.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 20, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 40, 25, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(clicked[0]);
        // (30, 20) arrives in setSize and (40, 25) in setOffset, so here those callbacks carry
        // touch points, not dimensions.
        assertEquals("30 20 40 25", reported[0] + " " + reported[1] + " " + reported[2] + " " + reported[3]);
    }
}
