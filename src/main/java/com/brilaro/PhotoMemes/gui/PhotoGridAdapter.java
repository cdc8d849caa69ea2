/*
 * Feeds an ItemListModel into a sticky-header photo grid: counts, items, ids, section titles and
 * sizes, cell views and selection all come from the model, while the adapter adds cell sizing,
 * scroll state and callback wiring. It listens to the model's load results to refresh the grid and
 * tell the AlbumCallback whether loading succeeded, and it reports selection counts after clicks.
 * Cells bound while the grid scrolls get the scrolling flag, and when scrolling stops the visible
 * cells are bound again without it. The expected order is construct, attachGrid, setColumnCount
 * and setCellSize once the grid has a width, then release.
 */
package com.brilaro.PhotoMemes.gui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DataHolder;
import com.brilaro.PhotoMemes.model.BaseModel;
import com.brilaro.PhotoMemes.model.CursorModel;
import com.brilaro.PhotoMemes.model.ItemListModel;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;

public class PhotoGridAdapter<T> extends BaseAdapter implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener, CursorModel.CursorModelListener, com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter {
    private StickyGridHeadersGridView gridView;
    private Context context;
    private ItemListModel<T> model;
    private AlbumCallback listener;
    private ViewGroup.LayoutParams cellParams = null;
    /**
     * true from a touch or fling until the next idle state; passed to createItemView so cells
     * bound mid-scroll know it.
     */
    private boolean scrolling = false;
    /**
     * Stays 0 until set from outside; LayoutListener treats 0 as not yet sized.
     */
    private int columnCount = 0;
    /**
     * Cell edge in pixels, passed to every createItemView call.
     */
    private int cellSize = 0;
    private boolean floating = false;

    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public View getHeaderView(int position, View v, ViewGroup parent) {
        // Here position is a section index; a recycled header view is reused and only a missing
        // one is inflated, and the whole header is hidden when the model reports that section as
        // not visible.
        String header = model.getSectionTitle(position);
        if (v == null) {
            v = LayoutInflater.from(this.context.getApplicationContext()).inflate(R.layout.grid_header, gridView, false);
        }

        TextView dateView = (TextView) v.findViewById(R.id.section_name);
        dateView.setText(header);
        if (this.floating) {
            dateView.setTextColor(0xDE000000);
        }
        if (model.isItemVisible(position)) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
        return v;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public interface AlbumCallback {

        void onItemClicked(int position, Object item);

        boolean onItemLongClicked(int position, Object item);

        void onCountChanged(int total);

        void onLoadingChanged(boolean success);
    }

    public PhotoGridAdapter(Activity ctx, AlbumCallback listener, ItemListModel<T> model) {
        this.context = ctx.getApplicationContext();
        this.listener = listener;
        this.model = model;
        model.addListener(this);
        // A positive setting_is_floating resource changes the header text colour and is passed to
        // every cell bind.
        this.floating = ctx.getResources().getInteger(R.integer.setting_is_floating) > 0;
    }

    @Override
    public void onFinished(BaseModel model, DataHolder data) {
        // Only events from this adapter's own model count; a finished load refreshes the grid
        // before reporting success, while any notify reports failure, fatal or not.
        if (model == this.model) {
            notifyDataSetChanged();
            this.listener.onLoadingChanged(true);
        }
    }

    @Override
    public void onNotify(BaseModel model, boolean fatal, Object extra) {
        if (model == this.model) {
            this.listener.onLoadingChanged(false);
        }
    }

    @Override
    public void onResult(int result) {
    }

    public void attachGrid(StickyGridHeadersGridView grid) {
        this.gridView = grid;
        this.gridView.setAdapter(this);
        this.gridView.setOnItemClickListener(this);
        this.gridView.setOnScrollListener(this);
        this.gridView.setOnItemLongClickListener(this);
    }

    public void setSelectedKeys(ArrayList<String> keys) {
        model.setSelectedIds(keys);
        // Reports the size of the given list rather than a count taken from the model.
        listener.onCountChanged(keys.size());
    }

    public void release() {
        // The null listener is cast to pick the CursorModelListener overload. The grid then gets
        // an empty adapter so it no longer calls into this one, and all references are cleared;
        // afterwards only refreshVisibleItems guards against the null grid and model.
        model.addListener((CursorModel.CursorModelListener) null);
        model.reloadAll();

        gridView.setAdapter(new ArrayAdapter<T>(context, 0));
        gridView.setOnItemClickListener(null);
        gridView.setOnScrollListener(null);
        gridView.setOnItemLongClickListener(null);
        gridView = null;
        listener = null;
        context = null;
        model = null;
    }

    public void setCellSize(int size) {
        cellSize = size;
        // Params are built only on the first call; a later call changes the cellSize passed to
        // createItemView but not the width and height already in cellParams.
        if (cellParams == null) {
            cellParams = model.createLayoutParams();
            cellParams.width = size;
            cellParams.height = size;
        }

        notifyDataSetChanged();
    }

    public void appendItems(ArrayList<T> items) {
        model.appendItems(items);
    }

    @Override
    public int getCountForHeader(int position) {
        return model.getSectionSize(position);
    }

    public void refreshVisibleItems() {
        if (gridView != null && model != null) {
            // Grid child indexes count from the first visible position, so position 23 with 20
            // first visible is child 3.
            int startIndex = gridView.getFirstVisiblePosition();
            int endIndex = gridView.getLastVisiblePosition();
            for (int i = startIndex; i <= endIndex; i++) {
                // Header and filler positions, which hold no item, are skipped.
                if (gridView.getItemAtPosition(i) != null) {
                    View view = gridView.getChildAt(i - startIndex);
                    model.bindHeader(view);
                }
            }
        }
    }

    @Override
    public int getNumHeaders() {
        return model.getSectionCount();
    }

    public ArrayList<String> getSelectedKeys() {
        // Copies the model's ids into a new list for the caller.
        ArrayList selection = new ArrayList<>();
        for (Object s : model.getSelectedIds()) {
            selection.add(s);
        }
        return selection;
    }

    public int getTotalCount() {
        return model.getSelectedSize();
    }

    @Override
    public int getCount() {
        return model.getItemCount();
    }

    @Override
    public Object getItem(int position) {
        return model.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return model.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = model.getItem(position);

        View v = convertView;
        if (v == null) {
            // The layout resource id to inflate is model.getColumnCount(), and only a missing
            // convertView is inflated.
            int layoutId = model.getColumnCount();
            v = LayoutInflater.from(context.getApplicationContext()).inflate(layoutId, gridView, false);
        }

        // The layout params go on the view createItemView returns, while the grid receives v
        // itself.
        View cell = model.createItemView(v, item, this.scrolling, this.floating, cellSize);
        if (cellParams != null) {
            cell.setLayoutParams(cellParams);
        }
        return v;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View imageView, final int position, final long duration) {
        if (listener != null) {
            T item = model.getItem(position);
            if (item != null) {
                // A non-negative span from the model triggers a fresh selection total; the click
                // callback runs for every non-null item either way.
                int span = model.getItemSpan(imageView, position);
                if (span >= 0) {
                    listener.onCountChanged(model.getSelectedTotal());
                }
                listener.onItemClicked(position, item);
            }
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View imageView, final int position, final long duration) {
        if (listener != null) {
            T item = model.getItem(position);
            if (item != null) {
                // The callback's answer decides whether the long press is consumed; with no
                // listener or no item it is not.
                return listener.onItemLongClicked(position, item);
            }
        }

        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View v, int index, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i2, int i3) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        // Touch and fling both mark scrolling; idle rebinds only when scrolling was set, so
        // repeated idle events do nothing.
        switch (state) {
            case SCROLL_STATE_TOUCH_SCROLL:
                this.scrolling = true;
                break;
            case SCROLL_STATE_FLING:
                this.scrolling = true;
                break;
            case SCROLL_STATE_IDLE:
                // rebind the visible grid tiles with full content once scrolling stops
                if (this.scrolling) {
                    int startIndex = view.getFirstVisiblePosition();
                    int endIndex = view.getLastVisiblePosition();
                    for (int i = startIndex; i <= endIndex; i++) {
                        // Items come from gridView and children from view, which is the same grid;
                        // positions with no item return null and are skipped, and children are
                        // mapped as in refreshVisibleItems.
                        T item = (T) gridView.getItemAtPosition(i);
                        if (item != null) {
                            View flick = view.getChildAt(i - startIndex);
                            model.createItemView(flick, item, false, floating, cellSize);
                        }
                    }
                }
                this.scrolling = false;
                break;
        }
    }
}
