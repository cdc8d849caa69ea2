/*
 * Maps one album between its Java fields and a database row: toContentValues builds the column
 * values to write, and fromCursor reads a query row back, filling skinName and defaulting owner as
 * it goes. mergeEditTime updates the four-part comma-separated editTime string in place, and
 * toContentValues then stores that string in the "edit_time" column.
 */
package com.brilaro.PhotoMemes.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.brilaro.PhotoMemes.util.ThemeResources;

public class Album
{
    public String name;
    public int type;
    public int groupCount;
    public int createTime;
    public int modifiedTime;
    public int share;
    public int edit;
    public int status;
    public long skin;
    public int newShare;
    public String owner;
    public String sid;
    private final int reservedA = 0;
    private final int reservedB = 0;
    public long postId = -1;
    
    public String skinName;
	public String editTime = null;
    public long rowId = -1;
    
    public Album()
    {
    	sid = null;
    	rowId = -1;    
    	skin = -1;
    	skinName = null;
    	name = null;
    	createTime = 0;
    	modifiedTime = 0;
    	share = 0;
    	edit = 0;
    	status = 0;
    	editTime = null;
    }
    
    /**
     * rowId and skinName are not written; skinName is recomputed from skin by fromCursor.
     */
    public ContentValues toContentValues()
    {
        ContentValues val = new ContentValues();
        val.put("name", name);
        val.put("type", type);
        val.put("ctime", createTime);
        val.put("mtime", modifiedTime);
        val.put("mtime", modifiedTime);
        val.put("share", share);
        val.put("edit", edit);
        val.put("status", status);
        val.put("skin", skin);
        val.put("new_share", newShare);
        val.put("post_id", postId);
        // A null owner is written as "SELF_OWNER", the same value fromCursor substitutes for a
        // null or empty owner, so both directions agree on the default.
        if(owner != null)
        	val.put("owner", owner);
        else
        	val.put("owner", "SELF_OWNER");
        // An unset sid or editTime becomes SQL NULL rather than being left out, so an update
        // clears any stored value.
        if(sid != null)
        	val.put("sid", sid);
        else 
        	val.putNull("sid");
        if(editTime != null)
        	val.put("edit_time", editTime);
        else
        	val.putNull("edit_time");
        return val;
    }
    
    // values <= 0 keep the stored slot, if there is one
    public String mergeEditTime(int skin, int style, int allMedia, int fav)
    {
    	// Slots are written in parameter order. Example: with editTime "5,2,0,9", mergeEditTime(0,
    	// 7, -1, 0) yields "5,7,0,9"; with editTime null the same call yields "0,7,-1,0", because
    	// there is no stored slot to keep. The result replaces editTime and is also returned.
    	String[] parts = null;
    	StringBuilder sb = new StringBuilder();
    	
    	if(editTime != null)
    	{
    		parts = editTime.split(",");
    		// A string with fewer than four parts is ignored as a whole, so every argument is then
    		// written as given; parts past the fourth are dropped.
    		if(parts.length < 4)
    			parts = null;
    	}

    	if(skin <= 0 && parts != null)
    		sb.append(parts[0]);
    	else
    		sb.append(skin);
	    sb.append(',');
	    
	    if(style <= 0 && parts != null)
    		sb.append(parts[1]);
	    else
	    	sb.append(style);
	    sb.append(',');
	    
	    if(allMedia <= 0 && parts != null)
    		sb.append(parts[2]);
	    else
	    	sb.append(allMedia);
	    sb.append(',');
	    
	    if(fav <= 0 && parts != null)
    		sb.append(parts[3]);
	    else
	    	sb.append(fav);
	    
	    editTime = sb.toString();
	    
	    return editTime;
    }
    
    public void fromCursor(Cursor cursor)
    {
        rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        type = cursor.getInt(cursor.getColumnIndex("type"));
        createTime = cursor.getInt(cursor.getColumnIndex("ctime"));
        modifiedTime = cursor.getInt(cursor.getColumnIndex("mtime"));
        share = cursor.getInt(cursor.getColumnIndex("share"));
    	edit = cursor.getInt(cursor.getColumnIndex("edit"));
    	editTime = cursor.getString(cursor.getColumnIndex("edit_time"));
        status = cursor.getInt(cursor.getColumnIndex("status"));
        skin = cursor.getLong(cursor.getColumnIndex("skin"));
        owner = cursor.getString(cursor.getColumnIndex("owner"));
        sid = cursor.getString(cursor.getColumnIndex("sid"));
        postId = cursor.getLong(cursor.getColumnIndex("post_id"));
        newShare = cursor.getInt(cursor.getColumnIndex("new_share"));
        
        // skinName is not a column; it is looked up from the skin id after reading, and "default"
        // is used when the lookup yields null or empty.
        skinName = ThemeResources.getThemeName(skin);
        if(skinName == null || skinName.length() == 0)
        	skinName = "default";
        if(owner == null || owner.length() == 0)
        	owner = "SELF_OWNER";
    }
}
