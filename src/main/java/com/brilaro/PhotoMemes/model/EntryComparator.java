/*
 * Orders calendar entries: editable entries come before read-only ones. Editable entries sort by
 * type, then by title ignoring case; read-only ones sort by owner ignoring case, then type, then
 * title. For example, an editable type 1 entry precedes every read-only entry.
 */
package com.brilaro.PhotoMemes.model;

import java.util.Comparator;

class EntryComparator implements Comparator<CalendarInfo> {
	final CalendarTemplateModel model;
	EntryComparator(CalendarTemplateModel m) {
		model = m;
	}
	public int compareEntries(CalendarInfo first, CalendarInfo second) {
		boolean owner1 = first.editable;
		boolean owner2 = second.editable;
		if (owner1 && !owner2) return -1;
		if (owner2 && !owner1) return 1;
		if (owner1 && owner2) {
			if (first.type < second.type) return -1;
			if (first.type > second.type) return 1; 
			return first.title.compareToIgnoreCase(second.title);
		}
		String title1 = first.owner;
		String title2 = second.owner;
		int result = title1.compareToIgnoreCase(title2);
		if (result == 0) {
			if (first.type < second.type) return -1;
			if (first.type > second.type) return 1;
			return first.title.compareToIgnoreCase(second.title);
		}
		return result;
	}
	@Override
	public int compare(CalendarInfo lhs, CalendarInfo rhs) {
		return compareEntries(lhs, rhs);
	}
}
