/*
 * Lists the images of one media bucket, or of every bucket, as photo cells grouped into month
 * sections, and tracks which photos are selected. consumeCursor passes each query cursor to
 * loadPhotos. loadPhotos turns the rows into DayInfo bundles, sorts them newest first with
 * DayComparator and splits them by month. Each cell carries its media id as its view tag.
 * getItemSpan, bindHeader and loadImage check that id against the shared selectedIds collection,
 * so the tag set in createItemView must match the ids being toggled.
 */
package com.brilaro.PhotoMemes.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.gui.widget.FAImageView;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ScreenLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PhotoPickerAdapter extends ItemListModel<Bundle>
{
    private static final String[] projection;
    /**
     * Bucket to list; -1 means no bucket filter.
     */
    private final long bucketId;
    
    static {
        projection = new String[] { "_id", "datetaken", "date_added", "_data" };
    }
    
    public PhotoPickerAdapter(final Context context, final long bucketId) {
        super(context);
        this.bucketId = bucketId;
        final String format = "bucket_id = " + this.bucketId;
        String uriWithAlbum = null;
        // With bucketId -1 the selection stays null, so the query returns images from all buckets.
        if (this.bucketId != -1L) {
            uriWithAlbum = format;
        }
        this.configureQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PhotoPickerAdapter.projection, uriWithAlbum, null, "date_added DESC");
    }
    
    private int loadPhotos(final Cursor cursor) {
        this.items.clear();
        this.sections.clear();
        this.sectionTitles.clear();
        if (cursor != null && cursor.moveToFirst()) {
            final Calendar instance = GregorianCalendar.getInstance();
            do {
                // Columns are read by position, so their order must match projection: _id,
                // datetaken, date_added, _data.
                final long long1 = cursor.getLong(0);
                long long2 = cursor.getLong(1);
                // date_added is in seconds; it is scaled to milliseconds to match datetaken.
                final long n = cursor.getLong(2) * 1000L;
                final String string = cursor.getString(3);
                // Photos with no positive taken time fall back to their added time.
                if (long2 <= 0L) {
                    long2 = n;
                }
                instance.setTimeInMillis(long2);
                // Calendar fields 1, 2, 5, 11 and 12 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY
                // and MINUTE; MONTH counts from 0, hence the +1 below.
                final int value = instance.get(1);
                final int value2 = instance.get(2);
                final int value3 = instance.get(5);
                final int value4 = instance.get(11);
                final int value5 = instance.get(12);
                final Bundle bundle = new Bundle();
                DayInfo.setId(bundle, long1);
                // The preview uses the "micro:" form of the id, while media stores the bare id,
                // which later becomes the view tag and selection key.
                DayInfo.setPreview(bundle, String.format(Locale.US, "micro:%d", long1));
                DayInfo.setMedia(bundle, String.valueOf(long1));
                // day as yyyymmdd, time as hhmm
                DayInfo.setDay(bundle, (value * 100 + (value2 + 1)) * 100 + value3);
                // Example: 9:05 gives 9 * 100 + 5 = 905.
                DayInfo.setTime(bundle, value4 * 100 + value5);
                DayInfo.setPath(bundle, string);
                DayInfo.setType(bundle, 0);
                this.items.add(bundle);
            } while (cursor.moveToNext());
            // Sorting on the encoded day and time places rows of the same month next to each
            // other, which the grouping loop needs.
            Collections.sort(this.items, new DayComparator(this));
            // one section per month (yyyymm)
            int n2 = -1;
            ArrayList<Bundle> items = null;
            for (final Bundle bundle2 : this.items) {
                final int day = DayInfo.getDay(bundle2);
                // Dropping the last two digits of day leaves year and month, so every photo in a
                // month gets the same key.
                final int n3 = day / 100;
                ArrayList<Bundle> list;
                if (n3 != n2) {
                    items = new ArrayList<Bundle>();
                    this.sections.add(items);
                    this.sectionTitles.add(MemeUtils.formatMonth(this.appContext, n3));
                    list = items;
                }
                else {
                    list = items;
                }
                list.add(bundle2);
                items = list;
                n2 = n3;
            }
        }
        // A listing that has sections always ends with one extra empty, untitled section.
        if (this.sections.size() > 0) {
            this.sections.add(new ArrayList<Bundle>());
            this.sectionTitles.add("");
        }
        return this.items.size();
    }
    
    @Override
    public int getColumnCount() {
        return R.layout.picker_cell;
    }
    
    /**
     * Toggles selection of the cell's photo only when its image is idle and shown, and updates the
     * check mark to match. Returns 1 when the photo becomes selected, 0 when it is deselected and
     * -1 when the tap is ignored.
     */
    @Override
    public int getItemSpan(final View view, final int n) {
        final String s = (String)view.getTag();
        final ImageView imageView = (ImageView)view.findViewById(R.id.picker_check);
        final FAImageView faImageView = (FAImageView)view.findViewById(R.id.picker_photo);
        int visibility;
        if (faImageView.isIdle() && faImageView.isShown()) {
            if (this.selectedIds.contains(s)) {
                this.selectedIds.remove(s);
                visibility = 0;
                imageView.setVisibility(View.INVISIBLE);
                imageView.setImageResource(R.drawable.selected_white);
            }
            else {
                this.selectedIds.add(s);
                visibility = 1;
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.selected_blue);
            }
        }
        else {
            visibility = -1;
        }
        return visibility;
    }
    
    /**
     * Toggles a media id in the selection without touching any view, returning 1 when it is added
     * and 0 when it is removed.
     */
    @Override
    public int indexOfKey(final String s) {
        int visibility;
        if (this.selectedIds.contains(s)) {
            this.selectedIds.remove(s);
            visibility = 0;
        }
        else {
            this.selectedIds.add(s);
            visibility = 1;
        }
        return visibility;
    }
    
    @Override
    public View createItemView(final View view, final Bundle bundle, final boolean b, final boolean b2, int max) {
        final String preview = DayInfo.getPreview(bundle);
        final String media = DayInfo.getMedia(bundle);
        // Only a size of exactly 0 falls back to 75 density-scaled pixels; a negative size is
        // passed on as is.
        if (max == 0) {
            max = (int)(75.0f * ScreenLayout.density);
        }
        final FAImageView faImageView = (FAImageView)view.findViewById(R.id.picker_photo);
        faImageView.setMax(max);
        faImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // When b is true the image url is not set, but the tag and check mark are still updated.
        if (!b) {
            // A null media id passes -1 as the image id.
            faImageView.setImageUrlWithMax(preview, (media != null) ? Long.valueOf(media) : -1L, max);
        }
        // Storing the media id as the tag lets getItemSpan and bindHeader find the photo without
        // its bundle.
        view.setTag(media);
        this.loadImage((ImageView)view.findViewById(R.id.picker_check), media);
        return (View)faImageView;
    }
    
    /**
     * Refreshes the check mark from the id stored in the view's tag.
     */
    @Override
    public void bindHeader(final View view) {
        final ImageView imageView = (ImageView)view.findViewById(R.id.picker_check);
        this.loadImage(imageView, (String)view.getTag());
    }
    
    /**
     * Selected ids show a visible blue mark; all others get the white mark and stay invisible.
     */
    @Override
    public void loadImage(final ImageView imageView, final String s) {
        if (this.selectedIds.contains(s)) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.selected_blue);
        }
        else {
            imageView.setVisibility(View.INVISIBLE);
            imageView.setImageResource(R.drawable.selected_white);
        }
    }
    
    @Override
    public boolean consumeCursor(final Cursor cursor) {
        this.loadPhotos(cursor);
        return true;
    }
    
    @Override
    public ViewGroup.LayoutParams createLayoutParams() {
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        return layoutParams;
    }
    
    /**
     * Returns the image _id, or -1 when no item is at that position.
     */
    @Override
    public long getItemId(final int n) {
        final Bundle item = this.getItem(n);
        long id;
        if (item != null) {
            id = DayInfo.getId(item);
        }
        else {
            id = -1L;
        }
        return id;
    }
    
    @Override
    public String getSectionTitle(final int n) {
        return (String)this.sectionTitles.get(n);
    }
}
