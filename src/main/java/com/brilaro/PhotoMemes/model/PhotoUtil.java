/*
 * Chooses the name a calendar is published under, falling back from the template's title to the
 * user's nickname and then to a string resource.
 */
package com.brilaro.PhotoMemes.model;

import android.content.Context;

import com.brilaro.PhotoMemes.R;

/**
 * Helpers for calendars being published to the server.
 */
public class PhotoUtil {
	/**
	 * The name a new calendar is published under: its title, else the user's nickname, else the
	 * default calendar name.
	 */
	public static String getCalendarPublishName(Context context, CalendarInfo template, UserStore user) {
		String name = template.title;
		// A blank name is either null or only whitespace, so a title of spaces falls through to
		// the nickname; a null user skips that step.
		if ((name == null || name.trim().length() == 0) && user != null) {
			name = user.getNickname();
		}
		if (name == null || name.trim().length() == 0) {
			name = context.getString(R.string.default_calendar_name);
		}
		return name.trim();
	}
}
