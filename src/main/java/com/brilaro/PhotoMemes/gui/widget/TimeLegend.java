/*
 * Shows a strip of text labels, laid out horizontally or, in portrait, vertically with the last
 * label at the top. The labels sit inside a rounded background, and a tap that changes the
 * selection is reported to an observer. layoutLabels fits as many headerPx-sized slots as the
 * bounds allow and starts with the window firstVisible..lastVisible at the end of the list. When
 * the list is clipped, the end slots draw "..." and tapping one pages the window through
 * scrollToPrevious or scrollForward. setLabels keeps the selection by label text, and the selected
 * label is drawn bold and white.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brilaro.PhotoMemes.util.ScreenLayout;

import java.util.ArrayList;

public class TimeLegend extends View {

	/**
	 * Receives the label text whenever a tap changes the selection.
	 */
	public interface TimeLegendObserver {
		void onLegendValuePicked(String label);
	}

	private final Paint normalPaint, selectedPaint, backgroundPaint;
	private final ArrayList<String> labels;
	/**
	 * -1 means nothing is selected; firstVisible and lastVisible are inclusive indexes into
	 * labels.
	 */
	private int selectedIndex;
	private int firstVisible;
	private int lastVisible;
	/**
	 * Margin that centres the visible slots along the strip's long axis.
	 */
	private int itemOffset;
	private int padding;
	private boolean portrait;
	private int visibleCount;
	private TimeLegendObserver observer;
	private Rect bounds;
	private final RectF backgroundRect;

	/**
	 * Steps back by visibleCount - 2, because the two end slots show "...", and clamps at 0.
	 * Example: visibleCount 6 with firstVisible 7 gives the window 3..8; firstVisible 2 gives
	 * 0..5.
	 */
	private void scrollToPrevious() {
		int nvis = visibleCount - 2;
		if (firstVisible - nvis < 0) {
			firstVisible = 0;
			lastVisible = visibleCount - 1;
		} else {
			firstVisible -= nvis;
			lastVisible = firstVisible + nvis + 1;
		}
	}

	/**
	 * The slot index is the offset along the long axis, minus itemOffset, divided by headerPx.
	 * Portrait flips it because the top slot holds lastVisible. Example: portrait, 5 slots,
	 * itemOffset 10, headerPx 40, y 95 gives 85 / 40 = 2, flipped to 2, so index firstVisible + 2.
	 */
	private void selectAt(int x, int y) {

		int hit;
		if (portrait) {
			hit = (y - itemOffset) / ScreenLayout.headerPx;
		} else {
			hit = (x - itemOffset) / ScreenLayout.headerPx;
		}
		if (portrait) {
			hit = visibleCount - 1 - hit;
		}

		// The tap must change the selection and land on an existing label. Selecting an end slot
		// also pages the window before the observer is told.
		if (selectedIndex != firstVisible + hit && firstVisible + hit < labels.size() && firstVisible + hit >= 0) {
			selectedIndex = firstVisible + hit;
			if (hit == 0 && firstVisible > 0) {
				scrollToPrevious();
			} else if (hit == visibleCount - 1) {
				if (hit + firstVisible < labels.size() - 1) {
					scrollForward();
				}
			}
			if (observer != null) {
				String label = labels.get(selectedIndex);
				observer.onLegendValuePicked(label);
			}
			invalidate();
		}
	}

	/**
	 * The old last item becomes the second slot of the new window, after the "..." slot, and the
	 * window is clamped to end at the last label. Example: 20 labels, 6 slots, window 0..5 becomes
	 * 4..9; 12..17 would become 14..19.
	 */
	private void scrollForward() {
		int last = labels.size() - 1;
		firstVisible = lastVisible - 1;
		lastVisible = firstVisible + visibleCount - 1;
		if (lastVisible > last) {
			lastVisible = last;
			firstVisible = lastVisible - visibleCount + 1;
		}
	}

	/**
	 * Labels strictly inside the window need no change; otherwise the window moves one page back
	 * or forward, not directly to the label.
	 */
	private void revealLabel(String label) {
		int index = labels.indexOf(label);
		if (index > firstVisible && index < lastVisible) {
			return;
		}
		if (index == firstVisible && firstVisible > 0 || index < firstVisible) {
			scrollToPrevious();
			return;
		}
		if (index == lastVisible && lastVisible < labels.size() - 1 || index > lastVisible) {
			scrollForward();
			return;
		}
	}

	/**
	 * Reads bounds. setLabels calls this unconditionally, so setDrawArea must come first.
	 */
	private void layoutLabels() {
		// width is the strip's long-axis length, which is the view height in portrait.
		int width;
		if (!portrait) {
			width = bounds.width();
			backgroundRect.left = itemOffset;
			backgroundRect.top = 0;
			backgroundRect.right = backgroundRect.left + width - itemOffset - itemOffset - 1;
			backgroundRect.bottom = backgroundRect.top + bounds.height() - 1;
		} else {
			width = bounds.height();
			backgroundRect.left = 0;
			backgroundRect.top = itemOffset;
			backgroundRect.bottom = backgroundRect.top + width - itemOffset - itemOffset - 1;
			backgroundRect.right = backgroundRect.left + bounds.width() - 1;
		}
		int total = labels.size();
		// Example: length 400, padding 6 and headerPx 48 give 388 / 48 = 8 slots. With 5 labels
		// all fit and itemOffset is (400 - 240 - 12) / 2 = 74; with 12 labels the window starts at
		// 4 and itemOffset is 2.
		int nvis = (width - padding - padding) / ScreenLayout.headerPx;
		if (nvis >= total) {
			firstVisible = 0;
			itemOffset = (width - total * ScreenLayout.headerPx - padding - padding) / 2;
		} else {
			firstVisible = total - nvis;
			itemOffset = (width - nvis * ScreenLayout.headerPx - padding - padding) / 2;
		}
		lastVisible = total - 1;
		// Never more slots than labels, so the window fills exactly visibleCount slots.
		visibleCount = Math.min(nvis, total);
		// The background spans the long axis less itemOffset at both ends, using the itemOffset
		// just computed.
		if (!portrait) {
			backgroundRect.left = itemOffset;
			backgroundRect.top = 0;
			backgroundRect.right = backgroundRect.left + width - itemOffset - itemOffset - 1;
			backgroundRect.bottom = backgroundRect.top + bounds.height() - 1;
		} else {
			backgroundRect.left = 0;
			backgroundRect.top = itemOffset;
			backgroundRect.bottom = backgroundRect.top + width - itemOffset - itemOffset - 1;
			backgroundRect.right = backgroundRect.left + bounds.width() - 1;
		}
	}

	/**
	 * Both text paints centre their text, so each drawText x is the middle of a slot. padding is 4
	 * dp, rounded.
	 */
	private void initPaints() {
		selectedPaint.setTextSize(ScreenLayout.textSizeScaledPx);
		selectedPaint.setTypeface(Typeface.DEFAULT_BOLD);
		selectedPaint.setColor(Color.WHITE);
		selectedPaint.setTextAlign(Paint.Align.CENTER);

		normalPaint.setTextSize(ScreenLayout.textSizeScaledPx);
		normalPaint.setTypeface(Typeface.DEFAULT);
		normalPaint.setColor(Color.LTGRAY);
		normalPaint.setTextAlign(Paint.Align.CENTER);

		backgroundPaint.setColor(0x80404040);
		backgroundPaint.setShadowLayer(2, 2, 2, 0x80808080);

		padding = (int) (4 * ScreenLayout.density + 0.5);
	}

	/**
	 * All three constructors set the same initial state: no selection, an empty list and
	 * landscape.
	 */
	public TimeLegend(Context context) {
		super(context);
		normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		backgroundPaint = new Paint();
		labels = new ArrayList<String>();
		selectedIndex = -1;
		firstVisible = 0;
		lastVisible = 0;
		itemOffset = 0;
		portrait = false;
		visibleCount = 0;
		observer = null;
		backgroundRect = new RectF();
		initPaints();
	}

	public TimeLegend(Context context, AttributeSet attrs) {
		super(context, attrs);
		normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		backgroundPaint = new Paint();
		labels = new ArrayList<String>();
		selectedIndex = -1;
		firstVisible = 0;
		lastVisible = 0;
		itemOffset = 0;
		portrait = false;
		visibleCount = 0;
		observer = null;
		backgroundRect = new RectF();
		initPaints();
	}

	public TimeLegend(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		backgroundPaint = new Paint();
		labels = new ArrayList<String>();
		selectedIndex = -1;
		firstVisible = 0;
		lastVisible = 0;
		itemOffset = 0;
		portrait = false;
		visibleCount = 0;
		observer = null;
		backgroundRect = new RectF();
		initPaints();
	}

	/**
	 * The rectangle is kept by reference. Relayout happens only when labels exist, and then the
	 * current selection is brought back into view.
	 */
	public void setDrawArea(Rect bounds) {
		this.bounds = bounds;
		if (labels.size() > 0) {
			layoutLabels();
			if (selectedIndex != -1) {
				revealLabel(labels.get(selectedIndex));
			}
			invalidate();
		}
	}

	public void selectLabel(String label) {
		// An unknown label clears the selection, because indexOf returns -1.
		selectedIndex = labels.indexOf(label);
		if (selectedIndex != -1) {
			revealLabel(labels.get(selectedIndex));
		}
		invalidate();
	}

	public void setLabels(ArrayList<String> labels) {
		// The old selection is mapped to the new list by text and becomes -1 if that label is
		// gone. The given list's contents are copied into this view's own list.
		if (selectedIndex != -1 && selectedIndex < this.labels.size()) {
			selectedIndex = labels.indexOf(this.labels.get(selectedIndex));
		}
		this.labels.clear();
		this.labels.addAll(labels);
		layoutLabels();
		if (selectedIndex != -1) {
			revealLabel(this.labels.get(selectedIndex));
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The background is drawn even when there are no labels.
		canvas.drawRoundRect(backgroundRect, 2, 2, backgroundPaint);
		int count = labels.size();
		if (count <= 0) {
			return;
		}
		Paint p = normalPaint;
		int x, y;
		if (portrait) {
			x = padding + ScreenLayout.headerPx / 2;
			// In portrait, x is replaced below by titleTextPx / 2; in landscape, y centres the
			// text on a titleTextPx-high row.
			y = (int) (itemOffset + padding + ScreenLayout.headerPx / 2 - p.ascent() / 2);
		} else {
			x = itemOffset + padding + ScreenLayout.headerPx / 2;
			y = (int) (ScreenLayout.titleTextPx / 2 - p.ascent() / 2);
		}
		Paint textPaint;

		if (portrait) {
			x = ScreenLayout.titleTextPx / 2;
			for (int i = lastVisible; i >= firstVisible; i--) {
				textPaint = i == selectedIndex ? selectedPaint : normalPaint;
				String label;
				// The first slot shows "..." when earlier labels are hidden, and the last slot
				// does so when later labels are hidden.
				if (firstVisible != 0 && i == firstVisible || i == lastVisible && lastVisible < count - 1) {
					label = "...";
				} else {
					label = labels.get(i);
				}
				canvas.drawText(label, x, y, textPaint);
				y += ScreenLayout.headerPx;
			}
		} else {
			for (int i = firstVisible; i <= lastVisible; i++) {
				textPaint = i == selectedIndex ? selectedPaint : normalPaint;
				String label;
				if (firstVisible != 0 && i == firstVisible || i == lastVisible && lastVisible < count - 1) {
					label = "...";
				} else {
					label = labels.get(i);
				}
				canvas.drawText(label, x, y, textPaint);
				x += ScreenLayout.headerPx;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_UP selects; returning true for every event keeps the gesture coming to this
		// view.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			selectAt((int) event.getX(), (int) event.getY());
		}
		return true;
	}

	public void setObserver(TimeLegendObserver observer) {
		this.observer = observer;
	}

	public void setPortrait(boolean portrait) {
		// No relayout here; the change shows at the next setDrawArea or setLabels.
		this.portrait = portrait;
	}

}
