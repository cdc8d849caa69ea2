/*
 * Moves one post between three forms: a server JSON object read by fromJson, a database row read
 * by fromCursor, and column values built by toContentValues. Some fields share a column as packed
 * text. The original blob key, content and target are comma-joined into "o_blob", and tags ride at
 * the end of "desc" between "__tag__" and "##tag##", which fromCursor splits apart again. editTime
 * holds four comma-separated values; setEditSlotValue writes the third and getEditSlot reads it.
 */
package com.brilaro.PhotoMemes.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.brilaro.PhotoMemes.util.MemeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaPost
{
    public long rowId = -1;
    public String sid = null;
    public int type = -1;
    public int sites;
    public long mediaId = -1;
    /**
     * postId is private and only moves from the "post" column and back; nothing else here sets it.
     */
    private String postId = null;
    public long calendarId = -1;

    public int target;
    public int modifiedTime;
    public int createTime;
    public int day;
    public int month;
    public int time;
	public String owner = null;
	public int timestamp = 0;
	public double lat = 360;
	public double lng = 360;
	public double altitude = 0;
	
	public int status = 0;
	public String tags;
	public String description;
	public String label;
	public int share = 0;	
	public String attr = null;
	public int edit = 0;
	public String content;
	public String preview;
    private String albums = null;
    
    // Original content
    private int originalTarget = 0;
    public String originalBlobKey = null;
    /**
     * originalTarget and originalContent are private and set by fromJson or fromCursor; they leave
     * the object only packed into the "o_blob" column.
     */
    private String originalContent = null;
    
    // four comma-separated edit times
    public String editTime = null;
    public String blobKey;
    
    public int course = 0;
    public int locType = 0;
    
    public String meta = null;
    
    public MediaPost()
    {
    	
    }

    /**
     * When editTime is null, every slot gets value; otherwise only slot idx changes and the first
     * four parts are rejoined, so an existing string must hold at least four parts. Example: from
     * null, setEditSlot(7, 2) gives "7,7,7,7", and a following setEditSlot(9, 2) gives "7,7,9,7".
     */
    private void setEditSlot(int value, int idx)
    {
    	String[] parts = null;
    	if(editTime != null)
    	{
    		parts = editTime.split(",");
    		parts[idx] = String.valueOf(value);
    	}
    	else
    	{
    		parts = new String[]{String.valueOf(value),
    							 String.valueOf(value),
    							 String.valueOf(value),
    							 String.valueOf(value)};
    	}
    	editTime = parts[0] + "," + parts[1] + "," + parts[2] + "," + parts[3];
    }
    
	public int getEditSlot()
	{
		// Returns the third part as an integer, or 0 when editTime is null or has fewer than four
		// parts; a non-numeric part makes Integer.valueOf throw NumberFormatException.
		int origin = 0;
		if(editTime != null)
		{
			String[] parts = editTime.split(",");
			if(parts.length >= 4)
				origin = Integer.valueOf(parts[2]);
		}
		return origin;
	}
	
	// post format 
	public JSONArray fromJson(JSONObject object, MediaUrlBuilder mediaUrls)
	{
	    // Returns the array read from "tags", which may be null, and returns null on the
	    // negative-mtime early exit.
	    JSONArray tagArr = null;
	    sid = MemeUtils.optStringOrNull(object, "id");
	    type = MemeUtils.optIntOrDefault(object, "mimetype", 0);
	    // The local mtime is captured before modifiedTime is overwritten, for the negative-mtime
	    // check below.
	    int lastModified = modifiedTime;
	    int serverModified = MemeUtils.optIntOrDefault(object, "mtime", 0);
	    // On this branch nothing past target is read: tags, location, content and URLs keep their
	    // old values, createTime is untouched, and null is returned whether or not any field
	    // changed.
	    if(serverModified < 0)
	    {
	    	// a negative mtime is only stored when no local mtime is known yet
	    	if(lastModified <= 0)
	    	{
	            modifiedTime = serverModified;
	            timestamp = 0;
	            day = MemeUtils.optIntOrDefault(object, "day", 0);
	            time = MemeUtils.optIntOrDefault(object, "time", 0);
	            month = day / 100;
	            owner = MemeUtils.optStringOrNull(object, "owner");
	            target = MemeUtils.optIntOrDefault(object, "target", 262148);
	    	}
	    	return null;
	    }
	    modifiedTime = serverModified;
	    timestamp = MemeUtils.optIntOrDefault(object, "timestamp", 0);
	    createTime = MemeUtils.optIntOrDefault(object, "ctime", 0);
	    day = MemeUtils.optIntOrDefault(object, "day", 0);
	    time = MemeUtils.optIntOrDefault(object, "time", 0);
	    month = day / 100;
	    owner = MemeUtils.optStringOrNull(object, "owner");
	    target = MemeUtils.optIntOrDefault(object, "target", 262148);
	    
        albums = MemeUtils.optStringOrNull(object, "calendar");
	    label = MemeUtils.optStringOrNull(object, "label");
	    description = MemeUtils.optStringOrNull(object, "description");
	    tagArr = MemeUtils.optJsonArray(object, "tags");
	    // Non-empty tags are joined with commas and the trailing comma is removed: ["a", "", "b"]
	    // gives "a,b", while an array of only empty strings gives "" rather than null.
	    if(tagArr != null && tagArr.length() > 0)
	    {
	    	StringBuilder sb = new StringBuilder();
	    	int cnt = tagArr.length();
	    	for(int i = 0; i < cnt; i++)
	    	{
	    		String tag = MemeUtils.optStringAt(tagArr, i);
	    		if(tag != null && tag.length() > 0)
	    		{
	    			sb.append(tag);
	    			sb.append(',');	    		
	    		}
	    	}
	    	if(sb.length() > 0)
	    		sb.deleteCharAt(sb.length() - 1);
	    	this.tags = sb.toString();
	    }
	    else
	    	this.tags = null;
	    
	    // When the key "style" exists, it alone supplies attr; "attr" is consulted only when
	    // "style" is absent.
	    if(object.has("style"))
	    	attr = MemeUtils.optStringOrNull(object, "style");
	    else
	    	attr = MemeUtils.optStringOrNull(object, "attr");
	    
	    share = MemeUtils.optIntOrDefault(object, "share", 0);
        edit = MemeUtils.optIntOrDefault(object, "edit", 0);
        lat = MemeUtils.optDoubleOrDefault(object, "lat", 360);
        lng = MemeUtils.optDoubleOrDefault(object, "lng", 360);
        // status keeps its current value when the key is absent, unlike the neighbouring fields,
        // which fall to defaults.
        if(object.has("status") == true)
            status = MemeUtils.optIntOrDefault(object, "status", 0);
        content = MemeUtils.optStringOrNull(object, "content");
        preview = MemeUtils.optStringOrNull(object, "preview");
        altitude = MemeUtils.optDoubleOrDefault(object, "altitude", 0);
        course = MemeUtils.optIntOrDefault(object, "course", 0);
        locType = MemeUtils.optIntOrDefault(object, "loc_type", 0);
        meta = MemeUtils.optStringOrNull(object, "meta");
        blobKey = MemeUtils.optStringOrNull(object, "blobkey");
        // For types other than 3, the original fields are replaced only when the "original" key
        // exists; otherwise they keep their earlier values.
        if(type != 3)
        {
        	if(object.has("original"))
        	{
            	JSONObject origin = MemeUtils.optJsonObject(object, "original");
            	originalTarget = MemeUtils.optIntOrDefault(origin, "target", 0);
            	originalContent = MemeUtils.optStringOrNull(origin, "content");
            	originalBlobKey = MemeUtils.optStringOrNull(origin, "blobkey");
        	}
        	// Both branches overwrite the content and preview read from the object above with
        	// values that mediaUrls builds from the whole object.
        	content = mediaUrls.encodeJson(object);
        	preview = mediaUrls.buildJsonRequest(object);
        }
		else
		{
	        content = mediaUrls.buildPutRequest(object);
	        preview = mediaUrls.buildGetRequest(object);
		}
	    return tagArr;
	}
	
	public void setEditSlotValue(int value)
	{
		setEditSlot(value, 2);
	}
	
	public void fromCursor(Cursor cursor)
	{
	    // Columns are read by name, so the query must include every one read here, among them
	    // "post", "o_blob", "blob" and "albums".
	    rowId = cursor.getLong(cursor.getColumnIndex("_id"));
	    type = cursor.getInt(cursor.getColumnIndex("type"));
	    sid = cursor.getString(cursor.getColumnIndex("sid"));
	    mediaId = cursor.getLong(cursor.getColumnIndex("media"));
	    postId = cursor.getString(cursor.getColumnIndex("post"));
	    status = cursor.getInt(cursor.getColumnIndex("status"));
	    
	    sites = cursor.getInt(cursor.getColumnIndex("sites"));
	    day = cursor.getInt(cursor.getColumnIndex("day"));
	    time = cursor.getInt(cursor.getColumnIndex("time"));
	    modifiedTime = cursor.getInt(cursor.getColumnIndex("mtime"));
	    timestamp = cursor.getInt(cursor.getColumnIndex("timestamp"));
	    target = cursor.getInt(cursor.getColumnIndex("target"));
	    owner = cursor.getString(cursor.getColumnIndex("owner"));
	    createTime = cursor.getInt(cursor.getColumnIndex("ctime"));
	    calendarId = cursor.getLong(cursor.getColumnIndex("calendar"));
	    albums = cursor.getString(cursor.getColumnIndex("albums"));
	    label = cursor.getString(cursor.getColumnIndex("label"));
	    description = cursor.getString(cursor.getColumnIndex("desc"));
	    attr = cursor.getString(cursor.getColumnIndex("attr"));
	    share = cursor.getInt(cursor.getColumnIndex("share"));
	    edit = cursor.getInt(cursor.getColumnIndex("edit"));
	    lat = cursor.getDouble(cursor.getColumnIndex("lat"));
	    lng = cursor.getDouble(cursor.getColumnIndex("lng"));
	    altitude = cursor.getDouble(cursor.getColumnIndex("altitude"));
	    editTime = cursor.getString(cursor.getColumnIndex("edit_time"));
	    locType = cursor.getInt(cursor.getColumnIndex("loc_type"));
	    
	 // Original blob
	 	String originBlob = cursor.getString(cursor.getColumnIndex("o_blob"));
	 	blobKey = cursor.getString(cursor.getColumnIndex("blob"));
	 	// "o_blob" holds key, content and target joined by commas, as toContentValues writes them;
	 	// empty key or content parts become null. Example: "abc,,7" gives originalBlobKey "abc",
	 	// originalContent null and originalTarget 7. With fewer than three parts, the original
	 	// fields are left as they were.
	 	if(originBlob != null)
		{
			String[] parts = originBlob.split(",");
			if(parts.length >= 3)
			{
				originalBlobKey = parts[0];
				originalContent = parts[1];
				originalTarget = Integer.valueOf(parts[2]);
				if(originalContent != null && originalContent.length() == 0)
					originalContent = null;
				if(originalBlobKey != null && originalBlobKey.length() == 0)
					originalBlobKey = null;
			}
		}	
	 	// Tags are stored inside the desc column after the description, between "__tag__" and
	 	// "##tag##", and the closing marker must follow the opening one. Example:
	 	// "hello__tag__a,b##tag##" gives description "hello" and tags "a,b". Without the opening
	 	// marker, tags become null and the description is kept whole.
	 	if(description != null)
	 	{
	 		int start = description.indexOf("__tag__");
	 		int end = description.indexOf("##tag##");
	 		if(start >= 0)
	 		{
	 			tags = description.substring(start + "__tag__".length(), end);
	 			description = description.substring(0, start);
	 		}
	 		else
	 			tags = null;
	 	}
	 	else
	 		tags = null;
	    meta = cursor.getString(cursor.getColumnIndex("meta"));
	}

	/**
	 * rowId is not written. month is derived as day / 100, and sid and owner are put directly, so
	 * a null reaches the column as NULL.
	 */
	public ContentValues toContentValues()
	{
	    ContentValues val = new ContentValues();
	    val.put("sid", sid);
	    val.put("type", type);
	    val.put("sites", sites);
	    val.put("calendar", calendarId);
	    val.put("media", mediaId);
	    val.put("owner", owner);
	    val.put("mtime", modifiedTime);
	    val.put("ctime", createTime);
	    val.put("time", time);
	    val.put("month", day / 100);
	    val.put("day", day);
	    val.put("timestamp", timestamp);
	    val.put("target", target);
	    val.put("share", share);
	    val.put("edit", edit);
	    val.put("lat", lat);
	    val.put("lng", lng);
	    val.put("altitude", altitude);
	    val.put("status", status);
	    
	    if(label != null)
	    	val.put("label", label);
	    else
	    	val.putNull("label");
	    if(albums != null)
	        val.put("albums", albums);
	    else
	        val.putNull("albums");
	    if(attr != null)
	    	val.put("attr", attr);
	    else
	    	val.putNull("attr");
	    if(postId != null)
	    	val.put("post", postId);
	    else
	    	val.putNull("post");
	    if(editTime != null)
	    	val.put("edit_time", editTime);
	    else
	    	val.putNull("edit_time");
	    
	 // Blob
	 	if(blobKey != null)
	    	val.put("blob", blobKey);
	    else
	    	val.putNull("blob");
	 	
	 	// original blobKey , content, target
	 	if(originalBlobKey != null)
	 	{
	 		// A null originalContent becomes an empty part, so the string still splits into three
	 		// parts: key "k", no content and target 4 give "k,,4". When originalBlobKey is null,
	 		// the whole column is NULL and the other two original values are not stored.
	 		StringBuilder sb = new StringBuilder();
	 		sb.append(originalBlobKey);
	 		sb.append(',');
	 		if(originalContent != null)
	 			sb.append(originalContent);
	 		else
	 			sb.append("");
	 		sb.append(',');
	 		sb.append(originalTarget);
	 		val.put("o_blob", sb.toString());
	 	}
	 	else
	 		val.putNull("o_blob");
	 	
	 	// This reverses the split in fromCursor: description "hi" with tags "a,b" is stored as
	 	// "hi__tag__a,b##tag##". A null description with tags yields "__tag__a,b##tag##", which
	 	// reads back as an empty description rather than null.
	 	boolean hasTags = (tags != null && tags.length() > 0) ? true : false;
	 	if(hasTags == true || description != null)
	 	{
	 		StringBuilder sb = new StringBuilder();
	 		if(description != null)
	 			sb.append(description);
	 		if(tags != null)
	 		{
	 			sb.append("__tag__");
	 			sb.append(tags);
	 			sb.append("##tag##");
	 		}
	    	val.put("desc", sb.toString());
	 	}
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
	    
	 	if(meta != null)
	    	val.put("meta", meta);
	    else
	    	val.putNull("meta");
	 	val.put("loc_type", locType);
	 	
	    return val;
	}
	
}
