/*
 * Derives, from the default display's metrics and several dimension resources, a set of static
 * pixel and dp sizes for bars, calendar cells, thumbnails, text and grid counts, plus first-launch
 * preference helpers and resource-URI string builders. initDisplayMetrics is the entry point: it
 * reads density and real display size, fills orientation-independent short and long side values,
 * computes calendar and column sizes, then calls computeLayoutSizes, computeSmallCalendarSizes and
 * computeGridCounts in that order, each reading fields set by the earlier steps. All results live
 * in static fields shared by every caller; most hold -1, 0 or 1.0 placeholders until
 * initDisplayMetrics runs, so getters called earlier return those placeholders.
 */
package com.brilaro.PhotoMemes.util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.brilaro.PhotoMemes.R;

import java.lang.reflect.Method;
import java.util.Formatter;
import java.util.Locale;

public class ScreenLayout {

	/**
	 * Set at the end of initDisplayMetrics to half the pixels left over when longSidePx is split
	 * into rows of 7 px; for example longSidePx 1920 gives rowCount 274, leftover 2, halfPadding
	 * 1.
	 */
	public static int halfPadding = -1;

	/**
	 * Returns a constant false whatever the device.
	 */
	public static boolean isLegacyDevice()
	{
		return false;
	}

	/**
	 * Reads "first_launch" from the default SharedPreferences; a key never written yields true, so
	 * every launch counts as first until clearFirstLaunch stores false.
	 */
	public static boolean isFirstLaunch(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("first_launch", true);
	}

	/**
	 * commit() writes synchronously, so an isFirstLaunch call made right after already sees false.
	 */
	public static void clearFirstLaunch(Context context)
	{
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit()
				.putBoolean("first_launch", false)
				.commit();
	}

	public static boolean isHoneycombOrNewer()
	{
		// true on Honeycomb (SDK 11) and newer
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Starts at 1.0 so dp-to-px conversions made before initDisplayMetrics map 1 dp to 1 px.
	 */
	public static float density = 1.0F;
	private static int displayDensityDpi = 0;
	private static float scaledDensity = 1.0F;
	/**
	 * Pixel and dp side lengths start at -1, meaning not yet measured; initDisplayMetrics fills
	 * them.
	 */
	public static int shortSidePx = -1;
	public static int longSidePx = -1;
	public static int widthPx = -1;
	public static int heightPx = -1;
	public static int screenWidthDp = -1;
	public static int screenHeightDp = -1;
	public static int shortSideDp = -1;
	public static int longSideDp = -1;
	/**
	 * Both row heights receive the same width-band value in initDisplayMetrics.
	 */
	public static int rowHeightDp = -1;
	public static int weekRowHeightDp = -1;
	private static int smallTextSp = -1;
	private static int largeTextSp = -1;
	/**
	 * Briefly holds a dp value from the width bands before initDisplayMetrics multiplies it by
	 * density.
	 */
	public static int dayCellHeightPx = -1;
	private static int thumbnailSizePx = -1;
	private static int dayNumberSizePx = -1;
	public static int reservedThumbnailPx = -1;
	public static int reservedDayNumberPx = -1;
	private static int thumbnailPaddingPx = -1;
	private static int dayNumberPaddingPx = -1;
	private static int thumbnailMarginPx = -1;
	private static int dayNumberMarginPx = -1;
	public static int reservedThumbnailSpacingPx = -1;
	public static int reservedDayNumberSpacingPx = -1;
	private static int weekdayTextPx = -1;
	private static int dayTextPx = -1;
	private static int yearTextPx = -1;
	private static int headerTextPx = -1;
	private static int monthTextPx = -1;
	private static int dayTextAltPx = -1;
	public static int columnWidthPx = -1;
	public static int gridLeftPx = -1;
	/**
	 * Becomes 1 when the row leftover was odd and rowCount was reduced, else 0.
	 */
	private static int rowPadFlag = -1;
	public static int oneDpPx = -1;
	public static int scaledColumnWidthPx = -1;
	private static int cellStrideXPx = -1;
	public static int rowCount = -1;
	private static int smallCellPaddingPx = -1;
	private static int smallSizeXPx = -1;
	public static int smallSizeYPx = -1;
	public static int barButtonSizePx = -1;
	public static int topBarHeightPx = -1;
	public static int bottomBarHeightPx = -1;
	/**
	 * Kept even by initDisplayMetrics and read through getPhotoAreaHeight.
	 */
	private static int photoAreaHeight = 0;
	public static int calendarWidthPx;
	public static int calendarHeightPx;
	public static int calendarAreaWidthPx;
	public static int timelineCellWidthPx;
	private static int timelineCellHeightPx;
	public static int timelineClockWidthPx;
	public static int timelineClockHeightPx;
	public static int timelineSupplementaryWidthPx;
	private static int smallHeaderTextPx = -1;
	private static int smallTitlePx = -1;
	private static int sizeXPx = -1;
	public static int sizeYPx = -1;
	private static int sizeZPx = -1;
	public static int cellHeightPx = -1;
	private static int iconTextPx = -1;
	private static int iconTextSizeSp = -1;
	private static int iconPaddingPx = -1;

	/**
	 * Copy of density set in initDisplayMetrics; computeGridCounts and the photo area height scale
	 * by it.
	 */
	public static float densityFactor;

	/**
	 * Picks dp sizes from a fixed table keyed on shortSideDp and, within some short sides, on
	 * screenWidthDp; any other combination uses the scale formula in the final branch. Requires
	 * initDisplayMetrics to have set shortSideDp, screenWidthDp and rowHeightDp first, because the
	 * final branch subtracts rowHeightDp.
	 */
	private static void computeLayoutSizes(float density) {
		// Defaults of 31 dp padding and 17 sp text apply wherever a branch does not override them.
		int iconPaddingDp = 31;
		int iconTextSizeDefaultSp = 17;
		int sizeXDp;
		int sizeYDp;
		int sizeZDp;
		// In these table branches iconTextPx is a plain number, never multiplied by density.
		if (shortSideDp == 240) {
			iconPaddingDp = 18;
			iconTextSizeSp = 12;
			sizeXDp = 196;
			sizeYDp = 166;
			sizeZDp = 162;
			iconTextPx = 7;
		} else if (shortSideDp == 320) {
			// Widths 471 to 479, 481 to 532 and 534 to 560 reach the final else, which sets the
			// three sizes and the padding to -1 and leaves iconTextSizeSp and iconTextPx at
			// earlier values; at density 2, -1 dp becomes (int)(-1.5) = -1 px.
			if (screenWidthDp < 430) {
				iconPaddingDp = 21;
				iconTextSizeSp = 14;
				sizeXDp = 268;
				sizeYDp = 226;
				sizeZDp = 222;
				iconTextPx = 10;
			} else if (screenWidthDp <= 470) {
				iconPaddingDp = 21;
				iconTextSizeSp = 14;
				sizeXDp = 320;
				sizeYDp = 270;
				sizeZDp = 266;
				iconTextPx = 14;
			} else if (screenWidthDp == 480) {
				iconTextSizeSp = 17;
				sizeXDp = 320;
				sizeYDp = 270;
				sizeZDp = 266;
				iconTextPx = 14;
			} else if (screenWidthDp == 533) {
				iconTextSizeSp = 17;
				sizeXDp = 320;
				sizeYDp = 270;
				sizeZDp = 266;
				iconTextPx = 14;
			} else if (screenWidthDp > 560) {
				iconTextSizeSp = 17;
				sizeXDp = 366;
				sizeYDp = 308;
				sizeZDp = 304;
				iconTextPx = 14;
			} else {
				iconPaddingDp = -1;
				sizeZDp = -1;
				sizeXDp = -1;
				sizeYDp = -1;
			}
		} else if (shortSideDp == 360) {
			iconTextSizeSp = 17;
			sizeXDp = 415;
			sizeYDp = 350;
			sizeZDp = 346;
			// Integer arithmetic: 64*14 = 896, /50 = 17, minus 1 gives 16.
			iconTextPx = 64 * 14 / 50 - 1;
		} else if (shortSideDp == 400) {
			iconTextSizeSp = 17;
			sizeXDp = 460;
			sizeYDp = 386;
			sizeZDp = 382;
			// 71*14 = 994, /50 = 19, minus 1 gives 18.
			iconTextPx = 71 * 14 / 50 - 1;
		} else if (shortSideDp == 480) {
			if (screenWidthDp == 800) {
				iconPaddingDp = 41;
				iconTextSizeSp = 24;
				sizeXDp = 560;
				sizeYDp = 470;
				sizeZDp = 466;
				// 87*14 = 1218, /50 = 24, minus 1 gives 23.
				iconTextPx = 87 * 14 / 50 - 1;
			} else if (screenWidthDp == 854) {
				iconPaddingDp = 41;
				iconTextSizeSp = 24;
				sizeXDp = 560;
				sizeYDp = 470;
				sizeZDp = 466;
				iconTextPx = 87 * 14 / 50 - 1;
			} else {
				iconTextSizeSp = 17;
				sizeYDp = 470;
				sizeXDp = 557;
				sizeZDp = 466;
				// The integer division runs before +0.5 is added, so the cast yields the truncated
				// quotient: 557*50/320 = 87, then 87*14/50 = 24, minus 1 gives 23.
				iconTextPx = (int) (sizeXDp * 50 / 320 + 0.5) * 14 / 50 - 1;
			}
		} else if (shortSideDp == 600) {
			iconPaddingDp = 41;
			iconTextSizeSp = 24;
			sizeYDp = 590;
			sizeXDp = 699;
			sizeZDp = 586;
			// 699*50/320 = 109, then 109*14/50 = 30, minus 1 gives 29.
			iconTextPx = (int) (sizeXDp * 50 / 320 + 0.5) * 14 / 50 - 1;
		} else if (shortSideDp == 640) {
			iconPaddingDp = 41;
			iconTextSizeSp = 24;
			sizeYDp = 630;
			sizeXDp = 746;
			sizeZDp = 626;
			// 746*50/320 = 116, then 116*14/50 = 32, minus 1 gives 31.
			iconTextPx = (int) (sizeXDp * 50 / 320 + 0.5) * 14 / 50 - 1;
		} else if (shortSideDp == 768
				&& (screenWidthDp == 1024 || screenWidthDp == 1280)) {
			if (screenWidthDp == 1024) {
				sizeYDp = 700;
				sizeZDp = 696;
				iconPaddingDp = 41;
				iconTextSizeSp = 24;
			} else { // 1280
				sizeYDp = 740;
				sizeZDp = 736;
				iconPaddingDp = 60;
				iconTextSizeSp = 34;
			}

			// Width follows height at a 32:27 ratio: 700 gives 829 and 740 gives 877; for 829 the
			// text value is 129*14/50 - 1 = 35.
			sizeXDp = (int) (sizeYDp * 32 / 27 + 0.5);
			iconTextPx = (int) (sizeXDp * 50 / 320 + 0.5) * 14 / 50 - 1;

		} else if (shortSideDp == 800) {
			sizeYDp = 768;
			sizeZDp = 764;
			iconPaddingDp = 60;
			iconTextSizeSp = 34;
			sizeXDp = 910;
			// 910*50/320 = 142, then 142*14/50 = 39, minus 1 gives 38.
			iconTextPx = (int) (sizeXDp * 50 / 320 + 0.5) * 14 / 50 - 1;

		} else {
			// Widths over 800 get 41 dp padding and 24 sp text, widths under 320 get 21 and 14,
			// and widths from 320 to 800 keep the 31 and 17 defaults.
			if (screenWidthDp >= 320) {
				if (screenWidthDp > 800)
					iconPaddingDp = 41;
			} else
				iconPaddingDp = 21;

			if (screenWidthDp >= 320) {
				if (screenWidthDp > 800)
					iconTextSizeDefaultSp = 24;
			} else
				iconTextSizeDefaultSp = 14;
			iconTextSizeSp = iconTextSizeDefaultSp;

			// Scale is the smaller of the width left after fixed amounts, padding and rowHeightDp
			// over 320, and the short side over 270, less 0.2. Example: width 700, short side 420,
			// padding 31, row height 80 gives 520/320 = 1.625 and 420/270 = 1.556, so sizeXDp =
			// 434, sizeYDp = 366, icon width 67, sizeZDp = 360, iconTextPx = 67*14/50 - 1 = 17.
			float widthScale = (screenWidthDp - 25 - 44 - iconPaddingDp - rowHeightDp) / 320.0F;
			float heightScale = shortSideDp / 270.0F;
			sizeXDp = (int) ((Math.min(widthScale, heightScale) - 0.2) * 320.0 + 0.5);
			sizeYDp = (int) (sizeXDp * 27 / 32 + 0.5);
			int iconWidthDp = (int) (sizeXDp * 50 / 320 + 0.5);
			sizeZDp = (int) (sizeYDp * 266 / 270 + 0.5);
			iconTextPx = iconWidthDp * 14 / 50 - 1;

		}
		// Adding 0.5 before truncation rounds to the nearest pixel; 268 dp at density 1.5 gives
		// 402 px.
		sizeXPx = (int) (sizeXDp * density + 0.5);
		sizeYPx = (int) (sizeYDp * density + 0.5);
		sizeZPx = (int) (sizeZDp * density + 0.5);

		int originalU;
		int originalP;
		int originalW;
		// Bar sizes step up by width band; screenWidthDp 598 falls in the 640 band, giving 48, 44
		// and 44 dp, which at density 3 become 144, 132 and 132 px.
		if (screenWidthDp <= 480) {
			originalU = 44;
			originalP = 38;
			originalW = 44;
		} else if (screenWidthDp <= 640) {
			originalU = 48;
			originalP = 44;
			originalW = 44;
		} else if (screenWidthDp < 900) {
			originalU = 64;
			originalP = 80;
			originalW = 44;
		} else if (screenWidthDp < 1024) {
			originalU = 64;
			originalP = 80;
			originalW = 48;
		} else {
			originalU = 72;
			originalP = 80;
			originalW = 54;
		}

		topBarHeightPx = (int) (originalU * density + 0.5);
		bottomBarHeightPx = (int) (originalP * density + 0.5);
		barButtonSizePx = (int) (originalW * density + 0.5);
		// Raises iconTextPx to at least 12, and to at least 14 when the top bar is over 50 dp
		// (widths above 480); the 240 dp case starts at 7 and ends at 12.
		if (iconTextPx < 12)
			iconTextPx = 12;
		if (iconTextPx < 14 && originalU > 50) {
			iconTextPx = 14;
		}
		iconPaddingPx = (int) (iconPaddingDp * density + 0.5);

	}

	/**
	 * Sizes are derived from screenHeightDp alone. This overwrites barButtonSizePx from
	 * computeLayoutSizes, so the value left after initDisplayMetrics is the one computed here.
	 */
	private static void computeSmallCalendarSizes(float density, Context context) {

		int printIcon;
		if (screenHeightDp >= 320)
			printIcon = 31;
		else
			printIcon = 21;

		smallTitlePx = (int) (printIcon * density + 0.5);

		if (screenHeightDp >= 320)
			smallHeaderTextPx = 17;
		else
			smallHeaderTextPx = 14;
		// The parenthesised amounts reduce to 44, 22 and 0. Example: height 360 with printIcon 31
		// gives 360 - 44 - 22 - 31 - 3 = 260, so classWidthDp = 219, widthDp = 40 and per3Cells =
		// 215.
		int scannerIcon = screenHeightDp - (50 - 6) - (8 + 3) * 2 - printIcon
				- (3) - (8 - 5 - 3);
		int classWidthDp = (int) (scannerIcon * 270 / 320 + 0.5);
		int widthDp = (int) (scannerIcon * 50 / 320 + 0.5);
		int per3Cells = (int)(classWidthDp * 266 / 270 + 0.5);

		smallSizeXPx = (int) (scannerIcon * density + 0.5);
		smallSizeYPx = (int) (classWidthDp * density + 0.5);
		cellStrideXPx = (int) (per3Cells * density + 0.5);
		barButtonSizePx =  (int) (widthDp * density + 0.5);
		// Same rule as iconTextPx: 40*14/50 - 1 = 10 is raised to 12, and stays 12 because widthDp
		// 40 is not over 50.
		smallCellPaddingPx = widthDp * 14 / 50 - 1;
		if (smallCellPaddingPx < 12)
			smallCellPaddingPx = 12;
		if (smallCellPaddingPx < 14 && widthDp > 50) {
			smallCellPaddingPx = 14;
		}
	}

	/**
	 * Returns "resource:audio_cell", formatted with the US locale.
	 */
	public static String audioCellResourceUri()
	{
		return String.format(Locale.US, "resource:%s", "audio_cell");

	}

	/**
	 * Keeps the text after the first "_text_" and drops its last four characters:
	 * "day_text_07.png" becomes "07" and then "resource:07". Without "_text_", indexOf returns -1
	 * and the cut starts at index 5; a remainder shorter than four characters throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String toResourceUri(String zeroPaddedDay)
	{
		int i = zeroPaddedDay.indexOf("_text_");
		int length = "_text_".length();
		String s = zeroPaddedDay.substring(i + length);

		s = s.substring(0, s.length() - 4);

		return String.format(Locale.US, "resource:%s", s);
	}

	/**
	 * Must run before any size field is read; it needs a Context that provides the window service.
	 */
	public static void initDisplayMetrics(Context context)
	{
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

		Display display = windowManager.getDefaultDisplay();

		// getMetrics reports the area usable by the app, which can leave out system bars; the real
		// display size is read next to measure that difference.
		display.getMetrics(displayMetrics);

		density = displayMetrics.density;
		displayDensityDpi = displayMetrics.densityDpi;
		scaledDensity = displayMetrics.scaledDensity;

		WindowManager wmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display mdisplay = wmanager.getDefaultDisplay();

		int rawWidth, rawHeight;

		rawWidth = displayMetrics.widthPixels;
		rawHeight = displayMetrics.heightPixels;

		// On SDK 14 to 16 the raw size is read through reflection; any exception is swallowed, so
		// the metric sizes stay in use.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& Build.VERSION.SDK_INT < 17) {
			try {
				Method realWidth = Display.class.getMethod("getRawWidth");
				Method realHeight = Display.class.getMethod("getRawHeight");

				rawWidth = (Integer) realWidth.invoke(mdisplay);
				rawHeight = (Integer) realHeight.invoke(mdisplay);
			} catch (Exception e) {
			}
		}
		// On SDK 17 and newer getRealSize supplies the full display size; a failed call keeps the
		// earlier values.
		if (Build.VERSION.SDK_INT >= 17) {
			try {
				Point realSize = new Point();
				Display.class.getMethod("getRealSize", Point.class).invoke(
						mdisplay, realSize);
				rawWidth = realSize.x;
				rawHeight = realSize.y;
			} catch (Exception e) {
			}
		}

		// In both branches widthPx ends up along the long edge and heightPx along the short edge.
		// Portrait example, raw 1080x1920 with metrics 1080x1794: shortSidePx 1080, widthPx 1794,
		// longSidePx 1920, heightPx 1080 - 126 = 954.
		if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
			shortSidePx = displayMetrics.widthPixels;
			widthPx = displayMetrics.heightPixels;
			longSidePx = rawHeight;
			heightPx = (rawWidth - (rawHeight - displayMetrics.heightPixels));
		} else {
			heightPx = displayMetrics.heightPixels;
			longSidePx = displayMetrics.widthPixels;
			shortSidePx = rawHeight;
			widthPx = (rawWidth - (rawHeight - displayMetrics.heightPixels));
		}

		// Raw dp sides come from the real display size, so they include system bars and do not
		// depend on orientation.
		if (rawWidth < rawHeight) {
			shortSideDpRaw = (int) ((rawWidth  / density) + 0.5);
			longSideDpRaw =  (int) ((rawHeight / density) + 0.5);
		} else {
			shortSideDpRaw = (int) ((rawHeight / density) + 0.5);
			longSideDpRaw = (int) ((rawWidth / density) + 0.5);
		}
		// Rounded conversion: 1794 px at density 3 gives screenWidthDp 598.
		screenWidthDp = (int) (widthPx / density + 0.5);
		screenHeightDp = (int) (heightPx / density + 0.5);
		shortSideDp = (int) (shortSidePx / density + 0.5);
		longSideDp = (int) (longSidePx / density + 0.5);

		// Fixed dp grid sizes in pixels: 136 dp cells, 6 dp spaces, 2 dp gaps and 18 dp margins.
		gridCellPx = (int) ((136.0F) * density + 0.5F);
		gridSpacePx = (int) (6.0F * density + 0.5F);
		gridGapPx = (int) (2.0F * density + 0.5F);
		gridMarginPx = (int) (18.0F * density + 0.5F);
		densityFactor = density;

		int rowHeightDpTemp;
		if (screenWidthDp < 400) {
			dayCellHeightPx = 54;
		}
		// Width bands set the row height in dp and a day cell height in dp; screenWidthDp 598
		// gives 80 and 62, and 62 becomes 186 px at density 3.
		if (screenWidthDp < 500) {
			rowHeightDpTemp = 72;
			dayCellHeightPx = 54;
		} else if (screenWidthDp < 590) {
			rowHeightDpTemp = 76;
			dayCellHeightPx = 60;
		} else if (screenWidthDp < 900) {
			rowHeightDpTemp = 80;
			dayCellHeightPx = 62;
		} else if (screenWidthDp < 1024) {
			rowHeightDpTemp = 92;
			dayCellHeightPx = 72;
		} else {
			rowHeightDpTemp = 138;
			dayCellHeightPx = 116;
		}

		dayCellHeightPx = (int)(dayCellHeightPx*densityFactor + 0.5);
		rowHeightDp = rowHeightDpTemp;
		weekRowHeightDp = rowHeightDpTemp;

		smallTextSp = rowHeightDp >= 60 ? 10 : 8;
		largeTextSp = rowHeightDp >= 60 ? 12 : 10;
		// Thumbnail size scales with width relative to 480 dp: 598 gives 80 dp; margin and padding
		// are derived from that dp value without density scaling, 21 and 19, with padding clamped
		// to 15..30.
		int thumbnailSizeDp = (int) (screenWidthDp * 64 / 480.0F + 0.5);
		thumbnailSizePx = (int) (thumbnailSizeDp * density + 0.5);
		thumbnailMarginPx = (int) (thumbnailSizeDp * 17 / 64.0F + 0.5);
		thumbnailPaddingPx = (int) (thumbnailSizeDp * 15 / 64.0F + 0.5);
		thumbnailPaddingPx = thumbnailPaddingPx < 15 ? 15 : thumbnailPaddingPx;
		thumbnailPaddingPx = thumbnailPaddingPx <=  30 ? thumbnailPaddingPx : 30;
		// Day number size scales with height relative to 320 dp: 360 gives 47 dp, margin 17 and
		// padding 16, with padding clamped to 14..30.
		int dayNumberSizeDp = (int) (screenHeightDp * 42 / 320.0F + 0.5);
		dayNumberSizePx = (int) (dayNumberSizeDp * density + 0.5);
		dayNumberMarginPx = (int) (dayNumberSizeDp * 15 / 42.0F + 0.5);
		dayNumberPaddingPx = (int) (dayNumberSizeDp * 14 / 42.0F + 0.5);
		dayNumberPaddingPx = dayNumberPaddingPx < 14 ? 14 : dayNumberPaddingPx;
		dayNumberPaddingPx = dayNumberPaddingPx <=  30 ? dayNumberPaddingPx : 30;
		// Density rounded to whole pixels: 2.625 gives 3 and 0.75 gives 1.
		oneDpPx =  (int) (density + 0.5);

		// The base cell width from resources is rounded up to an even pixel count.
		int cellW = (int) (context.getResources().getDimensionPixelSize(
				R.dimen.small_calendar_cell_width));
		if (cellW % 2 != 0)
			cellW++;

		context.getResources().getDimensionPixelSize(
				R.dimen.small_calendar_width);

		int sidePadding = context.getResources().getDimensionPixelSize(R.dimen.small_calendar_side_padding);
		int headerHeight = context.getResources().getDimensionPixelSize(R.dimen.small_calendar_header_height);
		int monthHeight = context.getResources().getDimensionPixelSize(R.dimen.small_calendar_month_height);
		int topOffset = context.getResources().getDimensionPixelSize(R.dimen.small_calendar_top_offset);
		int topStatHeight = context.getResources().getDimensionPixelSize(R.dimen.small_calendar_stat_top_offset);
		int statHeight = context.getResources().getDimensionPixelSize(R.dimen.small_calendar_stat_height);
		int weekHeight = context.getResources().getDimensionPixelSize(R.dimen.small_calendar_week_height);
		// Short-to-long ratio of the raw dp sides, for example 360/640 = 0.5625.
		float ratio = ((float)shortSideDpRaw / longSideDpRaw);
		// Seven cells plus six 1 dp separators and two 1 dp borders, using the base cellW before
		// scaling below; cellW 88 with oneDpPx 3 gives 640, plus both side paddings.
		calendarWidthPx = (cellW * 7 + oneDpPx * (6) + oneDpPx * 2);
		calendarWidthPx += sidePadding*2;
		// && binds tighter than ||, so the first branch is (ratio in [0.6, 0.61) and short side
		// under 480) or short side 768 to 799, and it keeps the base width. Other classes scale by
		// 48 to 56 over 44; the default branch turns 88 into 96.
		if (ratio >= (float)0.6 && ratio < (float)0.61 && shortSideDp < 480 || (shortSideDp >= 768 && shortSideDp < 800)){
			// the base cell width is kept
		} else if (shortSideDp == 480 && screenWidthDp > 810) {
			cellW = (int) (cellW * 54.0 / 44.0 + 0.5);
		} else if (shortSideDp == 432) {
			if (screenWidthDp >= 768) {
				cellW = (int) (cellW * 56.0 / 44.0 + 0.5);
			} else {
				cellW = (int) (cellW * 54.0 / 44.0 + 0.5);
			}
		} else if (shortSideDp >= 410 && shortSideDp < 415) {
			if (screenWidthDp >= 731) {
				cellW = (int) (cellW * 56.0 / 44.0 + 0.5);
			} else {
				cellW = (int) (cellW * 52.0 / 44.0 + 0.5);
			}
		} else if (shortSideDp >= 392 && shortSideDp < 400) {
			if (screenWidthDp >= 698) {
				cellW = (int) (cellW * 54.0 / 44.0 + 0.5);
			} else {
				cellW = (int) (cellW * 48.0 / 44.0 + 0.5);
			}
		} else if (shortSideDpRaw == 320 && longSideDpRaw > 560) {
			cellW = (int) (cellW * 54.0 / 44.0 + 0.5);
		} else if (shortSideDp > 530 && shortSideDp < 600
				&& screenWidthDp < 850) {
			cellW = (int) (cellW * 54.0 / 44.0 + 0.5);
		} else if (shortSideDp == 540) {
			cellW = (int) (cellW * 54.0 / 44.0 + 0.5);
		} else if (shortSideDp >= 600 && shortSideDp < 640
				&& screenWidthDp >= 960) {
			if (shortSideDp == 600 && screenWidthDp == 1024) {
				cellW = (int) (cellW * 56.0 / 44.0 + 0.5);
			} else {
				if (screenWidthDp >= 1024) {
					cellW = (int) (cellW * 54.0 / 44.0 + 0.5);
				} else {
					cellW = (int) (cellW * 52.0 / 44.0 + 0.5);
				}
			}
		} else if (shortSideDp == 800) {
			if (screenWidthDp < 1280) {
				cellW = (int) (cellW * 54.0 / 44.0 + 0.5);
			} else {
				cellW = (int) (cellW * 56.0 / 44.0 + 0.5);
			}
		} else if (shortSideDp == 360 && screenWidthDp >= 610) {
			cellW = (int) (cellW * 54.0 / 44.0 + 0.5);
		} else {
			cellW = (int) (cellW * 48.0 / 44.0 + 0.5);
		}
		// Scaling can make the width odd again: 84*54/44 rounds to 103, which becomes 104.
		if (cellW % 2 != 0)
			cellW++;

		// Cells are square, so six rows use the scaled width as height.
		int cellHeight = (cellW);

		// Takes the larger of half the short side and the calendar width.
		int halfShortSide = shortSidePx / 2;
		if (halfShortSide < calendarWidthPx) {
			calendarAreaWidthPx = calendarWidthPx;
		} else {
			calendarAreaWidthPx = halfShortSide;
		}

		// Sum of the resource heights plus 1, six cell rows with five 1 dp gaps, and the stat
		// offset and height.
		calendarHeightPx = (int) (topOffset + headerHeight + monthHeight + weekHeight + 1);
		calendarHeightPx += (int) (cellHeight * 6 + oneDpPx * 5);
		calendarHeightPx += (int) (topStatHeight + statHeight);

		// Splits the short side into seven columns with six 1 dp gaps and centres the remainder:
		// 1080 px with oneDpPx 3 gives 151 px columns and gridLeftPx (1080 - 1057 - 18)/2 = 2.
		columnWidthPx = (shortSidePx - (oneDpPx * 6)) / 7;

		gridLeftPx = (shortSidePx - (columnWidthPx * 7) - (oneDpPx * 6)) / 2;

		// Uses the same conditions and factors as the cellW scaling above, so both chains must
		// change together; 151 in the default branch becomes 165.
		if (ratio >= (float)0.6 && ratio < (float)0.61 && shortSideDp < 480 || (shortSideDp >= 768 && shortSideDp < 800)){
			scaledColumnWidthPx = columnWidthPx;
		} else if (shortSideDp == 480 && screenWidthDp > 810) {
			scaledColumnWidthPx = (int) (columnWidthPx * 54.0 / 44.0 + 0.5);
		} else if (shortSideDp == 432) {
			if (screenWidthDp >= 768) {
				scaledColumnWidthPx = (int) (columnWidthPx * 56.0 / 44.0 + 0.5);
			} else {
				scaledColumnWidthPx = (int) (columnWidthPx * 54.0 / 44.0 + 0.5);
			}
		} else if (shortSideDp >= 410 && shortSideDp < 415) {
			if (screenWidthDp >= 731) {
				scaledColumnWidthPx = (int) (columnWidthPx * 56.0 / 44.0 + 0.5);
			} else {
				scaledColumnWidthPx = (int) (columnWidthPx * 52.0 / 44.0 + 0.5);
			}
		} else if (shortSideDp >= 392 && shortSideDp < 400) {
			if (screenWidthDp >= 698) {
				scaledColumnWidthPx = (int) (columnWidthPx * 54.0 / 44.0 + 0.5);
			} else {
				scaledColumnWidthPx = (int) (columnWidthPx * 48.0 / 44.0 + 0.5);
			}
		} else if (shortSideDpRaw == 320 && longSideDpRaw > 560) {
			scaledColumnWidthPx = (int) (columnWidthPx * 54.0 / 44.0 + 0.5);
		} else if (shortSideDp > 530 && shortSideDp < 600
				&& screenWidthDp < 850) {
			scaledColumnWidthPx = (int) (columnWidthPx * 54.0 / 44.0 + 0.5);
		} else if (shortSideDp == 540) {
			scaledColumnWidthPx = (int) (columnWidthPx * 54.0 / 44.0 + 0.5);
		} else if (shortSideDp >= 600 && shortSideDp < 640
				&& screenWidthDp >= 960) {
			if (shortSideDp == 600 && screenWidthDp == 1024) {
				scaledColumnWidthPx = (int) (columnWidthPx * 56.0 / 44.0 + 0.5);
			} else {
				if (screenWidthDp >= 1024) {
					scaledColumnWidthPx = (int) (columnWidthPx * 54.0 / 44.0 + 0.5);
				} else {
					scaledColumnWidthPx = (int) (columnWidthPx * 52.0 / 44.0 + 0.5);
				}
			}
		} else if (shortSideDp == 800) {
			if (screenWidthDp < 1280) {
				scaledColumnWidthPx = (int) (columnWidthPx * 54.0 / 44.0 + 0.5);
			} else {
				scaledColumnWidthPx = (int) (columnWidthPx * 56.0 / 44.0 + 0.5);
			}
		} else if (shortSideDp == 360 && screenWidthDp >= 610) {
			scaledColumnWidthPx = (int) (columnWidthPx * 54.0 / 44.0 + 0.5);
		} else {
			scaledColumnWidthPx = (int) (columnWidthPx * 48.0 / 44.0 + 0.5);
		}

		// Example: longSidePx 1921 gives 274 rows and leftover 3; the odd leftover sets rowPadFlag
		// 1, rowCount 273, leftover 4 and halfPadding 2.
		rowCount = longSidePx / 7;
		int rowPadChecker = longSidePx - (rowCount * 7);

		if (rowPadChecker % 2 == 0)
			rowPadFlag = 0;
		else {
			rowPadFlag = 1;
			rowCount--;
			rowPadChecker++;
		}
		halfPadding = rowPadChecker / 2;

		// Height in dp minus 113 dp of fixed bars and the day number size, converted to px, minus
		// five 1 dp gaps, over six rows: height 360, day number 47, density 3 gives (600 - 15)/6 =
		// 97.
		cellHeightPx = (int) (((screenHeightDp - 25 - 44 - 44 - dayNumberSizeDp)
				* density - (oneDpPx * 5)) / 6.0F);

		// Converts back to dp with truncation, for example 165/3 = 55 and 97/3 = 32.
		int lineWidth = (int) (scaledColumnWidthPx / density);
		int resultPositionLine = (int) (cellHeightPx / density);

		// Integer division runs before +0.5: 55*20/50 = 22, kept within 20..30.
		dayTextPx = (int) (lineWidth * 20 / 50 + 0.5);
		dayTextPx = dayTextPx < 20 ? 20 : dayTextPx;
		dayTextPx = dayTextPx <  30 ? dayTextPx : 30;

		dayTextAltPx =  (int) (lineWidth * 20 / 50 + 0.5);
		dayTextAltPx = dayTextAltPx < 20 ? 20 : dayTextAltPx;
		dayTextAltPx = dayTextAltPx <  30 ? dayTextAltPx : 30;

		// 55*12/50 = 13, capped at 20.
		yearTextPx = (int) (lineWidth * 12 / 50 + 0.5);
		yearTextPx = yearTextPx <=  20 ? yearTextPx : 20;

		// 32*16/26 = 19, kept within 16..30; the header size uses the same formula and limits.
		weekdayTextPx = (int) (resultPositionLine * 16 / 26 + 0.5);
		weekdayTextPx = weekdayTextPx < 16 ? 16 : weekdayTextPx;
		weekdayTextPx = weekdayTextPx <=  30 ? weekdayTextPx : 30;

		headerTextPx = (int) (resultPositionLine * 16 / 26 + 0.5);
		headerTextPx = headerTextPx < 16 ? 16 : headerTextPx;
		headerTextPx = headerTextPx <=  30 ? headerTextPx : 30;

		// 32*10/26 = 12, kept within 10..20.
		monthTextPx = (int) (resultPositionLine * 10 / 26 + 0.5);
		monthTextPx = monthTextPx < 10 ? 10 : monthTextPx;
		monthTextPx = monthTextPx <=  20 ? monthTextPx : 20;

		// Call order matters: computeLayoutSizes reads rowHeightDp and screen sizes set above,
		// computeSmallCalendarSizes then replaces barButtonSizePx, and computeGridCounts reads
		// densityFactor and scaledDensity.
		computeLayoutSizes(displayMetrics.density);
		computeSmallCalendarSizes(displayMetrics.density, context);
		computeGridCounts();

		// Timeline sizes come straight from dimension resources, already in pixels.
		timelineCellWidthPx= context.getResources().getDimensionPixelSize(R.dimen.timeline_cell_width);
		timelineCellHeightPx= context.getResources().getDimensionPixelSize(R.dimen.timeline_cell_height);
		timelineClockWidthPx= context.getResources().getDimensionPixelSize(R.dimen.timeline_clock_width);
		timelineClockHeightPx= context.getResources().getDimensionPixelSize(R.dimen.timeline_clock_height);
		timelineSupplementaryWidthPx= context.getResources().getDimensionPixelSize(R.dimen.timeline_supplimentary_width);

		// Larger of the long-edge space left after both bars and rowHeightDp + 75 dp, and the
		// short side minus the photo padding resource; with widthPx 1794, bars 144 and 132, and
		// 465 px the first term is 1053. An odd result is reduced by one.
		photoAreaHeight= Math.max(widthPx-topBarHeightPx-bottomBarHeightPx-(int)((rowHeightDp+50+25)*densityFactor+0.5),shortSidePx-context.getResources().getDimensionPixelSize(R.dimen.photo_padding));
		if(photoAreaHeight%2!=0)
			photoAreaHeight-=1;
	}

	/**
	 * Largest of rowCount and the four cell sizes, rounded up to even; before initDisplayMetrics
	 * every input is -1, and the odd -1 is raised to 0.
	 */
	public static int getMaxCellSize()
	{
		int maxCellHeight = rowCount;
		maxCellHeight = Math.max(maxCellHeight, cellHeightPx);
		maxCellHeight = Math.max(maxCellHeight, columnWidthPx);
		maxCellHeight = Math.max(maxCellHeight, scaledColumnWidthPx);
		maxCellHeight = Math.max(maxCellHeight, dayCellHeightPx);

		if(maxCellHeight%2!=0)
			maxCellHeight++;

		return maxCellHeight;
	}

	/**
	 * Set from the real display size, so the cell scaling rules can test the full screen
	 * independent of system bars.
	 */
	public static int shortSideDpRaw = 0;
	public static int longSideDpRaw = 0;

	/**
	 * Returns 0 until initDisplayMetrics has run.
	 */
	public static final int getPhotoAreaHeight()
	{
		return photoAreaHeight;
	}

	/**
	 * Created once at class load and shared by all users of the class; the Formatter writes into
	 * sharedTextBuilder with the default locale of that moment.
	 */
	private static final StringBuilder sharedTextBuilder = new StringBuilder(50);
	private static Formatter sharedFormatter = new Formatter(sharedTextBuilder, Locale.getDefault());
	private static final StyleSpan boldStyleSpan = new StyleSpan(Typeface.BOLD);
	public static int titleTextPx;
	private static int titleSizeDp;
	private static int paddingDp;
	public static int paddingPx;
	private static int headerDp;
	public static int headerPx;
	private static int textSizeSp;
	public static int textSizeScaledPx;
	public static int smallGapPx;
	/**
	 * Grid defaults hold until computeGridCounts overwrites them.
	 */
	public static int portraitColumns = 2;
	public static int portraitRows = 3;
	public static int landscapeColumns = 3;
	public static int landscapeRows = 2;
	public static int minWidthDp = 200;
	public static int gridCellPx;
	public static int gridSpacePx;
	public static int gridGapPx;
	public static int gridMarginPx;

	// Grid counts are computed in dp with 136dp cells and 6dp gaps
	private static void computeGridCounts()
	{
		// All counts here are in dp: this local holds shortSideDp, and cells are 136 dp with 6 dp
		// gaps.
		int shortSidePxLocal = shortSideDp;
		int widthDpLocal;
		// Both branches use screenWidthDp; only title, header and text sizes differ, with widths
		// over 800 getting the larger set.
		if(screenWidthDp>800){
		 titleSizeDp = 24;
		 headerDp = 64;
		 textSizeSp = 18;
		 widthDpLocal = screenWidthDp;
		}
		else{
			 titleSizeDp = 16;
		 	 headerDp = 52;
			 textSizeSp = 12;
			 widthDpLocal = screenWidthDp;
		}
		if(shortSideDp>=600)
			minWidthDp=150;
		else
			minWidthDp=75;
		// These casts truncate without +0.5: 12 sp at scaled density 2.625 gives 31.5, stored as
		// 31.
		titleTextPx = (int) (titleSizeDp * densityFactor);

		paddingDp = 10;
		paddingPx = (int) (paddingDp * densityFactor);

		headerPx = (int) (headerDp * densityFactor);

		textSizeScaledPx = (int) (textSizeSp * scaledDensity);

		// Rows that fit the short side with 2 dp borders each end, dropping one on overflow and
		// capping at 3: 360 gives 2, since 136*2 + 6 + 4 = 282 fits.
		int thePortraitRows = shortSidePxLocal / 136;
		int portraitGap = shortSidePxLocal - ((thePortraitRows * 136) + ((thePortraitRows - 1) * 6) + 2 + 2);

		if (portraitGap < 0) {
			thePortraitRows--;
		}

		if (thePortraitRows > 3) {
			thePortraitRows = 3;
		}

		// dp used by title and padding on both sides: (16 + 10 + 10)*2 = 72 for widths up to 800.
		int portraitWidthUsedPx = ((titleSizeDp+paddingDp + 10)*2);


		// Width 598 leaves 598 - 69 - 72 - 20 = 437 dp; 3 cells need 422, so 3 columns.
		int portraitCellsWidthPx = (widthDpLocal - 69 - portraitWidthUsedPx - 20);
		int thePortraitColumns = portraitCellsWidthPx / 136;
		int portraitColumnDiff = portraitCellsWidthPx - ((thePortraitColumns * 136) + ((thePortraitColumns - 1) * 6) + 2);

		if (portraitColumnDiff < 0) {
			thePortraitColumns--;
		}

		// One row forces one column, two rows cap columns at 3, and three rows become 3 columns by
		// 2 rows unless at least 4 columns fit.
		if (thePortraitRows == 1) {
			thePortraitColumns = 1;
		} else if (thePortraitRows == 2) {
			if (thePortraitColumns > 3) {
				thePortraitColumns = 3;
			}
		} else if (thePortraitRows == 3) {
			if (thePortraitColumns < 4) {
				thePortraitColumns = 3;
				thePortraitRows = 2;
			} else {
				thePortraitColumns = 4;
			}
		}

		// The row count above is stored in portraitColumns and the column count in portraitRows; 2
		// rows and 3 columns give portraitColumns 2 and portraitRows 3.
		portraitColumns = thePortraitRows;
		portraitRows = thePortraitColumns;

		// Width 598 fits 4 columns, since 566 dp is needed; more than 6 is capped at 6 and exactly
		// 5 becomes 4.
		int theLandscapeColumns = screenWidthDp / 136;
		int landscapeColumnDiff = screenWidthDp - ((theLandscapeColumns * 136) + ((theLandscapeColumns - 1) * 6) + 2 + 2);

		if (landscapeColumnDiff < 0) {
			theLandscapeColumns--;
		}

		if (theLandscapeColumns > 6) {
			theLandscapeColumns = 6;
		} else if (theLandscapeColumns == 5) {
			theLandscapeColumns = 4;
		}

		// Short side 360 leaves 360 - 72 - 20 = 268 dp, which fits 1 row.
		int landscapeCellsHeightPx = (shortSidePxLocal - portraitWidthUsedPx - 20);
		int theLandscapeRows = landscapeCellsHeightPx / 136;
		int landscapeRowDiff = landscapeCellsHeightPx - ((theLandscapeRows * 136) + ((theLandscapeRows - 1) * 6) + 2);

		if (landscapeRowDiff < 0) {
			theLandscapeRows--;
		}

		// Rows depend on columns; with 4 columns more than 3 rows gives 3 and anything else gives
		// 1, so the 598 by 360 example ends at 4 columns by 1 row.
		if (theLandscapeColumns == 1) {
			theLandscapeRows = 1;
		} else if (theLandscapeColumns == 2) {
			theLandscapeRows = 2;
		} else if (theLandscapeColumns == 3) {
			theLandscapeRows = theLandscapeRows > 2 ? 2 : theLandscapeRows;
		} else if (theLandscapeColumns == 4) {
			theLandscapeRows = theLandscapeRows > 3 ? 3 : 1;
		} else {
			theLandscapeRows = theLandscapeRows > 2 ? 2 : theLandscapeRows;
		}

		// Short sides of 768 dp and more always use 3 columns by 4 rows.
		if (shortSideDp < 768) {
			landscapeColumns = theLandscapeColumns;
			landscapeRows = theLandscapeRows;
		} else {
			landscapeColumns = 3;
			landscapeRows = 4;
		}

		// 7 dp rounded to pixels, 21 at density 3.
		smallGapPx = (int) (densityFactor * 7.0F + 0.5);
	}

}
