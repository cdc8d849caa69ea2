/*
 * Holds one user's profile and friendship data and converts it between four forms: a Bundle (which
 * is also the whole Parcel payload), a database Cursor row, ContentValues for writing that row,
 * and a server JSONObject. writeToParcel writes toBundle(), and the Parcel constructor passes the
 * Bundle it reads to fromBundle, so the bundle keys decide what survives parceling. mergeFrom
 * combines two copies of the same user, using modifiedTime for the profile fields and friendSince
 * for the friendship status.
 */
package com.brilaro.PhotoMemes.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.brilaro.PhotoMemes.engine.ServerApi;
import com.brilaro.PhotoMemes.util.MemeUtils;

import org.json.JSONObject;

public class ApusUser implements Parcelable {
	
	public static final Parcelable.Creator<ApusUser> CREATOR = new ApusUserCreator();

	// row ID if loaded from DB
	private long rowId = -1;
	
	// server ID
	public String serverId = null;
	// last time updated on server
	public int modifiedTime = 0;
	// last time friendship was updated on server
	public int friendSince = 0;
	private int sequence = 0;
	
	private String address;
	public String bio;
	public String nickname;
	public String username;
	
	private String fullName; 
	private double latitude;
	private double longitude;
	
	private int tzOffset;
	private int birthday;
	// avatar URL
	public String avatarUrl;
	// other user information
	private String extra;
	
	// privacy level
	private int privacy;
	// gender
	private int gender;
	// type
	private int accountType;
	private int share;
	
	// friendship status
	public int friendship;

	// e-mail address, from the users table
	public String email;
	
	// the selection type, set to 2 for followers that are not yet selected
	public int selectionType;
	
	public ApusUser() {
	}
	
	/**
	 * Reads the Bundle written by writeToParcel. A null Bundle leaves every field at its declared
	 * default, for example rowId -1.
	 */
	ApusUser(Parcel in) {
		Bundle data = in.readBundle();
		if (data != null) {
			fromBundle(data);
		}
	}
	
	/**
	 * Empty or null strings for fullname, bio, avatar and address are left out, and fromBundle
	 * reads an absent string key as null, so a bio of "" comes back as null. extra, email and
	 * selectionType are not written at all, so a parceled copy leaves them at their defaults.
	 */
	public Bundle toBundle() {
		Bundle data = new Bundle();
		
		data.putString("sid", serverId);
		data.putLong("_id", rowId);
		data.putString("nickname", nickname);
		if (fullName != null && fullName.length() > 0) {
			data.putString("fullname", fullName);
		}

		if (bio != null && bio.length() > 0) {
			data.putString("bio", bio);
		}
		data.putInt("mtime", modifiedTime);
		data.putInt("friendsince", friendSince);
		data.putInt("friendship", friendship);
		
		if (avatarUrl != null && avatarUrl.length() > 0) {
			data.putString("avatar", avatarUrl);
		}
		
		// username is kept even when it is empty, unlike the other optional strings.
		if (username != null) {
			data.putString("username", username);
		}
		data.putInt("type", accountType);
		data.putInt("privacy", privacy);
		data.putInt("share", share);
		
		data.putInt("birthday", birthday);
		data.putInt("tzoffset", tzOffset);
		data.putInt("gender", gender);
		
		data.putDouble("lat", latitude);
		data.putDouble("lng", longitude);
		
		if (address != null && address.length() > 0) {
			data.putString("address", address);
		}		
		return data;
	}
	
	/**
	 * Expects a cursor positioned on a row that has every column named below. The row's _id
	 * becomes rowId, and selectionType is not read.
	 */
	public void fromCursor(Cursor cursor) {
		this.serverId = cursor.getString(cursor.getColumnIndex("sid"));
		this.friendship = cursor.getInt(cursor.getColumnIndex("friendship"));
		this.friendSince = cursor.getInt(cursor.getColumnIndex("friendsince"));
		
		this.address = cursor.getString(cursor.getColumnIndex("address"));
		this.nickname = cursor.getString(cursor.getColumnIndex("nickname"));
		this.fullName = cursor.getString(cursor.getColumnIndex("fullname"));
		this.bio = cursor.getString(cursor.getColumnIndex("bio"));
		this.extra = cursor.getString(cursor.getColumnIndex("extra"));
		this.avatarUrl = cursor.getString(cursor.getColumnIndex("avatar"));
		this.email = cursor.getString(cursor.getColumnIndex("email"));
		
		this.tzOffset = cursor.getInt(cursor.getColumnIndex("tzoffset"));
		this.accountType = cursor.getInt(cursor.getColumnIndex("type"));
		this.privacy = cursor.getInt(cursor.getColumnIndex("privacy"));
		this.birthday = cursor.getInt(cursor.getColumnIndex("birthday"));
		this.gender = cursor.getInt(cursor.getColumnIndex("gender"));
		this.modifiedTime = cursor.getInt(cursor.getColumnIndex("mtime"));
		this.friendship = cursor.getInt(cursor.getColumnIndex("friendship"));
		this.share = cursor.getInt(cursor.getColumnIndex("share"));
		
		this.latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
		this.longitude = cursor.getDouble(cursor.getColumnIndex("lng"));
		this.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		this.username = cursor.getString(cursor.getColumnIndex("username"));
		
	}
	
	/**
	 * Absent int and double keys read as 0 and absent strings as null, so a Bundle from toBundle
	 * restores every field it wrote. A null Bundle instead resets only the ids, times, sequence
	 * and username, and leaves the other fields as they were.
	 */
	public void fromBundle(Bundle data) {
		if (data != null) {
			this.rowId = data.getLong("_id");
			this.serverId = data.getString("sid");
			this.accountType =data.getInt("type");
			this.share = data.getInt("share");
			this.privacy = data.getInt("privacy");
		
			this.friendship = data.getInt("friendship");
			this.friendSince = data.getInt("friendsince");
			this.modifiedTime = data.getInt("mtime");
			this.gender = data.getInt("gender");
			this.birthday = data.getInt("birthday");
			this.tzOffset = data.getInt("tzoffset");
		
			this.nickname = data.getString("nickname");
			this.fullName = data.getString("fullname");
			this.username = data.getString("username");
			this.address = data.getString("address");
		
			this.avatarUrl = data.getString("avatar");
			this.bio = data.getString("bio");
		
			this.latitude = data.getDouble("lat");
			this.longitude = data.getDouble("lng");
		} else {
			this.rowId = -1;
			this.serverId = null;
			this.modifiedTime = 0;
			this.friendSince = 0;
			this.sequence = 0;
			this.username = null;
		}
	}
	
	/**
	 * If the other user data is at least as new (as indicated by mtime), set the
	 * profile fields to its values. The friendship is taken over when the other
	 * user's friendSince is at least as new. Username and serverId are always copied.
	 * 
	 * @return whether profile or friendship fields were taken over
	 */
	public boolean mergeFrom(ApusUser user) {
		boolean changed = false;
		// Ties count as newer. With this.modifiedTime = 100 and user.modifiedTime = 100, the
		// profile is copied and changed becomes true even if nothing differs. With
		// user.modifiedTime = 90, the profile stays. extra and email are never merged.
		if (user.modifiedTime >= this.modifiedTime) {
			this.address = user.address;
			this.nickname = user.nickname;
			this.fullName = user.fullName;
			this.bio = user.bio;
			this.avatarUrl = user.avatarUrl;
			this.latitude = user.latitude;
			this.longitude = user.longitude;
			this.tzOffset = user.tzOffset;
			this.birthday = user.birthday;
			this.gender = user.gender;
			this.privacy = user.privacy;
			this.share = user.share;
			this.accountType = user.accountType;
			changed = true;
		}
		this.username = user.username; // copied regardless of timing
		this.serverId = user.serverId;
		// This check is independent of the profile check, so an older profile can still bring a
		// newer friendship, for example friendSince 50 over 40.
		if (user.friendSince >= this.friendSince) {
			this.friendSince = user.friendSince;
			this.friendship = user.friendship;
			changed = true;
		}
		return changed;
	}

	/**
	 * Builds the row that fromCursor reads back. Every string column is written, as SQL NULL when
	 * the field is null, so an update also clears old values. rowId and email are not included.
	 */
	public ContentValues toContentValues() {
		
		ContentValues values = new ContentValues();
		values.put("sid", serverId);
		
		if (nickname != null) {
			values.put("nickname", nickname);
		} else {
			values.putNull("nickname");
		}
		
		if (fullName != null) {
			values.put("fullname", fullName);
		} else {
			values.putNull("fullname");
		}
		
		if (address != null) {
			values.put("address", address);
		} else {
			values.putNull("address");
		}
		
		if (avatarUrl != null) {
			values.put("avatar", avatarUrl);
		} else {
			values.putNull("avatar");
		}
		
		if (bio != null) {
			values.put("bio", bio);
		} else {
			values.putNull("bio");
		}

		if (extra != null) {
			values.put("extra", extra);
		} else {
			values.putNull("extra");
		}

		values.put("tzoffset", tzOffset);
		values.put("type", accountType);
		values.put("privacy", privacy);
		values.put("birthday", birthday);
		values.put("lat", latitude);
		values.put("lng", longitude);
		values.put("gender", gender);
		values.put("mtime", modifiedTime);
		values.put("friendsince", friendSince);
		values.put("share", share);
		values.put("friendship", friendship);
		
		if (username != null) {
			values.put("username", username);
		} else {
			values.putNull("username");
		}
		return values;
	}
	
	/**
	 * Server keys differ from the column names: id becomes serverId, hash becomes username,
	 * thumbnail becomes the avatar, and status becomes friendship. Int fields whose key is missing
	 * get 0, and extra, email and rowId are left untouched.
	 */
	public void fromJson(JSONObject user) {
		serverId = MemeUtils.optStringOrNull(user, "id");
		address = MemeUtils.optStringOrNull(user, "address");
		bio = MemeUtils.optStringOrNull(user, "bio");
		nickname = MemeUtils.optStringOrNull(user, "nickname");
		fullName = MemeUtils.optStringOrNull(user, "fullname");
		
		// Missing coordinates default to 360.0 instead of the 0 used for the int fields, so an
		// absent position differs from one at 0,0.
		latitude = user.optDouble("lat", 360.0);
		longitude = user.optDouble("lng", 360.0);
		tzOffset = user.optInt("tzoffset");
		
		birthday = user.optInt("birthday", 0);
		gender = user.optInt("gender", 0);
		share = user.optInt("share", 0);
		privacy = user.optInt("privacy", 0);
		friendSince = user.optInt("friend_since", 0);
		friendship = user.optInt("status");
		accountType = user.optInt("account_type");
		modifiedTime = user.optInt("mtime");
		username = MemeUtils.optStringOrNull(user, "hash");
		avatarUrl = MemeUtils.optStringOrNull(user, "thumbnail");

		// The thumbnail value goes through ServerApi.getBlobUrl, and a null result is replaced by
		// a fixed default image address, so after fromJson avatarUrl is never null.
		avatarUrl = ServerApi.getBlobUrl(avatarUrl, false);
		if (avatarUrl == null) {
			avatarUrl = "http://www.app-server.example/static/images/default_avatar.png";
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The flags are ignored; the whole object travels as one Bundle built by toBundle.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBundle(toBundle());
	}
}
