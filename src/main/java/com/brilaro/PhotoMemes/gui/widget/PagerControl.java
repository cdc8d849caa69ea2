/*
 * Draws a row of page dots, centred across the view, with the current page in a separate paint
 * over a filled background. When the dots do not fit (startX not positive), it draws a centred
 * "page/total" text label instead. Call setNumPages before setCurrentPage, because the range check
 * uses numPages and the label text is only rebuilt by setCurrentPage.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PagerControl extends View {
	/**
	 * Left edge of the first dot; a value of zero or less means it is unknown or that the dots do
	 * not fit.
	 */
	private int startX = 0;
	private int currentPage;
	private int numPages;
	private final RectF bounds = new RectF();
	private final StringBuilder label = new StringBuilder();
	private final int hideDelay = 2000;
	private final int showDelay = 500;
	private final float dotRadius = 4.0f;
	private final Paint dotPaint;
	private final Paint backgroundPaint;
	private final Paint activePaint;

	/**
	 * Distance between dot centres: 4 × 2 + 4 = 12 pixels.
	 */
	private final int dotSpacing;
	private final Paint textPaint;

	public PagerControl(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public PagerControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		dotPaint = new Paint();
		dotPaint.setColor(-1435011209);
		backgroundPaint = new Paint();
		backgroundPaint.setColor(0x01000000);
		activePaint = new Paint();
		activePaint.setColor(-1426063361);
		dotSpacing = (int) (dotRadius*2 + 4);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(12);
		textPaint.setColor(0xffffffff);
	}

	private void refresh() {
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getNumPages() {
		return numPages;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		bounds.left = 0;
		bounds.top = 0;
		bounds.right = getWidth() - 1;
		bounds.bottom = getHeight() - 1;
		canvas.drawRect(bounds, backgroundPaint);
		int rightPaddingOffset = getWidth();
		float x = rightPaddingOffset/2;
		float y = getHeight()/2;
		getLeft();
		getLeftPaddingOffset();
		// When setNumPages ran before layout, the width was 0 and startX came out negative, so it
		// is recomputed here with a 4-pixel correction: a width of 200 with 5 pages gives (200 −
		// 60 + 4) / 2 = 72.
		if (startX <= 0 && rightPaddingOffset > 0)
			startX = (int) (((int) rightPaddingOffset - (dotSpacing * numPages) + 4) / 2);
		if (startX > 0) {
			// The first centre sits one radius right of startX, and each next dot is dotSpacing
			// further on.
			float cx = startX + dotRadius;
			for (int i = 0; i < numPages; i++) {
				canvas.drawCircle(cx, y, dotRadius, i == currentPage ? activePaint : dotPaint);
				cx += dotSpacing;
			}
		}
		else {
			// Fallback when the dots are too wide, for example width 100 with 10 pages gives (100
			// − 120 + 4) / 2 = −8; the label is empty until setCurrentPage has run.
			canvas.drawText(label.toString(), x, y, textPaint);
		}
	}

	public void setCurrentPage(int page) {
		// Since numPages starts at 0, any call made before setNumPages throws.
		if (page < 0 || page >= numPages) throw new IllegalArgumentException("currentPage parameter out of bounds");
		label.setLength(0);
		// A zero-based page of 2 with 5 pages gives the label "3/5".
		label.append(page + 1).append('/').append(numPages);
		if (currentPage != page) {
			currentPage = page;
			invalidate();
			refresh();
		}
	}

	public void setNumPages(int numPages) {
		// Counts of zero or less are clamped to 1; currentPage is not adjusted if it is now beyond
		// the new count.
		if (numPages <= 0) numPages = 1;
		this.numPages = numPages;
		startX = (int) (((int) getWidth() - (dotSpacing * numPages)) / 2);
		invalidate();
		refresh();
	}
}
