/*
 * Builds an album list from external image media. The query rows are folded into one Bundle per
 * bucket, holding the bucket's name, its id, a cover image and a photo count, and the albums are
 * then ordered by count. consumeCursor passes each cursor to loadAlbums, which refills items and
 * sections. createItemView binds one album Bundle to a cell. getItemInfo turns a chosen album into
 * a PhotoPickerAdapter limited to that bucket. Ordering and sections are rebuilt for every cursor,
 * so items reflect only the latest consumeCursor call.
 */
package com.brilaro.PhotoMemes.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.gui.widget.FAImageView;
import com.brilaro.PhotoMemes.util.ScreenLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class AlbumAdapter extends ItemListModel<Bundle>
{
    /**
     * Shared comparator that puts albums with more photos first.
     */
    private static final Comparator<Bundle> countOrder;
    /**
     * Columns are read by name in loadAlbums; date_added also drives the query's sort order.
     */
    private static final String[] projection;
    
    static {
        projection = new String[] { "_id", "bucket_display_name", "bucket_id", "date_added" };
        countOrder = new CountComparator();
    }
    
    public AlbumAdapter(final Context context) {
        super(null, context);
        // The selection drops one named bucket. Sorting by bucket_id keeps each bucket's rows
        // contiguous, which loadAlbums relies on, and date_added DESC makes the first row of each
        // bucket its newest image.
        this.configureQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, AlbumAdapter.projection, "bucket_display_name != 'pavo_thumbs'", null, "bucket_id ASC,date_added DESC");
    }
    
    // Rows arrive ordered by bucket; each bucket becomes one album bundle holding its row count.
    private int loadAlbums(final Cursor cursor) {
        this.items.clear();
        this.sections.clear();
        if (cursor != null && cursor.moveToFirst()) {
            final int columnIndex = cursor.getColumnIndex("bucket_display_name");
            final int columnIndex2 = cursor.getColumnIndex("_id");
            final int columnIndex3 = cursor.getColumnIndex("bucket_id");
            cursor.getColumnIndex("date_added");
            // Bucket id of the previous row; it is -1 before the first row, so the first row
            // always starts an album.
            long long1 = -1L;
            // Rows seen in the current bucket, counted before the bucket check.
            int n = 0;
            Bundle bundle2;
            Bundle bundle = bundle2 = null;
            do {
                final long long2 = cursor.getLong(columnIndex2);
                long long3 = cursor.getLong(columnIndex3);
                final String string = cursor.getString(columnIndex);
                ++n;
                if (long1 != long3) {
                    if (bundle != null) {
                        // n already includes the current row, which belongs to the new bucket, so
                        // the finished album gets n - 1.
                        bundle.putInt("count", n - 1);
                    }
                    n = 1;
                    bundle2 = new Bundle();
                    bundle2.putString("name", string);
                    bundle2.putLong("id", long3);
                    // The first row of a bucket is its newest image, so its _id supplies both the
                    // "mini:" cover url and the "media" value.
                    bundle2.putString("url", String.format(Locale.US, "mini:%d", long2));
                    bundle2.putInt("count", n);
                    bundle2.putLong("media", long2);
                    this.items.add(bundle2);
                }
                else {
                    bundle2 = bundle;
                    long3 = long1;
                }
                bundle = bundle2;
                long1 = long3;
            } while (cursor.moveToNext());
            // The last album never sees a bucket change, so its count is set here. Example: rows
            // in buckets A, A, B give A a count of 2 at the third row, and B a count of 1 here.
            if (bundle != null) {
                bundle.putInt("count", n);
            }
        }
        if (this.items.size() > 1) {
            // Collections.sort is stable, so albums with equal counts keep their bucket_id order.
            Collections.sort(this.items, AlbumAdapter.countOrder);
        }
        // Albums form one untitled section followed by an empty untitled section; with no albums,
        // no sections are added.
        if (this.items.size() > 0) {
            this.sectionTitles.add("");
            this.sections.add(this.items);
            this.sections.add(new ArrayList<Bundle>());
            this.sectionTitles.add("");
        }
        return this.items.size();
    }
    
    /**
     * Returns the album cell layout resource id.
     */
    @Override
    public int getColumnCount() {
        return R.layout.album_cell;
    }
    
    @Override
    public View createItemView(final View view, final Bundle bundle, final boolean b, final boolean b2, int max) {
        final String string = bundle.getString("url");
        final int int1 = bundle.getInt("count");
        final long long1 = bundle.getLong("media");
        final String string2 = bundle.getString("name");
        final TextView textView = (TextView)view.findViewById(R.id.album_name);
        final TextView textView2 = (TextView)view.findViewById(R.id.album_total);
        // A size of zero or below falls back to 150 density-scaled pixels.
        if (max <= 0) {
            max = (int)(150.0f * ScreenLayout.density);
        }
        final FAImageView faImageView = (FAImageView)view.findViewById(R.id.album_photo);
        faImageView.setMax(max);
        textView.setText((CharSequence)string2);
        textView2.setText((CharSequence)String.valueOf(int1));
        faImageView.setDefaultImage(R.drawable.default_calendar_image);
        faImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        faImageView.setImageUrlWithMax(string, long1, max);
        // When b2 is true both labels get a fixed colour; otherwise the colours already on the
        // view stay.
        if (b2) {
            textView.setTextColor(-570425344);
            textView2.setTextColor(-570425344);
        }
        // The returned view is the cover image, not the whole cell.
        return (View)faImageView;
    }
    
    @Override
    public boolean consumeCursor(final Cursor cursor) {
        this.loadAlbums(cursor);
        return true;
    }
    
    @Override
    public ViewGroup.LayoutParams createLayoutParams() {
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        return layoutParams;
    }
    
    /**
     * Returns the album name together with a PhotoPickerAdapter filtered to this album's bucket
     * id, passing on this adapter's extras.
     */
    @Override
    public HashMap<String, Object> getItemInfo(final int index) {
        final Bundle bundle = this.items.get(index);
        final HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("name", bundle.getString("name"));
        final PhotoPickerAdapter externalCursor = new PhotoPickerAdapter(this.appContext, bundle.getLong("id"));
        hashMap.put("model", externalCursor);
        externalCursor.setExtras(this.extras);
        return hashMap;
    }
    
    /**
     * Only position 0 reports as not visible.
     */
    @Override
    public boolean isItemVisible(final int n) {
        return n != 0;
    }
    
    /**
     * Returns the bucket id, or -1 when getItem has no item at that position.
     */
    @Override
    public long getItemId(final int n) {
        final Bundle item = this.getItem(n);
        long long1;
        if (item != null) {
            long1 = item.getLong("id");
        }
        else {
            long1 = -1L;
        }
        return long1;
    }
}
