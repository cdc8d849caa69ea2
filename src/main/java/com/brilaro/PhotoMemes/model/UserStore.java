/*
 * Caches one user's profile row, plus account rows keyed by sid, loading both lazily from
 * PhotoDatabase and writing changes back through it. Each profile getter loads the row on first
 * use and returns a fallback when no row exists. getSids loads the account rows, which needs the
 * profile's sid first. rowId links the cached profile to its database row: it is -1 until a row is
 * loaded or saved, then the returned id. copyInto carries this state into another instance.
 */
package com.brilaro.PhotoMemes.model;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.brilaro.PhotoMemes.engine.PhotoDatabase;

public class UserStore
{
    private final Context context;
    /**
     * Stays -1 until loadValues or a successful saveValues supplies the database id.
     */
    private long rowId;
    /**
     * Profile columns without _id; null until loaded or saved.
     */
    private ContentValues values;
    /**
     * Account rows by sid; each cached row keeps its own _id, so later saves and deletes reach the
     * same database row.
     */
    private ConcurrentHashMap<String,ContentValues> valuesBySid;
    /**
     * Public flags, starting at 0 and carried over by copyInto.
     */
    public int flags;
    
    public UserStore(final Context context) {
        this.valuesBySid = new ConcurrentHashMap<String, ContentValues>();
        // Keeps the application context, so the store does not hold a shorter-lived context.
        this.context = context.getApplicationContext();
        this.rowId = -1L;
        this.flags = 0;
    }
    
    private void loadValues() {
        // The current rowId is passed in, so before any load or save it is -1.
        final ContentValues load = PhotoDatabase.loadUser(this.context, this.rowId);
        if (load != null) {
            this.values = load;
            // The returned _id is adopted and then removed, so values passed back to saveUser do
            // not carry the id column.
            this.rowId = this.values.getAsLong("_id");
            this.values.remove("_id");
        }
    }
    
    private void loadValuesBySid() {
        final String sid = this.getSid();
        // Without a sid from the profile row, no accounts are loaded.
        if (sid != null) {
            final ArrayList<ContentValues> accounts = PhotoDatabase.listAccounts(this.context, sid);
            if (accounts != null) {
                // Rows are added without clearing the map, so a reload overwrites matching sids
                // and keeps the others.
                for (final ContentValues contentValues : accounts) {
                    this.valuesBySid.put(contentValues.getAsString("sid"), contentValues);
                }
            }
        }
    }
    
    /**
     * The only synchronized accessor; it returns the cached ContentValues object itself, so a
     * caller's changes show in later getters.
     */
    public synchronized ContentValues getValues() {
        if (this.values == null) {
            this.loadValues();
        }
        return this.values;
    }
    
    public void copyInto(final UserStore userStore) {
        userStore.rowId = this.rowId;
        // Account rows are merged into the target's map rather than replacing it, and the row
        // objects are shared, not copied.
        if (this.valuesBySid != null) {
            userStore.valuesBySid.putAll(this.valuesBySid);
        }
        else {
            userStore.valuesBySid = null;
        }
        if (this.values != null) {
            // The target gets its own ContentValues with the same entries, so later puts on one do
            // not show in the other.
            userStore.values = new ContentValues();
            userStore.values.putAll(this.values);
        }
        else {
            userStore.values = null;
        }
        userStore.flags = this.flags;
    }
    
    public void removeBySid(final String s) {
        if (s != null && this.valuesBySid.containsKey(s)) {
            // A row cached with _id -1 is dropped from memory without a database delete.
            final long asLong = this.valuesBySid.get(s).getAsLong("_id");
            if (asLong != -1L) {
                PhotoDatabase.deleteAccount(this.context, asLong);
            }
            this.valuesBySid.remove(s);
        }
    }
    
    public void putBySid(final String s, final ContentValues contentValues) {
        // Reuses the cached _id for a known sid, and passes -1 otherwise.
        final long n = this.valuesBySid.containsKey(s) ? this.valuesBySid.get(s).getAsLong("_id") : -1L;
        final long saveAccount = PhotoDatabase.saveAccount(this.context, contentValues, n);
        // On failure neither the map nor contentValues changes. On success the returned id is
        // written into the caller's contentValues, which is now the cached row.
        if (saveAccount != -1L) {
            this.valuesBySid.put(s, contentValues);
            contentValues.put("_id", saveAccount);
        }
    }
    
    public boolean saveValues(final ContentValues values) {
        // The new values are kept even if the save fails; only rowId depends on success.
        this.values = values;
        final long saveUser = PhotoDatabase.saveUser(this.context, this.values, this.rowId);
        boolean b;
        if (saveUser != -1L) {
            this.rowId = saveUser;
            b = true;
        }
        else {
            b = false;
        }
        return b;
    }
    
    public String getSid() {
        if (this.values == null) {
            this.loadValues();
        }
        String asString;
        if (this.values != null) {
            asString = this.values.getAsString("sid");
        }
        else {
            asString = null;
        }
        return asString;
    }
    
    public String getUsername() {
        if (this.values == null) {
            this.loadValues();
        }
        String asString;
        if (this.values != null) {
            asString = this.values.getAsString("username");
        }
        else {
            asString = null;
        }
        return asString;
    }
    
    public int getMtime() {
        // Returns -1 when there is no row or no mtime.
        int asInteger = -1;
        if (this.values == null) {
            this.loadValues();
        }
        if (this.values != null && this.values.containsKey("mtime")) {
            asInteger = this.values.getAsInteger("mtime");
        }
        return asInteger;
    }
    
    public String getNickname() {
        String asString = null;
        if (this.values == null) {
            this.loadValues();
        }
        if (this.values != null && this.values.containsKey("nickname")) {
            asString = this.values.getAsString("nickname");
        }
        return asString;
    }
    
    public String getEmail() {
        if (this.values == null) {
            this.loadValues();
        }
        String asString;
        if (this.values != null) {
            asString = this.values.getAsString("email");
        }
        else {
            asString = null;
        }
        return asString;
    }
    
    public String getPwd() {
        if (this.values == null) {
            this.loadValues();
        }
        String asString;
        if (this.values != null) {
            asString = this.values.getAsString("pwd");
        }
        else {
            asString = null;
        }
        return asString;
    }
    
    public String getTmpPwd() {
        if (this.values == null) {
            this.loadValues();
        }
        String asString;
        if (this.values != null) {
            asString = this.values.getAsString("tmp_pwd");
        }
        else {
            asString = null;
        }
        return asString;
    }
    
    public String getContactEmail() {
        if (this.values == null) {
            this.loadValues();
        }
        String s;
        if (this.values != null) {
            // email2 wins whenever its key exists, even if its value is null; otherwise the
            // primary email is returned.
            if (this.values.containsKey("email2")) {
                s = this.values.getAsString("email2");
            }
            else {
                s = this.values.getAsString("email");
            }
        }
        else {
            s = null;
        }
        return s;
    }
    
    public String getPhone() {
        String asString = null;
        if (this.values == null) {
            this.loadValues();
        }
        if (this.values != null && this.values.containsKey("phone")) {
            asString = this.values.getAsString("phone");
        }
        return asString;
    }
    
    public int getBirthday() {
        int asInteger = 0;
        if (this.values == null) {
            this.loadValues();
        }
        if (this.values != null && this.values.containsKey("birthday")) {
            asInteger = this.values.getAsInteger("birthday");
        }
        return asInteger;
    }
    
    public int getGender() {
        // Returns -1 when gender is missing, while birthday and tzoffset default to 0.
        int asInteger = -1;
        if (this.values == null) {
            this.loadValues();
        }
        if (this.values != null && this.values.containsKey("gender")) {
            asInteger = this.values.getAsInteger("gender");
        }
        return asInteger;
    }
    
    public int getType() {
        // The default 0 applies only when there is no profile row; with a row, type is read
        // without a key check.
        int asInteger = 0;
        if (this.values == null) {
            this.loadValues();
        }
        if (this.values != null) {
            asInteger = this.values.getAsInteger("type");
        }
        return asInteger;
    }
    
    public JSONObject getEventCursor() {
        if (this.values == null) {
            this.loadValues();
        }
        JSONObject jsonObject = null;
        if (this.values != null) {
            final String asString = this.values.getAsString("event_cursor");
            if (asString != null) {
                // Invalid JSON is printed and yields null, the same result as a missing
                // event_cursor.
                try {
                    jsonObject = new JSONObject(asString);
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return jsonObject;
    }
    
    public int getPrivacy() {
        // As in getType, the default 0 covers only the case of no profile row.
        int asInteger = 0;
        if (this.values == null) {
            this.loadValues();
        }
        if (this.values != null) {
            asInteger = this.values.getAsInteger("privacy");
        }
        return asInteger;
    }
    
    public String getFullname() {
        String asString = null;
        if (this.values == null) {
            this.loadValues();
        }
        if (this.values != null && this.values.containsKey("fullname")) {
            asString = this.values.getAsString("fullname");
        }
        return asString;
    }
    
    public String getBio() {
        String asString = null;
        if (this.values == null) {
            this.loadValues();
        }
        if (this.values != null && this.values.containsKey("bio")) {
            asString = this.values.getAsString("bio");
        }
        return asString;
    }
    
    public int getTzOffset() {
        int asInteger = 0;
        if (this.values == null) {
            this.loadValues();
        }
        if (this.values != null && this.values.containsKey("tzoffset")) {
            asInteger = this.values.getAsInteger("tzoffset");
        }
        return asInteger;
    }
    
    public String getAvatar() {
        String asString = null;
        if (this.values == null) {
            this.loadValues();
        }
        if (this.values != null && this.values.containsKey("avatar")) {
            asString = this.values.getAsString("avatar");
        }
        return asString;
    }
    
    public int getUpload() {
        // The default 4 covers only the case of no profile row; with a row, upload is read
        // directly.
        int asInteger = 4;
        if (this.values == null) {
            this.loadValues();
        }
        if (this.values != null) {
            asInteger = this.values.getAsInteger("upload");
        }
        return asInteger;
    }
    
    public Set<String> getSids() {
        // An empty map triggers a reload from the database on every call.
        if (this.valuesBySid == null || this.valuesBySid.size() == 0) {
            this.loadValuesBySid();
        }
        Set<String> keySet;
        if (this.valuesBySid != null && this.valuesBySid.size() != 0) {
            // Returns the map's live key view, so later putBySid and removeBySid calls show
            // through it; returns null while there are still no accounts.
            keySet = this.valuesBySid.keySet();
        }
        else {
            keySet = null;
        }
        return keySet;
    }
}
