/*
 * Draws one month as a 7-column, 6-row grid of 42 day cells and passes its precomputed geometry,
 * paints and optional background pattern to CalendarGridRenderer on every draw. initStatics must
 * run before any instance lays out, because the gaps, day bounds and month and week paints it sets
 * are static and read by every instance. setMonthData, setSizeFactor and applySkin supply the
 * month, text size and pattern, and onLayout then derives cell size, cell rectangles, grid lines
 * and pattern placement from the view size. A buddy view set through the flip page interface gets
 * a copy of this state and is invalidated along with this view when a cell changes.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.model.MonthCache;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.SingleMonthModel;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.ThemeResources;

public class CalendarGridView extends View implements se.emilsjolander.flipview.FlipPage {

	/**
	 * Static, so the lunar alignment check in onLayout runs at most once for all non-small
	 * instances while the class is loaded.
	 */
	private static boolean alignApplied = false;
	/**
	 * Pixel size that a pattern bitmap's width is scaled against; loaded lazily in applySkin and
	 * zero until then.
	 */
	private static int patternBaseSize = 0;
	/**
	 * Both gaps are set to one dp by initStatics and stay zero until it runs.
	 */
	private static int columnGap = 0;
	private static int rowGap = 0;
	static private int lunarHeight;

	private static Paint weekPaint = null;
	private static Paint monthPaint = null;

	private String patternName = null;
	private String patternPath = null;
	private Rect patternRect;
	private Rect clipRect;

	private int viewWidth = 0;
	private int viewHeight = 0;
	private boolean portrait = true;
	private Paint weekendPaint;
	private Paint altPaint;
	private Paint normalPaint;
	private Paint holidayPaint;
	private Paint lunarPaint;
	private boolean smallSize;
	private int cellHeight = 0;
	private int cellWidth = 0;
	private int gridLeft = 0;
	private int gridTop = 0;
	private RectF labelBounds;
	private boolean sundayFirst = true;


	private RectF smallTextBounds;
    /**
     * Allocated by initStatics, so they are null before it runs, and they are shared by every
     * instance.
     */
    static private RectF pressBounds;
    static private RectF dayBounds;
    static private RectF weekBounds;

	/**
	 * One rectangle per cell, indexed row * 7 + column; entries stay null until layoutCells first
	 * runs.
	 */
	private final Rect cellRects[] = new Rect[42];
	/**
	 * Line segments as x0, y0, x1, y1 groups: six vertical lines fill entries 0 to 23 and five
	 * horizontal lines fill 24 to 43.
	 */
	private final float gridLines[] = new float[44];
	private final Rect tmpRect = new Rect();

	/**
	 * Year Y and month M encoded as Y * 100 + M; prevMonth and nextMonth use the same encoding.
	 */
	private int monthKey;
	private int prevMonth;
	private int nextMonth;
	/**
	 * -1 means no month data has been set, and selectDay does nothing in that state.
	 */
	private long monthDataKey = -1;

	private CalendarGridView buddy = null;

	public CalendarGridView(Context context) {
		super(context);
		initViews();
	}

	public CalendarGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public CalendarGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	/**
	 * Right and bottom are inclusive edges, so each is the dimension minus one;
	 * setSizeFactor(true) later replaces them with the small dimensions.
	 */
	private void initViews() {

		setDrawingCacheEnabled(false);

		smallTextBounds = new RectF();
		smallTextBounds.left = 0;
		smallTextBounds.top = 0;
		smallTextBounds.right = this.getContext().getResources().getDimensionPixelSize(R.dimen.small_text_width) - 1;
		smallTextBounds.bottom = this.getContext().getResources().getDimensionPixelSize(R.dimen.small_text_height) - 1;
		labelBounds = new RectF();
		clipRect = new Rect();
	}

	/**
	 * dayBounds is an 11 dp square rounded to the nearest pixel, e.g. density 1.5 gives (int)(16.5
	 * + 0.5) = 17.
	 */
	static public void initStatics(Context context) {
		columnGap = ScreenLayout.oneDpPx;
		rowGap = columnGap;

		lunarHeight = context.getResources().getDimensionPixelSize(R.dimen.lunar_height);
		dayBounds = new RectF();
		dayBounds.left = 0;
		dayBounds.top = 0;
		dayBounds.right = (int) (11 * ScreenLayout.densityFactor + 0.5);
		dayBounds.bottom = dayBounds.right;
		weekBounds = new RectF();
        pressBounds = new RectF();

		monthPaint = ThemeResources.shadowPaint;
		weekPaint = ThemeResources.dimShadowPaint;
	}

	/**
	 * Gives the buddy the same page without its own layout pass. cellRects entries and patternRect
	 * are shared by reference, so later changes to those rectangles show in both views, while
	 * gridLines and the three bounds rectangles are copied by value.
	 */
	private void copyStateTo(CalendarGridView v) {
		v.patternPath = patternPath;
		v.viewWidth = viewWidth;
		v.portrait = portrait;

		for (int i = 0; i < 42; i++) {
			v.cellRects[i] = cellRects[i];
		}
		for (int i = 0; i < 44; i++) {
			v.gridLines[i] = gridLines[i];
		}

		v.patternName = patternName;
		v.normalPaint = normalPaint;
		v.altPaint = altPaint;
		v.weekendPaint = weekendPaint;
		v.holidayPaint = holidayPaint;
		v.lunarPaint = lunarPaint;
		v.cellHeight = cellHeight;
		v.cellWidth = cellWidth;
		v.gridLeft = gridLeft;
		v.gridTop = gridTop;

		v.smallTextBounds.set(smallTextBounds);
		v.labelBounds.set(labelBounds);
		v.clipRect.set(clipRect);

		if (patternRect != null) {
			v.patternRect = patternRect;
		} else {
			v.patternRect = null;
		}

		v.monthKey = monthKey;
		v.prevMonth = prevMonth;
		v.nextMonth = nextMonth;
		v.smallSize = smallSize;
		v.monthDataKey = monthDataKey;
		v.sundayFirst = sundayFirst;
	}

	/**
	 * Places a label box centred horizontally near the bottom of a cell, in cell-local
	 * coordinates: 30 by 14 dp raised 6 dp normally, or 12 by 6 dp raised 2 dp when small. With
	 * cellWidth 100 at density 2, wl is 60, so left is 20 and right is 79.
	 */
	private void layoutLabel() {
		int wl = (int) ((smallSize ? 12 : 30) * ScreenLayout.densityFactor + 0.5);
		int hl = (int) ((smallSize ? 6 : 14) * ScreenLayout.densityFactor + 0.5);
		labelBounds.left = (cellWidth - wl) / 2;
		labelBounds.top = cellHeight - hl - (int) ((smallSize ? 2 : 6) * ScreenLayout.densityFactor + 0.5);
		labelBounds.right = labelBounds.left + wl - 1;
		labelBounds.bottom = labelBounds.top + hl - 1;
	}

	/**
	 * Walks the 42 cells left to right and wraps after every seventh. right is exclusive (left +
	 * cellWidth) but bottom is inclusive (top + cellHeight - 1). With gridLeft 3, cellWidth 100
	 * and columnGap 2, cell 1 starts at x = 105.
	 */
	private void layoutCells() {
		gridTop = 0;
		int top = gridTop;
		int left = gridLeft;

		for (int i = 0; i < 42; i++) {
			Rect r = cellRects[i];
			if (r == null) {
				r = new Rect();
				cellRects[i] = r;
			}

			r.left = left;
			r.top = top;
			r.right = left + cellWidth;
			r.bottom = top + cellHeight - 1;

			if ((i % 7) != 6) {
				left += cellWidth + columnGap;
			} else {
				// Every row restarts at gridLeft, so all rows use the centering margin.
				left = gridLeft;
				top += cellHeight + rowGap;
			}
		}

		// Outer edges of the grid: the bottom of the last cell and the right of the first row's
		// last cell, each plus one.
		int bottom = cellRects[41].bottom + 1;
		int right = cellRects[6].right + 1;
		// Vertical lines start after the first column, one per column boundary, and each spans the
		// full grid height.
		int x = gridLeft + cellWidth + columnGap;
		int y = gridTop;
		int cw = cellWidth + columnGap;
		int ch = cellHeight + rowGap;

		for (int i = 0; i < 6; i++) {
			gridLines[i * 4] = x;
			gridLines[i * 4 + 1] = y;
			gridLines[i * 4 + 2] = x;
			gridLines[i * 4 + 3] = bottom;

			x += cw;
		}

		// Horizontal lines start below the first row, one between each pair of rows, and each runs
		// from gridLeft to the right edge.
		x = gridLeft;
		y = gridTop + cellHeight + rowGap;

		for (int i = 6; i < 11; i++) {
			gridLines[i * 4] = x;
			gridLines[i * 4 + 1] = y;
			gridLines[i * 4 + 2] = right;
			gridLines[i * 4 + 3] = y;

			y += ch;
		}
	}

	/**
	 * Maps a point to a cell index by integer division, then to Y * 100 + M encoded month times
	 * 100 plus the day of month. Cells before the first day or after the last, and a missing month
	 * model, give -1. With a first day offset of 3, cell 10 gives day 8.
	 */
	public int getDayAt(int x, int y) {
		int col = (x - gridLeft) / cellWidth;
		int row = (y - gridTop) / cellHeight;
		int dig = row * 7 + col;
		// Like selectDay, a missing cache for monthDataKey gives no model.
		MonthCache cache = ModelRegistry.getInstance().getModel(monthDataKey);
		SingleMonthModel mm = cache != null ? cache.getMonth(monthKey) : null;
		int day = -1;

		if (mm != null) {
			int fdo = mm.getFirstDayOffset(sundayFirst);
			int dim = mm.getDaysInMonth();

			if (dig >= fdo) {
				day = dig - fdo + 1;

				if (day <= dim) {
					day = mm.getYearMonth() * 100 + day;
				} else {
					day = -1;
				}
			}
		}

		return day;
	}

	/**
	 * day carries the month in day / 100 and acts only when that matches this view's month. The
	 * cell is offset + day of month - 1, so day 1 with offset 3 redraws cell 3.
	 */
	public void selectDay(int day) {
		if (monthDataKey != -1 && day / 100 == monthKey) {
			MonthCache cache = ModelRegistry.getInstance().getModel(monthDataKey);
			SingleMonthModel mm;
			if (cache != null) {
				mm = cache.getMonth(monthKey);
			} else {
				mm = null;
			}
			if (mm != null) {
				int dig = mm.getFirstDayOffset(sundayFirst) + (day % 100 - 1);
				invalidateCell(dig);
				if (buddy != null) {
					buddy.invalidateCell(dig);
				}

			}
		}
	}

	/**
	 * Derives neighbouring months and wraps across the year: month 1 of year Y gives prevMonth (Y
	 * - 1) * 100 + 12, and month 12 gives nextMonth (Y + 1) * 100 + 1. It neither lays out nor
	 * invalidates the view.
	 */
	public void setMonthData(long dataKey, int monthYearMonth) {
		monthDataKey = dataKey;
		monthKey = monthYearMonth;
		int monthOfYear = monthKey % 100;
		if (monthOfYear == 1) {
			prevMonth = (monthKey / 100 - 1) * 100 + 12;
		} else {
			prevMonth = monthKey - 1;
		}
		if (monthOfYear == 12) {
			nextMonth = (monthKey / 100 + 1) * 100 + 1;
		} else {
			nextMonth = monthKey + 1;
		}
	}

	/**
	 * Reloads only when the name differs, ignoring case. The pattern is anchored to the
	 * bottom-right corner, and its width is the basis width * bitmap width / patternBaseSize, with
	 * height keeping the bitmap's aspect ratio. A 1000 px view, a 200 by 100 bitmap and base 400
	 * give a 500 by 250 rect at left 500. Before the view has a size, onLayout fills the rect
	 * instead.
	 */
	public void applySkin(String name) {
		if (patternName == null || !patternName.equalsIgnoreCase(name)) {
			patternName = name;
			patternPath = ThemeResources.getPatternName(patternName);

			if (patternPath != null) {
				if (patternBaseSize == 0) {
					Resources res = getContext().getResources();
					patternBaseSize = res.getDimensionPixelSize(R.dimen.pattern_base);
				}
				if (patternRect == null) {
					patternRect = new Rect();
				}

				Bitmap bg = ThemeResources.loadBitmap(patternPath);

				if (bg != null && viewWidth > 0 && viewHeight > 0) {
					int landscape = this.getResources().getInteger(R.integer.allow_landscape);
					int orientation = getContext().getResources().getConfiguration().orientation;
					int width = viewWidth;

					// In landscape with landscape layouts allowed, the view height is used as the
					// scaling basis instead of the width.
					if (orientation == Configuration.ORIENTATION_LANDSCAPE && landscape > 0) {
						width = viewHeight;
					}

					width = width * bg.getWidth() / patternBaseSize;
					int height = width * bg.getHeight() / bg.getWidth();

					patternRect.left = viewWidth - width;
					patternRect.right = viewWidth;
					patternRect.top = viewHeight - height;
					patternRect.bottom = viewHeight;
				}
			}
		}
	}

	/**
	 * Dropping the buddy stops later cell invalidations from reaching the other page.
	 */
	@Override
	public void releasePage(boolean transition) {
		setBackgroundResource(0);
		buddy = null;
	}

	/**
	 * digit is a cell index from 0 to 41. Before layout the rectangle is null or empty, so the
	 * whole view is redrawn instead; the buddy gets the same rectangle because it shares
	 * cellRects.
	 */
	public void invalidateCell(int digit) {
		Rect rc = cellRects[digit];

		if (rc == null || rc.width() <= 0 || rc.height() <= 0) {
			invalidate();
			if (buddy != null) {
				buddy.invalidate();
			}
		} else {
			invalidate(cellRects[digit]);
			if (buddy != null) {
				buddy.invalidate(cellRects[digit]);
			}
		}
	}

	@Override
	public void stopPage() {
	}

	public int getNextMonth() {
		return nextMonth;
	}

	public int getPrevMonth() {
		return prevMonth;
	}

	@Override
	public void invalidate() {
		super.invalidate();
	}

	/**
	 * Tells the framework that this view covers its whole bounds, so views behind it need not be
	 * drawn.
	 */
	@Override
	public boolean isOpaque() {
		return true;
	}


	/**
	 * The pattern bitmap is fetched from ThemeResources on each draw. When small, the renderer
	 * gets 16 in place of lunarHeight.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bg = null;

		if (patternPath != null) {
			bg = ThemeResources.loadBitmap(patternPath);
		}

		CalendarGridRenderer.draw(canvas, monthDataKey, monthKey, prevMonth, nextMonth, sundayFirst, smallSize, 
				clipRect, getContext(), smallTextBounds, labelBounds, pressBounds, dayBounds, weekBounds,
				cellWidth, cellHeight, cellRects, gridLines, smallSize ? 16 : lunarHeight, holidayPaint,
				normalPaint, altPaint, weekendPaint, lunarPaint, monthPaint, weekPaint, true, ThemeResources.brownLunarPaint,
				ThemeResources.darkRedLunarPaint, ThemeResources.redLunarPaint, ThemeResources.whiteLunarPaint, ThemeResources.borderStrokePaint,
                bg, patternRect);
	}

	/**
	 * Content size is the bounds minus padding. Seven columns share the width with six gaps, and
	 * the leftover pixels centre the grid: width 720 with gap 2 gives cellWidth (720 - 12) / 7 =
	 * 101, excess 1 and gridLeft 0.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();
		int paddingRight = getPaddingRight();
		int paddingBottom = getPaddingBottom();
		int width = right - left - paddingRight;
		int height = bottom - top - paddingBottom;
		width -= paddingLeft;
		height -= paddingTop;
		int landscape = this.getResources().getInteger(R.integer.allow_landscape);
		portrait = getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

		viewWidth = width;
		viewHeight = height;
		cellWidth = (viewWidth - 6 * columnGap) / 7;

		// Ratio of the raw short side to the raw long side in dp, used to pick an aspect ratio.
		float d1 = (float) ScreenLayout.shortSideDpRaw / (float) ScreenLayout.longSideDpRaw;
		int excess = viewWidth - 7 * cellWidth - 6 * columnGap;

		// cell aspect ratio is tuned per screen size
		if (!portrait && landscape != 0) {
			// Landscape fits six rows into the height with five gaps; columnGap is used because it
			// equals rowGap.
			cellHeight = (viewHeight - 5 * columnGap) / 6;
		} else if ((d1 >= 0.60f && d1 < 0.61f && ScreenLayout.shortSideDp < 480) ||
				(ScreenLayout.shortSideDp >= 768 && ScreenLayout.shortSideDp < 800)) {
			cellHeight = cellWidth;
		} else if (ScreenLayout.shortSideDp == 480 && ScreenLayout.screenWidthDp > 810) {
			cellHeight = (int) (cellWidth * 54. / 44. + 0.5);
		} else if (ScreenLayout.shortSideDp >= 410 && ScreenLayout.shortSideDp < 415) {
			if (ScreenLayout.screenWidthDp >= 731) {
				cellHeight = (int) (cellWidth * 56. / 44. + 0.5);
			} else {
				cellHeight = (int) (cellWidth * 52. / 44. + 0.5);
			}
		} else if (ScreenLayout.shortSideDp == 432) {
			if (ScreenLayout.screenWidthDp >= 768) {
				cellHeight = (int) (cellWidth * 56. / 44. + 0.5);
			} else {
				cellHeight = (int) (cellWidth * 54. / 44. + 0.5);
			}
		} else if (ScreenLayout.shortSideDp >= 392 && ScreenLayout.shortSideDp < 400) {
			if (ScreenLayout.screenWidthDp >= 698) {
				cellHeight = (int) (cellWidth * 54. / 44. + 0.5);
			} else {
				cellHeight = (int) (cellWidth * 48. / 44. + 0.5);
			}
		} else if (ScreenLayout.shortSideDpRaw == 320 && ScreenLayout.longSideDpRaw >= 560) {
			cellHeight = (int) (cellWidth * 54. / 44. + 0.5);
		} else if (ScreenLayout.shortSideDp > 530 && ScreenLayout.shortSideDp < 600 && ScreenLayout.screenWidthDp < 850) {
			cellHeight = (int) (cellWidth * 54. / 44. + 0.5);
		} else if (ScreenLayout.shortSideDp == 540) {
			cellHeight = (int) (cellWidth * 54. / 44. + 0.5);
		} else if (ScreenLayout.shortSideDp >= 600 && ScreenLayout.shortSideDp < 640 && ScreenLayout.screenWidthDp >= 960) {
			if (ScreenLayout.shortSideDp == 600 && ScreenLayout.screenWidthDp == 1024) {
				cellHeight = (int) (cellWidth * 56. / 44. + 0.5);
			} else if (ScreenLayout.screenWidthDp >= 1024) {
				cellHeight = (int) (cellWidth * 54. / 44. + 0.5);
			} else {
				cellHeight = (int) (cellWidth * 52. / 44. + 0.5);
			}
		} else if (ScreenLayout.shortSideDp == 800) {
			if (ScreenLayout.screenWidthDp < 1280) {
				cellHeight = (int) (cellWidth * 54. / 44. + 0.5);
			} else {
				cellHeight = (int) (cellWidth * 56. / 44. + 0.5);
			}
		} else if (ScreenLayout.shortSideDp == 360 && ScreenLayout.screenWidthDp >= 610) {
			cellHeight = (int) (cellWidth * 54. / 44. + 0.5);
		} else {
			// Fallback aspect ratio: cellWidth 101 gives (int)(110.18 + 0.5) = 110.
			cellHeight = (int) (cellWidth * 48. / 44. + 0.5);
		}

		gridLeft = excess / 2;

		layoutCells();
		layoutLabel();

		// Repeats the applySkin placement now that the real view size is known.
		if (patternPath != null) {
			Bitmap bg = ThemeResources.loadBitmap(patternPath);

			if (bg != null) {
				int orientation = getContext().getResources().getConfiguration().orientation;
				width = viewWidth;

				if (orientation == Configuration.ORIENTATION_LANDSCAPE && landscape > 0) {
					width = viewHeight;
				}

				width = width * bg.getWidth() / patternBaseSize;
				height = width * bg.getHeight() / bg.getWidth();

				// patternRect is only allocated in applySkin, which also sets patternPath, so
				// it exists whenever this branch runs.
				patternRect.left = viewWidth - width;
				patternRect.right = viewWidth;
				patternRect.top = viewHeight - height;
				patternRect.bottom = viewHeight;
			}
		}

		// center the lunar text once if a two-character term is wider than half a cell
		if (!alignApplied && !smallSize) {
			alignApplied = true;
			if (ThemeResources.darkRedLunarPaint.measureText("寒露") > cellWidth / 2) {
				ThemeResources.darkRedLunarPaint.setTextAlign(Paint.Align.CENTER);
				ThemeResources.brownLunarPaint.setTextAlign(Paint.Align.CENTER);
			}
		}

		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * b must be a CalendarGridView or the cast throws. State is copied only when the link is made,
	 * so later setters on this view are not passed on.
	 */
	@Override
	public void setBuddy(View b) {
		if (b != null) {
			buddy = (CalendarGridView) b;
			copyStateTo(buddy);
		} else {
			buddy = null;
		}
	}

	/**
	 * When small, text bounds and paints switch to small variants; otherwise the themed cell
	 * drawable becomes the background. The view is not redrawn here.
	 */
	public void setSizeFactor(boolean small) {
		smallSize = small;

		if (small) {
			smallTextBounds.right = this.getContext().getResources().getDimensionPixelSize(R.dimen.small_text_width_small) - 1;
			smallTextBounds.bottom = this.getContext().getResources().getDimensionPixelSize(R.dimen.small_text_height_small) - 1;
		} else {
			ThemeResources.applyBackground(this, ThemeResources.getThemeDrawableId(null, "cell"), false);
		}

		normalPaint = small ? ThemeResources.brownSmallTextPaint : ThemeResources.brownTextPaint;
		altPaint = small ? ThemeResources.whiteSmallTextPaint : ThemeResources.whiteTextPaint;
		weekendPaint = small ? ThemeResources.whiteSmallestPaint : ThemeResources.whiteSmallPaint;
		lunarPaint = small ? ThemeResources.dimNoteSmallPaint : ThemeResources.dimNotePaint;
		holidayPaint = small ? ThemeResources.faintBrownSmallDayPaint : ThemeResources.faintBrownDayPaint;
	}

	/**
	 * Affects the cell mapping in getDayAt, selectDay and drawing from the next call; no redraw is
	 * requested.
	 */
	public void setSundayFirst(boolean sundayFirst) {
		this.sundayFirst = sundayFirst;
	}
}
