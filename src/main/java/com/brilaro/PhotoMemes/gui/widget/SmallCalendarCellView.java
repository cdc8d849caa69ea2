/*
 * Draws one month as a small 6×7 grid. It paints light gray grid lines, then walks 42 cells row by
 * row. Cells before and after the month show dimmed labels. Cells inside the month show either a
 * day label or a fetched preview image, with an optional tag, a note text and a corner marker.
 * bind must run before drawing, since it supplies the month model, the shared theme paints and the
 * day counts. The view also acts as the image fetcher's listener, so a bitmap that arrives later
 * invalidates it and the next draw picks the bitmap up.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.brilaro.PhotoMemes.AppConstants;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.model.CalendarDayModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.ThemeResources;

public class SmallCalendarCellView extends View implements ImageFetcher.ImageLoadListener {

	//Layout related data (same for all cells, in pixels)
	private static float cellWidth;
	/**
	 * cellWidth and cellHeight are static, so every instance shares the size set by the most
	 * recent onLayout.
	 */
	private static float cellHeight;
	private Paint normalPaint = null;
	private Paint dimPaint = null;
	private Paint labelPaint = null;
	//Information about month drawn in this cell
	private CalendarDayModel monthData = null;
	/**
	 * leadingDays holds getMaxDay, trailingDays holds getFirstOffset (the number of cells before
	 * the first in-month cell), and firstDayIndex holds getPrevDays; all three index into
	 * dayLabels in onDraw.
	 */
	private int leadingDays;
	private int trailingDays;
	private int firstDayIndex;
	/**
	 * Base for day lookup keys: index × 100, so month index 3 and day 15 give key 315.
	 */
	private int monthKey;
	//data (cell specific)
	private final Rect cellRect = new Rect();
	private final RectF dotBounds = new RectF();
	private int margin = 4;
	private final RectF markerRect = new RectF();
	
	
	public SmallCalendarCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmallCalendarCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SmallCalendarCellView(Context context) {
		super(context);
	}
	
	
	public void bind(CalendarDayModel monthData, int index) {
		this.monthData = monthData;
		normalPaint = ThemeResources.yearDayPaint;
		dimPaint = ThemeResources.yearFaintDayPaint;
		labelPaint = ThemeResources.yearNotePaint;
		// Throws if monthData is null, because the counts are read straight from it.
		leadingDays = this.monthData.getMaxDay(index);
		trailingDays = this.monthData.getFirstOffset(index);
		firstDayIndex = this.monthData.getPrevDays(index);
		monthKey = index * 100;
	}

	@Override
	public boolean onBitmapRecovered(String url, Bitmap bmp) {
		return false;
	}
	
	@Override
	public void onError(String url, int errorCode) {
	}

	@Override
	public void onPathReady(String url, String path) {
	}

	@Override
	public boolean onBitmapReady(String url, Bitmap bmp) {
		if (bmp != null) {
			invalidate();
			return true;
		}		
		return false;
	}

	public int getMonth() {
		// Recovers the index passed to bind, because monthKey is always a multiple of 100.
		return monthKey / 100;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float lineY = ScreenLayout.gridMarginPx;
		float lineRight = cellWidth - ScreenLayout.densityFactor;
		dotBounds.left = 0;
		dotBounds.right = 16;
		dotBounds.top = 0;
		dotBounds.bottom = 8;
		// These labels are indexed by the attribute index of type-1 days further down.
		String[] sTagLabels = ModelRegistry.getInstance().getMinuteLabels();
		canvas.drawColor(0xffffffff);
		// The gray stroke paint is shared theme state, so its width and colour are set again on
		// every draw.
		ThemeResources.grayStrokePaint.setStrokeWidth(ScreenLayout.densityFactor);
		ThemeResources.grayStrokePaint.setARGB(255, 222, 222, 222);
		// The marker size is 8 density-independent pixels, rounded, so density 1.5 gives 12.
		int bOffs = (int) (8 * ScreenLayout.densityFactor + 0.5);
		//Horizontal grid lines
		for (int i = 0; i < 5; i++) {
			canvas.drawLine(0, lineY, lineRight, lineY, ThemeResources.grayStrokePaint);
			lineY += ScreenLayout.gridMarginPx + ScreenLayout.densityFactor;
		}
		float lineX = ScreenLayout.gridMarginPx;
		float lineBottom = cellHeight - ScreenLayout.densityFactor;
		//Vertical grid lines
		for (int i = 0; i < 6; i++) {
			canvas.drawLine(lineX, 0, lineX, lineBottom, ThemeResources.grayStrokePaint);
			lineX += ScreenLayout.gridMarginPx + ScreenLayout.densityFactor;
		}
		String[] sDays = AppConstants.dayLabels;
		// This is the index just past the last in-month cell; with 3 leading cells and 30 days,
		// cells 3–32 are in the month and 33–41 are dimmed.
		int tolerang = trailingDays + leadingDays;
		String day;
		Paint paint;
		cellRect.left = 0;
		cellRect.right = ScreenLayout.gridMarginPx - 1;
		cellRect.top = 0;
		cellRect.bottom = ScreenLayout.gridMarginPx - 1;
		String url = null;
		String msg = null;
		int bVal = 0;
		int bValReal = 0;
		int bState = 0;
		int noteColor = 0;
		Bundle dayInfo;
		final Bitmap newBitmap = ThemeResources.loadBitmap("new_corner");
		final Bitmap updateBitmap = ThemeResources.loadBitmap("update_corner");
		Bitmap img;
		for (int i = 0; i < 42; i++) {
			dayInfo = null;
			msg = null;
			url = null;
			bVal = 0;
			bValReal = 0;
			bState = 0;
			if (i < trailingDays) {
				// Here i < trailingDays, so the labels run from firstDayIndex − trailingDays up to
				// firstDayIndex − 1; this needs firstDayIndex ≥ trailingDays.
				day = sDays[firstDayIndex - trailingDays + i];
				paint = dimPaint;
			}
			else {
				if (i < tolerang) {
					day = sDays[i - trailingDays];
					paint = normalPaint;
					// Day number (i − trailingDays + 1) plus monthKey; the first in-month cell is
					// day 1.
					dayInfo = monthData.getDayInfo((i - trailingDays + 1) + monthKey);
					if (dayInfo != null) {
						url = DayInfo.getPreview(dayInfo);
						bValReal = DayInfo.getType(dayInfo);
						// Type 3 carries a note label and colour, and type 1 carries an attribute
						// index; any other type only uses the preview and the new-state value.
						if (bValReal == 3) {
							msg = DayInfo.getNoteLabel(dayInfo);
							noteColor = DayInfo.getColor(dayInfo);
						}
						else if (bValReal == 1)
							bVal = DayInfo.getAttrIndex(dayInfo);
						bState = DayInfo.getIsNew(dayInfo);
					}
				}
				else {
					// Cells after the month take labels from index 0 upward.
					day = sDays[i - tolerang];
					paint = dimPaint;
				}
			}
			if (url == null) {
				// Centring: x is the cell's mid-point, and subtracting half the ascent (a negative
				// value) lowers the baseline so the text sits vertically centred.
				canvas.drawText(day, cellRect.left + (cellRect.right - cellRect.left + 1) / 2, 
						cellRect.top+ (cellRect.bottom - cellRect.top + 1) / 2 - (paint.ascent() / 2), 
						paint);
			} else {
				// A null result skips the image for this pass, but the note and the marker are
				// still drawn; onBitmapReady later invalidates the view.
				img = ImageFetcher.fetchBitmap(url, -1, cellRect, "tiny", true, this);
				if (img != null) {
					if (bValReal == 1) {
						// Type-1 images are drawn as a 16×8 strip, centred horizontally, margin
						// pixels above the cell bottom, with the tag text 6 pixels above the
						// centre.
						dotBounds.left = ((int) cellRect.width() - 16) / 2 + cellRect.left;
						dotBounds.top = cellRect.top + cellRect.height() - margin - 8;
						dotBounds.right = dotBounds.left + 16;
						dotBounds.bottom = dotBounds.top + 8;
						canvas.drawBitmap(img, null, dotBounds, null);
						String tag = sTagLabels[bVal];
						// labelPaint is a shared theme paint, so its colour is set before every
						// use.
						labelPaint.setColor(0xde000000);
						canvas.drawText(tag, cellRect.left + (cellRect.right - cellRect.left + 1) / 2, 
								cellRect.top + (cellRect.bottom - cellRect.top + 1) / 2 - 
								(labelPaint.ascent() / 2) - 6, labelPaint);
					} else
						canvas.drawBitmap(img, null, cellRect, null);
				}
				if (msg != null) {
					labelPaint.setColor(noteColor);
					canvas.drawText(msg, cellRect.left + (cellRect.right - cellRect.left + 1) / 2, 
							cellRect.top + (cellRect.bottom - cellRect.top + 1) / 2 - (paint.ascent() / 2), 
							labelPaint);
				}
				if (bState >= 1) {
					markerRect.left = cellRect.left;
					// The marker is a square of side bOffs − 1 placed in the cell's bottom-left
					// corner.
					markerRect.top = cellRect.top + cellRect.height() - bOffs - 1;
					markerRect.right = markerRect.left + bOffs - 1;
					markerRect.bottom = markerRect.top + bOffs - 1;
					// A state of 1 draws the new-corner bitmap; any higher state draws the
					// update-corner bitmap.
					if (bState == 1)
						canvas.drawBitmap(newBitmap, null, markerRect, null);
					else 
						canvas.drawBitmap(updateBitmap, null, markerRect, null);
				}
			}
			// Column 6 is the last of a row, so the next cell wraps to the left edge one line
			// width lower.
			if ((i % 7) == 6) {
				//Next line
				cellRect.left = 0;
				cellRect.top = (int) (cellRect.bottom + ScreenLayout.densityFactor + 1);
				cellRect.right = ScreenLayout.gridMarginPx - 1;
				cellRect.bottom = cellRect.top + ScreenLayout.gridMarginPx - 1;
			}
			else {
				//Next column in the line
				cellRect.left = (int) (cellRect.right + ScreenLayout.densityFactor + 1);
				cellRect.right = cellRect.left + ScreenLayout.gridMarginPx - 1;
			}
				
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Bounds are inclusive here (+1), and the result feeds the line lengths used in onDraw for
		// every instance.
		cellWidth = right - left + 1;
		cellHeight = bottom - top + 1;
		super.onLayout(changed, left, top, right, bottom);
	}	
}
