/*
 * Drives an AudioTrack dial laid out at 240 by 240 with synthetic touch events and checks what
 * reaches its TrackListener. The Player records each onRingTap call in two parallel lists and
 * counts onDoubleTap2 calls, and the test reads those lists by index, so the order of the taps
 * matters. Each gesture is a down and an up fed straight into onTouchEvent. After each one, the
 * main looper is idled for 500 ms so that whatever the view posted runs before the next assertion.
 */
package com.brilaro.PhotoMemes.gui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio dial: a tap tells the player where on the ring it landed (the seek), a double tap stops. */
@RunWith(RobolectricTestRunner.class)
public class AudioTrackTest {

    /**
     * within and angles grow together, one entry per ring tap, so index i in both lists describes
     * the i-th tap.
     */
    static class Player implements AudioTrack.TrackListener {
        final ArrayList<Boolean> within = new ArrayList<Boolean>();
        final ArrayList<Double> angles = new ArrayList<Double>();
        int doubleTaps;

        @Override
        public void onRingTap(boolean withinRing, double angle) {
            within.add(withinRing);
            angles.add(angle);
        }

        @Override
        public void onDoubleTap2() {
            doubleTaps++;
        }
    }

    @Test
    public void tapsGiveTheRingAngleClockwiseFromTheTopAndADoubleTapIsReportedOnce() {
        // With a layout from 0 to 240 on each axis, the tap positions below are placed relative to
        // a centre of (120, 120).
        AudioTrack track = new AudioTrack(RuntimeEnvironment.getApplication(), null);
        track.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
        track.layout(0, 0, 240, 240);
        Player player = new Player();
        track.setObserver(player);

        // Ring radius 100 (stroke 20): the right side is a quarter turn, 15 of the 60 steps.
        tap(track, 220, 120);
        // The bottom left, three quarters of a turn less an eighth.
        tap(track, 49, 191);
        // The middle of the dial is not on the ring.
        tap(track, 120, 120);
        // A tap off the ring is still reported, so three taps give three calls; only the
        // withinRing flag tells the middle tap apart.
        assertEquals(3, player.angles.size());
        assertTrue(player.within.get(0));
        // (220, 120) is 100 right of the centre, which is a quarter turn clockwise from the top:
        // π/2.
        assertEquals(Math.PI / 2, player.angles.get(0), 0.01);
        assertTrue(player.within.get(1));
        // (49, 191) is 71 left of and 71 below the centre, about 100.4 away and so on the ring;
        // clockwise from the top that is 225 degrees, 5π/4.
        assertEquals(Math.PI * 5 / 4, player.angles.get(1), 0.01);
        assertFalse(player.within.get(2));

        // Both presses are sent before any idling, 150 ms apart at the same spot, so the second
        // down arrives while the first tap is still pending.
        long now = SystemClock.uptimeMillis();
        press(track, 220, 120, now);
        press(track, 220, 120, now + 150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, player.doubleTaps);
        // The list is still 3 long, so neither press of the double tap was also reported as a ring
        // tap.
        assertEquals(3, player.angles.size());
    }

    /**
     * Idling also moves the clock on 500 ms, so consecutive taps start at least that far apart.
     */
    private static void tap(AudioTrack track, float x, float y) {
        press(track, x, y, SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * A down and an up 50 ms later at the same point, both carrying the same down time as one
     * gesture, with meta state 0.
     */
    private static void press(AudioTrack track, float x, float y, long time) {
        track.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        track.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
