/*
 * Keeps one dated entry's fields in an Android Bundle under fixed string keys: ids, day and time,
 * type, note text, tags, weather, location, media and server data. Static setters and getters work
 * on any Bundle, and the instance methods delegate to the wrapped one, so the same null and
 * default rules apply whether code holds a DayInfo or a raw Bundle. Rows arrive through
 * fromContentValues, whole entries move between bundles through copyFields or copyFrom, and the
 * Parcelable and saveCurrentDay paths carry the bundle itself. For type 3 entries, getColor and
 * getNotePrev derive missing values from attr and preview and write them back. Weekday names are
 * cached statically for the current locale.
 */
package com.brilaro.PhotoMemes.engine;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ScreenLayout;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public final class DayInfo implements Parcelable {
	/**
	 * Holds every field of the entry. Each instance getter and setter reads or writes this bundle
	 * through its static form. setBundle, loadCurrentDay or readFromParcel can replace it
	 * wholesale. getBundle hands out the live object, so writes made through either side are seen
	 * by the other.
	 */
	private Bundle bundle;
	
	/**
	 * Shared by all instances; these names match the default locale at the time the arrays were
	 * last built, either in the static block or by reloadWeekdays.
	 */
	private static String[] shortWeekdays;
	private static String[] weekdays;	
	static {
		final DateFormatSymbols symbols = new DateFormatSymbols();
		shortWeekdays = symbols.getShortWeekdays();
		weekdays = symbols.getWeekdays();
	};
	
	/**
	 * Rebuilds both arrays from a fresh DateFormatSymbols for the current default locale, so
	 * getWeekdayName follows a locale change made after the class was loaded.
	 */
	public final static void reloadWeekdays() {
		shortWeekdays = null;
		weekdays = null;		
		
		final DateFormatSymbols symbols = new DateFormatSymbols();
		shortWeekdays = symbols.getShortWeekdays();
		weekdays = symbols.getWeekdays();
	}
	
	/**
	 * Reads the integer between the first and second colon, but only when the attr has at least
	 * three colon-separated parts; otherwise it returns 0. For example, buildKey("a/b", 3) gives
	 * "a/b:3:default:txt", which parses to 3, while "default:5" gives 0. A non-numeric second part
	 * makes Integer.valueOf throw NumberFormatException.
	 */
	public static final int parseTagIndex(final String attr) {
		int value = 0;
		
		if(attr != null) {
			final String[] parts = attr.split(":");
			if(parts.length > 2) {
				value = Integer.valueOf(parts[1]);
			}
		}
		
		return value;
	}
	
	/**
	 * day indexes the DateFormatSymbols arrays, which are laid out by Calendar weekday constants,
	 * so pass Calendar.SUNDAY through Calendar.SATURDAY; an index outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final String getWeekdayName(final int day, final boolean shortVersion) {
		return shortVersion ? shortWeekdays[day] : weekdays[day];
	}
	
	/**
	 * Produces path:idx:default:txt, the layout that parseTagIndex and toThumbName split on
	 * colons. The path must contain no colon for those parsers to find idx in the second part.
	 */
	public static final String buildKey(final String path, final int idx) {
		final StringBuilder sb = new StringBuilder();
		sb.append(path).append(':').append(idx).append(':').append("default").append(":txt");
		return sb.toString();
	}
	
	/**
	 * Returns the first colon-separated part with _thumb appended, so "a/b:3:default:txt" gives
	 * "a/b_thumb". The key still needs at least three parts and a numeric second part, or the
	 * array access or parseInt throws.
	 */
	public static final String toThumbName(final String key) {
		final String[] parts = key.split(":");		
		final String path = parts[0];
		int index = Integer.parseInt(parts[1]);
		final String tag = parts[2];
		
		return path+"_thumb";
	}
	
	/**
	 * Takes the integer after the first colon as an ARGB color when the attr has two or more
	 * parts. A null attr, a single part, 0 or opaque black all end at the fallback below. For
	 * example, "default:255" returns 255, and "default:0" returns -570425344. parseInt throws on a
	 * non-numeric second part.
	 */
	public static final int parseColor(final String attr) {
		int color = 0;
		if(attr != null) {
			final String[] parts = attr.split(":");
			if(parts.length >= 2) {
				final String defaultColor = parts[0];
				color = Integer.parseInt(parts[1]);
			}
		}
		// Unset or plain black falls back to the default note color
		if (color == 0 || color == Color.BLACK)
			color = -570425344;
		
		return color;
	}
	
	/**
	 * Puts a bundle back to the empty-entry state: id, pos, ctime and both temps become -1,
	 * manual, type and time become 0, and strings and tags are removed. Unlike resetToDefaults, it
	 * leaves calendar untouched. setMedia stores a null value under its key instead of removing
	 * it.
	 */
	public static final void resetBundle(final Bundle bundle) {
		setId(bundle, -1L);
		setPos(bundle, -1);
		setManual(bundle, 0);
		setType(bundle, 0);
		setPreview(bundle, (String)null);
		setUrl(bundle, null);
		setTime(bundle, 0);
		setCtime(bundle, -1);
		setDescription(bundle, null);
		setNote(bundle, null);
		setNotePrev(bundle, (String)null);
		setMedia(bundle, null);
		setWeather(bundle, (String)null);
		setHTemp(bundle, -1);
		setLTemp(bundle, -1);
		setTagsFromCsv(bundle, (String)null);
		setPostSid(bundle, (String)null);
		setServerUrl(bundle, null);
		setServerThumb(bundle, null);
		setOwner(bundle, null);
		setAttr(bundle, null);
		setPath(bundle, null);
	}
	
	/**
	 * Starts from a new bundle filled by resetToDefaults, so getters see -1 for id, pos and ctime
	 * rather than Bundle's 0 defaults.
	 */
	public DayInfo() {
		bundle = new Bundle();
		resetToDefaults();
	}
	
	public static final void setId(final Bundle bundle, final long id) {
		bundle.putLong("id", id);
	}
	public static final void setManual(final Bundle bundle, final int value) {		
		bundle.putInt("manual", value);
	}
	private static final void setCtime(final Bundle bundle, final int value) {		
		bundle.putInt("ctime", value);
	}
	private static final void setPos(final Bundle bundle, final int pos) {		
		bundle.putInt("pos", pos);
	}
	
	public static final void setColor(final Bundle bundle, final int color) {		
		bundle.putInt("color", color);
	}
	
	/**
	 * Empty strings are treated like null, so a weather key is present only when it holds text.
	 */
	private static final void setWeather(final Bundle bundle, final String value) {
		if(value != null && value.length() > 0) {
			bundle.putString("weather", value);
		} else {
			bundle.remove("weather");
		}
	}
	
	private static final void setLTemp(final Bundle bundle, final int value) {
		bundle.putInt("l_temp", value);
	}
	
	private static final void setHTemp(final Bundle bundle, final int value) {
		bundle.putInt("h_temp", value);
	}
	
	/**
	 * Splits on commas and keeps only the non-empty parts, so "a,,#b" stores [a, #b]. A null
	 * value, "" or ",," removes the tag key, so getTags then returns null rather than an empty
	 * list.
	 */
	private static final void setTagsFromCsv(final Bundle bundle, final String values) {
		if(values != null) {
			final ArrayList<String> tags = new ArrayList<String>();
			
			final String[] parts = values.split(",");
			if(parts != null && parts.length > 0) {
				for(String part : parts) {
					if(part != null && part.length() > 0)
						tags.add(part);
				}
			}
			
			if(tags.size() > 0)
				bundle.putStringArrayList("tag", tags);
			else
				bundle.remove("tag");
		} else {
			bundle.remove("tag");
		}
	}
	
	public static final void setUrl(final Bundle bundle, final String value) {
		if(value != null) {
			bundle.putString("url", value);
		} else {
			bundle.remove("url");
		}
	}
	
	public static final void setAttr(final Bundle bundle, final String value) {
		if(value != null) {
			bundle.putString("attr", value);
		} else {
			bundle.remove("attr");
		}
	}	
	
	public static final void setPath(final Bundle bundle, final String value) {
		if(value != null) {
			bundle.putString("path", value);
		} else {
			bundle.remove("path");
		}
	}
	
	private static final void setServerUrl(final Bundle bundle, final String value) {
		if(value != null) {
			bundle.putString("server_url", value);
		} else {
			bundle.remove("server_url");
		}
	}
	
	private static final void setServerThumb(final Bundle bundle, final String value) {
		if(value != null) {
			bundle.putString("server_thumb", value);
		} else {
			bundle.remove("server_thumb");
		}
	}
	
	public static final void setPostSid(final Bundle bundle, final String value) {
		if(value != null) {
			bundle.putString("post_sid", value);
		} else {
			bundle.remove("post_sid");
		}
	}	
	
	/**
	 * Like setMedia, this setter stores null as a value, where most string setters here remove the
	 * key. Either way, getString returns null.
	 */
	private static final void setMediaUri(final Bundle bundle, final String value) {
		bundle.putString("media_uri", value);
	}
	
	private static final void setCalendar(final Bundle bundle, final long value) {
		bundle.putLong("calendar", value);
	}
	
	private static final void setOwner(final Bundle bundle, final String value) {
		if(value != null) {
			bundle.putString("owner", value);
		} else {
			bundle.remove("owner");
		}
	}	
	public static final void setMedia(final Bundle bundle, final String value) {
		bundle.putString("media", value);
	}
	
	public static final void setDescription(final Bundle bundle, final String value) {
		if(value != null) {
			bundle.putString("description", value);
		} else {			
			bundle.remove("description");
		}
	}
	
	public final static void setPreview(final Bundle bundle, final String value) {
		if(value != null) {
			bundle.putString("preview", value);
		} else {			
			bundle.remove("preview");
		}
	}
	
	private final static void setLabel(final Bundle bundle, final String value) {
		if(value != null) {
			bundle.putString("label", value);
		} else {
			bundle.remove("label");
		}
	}
	
	public final static void setNoteLabel(final Bundle bundle, final String value) {
		if(value != null) {
			bundle.putString("note_label", value);
		} else {
			bundle.remove("note_label");
		}
	}
	
	private final static void setWeek(final Bundle bundle, final int value) {
		bundle.putInt("week", value);
	}
	
	public final static void setDay(final Bundle bundle, final int value) {
		bundle.putInt("day", value);
	}
	
	public final static void setIsNew(final Bundle bundle, final int value) {
		bundle.putInt("is_new", value);
	}
	
	public static final void setTime(final Bundle bundle, final int value) {
		bundle.putInt("time", value);
	}
	
	public static final void setType(final Bundle bundle, final int value) {
		bundle.putInt("type", value);
	}
	
	public static final void setLat(final Bundle bundle, final double value) {
		bundle.putDouble("lat", value);
	}
	
	public static final void setLng(final Bundle bundle, final double value) {
		bundle.putDouble("lng", value);
	}
	
	/**
	 * Empty notes are dropped like null, so an empty label loaded or copied into the note ends up
	 * as no note at all.
	 */
	public final static void setNote(final Bundle bundle, final String value) {
		if(value != null && value.length() > 0) {
			bundle.putString("note", value);
		} else {
			bundle.remove("note");
		}
	}
	
	private final static void setNotePrev(final Bundle bundle, final String value) {
		if(value != null) {
			bundle.putString("note_prev", value);
		} else {
			bundle.remove("note_prev");
		}
	}
	
	/**
	 * A null or empty list removes the key, matching what setTagsFromCsv does for input without
	 * tags.
	 */
	public final static void setTags(final Bundle bundle, final ArrayList<String> value) {
		if(value != null && value.size() > 0) {
			bundle.putStringArrayList("tag", value);
		} else {
			bundle.remove("tag");
		}
	}
	
	/**
	 * Used by DayInfoCreator; the whole state comes from the parcel's bundle.
	 */
	private DayInfo(final Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * For type 3 entries with no stored note_prev, derives one from preview through
	 * ScreenLayout.toResourceUri and writes it back, so this getter can change the bundle it reads
	 * and later calls skip the conversion. Other types, or a missing preview, return whatever is
	 * stored, possibly null.
	 */
	private final static String getNotePrev(final Bundle bundle) {
		String notePrev = bundle.getString("note_prev");
		if (notePrev == null && getType(bundle) == 3) {
			// Retrieve preview from the Preview field
			final String preview = getPreview(bundle);
			if (preview != null) {
				notePrev = ScreenLayout.toResourceUri(preview);
				
				// Update preview in note_prev field
				setNotePrev(bundle, notePrev);
			}
		}
		
		return notePrev;
	}

	public final static String getPreview(final Bundle bundle) {
		return bundle.getString("preview");
	}

	public final static int getCtime(final Bundle bundle) {
		return bundle.getInt("ctime");
	}
	
	public final static int getTime(final Bundle bundle) {
		return bundle.getInt("time");
	}	

	public final static String getUrl(final Bundle bundle) {
		return bundle.getString("url");
	}
	
	public final static String getAttr(final Bundle bundle) {
		return bundle.getString("attr");
	}
	
	public final static String getPath(final Bundle bundle) {
		return bundle.getString("path");
	}
	
	private final static String getLabel(final Bundle bundle) {
		return bundle.getString("label");
	}
	
	public final static String getNoteLabel(final Bundle bundle) {
		return bundle.getString("note_label");
	}
	
	/**
	 * Defaults to -1 when no week was set. Neither reset method sets the week, so a fresh entry
	 * reports -1.
	 */
	private final static int getWeek(final Bundle bundle) {
		return bundle.getInt("week", -1);
	}
	
	public final static int getDay(final Bundle bundle) {
		// Returns in YYYYMMDD form
		return bundle.getInt("day");
	}
	
	public final static int getIsNew(final Bundle bundle) {
		return bundle.getInt("is_new");
	}
	
	private final static int getHTemp(final Bundle bundle) {
		return bundle.getInt("h_temp");
	}
	
	private final static int getLTemp(final Bundle bundle) {
		return bundle.getInt("l_temp");
	}
	
	private final static String getWeather(final Bundle bundle) {
		return bundle.getString("weather");
	}
	
	/**
	 * Defaults to -1 when absent, the same value resetToDefaults stores.
	 */
	public final static long getCalendar(final Bundle bundle) {
		return bundle.getLong("calendar", -1L);
	}
	
	public final static String getDescription(final Bundle bundle) {
		return bundle.getString("description");
	}
	
	public final static int getType(final Bundle bundle) {
		return bundle.getInt("type");
	}
	
	private final static int getPos(final Bundle bundle) {
		return bundle.getInt("pos");
	}
	
	public final static String getMedia(final Bundle bundle) {
		return bundle.getString("media");
	}
	
	public final static int getManual(final Bundle bundle) {
		return bundle.getInt("manual");
	}
	
	private final static String getMediaUri(final Bundle bundle) {
		return bundle.getString("media_uri");
	}
	
	public final static ArrayList<String> getTags(final Bundle bundle) {
		return bundle.getStringArrayList("tag");
	}
	
	private final static String getPostSid(final Bundle bundle) {
		return bundle.getString("post_sid");
	}
	
	private final static String getOwner(final Bundle bundle) {
		return bundle.getString("owner");
	}
	private final static double getLat(final Bundle bundle) {
		return bundle.getDouble("lat");
	}
	
	private final static double getLng(final Bundle bundle) {
		return bundle.getDouble("lng");
	}
	
	private final static String getServerUrl(final Bundle bundle) {
		return bundle.getString("server_url");
	}
	
	private final static String getServerThumb(final Bundle bundle) {
		return bundle.getString("server_thumb");
	}
	
	public final static String getNote(final Bundle bundle) {
		return bundle.getString("note");
	}
	
	public final static long getId(final Bundle bundle) {
		return bundle.getLong("id");
	}
	
	/**
	 * A stored nonzero color is returned as is. For type 3 with no color yet, the color is parsed
	 * from attr and cached with setColor, so this getter can write to the bundle. With no attr,
	 * the fallback is returned but not stored. Other types return 0 when no color was set.
	 */
	public final static int getColor(final Bundle bundle) {
		int color = bundle.getInt("color");
		if (color == 0 && getType(bundle) == 3) {
			// Retrieve color from the attr field
			final String attr = getAttr(bundle);
			
			if (attr != null) {
				// Parse color from attr
				color = parseColor(attr);
				
				// Save to Bundle
				setColor(bundle, color);
			} else {
				color = -570425344;
			}
		}
		
		return color;
	}
	
	/**
	 * Maps a database row onto the bundle. Keys checked with containsKey are optional, and a
	 * missing one leaves the current value alone. time, lat, lng, type, day and calendar are
	 * unboxed without a check, so the row must contain them or a NullPointerException follows. pos
	 * is reset to -1.
	 */
	public static final void fromContentValues(final Bundle bundle, final ContentValues values) {
		if(values.containsKey("sid"))
			setPostSid(bundle, values.getAsString("sid"));
		if(values.containsKey("owner"))
			setOwner(bundle, values.getAsString("owner"));
		if(values.containsKey("attr"))
			setAttr(bundle, values.getAsString("attr"));
		// The stored label is kept as the note text
		if(values.containsKey("label"))
			setNote(bundle, values.getAsString("label"));
		if(values.containsKey("desc"))
			setDescription(bundle, values.getAsString("desc"));
		// path and content are not checked for presence: when absent, getAsString gives null and
		// the setter removes the key.
		setPath(bundle, values.getAsString("path"));
		if(values.containsKey("preview"))
			setPreview(bundle, values.getAsString("preview"));
		setUrl(bundle, values.getAsString("content"));
		setTime(bundle, values.getAsInteger("time").intValue());
		setLat(bundle, values.getAsDouble("lat").doubleValue());
		setLng(bundle, values.getAsDouble("lng").doubleValue());
		setType(bundle, values.getAsInteger("type").intValue());
		setPos(bundle, -1);
		// A row without _id gets the id -1, the same marker resetToDefaults uses.
		if(values.containsKey("_id"))
			setId(bundle, values.getAsLong("_id").longValue());
		else
			setId(bundle, -1L);
		setDay(bundle, values.getAsInteger("day").intValue());
		if(values.containsKey("tags"))
			setTagsFromCsv(bundle, values.getAsString("tags"));
		// Weather is read as a group: when the weather key exists, h_temp and l_temp must exist
		// too, since they are unboxed without a check.
		if(values.containsKey("weather")) {
			setWeather(bundle, values.getAsString("weather"));
			setHTemp(bundle, values.getAsInteger("h_temp").intValue());
			setLTemp(bundle, values.getAsInteger("l_temp").intValue());
		}
		// Missing media is stored as the string -1 rather than removed.
		if(values.containsKey("media"))
			setMedia(bundle, values.getAsString("media"));
		else
			setMedia(bundle, "-1");
		if(values.containsKey("manual"))
			setManual(bundle, values.getAsInteger("manual").intValue());
		setCalendar(bundle, values.getAsLong("calendar").longValue());
	}
	
	/**
	 * Copies fields from src to dest through the setters, so dest follows their null and empty
	 * rules; for example, an empty note is removed. pos, week, is_new and note_label are not
	 * copied. Reading note_prev and color goes through the deriving getters, which may first write
	 * derived values into src.
	 */
	public static final void copyFields(final Bundle dest, final Bundle src) {
		setTime(dest, getTime(src));
		setDay(dest, getDay(src));
		setType(dest, getType(src));
		
		setManual(dest, getManual(src));
		setId(dest, getId(src));

		setLat(dest, getLat(src));
		setLng(dest, getLng(src));
		setNote(dest, getNote(src));		
		setUrl(dest, getUrl(src));
		setPreview(dest, getPreview(src));
		setMedia(dest, getMedia(src));
		setPath(dest, getPath(src));
		setLabel(dest, getLabel(src));
		setDescription(dest, getDescription(src));
		setServerUrl(dest, getServerUrl(src));
		setServerThumb(dest, getServerThumb(src));

		setMediaUri(dest, getMediaUri(src));
		setCtime(dest, getCtime(src));
		setAttr(dest, getAttr(src));
		setTags(dest, getTags(src));
		setCalendar(dest, getCalendar(src));
		setPostSid(dest, getPostSid(src));
		setOwner(dest, getOwner(src));
		setNotePrev(dest, getNotePrev(src));
		setColor(dest, getColor(src));
		
		setWeather(dest, getWeather(src));
		setHTemp(dest, getHTemp(src));
		setLTemp(dest, getLTemp(src));
	}

	public ArrayList<String> getTags() {
		return getTags(bundle);
	}

	public String getPreview() {
		return getPreview(bundle);
	}
	
	public int getWeek() {
		return getWeek(bundle);
	}
	
	public double getLat() {
		return getLat(bundle);
	}
	
	public double getLng() {
		return getLng(bundle);
	}

	public int getTime() {
		return getTime(bundle);
	}

	public String getLabel() {
		return getLabel(bundle);
	}
	
	public int getDay() {
		return getDay(bundle);
	}
	
	public int getIsNew() {
		return getIsNew(bundle);
	}

	public String getDescription() {
		return getDescription(bundle);
	}

	public int getCtime() {
		return getCtime(bundle);
	}

	public String getUrl() {
		return getUrl(bundle);
	}
	
	public int getType() {
		return getType(bundle);
	}
	
	public int getPos() {
		return getPos(bundle);
	}
	
	public String getPath() {
		return getPath(bundle);
	}
	
	public String getMedia() {
		return getMedia(bundle);
	}
	
	private String getMediaUri() {
		return getMediaUri(bundle);
	}
	
	public String getNote() {
		return getNote(bundle);
	}
	
	public String getNotePrev() {
		return getNotePrev(bundle);
	}
	
	public String getServerUrl() {
		return getServerUrl(bundle);
	}
	
	public String getServerThumb() {
		return getServerThumb(bundle);
	}
	
	public int getColor() {
		return getColor(bundle);
	}
	
	public int getManual() {
		return getManual(bundle);
	}
	
	public long getCalendar() {
		return getCalendar(bundle);
	}
	
	public long getId() {
		return getId(bundle);
	}
	
	public String getWeather() {
		return getWeather(bundle);
	}
	
	public int getHTemp() {
		return getHTemp(bundle);
	}
	
	public int getLTemp() {
		return getLTemp(bundle);
	}
	
	public String getPostSid() {
		return getPostSid(bundle);
	}
	
	public String getOwner() {
		return getOwner(bundle);
	}
	
	public Bundle getBundle() {
		return bundle;
	}
	
	public String getAttr() {
		return getAttr(bundle);
	}
	
	public int getAttrIndex() {
		return getAttrIndex(bundle);
	}
	
	/**
	 * Only type 1 entries carry an index in attr; for any other type this returns 0 without
	 * parsing.
	 */
	public static final int getAttrIndex(final Bundle bundle) {
		return getType(bundle) == 1 ? DayInfo.parseTagIndex(getAttr(bundle)) : 0;
	}
	
	public void setLng(double lng) {
		setLng(bundle, lng);
	}

	public void setTime(int time) {
		setTime(bundle, time);
	}
	
	public void setDay(int day) {
		setDay(bundle, day);
	}
	
	public void setLabel(String label) {
		setLabel(bundle, label);
	}	
	
	public void setIsNew(int value) {
		setIsNew(bundle, value);
	}
	
	public void setDescription(String description) {
		setDescription(bundle, description);
	}

	public void setCalendar(long time) {
		setCalendar(bundle, time);
	}

	public void setUrl(String url) {
		setUrl(bundle, url);
	}

	public void setPath(String path) {
		setPath(bundle, path);
	}
	
	public void setPreview(String note) {
		setPreview(bundle, note);
	}
	
	public void setMedia(String value) {
		setMedia(bundle, value);	
	}
	
	public void setAttr(String attr) {
		setAttr(bundle, attr);
	}
	
	public void setManual(int manual) {
		setManual(bundle, manual);
	}
	
	public void setId(long id) {
		setId(bundle, id);
	}
	
	public void setColor(int color) {
		setColor(bundle, color);
	}
	
	public void setType(int type) {
		setType(bundle, type);
	}
	
	public void setTags(ArrayList<String> tags) {
		setTags(bundle, tags);
	}
	
	public void setHTemp(int tmp) {
		setHTemp(bundle, tmp);
	}
	
	public void setLTemp(int tmp) {
		setLTemp(bundle, tmp);
	}
	
	public void setPostSid(String sid) {
		setPostSid(bundle, sid);
	}
	
	public void setWeather(String weather) {
		setWeather(bundle, weather);
	}
	
	public void setOwner(String owner) {
		setOwner(bundle, owner);
	}
	
	public void setNote(String note) {
		setNote(bundle, note);
	}
	
	
	public void setNotePrev(String note) {
		setNotePrev(bundle, note);
	}
	
	/**
	 * Copies from another DayInfo but, unlike copyFields, leaves this entry's manual, label,
	 * ctime, color, pos, week and is_new unchanged. d.getNotePrev() may first write a derived
	 * note_prev into d's bundle.
	 */
	public void copyFrom(DayInfo d) {
		setTime(d.getTime());
		setDay(d.getDay());
		setType(d.getType());
		
		setLat(d.getLat());
		setLng(d.getLng());
		setNote(d.getNote());
		setNotePrev(d.getNotePrev());
		setUrl(d.getUrl());
		setPreview(d.getPreview());
		setMedia(d.getMedia());
		setPath(d.getPath());
		setDescription(d.getDescription());
		setServerUrl(d.getServerUrl());
		setServerThumb(d.getServerThumb());
		
		setMediaUri(d.getMediaUri());
		setAttr(d.getAttr());
		setTags(d.getTags());
		setCalendar(d.getCalendar());
		setPostSid(d.getPostSid());
		setOwner(d.getOwner());
		
		setWeather(d.getWeather());
		setHTemp(d.getHTemp());
		setLTemp(d.getLTemp());
		
		setId(d.getId());
	}
	
	/**
	 * The parameter shadows the field. getBundle() supplies this entry's bundle as the
	 * destination, and the argument is the source.
	 */
	public void copyFromBundle(Bundle bundle) {
		copyFields(getBundle(), bundle);
	}
	
	public void setLat(double lat) {
		setLat(bundle, lat);
	}
	
	public void setCtime(int ctime) {
		setCtime(bundle, ctime);
	}
	
	private void setMediaUri(String mediaUri) {
		setMediaUri(bundle, mediaUri);
	}

	/**
	 * The attr of a note that has none: the default style with the default note color that
	 * parseColor falls back to.
	 */
	public String getDefaultAttr() {
		// Passing this attr to parseColor yields the same fallback, because its second part is
		// that value and it is neither 0 nor black.
		return "default:" + (-570425344);
	}
	
	public void setWeek(int week) {
		setWeek(bundle, week);
	}
	
	private void setServerThumb(String thumb) {
		setServerThumb(bundle, thumb);
	}
	
	public void setServerUrl(String serverUrl) {
		setServerUrl(bundle, serverUrl);
	}
	
	/**
	 * Replaces the backing bundle without copying, so this entry and the caller then share one
	 * bundle.
	 */
	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}
	
	public void setTagsFromCsv(String csv) {
		setTagsFromCsv(bundle, csv);
	}

	public void setPos(int pos) {
		setPos(bundle, pos);
	}

	/**
	 * Beyond what resetBundle does, this also sets calendar to -1. It leaves color, lat, lng, day,
	 * label, media_uri, week and is_new as they are, and it stores media as null rather than
	 * removing the key.
	 */
	public void resetToDefaults() {
		setId(-1L);
		setPos(-1);
		setManual(0);
		setTime(0);
		setCtime(-1);
		setType(0);
		setNotePrev((String)null);
		setDescription((String)null);
		setNote((String)null);
		setWeather((String)null);
		setHTemp(-1);
		setLTemp(-1);
		setTagsFromCsv((String)null);
		setCalendar(-1L);
		setPostSid((String)null);
		setOwner((String)null);
		setPreview((String)null);
		setUrl((String)null);
		setServerUrl((String)null);
		setServerThumb((String)null);
		setPath((String)null);
		setAttr((String)null);
		setMedia((String)null);
	}
	
	/**
	 * With false, the bundle stays empty, so each getter returns Bundle's default of 0 or null,
	 * except getWeek and getCalendar, which return -1.
	 */
	public DayInfo(final boolean resetToDefaults) {
		bundle = new Bundle();
		if (resetToDefaults)
			resetToDefaults();
	}

	/**
	 * Keys added or removed later in either bundle do not affect the other.
	 */
	public DayInfo(Bundle bundle) {
		// Copy bundle
		this.bundle = (Bundle) bundle.clone();
	}

	/**
	 * Stores the live bundle under current_day_info, the key loadCurrentDay reads back.
	 */
	public void saveCurrentDay(final Bundle bundle) {
		bundle.putBundle("current_day_info", this.bundle);
	}
	
	/**
	 * The wrapped bundle becomes whatever is saved under current_day_info, which is null if
	 * saveCurrentDay never wrote to that bundle.
	 */
	public void loadCurrentDay(final Bundle saved) {
		bundle = saved.getBundle("current_day_info");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the bundle is written, so readFromParcel restores the whole state from it.
		dest.writeBundle(bundle);
	}
	
	private void readFromParcel(Parcel in) {
		// Passing this class's loader lets the values in the parceled bundle be unmarshalled when
		// they are read.
		bundle = in.readBundle(DayInfo.class.getClassLoader());
	}
	
	/**
	 * Parcelable requires this static field, which the framework looks up by name to recreate
	 * instances.
	 */
	public static final Parcelable.Creator<DayInfo> CREATOR = new DayInfoCreator();
	
    public static class DayInfoCreator implements Parcelable.Creator<DayInfo> {
            public DayInfo createFromParcel(Parcel in) {
                return new DayInfo(in);
            }

            public DayInfo[] newArray(int size) {
                return new DayInfo[size];
            }
    }
    
	/**
	 * Builds a calendar for the stored day and formats it through MemeUtils.formatTimestamp.
	 * Calendar.set changes only year, month and day, so the timestamp falls on that day at the
	 * current time of day.
	 */
	public String formatDate(final Context context) {
    	final int yyyymmdd = this.getDay();
		// day holds YYYYMMDD. Dividing by 10000 gives the year, the middle two digits give the
		// month minus 1 because Calendar months are zero-based, and the last two digits give the
		// day of the month.
		final int year = (yyyymmdd/10000);
		final int month = ((yyyymmdd/100) % 100) - 1;
		final int day = yyyymmdd % 100;
		final Calendar cal = GregorianCalendar.getInstance();
		cal.set(year, month, day);
		
		return MemeUtils.formatTimestamp(context, cal.getTimeInMillis());
    }
	
	/**
	 * Returns the first tag that begins with #, in stored order, or null when there are no tags or
	 * none match.
	 */
	public final String getHashtag() {
		String hashtag = null;
		
		final ArrayList<String> tags = getTags();
		if (tags != null) {
			for (String tag : tags) {
				if (tag.startsWith("#")) {
					// Hashtag found
					hashtag = tag;
					break;
				}
			}
		}
		
		return hashtag;
	}
}
