/*
 * Turns theme names, including older alias names, into colors, shadow styles, drawable resource
 * IDs and TextView styling, and holds the app-wide Paint objects and a decoded-bitmap cache. All
 * state is static: init must run first to store the application context, the alias map, the
 * known-theme set and the landscape flag, and initPaints runs after it to size and color the
 * shared paints. Most theme lookups go through resolveTheme, so unrecognised names behave as
 * "default". Resource IDs and decoded bitmaps are cached in static maps keyed by name or ID, and
 * theme rows from PhotoDatabase are fetched on first use and then reused.
 */
package com.brilaro.PhotoMemes.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ThemeResources {
	/**
	 * Decoded bitmaps keyed by drawable resource ID; loadBitmap fills it and recycleBitmap removes
	 * one entry or clears it all.
	 */
	private static final SparseArrayCompat<Bitmap> bitmapCache = new SparseArrayCompat<Bitmap>();

	/**
	 * Old theme name to current name, filled by init; getMissingTopDrawables also walks its key
	 * set, so it counts the eight alias keys rather than the current themes.
	 */
	private static final HashMap<String, String> themeAliases = new HashMap<String, String>();
	/**
	 * Drawable name to resource ID for loadBitmap only; getThemeDrawableId keeps its own
	 * identifierCache. Both store 0 when getIdentifier finds no drawable, so a missing name is not
	 * looked up again.
	 */
	private static final HashMap<String, Integer> drawableIdCache = new HashMap<String, Integer>();

	private static Context appContext;
	/**
	 * Scratch buffer shared by getThemeDrawableId and getPatternName; each call empties it with
	 * setLength(0) and copies the result out with toString before returning.
	 */
	private static StringBuilder keyBuilder;
	/**
	 * Label rows from PhotoDatabase.listLabels, loaded by whichever of getThemeIdByName,
	 * getThemeName or getThemeRows runs first and then reused by all three.
	 */
	private static ArrayList<ContentValues> themeRows = null;

	private static HashMap<String, Integer> identifierCache = null;

	/**
	 * Current theme names that resolveTheme passes through unchanged when they are not alias keys,
	 * such as "bamboo" or "pink".
	 */
	private static final HashSet<String> knownThemes = new HashSet<String>();

	/**
	 * The shared paints below are built with only their flags; size, color, typeface and alignment
	 * are set in initPaints, so drawing with them before that call uses Paint defaults.
	 */
	public static final Paint whiteTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	public static final Paint whiteSmallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	public static final Paint brownTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	public static final Paint brownSmallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	public static final Paint whiteSmallPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	public static final Paint whiteSmallestPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	public static final Paint redSmallestPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	public static final Paint faintBrownDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	public static final Paint faintBrownSmallDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	public static final Paint dimNotePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	public static final Paint dimNoteSmallPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

	public static final Paint shadowPaint = new Paint();
	public static final Paint dimShadowPaint = new Paint();
	public static final Paint grayStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint borderStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public static final Paint yearDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	public static final Paint yearFaintDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	public static final Paint yearNotePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

	public static final Paint timelineWeekPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	public static final Paint timelineDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	public static final TextPaint timelineNotePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

	public static final TextPaint switchTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);


	public static final TextPaint redLunarPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	public static final TextPaint darkRedLunarPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	public static final TextPaint brownLunarPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	public static final TextPaint redSmallDayPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

	public static final Paint redFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint translucentRedFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint backgroundFillPaint = new Paint();

	public static final TextPaint redLunarSmallPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	public static final TextPaint darkRedLunarSmallPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	public static final TextPaint brownLunarSmallPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	public static final TextPaint whiteLunarSmallPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	public static final TextPaint whiteLunarPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

	public static int defaultBackgroundColor() {
		// Equals the ARGB 255, 177, 131, 91 that initPaints gives the brown text paints.
		return 0xffb1835b;
	}

	/**
	 * Ignores its argument and returns the same translucent white that getShadowColor gives pink,
	 * sand and default.
	 */
	public static int getDefaultShadowColor(final String themeName) {
		return 0xc0ffffff;
	}

	private static int getShadowColor(final String themeName) {
		String theme = resolveTheme(themeName);
		// Example: "red" resolves to "pink" and gets translucent white; "old" resolves to
		// "technic" and gets translucent black, as does any name outside the three listed.
		if (theme.equalsIgnoreCase("pink")
			|| theme.equalsIgnoreCase("sand")
			|| theme.equalsIgnoreCase("default")) {
			return 0xc0ffffff;
		} else {
			return 0x66000000;
		}
	}

	private static PointF getShadowOffset(final String themeName) {
		PointF result = new PointF();
		String theme = resolveTheme(themeName);
		// The first three branches all give (0, 1), so only themes outside pink, sand and default
		// get the shadow one pixel above the text, matching the dark shadow color they receive.
		if (theme.equalsIgnoreCase("pink")) {
			result.x = 0;
			result.y = 1;
		} else if (theme.equalsIgnoreCase("sand")) {
			result.x = 0;
			result.y = 1;
		} else if (theme.equalsIgnoreCase("default")) {
			result.x = 0;
			result.y = 1;
		} else {
			result.x = 0;
			result.y = -1;
		}
		return result;
	}

	private static int getOutlineColor(final String themeName) {
		return 0xff000000;
	}

	private static PointF getDefaultOffset(final String themeName) {
		PointF result = new PointF();
		result.x = 0;
		result.y = 1;
		return result;
	}

	/**
	 * Example: "leather" resolves to "classic" and returns 0xff852121; an unknown name resolves to
	 * "default", which has no branch of its own and takes the final else.
	 */
	public static int getThemeColor(final String themeName) {
		String theme = resolveTheme(themeName);
		if (theme.equalsIgnoreCase("pink")) {
			return 0xffd42650;
		} else if (theme.equalsIgnoreCase("technic")) {
			return 0xff343434;
		} else if (theme.equalsIgnoreCase("wood")) {
			return 0xff244066;
		} else if (theme.equalsIgnoreCase("bamboo")) {
			return 0xff576905;
		} else if (theme.equalsIgnoreCase("sand")) {
			return 0xff2cbaba;
		} else if (theme.equalsIgnoreCase("classic")) {
			return 0xff852121;
		} else if (theme.equalsIgnoreCase("denim")) {
			return 0xff244067;
		} else  {
			return 0xff244067;
		}
	}

	public static PointF getTitleOffset(String themeName) {
		PointF highlight = new PointF();
		highlight.x = 0;
		highlight.y = 1;
		return highlight;
	}

	public static int getThemeHighlightColor(final String themeName) {
		String theme = resolveTheme(themeName);
		if (theme.equalsIgnoreCase("pink")) {
			return 0xffd42650;
		} else if (theme.equalsIgnoreCase("sand")) {
			return 0xffcd8025;
		} else if (theme.equalsIgnoreCase("default")) {
			return 0xffb14a20;
		} else {
			return 0xffffffff;
		}
	}

	/**
	 * Most branches reuse the RGB of getThemeColor with alpha 0xde (222 of 255, about 87 percent
	 * opacity).
	 */
	public static int getThemeTextColor(final String themeName) {
		String theme = resolveTheme(themeName);
		if (theme.equalsIgnoreCase("pink")) {
			return 0xded42650;
		} else if (theme.equalsIgnoreCase("technic")) {
			return 0xde343434;
		}  else if (theme.equalsIgnoreCase("wood")) {
			return 0xde244066;
		} else if (theme.equalsIgnoreCase("bamboo")) {
			return 0xde576905;
		} else if (theme.equalsIgnoreCase("sand")) {
			return 0xde2cbaba;
		} else if (theme.equalsIgnoreCase("classic")) {
			return 0xde852121;
		} else if (theme.equalsIgnoreCase("denim")) {
			return 0xde244066;
		}else {
			return 0xde244067;
		}
	}

	public static int getTitleSize(boolean shortSize) {
		if (shortSize) {
			return 15;
		} else {
			// A full-size title is 24 only at screenWidthDp 900 or more; below that, or with
			// shortSize, it is 15.
			if (ScreenLayout.screenWidthDp >= 900) {
				return 24;
			} else {
				return 15;
			}
		}
	}

	/**
	 * Example: shortSize gives 18 on any screen; otherwise 24 below 900 dp width and 36 at 900 or
	 * more.
	 */
	public static int getPaddingForDevice(boolean shortSize) {
		if (shortSize) {
			return 18;
		} else {
			if (ScreenLayout.screenWidthDp < 900 ) {
				return 24;
			} else {
				return 36;
			}
		}
	}

	/**
	 * Needs init to have set appContext. An ID of 0, which getIdentifier returns for an unknown
	 * name, makes Resources.getDrawable throw NotFoundException.
	 */
	public static Drawable getDrawable2(int id) {
		Drawable result = appContext.getResources().getDrawable(id);
		return result;
	}

	public static Drawable getThemeDrawable(String themeName, String item) {
		int id = getThemeDrawableId(themeName, item);
		return getDrawable2(id);
	}

	public static long getThemeIdByName(String themeName) {
		if (themeRows == null) {
			themeRows = PhotoDatabase.listLabels(appContext);
		}
		int rowCount = themeRows.size();
		// A null name is searched as "default". Matching is an exact, case-sensitive compare on
		// the stored name without resolveTheme, so an alias such as "blue" only matches a row
		// literally named "blue"; no match returns -1.
		if (themeName == null) {
			themeName = "default";
		}
		for (int i = 0; i < rowCount; i++) {
			ContentValues row = themeRows.get(i);
			long id = row.getAsLong("_id");
			String name = row.getAsString("name");
			if (name.compareTo(themeName) == 0) {
				return id;
			}
		}
		return -1;
	}

	/**
	 * Linear scan by _id; returns null when no row has that ID.
	 */
	public static String getThemeName(long id) {
		String result = null;
		if (themeRows == null) {
			themeRows = PhotoDatabase.listLabels(appContext);
		}
		int rowCount = themeRows.size();
		for (int i = 0; i < rowCount; i++) {
			ContentValues row = themeRows.get(i);
			long nextId = row.getAsLong("_id");
			if (nextId == id) {
				result = row.getAsString("name");
				break;
			}
		}
		return result;
	}

	public static ArrayList<ContentValues> getThemeRows() {
		if (themeRows == null) {
			themeRows = PhotoDatabase.listLabels(appContext);

		}
		return themeRows;
	}

	/**
	 * Must run before any method that reads appContext. Repeating it leaves the maps and sets with
	 * the same content, since put and add on existing keys change nothing.
	 */
	public synchronized static void init(Context context) {
		appContext = context.getApplicationContext();
		themeAliases.put("red", "pink");
		themeAliases.put("blue", "denim");
		themeAliases.put("green", "bamboo");
		themeAliases.put("wood_light", "sand");
		themeAliases.put("old", "technic");
		themeAliases.put("wood", "wood");
		themeAliases.put("leather", "classic");
		themeAliases.put("default", "default");
		// Read later by applyBackgroundImage: a value of 0 forces its rgb565 flag off.
		landscapeFlag = appContext.getResources().getInteger(R.integer.allow_landscape);

		knownThemes.add("bamboo");
		knownThemes.add("denim");
		knownThemes.add("pink");
		knownThemes.add("sand");
		knownThemes.add("classic");
		knownThemes.add("default");
		knownThemes.add("technic");
		knownThemes.add("wood");
	}

	private static int landscapeFlag = 0;

	// Maps legacy theme names to current ones; unknown names fall back to "default".
	private static final String resolveTheme(String themeName) {
		// Aliases are checked before knownThemes, so "wood" maps through the alias table to itself
		// and "wood_light" becomes "sand"; a null name misses both and yields "default".
		String value = themeAliases.get(themeName);
		if (value != null) {
			return value;
		}
		if (themeName != null && knownThemes.contains(themeName)) {
			return themeName;
		}
		return "default";
	}

	/**
	 * Collects the "top_small" drawable ID for each alias key not in used. Example: used = {"red",
	 * "blue"} gives 8 - 2 = 6 slots, filled in HashMap iteration order, which is unspecified;
	 * "green" contributes the ID of "bamboo_top_small". Returns null when used is at least as
	 * large as the key set.
	 */
	public static int[] getMissingTopDrawables(HashSet<String> used) {
		int[] result = null;
		Set<String> keys = themeAliases.keySet();
		int alwaysUsed = 0;
		int missing = keys.size() - used.size();
		if (missing > 0) {
			result = new int[missing];
			for (String themeName : keys) {
				if (used.contains(themeName) == false) {
					int id = getThemeDrawableId(themeName, "top_small");
					result[alwaysUsed] = id;
					alwaysUsed++;
				}
			}
		}
		return result;
	}

	/**
	 * Builds a resource name theme_item from the resolved theme and maps it to an ID. Example:
	 * ("blue", "top") gives "denim_top"; ("blue", "background") and ("default", "background") both
	 * give "main_background"; ("red", "background") gives "pink_background"; a null theme uses the
	 * item alone.
	 */
	public static int getThemeDrawableId(String themeName, String item) {
		if (identifierCache == null) {
			identifierCache = new HashMap<String, Integer>();
		}
		if (keyBuilder == null) {
			keyBuilder = new StringBuilder();
		}
		keyBuilder.setLength(0);
		if (themeName != null) {
			String theme = resolveTheme(themeName);
			if (theme.compareTo("denim") == 0 || theme.compareTo("default") == 0) {
				if (item.compareTo("background") == 0) {
					keyBuilder.append("main").append('_').append(item);
				} else {
					keyBuilder.append(theme).append('_').append(item);
				}
			} else {
				keyBuilder.append(theme).append('_').append(item);
			}
		} else {
			keyBuilder.append(item);
		}
		String key = keyBuilder.toString();
		int result;
		// Results, including 0 for a name with no drawable, are kept in identifierCache, which
		// nothing in this class clears, so each key calls getIdentifier once.
		if (identifierCache.containsKey(key)) {
			result = identifierCache.get(key);
		} else {
			Resources res = appContext.getResources();
			result = res.getIdentifier(key, "drawable", "com.brilaro.PhotoMemes");
			identifierCache.put(key, result);
		}
		return result;
	}

	/**
	 * Only a theme resolving to "pink" has a pattern: "red" or "pink" give "pink_pattern", and
	 * every other name gives null.
	 */
	public static String getPatternName(String themeName) {
		String theme = resolveTheme(themeName);
		String result;
		if (theme.equalsIgnoreCase("pink")) {
			if (keyBuilder == null) {
				keyBuilder = new StringBuilder();
			}
			keyBuilder.setLength(0);
			keyBuilder.append(theme).append('_').append("pattern");
			result = keyBuilder.toString();
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Resolves a bare drawable name in the application's own package; a name that does not exist
	 * yields ID 0 and the exception described at getDrawable2.
	 */
	public static Drawable getNamedDrawable(String name) {
		Drawable drawable = null;
		Resources res = appContext.getResources();
		String className = appContext.getApplicationInfo().packageName;
		int rid = res.getIdentifier(name, "drawable", className);
		drawable = getDrawable2(rid);
		return drawable;
	}

	/**
	 * Compares the raw name, not resolveTheme's result: null or "default" give two fixed IDs,
	 * "blue" or "denim" give four, and any other name gives five, starting with its background ID.
	 */
	public static int[] getThemeDrawableIds(String themeName) {
		if (themeName == null || themeName.equals("default")) {
			return new int[]{R.drawable.calendar_top, R.drawable.bottom_border};
		}
		if (themeName.equals("blue") || themeName.equals("denim")) {
			return new int[]{getThemeDrawableId(themeName, "toolbar"), getThemeDrawableId(themeName, "top"),
					R.drawable.calendar_top, R.drawable.bottom_border};
		}
		return new int[]{getThemeDrawableId(themeName, "background"), getThemeDrawableId(themeName, "toolbar"),
				getThemeDrawableId(themeName, "top"), R.drawable.calendar_top, R.drawable.bottom_border};
	}

	/**
	 * Requires init first for appContext. Every call overwrites the same static paints, so calling
	 * it again rereads the dimension resources.
	 */
	public synchronized static void initPaints() {
		final int validDayText = appContext.getResources().getDimensionPixelSize(R.dimen.valid_day_text);
		final int invalidDayText = appContext.getResources().getDimensionPixelSize(R.dimen.invalid_day_text);
		final int smallText = appContext.getResources().getDimensionPixelSize(R.dimen.small_text);
		final int calendarNoteText = appContext.getResources().getDimensionPixelSize(R.dimen.calendar_note_text);

		final int validDayTextSmall = appContext.getResources().getDimensionPixelSize(R.dimen.valid_day_text_small);
		final int invalidDayTextSmall = appContext.getResources().getDimensionPixelSize(R.dimen.invalid_day_text_small);
		final int smallTextSmall = appContext.getResources().getDimensionPixelSize(R.dimen.small_text_small);
		final int calendarNoteTextSmall = appContext.getResources().getDimensionPixelSize(R.dimen.calendar_note_text_small);

		switchTextPaint.setTextAlign(Paint.Align.CENTER);
		switchTextPaint.setTextSize(appContext.getResources().getDimensionPixelSize(R.dimen.switch_text_font));
		switchTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		switchTextPaint.setColor(appContext.getResources().getColor(R.color.setting_text));

		brownTextPaint.setTextSize(validDayText);
		brownTextPaint.setTypeface(Typeface.DEFAULT);
		brownTextPaint.setARGB(255, 177, 131, 91);
		brownTextPaint.setTextAlign(Paint.Align.CENTER);

		whiteTextPaint.setTextSize(validDayText);
		whiteTextPaint.setTypeface(Typeface.DEFAULT);
		whiteTextPaint.setColor(0xffffffff);
		whiteTextPaint.setTextAlign(Paint.Align.CENTER);

		brownSmallTextPaint.setTextSize(validDayTextSmall);
		brownSmallTextPaint.setTypeface(Typeface.DEFAULT);
		brownSmallTextPaint.setARGB(255, 177, 131, 91);
		brownSmallTextPaint.setTextAlign(Paint.Align.CENTER);

		whiteSmallTextPaint.setTextSize(validDayTextSmall);
		whiteSmallTextPaint.setTypeface(Typeface.DEFAULT);
		whiteSmallTextPaint.setColor(0xffffffff);
		whiteSmallTextPaint.setTextAlign(Paint.Align.CENTER);

		faintBrownDayPaint.setTextSize(invalidDayText);
		faintBrownDayPaint.setTypeface(Typeface.DEFAULT);
		// Alpha 87 of 255 (about 34 percent) gives the faint version of the brown day color.
		faintBrownDayPaint.setARGB(87, 177, 136, 101);
		faintBrownDayPaint.setTextAlign(Paint.Align.CENTER);

		faintBrownSmallDayPaint.setTextSize(invalidDayTextSmall);
		faintBrownSmallDayPaint.setTypeface(Typeface.DEFAULT);
		faintBrownSmallDayPaint.setARGB(87, 177, 136, 101);
		faintBrownSmallDayPaint.setTextAlign(Paint.Align.CENTER);

		whiteSmallPaint.setTextAlign(Paint.Align.CENTER);
		whiteSmallPaint.setTextSize(smallText);
		whiteSmallPaint.setColor(0xffffffff);
		whiteSmallPaint.setTypeface(Typeface.DEFAULT);

		whiteSmallestPaint.setTextAlign(Paint.Align.CENTER);
		whiteSmallestPaint.setTextSize(smallTextSmall);
		whiteSmallestPaint.setColor(0xffffffff);
		whiteSmallestPaint.setTypeface(Typeface.DEFAULT);
		whiteSmallestPaint.setTextAlign(Paint.Align.CENTER);

		redSmallestPaint.setTextSize(smallTextSmall);
		redSmallestPaint.setARGB(0xff, 0xff, 0x44, 0x44);
		redSmallestPaint.setTypeface(Typeface.DEFAULT);
		redSmallestPaint.setTextAlign(Paint.Align.CENTER);

		dimNotePaint.setTextSize(calendarNoteText);
		dimNotePaint.setTypeface(Typeface.DEFAULT);
		dimNotePaint.setColor(0xde000000);
		dimNotePaint.setTextAlign(Paint.Align.CENTER);

		dimNoteSmallPaint.setTextSize(calendarNoteTextSmall);
		dimNoteSmallPaint.setTypeface(Typeface.DEFAULT);
		dimNoteSmallPaint.setColor(0xde000000);
		dimNoteSmallPaint.setTextAlign(Paint.Align.CENTER);

		shadowPaint.setColor(0x80000000);

		dimShadowPaint.setColor(0xccffb75d);
		grayStrokePaint.setColor(0xFFa0a0a0);

		Paint strokePaint = borderStrokePaint;
		strokePaint.setARGB(255, 231, 229, 224);
		strokePaint.setAntiAlias(false);
		strokePaint.setStyle(Paint.Style.STROKE);
		// Stroke width is the density factor rounded up, e.g. 1.5 becomes 2 and 3.0 stays 3, so
		// the border is a whole number of pixels.
		strokePaint.setStrokeWidth((float)Math.ceil(ScreenLayout.densityFactor));

		TextPaint notePaint = timelineNotePaint;
		int timelineFont = appContext.getResources().getDimensionPixelSize(R.dimen.timeline_note_font);
		notePaint.setTextSize(timelineFont);
		notePaint.setTypeface(Typeface.DEFAULT);
		notePaint.setColor(0xde000000);
		notePaint.setTextAlign(Paint.Align.CENTER);

		int yearDayFont = appContext.getResources().getDimensionPixelSize(R.dimen.year_line_day_font_size);
		int yearNoteFont = appContext.getResources().getDimensionPixelSize(R.dimen.year_line_note_font_size);
		yearDayPaint.setTextSize(yearDayFont);
		yearDayPaint.setTypeface(Typeface.DEFAULT);
		yearDayPaint.setARGB(255, 177, 131, 91);
		yearDayPaint.setTextAlign(Paint.Align.CENTER);

		yearFaintDayPaint.setTextSize(yearDayFont);
		yearFaintDayPaint.setTypeface(Typeface.DEFAULT);
		yearFaintDayPaint.setARGB(87, 177, 136, 101);
		yearFaintDayPaint.setTextAlign(Paint.Align.CENTER);

		yearNotePaint.setTextSize(yearNoteFont);
		yearNotePaint.setTypeface(Typeface.DEFAULT);
		yearNotePaint.setColor(0xde000000);
		yearNotePaint.setTextAlign(Paint.Align.CENTER);

		int timelineWeekFont = appContext.getResources().getDimensionPixelSize(R.dimen.timeline_week_font);
		int timelineDayFont = appContext.getResources().getDimensionPixelSize(R.dimen.timeline_day_font);
		timelineWeekPaint.setTextSize(timelineWeekFont);
		timelineWeekPaint.setTypeface(Typeface.DEFAULT);
		timelineWeekPaint.setColor(Color.WHITE);
		timelineWeekPaint.setTextAlign(Paint.Align.CENTER);

		timelineDayPaint.setTextSize(timelineDayFont);
		timelineDayPaint.setColor(0xde000000);
		timelineDayPaint.setTextAlign(Paint.Align.CENTER);

		int lunarSize = appContext.getResources().getDimensionPixelSize(R.dimen.lunar_font_size);

		// The regular lunar paints except redLunarPaint align right, while every small lunar paint
		// below is centered.
		brownLunarPaint.setARGB(255, 177, 131, 91);
		brownLunarPaint.setTextAlign(Paint.Align.RIGHT);
		brownLunarPaint.setTextSize(lunarSize);

		darkRedLunarPaint.setARGB(255, 177, 0, 0);
		darkRedLunarPaint.setTextAlign(Paint.Align.RIGHT);
		darkRedLunarPaint.setTextSize(lunarSize);

		redLunarPaint.setARGB(255, 255, 68, 68);
		redLunarPaint.setTextAlign(Paint.Align.CENTER);
		redLunarPaint.setTextSize(lunarSize);

		whiteLunarPaint.setColor(0xffffffff);
		whiteLunarPaint.setTextAlign(Paint.Align.RIGHT);
		whiteLunarPaint.setTextSize(lunarSize);

		redSmallDayPaint.setTextSize(validDayTextSmall);
		redSmallDayPaint.setTypeface(Typeface.DEFAULT);
		redSmallDayPaint.setARGB(255, 255, 68, 68);
		redSmallDayPaint.setTextAlign(Paint.Align.CENTER);

		redFillPaint.setARGB(255, 255, 68, 68);
		redFillPaint.setStyle(Paint.Style.FILL);
		translucentRedFillPaint.setARGB(57, 255, 68, 68);
		translucentRedFillPaint.setStyle(Paint.Style.FILL);

		backgroundFillPaint.setColor(0xffffb75d);
		backgroundFillPaint.setStyle(Paint.Style.FILL);

		int lunarSizeSmall = appContext.getResources().getDimensionPixelSize(R.dimen.lunar_font_size_small);
		brownLunarSmallPaint.setARGB(255, 177, 131, 91);
		brownLunarSmallPaint.setTextAlign(Paint.Align.CENTER);
		brownLunarSmallPaint.setTextSize(lunarSizeSmall);

		darkRedLunarSmallPaint.setARGB(255, 177, 0, 0);
		darkRedLunarSmallPaint.setTextAlign(Paint.Align.CENTER);
		darkRedLunarSmallPaint.setTextSize(lunarSizeSmall);

		redLunarSmallPaint.setARGB(255, 255, 68, 68);
		redLunarSmallPaint.setTextAlign(Paint.Align.CENTER);
		redLunarSmallPaint.setTextSize(lunarSizeSmall);

		whiteLunarSmallPaint.setColor(0xffffffff);
		whiteLunarSmallPaint.setTextAlign(Paint.Align.CENTER);
		whiteLunarSmallPaint.setTextSize(lunarSizeSmall);
	}

	/**
	 * Passing -1 empties the whole cache; only the single-ID path calls recycle, and an ID that is
	 * not cached or maps to null leaves the cache unchanged.
	 */
	public static void recycleBitmap(int resId) {
		if (resId != -1) {
			int index = bitmapCache.indexOfKey(resId);
			if (index >= 0) {
				Bitmap bitmap = bitmapCache.get(resId);
				if (bitmap != null) {
					bitmap.recycle();
					bitmapCache.remove(resId);
				}
			}
		} else {
			bitmapCache.clear();
		}
	}

	/**
	 * Two-level cache: the name is turned into a resource ID through drawableIdCache, then the
	 * decoded bitmap is taken from bitmapCache or decoded with ImageFetcher.rgb565Options and
	 * stored.
	 */
	public static Bitmap loadBitmap(String key) {
		Bitmap result = null;
		int rid;
		if (drawableIdCache.containsKey(key)) {
			rid = drawableIdCache.get(key);
		} else {
			Resources res = appContext.getResources();
			String className = appContext.getApplicationInfo().packageName;
			rid = res.getIdentifier(key, "drawable", className);
			drawableIdCache.put(key, rid);
		}
		int index = bitmapCache.indexOfKey(rid);
		if (index >= 0) {
			result = bitmapCache.get(rid);
		} else {
			try {
				// A null decode or an Exception is not cached, so the method returns null and the
				// next call for the same key tries to decode again.
				result = BitmapFactory.decodeResource(appContext.getResources(), rid, ImageFetcher.rgb565Options);
				if (result != null) {
					bitmapCache.put(rid, result);
				}
			} catch (Exception oome) {
			}
		}
		return result;
	}

	/**
	 * Both wrappers pass rgb565 false; only a direct call to applyBackgroundImage can ask for it.
	 */
	public static final void applyBackground(View view, int drawableId, boolean allowDiskCache) {
		applyBackgroundImage(view, drawableId, allowDiskCache, Bitmap.Config.ARGB_8888, false);
	}

	public static final void applyBackgroundWithConfig(View view, int drawableId, boolean allowDiskCache, Bitmap.Config pixelConfig) {
		applyBackgroundImage(view, drawableId, allowDiskCache, pixelConfig, false);
	}

	public static final void applyBackgroundImage(View view, int drawableId, boolean allowDiskCache, Bitmap.Config pixelConfig, boolean rgb565) {
		// With allowDiskCache the view is tagged with its drawable ID and the image is handed to
		// ImageFetcher.displayResourceOrient; without it the resource is set as the background
		// directly.
		if (allowDiskCache) {
			view.setTag(drawableId);
			// rgb565 is honoured only when the landscape flag read in init is non-zero.
			rgb565 = landscapeFlag == 0 ? false : rgb565;
			ImageFetcher.displayResourceOrient(view, drawableId, pixelConfig, rgb565);
		}   else {
			view.setBackgroundResource(drawableId);
		}
	}

	public static void styleTextView(String themeCode, TextView view, int fontsize) {
		// A fontsize of -1 means the default 20, given to TextView.setTextSize as scaled pixels.
		int fontSize = 20;

		if (fontsize != -1) {
			fontSize = fontsize;
		}

		// themeCode must be non-null. "none" gets near-black text and sets no shadow here, so any
		// shadow layer already on the view is kept.
		if (themeCode.equalsIgnoreCase("none")) {
			view.setTextColor(0xde000000);
		} else {
			int highlightColor = getThemeHighlightColor(themeCode);
			int shadowColor = getShadowColor(themeCode);
			PointF shadowOffset = getShadowOffset(themeCode);

			view.setTextColor(highlightColor);
			view.setShadowLayer(1, shadowOffset.x, shadowOffset.y, shadowColor);
		}

		view.setTextSize(fontSize);
		view.setTypeface(Typeface.DEFAULT_BOLD);
	}

	public static void styleLabel(String themeCode, TextView view, boolean bold) {
		int textColor;
		int shadowColor;
		boolean openTheme = false;
		String name = resolveTheme(themeCode);
		// After resolving, sand, classic, denim and default get white text with a black shadow at
		// (0, 1); pink, technic, wood and bamboo use their highlight color and theme shadow, e.g.
		// technic gives white text with a translucent black shadow one pixel above.
		if (name.equalsIgnoreCase("sand")
			|| name.equalsIgnoreCase("classic")
			|| name.equalsIgnoreCase("denim")
			|| name.equalsIgnoreCase("default")) {
			textColor = 0xffffffff;
			shadowColor = getOutlineColor(themeCode);
			openTheme = true;
		} else {
			textColor = getThemeHighlightColor(themeCode);
			shadowColor = getShadowColor(themeCode);
		}
		PointF shadowOffset = openTheme ? getDefaultOffset(themeCode) : getShadowOffset(themeCode);

		view.setTextColor(textColor);
		view.setShadowLayer(1, shadowOffset.x, shadowOffset.y, shadowColor);

		Resources res = appContext.getResources();
		int dimensionPixelSize = res.getDimensionPixelSize(R.dimen.today_label_font_size);
		// Size comes from a dimension resource in pixels, unlike the scaled-pixel size in
		// styleTextView; bold false leaves the view's current typeface untouched.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensionPixelSize);
		if (bold) {
			view.setTypeface(Typeface.DEFAULT_BOLD);
		}
	}
}
