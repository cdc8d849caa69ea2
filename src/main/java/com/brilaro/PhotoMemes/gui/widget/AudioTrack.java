/*
 * Draws a round audio dial and turns taps on it into listener calls. The host pushes state in
 * through the setters, and onDraw paints from that state in order: background disc, full grey
 * ring, length arc, progress arc, loading mark, then one centred line of text. The length is in
 * seconds, and the progress is a fraction of a 60-second ring. onSizeChanged sets the stroke width
 * that ringRadius, the drawing and the hit test all read. Taps go through a GestureDetector to
 * TapListener, which reports them to the observer as a ring hit and an angle.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * The audio dial: a ring of 60 one-second steps that starts at the top and runs clockwise. It
 * shows the length of the audio, the played or recorded part, a turning mark while loading, and a
 * message (error, pause or loading text) or the time in its middle. A tap on it is reported with
 * the angle of the tap and whether it hit the ring; a double tap is reported on its own.
 */
public class AudioTrack extends View {

	/**
	 * Receives the dial's taps. It is set through setObserver; with a null observer, taps are
	 * still consumed but reported nowhere.
	 */
	public interface TrackListener {
		void onRingTap(boolean withinRing, double angle);

		void onDoubleTap2();
	}

	/**
	 * Turns single and double taps into the observer's calls.
	 */
	private static class TapListener extends GestureDetector.SimpleOnGestureListener {
		final AudioTrack track;

		TapListener(AudioTrack track) {
			this.track = track;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Claiming the down event keeps the rest of the gesture coming, so taps and double
			// taps are recognised even when the view itself is not clickable.
			return true;
		}

		/**
		 * Called only after the double-tap timeout passes without a second tap, so a double tap
		 * never also sends onRingTap. The angle is sent even for taps off the ring, and withinRing
		 * tells the two cases apart.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (track.observer != null) {
				int x = (int) e.getX();
				int y = (int) e.getY();
				track.observer.onRingTap(track.isWithinRing(x, y), track.angleAt(x, y));
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (track.observer != null) {
				track.observer.onDoubleTap2();
			}
			return true;
		}
	}

	private TrackListener observer;
	private final GestureDetector detector;
	/**
	 * Length in seconds; one full ring is 60 seconds.
	 */
	private float duration;
	/**
	 * Fraction of the ring. The arcs clamp it at 1, but the time text does not.
	 */
	private float progress;
	/**
	 * Start of the 30-degree loading mark, as a fraction of a turn from the top.
	 */
	private float loadingStep;
	private boolean playing;
	private boolean fixed;
	private boolean inactive;
	private boolean loading;
	private boolean transparent;
	private String error;
	private String loadingText;

	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint lengthPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ring = new RectF();

	public AudioTrack(Context context) {
		this(context, null);
	}

	public AudioTrack(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context, new TapListener(this));
		float density = context.getResources().getDisplayMetrics().density;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(0xFFD0D0D0);
		lengthPaint.setStyle(Paint.Style.STROKE);
		lengthPaint.setColor(0xFF8A8A8A);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setColor(0xFFE05A2B);
		fillPaint.setColor(Color.WHITE);
		textPaint.setColor(0xDE000000);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(14 * density);
	}

	public void setObserver(TrackListener observer) {
		this.observer = observer;
	}

	public float getDuration() {
		return duration;
	}

	/** The length in seconds, one step of the ring each. */
	public void setDuration(float seconds) {
		duration = seconds;
		invalidate();
	}

	/** The played or recorded part as a fraction of the whole ring. */
	public void setProgress(float fraction) {
		progress = fraction;
		invalidate();
	}

	/**
	 * Only stores the flag; the progress arc appears or disappears when the view is next drawn.
	 * The same holds for the other setters that do not call invalidate.
	 */
	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	/** A fixed dial shows the stored length only; otherwise the length grows with the progress. */
	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setInactive(boolean inactive) {
		this.inactive = inactive;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public void setLoadingStep(float fraction) {
		loadingStep = fraction;
	}

	public void setLoadingText(String text) {
		loadingText = text;
	}

	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
		invalidate();
	}

	/**
	 * Clears progress, loading and error. Duration, playing, fixed, inactive and transparent keep
	 * their values.
	 */
	public void reset() {
		progress = 0.0f;
		loadingStep = 0.0f;
		loading = false;
		error = null;
		invalidate();
	}

	/**
	 * Half the shorter side less a full stroke width, so the drawn band (half a stroke either side
	 * of this radius) stays half a stroke inside the view. Example: a 240 by 240 view has stroke
	 * 20, radius 100 and a band from 90 to 110.
	 */
	private float ringRadius() {
		return Math.min(getWidth(), getHeight()) / 2.0f - ringPaint.getStrokeWidth();
	}

	/** Whether the point lies on the ring's band. */
	public boolean isWithinRing(int x, int y) {
		float dx = x - getWidth() / 2.0f;
		float dy = y - getHeight() / 2.0f;
		double distance = Math.sqrt(dx * dx + dy * dy);
		// Accepts one full stroke width either side of the radius, so in the 240-pixel example any
		// distance from 80 to 120 counts.
		float half = ringPaint.getStrokeWidth();
		float radius = ringRadius();
		return distance >= radius - half && distance <= radius + half;
	}

	/** The angle of the point in radians, from the top of the ring clockwise, 0 to 2 pi. */
	public double angleAt(int x, int y) {
		// atan2 of (dx, -dy) measures from straight up and grows clockwise, since screen y grows
		// downwards. A point right of centre gives pi/2; a point left of centre gives -pi/2, which
		// the next line turns into 3 pi/2.
		double angle = Math.atan2(x - getWidth() / 2.0f, getHeight() / 2.0f - y);
		return angle < 0 ? angle + 2 * Math.PI : angle;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The stroke is a twelfth of the shorter side, and at least 2 pixels. ringRadius and
		// isWithinRing read this width, so their results hold only after the first size change.
		float stroke = Math.max(2.0f, Math.min(w, h) / 12.0f);
		ringPaint.setStrokeWidth(stroke);
		lengthPaint.setStrokeWidth(stroke);
		progressPaint.setStrokeWidth(stroke);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2.0f;
		float cy = getHeight() / 2.0f;
		float radius = ringRadius();
		ring.set(cx - radius, cy - radius, cx + radius, cy + radius);
		// Alpha is set on every draw because inactive can change between draws. It is not applied
		// to fillPaint or textPaint.
		int alpha = inactive ? 0x60 : 0xFF;
		ringPaint.setAlpha(alpha);
		lengthPaint.setAlpha(alpha);
		progressPaint.setAlpha(alpha);
		if (!transparent) {
			canvas.drawCircle(cx, cy, radius, fillPaint);
		}
		// Full 360-degree track under the coloured arcs, which paint over it.
		canvas.drawArc(ring, 0, 360, false, ringPaint);
		// While recording the length grows with the progress; a fixed dial shows the stored length.
		float length = Math.max(duration / 60.0f, fixed ? 0.0f : progress);
		// Arcs start at -90 degrees, the top, and sweep clockwise. Example: duration 15 gives
		// 0.25, a quarter ring; while the dial is not fixed, a progress of 0.4 widens it to 144
		// degrees.
		canvas.drawArc(ring, -90, Math.min(length, 1.0f) * 360, false, lengthPaint);
		if (playing) {
			canvas.drawArc(ring, -90, Math.min(progress, 1.0f) * 360, false, progressPaint);
		}
		String text;
		if (loading) {
			// The mark turns with loadingStep: a step of 0.25 starts it at 0 degrees, the three
			// o'clock point, and it covers 30 degrees from there in the progress colour.
			canvas.drawArc(ring, -90 + loadingStep * 360, 30, false, progressPaint);
			// loadingText may be null, and then no text at all is drawn while loading.
			text = loadingText;
		} else if (error != null) {
			text = error;
		} else {
			// Rounds progress times 60 to whole seconds: 0.5 gives 30 and shows 0:30, and 1.0
			// gives 60 and shows 1:00.
			int seconds = (int) (progress * 60.0f + 0.5f);
			text = String.format("%d:%02d", seconds / 60, seconds % 60);
		}
		if (text != null) {
			// ascent is negative, so subtracting half of ascent plus descent moves the baseline
			// down and centres the glyphs vertically on cy.
			canvas.drawText(text, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
		}
	}
}
