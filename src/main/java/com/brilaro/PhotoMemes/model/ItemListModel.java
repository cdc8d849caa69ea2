/*
 * Holds the shared state of a list screen fed by a cursor: a flat item list, an id-to-item map,
 * sectioned items with titles, the set of selected keys and an extras bundle. Most view and data
 * hooks here return neutral defaults such as -1, null or false, and subclasses override them.
 * Loading runs through the inherited load, stopLoad and release calls.
 */
package com.brilaro.PhotoMemes.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public abstract class ItemListModel<T> extends CursorModel {

    boolean autoLoad = true;
    boolean active = true;
    boolean loading2 = false;
    boolean canRefresh = true;

    final HashSet<String> selectedIds = new HashSet<String>();

    /**
     * Flat list read by getItemCount, getItem and getItems.
     */
    final ArrayList<T> items = new ArrayList<T>();

    final HashMap<String, T> itemsById = new HashMap<>();

    /**
     * One inner list per section, read by getSectionCount and getSectionSize. The latter throws
     * for an index outside the list.
     */
    final ArrayList<ArrayList<T>> sections = new ArrayList<>();

    final ArrayList<String> sectionTitles = new ArrayList<>();

    Bundle extras;

    ItemListModel(CursorModelListener listener, Context context) {
        super(listener, context);
    }

    ItemListModel(Context context) {
        super(null, context);
    }

    public int getColumnCount() {
        return -1;
    }

    abstract public ViewGroup.LayoutParams createLayoutParams();

    public int getItemCount() {
        return items.size();
    }

    public int indexOfKey(String key) {
        return -1;
    }

    public int getSectionCount() {
        return sections.size();
    }

    public int getSectionSize(int section) {
        return sections.get(section).size();
    }

    public void appendItems(ArrayList<T> items) {

    }

    public T getItem(int index) {
        // An out-of-range index, negative or past the end, gives null instead of an exception.
        return index < items.size() && index >= 0 ? items.get(index) : null;
    }

    public View createItemView(View convertView, T item, boolean isSelectable, boolean isSelectionMode,
                               int resizeFlag) {
        return null;
    }

    /**
     * Returns false while a load is running, so calls never stack. Otherwise it starts a load with
     * the negated ticker flag and returns true.
     */
    public boolean refreshIfNeeded(boolean enableTickerUpdate) {
        if (isLoading()) {
            return false;
        }
        load(!enableTickerUpdate);
        return true;
    }

    public boolean isItemVisible(int position) {
        return true;
    }

    public int getItemSpan(View parent, int position) {
        return -1;
    }

    public abstract long getItemId(int position);

    @Override
    public boolean consumeCursor(Cursor cursor) {
        return false;
    }

    @Override
    public void onReady(Object result) {
    }

    public void bindHeader(View childView) {
    }

    public String getSectionTitle(int group) {
        return null;
    }

    @Override
    public void onUpdate(Object update) {
    }

    @Override
    public void onError(Object result) {
    }

    /**
     * Loads the image for the given key into the view.
     */
    public void loadImage(ImageView img, String key) {
    }

    /**
     * Obtains item info.
     */
    public HashMap<String, Object> getItemInfo(int itemIndex) {
        return null;
    }

    public void reloadAll() {
        // Stops any running load first, then releases.
        onStart();
        release();
    }

    public void setSelectedIds(ArrayList<String> selectedIDs) {
        // Replaces the whole selection. The set is emptied first, a null list leaves it empty, and
        // duplicate ids collapse into one entry.
        if (selectedIds != null) {
            selectedIds.clear();
        }
        if (selectedIDs != null) {
            selectedIds.addAll(selectedIDs);
        }
    }

    /**
     * Selects the item with this key, or clears it when it is selected.
     */
    public void toggleSelection(String key) {
        // remove returns false when the key was absent, so one call both clears a selected key and
        // selects an unselected one.
        if (!selectedIds.remove(key)) {
            selectedIds.add(key);
        }
    }

    public int getSelectedSize() {
        return selectedIds.size();
    }

    public HashSet<String> getSelectedIds() {
        // Returns the live set, so changes made by the caller change the selection.
        return selectedIds;
    }

    public int getSelectedTotal() {
        // Counts the same set as getSelectedSize.
        return selectedIds.size();
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public ArrayList<T> getItems() {
        return items;
    }

    public Bundle getExtras() {
        return extras;
    }

    @Override
    public void clearData() {
    }

    @Override
    public void onStart() {
        stopLoad();
    }
}
