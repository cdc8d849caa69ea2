/*
 * Exercises ImageViewTouch in a 200 by 200 view that holds a 100 by 50 bitmap, feeding synthetic
 * taps to onTouchEvent and idling the main looper after each gesture. The scale it reports is
 * relative to the fitted image, so the fitted state reads 1.0. A double tap at the view's centre
 * zooms in and hands the view to the zoom matrix, which makes the image scrollable both ways. A
 * second double tap returns to the fit. The single-tap listener must stay silent through both
 * double taps and fire exactly once for a lone tap.
 */
package com.brilaro.PhotoMemes.imagezoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.brilaro.PhotoMemes.imagezoom.drawable.ZoomBitmapDrawable;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The photo viewer's zoomable image: double tap zooms in and out, a single tap goes to the listener. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewTouchTest {

    /**
     * Counts onSingleTap calls, so the test can tell a lone tap from the halves of a double tap.
     */
    static class Taps implements ImageViewTouch.SingleTapListener {
        int count;

        @Override
        public void onSingleTap() {
            count++;
        }
    }

    @Test
    public void doubleTapZoomsInAndBackOutAndASingleTapReachesTheListener() {
        ImageViewTouch view = new ImageViewTouch(RuntimeEnvironment.getApplication(), null);
        view.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        assertTrue(view.getDrawable() instanceof ZoomBitmapDrawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        // A 100 by 50 bitmap fitted into 200 by 200 is limited by its width: it becomes 200 by
        // 100, which getScale reports as 1.0.
        view.layout(0, 0, 200, 200);
        // The zoom page asks for CENTER_INSIDE; the zoom matrix must stay in charge.
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Taps taps = new Taps();
        view.setSingleTapListener(taps);

        // Fitted to the view (200 x 100), nothing to scroll: the pager may take the swipe.
        assertEquals(1.0f, view.getScale(), 0.001f);
        assertFalse(view.canScrollHorizontally(1));

        doubleTap(view);
        // The factor is measured against the fitted size, so the 400 px width noted below is this
        // factor applied to the 200 px fit.
        assertEquals(ImageViewTouch.DOUBLE_TAP_ZOOM, view.getScale(), 0.001f);
        assertEquals(ImageView.ScaleType.MATRIX, view.getScaleType());
        // 400 px wide now, centred on the tap: both edges lie outside the view.
        assertTrue(view.canScrollHorizontally(1));
        // The tap at (100, 100) is the view's centre, so a 400 px image spans -100 to 300 and
        // extends past both edges by 100.
        assertTrue(view.canScrollHorizontally(-1));

        doubleTap(view);
        assertEquals(1.0f, view.getScale(), 0.001f);
        // Neither double tap reached the listener: all four events of each gesture were taken as a
        // double tap.
        assertEquals(0, taps.count);

        // The count is read only after idling, which gives any delayed single-tap confirmation
        // time to run.
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, now, now));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, now, now + 50));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, taps.count);
    }

    /**
     * Two down/up pairs 150 ms apart, all at the same point, then idling so anything the view
     * posted runs before the caller reads the scale.
     */
    private static void doubleTap(ImageViewTouch view) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, now, now));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, now, now + 50));
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, now + 150, now + 150));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, now + 150, now + 200));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Every event lands on (100, 100), the centre of the 200 by 200 view, with meta state 0.
     */
    private static MotionEvent event(int action, long downTime, long eventTime) {
        return MotionEvent.obtain(downTime, eventTime, action, 100, 100, 0);
    }
}
