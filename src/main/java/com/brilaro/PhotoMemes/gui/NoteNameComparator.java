/*
 * Sorts note style bundles by their "name" value so that note_10, matched case-insensitively,
 * always comes after every other style.
 */
package com.brilaro.PhotoMemes.gui;

import android.os.Bundle;

import java.util.Comparator;

class NoteNameComparator implements Comparator<Bundle> {
	final NoteStyleView owner;

	NoteNameComparator(NoteStyleView view) {
		owner = view;
	}

	@Override
	public int compare(Bundle first, Bundle second) {
		String id0 = first.getString("name");
		String id1 = second.getString("name");
		// note_10 is checked on the first argument before the second, so it sorts last whichever
		// side it is on; other names use case-sensitive String order.
		if (id0.equalsIgnoreCase("note_10")) {
			return 1;
		} else if (id1.equalsIgnoreCase("note_10")) {
			return -1;
		}
		return id0.compareTo(id1);
	}
}
