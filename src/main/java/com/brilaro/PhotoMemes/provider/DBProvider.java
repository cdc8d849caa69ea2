/*
 * Serves the app's SQLite database through Android's ContentProvider interface. A UriMatcher turns
 * each incoming URI into a numeric code, and query, insert, update, delete and getType switch on
 * that code to pick a table, a row filter or a special photo query. A nested SQLiteOpenHelper
 * builds the current schema on a fresh install and migrates older files step by step. bulkInsert
 * writes photo rows in one transaction and can park its per-row results in an in-memory map under
 * a caller-chosen tag. A later applyBatch on the fake photos URI, with that tag as its last
 * segment, collects them. Every write notifies observers of the URI it touched.
 */
package com.brilaro.PhotoMemes.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class DBProvider extends ContentProvider {
    // Attributes
    private static final UriMatcher uriMatcher;
    /**
     * Set once in onCreate and read by every CRUD method. SQLiteOpenHelper opens the file lazily
     * on the first getWritableDatabase or getReadableDatabase call and afterwards hands back the
     * same SQLiteDatabase object. That is why the transaction begun in applyBatch also covers the
     * insert, update and delete calls that super.applyBatch makes.
     */
    private DatabaseHelper dbHelper;
    /**
     * Maps a tag string to the ContentProviderResult array that bulkInsert produced for it.
     * bulkInsert adds an entry only when its last ContentValues is a type -1 marker. applyBatch
     * removes the entry the first time it is asked for, so each tag can be collected once. Entries
     * live only in memory in this provider instance. A tag that is never collected stays in the
     * map, and storing the same tag again replaces the earlier array.
     */
    private final HashMap<String, Object> pendingBatchResults = new HashMap<String, Object>();

    // UriMatcher: even codes address a single row, odd codes a whole table
    static {
        // NO_MATCH is the code for the root. Any URI without a registered pattern makes match
        // return -1. The switch statements send that to their default branch and an
        // IllegalArgumentException, except in bulkInsert, whose switch has no default.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // All patterns share one authority, and each table gets two codes: the bare name for the
        // whole table and name/# for one row. Here # matches only a numeric segment, which later
        // code reads back with getPathSegments().get(1). insert accepts only the whole-table
        // codes.
        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Photos", 1);
        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Photos/#", 2);
        // Codes 33 and 34 address no single row. query answers them with hand-written SQL: the
        // per-day cover photos and the list of distinct months. getType reports them as photo
        // directories, and insert, update and delete throw for them. Because cover and month are
        // not numeric, they never collide with Photos/#.
        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Photos/cover", 33);
        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Photos/month", 34);
        // Codes 37 and 38 are recognised only by getType. applyBatch does not use them; it spots
        // the fake photos URI by comparing string prefixes. query, insert, update and delete throw
        // for these codes.
        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Photos/fake", 37);
        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Photos/fake/#", 38);

        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Sites", 3);
        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Sites/#", 4);

        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Posts", 5);
        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Posts/#", 6);

        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Comments", 7);
        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Comments/#", 8);

        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Settings", 9);
        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Settings/#", 10);

        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Calendars", 11);
        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Calendars/#", 12);

        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Skins", 13);
        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Skins/#", 14);

        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "System", 15);
        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "System/#", 16);

        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Weather", 17);
        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Weather/#", 18);

        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Alert", 19);
        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Alert/#", 20);

        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Event", 21);
        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Event/#", 22);

        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "ActionLog", 23);
        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "ActionLog/#", 24);

        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "HashLog", 25);
        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "HashLog/#", 26);

        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "ImportLink", 27);
        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "ImportLink/#", 28);

        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Account", 29);
        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Account/#", 30);

        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Users", 31);
        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Users/#", 32);

        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Tags", 35);
        uriMatcher.addURI("com.brilaro.PhotoMemes.provider.PhotoCalendarDB", "Tags/#", 36);

    }

    // Projection maps
    private static final HashMap<String, String> photosProjection;
    private static final HashMap<String, String> sitesProjection;
    private static final HashMap<String, String> postsProjection;
    private static final HashMap<String, String> commentsProjection;
    private static final HashMap<String, String> settingsProjection;
    private static final HashMap<String, String> calendarsProjection;
    private static final HashMap<String, String> skinsProjection;
    private static final HashMap<String, String> systemProjection;
    private static final HashMap<String, String> weatherProjection;
    private static final HashMap<String, String> alertProjection;
    private static final HashMap<String, String> eventsProjection;
    private static final HashMap<String, String> actionLogProjection;
    private static final HashMap<String, String> hashLogProjection;
    private static final HashMap<String, String> importLinkProjection;
    private static final HashMap<String, String> accountProjection;
    private static final HashMap<String, String> usersProjection;
    private static final HashMap<String, String> tagsProjection;

    static{
        // Photos
        photosProjection = new HashMap<String, String>();
        // Each projection map pairs a column name with itself, so it renames nothing. Set on
        // SQLiteQueryBuilder, it decides which columns a whole-table query may name. A null
        // projection selects every mapped column, and the builder rejects a requested column that
        // is not a key. Only the whole-table codes in query install a map; single-row codes query
        // without one.
        photosProjection.put("_id", "_id");
        photosProjection.put("ctime", "ctime");
        photosProjection.put("content", "content");
        photosProjection.put("preview", "preview");
        photosProjection.put("path", "path");
        photosProjection.put("media", "media");
        photosProjection.put("mtime", "mtime");
        photosProjection.put("month", "month");
        photosProjection.put("label", "label");
        photosProjection.put("desc", "desc");
        photosProjection.put("lat", "lat");
        photosProjection.put("lng", "lng");
        photosProjection.put("altitude", "altitude");
        photosProjection.put("day", "day");
        photosProjection.put("time", "time");
        photosProjection.put("geotagging", "geotagging");
        photosProjection.put("type", "type");
        photosProjection.put("calendar", "calendar");
        photosProjection.put("manual", "manual");
        photosProjection.put("cover", "cover");

        photosProjection.put("share", "share");
        photosProjection.put("edit", "edit");
        photosProjection.put("target", "target");
        photosProjection.put("owner", "owner");
        photosProjection.put("status", "status");
        photosProjection.put("post_id", "post_id");
        photosProjection.put("media_uri", "media_uri");
        photosProjection.put("edit_time", "edit_time");
        photosProjection.put("weather", "weather");
        photosProjection.put("h_temp", "h_temp");
        photosProjection.put("l_temp", "l_temp");
        photosProjection.put("attr", "attr");
        photosProjection.put("extra", "extra");
        photosProjection.put("tags", "tags");
        photosProjection.put("sid", "sid");
        photosProjection.put("loc_type", "loc_type");
        // Every key here must exist as a column of photos on every path to version 35. loc_type
        // and meta reach older files only through the oldVersion <= 34 block. A new column
        // therefore needs an entry in onCreate, in onUpgrade and in this map together.
        photosProjection.put("meta", "meta");

        // Sites
        sitesProjection = new HashMap<String, String>();
        // Keys mirror CREATE TABLE sites, including the columns the oldVersion <= 25 block adds to
        // older files with ALTER.
        sitesProjection.put("_id", "_id");
        sitesProjection.put("token", "token");
        sitesProjection.put("secret", "secret");
        sitesProjection.put("uid", "uid");
        sitesProjection.put("username", "username");
        sitesProjection.put("type", "type");
        sitesProjection.put("timestamp", "timestamp");
        sitesProjection.put("permission", "permission");
        sitesProjection.put("fullname", "fullname");
        sitesProjection.put("email", "email");
        sitesProjection.put("sitename", "sitename");
        sitesProjection.put("sid", "sid");
        sitesProjection.put("avatar", "avatar");
        sitesProjection.put("extra", "extra");
        sitesProjection.put("expire", "expire");
        sitesProjection.put("owner", "owner");

        // Posts
        postsProjection = new HashMap<String, String>();
        // posts reuses most photo column names and adds counters and blobs. On old files,
        // edit_time, o_blob and blob exist only after the oldVersion <= 31 block, and meta and
        // loc_type only after the oldVersion <= 34 block.
        postsProjection.put("_id", "_id");
        postsProjection.put("media", "media");
        postsProjection.put("post", "post");
        postsProjection.put("sid", "sid");
        postsProjection.put("status", "status");
        postsProjection.put("timestamp", "timestamp");
        postsProjection.put("calendar", "calendar");

        postsProjection.put("content", "content");
        postsProjection.put("preview", "preview");

        postsProjection.put("mtime", "mtime");
        postsProjection.put("ctime", "ctime");
        postsProjection.put("month", "month");
        postsProjection.put("label", "label");
        postsProjection.put("desc", "desc");
        postsProjection.put("lat", "lat");
        postsProjection.put("lng", "lng");
        postsProjection.put("altitude", "altitude");
        postsProjection.put("day", "day");
        postsProjection.put("time", "time");
        postsProjection.put("geotagging", "geotagging");
        postsProjection.put("type", "type");
        postsProjection.put("cover", "cover");
        postsProjection.put("share", "share");
        postsProjection.put("edit", "edit");
        postsProjection.put("target", "target");
        postsProjection.put("owner", "owner");
		postsProjection.put("manual", "manual");
		postsProjection.put("attr", "attr");
        postsProjection.put("sites", "sites");
        postsProjection.put("likes", "likes");
        postsProjection.put("reviews", "reviews");
        postsProjection.put("views", "views");
        postsProjection.put("albums", "albums");
        postsProjection.put("edit_time", "edit_time");
        postsProjection.put("o_blob", "o_blob");
        postsProjection.put("blob", "blob");
        postsProjection.put("loc_type", "loc_type");
        postsProjection.put("meta", "meta");
        // Comments
        commentsProjection = new HashMap<String, String>();
        commentsProjection.put("_id", "_id");
        commentsProjection.put("media", "media");
        commentsProjection.put("post", "post");
        commentsProjection.put("sid", "sid");
        commentsProjection.put("author_id", "author_id");
        commentsProjection.put("author", "author");
        commentsProjection.put("timestamp", "timestamp");
        commentsProjection.put("body", "body");
        commentsProjection.put("calendar", "calendar");
        commentsProjection.put("target", "target");

        // Settings
        settingsProjection = new HashMap<String, String>();
        settingsProjection.put("_id", "_id");
        settingsProjection.put("name", "name");
        settingsProjection.put("value", "value");
        settingsProjection.put("type", "type");

        // Calendars
        calendarsProjection = new HashMap<String, String>();
        // sid and new_share come from the oldVersion <= 30 block and password from the oldVersion
        // <= 32 block; the keys must match those added columns exactly.
        calendarsProjection.put("_id", "_id");
        calendarsProjection.put("name", "name");
        calendarsProjection.put("skin", "skin");
        calendarsProjection.put("type", "type");
        calendarsProjection.put("ctime", "ctime");
        calendarsProjection.put("mtime", "mtime");

        calendarsProjection.put("share", "share");
        calendarsProjection.put("edit", "edit");
        calendarsProjection.put("owner", "owner");
        calendarsProjection.put("post_id", "post_id");
        calendarsProjection.put("status", "status");
        calendarsProjection.put("sid", "sid");
        calendarsProjection.put("edit_time", "edit_time");
        calendarsProjection.put("new_share", "new_share");
        calendarsProjection.put("password", "password");

        // Skins
        skinsProjection = new HashMap<String, String>();
        skinsProjection.put("_id", "_id");
        skinsProjection.put("name", "name");
        skinsProjection.put("label", "label");
        skinsProjection.put("type", "type");
        skinsProjection.put("path", "path");
        skinsProjection.put("version", "version");
        skinsProjection.put("sid", "sid");
        // System
        systemProjection = new HashMap<String, String>();
        systemProjection.put("_id", "_id");
        systemProjection.put("name", "name");
        systemProjection.put("value", "value");
        systemProjection.put("time", "time");

        // Weather
        weatherProjection = new HashMap<String, String>();
        weatherProjection.put("_id", "_id");
        weatherProjection.put("cloud", "cloud");
        weatherProjection.put("code", "code");
        weatherProjection.put("day", "day");
        weatherProjection.put("desc", "desc");
        weatherProjection.put("high", "high");
        weatherProjection.put("low", "low");
        weatherProjection.put("humidity", "humidity");
        weatherProjection.put("icon", "icon");
        weatherProjection.put("precimm", "precimm");
        weatherProjection.put("pressure", "pressure");
        weatherProjection.put("time", "time");
        weatherProjection.put("visibility", "visibility");
        weatherProjection.put("wind_dir", "wind_dir");
        weatherProjection.put("wind_speed", "wind_speed");
        weatherProjection.put("current", "current");

        alertProjection = new HashMap<String, String>();
        alertProjection.put("_id", "_id");
        // Keys keep the column spellings of CREATE TABLE alert, atter included. On upgraded files,
        // extra, active, alert_key and no_id exist only after the oldVersion <= 33 block.
        alertProjection.put("atter", "atter");
        alertProjection.put("data", "data");
        alertProjection.put("day", "day");
        alertProjection.put("media", "media");
        alertProjection.put("target", "target");
        alertProjection.put("time", "time");
        alertProjection.put("type", "type");
        alertProjection.put("calendar", "calendar");
        alertProjection.put("active", "active");
        alertProjection.put("extra", "extra");
        alertProjection.put("alert_key", "alert_key");
        alertProjection.put("no_id", "no_id");

        eventsProjection = new HashMap<String, String>();
        eventsProjection.put("_id", "_id");
        eventsProjection.put("avatar", "avatar");
        eventsProjection.put("content", "content");
        eventsProjection.put("ctime", "ctime");
        eventsProjection.put("media", "media");
        eventsProjection.put("owner", "owner");
        eventsProjection.put("sid", "sid");
        eventsProjection.put("status", "status");
        eventsProjection.put("type", "type");
        eventsProjection.put("who", "who");

        actionLogProjection = new HashMap<String, String>();
        actionLogProjection.put("_id", "_id");
        actionLogProjection.put("calendar", "calendar");
        actionLogProjection.put("day", "day");
        actionLogProjection.put("local_id", "local_id");
        actionLogProjection.put("mtime", "mtime");
        actionLogProjection.put("nvalue", "nvalue");
        actionLogProjection.put("svalue", "svalue");
        actionLogProjection.put("remote_id", "remote_id");
        actionLogProjection.put("timestamp", "timestamp");
        actionLogProjection.put("action_type", "action_type");
        // local_str reaches older files through the oldVersion <= 31 block, as does datakey in
        // hash_log below.
        actionLogProjection.put("local_str", "local_str");

        hashLogProjection = new HashMap<String, String>();
        hashLogProjection.put("_id", "_id");
        hashLogProjection.put("fhash", "fhash");
        hashLogProjection.put("thash", "thash");
        hashLogProjection.put("height", "height");
        hashLogProjection.put("media", "media");
        hashLogProjection.put("path", "path");
        hashLogProjection.put("sid", "sid");
        hashLogProjection.put("width", "width");
        hashLogProjection.put("datakey", "datakey");


        importLinkProjection = new HashMap<String, String>();
        importLinkProjection.put("_id", "_id");
        importLinkProjection.put("media", "media");
        importLinkProjection.put("path", "path");

        // account and users share most column names. account alone has the upload_ fields, pwd,
        // tmp_pwd, email2, purchases and event_cursor, while users alone has share, friendship and
        // friendsince. A column requested through the other table's URI is rejected by that
        // table's projection map.
        accountProjection = new HashMap<String, String>();
        accountProjection.put("_id", "_id");
        accountProjection.put("address", "address");
        accountProjection.put("bio", "bio");
        accountProjection.put("birthday", "birthday");
        accountProjection.put("ctime", "ctime");
        accountProjection.put("mtime", "mtime");
        accountProjection.put("email", "email");
        accountProjection.put("extra", "extra");
        accountProjection.put("favorites", "favorites");
        accountProjection.put("friends", "friends");
        accountProjection.put("fullname", "fullname");
        accountProjection.put("gender", "gender");
        accountProjection.put("lat", "lat");
        accountProjection.put("lng", "lng");
        accountProjection.put("email2", "email2");
        accountProjection.put("nickname", "nickname");
        accountProjection.put("phone", "phone");
        accountProjection.put("avatar", "avatar");
        accountProjection.put("photos", "photos");
        accountProjection.put("albums", "albums");
        accountProjection.put("privacy", "privacy");
        accountProjection.put("purchases", "purchases");
        accountProjection.put("sid", "sid");
        accountProjection.put("tzoffset", "tzoffset");
        accountProjection.put("type", "type");
        accountProjection.put("upload", "upload");
        accountProjection.put("upload_id", "upload_id");
        accountProjection.put("upload_key", "upload_key");
        accountProjection.put("upload_secret", "upload_secret");
        accountProjection.put("username", "username");
        accountProjection.put("pwd", "pwd");
        accountProjection.put("tmp_pwd", "tmp_pwd");
        accountProjection.put("event_cursor", "event_cursor");

        usersProjection = new HashMap<String, String>();
        usersProjection.put("_id", "_id");
        usersProjection.put("address", "address");
        usersProjection.put("bio", "bio");
        usersProjection.put("birthday", "birthday");
        usersProjection.put("ctime", "ctime");
        usersProjection.put("mtime", "mtime");
        usersProjection.put("email", "email");
        usersProjection.put("extra", "extra");
        usersProjection.put("favorites", "favorites");
        usersProjection.put("friends", "friends");
        usersProjection.put("albums", "albums");
        usersProjection.put("fullname", "fullname");
        usersProjection.put("gender", "gender");
        usersProjection.put("lat", "lat");
        usersProjection.put("lng", "lng");
        usersProjection.put("nickname", "nickname");
        usersProjection.put("phone", "phone");
        usersProjection.put("avatar", "avatar");
        usersProjection.put("photos", "photos");
        usersProjection.put("privacy", "privacy");
        usersProjection.put("sid", "sid");
        usersProjection.put("tzoffset", "tzoffset");
        usersProjection.put("type", "type");
        usersProjection.put("share", "share");
        usersProjection.put("friendship", "friendship");
        usersProjection.put("friendsince", "friendsince");
        usersProjection.put("username", "username");

        // The tags table is seeded with a 'none' row whose total is -1, both in onCreate and in
        // the oldVersion <= 30 upgrade block.
        tagsProjection = new HashMap<String, String>();
        tagsProjection.put("_id", "_id");
        tagsProjection.put("name", "name");
        tagsProjection.put("total", "total");
    }

    // Database helper for creating the db
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Passes the file name photomemes.db and schema version 35 to SQLiteOpenHelper. When a
         * file with a lower stored version is opened, onUpgrade runs with that version as
         * oldVersion. A file that does not exist yet goes through onCreate only. Raising this
         * number requires a matching guarded block in onUpgrade and the same columns in onCreate.
         * Otherwise fresh and upgraded databases end up with different schemas.
         */
        DatabaseHelper(Context context) {
            super(context, "photomemes.db", null, 35);
        }

        /**
         * Builds the whole version-35 schema in one pass, so a fresh install never runs any
         * onUpgrade block. It then seeds eight skins, one default calendar and the 'none' tag.
         * SQLiteOpenHelper runs this inside a transaction, so a failing statement rolls back
         * everything created here.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            // Create photos table
            db.execSQL("CREATE TABLE photos (_id INTEGER PRIMARY KEY,content TEXT, preview TEXT, path TEXT, media TEXT,ctime INTEGER, month INTEGER, day INTEGER, time INTEGER, type INTEGER, mtime INTEGER,desc TEXT, label TEXT, lat REAL, lng REAL, altitude REAL, geotagging INTEGER, calendar INTERGER, manual INTEGER, share INTEGER, edit INTEGER, target INTEGER, status INTEGER, owner TEXT, cover INTEGER, post_id INTEGER, media_uri TEXT,edit_time TEXT, weather TEXT, h_temp INTEGER, l_temp INTEGER, attr TEXT,tags TEXT, extra TEXT,sid TEXT, loc_type INTEGER, meta TEXT);");

            // Create sites table
            db.execSQL("CREATE TABLE sites (_id INTEGER PRIMARY KEY,token TEXT, secret TEXT, uid TEXT, username TEXT, type INTEGER, timestamp INTEGER,sid TEXT, expire INTEGER, email TEXT, fullname TEXT, sitename TEXT, owner TEXT, permission TEXT, avatar TEXT, extra TEXT);");

            // Create posts table
            db.execSQL("CREATE TABLE posts (_id INTEGER PRIMARY KEY,media INTEGER,calendar INTEGER, post TEXT, sid INTEGER, status INTEGER, timestamp INTEGER,type INTEGER,albums TEXT, sites INTEGER, mtime INTEGER,ctime INTEGER, target INTEGER, share INTEGER, edit INTEGER,month INTEGER,day INTEGER, time INTEGER, manual INTEGER,likes INTEGER, reviews INTEGER,views INTEGER, geotagging INTEGER, lat REAL, lng REAL, altitude REAL, cover TEXT,attr TEXT,desc TEXT,label TEXT,preview TEXT,content TEXT,owner TEXT, edit_time TEXT, o_blob TEXT, blob TEXT, loc_type INTEGER, meta TEXT);");

            // Create comments table
            db.execSQL("CREATE TABLE comments (_id INTEGER PRIMARY KEY,media INTEGER, calendar INTEGER, post TEXT, sid INTEGER, author TEXT, author_id TEXT, body TEXT, timestamp INTEGER,target INTEGER);");

            // Create settings table
            db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY,name TEXT, value TEXT, type INTEGER);");

            // Create calendars table
            db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY,name TEXT, skin INTEGER, type INTEGER,share INTEGER, edit INTEGER,ctime INTEGER, mtime INTEGER, status INTEGER, post_id INTEGER, owner TEXT, edit_time TEXT, sid TEXT, new_share INTEGER, password TEXT);");

            // path and sid stay NULL for the seeded skins below. version is 0 for them, the same
            // value the oldVersion <= 25 block writes into existing skins.
            db.execSQL("CREATE TABLE skins (_id INTEGER PRIMARY KEY,name TEXT, label TEXT, type INTEGER, path TEXT,sid TEXT,version INTEGER);");

            // Create system table
            db.execSQL("CREATE TABLE system (_id INTEGER PRIMARY KEY,name TEXT, value TEXT, time INTEGER);");

            // The oldVersion <= 25 block repeats this CREATE with IF NOT EXISTS and the same
            // columns, so both statements must change together.
            db.execSQL("CREATE TABLE weather (_id INTEGER PRIMARY KEY, day INTEGER, time INTEGER, high INTEGER, low INTEGER, precimm INTEGER, code TEXT, desc TEXT, icon TEXT, wind_speed INTEGER, wind_dir INTEGER, humidity INTEGER, visibility INTEGER, pressure INTEGER, cloud INTEGER, current TEXT);");

            db.execSQL("CREATE TABLE alert (_id INTEGER PRIMARY KEY,day INTEGER, time INTEGER, type INTEGER, target INTEGER, atter INTEGER, data TEXT, media INTEGER, calendar INTEGER, extra TEXT, active INTEGER, alert_key TEXT, no_id INTEGER);");

			db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY,who TEXT, ctime INTEGER, type INTEGER, owner TEXT, media TEXT, avatar TEXT, content TEXT, status INTEGER, sid TEXT);");

            db.execSQL("CREATE TABLE action_log (_id INTEGER PRIMARY KEY,local_id INTEGER, remote_id TEXT,calendar INTEGER, nvalue INTEGER, svalue TEXT, mtime INTEGER, day INTEGER, timestamp INTEGER, action_type INTEGER, local_str TEXT);");

			db.execSQL("CREATE TABLE hash_log (_id INTEGER PRIMARY KEY,path TEXT, media INTEGER, sid TEXT, fhash TEXT, thash TEXT, width INTEGER, height INTEGER,datakey TEXT);");

			db.execSQL("CREATE TABLE import_link (_id INTEGER PRIMARY KEY,path TEXT, media INTEGER);");

            // account is also created, verbatim, with IF NOT EXISTS in the oldVersion <= 25 block,
            // and no later block alters it. Any new account column needs both statements plus an
            // ALTER block.
            db.execSQL("CREATE TABLE account (_id INTEGER PRIMARY KEY, upload_secret TEXT,favorites INTEGR, address TEXT,sid TEXT, nickname TEXT,fullname TEXT,tzoffset INTEGER,type INTEGER,purchases INTEGER, upload_id TEXT,avatar TEXT,privacy INTEGER, email TEXT, email2 TEXT, birthday INTEGER, upload INTEGER, lat DOUBLE, lng DOUBLE, friends INTEGER, bio TEXT, albums INTEGER, upload_key TEXT, username TEXT,photos INTEGER, gender INTEGER,event_cursor TEXT,phone TEXT,extra TEXT, mtime INTEGER, ctime INTEGER, pwd TEXT, tmp_pwd TEXT);");

			db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY,favorites INTEGR, address TEXT,sid TEXT, nickname TEXT,fullname TEXT,tzoffset INTEGER,type INTEGER,avatar TEXT,privacy INTEGER, email TEXT, birthday INTEGER,  lat DOUBLE, lng DOUBLE, friends INTEGER,  bio TEXT, albums INTEGER, username TEXT,photos INTEGER, gender INTEGER,phone TEXT,extra TEXT, mtime INTEGER, ctime INTEGER, share INTEGER, friendship INTEGER, friendsince INTEGER);");

            db.execSQL("CREATE TABLE tags (_id INTEGER PRIMARY KEY,name TEXT, total INTEGER);");

            // Seeds the eight built-in skins, all with type 0 and version 0. On this fresh table
            // SQLite gives them _id 1 to 8 in this order, because an INTEGER PRIMARY KEY takes the
            // next value after the largest one present.
            db.execSQL(String.format(Locale.US, "INSERT INTO skins (name, label, type, version) VALUES ('%s','%s', %d, %d)",
                    "default","default", 0,0));

            db.execSQL(String.format(Locale.US, "INSERT INTO skins (name, label, type, version) VALUES ('%s','%s', %d,  %d)",
                    "red","red", 0,0));

            db.execSQL(String.format(Locale.US, "INSERT INTO skins (name, label, type, version) VALUES ('%s','%s', %d,  %d)",
                    "blue","blue", 0,0));

            db.execSQL(String.format(Locale.US, "INSERT INTO skins (name, label, type, version) VALUES ('%s','%s', %d,  %d)",
                    "green","green",0,0));

            db.execSQL(String.format(Locale.US, "INSERT INTO skins (name, label, type, version) VALUES ('%s','%s', %d,  %d)",
                    "old","old",0,0));

            db.execSQL(String.format(Locale.US, "INSERT INTO skins (name, label, type, version) VALUES ('%s','%s', %d,  %d)",
                    "leather","leather",0,0));

            db.execSQL(String.format(Locale.US, "INSERT INTO skins (name, label, type, version) VALUES ('%s','%s', %d,  %d)",
                    "wood","wood",0,0));

            db.execSQL(String.format(Locale.US, "INSERT INTO skins (name, label, type, version) VALUES ('%s','%s', %d,  %d)",
                    "wood_light","wood_light",0,0));

            long now = System.currentTimeMillis();
            // Turns milliseconds into whole seconds and subtracts a fixed constant. Worked
            // example: a clock reading of 1,300,000,000,000 ms gives 1,300,000,000 s. Minus
            // 1,252,479,600 that is 47,520,400, which fits the int cast below. This scaled value
            // is what the seeded calendar gets as ctime and mtime.
            now =  now/1000 - 1252479600 ;
            int nowOffset = (int)now;

            // Seeds one calendar named My calendar with skin 3, type 0, share and edit 0, status
            // 0, post_id -1, owner SELF_OWNER and new_share 0, and with ctime equal to mtime. sid,
            // edit_time and password stay NULL on a fresh install.
            db.execSQL(String.format(Locale.US, "INSERT INTO calendars (name, skin, type, share, edit, ctime, mtime, post_id, status, owner,new_share) VALUES ('%s',%d, %d, %d, %d, %d, %d, %d, %d, '%s', %d)",
                    "My calendar",3,0, 0,
                    0, nowOffset,nowOffset,-1,0,
                    "SELF_OWNER",0));

            // 'none' with total -1 is the only seeded tag. The oldVersion <= 30 block inserts the
            // same row, so both fresh and upgraded files contain it.
            db.execSQL("INSERT INTO tags (name, total) VALUES ('none',-1)");
            // Index on photos.calendar for photo lookups that filter by calendar.
            db.execSQL("CREATE INDEX photo_calendar_idx ON photos(calendar);");


        }

        /**
         * Runs once per open when the stored version is below 35, inside a transaction that
         * SQLiteOpenHelper opens. The if blocks are not exclusive: every block whose bound is at
         * least oldVersion runs, in file order. For example, a file at version 30 passes through
         * the <= 30, <= 31, <= 32, <= 33 and <= 34 blocks and ends with the columns onCreate
         * makes. A file at version 26 skips the first block and starts at <= 27. Blocks must stay
         * in ascending order, because later ALTERs assume earlier ones ran.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Largest step. It adds sharing and ownership columns to existing photos, posts,
            // calendars, sites, comments and skins, backfills defaults for some of them, and
            // creates the tables that files of this age may lack.
            if (oldVersion <= 25){
                // Captured in milliseconds and written unchanged into calendars ctime and mtime
                // further down.
                long now = System.currentTimeMillis();
                db.execSQL("ALTER TABLE photos ADD target INTEGER");
                db.execSQL("ALTER TABLE photos ADD share INTEGER");
                db.execSQL("ALTER TABLE photos ADD edit INTEGER");
                db.execSQL("ALTER TABLE photos ADD status INTEGER");
                db.execSQL("ALTER TABLE photos ADD cover INTEGER");
                db.execSQL("ALTER TABLE photos ADD owner TEXT");

                db.execSQL("ALTER TABLE photos ADD post_id INTEGER");


                // Backfills existing photos with the same defaults bulkInsert binds for new rows:
                // status 0, cover -1, target 0, share 0, edit 0, owner SELF_OWNER and post_id -1.
                // Without it, these new columns would read NULL for old rows.
                db.execSQL(String.format(Locale.US,
                        "UPDATE photos SET status = %d, cover = -1,target = 0,share = %d, edit = %d, owner = '%s', post_id = -1 ",
                        0, 0, 0, "SELF_OWNER"));

                // posts gets the photo-like columns it lacks. None are backfilled here, so
                // existing posts keep NULL in each of them.
                db.execSQL("ALTER TABLE posts ADD type INTEGER");
                db.execSQL("ALTER TABLE posts ADD sites INTEGER");

                db.execSQL("ALTER TABLE posts ADD mtime INTEGER");
                db.execSQL("ALTER TABLE posts ADD ctime INTEGER");


                db.execSQL("ALTER TABLE posts ADD target INTEGER");
                db.execSQL("ALTER TABLE posts ADD share INTEGER");
                db.execSQL("ALTER TABLE posts ADD edit INTEGER");
                db.execSQL("ALTER TABLE posts ADD month INTEGER");
                db.execSQL("ALTER TABLE posts ADD day INTEGER");
                db.execSQL("ALTER TABLE posts ADD time INTEGER");

                db.execSQL("ALTER TABLE posts ADD likes INTEGER");
                db.execSQL("ALTER TABLE posts ADD views INTEGER");
                db.execSQL("ALTER TABLE posts ADD reviews INTEGER");

                db.execSQL("ALTER TABLE posts ADD geotagging INTEGER");
                db.execSQL("ALTER TABLE posts ADD manual INTEGER");

                db.execSQL("ALTER TABLE posts ADD lat REAL");
                db.execSQL("ALTER TABLE posts ADD lng REAL");
                db.execSQL("ALTER TABLE posts ADD altitude REAL");

                db.execSQL("ALTER TABLE posts ADD owner TEXT");

                db.execSQL("ALTER TABLE posts ADD content TEXT");
                db.execSQL("ALTER TABLE posts ADD preview TEXT");

                db.execSQL("ALTER TABLE posts ADD label TEXT");
                db.execSQL("ALTER TABLE posts ADD desc TEXT");
                db.execSQL("ALTER TABLE posts ADD attr TEXT");
                db.execSQL("ALTER TABLE posts ADD cover TEXT");

                db.execSQL("ALTER TABLE posts ADD albums TEXT");
                db.execSQL("ALTER TABLE comments ADD target INTEGER");

                db.execSQL("ALTER TABLE skins ADD path TEXT");
                db.execSQL("ALTER TABLE skins ADD version INTEGER");
                db.execSQL("ALTER TABLE skins ADD sid TEXT");
                // Existing skins get version 0, the value the seeded skins carry on a fresh
                // install.
                db.execSQL("UPDATE skins SET  version = 0 ");

                db.execSQL("ALTER TABLE calendars ADD share INTEGER");
                db.execSQL("ALTER TABLE calendars ADD edit INTEGER");
                db.execSQL("ALTER TABLE calendars ADD mtime INTEGER");
                db.execSQL("ALTER TABLE calendars ADD ctime INTEGER");
                db.execSQL("ALTER TABLE calendars ADD status INTEGER");
                db.execSQL("ALTER TABLE calendars ADD post_id INTEGER");
                db.execSQL("ALTER TABLE calendars ADD owner TEXT");

                // Existing calendars get status 0, post_id -1, share and edit 0 and owner
                // SELF_OWNER. The millisecond time captured above becomes both ctime and mtime.
                db.execSQL(String.format(Locale.US,
                        "UPDATE calendars SET status = %d, post_id = -1,share = %d, edit = %d, owner = '%s',ctime = %d, mtime = %d ",
                        0, 0, 0, "SELF_OWNER", now, now));

                // sites gains owner, contact and token-lifetime columns; existing rows keep NULL
                // in all of them.
                db.execSQL("ALTER TABLE sites ADD owner TEXT");
                db.execSQL("ALTER TABLE sites ADD email TEXT");
                db.execSQL("ALTER TABLE sites ADD fullname TEXT");

                db.execSQL("ALTER TABLE sites ADD extra TEXT");
                db.execSQL("ALTER TABLE sites ADD sitename TEXT");
                db.execSQL("ALTER TABLE sites ADD sid TEXT");
                db.execSQL("ALTER TABLE sites ADD permission TEXT");
                db.execSQL("ALTER TABLE sites ADD expire INTEGER");
                db.execSQL("ALTER TABLE sites ADD avatar TEXT");



                // IF NOT EXISTS lets this run whether or not the table is already there. These
                // CREATE statements describe tables at an older shape: alert, action_log and
                // hash_log lack columns that the <= 31 and <= 33 blocks add later. Adding those
                // columns here would make the later ALTERs fail with a duplicate-column error.
                db.execSQL("CREATE TABLE IF NOT EXISTS weather (_id INTEGER PRIMARY KEY, day INTEGER, time INTEGER, high INTEGER, low INTEGER, precimm INTEGER, code TEXT, desc TEXT, icon TEXT, wind_speed INTEGER, wind_dir INTEGER, humidity INTEGER, visibility INTEGER, pressure INTEGER, cloud INTEGER, current TEXT);");

                // alert is created with calendar but without extra, active, alert_key and no_id.
                // The <= 33 block adds those four, and the <= 31 block skips its calendar ALTER
                // for files that came through here.
                db.execSQL("CREATE TABLE IF NOT EXISTS alert (_id INTEGER PRIMARY KEY,day INTEGER, time INTEGER, type INTEGER, target INTEGER, atter INTEGER, data TEXT, media INTEGER, calendar INTEGER);");

                db.execSQL("CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY,who TEXT, ctime INTEGER, type INTEGER, owner TEXT, media TEXT, avatar TEXT, content TEXT, status INTEGER, sid TEXT);");

                // No local_str column yet; the <= 31 block adds it for every file that reaches
                // this point.
                db.execSQL("CREATE TABLE IF NOT EXISTS action_log (_id INTEGER PRIMARY KEY,local_id INTEGER, remote_id TEXT,calendar INTEGER, nvalue INTEGER, svalue TEXT, mtime INTEGER, day INTEGER, timestamp INTEGER, action_type INTEGER);");

                // No datakey column yet; the <= 31 block adds it.
                db.execSQL("CREATE TABLE IF NOT EXISTS hash_log (_id INTEGER PRIMARY KEY,path TEXT, media INTEGER, sid TEXT, fhash TEXT, thash TEXT, width INTEGER, height INTEGER);");

                db.execSQL("CREATE TABLE IF NOT EXISTS import_link (_id INTEGER PRIMARY KEY,path TEXT, media INTEGER);");

                db.execSQL("CREATE TABLE IF NOT EXISTS account (_id INTEGER PRIMARY KEY, upload_secret TEXT,favorites INTEGR, address TEXT,sid TEXT, nickname TEXT,fullname TEXT,tzoffset INTEGER,type INTEGER,purchases INTEGER, upload_id TEXT,avatar TEXT,privacy INTEGER, email TEXT, email2 TEXT, birthday INTEGER, upload INTEGER, lat DOUBLE, lng DOUBLE, friends INTEGER, bio TEXT, albums INTEGER, upload_key TEXT, username TEXT,photos INTEGER, gender INTEGER,event_cursor TEXT,phone TEXT,extra TEXT, mtime INTEGER, ctime INTEGER, pwd TEXT, tmp_pwd TEXT);");

			    db.execSQL("CREATE TABLE IF NOT EXISTS users (_id INTEGER PRIMARY KEY,favorites INTEGR, address TEXT,sid TEXT, nickname TEXT,fullname TEXT,tzoffset INTEGER,type INTEGER,avatar TEXT,privacy INTEGER, email TEXT, birthday INTEGER,  lat DOUBLE, lng DOUBLE, friends INTEGER,  bio TEXT, albums INTEGER, username TEXT,photos INTEGER, gender INTEGER,phone TEXT,extra TEXT, mtime INTEGER, ctime INTEGER, share INTEGER, friendship INTEGER, friendsince INTEGER);");
            }

            // Also runs for version 26 files, which have no block of their own. Old photos get
            // media_uri NULL and edit_time '0', and calendars get edit_time '0' as well.
            if (oldVersion <= 27) {
                db.execSQL("ALTER TABLE photos ADD media_uri TEXT");

                db.execSQL("ALTER TABLE photos ADD edit_time TEXT");

                // edit_time is a TEXT column, so the backfill stores the text '0', not the number
                // zero.
                db.execSQL(String.format(Locale.US, "UPDATE photos SET  media_uri = null, edit_time ='%s'", "0"));

                db.execSQL("ALTER TABLE calendars ADD edit_time TEXT");
                db.execSQL(String.format(Locale.US, "UPDATE calendars SET edit_time ='%s'", "0"));

            }

            // Adds weather columns to photos. h_temp and l_temp are backfilled to -1, the same
            // default bulkInsert binds when a row carries no temperatures.
            if (oldVersion <= 28) {
                db.execSQL("ALTER TABLE photos ADD weather TEXT");

                db.execSQL("ALTER TABLE photos ADD h_temp INTEGER");

                db.execSQL("ALTER TABLE photos ADD l_temp INTEGER");

                db.execSQL(String.format(Locale.US, "UPDATE photos SET  weather = null, h_temp = -1, l_temp = -1"));

            }

            // Adds attr, tags, extra and sid to photos and sets them explicitly to NULL for
            // existing rows. That leaves the same values SQLite gives a newly added column that
            // has no default.
            if (oldVersion <= 29) {
                db.execSQL("ALTER TABLE photos ADD attr TEXT");

                db.execSQL("ALTER TABLE photos ADD tags TEXT");

                db.execSQL("ALTER TABLE photos ADD extra TEXT");

                db.execSQL("ALTER TABLE photos ADD sid TEXT");

                db.execSQL(String.format(Locale.US, "UPDATE photos SET  extra = null, attr = null, tags = null, sid = null"));

            }
            // Creates tags and its 'none' row as onCreate does. It also adds sid and new_share to
            // calendars, with new_share set to 0 for existing rows.
            if (oldVersion <= 30) {

                db.execSQL("CREATE TABLE IF NOT EXISTS tags (_id INTEGER PRIMARY KEY,name TEXT, total INTEGER);");

                db.execSQL("INSERT INTO tags (name, total) VALUES ('none',-1)");

                db.execSQL("ALTER TABLE calendars ADD sid TEXT");

                db.execSQL("ALTER TABLE calendars ADD new_share INTEGER");

                db.execSQL(String.format(Locale.US, "UPDATE calendars SET  new_share = 0"));
            }
            if (oldVersion <= 31){
                // Files from version 25 or lower got alert from the first block with calendar
                // already present, and adding the column twice would raise a duplicate-column
                // error. So only files from versions 26 to 31 run this ALTER.
                if (oldVersion > 25)
                    db.execSQL("ALTER TABLE alert ADD calendar INTEGER");

                // Adds datakey to hash_log, three text columns to posts and local_str to
                // action_log. All of them start as NULL for existing rows.
                db.execSQL("ALTER TABLE hash_log ADD datakey TEXT");

                db.execSQL("ALTER TABLE posts ADD edit_time TEXT");

                db.execSQL("ALTER TABLE posts ADD o_blob TEXT");

                db.execSQL("ALTER TABLE posts ADD blob TEXT");

                db.execSQL("ALTER TABLE action_log ADD local_str TEXT");

            }

            // Adds the calendars password column with no backfill.
            if(oldVersion <= 32) {
                db.execSQL("ALTER TABLE calendars ADD password TEXT");

            }

            // Brings alert up to its onCreate shape with extra, active, alert_key and no_id, all
            // NULL on old rows.
            if(oldVersion <= 33) {
                db.execSQL("ALTER TABLE alert ADD extra TEXT");

                db.execSQL("ALTER TABLE alert ADD active INTEGER");

                db.execSQL("ALTER TABLE alert ADD alert_key TEXT");

                db.execSQL("ALTER TABLE alert ADD no_id INTEGER");

            }

            // Adds meta and loc_type to posts and photos. Old photos keep loc_type NULL, while
            // bulkInsert binds 0 for new rows that give no loc_type.
            if(oldVersion <= 34) {
                db.execSQL("ALTER TABLE posts ADD meta TEXT");

                db.execSQL("ALTER TABLE posts ADD loc_type INTEGER");

                db.execSQL("ALTER TABLE photos ADD meta TEXT");

                db.execSQL("ALTER TABLE photos ADD loc_type INTEGER");
            }
        }
    }

    // Bind a value to a statement based on the value type
    private static void bindValue(SQLiteProgram program, int index,
                                  Object value,
                                  Object defaultValue) {

        // defaultValue is used only when value is null. Example: if h_temp is absent from the
        // ContentValues, getAsInteger returns null and the -1 default is bound; a real 0 is kept
        // as 0.
        if (value == null && defaultValue != null)
            value = defaultValue;

        // When both value and default are null, SQL NULL is bound. That is also what a parameter
        // left unset after clearBindings holds.
        if (value == null) {
            program.bindNull(index);
        } else if (value instanceof Double || value instanceof Float) {
            // Double and Float are tested before the general Number branch. In the reverse order,
            // a Float of 2.75 would go through longValue and be stored as 2.
            program.bindDouble(index, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            // Integer, Long, Short, Byte and any other Number subclass bind as a 64-bit integer
            // through longValue, which drops any fraction.
            program.bindLong(index, ((Number) value).longValue());
        } else if (value instanceof Boolean) {
            Boolean bool = (Boolean) value;
            // Booleans are stored as 1 for true and 0 for false.
            if (bool)
                program.bindLong(index, 1);
            else
                program.bindLong(index, 0);
        } else if (value instanceof byte[]){
             // Byte arrays bind as a BLOB.
             program.bindBlob(index, (byte[]) value);
        } else {
            // Anything else, String included, binds as text through toString.
            program.bindString(index, value.toString());
        }
    }

    /**
     * Has two modes, chosen by the first operation's URI. If that URI starts with the fake photos
     * URI, nothing is written: the last path segment is taken as a tag, and the results bulkInsert
     * stored under it are returned. Otherwise all operations run in one transaction, and every
     * distinct URI they touch is notified afterwards.
     */
    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations) {

        ContentProviderResult[] results = null;
        // Only the first operation decides the mode. An empty list therefore throws
        // IndexOutOfBoundsException, and a mixed list follows its first URI.
        Uri uri = operations.get(0).getUri();
        String tag = null;
        // A batch on the fake photos URI hands back the results stored by bulkInsert
        if (uri.toString().startsWith(PhotoCalendarContract.PhotosTable.fakeUri.toString()))
			tag = uri.getLastPathSegment();
		// tag is set only in the fake case. A fake URI whose results were never stored, or were
		// already collected, makes the method return null without applying any operation.
		if (tag != null) {
	        Object tmp = pendingBatchResults.get(tag);
	        if (tmp != null) {
	        	// Removing the entry makes collection one-shot: a second applyBatch with the same
	        	// tag gets null.
	        	pendingBatchResults.remove(tag);
	    		results = (ContentProviderResult[])tmp;
	    	}
		}
		else {
	        // Collect the URIs for change notifications
	        HashSet<Uri> affected = new HashSet<Uri>();
	        // The set drops duplicates, so ten operations on the same row URI produce one
	        // notification for it after the commit.
	        for (ContentProviderOperation cpo : operations)
	            affected.add(cpo.getUri());

	        SQLiteDatabase db = dbHelper.getWritableDatabase();

	        // Every operation's insert, update or delete runs on this same database object. Either
	        // all of them commit together, or, when endTransaction runs without
	        // setTransactionSuccessful, all of them are rolled back.
	        db.beginTransaction();
	        try {
	            // The base class calls apply on each operation, which calls back into this
	            // provider's insert, update or delete. Those methods also notify their own URI as
	            // each step finishes, before the commit.
	            results = super.applyBatch(operations);
	            db.setTransactionSuccessful();
	        } catch (OperationApplicationException ex) {
	            // An OperationApplicationException, such as a failed expected-count check, rolls
	            // the batch back and makes the method return null. Runtime exceptions, such as the
	            // IllegalArgumentException for an unknown URI, are not caught; they leave the
	            // method after endTransaction has rolled back.
	            ex.printStackTrace();
	            results = null;
	        } finally {
	            // Commits only if setTransactionSuccessful ran; otherwise it rolls back.
	            db.endTransaction();
	        }


	        // Notify all affected URIs
	        if (results != null) {
	            // Batch notifications go out only after a successful commit.
	            for (Uri item : affected)
	                getContext().getContentResolver().notifyChange(item, null);
	        }
		}
        return results;
    }

    /**
     * Inserts photo rows through one compiled statement in a single transaction, filling defaults
     * for columns the caller leaves out. results holds one ContentProviderResult per input
     * position: the new row URI for an inserted row, or count 0 for a skipped or failed one. If
     * the last entry is a marker, the array is stored in pendingBatchResults for applyBatch to
     * collect. Only the Photos table code inserts anything. Any other URI returns 0 and, when
     * tagged, stores an array of nulls.
     */
    @Override
	public int bulkInsert(Uri uri, ContentValues[] insertedData) {
        int count = 0;

        // Get DB
        int total = insertedData.length;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Index-aligned with insertedData, so results[i] always refers to insertedData[i].
        ContentProviderResult[] results = new ContentProviderResult[total];
        String tag = null;
        // A last entry of type -1 carries the tag under which the results are kept
        ContentValues lastValue = insertedData[total-1];
        // Precondition: insertedData is non-empty, and its last entry is non-null with an integer
        // type. Otherwise the exception thrown here stops the call before any insert. Example: a
        // last entry {type=-1, extra="batch1"} makes the tag "batch1".
        if (lastValue.getAsInteger("type") == -1){
        	tag = lastValue.getAsString("extra");
        }
        switch (uriMatcher.match(uri)) {
            case 1:
                // Compiled once and reused for every row. The 35 placeholders follow the column
                // list order, with preview as 1 and meta as 35. The bindValue calls below address
                // them by that position, not in the order they appear.
                SQLiteStatement stmt = db
                        .compileStatement("INSERT INTO photos ( preview, content,path, media,ctime, month, day, time, type, mtime,desc, label, lat, lng, altitude, geotagging, calendar, manual, share, edit, target, status, owner, cover, post_id , media_uri ,edit_time , weather, h_temp, l_temp,attr, tags, extra, loc_type, meta) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)" );

                // One transaction for the whole array, so the rows become visible together and a
                // single commit replaces one commit per row.
                db.beginTransaction();

                try {
                    for (int i = 0; i < total; i++) {
                        ContentValues values = insertedData[i];
                        // A null slot is skipped and reported as count 0 without touching the
                        // statement.
                        if (values == null) {
                            results[i] = new ContentProviderResult(0);
                            continue;
                        }
                        // Any type -1 entry is skipped, not just the last one, and reports count
                        // 0. An entry without a type makes the unboxing throw. That lands in the
                        // catch below and rolls back the whole array.
                        if (values.getAsInteger("type") == -1)
                        {
                            results[i] = new ContentProviderResult(0);
                            continue;
                        }

                        // Bind values
                        stmt.clearBindings();
						// clearBindings, just above, resets every slot to NULL. So the two slots
						// that are never bound, 26 (media_uri) and 27 (edit_time), are NULL for
						// each row instead of keeping an earlier row's values.
						bindValue(stmt, 1, values.getAsString("preview"), null);
                        bindValue(stmt, 2, values.getAsString("content"), null);
                        bindValue(stmt, 3, values.getAsString("path"), null);
                        // media is read as a string and defaults to the text "-1" when absent.
                        bindValue(stmt, 4, values.getAsString("media"), String.valueOf(-1));


						bindValue(stmt, 11, values.getAsString("desc"), null);
						bindValue(stmt, 12, values.getAsString("label"), null);

						// Absent month, day and time bind NULL. type is already known to be
						// non-null here, because the check above unboxed it.
						bindValue(stmt, 6, values.getAsInteger("month"), null);
                        bindValue(stmt, 7, values.getAsInteger("day"), null);
                        bindValue(stmt, 8, values.getAsInteger("time"), null);
						bindValue(stmt, 9, values.getAsInteger("type"), null);

						// calendar is read with getAsLong, unlike the Integer reads around it.
						bindValue(stmt, 17, values.getAsLong("calendar"), null);
						bindValue(stmt, 10, values.getAsInteger("mtime"), null);
						bindValue(stmt, 5, values.getAsInteger("ctime"), null);
						bindValue(stmt, 13, values.getAsDouble("lat"), null);
						bindValue(stmt, 14, values.getAsDouble("lng"), null);
						bindValue(stmt, 15, values.getAsDouble("altitude"), null);
						bindValue(stmt, 16, values.getAsInteger("geotagging"), null);
						// status, share, edit and target are always 0 for rows inserted here; any
						// values the caller gives for these keys are not read.
						bindValue(stmt, 22, 0, null);
						bindValue(stmt, 19, 0, null);
						bindValue(stmt, 20, 0, null);
						bindValue(stmt, 21, 0, null);
						// owner falls back to SELF_OWNER, the same value that onCreate and the
						// upgrade backfills use.
						bindValue(stmt, 23, values.getAsString("owner"), "SELF_OWNER");
                        // This checks containsKey, not null. An absent manual key binds 0, but a
                        // key present with a null value binds NULL.
                        if(values.containsKey("manual"))
                        	bindValue(stmt, 18, values.getAsInteger("manual"), null);
                        else
                        	bindValue(stmt, 18, 0, null);
                        // cover is always -1 for new rows, the value the <= 25 upgrade gives
                        // existing photos.
                        bindValue(stmt, 24, -1, null);
                        bindValue(stmt, 28, values.getAsString("weather"), null);
                        // An absent h_temp or l_temp binds -1, matching the <= 28 backfill.
                        bindValue(stmt, 29, values.getAsInteger("h_temp"), -1);
                        bindValue(stmt, 30, values.getAsInteger("l_temp"), -1);
                        bindValue(stmt, 31, values.getAsString("attr"), null);
                        bindValue(stmt, 33, values.getAsString("extra"), null);
                        bindValue(stmt, 32, values.getAsString("tags"), null);

                        // post_id defaults to -1L. getAsLong returns null for an absent key, which
                        // triggers the default.
                        bindValue(stmt, 25, values.getAsLong("post_id"), -1L);
                        // loc_type defaults to 0; meta has no default and binds NULL when absent.
                        bindValue(stmt, 34, values.getAsInteger("loc_type"), 0);
                        bindValue(stmt, 35, values.getAsString("meta"), null);

                        // Execute statement
                        long rowId = stmt.executeInsert();

                        // executeInsert returns -1 when no row was inserted; that row then reports
                        // count 0.
                        if (rowId != -1) {
                            // Writes the new row id back into the passed ContentValues under the
                            // key new_id, and counts the row.
                            insertedData[i].put("new_id", rowId);
                            count++;
                            // The per-row result carries the photos content URI with the new id
                            // appended; for example, rowId 42 adds /42.
                            Uri insertUri = ContentUris.withAppendedId(
						PhotoCalendarContract.PhotosTable.contentUri, rowId);
							results[i] = new ContentProviderResult(insertUri);
				        }
                        else
                        {
							results[i] = new ContentProviderResult(0);
                        }



                    }
                    // Marked successful only after the whole loop. An exception in any row skips
                    // this line, so endTransaction rolls back every row of the call.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure the return value is 0, even if earlier rows were inserted before
                    // the rollback. results keeps whatever entries were set before the exception.
                    count = 0;
                } finally {
					db.endTransaction();
                }
				// Released after the transaction ends; each call compiles its own statement.
				stmt.close();

                break;
        }
		// Stored whether or not the insert succeeded, so applyBatch on this tag finds this call's
		// array until it is collected.
		if (tag != null) {
			pendingBatchResults.put(tag, results);
		}
        // Notify observers of change
        getContext().getContentResolver().notifyChange(uri, null);
        // Return number of inserted rows
        return count;
    }

    /**
     * Deletes rows for any table code. A row code restricts the delete to that _id and ANDs any
     * caller selection onto it. Returns the number of rows removed and notifies the exact URI
     * given.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        // Get DB
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case 1:
                // A null selection deletes every row of the table and returns how many there were.
                count = db.delete("photos", selection, selectionArgs);
                break;

            case 2:
                String PhotoId = uri.getPathSegments().get(1);
                Long.parseLong(PhotoId);
                // Example: URI Photos/5 with selection "calendar=?" deletes with "_id=5 AND
                // (calendar=?)" and the caller's arguments. An empty selection leaves just
                // "_id=5".
                count = db.delete("photos", "_id=" + PhotoId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

            case 3:
                count = db.delete("sites", selection, selectionArgs);
                break;

            case 4:
                String SiteId = uri.getPathSegments().get(1);
                Long.parseLong(SiteId);
                count = db.delete("sites", "_id=" + SiteId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            case 5:
                count = db.delete("posts", selection, selectionArgs);
                break;

            case 6:
                String PostId = uri.getPathSegments().get(1);
                Long.parseLong(PostId);
                count = db.delete("posts", "_id=" + PostId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

            case 7:
                count = db.delete("comments", selection, selectionArgs);
                break;

            case 8:
                String CommentId = uri.getPathSegments().get(1);
                Long.parseLong(CommentId);
                count = db.delete("comments", "_id=" + CommentId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            case 9:
                count = db.delete("settings", selection, selectionArgs);
                break;

            case 10:
                String SettingId = uri.getPathSegments().get(1);
                Long.parseLong(SettingId);
                count = db.delete("settings", "_id=" + SettingId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

            case 11:
                count = db.delete("calendars", selection, selectionArgs);
                break;

            case 12:
                String CalendarId = uri.getPathSegments().get(1);
                Long.parseLong(CalendarId);
                count = db.delete("calendars", "_id=" + CalendarId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            case 13:
                count = db.delete("skins", selection, selectionArgs);
                break;

            case 14:
                String SkinId = uri.getPathSegments().get(1);
                Long.parseLong(SkinId);
                count = db.delete("skins", "_id=" + SkinId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

            case 15:
                count = db.delete("system", selection, selectionArgs);
                break;

            case 16:
                String SystemId = uri.getPathSegments().get(1);
                Long.parseLong(SystemId);
                count = db.delete("system", "_id=" + SystemId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

            case 17:
                count = db.delete("weather", selection, selectionArgs);
                break;

            case 18:
                String WeatherId = uri.getPathSegments().get(1);
                Long.parseLong(WeatherId);
                count = db.delete("weather", "_id=" + WeatherId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

            case 19:
                count = db.delete("alert", selection, selectionArgs);
                break;

            case 20:
                String AlertId = uri.getPathSegments().get(1);
                Long.parseLong(AlertId);
                count = db.delete("alert", "_id=" + AlertId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

			case 21:
                count = db.delete("events", selection, selectionArgs);
                break;

			case 22:
                String eventId = uri.getPathSegments().get(1);
                Long.parseLong(eventId);
                count = db.delete("events", "_id=" + eventId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
			case 23:
                count = db.delete("action_log", selection, selectionArgs);
                break;

			case 24:
                String AId = uri.getPathSegments().get(1);
                Long.parseLong(AId);
                count = db.delete("action_log", "_id=" + AId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

			case 25:
                count = db.delete("hash_log", selection, selectionArgs);
                break;

			case 26:
                String HashLogId = uri.getPathSegments().get(1);
                Long.parseLong(HashLogId);
                count = db.delete("hash_log", "_id=" + HashLogId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

			case 27:
                count = db.delete("import_link", selection, selectionArgs);
                break;

			case 28:
                String ImportId = uri.getPathSegments().get(1);
                Long.parseLong(ImportId);
                count = db.delete("import_link", "_id=" + ImportId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

            case 29:
                count = db.delete("account", selection, selectionArgs);
                break;

			case 30:
                String AccountId = uri.getPathSegments().get(1);
                Long.parseLong(AccountId);
                count = db.delete("account", "_id=" + AccountId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

			case 31:
                count = db.delete("users", selection, selectionArgs);
                break;

			case 32:
                String UsersId = uri.getPathSegments().get(1);
                Long.parseLong(UsersId);
                count = db.delete("users", "_id=" + UsersId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

            case 35:
                count = db.delete("tags", selection, selectionArgs);
                break;

            case 36:
                String TagsId = uri.getPathSegments().get(1);
                Long.parseLong(TagsId);
                count = db.delete("tags", "_id=" + TagsId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            // Codes 33, 34, 37 and 38, and unmatched URIs, have no delete and end up here.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notify observers of change
        getContext().getContentResolver().notifyChange(uri, null);

        // Return number of rows deleted
        return count;
    }

    /**
     * Maps each code to a cursor MIME type: vnd.android.cursor.dir for a set of rows and
     * vnd.android.cursor.item for a single row.
     */
    @Override
	public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {

            // The month list (34) is reported as a photos directory even though its cursor holds
            // only a month column.
            case 1:
            case 34:
                return "vnd.android.cursor.dir/vnd.brilaro.PhotoCalendar.photos";
            case 2:
                return "vnd.android.cursor.item/vnd.brilaro.PhotoCalendar.photos";
            case 3:
                return "vnd.android.cursor.dir/vnd.brilaro.PhotoCalendar.sites";

            case 4:
                return "vnd.android.cursor.item/vnd.brilaro.PhotoCalendar.sites";
            case 5:
                return "vnd.android.cursor.dir/vnd.brilaro.PhotoCalendar.posts";

            case 6:
                return "vnd.android.cursor.item/vnd.brilaro.PhotoCalendar.posts";

            case 7:
                return "vnd.android.cursor.dir/vnd.brilaro.PhotoCalendar.comments";

            case 8:
                return "vnd.android.cursor.item/vnd.brilaro.PhotoCalendar.comments";

            case 9:
                return "vnd.android.cursor.dir/vnd.brilaro.PhotoCalendar.settings";

            case 10:
                return "vnd.android.cursor.item/vnd.brilaro.PhotoCalendar.settings";

            case 11:
                return "vnd.android.cursor.dir/vnd.brilaro.PhotoCalendar.calendars";

            case 12:
                return "vnd.android.cursor.item/vnd.brilaro.PhotoCalendar.calendars";


            case 13:
                return "vnd.android.cursor.dir/vnd.brilaro.PhotoCalendar.skins";

            case 14:
                return "vnd.android.cursor.item/vnd.brilaro.PhotoCalendar.skins";


            case 15:
                return "vnd.android.cursor.dir/vnd.brilaro.PhotoCalendar.system";

            case 16:
                return "vnd.android.cursor.item/vnd.brilaro.PhotoCalendar.system";

            case 17:
                return "vnd.android.cursor.dir/vnd.brilaro.PhotoCalendar.weather";

            case 18:
                return "vnd.android.cursor.item/vnd.brilaro.PhotoCalendar.weather";

            case 19:
                return "vnd.android.cursor.dir/vnd.brilaro.PhotoCalendar.alert";

            case 20:
                return "vnd.android.cursor.item/vnd.brilaro.PhotoCalendar.alert";

			case 21:
				return "vnd.android.cursor.dir/vnd.brilaro.PhotoCalendar.events";

			case 22:
				return "vnd.android.cursor.item/vnd.brilaro.PhotoCalendar.events";

			case 23:
				return "vnd.android.cursor.dir/vnd.brilaro.PhotoCalendar.action_log";

			case 24:
				return "vnd.android.cursor.item/vnd.brilaro.PhotoCalendar.action_log";

			case 25:
				return "vnd.android.cursor.dir/vnd.brilaro.PhotoCalendar.hash_log";

			case 26:
				return "vnd.android.cursor.item/vnd.brilaro.PhotoCalendar.hash_log";

			case 27:
				return "vnd.android.cursor.dir/vnd.brilaro.PhotoCalendar.import_link";

			case 28:
				return "vnd.android.cursor.item/vnd.brilaro.PhotoCalendar.import_link";

            case 29:
				return "vnd.android.cursor.dir/vnd.brilaro.PhotoCalendar.account";

			case 30:
				return "vnd.android.cursor.item/vnd.brilaro.PhotoCalendar.account";

			case 31:
				return "vnd.android.cursor.dir/vnd.brilaro.PhotoCalendar.users";

			case 32:
				return "vnd.android.cursor.item/vnd.brilaro.PhotoCalendar.users";

            // Cover results are whole photo rows, so the cover URI shares the photos directory
            // type.
            case 33:
                return "vnd.android.cursor.dir/vnd.brilaro.PhotoCalendar.photos";

            case 35:
                return "vnd.android.cursor.dir/vnd.brilaro.PhotoCalendar.tags";

            case 36:
                return "vnd.android.cursor.item/vnd.brilaro.PhotoCalendar.tags";
            // The fake photo codes reuse the photos types, dir for 37 and item for 38.
            case 37:
                return "vnd.android.cursor.dir/vnd.brilaro.PhotoCalendar.photos";

            case 38:
                return "vnd.android.cursor.item/vnd.brilaro.PhotoCalendar.photos";

            // Unmatched URIs throw rather than returning null.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Inserts one row into the table named by a whole-table code and returns that row's URI, built
     * from the table's contract content URI and the new id. Single-row, cover, month and fake URIs
     * throw IllegalArgumentException. Unlike bulkInsert, no defaults are filled in, so columns
     * left out of the values are NULL.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // The local is named Uri, after the android.net.Uri type it holds.
        Uri Uri;

        // Get DB
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values;
        if (initialValues != null) {
            // Works on a copy, so the caller's ContentValues is not changed. A null argument
            // becomes an empty set, which db.insert with a null nullColumnHack cannot turn into a
            // row. The insert then fails and the check below throws.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // Insert into database
        long rowId = 0;
        // Each branch calls match again for the same URI. The result is the same every time, so
        // the first branch whose code matches handles the insert.
        if (uriMatcher.match(uri) == 1) {
            rowId = db.insert("photos", null, values);
            Uri =ContentUris.withAppendedId(PhotoCalendarContract.PhotosTable.contentUri, rowId);
        } else if (uriMatcher.match(uri) == 3) {
            rowId = db.insert("sites", null, values);
            Uri = ContentUris.withAppendedId(PhotoCalendarContract.SitesTable.contentUri, rowId);
        } else if (uriMatcher.match(uri) == 5) {
            rowId = db.insert("posts", null, values);
            Uri = ContentUris.withAppendedId(PhotoCalendarContract.PostsTable.contentUri, rowId);
        } else if (uriMatcher.match(uri) == 7) {
            rowId = db.insert("comments", null, values);
            Uri = ContentUris.withAppendedId(PhotoCalendarContract.CommentsTable.contentUri, rowId);
        } else if (uriMatcher.match(uri) == 9) {
            rowId = db.insert("settings", null, values);
            Uri = ContentUris.withAppendedId(PhotoCalendarContract.SettingsTable.contentUri, rowId);
        } else if (uriMatcher.match(uri) == 11) {
            rowId = db.insert("calendars", null, values);
            Uri =ContentUris.withAppendedId(PhotoCalendarContract.CalendarsTable.contentUri, rowId);
        } else if (uriMatcher.match(uri) == 13) {
            rowId = db.insert("skins", null, values);
            Uri =ContentUris.withAppendedId(PhotoCalendarContract.SkinsTable.contentUri, rowId);
        } else if (uriMatcher.match(uri) == 15) {
            rowId = db.insert("system", null, values);
            Uri =ContentUris.withAppendedId(PhotoCalendarContract.SystemTable.contentUri, rowId);
        } else if (uriMatcher.match(uri) == 17) {
            rowId = db.insert("weather", null, values);
            Uri =ContentUris.withAppendedId(PhotoCalendarContract.WeatherTable.contentUri, rowId);
        } else if (uriMatcher.match(uri) == 19) {
            rowId = db.insert("alert", null, values);
            Uri =ContentUris.withAppendedId(PhotoCalendarContract.AlertTable.contentUri, rowId);
        } else if (uriMatcher.match(uri) == 21) {
            rowId = db.insert("events", null, values);
            Uri =ContentUris.withAppendedId(PhotoCalendarContract.EventTable.contentUri, rowId);
        } else if (uriMatcher.match(uri) == 23) {
            rowId = db.insert("action_log", null, values);
            Uri =ContentUris.withAppendedId(PhotoCalendarContract.ActionLogTable.contentUri, rowId);
        } else if (uriMatcher.match(uri) == 25) {
            rowId = db.insert("hash_log", null, values);
            Uri =ContentUris.withAppendedId(PhotoCalendarContract.HashLogTable.contentUri, rowId);
        } else if (uriMatcher.match(uri) == 27) {
            rowId = db.insert("import_link", null, values);
            Uri =ContentUris.withAppendedId(PhotoCalendarContract.ImportLinkTable.contentUri, rowId);
        } else if (uriMatcher.match(uri) == 29) {
            rowId = db.insert("account", null, values);
            Uri =ContentUris.withAppendedId(PhotoCalendarContract.AccountTable.contentUri, rowId);
        } else if (uriMatcher.match(uri) == 31) {
            rowId = db.insert("users", null, values);
            Uri =ContentUris.withAppendedId(PhotoCalendarContract.UsersTable.contentUri, rowId);
        } else if (uriMatcher.match(uri) == 35) {
            rowId = db.insert("tags", null, values);
            Uri =ContentUris.withAppendedId(PhotoCalendarContract.TagsTable.contentUri, rowId);
        } else {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // If an insert error occurred
        if (rowId <= 0) {
            // db.insert returns -1 when the row could not be written, and that surfaces here as an
            // SQLException. A rowId of 0 is also treated as a failure.
            throw new SQLException("Failed to insert row into " + uri);
        }

        // Notify observers of change and return uri
        getContext().getContentResolver().notifyChange(Uri, null);
        // The notification above goes to the new row's URI. Observers that watch the table URI
        // with notifyForDescendants also receive it.
        return Uri;
    }

    /**
     * Only builds the helper. The database file is opened, created or upgraded later, on the first
     * getReadableDatabase or getWritableDatabase call. Returning true tells Android the provider
     * loaded.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Builds a query for the code's table, optionally restricted to one _id, with a default sort
     * per table when sortOrder is empty. Two photo codes bypass the builder and use raw SQL built
     * around the caller's selection. Code 33 returns one cover photo per day, and code 34 returns
     * the distinct months. The returned cursor watches the request URI for changes.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String orderBy;
		// These flags route the request to the raw SQL branches after the switch; the builder is
		// left unconfigured for them.
		boolean isMonth = false;
		boolean isCover = false;
        switch (uriMatcher.match(uri)) {
            case 1:
                qb.setTables("photos");
                // With the map set, the caller's projection is checked against the photos columns.
                qb.setProjectionMap(photosProjection);

                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    // Newest photos come first, by creation time.
                    orderBy = "ctime DESC";
                } else {
                    orderBy = sortOrder;
                }
                break;

            case 2:
                // Single-row codes set no projection map, so any column expression in the
                // projection passes through. appendWhere is combined with the caller's selection
                // by AND. For example, Photos/7 with selection "type=?" runs WHERE (_id=7) AND
                // (type=?).
                qb.setTables("photos");

                // Limit query to one row at most:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "ctime DESC";
                } else {
                    orderBy = sortOrder;
                }
                break;
            case 3:
                qb.setTables("sites");
                qb.setProjectionMap(sitesProjection);

                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    // Sites default to ascending type.
                    orderBy = "type ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;

            case 4:
                qb.setTables("sites");

                // Limit query to one row at most:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "type ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;
            case 5:
                qb.setTables("posts");
                qb.setProjectionMap(postsProjection);

                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    // Posts default to descending media.
                    orderBy = "media DESC";
                } else {
                    orderBy = sortOrder;
                }
                break;

            case 6:
                qb.setTables("posts");

                // Limit query to one row at most:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "media DESC";
                } else {
                    orderBy = sortOrder;
                }
                break;


            case 7:
                qb.setTables("comments");
                qb.setProjectionMap(commentsProjection);

                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "timestamp DESC";
                } else {
                    orderBy = sortOrder;
                }
                break;

            case 8:
                qb.setTables("comments");

                // Limit query to one row at most:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "timestamp DESC";
                } else {
                    orderBy = sortOrder;
                }
                break;
            case 9:
                qb.setTables("settings");
                qb.setProjectionMap(settingsProjection);

                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    // Settings come back in _id order.
                    orderBy = "_id ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;

            case 10:
                qb.setTables("settings");

                // Limit query to one row at most:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;
            case 11:
                qb.setTables("calendars");
                qb.setProjectionMap(calendarsProjection);

                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    // Calendars sort by type, then alphabetically by name; skins below use the
                    // same order.
                    orderBy = "type ASC,name ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;

            case 12:
                qb.setTables("calendars");

                // Limit query to one row at most:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "type ASC,name ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;

            case 13:
                qb.setTables("skins");
                qb.setProjectionMap(skinsProjection);

                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "type ASC,name ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;

            case 14:
                qb.setTables("skins");

                // Limit query to one row at most:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "type ASC,name ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;

            case 15:
                qb.setTables("system");
                qb.setProjectionMap(systemProjection);

                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    // System rows sort alphabetically by name.
                    orderBy = "name ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;

            case 16:
                qb.setTables("system");

                // Limit query to one row at most:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "name ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;

            case 17:
                qb.setTables("weather");
                qb.setProjectionMap(weatherProjection);

                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    // Weather and alert rows sort chronologically, by day and then by time.
                    orderBy = "day ASC, time ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;

            case 18:
                qb.setTables("weather");

                // Limit query to one row at most:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "day ASC, time ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;
            case 19:
                qb.setTables("alert");
                qb.setProjectionMap(alertProjection);

                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "day ASC, time ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;

            case 20:
                qb.setTables("alert");

                // Limit query to one row at most:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "day ASC, time ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;

			case 21:
                qb.setTables("events");
                qb.setProjectionMap(eventsProjection);

                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    // Events come newest first, by ctime.
                    orderBy = "ctime DESC";
                } else {
                    orderBy = sortOrder;
                }
                break;

            case 22:
                qb.setTables("events");

                // Limit query to one row at most:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "ctime DESC";
                } else {
                    orderBy = sortOrder;
                }
                break;

			case 23:
                qb.setTables("action_log");
                qb.setProjectionMap(actionLogProjection);

                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    // action_log returns the oldest mtime first.
                    orderBy = "mtime ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;

            case 24:
                qb.setTables("action_log");

                // Limit query to one row at most:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "mtime ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;

			case 25:
                qb.setTables("hash_log");
                qb.setProjectionMap(hashLogProjection);

                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    // hash_log and import_link sort by media.
                    orderBy = "media ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;

            case 26:
                qb.setTables("hash_log");

                // Limit query to one row at most:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "media ASC";
                } else {
                    orderBy = sortOrder;
					}
					break;

			case 27:
                qb.setTables("import_link");
                qb.setProjectionMap(importLinkProjection);

                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "media ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;

            case 28:
                qb.setTables("import_link");

                // Limit query to one row at most:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "media ASC";
                } else {
                    orderBy = sortOrder;
					}
					break;

            case 29:
                qb.setTables("account");
                qb.setProjectionMap(accountProjection);

                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;

            case 30:
                qb.setTables("account");

                // Limit query to one row at most:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                } else {
                    orderBy = sortOrder;
					}
					break;

			case 31:
                qb.setTables("users");
                qb.setProjectionMap(usersProjection);

                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    // Users sort by sid, then by _id within the same sid.
                    orderBy = "sid ASC, _id ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;

            case 32:
                qb.setTables("users");

                // Limit query to one row at most:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "sid ASC, _id ASC";
                } else {
                    orderBy = sortOrder;
					}
					break;

            case 33:
				// No tables, map or default order are set; orderBy is the caller's sortOrder
				// exactly as given.
				isCover = true;
                orderBy = sortOrder;
                break;

			case 34:
				// orderBy is set for form only; the distinct-month SQL below has its own ORDER BY
				// and ignores the projection.
				isMonth = true;
                orderBy = sortOrder;
                break;

            case 35:
                qb.setTables("tags");
                qb.setProjectionMap(tagsProjection);

                // If no sort order is specified use the default
                if (TextUtils.isEmpty(sortOrder)) {
                    // Tags sort alphabetically by name.
                    orderBy = "name ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;

            case 36:
                qb.setTables("tags");

                // Limit query to one row at most:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "name ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;


            default:
                // Unmatched URIs and the fake codes 37 and 38 throw.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // SQLiteOpenHelper usually hands back its writable database here as well, so this first
        // call may also create or upgrade the file.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = null;

		if (isCover) {
			// One cover photo per day: the manual pick if any, else the latest one
			String strCover = String.format(
					Locale.US,
					"SELECT t.* FROM photos t INNER JOIN (SELECT day AS sday, MAX(manual) AS maxmanual, MAX(time) AS maxtime FROM photos WHERE %s GROUP BY day ORDER BY manual DESC, time DESC, ctime DESC, _id DESC) ss ON t.day = ss.sday AND ((maxmanual > 0 AND t.manual = maxmanual) OR (maxmanual <= 0 AND t.time = maxtime)) WHERE %s ORDER BY %s",
					selection, selection, orderBy);
			// The inner query groups the photos matching the selection by day and takes each day's
			// largest manual and largest time. The join keeps the photo whose manual equals that
			// maximum when the maximum is above 0; otherwise it keeps the photo whose time is the
			// latest. Example: A(manual 0, time 100), B(manual 2, time 50) and C(manual 0, time
			// 200) on one day give B; with no manual above 0 it would give C. Photos tied on the
			// chosen value are all returned. A null selection is formatted as the word null and
			// matches nothing.
			c = db.rawQuery(strCover, repeatArgs(selectionArgs));

		} else if (isMonth) {
			// Returns one column, month, with one row per distinct value among the photos matching
			// the selection, in ascending order.
			String strMonth = String.format(
					Locale.US,
					"SELECT DISTINCT month FROM photos WHERE %s ORDER BY month ASC",
					selection);
			// The arguments are passed once, because the selection appears once here.
			c = db.rawQuery(strMonth, selectionArgs);

		} else {
			// Table codes go through SQLiteQueryBuilder with no GROUP BY or HAVING. The builder
			// applies the projection map and any appendWhere.
			c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		}
        // Register to watch a content URI for changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        // The caller owns the returned cursor and must close it.
        return c;
    }

    // The cover query uses the selection twice, so its arguments are bound twice
    private static String[] repeatArgs(String[] args) {
        // null or empty arguments come back unchanged, since a selection without placeholders
        // needs none.
        if (args == null || args.length == 0)
            return args;
        // Example: {"3", "7"} becomes {"3", "7", "3", "7"}. The first copy fills the placeholders
        // in the subquery and the second fills those in the outer WHERE, in the order they appear
        // in the SQL.
        String[] doubled = new String[args.length * 2];
        System.arraycopy(args, 0, doubled, 0, args.length);
        System.arraycopy(args, 0, doubled, args.length, args.length);
        return doubled;
    }

    /**
     * Updates rows for any table code. A row code restricts the update to that _id and ANDs any
     * selection onto it. Returns the number of rows changed, and notifies the URI given even when
     * that number is 0.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        // Get DB
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count;
        switch (uriMatcher.match(uri)) {
            case 1:
                // With a null selection, every photo row receives the values.
                count = db.update("photos", values, selection, selectionArgs);
                break;

            case 2:
                // The id is the digit segment that # matched. Example: Photos/9 with selection
                // "calendar=?" updates WHERE _id=9 AND (calendar=?).
                String PhotoId = uri.getPathSegments().get(1);
                count = db.update("photos", values, "_id=" + PhotoId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            case 3:
                count = db.update("sites", values, selection, selectionArgs);
                break;

            case 4:
                String SiteId = uri.getPathSegments().get(1);
                count = db.update("sites", values, "_id=" + SiteId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            case 5:
                count = db.update("posts", values, selection, selectionArgs);
                break;

            case 6:
                String PostId = uri.getPathSegments().get(1);
                count = db.update("posts", values, "_id=" + PostId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

            case 7:
                count = db.update("comments", values, selection, selectionArgs);
                break;

            case 8:
                String CommentId = uri.getPathSegments().get(1);
                count = db.update("comments", values, "_id=" + CommentId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            case 9:
                count = db.update("settings", values, selection, selectionArgs);
                break;

            case 10:
                String Setting_Id = uri.getPathSegments().get(1);
                count = db.update("settings", values, "_id=" + Setting_Id
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

            case 11:
                count = db.update("calendars", values, selection, selectionArgs);
                break;

            case 12:
                String CalendarId = uri.getPathSegments().get(1);
                count = db.update("calendars", values, "_id=" + CalendarId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

            case 13:
                count = db.update("skins", values, selection, selectionArgs);
                break;

            case 14:
                String SkinId = uri.getPathSegments().get(1);
                count = db.update("skins", values, "_id=" + SkinId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

            case 15:
                count = db.update("system", values, selection, selectionArgs);
                break;

            case 16:
                String System_Id = uri.getPathSegments().get(1);
                count = db.update("system", values, "_id=" + System_Id
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            case 17:
                count = db.update("weather", values, selection, selectionArgs);
                break;

            case 18:
                String Weather_Id = uri.getPathSegments().get(1);
                count = db.update("weather", values, "_id=" + Weather_Id
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

            case 19:
                count = db.update("alert", values, selection, selectionArgs);
                break;

            case 20:
                String Alert_Id = uri.getPathSegments().get(1);
                count = db.update("alert", values, "_id=" + Alert_Id
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
			case 21:
                count = db.update("events", values, selection, selectionArgs);
                break;

            case 22:
                String eventId = uri.getPathSegments().get(1);
                count = db.update("events", values, "_id=" + eventId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

			case 23:
                count = db.update("action_log", values, selection, selectionArgs);
                break;

            case 24:
                String aId = uri.getPathSegments().get(1);
                count = db.update("action_log", values, "_id=" + aId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

            case 25:
                count = db.update("hash_log", values, selection, selectionArgs);
                break;

            case 26:
                String hashId = uri.getPathSegments().get(1);
                count = db.update("hash_log", values, "_id=" + hashId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

			case 27:
                count = db.update("import_link", values, selection, selectionArgs);
                break;

            case 28:
                String importId = uri.getPathSegments().get(1);
                count = db.update("import_link", values, "_id=" + importId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

            case 29:
                count = db.update("account", values, selection, selectionArgs);
                break;

            case 30:
                String AccountId = uri.getPathSegments().get(1);
                count = db.update("account", values, "_id=" + AccountId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

			case 31:
                count = db.update("users", values, selection, selectionArgs);
                break;

            case 32:
                String UserId = uri.getPathSegments().get(1);
                count = db.update("users", values, "_id=" + UserId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

            case 35:
                count = db.update("tags", values, selection, selectionArgs);
                break;

            case 36:
                String TagId = uri.getPathSegments().get(1);
                count = db.update("tags", values, "_id=" + TagId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            // Cover, month and fake codes, and unmatched URIs, cannot be updated and throw here.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notify observers of change
        getContext().getContentResolver().notifyChange(uri, null);

        // Return number of rows updated
        return count;
    }

}
