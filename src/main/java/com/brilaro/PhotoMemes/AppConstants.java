package com.brilaro.PhotoMemes;

import android.provider.MediaStore;

/**
 * Constants shared across screens and models: cursor projections and the fixed label lists.
 */
public class AppConstants {
	/**
	 * Built-in note styles, the ones the screens name: note_3 is the default and note_10 has its
	 * own dark thumbnail. A caption naming any other style is shown as note_3.
	 */
	public static final String[] DEFAULT_NOTE_NAMES = { "note_3", "note_10" };

	/**
	 * Photos columns of the month grid; the cover query returns whole rows, read by column name.
	 */
	public static final String[] MONTH_PROJECTION = { "_id", "day", "time", "type", "preview", "path", "content",
			"media", "label", "lat", "lng", "manual", "ctime", "weather", "h_temp", "l_temp", "tags", "attr", "owner",
			"sid" };

	/**
	 * Photos columns of the gallery, read by position: _id, day, time, preview, content, media, path, extra.
	 */
	public static final String[] PROJECTION = { "_id", "day", "time", "preview", "content", "media", "path",
			"extra" };

	/**
	 * MediaStore thumbnail id and file path, in that order.
	 */
	public static final String[] THUMBNAIL_PROJECTION = { MediaStore.Images.Thumbnails._ID,
			MediaStore.Images.Thumbnails.DATA };

	/**
	 * Day-of-month labels; index 0 is day 1.
	 */
	public static final String[] dayLabels = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13",
			"14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31" };
}
