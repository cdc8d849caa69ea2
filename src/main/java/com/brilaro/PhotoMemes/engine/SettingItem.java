/*
 * Plain data holder with public fields and no behaviour: panels write the fields directly and the
 * list reads them. Paired fields such as title and label, or isFirst and firstInGroup, are
 * separate fields and are never kept in step with each other.
 */
package com.brilaro.PhotoMemes.engine;

/**
 * One row of a settings panel. The panels fill it and the settings list shows it: {@code title} (or
 * {@code label}) is the row's name, {@code value} (or {@code detail}) the text shown beside it or in
 * a section row, and a row with two {@code options} is an on/off switch whose choice is
 * {@code state} (0 or 1). The other flags are the panels' own marks for their row kinds.
 */
public class SettingItem {
	public String key;
	public String title;
	public String label;
	public String value;
	public String detail;
	public String rawValue;
	public String text;
	public String extra;
	public String id;
	public String calendarId;
	public String iconUrl;
	public String[] options;
	/**
	 * Used as an index into options, so for a switch row 0 picks the first option and 1 the
	 * second.
	 */
	public int state;
	public int selectedIndex;
	public int height;
	public int defaultImage;
	/** Rows take clicks unless a panel marks them otherwise. */
	public boolean clickable = true;
	/**
	 * Every other flag starts false and every string starts null, so a panel sets only what its
	 * row kind needs and leaves the rest alone.
	 */
	public boolean actionable;
	public boolean isAction;
	public boolean isSetting;
	public boolean header;
	public boolean isHeader;
	public boolean sectionRow;
	public boolean separator;
	public boolean divider;
	public boolean spacer;
	public boolean single;
	public boolean isSingle;
	public boolean aloneInGroup;
	public boolean isFirst;
	public boolean isLast;
	public boolean firstInGroup;
	public boolean lastInGroup;
	public boolean groupStart;
	public boolean groupEnd;
	public boolean isGroupStart;
	public boolean isGroupEnd;
	public boolean isPlaceholder;
	public boolean isCalendar;
	public boolean hasIcon;
	public boolean hasImage;
	public boolean showImage;
	public boolean showArrow;
	public boolean hasGuide;
	public boolean editable;
	public boolean switchable;
	public boolean toggleable;
}
