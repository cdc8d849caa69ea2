/*
 * Wraps a CursorLoader so that a subclass only states its query and consumes the results.
 * configureQuery must run first: it creates the loader and registers this model as its listener.
 * load then starts or forces a query, and each finished cursor comes back through onLoadComplete
 * to deliverCursor. deliverCursor hands the cursor to consumeCursor and posts a status message to
 * the handler. load uses the loader directly, and release discards it, so load needs a new
 * configureQuery after a release.
 */
package com.brilaro.PhotoMemes.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

public abstract class CursorModel extends BaseModel implements Loader.OnLoadCompleteListener<Cursor> {
	CursorModelListener listener; 
	final Context appContext;
	private CursorLoader cursorLoader;
	private boolean delivered = false;
	
	public interface CursorModelListener extends Listener{
		public void onResult(int result);
	}		
	
	public CursorModel(CursorModelListener setListener, Context context) {
		super(context);
		listener = setListener;
		loading = false;
		valid = true;
		appContext = context.getApplicationContext();
		if (setListener != null) addListener(setListener);
	}
	
	/**
	 * A later call resets the existing loader and changes its query instead of creating another.
	 */
	protected void configureQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (cursorLoader == null) {
			cursorLoader = new CursorLoader(appContext);
			cursorLoader.registerListener(1, this);
		} else {
			cursorLoader.reset();
		}
		loading = false;
		cursorLoader.setUri(uri);
		cursorLoader.setProjection(projection);
		cursorLoader.setSelection(selection);
		cursorLoader.setSelectionArgs(selectionArgs);
		cursorLoader.setSortOrder(sortOrder);
	}

	public void deliverCursor(Loader<Cursor> loader, Cursor cursor) {
		if (consumeCursor(cursor)) {
			// The finish argument is true exactly when a cursor arrived.
			finish(cursor != null);
		}
		// The first cursor is 102 (ready), a later one 100 (update), none 101 (error); each reaches
		// onReady, onUpdate or onError and clears loading and pendingTag.
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(cursor == null ? 101 : delivered ? 100 : 102, cursor));
		}
		// Set after the message is sent, so the first non-null cursor still goes out as 102; null
		// cursors leave it unchanged.
		delivered |= cursor != null;
	}

	/**
	 * Whether configureQuery has given the model a loader.
	 */
	public boolean isQueryReady() {
		return cursorLoader != null;
	}

	/**
	 * A non-null listener is added without removing the previous one; null removes the current
	 * one.
	 */
	public void setListener(CursorModelListener l) {
		if (l != null) {
			super.addListener(l);
		} else super.removeListener(listener);
		listener = l;
	}
	
	public abstract boolean consumeCursor(Cursor cursor);
	public abstract void clearData();
	
	protected void load(boolean reset) {
		loading = true;
		if (reset) cursorLoader.reset();
		if (reset) {
			if (cursorLoader.isStarted()) {
				cursorLoader.forceLoad();
			} else {
				cursorLoader.startLoading();
			}
		} else {
			cursorLoader.startLoading();
		}
	}

	@Override
	public boolean isLoading() {
		return loading;
	}

	@Override
	public void reset(boolean clearData) {
		valid = true; 
		loading = false;
	}
	
	@Override
	public boolean isValid() {
		return valid;
	}
	
	@Override
	public void onStop() {
		release();
	}

	void stopLoad() {
        if (cursorLoader != null) cursorLoader.stopLoading();
        loading = false;
	}
	
	@Override
	public void release() {
		super.release();
		// Subclass data is cleared only while a tagged request is pending.
		if (pendingTag != null) {
			clearData();
		}
		pendingTag = null;
		listener = null;
		if (cursorLoader != null) {
			cursorLoader.unregisterListener(this);
			cursorLoader.reset();
			cursorLoader = null;
		}
	}
	
	@Override
	public void onLoadComplete(Loader loader, Cursor cursor) {
		deliverCursor(loader, (Cursor)cursor);
	}
}
