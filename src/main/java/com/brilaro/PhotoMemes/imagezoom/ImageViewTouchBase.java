/*
 * Places a drawable inside the view through three matrices. baseMatrix fits or centres the image,
 * suppMatrix holds the user's zoom and pan, and displayMatrix is base followed by supp and is what
 * the ImageView draws with. resetMatrix rebuilds the base and clears the user part whenever the
 * drawable, the display type or the layout changes. zoomTo and panBy change only suppMatrix. Every
 * change goes through applyMatrix, which shifts suppMatrix so the image is centred where it is
 * smaller than the view and leaves no gap where it is bigger.
 */
package com.brilaro.PhotoMemes.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brilaro.PhotoMemes.imagezoom.drawable.ZoomBitmapDrawable;

/**
 * An ImageView that places its image by a base matrix (the image fitted to the view, or at its
 * own size, centred) and a user matrix on top of it (zoom and pan), keeping the image over the
 * view: an image smaller than the view stays centred, a bigger one leaves no gap at its edges.
 */
public class ImageViewTouchBase extends ImageView {

	/** How the image is placed before any zoom. */
	public enum DisplayType {
		/** At its own size. */
		NONE,
		/** Fitted into the view, enlarged or reduced. */
		FIT_TO_SCREEN
	}

	static final float MAX_ZOOM = 4.0f;

	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	private final float[] values = new float[9];
	private final RectF bounds = new RectF();
	private DisplayType displayType = DisplayType.FIT_TO_SCREEN;

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	/** The image is always placed by the matrix; other scale types are ignored. */
	@Override
	public void setScaleType(ScaleType scaleType) {
		// ImageView applies the image matrix only with MATRIX, so any other type would bypass the
		// zoom.
		if (scaleType == ScaleType.MATRIX) {
			super.setScaleType(scaleType);
		}
	}

	public void setDisplayType(DisplayType type) {
		displayType = type;
		resetMatrix();
	}

	/** A bitmap is shown through a ZoomBitmapDrawable, drawn unscaled and placed by the matrix. */
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		setImageDrawable(bitmap != null ? new ZoomBitmapDrawable(bitmap) : null);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetMatrix();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			resetMatrix();
		}
	}

	/** The user's zoom: 1 is the image as first placed. */
	public float getScale() {
		// suppMatrix only ever receives uniform scales and translations, so its X scale is the
		// whole zoom.
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	public void zoomTo(float scale, float centerX, float centerY) {
		// Clamps to the range 1 to 4, then scales by the ratio to the current zoom about the given
		// point. At zoom 2, asking for 3 posts a factor of 1.5; asking for 0.5 gives 1.
		scale = Math.max(1.0f, Math.min(MAX_ZOOM, scale));
		float delta = scale / getScale();
		suppMatrix.postScale(delta, delta, centerX, centerY);
		applyMatrix();
	}

	public void panBy(float dx, float dy) {
		suppMatrix.postTranslate(dx, dy);
		applyMatrix();
	}

	/** Only while zoomed in, and only towards an edge of the image that lies outside the view. */
	@Override
	public boolean canScrollHorizontally(int direction) {
		// A negative direction asks whether there is image to the left, which holds only while the
		// image's left edge is off the view.
		if (getScale() <= 1.0f || !imageBounds()) {
			return false;
		}
		return direction < 0 ? bounds.left < 0 : bounds.right > getWidth();
	}

	private boolean imageBounds() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return false;
		}
		// Maps the drawable's own rectangle through base, then supp, to get where it lands on
		// screen. With no drawable, bounds keep their previous values.
		bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		displayMatrix.mapRect(bounds);
		return true;
	}

	private void resetMatrix() {
		// Any earlier zoom and pan are dropped.
		baseMatrix.reset();
		suppMatrix.reset();
		Drawable drawable = getDrawable();
		int width = getWidth();
		int height = getHeight();
		// Without a drawable, or before layout, both matrices stay at identity.
		if (drawable != null && width > 0 && height > 0) {
			float w = drawable.getIntrinsicWidth();
			float h = drawable.getIntrinsicHeight();
			float scale = 1.0f;
			if (displayType == DisplayType.FIT_TO_SCREEN && w > 0 && h > 0) {
				// Example: a 1000 by 500 image in a 500 by 500 view gets scale 0.5, becomes 500 by
				// 250 and moves down 125 to be centred. With NONE the scale stays 1, and the same
				// image moves 250 left.
				scale = Math.min(width / w, height / h);
			}
			baseMatrix.postScale(scale, scale);
			baseMatrix.postTranslate((width - w * scale) / 2.0f, (height - h * scale) / 2.0f);
		}
		applyMatrix();
	}

	private void applyMatrix() {
		if (imageBounds()) {
			float dx = 0;
			float dy = 0;
			// An image no wider than the view is centred whatever the pan. A wider one is only
			// pulled back to close a gap: a 1000-wide image in a 500-wide view with its left edge
			// at 50 moves 50 left.
			if (bounds.width() <= getWidth()) {
				dx = (getWidth() - bounds.width()) / 2.0f - bounds.left;
			} else if (bounds.left > 0) {
				dx = -bounds.left;
			} else if (bounds.right < getWidth()) {
				dx = getWidth() - bounds.right;
			}
			if (bounds.height() <= getHeight()) {
				dy = (getHeight() - bounds.height()) / 2.0f - bounds.top;
			} else if (bounds.top > 0) {
				dy = -bounds.top;
			} else if (bounds.bottom < getHeight()) {
				dy = getHeight() - bounds.bottom;
			}
			// Posted after the zoom or pan, so the correction is measured in screen pixels.
			suppMatrix.postTranslate(dx, dy);
		}
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		setImageMatrix(displayMatrix);
	}
}
