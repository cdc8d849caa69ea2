/*
 * Cleans up photos whose time is 2400 and whose status is below 65536 or null. collectPendingDays
 * finds them and groups their distinct days by calendar id, and hasPendingDays only tests whether
 * any exist. updateDays takes such a map and re-reads every matching photo on those days. It
 * deletes the 2400 rows, resets or keeps the manual mark on the remaining rows, and sends all
 * changes to the provider in one batch. Exceptions are printed and swallowed, so callers get no
 * error signal.
 */
package com.brilaro.PhotoMemes.engine;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class CalendarHelper {
	/**
	 * Only deletes and updates are collected while the loop runs; nothing is written until the
	 * single applyBatch at the end. An exception for one calendar skips that calendar's remaining
	 * rows but keeps what was already queued, while an exception in the batch drops every change.
	 */
	public static void updateDays(HashMap<Long, ArrayList<Integer>> days, int totalDays, Context context) {
		String[] needColumns = {"_id",
				"time",
				"day",
				"manual",
				"cover",
				"content",
				"mtime",
				"ctime"
		};
		// The selection has two placeholders, calendar id and status limit, and they are appended
		// to args after the day values in the same order.
		String needing = String.format(
				Locale.US,
				"%s = ? AND ( %s < ? OR %s IS NULL) ",
				"calendar",
				"status",
				"status"
		);
		Cursor query;
		Iterator<Long> iterator = days.keySet().iterator();
		ArrayList<Long> photosToDelete = new ArrayList<Long>();
		ArrayList<ContentValues> photosToModify = new ArrayList<ContentValues>();

		boolean lastHidden = false;
		int day, prevDay, time, status, ctime;
		int batching = 0;
		int bunchSize = (totalDays / 20) + 1;
		if (bunchSize < 10) bunchSize = 10;
		long cal, photoId, cover;
		String content = null;
		String prevContent = null;

		while (iterator.hasNext()) {
			try {
				cal = iterator.next().longValue();
				ArrayList<Integer> calDays = days.get(cal);
				int calDaysSize = calDays.size();
				StringBuilder calDaysString = new StringBuilder(calDaysSize * 2);
				for (int i = 0; i < calDaysSize; i++) {
					if (i > 0) calDaysString.append(",");
					calDaysString.append("?");
				}
				// For days [3, 7] of calendar 12 this gives "day IN (?,?) AND calendar = ? AND
				// ..." with args {"3", "7", "12", "65536"}. Lists from collectPendingDays always
				// hold at least one day, so the IN list is never empty.
				String sel = "day IN (" + calDaysString.toString() + ") AND "
						+ needing;
				String[] args = new String[calDaysSize + 2];
				int index = 0;
				for (Integer calday : calDays) {
					args[index++] = String.valueOf(calday);
				}
				args[index++] = String.valueOf(cal);
				args[index++] = String.valueOf(65536);
				// Sorting by day ascending keeps each day's rows together, which the prevDay check
				// depends on; within a day, higher manual values and later times come first and
				// decide which row counts as the day's first.
				query = context.getContentResolver().query(
						PhotoCalendarContract.PhotosTable.contentUri,
						needColumns,
						sel,
						args,
						"day ASC, manual DESC, time DESC, ctime DESC, _id DESC"
				);

				long now = System.currentTimeMillis() / 1000;

				if (query != null) {
					if (query.moveToFirst()) {
						// This state is reset once per calendar, so prevDay starts at -1 and the
						// first row always takes the new-day branch.
						lastHidden = false;
						cover = -1;
						prevContent = null;
						prevDay = -1;
						do {
							photoId = query.getLong(0);
							time = query.getInt(1);
							day = query.getInt(2);
							// Column 3 is "manual", so status holds the manual value here, not the
							// status column.
							status = query.getInt(3);
							query.getLong(4); //cover
							content = query.getString(5);
							query.getInt(6); //mtime
							ctime = query.getInt(7);

							if (day != prevDay) {
								// this is the first photo for this day
								lastHidden = false;

								// a hidden first photo is deleted, otherwise it becomes the cover
								if (time == 2400) {
									photosToDelete.add(photoId);
									cover = -1;
									// lastHidden is true only when the deleted first row had a
									// non-zero manual value, and it is read by the later rows of
									// the same day.
									lastHidden = (status != 0);
									prevContent = content;
								} else {
									cover = photoId;
								}

								batching++;
								if (batching > bunchSize) {
									batching = 0;
								}
							} else if (time == 2400) {
								// the rest of the hidden photos of the day are deleted too
								photosToDelete.add(photoId);
							} else {
								// not first of the day, nor a hidden photo.
								// it becomes the cover if there is none yet and the hidden
								// first photo was not manual or had the same "content"
								ContentValues item = new ContentValues();
								item.put("_id", photoId);

								// Example: the first row is 2400 with manual 5 and content
								// "Beach", so it is deleted and lastHidden is true. A next row
								// with content "beach" keeps a manual mark and becomes cover, and
								// any row after that gets manual 0.
								if (cover != -1) {
									// we already have a cover for the day
									item.put("manual", 0);
								} else if (!lastHidden) {
									item.put("manual", 0);
									cover = photoId;
								} else if (prevContent != null && prevContent.equalsIgnoreCase(content)) {
									// photos of the same description keep the manual mark
									item.put("manual", now - 1252479600L);
									cover = photoId;
								} else {
									item.put("manual", 0);
								}

								// Every surviving non-first row gets the same cover, mtime, ctime
								// and status values, whichever manual branch ran.
								item.put("cover", -1);
								item.put("mtime", now - 1252479600L);
								item.put("ctime", (ctime / 1000) - 1252479600);
								item.put("status", 0);
								photosToModify.add(item);
							}
							prevDay = day;
						} while (query.moveToNext());
					}
					query.close();
				}
			} catch (Exception s) {
				s.printStackTrace();
			}
		}
		// let's modify what we collected
		try {
			ArrayList<ContentProviderOperation> ops =
					new ArrayList<ContentProviderOperation>();
			Uri uri;
			// Deletes are queued before updates, so in the batch every delete runs ahead of the
			// updates.
			for (Long photoIdToDelete : photosToDelete) {
				uri = ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, photoIdToDelete);
				ops.add(ContentProviderOperation.newDelete(uri).build());
			}
			for (ContentValues item : photosToModify) {
				// The id is read first and then removed, so it goes only into the row URI and is
				// not written as a column value.
				photoId = item.getAsLong("_id");
				uri = ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, photoId);
				item.remove("_id");
				ops.add(ContentProviderOperation.newUpdate(uri).withValues(item).build());
			}
			// When nothing was collected, applyBatch is not called.
			if (ops.size() > 0) {
				context.getContentResolver().applyBatch("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", ops);
			}
		} catch (Exception t) {
			t.printStackTrace();
		}
	}

	public static boolean hasPendingDays(Context context) {
		// count stays -1 when the cursor is null or the query throws, so both cases return false.
		int count = -1;
		try {
			String[] needColumns = {
				"_id"
			};
			String needing = String.format(
					Locale.US,
					"%s = 2400 AND ( %s < %d OR %s IS NULL)",
					"time",
					"status",
					65536,
					"status"
			);
			Cursor query = context.getContentResolver().query(
					PhotoCalendarContract.PhotosTable.contentUri,
					needColumns,
					needing,
					null,
					null);
			if (query != null) {
				count = query.getCount();
				query.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (count > 0);
	}

	public static HashMap<Long, ArrayList<Integer>> collectPendingDays(Context context) {
		// Keys are calendar ids and values are the distinct days of that calendar; on an exception
		// the map holds whatever was read before it.
		HashMap<Long, ArrayList<Integer>> needing = new HashMap<Long, ArrayList<Integer>>();
		try {
			String[] needColumns = {
				"calendar",
				"day"
			};
			String neededPhotos = String.format(
					Locale.US,
					"%s = 2400 AND ( %s < %d OR %s IS NULL)",
					"time",
					"status",
					65536,
					"status"
			);
			Cursor query = context.getContentResolver().query(
					PhotoCalendarContract.PhotosTable.contentUri,
					needColumns,
					neededPhotos,
					null,
					null);

			ArrayList<Integer> daysList;
			if (query != null) {
				if (query.moveToFirst()) {
					long calendarId;
					int day;
					do {
						calendarId = query.getLong(0);
						day = query.getInt(1);

						if (!needing.containsKey(calendarId)) {
							daysList = new ArrayList<Integer>();
							needing.put(calendarId, daysList);
						} else {
							daysList = needing.get(calendarId);
						}

						// The contains check keeps each day once per calendar, so updateDays gets
						// no repeated placeholders.
						if (!daysList.contains(day)) {
							daysList.add(day);
						}
					} while (query.moveToNext());
				}
				query.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return needing;
	}
}
