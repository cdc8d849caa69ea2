/*
 * Turns incoming push payloads into stored alerts and one system notification per category, and
 * keeps the push registration key. handlePushMessage drops categories switched off in the
 * "notification_delivery" bitmask and passes the rest to showPushNotification. That method reads
 * the category from the high byte of "type", saves the alert with PhotoDatabase.saveAlert, and
 * reads back every alert filed under the category's fixed notification id to build the title and
 * text. The notification then opens MessageActivity. scheduleAlarm saves the same kinds of alert
 * but hands them to AlertReceiver through AlarmManager. storeRegistration and getRegistrationKey
 * share the "com.brilaro.PhotoMemes.gcm_token" preferences, and a key stored under an older app
 * version reads back empty.
 */
package com.brilaro.PhotoMemes.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.AlertManager;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.gui.MessageActivity;
import com.brilaro.PhotoMemes.model.Album;
import com.brilaro.PhotoMemes.model.ApusUser;
import com.brilaro.PhotoMemes.model.MediaEntry;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.util.MemeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Every member is static and nothing is held in fields; the state the methods share lives in the
 * preferences file, the default preferences and PhotoDatabase.
 */
public class PushManager {

	/**
	 * Reads the raw bundle value through String.valueOf, so both Integer and numeric String extras
	 * parse. A missing key becomes the text "null", which fails parsing like any other non-numeric
	 * value, and the method then returns 0 after printing the stack trace.
	 */
	private static int parseIntExtra(Bundle bundle, String extra) {
		int result = 0;
		try {
			// TencentReceiver stores a number as an int and any other value as a string.
			String num = String.valueOf(bundle.get(extra));
			result = Integer.parseInt(num);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Builds the key sent to the server from the stored id, the stored registration type and, for
	 * the default type, the stored extra. An empty string means there is no usable key.
	 */
	public static String getRegistrationKey(Context context) {
		
		final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        
        if (registrationId.isEmpty()) {
        	
        }
        
        // Check if app was updated; if so, clear the registration ID.
        
        int storedVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        // The Integer.MIN_VALUE default can never equal getAppVersion's result (a versionCode, or
        // 0 on failure), so a missing version also counts as a mismatch and empties the key.
        if (storedVersion != getAppVersion(context)) {
            registrationId = "";
        } else {
        	// Type 1 returns the raw id. Types 3 and 4 append a fixed suffix, so id "abc" with
        	// type 3 gives "abc_xiaomi_". Every other type, including the default 0, takes the
        	// extra as a prefix.
        	int type = prefs.getInt("registration_type", 0);
        	if (type != 1) {
        		if (type == 3) {
        			registrationId = String.format(Locale.US, 
        				"%s_xiaomi_", registrationId);
        		} else if (type == 4) {
        			registrationId = String.format(Locale.US, 
        				"%s_qq_", registrationId);
        		} else {
        			// With no stored extra, String.format prints null as the text "null", so the
        			// key becomes "null_baidu_<id>".
        			String userId = prefs.getString("registration_extra", 
        				null);
	        		registrationId = String.format(Locale.US, 
	        			"%s_baidu_%s", userId, registrationId);
        		}
        	}
        }
        
        return registrationId;
	}
	
	/**
	 * Saves the pushed alert and posts or replaces its category's notification. Each branch sets
	 * notificationId only when it reaches its saveAlert call, so a skipped push leaves it 0 and
	 * nothing is shown.
	 */
	public static void showPushNotification(Context context, Bundle extras) {

		int type = parseIntExtra(extras, "type");
		// "type" packs the category in bits 8 to 15 and the subtype in the low byte. For example
		// 0x0602 (1538) gives id 6 and subtype 2.
		int id = (type >> 8) & 0xff;
		
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.app);

		int notificationId = 0;
		String contentText = null, contentTitle = null;
		ArrayList<ContentValues> alerts = null;

		Calendar c = GregorianCalendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		
		// The date is packed as yyyymmdd with the month made one-based, and the time as hhmm, so
		// 14:05 gives t = 1405. scheduleAlarm decodes the same layout.
		int d = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
		int t = c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
		
		// -1 is passed to saveAlert as the alert id, and it is also the result the code treats as
		// nothing saved.
		long alertId = -1;
		
		if (id == 6) {

			// Only the subtype is kept from here on. Subtypes 2 and 3 get the fixed sent_a_photo
			// text instead of the pushed message.
			type = type & 0xff;
			String sig = extras.getString("sig");
			String sid = extras.getString("id");
			int timestamp = parseIntExtra(extras, "timestamp");
			String nickname = extras.getString("nickname");

			String msg = extras.getString("msg");
			String url = extras.getString("url");

			// pictures and voice messages show a fixed text
			if (type == 2 || type == 3) {
				msg = context.getString(R.string.sent_a_photo);
			}

			JSONObject muJson = new JSONObject();
			MemeUtils.putString(muJson, "sender", sid);
			MemeUtils.putString(muJson, "nickname", nickname);
			MemeUtils.putString(muJson, "sig", sig);
			MemeUtils.putInt(muJson, "timestamp", timestamp);
			MemeUtils.putInt(muJson, "mimetype", type);
			if (msg != null)
				MemeUtils.putString(muJson, "msg", msg);
			if (url != null)
				MemeUtils.putString(muJson, "url", url);
			
			// Each category has a fixed notification id, and the same id selects the stored alerts
			// for that category. A new push therefore replaces the category's notification and the
			// text summarises every pending alert in it. A chat alert is keyed by its sender: a
			// newer message replaces the older one on the sender's card (MessageActivity's
			// refreshAlerts takes its text), and an older one is refused by its timestamp.
			notificationId = 1073741827;
			alertId = PhotoDatabase.saveAlert(context, alertId,
				6, d, t, timestamp, type, nickname,
				0, 1, muJson.toString(), sid, notificationId);

			if (alertId != -1) {
				// Reads back every alert stored under this category's notification id. The list
				// feeds the summary text, the alarm cancellation and the intent extras below.
				alerts = PhotoDatabase.listPhotosByNoId(context,
					1073741827);
				contentTitle = context.getString(R.string.new_chat);

				// With one alert the text names the sender. Otherwise it lists the "data" column
				// of each alert, which for chat holds the nickname passed to saveAlert.
				if (alerts.size() <= 1) {
					if (type == 2 || type == 3) {
						contentText = context.getString(R.string.c1, nickname);
					} else {
						contentText = context
							.getString(R.string.c2, nickname, msg);
					}
				} else {
					// The loop only runs with two or more alerts, so a trailing comma is always
					// there to delete. For example "a", "b" and "c" join to "a,b,c".
					StringBuilder sb = new StringBuilder();
					for (ContentValues cv : alerts) {
						String v = cv.getAsString("data");
						sb.append(v);
						sb.append(',');
					}
					sb.deleteCharAt(sb.length() - 1);

					contentText = context.getString(R.string.new_chat_count,
						alerts.size(), sb.toString());
				}
			}

		} else if (id == 0 || id == 1) {
		
			type = type & 0xff;
			String nickname = extras.getString("nickname");
			String sid = extras.getString("id");
		
			int timestamp = parseIntExtra(extras, "timestamp");
			
			int r = 0;
			// Only a request (id 0) is checked against the local user table. A matching sid with
			// friendship 1 skips the whole push.
			if (id == 0) {
				// skip the request if the sender is already a friend
				ApusUser f = PhotoDatabase.findUserBySid(context, sid);
				r = (f != null && f.friendship == 1) ? 1 : 0;
			}
			
			if (r == 0) {
				
				JSONObject muJson = new JSONObject();
				MemeUtils.putString(muJson, "nickname", nickname);
				MemeUtils.putString(muJson, "sid", sid);
				MemeUtils.putInt(muJson, "friendsince", timestamp);
				MemeUtils.putInt(muJson, "friendship", type);
				
				alertId = PhotoDatabase.saveAlert(context, alertId,
					4, d, t,
					timestamp, type, nickname, 0, 1, muJson.toString(),
					sid, notificationId = 1073741824);
				if (alertId != -1) {
					alerts = PhotoDatabase.listPhotosByNoId(context,
						1073741824);
					if (alerts.size() <= 1) {
						if (id == 0) {
							contentTitle = context
								.getString(R.string.new_friend_request);
							contentText = context
								.getString(R.string.s8, nickname);
						} else {
							contentTitle = context
								.getString(R.string.new_friend);
							contentText = context.getString(R.string.s7,
								nickname);
						}
					} else {
						// Splits the alerts by their "atter" column: value 1 goes to the
						// new-friend group (sb2, count2) and anything else to the request group
						// (sb, count1).
						StringBuilder sb = new StringBuilder();
						StringBuilder sb2 = new StringBuilder();
						int count1 = 0, count2 = 0;
						for (ContentValues cv : alerts) {
							String v = cv.getAsString("data");
							int atter = cv
								.getAsInteger("atter");
							if (atter == 1) {
								sb2.append(v);
								sb2.append(',');
								++count2;
							} else {
								sb.append(v);
								sb.append(',');
								++count1;
							}
						}
						// Either group can be empty, so the trailing comma is removed only where
						// something was appended.
						if (sb.length() > 0)
							sb.deleteCharAt(sb.length() - 1);
						if (sb2.length() > 0)
							sb2.deleteCharAt(sb2.length() - 1);

						// When both groups have entries the text holds two lines, requests first.
						// A single group uses its own title and count string.
						if (sb.length() > 0 && sb2.length() > 0) {
							contentTitle = context
								.getString(R.string.new_friend_request);
							String c1 = context.getString(
								R.string.new_friend_request_count, count1,
								sb.toString());
							String c2 = context.getString(
								R.string.new_friend_count, count2,
								sb2.toString());

							contentText = String.format(Locale.US, "%s\n%s",
								c1, c2);
						} else if (sb.length() > 0) {
							contentTitle = context
								.getString(R.string.new_friend_request);
							contentText = context
								.getString(R.string.new_friend_request_count,
								alerts.size(), sb.toString());
						} else if (sb2.length() > 0) {
							contentTitle = context.getString(R.string.new_friend);
							contentText = context.getString(
								R.string.new_friend_count, alerts.size(),
								    sb2.toString());
						}
					}
				}
			}
		} else if (id == 2 || id == 3) {
		
			type = type & 0xff;
			// Only subtypes 0, 3 and 1 are handled. Any other subtype leaves notificationId at 0,
			// so no notification appears.
			if (type == 3 || type == 0 || type == 1) {
				String sid = extras.getString("id");
				String username = extras.getString("nickname");
				String photo = extras.getString("title");
				String skin = extras.getString("skin");
				
				int timestamp = parseIntExtra(extras, "time");
				
				JSONObject muJson = new JSONObject();
				MemeUtils.putString(muJson, "owner", username);
				MemeUtils.putString(muJson, "sid", sid);
				MemeUtils.putString(muJson, "skin", skin);
				MemeUtils.putInt(muJson, "type", type);
				// Subtype 3 stores the pushed "title" under "label", and the other subtypes store
				// it under "name".
				if (type == 3) 
					MemeUtils.putString(muJson, "label", photo);
				else 
					MemeUtils.putString(muJson, "name", photo);
				
				// The add/update flag is 0 for id 2 and 1 for id 3. The text below also chooses by
				// id: id 2 uses the "new" strings and id 3 the "update" strings.
				alertId = PhotoDatabase.saveAlert(context, alertId, 7, 
					d, t, timestamp, (id == 2) ? 0 : 1, username, 0, 1, 
					muJson.toString(), sid, notificationId = 1073741826);
				
				if (alertId != -1) {
					
					alerts = PhotoDatabase.listPhotosByNoId(context, 1073741826);
					if (alerts.size() <= 1) {
						if (id == 2) {
							if (type == 0) {
								contentText = context.getString(R.string.s2, 
									username, photo);
								contentTitle = context.getString(R.string.new_photo_added);
							} else if (type == 3) {
								contentTitle = context.getString(R.string.new_note_added);
								contentText = context.getString(R.string.s3, 
									username, photo);
							} else {
								contentTitle = context.getString(R.string.new_audio_added);
								contentText = context.getString(R.string.s9, 
									username, photo);
							}
						} else if (type == 0) {
							contentText = context.getString(R.string.s4, 
								username, photo);
							contentTitle = context.getString(R.string.update_photo_added);
						} else if (type == 3) {
							contentTitle = context.getString(R.string.update_note_added);
							contentText = context.getString(R.string.s5, 
								username, photo);
						} else {
							contentTitle = context.getString(R.string.update_audio_added);
							contentText = context.getString(R.string.s10, 
								username, photo);
						}
					} else {

						StringBuilder sb = new StringBuilder();
						StringBuilder sb2 = new StringBuilder();
						int count1 = 0, count2 = 0;
						
						for (ContentValues cv : alerts) {
							String v = cv.getAsString("data");
							int atter = cv.getAsInteger("atter");
							// Here "atter" 0 marks an added item and any other value an update,
							// which is the reverse of the friend branch's test.
							if (atter == 0 /* add */) {
								sb.append(v);
								sb.append(',');
								++count1;
							} else {
								sb2.append(v);
								sb2.append(',');
								++count2;
							}
						}
						if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
						if (sb2.length() > 0) sb2.deleteCharAt(sb2.length() - 1);

						if (sb.length() > 0 && sb2.length() > 0) {
							contentTitle = context.getString(R.string.new_content_added);
							String c1 = context.getString(R.string.new_content_count, 
								count1, sb.toString());
							String c2 = context.getString(R.string.update_content_count, 
								count2, sb2.toString());

							contentText = String.format(Locale.US, "%s\n%s", c1, c2);
						} else if (sb.length() > 0) {
							contentTitle = context.getString(R.string.new_content_added);
							contentText = context.getString(R.string.new_content_count, 
								count1, sb.toString());
						} else if (sb2.length() > 0) {
							contentTitle = context.getString(R.string.update_content_added);
							contentText = context.getString(R.string.update_content_count, 
								alerts.size(), sb2.toString());
						}
					}
				}
			}
		} else if (id == 4 || id == 5) {
			
			String sid = extras.getString("id");
			String nickname = extras.getString("nickname");
			String cal = extras.getString("title");
			String skin = extras.getString("skin");
			
			boolean scheduling = false;
			// A new-calendar push (id 4) is dropped when an album with that sid already exists
			// locally (rowId not -1). Updates (id 5) are never dropped here.
			if (id == 4) {
				Album a = PhotoDatabase.findAlbum(context, -1, sid);
				scheduling = (a != null && a.rowId != -1);
			}
			
			if (!scheduling) {
				
				int timestamp = parseIntExtra(extras, "time");
				
				JSONObject muJson = new JSONObject();
				MemeUtils.putString(muJson, "owner", nickname);
				MemeUtils.putString(muJson, "sid", sid);
				MemeUtils.putString(muJson, "skin", skin);
				MemeUtils.putString(muJson, "name", cal);
				
				alertId = PhotoDatabase.saveAlert(context, alertId, 5, 
					d, t, timestamp, (id == 4) ? 0 : 1,
					cal, 0, 1, muJson.toString(), sid, 
					notificationId = 1073741825);
				
				if (alertId != -1) {
					
					alerts = PhotoDatabase.listPhotosByNoId(context, 1073741825);
					if (alerts.size() <= 1) {
						if (id == 4) {
							contentTitle = context.getString(R.string.new_shared_calendar);
							contentText = context.getString(R.string.s6, nickname, cal);
						} else {
							contentTitle = context.getString(R.string.update_shared_calendar);
							contentText = context.getString(R.string.s1, nickname, cal);
						}
					} else {
						StringBuilder sb = new StringBuilder();
						StringBuilder sb2 = new StringBuilder();
						int count1 = 0, count2 = 0;
						
						for (ContentValues cv : alerts) {
							String v = cv.getAsString("data");
							int atter = cv.getAsInteger("atter");
							if (atter == 0 /* add */) {
								sb.append(v);
								sb.append(',');
								++count1;
							} else {
								sb2.append(v);
								sb2.append(',');
								++count2;
							}
						}
						if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
						if (sb2.length() > 0) sb2.deleteCharAt(sb2.length() - 1);

						if (sb.length() > 0 && sb2.length() > 0) {
							contentTitle = context.getString(R.string.new_shared_calendar);
							String c1 = context.getString(R.string.new_shared_calendar_count, 
								count1, sb.toString());
							String c2 = context.getString(R.string.update_shared_calendar_count, 
								count2, sb2.toString());

							contentText = String.format(Locale.US, "%s\n%s", c1, c2);
						} else if (sb.length() > 0) {
							contentTitle = context.getString(R.string.new_shared_calendar);
							contentText = context.getString(R.string.new_shared_calendar_count, 
								count1, sb.toString());
						} else if (sb2.length() > 0) {
							contentTitle = context.getString(R.string.update_shared_calendar);
							contentText = context.getString(R.string.update_shared_calendar_count, 
								alerts.size(), sb2.toString());
						}
					}
				}
			}
		}

		// Every listed alert's _id goes to AlertManager.cancelAlert, including the one just saved,
		// because the notification now covers them all.
		if (alerts != null && alerts.size() > 0) {
			
			for (ContentValues v : alerts) {
				long id2 = v.getAsLong("_id");
				AlertManager.cancelAlert(context, id2, -1);
			}
		}
		
		if (notificationId > 0) {

			SharedPreferences ssp = PreferenceManager.getDefaultSharedPreferences(context);
			 boolean vibrate = ssp.getBoolean("vibrate", true);

			 // time range encoded as end * 10000 + start (hhmm)
			 String i = PhotoDatabase.getSetting(context, "notification_sound");
			 // The setting packs end * 10000 + start. The default 22000800 gives st = 800 and et =
			 // 2200, so sound plays only from 08:00 to 22:00, and at t = 2330 the push is silent.
			 int timeRange = (i != null) ? Integer.valueOf(i) : 22000800;
			int st = timeRange % 10000;
			int et = timeRange / 10000;
			
			boolean silent = false;
			// 2400 (start 2400, end 0) means never silent, and 0 means always silent. Both are
			// tested before the range logic because it would read them differently.
			if (timeRange == 2400) {
				silent = false;
			} else if (timeRange == 0) {
				silent = true;
			} else if (et >= st) {
				if (t < st || t > et)
					silent = true;
			} else {
				// When the end is before the start, the quiet window wraps past midnight. For
				// 7002200 (st 2200, et 700) sound plays at 2300 or 0630 but not at 1200.
				if (!(st <= t && t <= 2400) && !(0 <= t && t <= et))
					silent = true;
			}
			
			if (!silent) {
				
				String soundFile = "s";
				
				// Builds an android.resource URI for the raw resource named "s" in this package.
				Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/" + soundFile);
				nb.setSound(uri);
			}
			
			if (vibrate) nb.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
			else nb.setDefaults(Notification.DEFAULT_LIGHTS);
			
			nb.setWhen(System.currentTimeMillis());
			// Auto-cancel removes the notification once its content intent is tapped.
			nb.setAutoCancel(true);
			
			nb.setContentText(contentText);
			nb.setContentTitle(contentTitle);
			
			Intent intent = new Intent(context, MessageActivity.class);
			intent.putParcelableArrayListExtra("com.brilaro.PhotoMemes.push.alert", alerts);
			// center is the position of the newly saved alert in the list passed to
			// MessageActivity. If the id is not found it stays 0.
			int index = 0, center = 0;
			for (ContentValues cv : alerts) {
				long old = cv.getAsLong("_id");
				if (old == alertId) {
					center = index;
					break;
				}
				++index;
			}
			intent.putExtra("center", center);
			
			// The stack builder object will contain an artificial back stack for the
			// started Activity.
			TaskStackBuilder stackBuilder = 
				TaskStackBuilder.create(context);
			
			stackBuilder.addParentStack(MessageActivity.class);
			stackBuilder.addNextIntent(intent);
			// The category's notification id doubles as the request code, so each category keeps
			// its own PendingIntent, and FLAG_UPDATE_CURRENT swaps in the latest alert list and
			// center.
			PendingIntent resultPendingIntent =
			        stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
			nb.setContentIntent(resultPendingIntent);
						
			Notification notification = nb.build();
			// With FLAG_ONLY_ALERT_ONCE, a push that replaces a notification already on screen
			// updates it without playing sound or vibrating again.
			notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
			// Posting under the category's fixed id replaces any earlier notification of that
			// category instead of adding a new one.
			nm.notify(notificationId, notification);
		}		
	}
	
	/**
	 * Saves an alert in the same way as showPushNotification, stamped with the given yyyymmdd date
	 * and hhmm time, and sets an alarm for that moment instead of showing it now. The alarm fires
	 * only when saveAlert returns an id other than -1.
	 */
	private static void scheduleAlarm(Context context, Bundle extras, 
			int currentDate, int currentTime) {
		
		int type = parseIntExtra(extras, "type");
		int id = (type >> 8) & 0xff;
		
		// The calendar starts at the current time only to be overwritten with the requested date
		// and time before the alarm is set.
		Calendar c = GregorianCalendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		
		int requestCode = 0;
		long alertId = -1;
				
		if (id == 6) {

			type = type & 0xff;
			String sig = extras.getString("sig");
			String sid = extras.getString("id");
			int timestamp = parseIntExtra(extras, "timestamp");
			String nickname = extras.getString("nickname");

			String msg = extras.getString("msg");

			if (type == 2 || type == 3) {
				msg = context.getString(R.string.sent_a_photo);
			}

			JSONObject muJson = new JSONObject();
			MemeUtils.putString(muJson, "sender", sid);
			MemeUtils.putString(muJson, "nickname", nickname);
			MemeUtils.putString(muJson, "sig", sig);
			MemeUtils.putInt(muJson, "timestamp", timestamp);
			MemeUtils.putInt(muJson, "mimetype", type);
			if (msg != null)
				MemeUtils.putString(muJson, "msg", msg);
			
			// The category constant is the PendingIntent request code here, not a notification id.
			requestCode = 1073741827;
			alertId = PhotoDatabase.saveAlert(context, alertId,
				6, currentDate, currentTime, timestamp, type, nickname,
				0, 1, muJson.toString(), sid, requestCode);

		} else if (id == 0 || id == 1) {
		
			type = type & 0xff;
			String nickname = extras.getString("nickname");
			String sid = extras.getString("id");
		
			int timestamp = parseIntExtra(extras, "timestamp");
			
			int r = 0;
			if (id == 0) {
				// skip the request if the sender is already a friend
				ApusUser f = PhotoDatabase.findUserBySid(context, sid);
				r = (f != null && f.friendship == 1) ? 1 : 0;
			}
			
			if (r == 0) {
				
				JSONObject muJson = new JSONObject();
				MemeUtils.putString(muJson, "nickname", nickname);
				MemeUtils.putString(muJson, "sid", sid);
				MemeUtils.putInt(muJson, "friendsince", timestamp);
				MemeUtils.putInt(muJson, "friendship", type);
				
				alertId = PhotoDatabase.saveAlert(context, alertId,
					4, currentDate, currentTime,
					timestamp, type, nickname, 0, 1, muJson.toString(),
					sid, requestCode = 1073741824);
			}
		} else if (id == 2 || id == 3) {
			
			type = type & 0xff;
			if (type == 3 || type == 0 || type == 1) {
				String sid = extras.getString("id");
				String username = extras.getString("nickname");
				String photo = extras.getString("title");
				String skin = extras.getString("skin");
				
				int timestamp = parseIntExtra(extras, "timestmap");
				
				// A new-content push (id 2) is skipped when a photo with that sid already exists
				// locally. Updates (id 3) always go ahead.
				boolean found = false;
				if (id == 2) {
					MediaEntry m = PhotoDatabase.findPhoto(context, -1, sid);
					found = (m != null && m.rowId != -1);
				}
				
				if (!found) {	
					
					JSONObject muJson = new JSONObject();
					MemeUtils.putString(muJson, "owner", username);
					MemeUtils.putString(muJson, "sid", sid);
					MemeUtils.putString(muJson, "skin", skin);
					MemeUtils.putInt(muJson, "type", type);
					if (type == 3) 
						MemeUtils.putString(muJson, "label", photo);
					else 
						MemeUtils.putString(muJson, "name", photo);
					
					alertId = PhotoDatabase.saveAlert(context, alertId, 7, 
						currentDate, currentTime, timestamp, (id == 2) ? 0 : 1, username, 0, 1, 
						muJson.toString(), sid, requestCode = 1073741826);			
				}
			}
		} else if (id == 4 || id == 5) {
			
			String sid = extras.getString("id");
			String nickname = extras.getString("nickname");
			String cal = extras.getString("title");
			String skin = extras.getString("skin");
		
			int timestamp = parseIntExtra(extras, "timestmap");
			
			boolean scheduling = false;
			if (id == 4) {
				Album a = PhotoDatabase.findAlbum(context, -1, sid);
				scheduling = (a != null && a.rowId != -1);
			}
			
			if (!scheduling) {				
				
				JSONObject muJson = new JSONObject();
				MemeUtils.putString(muJson, "owner", nickname);
				MemeUtils.putString(muJson, "sid", sid);
				MemeUtils.putString(muJson, "skin", skin);
				MemeUtils.putString(muJson, "name", cal);
				
				alertId = PhotoDatabase.saveAlert(context, alertId, 5, 
					currentDate, currentTime, timestamp, (id == 4) ? 0 : 1,
					cal, 0, 1, muJson.toString(), sid, 
					requestCode = 1073741825);
			}
		}
		
		// alertId stays -1 when a branch skipped the push, when id is not a known category, or
		// when saveAlert refused the alert.
		if (alertId != -1) {
			
			// Unpacks the date and time with Calendar's zero-based month. For example a
			// currentTime of 1405 sets hour 14 and minute 5, with seconds set to 0.
			c.set(currentDate / 10000, currentDate / 100 % 100 - 1, currentDate % 100, 
				currentTime / 100, currentTime % 100, 0);
			
			// The alert's row URI is the intent data, so AlertReceiver can find the stored alert,
			// and the original extras travel along under "data".
			Uri alarm = ContentUris.withAppendedId(PhotoCalendarContract.AlertTable.contentUri, alertId);
			
			Intent intent = new Intent(context, AlertReceiver.class);
			// The explicit package and action, on top of the component, keep the broadcast aimed
			// at this app's AlertReceiver.
			intent.setPackage("com.brilaro.PhotoMemes");
			intent.setAction("com.brilaro.PhotoMemes.service.ALARM_RECEIVER");
			intent.setData(alarm);			
			intent.putExtra("data", extras);
			
			// FLAG_ONE_SHOT lets the PendingIntent be sent only once. FLAG_UPDATE_CURRENT replaces
			// the extras of a matching intent that is still pending.
			PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, 
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP takes a wall-clock time and wakes the device when it arrives.
			am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);					
		}
	}
	
	/**
	 * Records the key along with the current app version, which is what lets getRegistrationKey
	 * accept it.
	 */
	public static void storeRegistration(Context context, 
			String regid, int type, String extra) {
		
	    final SharedPreferences prefs = getGcmPreferences(context);
	    int appVersion = getAppVersion(context);
	    
	    SharedPreferences.Editor editor = prefs.edit();
	    
	    // A null id is stored as "", which getRegistrationKey treats as no key.
	    if (regid != null)
	    	editor.putString("registration_id", regid);
	    else
	    	editor.putString("registration_id", "");

	    editor.putInt("appVersion", appVersion);
	    // A null extra leaves any earlier "registration_extra" in place rather than clearing it.
	    if (extra != null)
	    	editor.putString("registration_extra", extra);
	    editor.putInt("registration_type", type);
	    
	    // commit writes synchronously, so getRegistrationKey sees the new values as soon as this
	    // returns.
	    editor.commit();    
	}
	
	/**
	 * getRegistrationKey and storeRegistration both read and write this private preferences file.
	 */
	public static SharedPreferences getGcmPreferences(Context context) {
	    return context.getSharedPreferences("com.brilaro.PhotoMemes.gcm_token", 
	            Context.MODE_PRIVATE);
	}

	/**
	 * Entry point for a received push. Settings come from PhotoDatabase, and only categories
	 * enabled in the delivery bitmask reach showPushNotification.
	 */
	public static void handlePushMessage(Context context, Bundle extras) {
		
		HashMap<String, String> map = PhotoDatabase.loadSettings(context);
				
		String i = map.get("notification_silence");
		// This value uses the same end * 10000 + start packing as in showPushNotification, with
		// the same 22000800 default.
		int timeRange = (i != null) ? Integer.valueOf(i) : 22000800;
		
		// the sound setting is parsed but not used here
		i = map.get("notification_sound");
		if (i != null) {
			Integer.valueOf(i).intValue();
		}
		
		i = map.get("notification_delivery");
		// Without a stored setting all four category bits (0xf) are on.
		int delivery = (i != null) ? Integer.valueOf(i) : 0xf;

		int type = parseIntExtra(extras, "type");
		int id = (type >> 8) & 0xff;
		boolean pass = true;
		// Bit 8 enables chat (id 6), bit 1 friends (ids 0 and 1), bit 4 content (ids 2 and 3) and
		// bit 2 calendars (ids 4 and 5). For example, delivery 5 lets friend and content pushes
		// through and drops the rest.
		if (id == 6) {
			if ((delivery & 8) == 0) {
				pass = false;
			}
		} else if (id == 0 || id == 1) {
			if ((delivery & 1) == 0) {
				pass = false;
			}
		} else if (id == 2 || id == 3) {
			if ((delivery & 4) == 0) {
				pass = false;
			}
		} else if (id == 4 || id == 5) {
			if ((delivery & 2) == 0) {
				pass = false;
			}
		} else {
			// Category ids outside 0 to 6 are always dropped.
			pass = false;
		}
		
		if (pass) {
			int st = timeRange % 10000;
			int et = timeRange / 10000;
			
			Calendar c = GregorianCalendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			
			int today = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
			int currentTime = c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);

			// showPushNotification reads the clock and the quiet-hours setting itself, so the
			// decision to play sound is made there.
			showPushNotification(context, extras);
		}
	}

	/**
	 * Returns the installed versionCode, or 0 if the package lookup fails.
	 */
	private static int getAppVersion(Context context) {
	    int r = 0;
	    try {
	        PackageInfo pi = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        r = pi.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    return r;
	}
	
}
