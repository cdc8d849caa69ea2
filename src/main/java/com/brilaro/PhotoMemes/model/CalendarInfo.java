/*
 * Holds one calendar's metadata as a plain mutable record of public fields that callers read and
 * write directly. The constructor sets sentinel defaults, copyFrom overwrites a fixed group of
 * fields from another instance, and readJson fills the identity, display and share fields from a
 * server JSON object while leaving the rest untouched.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.util.MemeUtils;

import org.json.JSONObject;

public class CalendarInfo{

    public long rowId;
    public String calendarId;
    public String title;
    public String owner;
    public String skin;

    public String timezone;
    public int syncCount;
    public int syncState;
    public int flags;
    public int accessLevel;
    public int shareStatus;
    public int shareTime;
    public int colorIndex;
    public int position;
    public int count;
    public int version;
    public boolean hidden;
    public boolean readOnly;
    public boolean visible;
    public int sortKey;
    public boolean selected;
    public boolean primary;
    public long lastUpdate;
    public boolean deleted;
    public int weight;
    public boolean pending;
    public long lastSync;
    /** Calendar type from the calendars table; 0 is the default calendar. */
    public int type;
    public boolean isOwner;
    public boolean isNew;
    public boolean editable;
    public long postId;
    public int createTime;
    public int modifiedTime;
    public int share;
    public int edit;
    public String editTime;
    public int status;
    public long skinId;
    /** The yyyymm month the calendar opens on. */
    public int monthKey;
    public int hasNewShare;
    public int newShare;
    public int shareCount;
    public boolean showAllOwners;
    /** Share state changed on the device and not yet sent. */
    public boolean dirty;
    public boolean local;
    public boolean deleting;
    public boolean removed;
    public boolean updating;
    public boolean updateRequested;
    public boolean loading;
    public boolean pendingSwitch;
    public boolean unavailable;
    public boolean blocked;
    public boolean extra;
    public boolean isLocal;
    public boolean isShared;
    public int photo;
    public int theme;
    public String style;
    public int index;
    public String remoteKey;
    public int nailFlags;
    public int newUploads;

    /**
     * Sets defaults so unset values can be recognised: rowId, lastUpdate and colorIndex start at
     * -1, visible is true, and calendarId and timezone are null; fields not listed here keep
     * Java's zero, false or null.
     */
    public CalendarInfo() {
        hidden=false ;
        readOnly=false;
        colorIndex=-1;
        shareStatus = 0;
        shareTime = 0;
        visible = true;
        sortKey = 0;
        selected = false;
        primary = false;
        lastUpdate = -1;
        calendarId = null;
        flags = 0;
        accessLevel = 0;
        syncCount = 0;
        count = 0;
        version=0;
        timezone=null;
        deleted=false;
        this.rowId=-1;
        weight=0;
        pending=false;
    }

    /**
     * Overwrites title, position, owner, skin, colour, ids, month, sync, share, visibility,
     * selection and version fields with c's values. Fields such as hidden, readOnly, deleted,
     * pending, type, dirty, postId and skinId keep this instance's own values. c must not be null
     * because its fields are read directly.
     */
    public void copyFrom(CalendarInfo c){
        this.title=c.title;

        this.position=c.position;
        this.owner=c.owner;
        this.skin=c.skin;
        this.colorIndex=c.colorIndex;
        this.rowId=c.rowId;
        this.monthKey=c.monthKey;
        this.syncState=c.syncState;
        this.calendarId=c.calendarId;
        this.lastUpdate=c.lastUpdate;
        this.shareTime=c.shareTime;
        this.shareStatus = c.shareStatus;
        this.visible = c.visible;
        this.sortKey = c.sortKey;
        this.selected = c.selected;
        this.primary = c.primary;
        this.flags = c.flags;
        this.accessLevel = c.accessLevel;
        this.syncCount = c.syncCount;
        this.count = c.count;
        this.timezone = c.timezone;
        this.version = c.version;
        this.lastSync = c.lastSync;
        this.weight = c.weight;
    }


    /**
     * Reads id, owner, skin and title through MemeUtils.optStringOrNull, and reads share_time and
     * share_status as ints that default to 0. Every other field keeps its current value, so
     * calling this on an existing instance merges into it rather than resetting it.
     */
    public void readJson(JSONObject c){
        calendarId = MemeUtils.optStringOrNull(c, "id");
        owner = MemeUtils.optStringOrNull(c, "owner");
        skin = MemeUtils.optStringOrNull(c, "skin");
        // A null skin falls back to the literal "default", so later readers always see a non-null
        // skin after this call.
        if (skin == null) {
            skin = "default";
        }
        title = MemeUtils.optStringOrNull(c, "title");
        shareTime = c.optInt("share_time", 0);
        shareStatus = c.optInt("share_status", 0);
    }
}
