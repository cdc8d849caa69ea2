/*
 * Carries one media entry and converts it to database column values (toContentValues), back from a
 * query row (fromCursor), and to a small JSON object (toJson). The month column is written as day
 * / 100, and fromCursor recomputes month the same way, so the month field itself is never
 * persisted. setTimeSlot and setTags maintain the comma-joined editTime and tags strings that
 * toContentValues stores. extra is private, so it changes only by being read from the row and
 * written back.
 */
package com.brilaro.PhotoMemes.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.brilaro.PhotoMemes.util.MemeUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class MediaEntry
{
    // database id
    public long rowId = -1;
    public int type;
    public long postId = -1;
    public String sid = null;
    public long calendarId = -1;

    public String label = null;
    public String desc = null;

    public int status = 0;
    public int mtime = 0;
    public int day = 0;
    public int time;
    public int ctime = 0;
    public int month = 0;
    public int pinFlag;
    public int target = 0;
    public int manual = 0;
    
    /**
     * 360 lies outside the valid latitude and longitude ranges, and these are the values written
     * when no coordinates are set.
     */
    public double lat = 360;
    public double lng = 360;
    public double altitude = 0;
    public int geotagging = 0;
    public String owner = null;
    public String content = null;
    public String preview = null;
    public String path = null;
    public int extraFlags = 0;
    public String editTime = null;
    public String attr = null;
    public String tags = null;
    
    public long mediaId = -1;
    
    private String extra = null;
    public String meta = null;
    public int locType = 0;
    
    public ContentValues toContentValues()
    {
        // Leaves _id out of the values; use the boolean overload to include it.
        return toContentValues(false);
    }

    public ContentValues toContentValues(boolean withId)
    {
        ContentValues val = new ContentValues();
        // _id is included only when asked for and when rowId has moved off its -1 default, for
        // example after fromCursor.
        if(withId == true && rowId != -1)
        	val.put("_id", rowId);
        val.put("type", type);
        
        if(sid != null)
        	val.put("sid", sid);
        else
        	val.putNull("sid");

        val.put("post_id", postId);
        // month is derived here, not taken from the month field; day 1234 stores month 12.
        val.put("month", day / 100);
        
        val.put("day", day);
        val.put("time", time);
        val.put("ctime", ctime);
        val.put("mtime", mtime);
        val.put("calendar", calendarId);
        val.put("target", target);
        val.put("status", status);
        val.put("manual", manual);
        
        val.put("lat", lat);
        val.put("lng", lng);
        val.put("altitude", altitude);
        val.put("geotagging", geotagging);
        if(owner != null)
        	val.put("owner", owner);
        else
        	val.putNull("owner");
        if(label != null)
        	val.put("label", label);
        else
        	val.putNull("label");
        if(desc != null)
        	val.put("desc", desc);
        else
        	val.putNull("desc");

    	if(content != null)
	    	val.put("content", content);
	    else
	    	val.putNull("content");
    	if(preview != null)
	    	val.put("preview", preview);
	    else
	    	val.putNull("preview");
    	if(attr != null)
	    	val.put("attr", attr);
	    else
	    	val.putNull("attr");
    	if(editTime != null)
	    	val.put("edit_time", editTime);
	    else
	    	val.putNull("edit_time");
    	if(tags != null)
	    	val.put("tags", tags);
	    else
	    	val.putNull("tags");
    	
    	if(path != null)
    		val.put("path", path);
    	else
    		val.putNull("path");
    	
    	// mediaId is always written, as -1 when it was never set.
    	val.put("media", mediaId);
    	
    	if(extra != null)
    		val.put("extra", extra);
    	else
    		val.putNull("extra");
    	
    	if(meta != null)
    		val.put("meta", meta);
    	else
    		val.putNull("meta");
    	val.put("loc_type", locType);
    	
        return val;
    }

    // 12 comma-separated edit time slots, missing ones default to mtime
    public void setTimeSlot(int startMemeTime, int slot)
    {
    	// A stored string is used only if it has at least twelve parts; otherwise all slots reset
    	// to mtime, not just the missing ones. Example: with mtime 100 and editTime null,
    	// setTimeSlot(500, 2) gives "100,100,500" followed by nine more "100" parts. slot must be
    	// 0 to 11, and parts past the twelfth are dropped.
    	String[] parts = null;
    	int def = mtime;
    	
    	if(editTime == null || editTime.length() == 0)
    	{
    		parts = new String[12];
    		for(int slotIdx = 0; slotIdx < 12; slotIdx++)
    			parts[slotIdx] = String.valueOf(def);
    	}
    	else
    	{
    		parts = editTime.split(",");
    		if(parts.length < 12)
    		{
    			parts = new String[12];
        		for(int slotIdx = 0; slotIdx < 12; slotIdx++)
        			parts[slotIdx] = String.valueOf(def);
    		}
    	}
    	parts[slot] = String.valueOf(startMemeTime);
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < 12; i++)
        {
            sb.append(parts[i]);
            if(i < 11)
                sb.append(',');
        }
        editTime = sb.toString();
    }
    
    // construct from database cursor
    public void fromCursor(Cursor cursor)
    {
        // Columns are looked up by name, so the query must project every column read below,
        // including edit_time, extra and loc_type.
        rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        mediaId = cursor.getLong(cursor.getColumnIndex("media"));
        type = cursor.getInt(cursor.getColumnIndex("type"));
        sid = cursor.getString(cursor.getColumnIndex("sid"));
        postId = cursor.getLong(cursor.getColumnIndex("post_id"));

        ctime = cursor.getInt(cursor.getColumnIndex("ctime"));
        time = cursor.getInt(cursor.getColumnIndex("time"));
        day = cursor.getInt(cursor.getColumnIndex("day"));
        ctime = cursor.getInt(cursor.getColumnIndex("ctime"));
        mtime = cursor.getInt(cursor.getColumnIndex("mtime"));
        label = cursor.getString(cursor.getColumnIndex("label"));
        desc = cursor.getString(cursor.getColumnIndex("desc"));
        calendarId = cursor.getLong(cursor.getColumnIndex("calendar"));
        status = cursor.getInt(cursor.getColumnIndex("status"));
        target = cursor.getInt(cursor.getColumnIndex("target"));
        manual = cursor.getInt(cursor.getColumnIndex("manual"));
        
        lat = cursor.getDouble(cursor.getColumnIndex("lat"));
        lng = cursor.getDouble(cursor.getColumnIndex("lng"));
        altitude = cursor.getDouble(cursor.getColumnIndex("altitude"));
        geotagging = cursor.getInt(cursor.getColumnIndex("geotagging"));
        owner = cursor.getString(cursor.getColumnIndex("owner"));
        
        content = cursor.getString(cursor.getColumnIndex("content"));
        preview = cursor.getString(cursor.getColumnIndex("preview"));
        editTime = cursor.getString(cursor.getColumnIndex("edit_time"));
        attr = cursor.getString(cursor.getColumnIndex("attr"));
        extra = cursor.getString(cursor.getColumnIndex("extra"));
        
        // month is not read from the row but recomputed from day, matching how toContentValues
        // writes it.
        month = day / 100;
        tags = cursor.getString(cursor.getColumnIndex("tags"));
        
        path = cursor.getString(cursor.getColumnIndex("path"));
        // For type 3, a null or empty attr falls back to path.
        if((attr == null || attr.length() == 0) && type == 3)
        	attr = path;
        
        meta = cursor.getString(cursor.getColumnIndex("meta"));
        locType = cursor.getInt(cursor.getColumnIndex("loc_type"));
    }

    public void setTags(ArrayList<String> allTags)
    {
    	// Tags are joined with commas, so ["a", "b"] becomes "a,b"; a null or empty list stores
    	// null rather than an empty string.
    	if(allTags != null && allTags.size() > 0)
    	{
	    	StringBuilder sb = new StringBuilder();
	    	int cnt = allTags.size();
	    	for(int index = 0; index < cnt; index++)
	    	{
	    		sb.append(allTags.get(index));
	    		if(index != cnt - 1)
	    			sb.append(',');
	    	}
	    	tags = sb.toString();
    	}
    	else
    	{
    		tags = null;
    	}
    }

    public JSONObject toJson()
    {
        JSONObject object = new JSONObject();
        
        // _id, type and calendar are always present, even when -1; desc, label, attr, path and
        // content are added only when non-null.
        MemeUtils.putLong(object, "_id", rowId);
        MemeUtils.putInt(object, "type", type);
        
        if(desc != null)
        	MemeUtils.putString(object, "desc", desc);
        if(label != null)
        	MemeUtils.putString(object, "label", label);
        if(attr != null)
        	MemeUtils.putString(object, "attr", attr);
        
        if(path != null)
        	MemeUtils.putString(object, "path", path);
        
        if(content != null)
        	MemeUtils.putString(object, "content", content);
        
        MemeUtils.putLong(object, "calendar", calendarId);
        
    	return object;
    }
}
