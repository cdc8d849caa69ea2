/*
 * Loads the album rows from the calendars table, those with a type below 65536 and a non-null sid,
 * sorted by type, owner and name, and keeps them in a map keyed by row id. The query is set up
 * once in the constructor. Each cursor the base class delivers replaces the whole map, and
 * reloadAlbums starts a new load.
 */
package com.brilaro.PhotoMemes.model;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.LongSparseArray;

import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;

public class AlbumListModel extends CursorModel {

    private final String selection;

    private final String sortOrder;

    private final String[] selectionArgs;

    private final LongSparseArray<Album> albums;

    public AlbumListModel(CursorModelListener listener, Context context) {
        super(listener, context);
        selection = "type < ? AND sid IS NOT NULL";
        sortOrder = "type ASC, owner ASC,name ASC";
        selectionArgs = new String[]{String.valueOf(65536)};
        albums = new LongSparseArray<>();
        configureQuery(PhotoCalendarContract.CalendarsTable.contentUri, null, selection, selectionArgs, sortOrder);
    }

    public LongSparseArray<Album> getAlbums() {
        return albums;
    }

    @Override
    public void onReady(Object result) {

    }

    @Override
    public boolean consumeCursor(Cursor cursor) {
        // A null cursor leaves the previous albums in place. A non-null one, even an empty one,
        // clears them first, and a repeated rowId keeps the last row read.
        if (cursor != null) {
            albums.clear();
            if (cursor.moveToFirst()) {
                do {
                    Album album = new Album();
                    album.fromCursor(cursor);
                    albums.put(album.rowId, album);
                } while (cursor.moveToNext());
            }
        }
        return true;
    }

    public boolean reloadAlbums(boolean showProgress) {
        load(!showProgress);
        return true;
    }

    @Override
    public void onError(Object result) {

    }

    @Override
    public void onUpdate(Object update) {

    }

    @Override
    public void onStart() {
        stopLoad();
    }

    @Override
    public void clearData() {

    }
}
