/*
 * Draws the image under a circular clip whose radius is half the shorter side, then strokes an
 * optional border ring over the edge.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image cut to the largest centred circle, with a ring of the border
 * colour around it.
 */
public class CircleImageView extends ImageView {
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path clip = new Path();
	private int borderWidth = 0;

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * A width of zero or less draws no border.
	 */
	public void setBorderWidth(int width) {
		borderWidth = width;
		borderPaint.setStrokeWidth(width);
		invalidate();
	}

	public void setBorderColor(int color) {
		borderPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2.0f;
		float cy = getHeight() / 2.0f;
		float radius = Math.min(cx, cy);
		clip.reset();
		clip.addCircle(cx, cy, radius, Path.Direction.CW);
		// Save and restore confine the clip to the image, so the border drawn below is not
		// clipped.
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
		if (borderWidth > 0) {
			// Drawing at the radius less half the width keeps the whole stroke inside the circle:
			// in an 80-pixel-high view with width 4, the ring covers radius 36 to 40.
			canvas.drawCircle(cx, cy, radius - borderWidth / 2.0f, borderPaint);
		}
	}
}
