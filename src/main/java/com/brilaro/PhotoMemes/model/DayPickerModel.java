/*
 * Lists a calendar's photo-table rows for a picker grid, grouped into month sections, and tracks
 * which rows the user has ticked. The constructor picks a WHERE clause from its four flags and the
 * account state and hands it to configureQuery. consumeCursor then turns each row into a DayInfo
 * Bundle stored in items, sections and itemsById. Each cell is tagged with its row's _id as a
 * string, and that same string is the key in selectedIds: getItemSpan and indexOfKey toggle it,
 * while loadImage and bindHeader read it to paint the check icon.
 */
package com.brilaro.PhotoMemes.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.gui.widget.FAImageView;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ScreenLayout;

import java.util.ArrayList;

public class DayPickerModel extends ItemListModel<Bundle> {


    /**
     * Projection for the photos query. loadCursor looks each column up by name, so the order here
     * does not matter, but every name it reads must be listed.
     */
    private static final String[] columns = new String[]{"_id", "day", "preview",
            "type", "label", "path", "media", "attr", "content", "sid"};


    /**
     * Every branch keeps rows of this calendar with time != 2400 and status below 65536 or null.
     * singleSelection narrows type to 0; otherwise types 0, 3 and 1 are allowed. The owner filter
     * is dropped when removeClipped is set, except under liveOnly, where it is dropped only if
     * forbidMessages is also set. Otherwise rows must be owned by SELF_OWNER, the signed-in sid or
     * nobody, and this is widened to friend sids when liveOnly is off and friends exist. Each
     * whereArgs array must list its values in the order the ? marks appear.
     */
    public DayPickerModel(Context ctx, long calendarId, boolean removeClipped, boolean liveOnly, boolean singleSelection, boolean forbidMessages) {
        super(ctx);
        this.canRefresh = removeClipped;
        this.autoLoad = liveOnly;
        active = singleSelection;
        loading2 = forbidMessages;
        UserStore store = CalendarModel.getInstance().getAccountState();
        ShareModel model = ModelRegistry.getInstance().getSyncHandler();
        // Without an account or sid, userId falls back to "SELF_OWNER", so both owner parameters
        // then match the same value.
        String userId = (store != null && store.getSid() != null) ? store.getSid() : "SELF_OWNER";
        // getFriendSids is called only when an account sid exists; otherwise sharedUsers is null
        // and the friend branch below is skipped.
        final ArrayList<String> sharedUsers = (store == null || store.getSid() == null) ? null : model.getFriendSids();

        String where;
        String[] whereArgs;
        if (liveOnly) {
            if (removeClipped && forbidMessages) {
                if (singleSelection) {
                    where = "calendar = ? AND time != 2400 AND   (status < ? OR status IS NULL) AND type= ? ";
                    whereArgs = new String[]{String.valueOf(calendarId), String.valueOf(65536), String.valueOf(0)};
                } else {
                    where = "calendar = ? AND time != 2400 AND   (status < ? OR status IS NULL) AND (type= ? OR type= ? OR type = ?) ";
                    whereArgs = new String[]{String.valueOf(calendarId), String.valueOf(65536), String.valueOf(0), String.valueOf(3), String.valueOf(1)};
                }
            } else if (singleSelection) {
                //simple where here filter by owner
                where = "calendar = ? AND time != 2400 AND   (status < ? OR status IS NULL) AND type= ?  AND (owner = ? OR owner = ? OR owner IS NULL)";
                whereArgs = new String[]{String.valueOf(calendarId), String.valueOf(65536), String.valueOf(0), "SELF_OWNER", userId};
            } else {
                where = "calendar = ? AND time != 2400 AND   (status < ? OR status IS NULL) AND (type= ? OR type= ? OR type = ?)  AND (owner = ? OR owner = ? OR owner IS NULL)";
                whereArgs = new String[]{String.valueOf(calendarId), String.valueOf(65536), String.valueOf(0), String.valueOf(3), String.valueOf(1), "SELF_OWNER", userId};
            }
        } else if (removeClipped) {
            if (singleSelection) {
                where = "calendar = ? AND time != 2400 AND   (status < ? OR status IS NULL) AND type= ? ";
                whereArgs = new String[]{String.valueOf(calendarId), String.valueOf(65536), String.valueOf(0)};
            } else {
                where = "calendar = ? AND time != 2400 AND   (status < ? OR status IS NULL) AND (type= ? OR type= ? OR type = ?) ";
                whereArgs = new String[]{String.valueOf(calendarId), String.valueOf(65536), String.valueOf(0), String.valueOf(3), String.valueOf(1)};
            }
        } else if (sharedUsers != null && sharedUsers.size() > 0) {
            //if users supplied filter by owner
            int len = sharedUsers.size();
            // Builds one ? per friend sid, joined by commas; for 3 sids this yields "?,?,?" and
            // the clause "owner IN (?,?,?) ".
            StringBuilder builder = new StringBuilder(len * 2);
            for (int i = 0; i < len; i++) {
                if (i > 0) {
                    builder.append(",");
                }
                builder.append("?");
            }
            String ownerIn = "owner IN (" + builder.toString() + ") ";
            //concat with OR
            if (singleSelection) {
                where = "calendar = ? AND time != 2400 AND   (status < ? OR status IS NULL) AND type= ?  AND ((owner = ? OR owner = ? OR owner IS NULL) OR "
                        + ownerIn + ")";
                // Five fixed arguments precede the friend sids, so with 3 sids the array has 8
                // slots and the sids fill indices 5 to 7.
                whereArgs = new String[len + 5];
                whereArgs[0] = String.valueOf(calendarId);
                whereArgs[1] = String.valueOf(65536);
                whereArgs[2] = String.valueOf(0);
                whereArgs[3] = "SELF_OWNER";
                whereArgs[4] = userId;
                //append the users separately
                for (int i = 0; i < len; i++) {
                    whereArgs[i + 5] = sharedUsers.get(i);
                }
            } else {
                where = "calendar = ? AND time != 2400 AND   (status < ? OR status IS NULL) AND (type= ? OR type= ? OR type = ?)  AND ((owner = ? OR owner = ? OR owner IS NULL) OR "
                        + ownerIn + ")";
                // This branch has seven fixed arguments because of the two extra type values, so
                // the sids start at index 7.
                whereArgs = new String[len + 7];
                whereArgs[0] = String.valueOf(calendarId);
                whereArgs[1] = String.valueOf(65536);
                whereArgs[2] = String.valueOf(0);
                whereArgs[3] = String.valueOf(3);
                whereArgs[4] = String.valueOf(1);
                whereArgs[5] = "SELF_OWNER";
                whereArgs[6] = userId;
                //append the users separately
                for (int i = 0; i < len; i++) {
                    whereArgs[i + 7] = sharedUsers.get(i);
                }
            }
        } else if (singleSelection) {
            //just show self owner posts
            where = "calendar = ? AND time != 2400 AND   (status < ? OR status IS NULL) AND type= ?  AND (owner = ? OR owner = ? OR owner IS NULL)";
            whereArgs = new String[]{String.valueOf(calendarId), String.valueOf(65536), String.valueOf(0), "SELF_OWNER", userId};
        } else {
            //just show self owner posts
            where = "calendar = ? AND time != 2400 AND   (status < ? OR status IS NULL) AND (type= ? OR type= ? OR type = ?)  AND (owner = ? OR owner = ? OR owner IS NULL)";
            whereArgs = new String[]{String.valueOf(calendarId), String.valueOf(65536), String.valueOf(0), String.valueOf(3), String.valueOf(1), "SELF_OWNER", userId};
        }
        // Sorting by day descending keeps rows of the same month adjacent. loadCursor relies on
        // this to open a new section only when day / 100 changes.
        configureQuery(PhotoCalendarContract.PhotosTable.contentUri, DayPickerModel.columns,
                where,
                whereArgs,
                "day DESC,time DESC");
    }

    /**
     * Rebuilds every collection from scratch, so a second cursor replaces the previous data rather
     * than appending to it. Rows are read in cursor order, and a new section starts whenever day /
     * 100 differs from the previous row's value. For example, days 1215 and 1203 share section 12,
     * while a following 1130 opens section 11. Returns the number of rows loaded.
     */
    private int loadCursor(Cursor cursor) {
        items.clear();
        sections.clear();
        sectionTitles.clear();
        itemsById.clear();
        ArrayList<Bundle> section = null;
        int lastSection = -1;
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    int day = cursor.getInt(cursor.getColumnIndex("day"));
                    long dbId = cursor.getLong(cursor.getColumnIndex("_id"));
                    String preview = cursor.getString(cursor.getColumnIndex("preview"));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    String label = cursor.getString(cursor.getColumnIndex("label"));
                    String media = cursor.getString(cursor.getColumnIndex("media"));
                    String content = cursor.getString(cursor.getColumnIndex("content"));
                    String sid = cursor.getString(cursor.getColumnIndex("sid"));
                    String path = cursor.getString(cursor.getColumnIndex("path"));
                    String attr = cursor.getString(cursor.getColumnIndex("attr"));
                    // For type 3 rows, a null or empty attr is replaced by path before it is
                    // stored in the Bundle.
                    if (type == 3) {
                        //no attribute in record just the render path
                        if (attr == null || attr.length() == 0) {
                            attr = path;
                        }
                    }
                    int currentSection = day / 100;
                    //just prepare the image url for loading
                    if (type != 0) {
                        if (type == 3) {
                            preview = ScreenLayout.toResourceUri(preview);
                        } else {
                            preview = ScreenLayout.audioCellResourceUri();
                        }
                    }

                    // Optional values are set only when non-null, while attr, day and media are
                    // always set even if they are null.
                    Bundle data = new Bundle();
                    DayInfo.setId(data, dbId);
                    if (preview != null) {
                        DayInfo.setPreview(data, preview);
                    }
                    DayInfo.setType(data, type);
                    if (label != null) {
                        DayInfo.setNote(data, label);
                    }
                    DayInfo.setAttr(data, attr);
                    DayInfo.setDay(data, day);
                    DayInfo.setMedia(data, media);
                    if (content != null) {
                        DayInfo.setUrl(data, content);
                    }
                    if (sid != null) {
                        DayInfo.setPostSid(data, sid);
                    }
                    if (path != null) {
                        DayInfo.setPath(data, path);
                    }
                    items.add(data);
                    // Opens a new section with its formatted month title whenever the month key
                    // differs from the previous row's. lastSection starts at -1, so for
                    // non-negative days the first row always opens a section before section.add is
                    // reached.
                    if (currentSection != lastSection) {
                        section = new ArrayList<Bundle>();
                        sections.add(section);
                        sectionTitles.add(MemeUtils.formatMonth(context, currentSection));
                        lastSection = currentSection;
                    }
                    section.add(data);
                    // itemsById is keyed by the same _id string that becomes the cell tag and the
                    // selectedIds key.
                    itemsById.put(String.valueOf(dbId), data);

                } while (cursor.moveToNext());

            }
        }
        //trailing empty section
        if (sections.size() > 0) {
            sections.add(new ArrayList<Bundle>());
            sectionTitles.add("");
        }
        return items.size();
    }


    @Override
    public int getColumnCount() {
        return R.layout.picker_cell;
    }

    /**
     * Toggles the selection of the cell whose tag is the row id, but only while the photo is idle.
     * Returns 1 when the row became selected, 0 when it was deselected, and -1 when the tap was
     * ignored. The check icon is red when loading2 is set and blue otherwise, matching loadImage.
     */
    @Override
    public int getItemSpan(View imageView, int position) {
        String key = (String) imageView.getTag();
        ImageView icon = (ImageView) imageView.findViewById(R.id.picker_check);
        FAImageView photo = (FAImageView) imageView.findViewById(R.id.picker_photo);
        int ret = -1;
        if (photo.isIdle()) {
            if (selectedIds.contains(key)) {
                selectedIds.remove(key);
                icon.setVisibility(View.INVISIBLE);
                icon.setImageResource(R.drawable.selected_white);
                ret = 0;
            } else {
                selectedIds.add(key);
                icon.setVisibility(View.VISIBLE);
                if (loading2) {
                    icon.setImageResource(R.drawable.selected_red);
                } else {
                    icon.setImageResource(R.drawable.selected_blue);
                }
                ret = 1;
            }
        }
        return ret;

    }


    /**
     * Toggles key in selectedIds without touching any view; returns 1 if key is now selected and 0
     * if it was removed.
     */
    @Override
    public int indexOfKey(String key) {
        int ret = 0;
        if (selectedIds.contains(key)) {
            selectedIds.remove(key);
        } else {
            selectedIds.add(key);
            ret = 1;
        }

        return ret;
    }

    /**
     * Binds a cell from its Bundle and returns the photo view. A size of 0 or less falls back to
     * 75 scaled by ScreenLayout.density, for example 150 pixels at density 2. When b is true the
     * image URL is not reloaded, but the caption, scale type, tag and check icon are still
     * rebound.
     */
    @Override
    public View createItemView(View imageView, Bundle item, boolean b, boolean b1, int size) {
        String url = DayInfo.getPreview(item);
        String media = DayInfo.getMedia(item);
        long id = DayInfo.getId(item);
        int type = DayInfo.getType(item);
        String text = DayInfo.getNote(item);
        String attr = DayInfo.getAttr(item);
        int maxWidth = size;
        if (maxWidth <= 0) {
            maxWidth = (int) (75 * ScreenLayout.density);
        }
        FAImageView image = (FAImageView) imageView.findViewById(R.id.picker_photo);
        image.setMax(maxWidth);
        TextView desc = (TextView) imageView.findViewById(R.id.picker_text);
        if (type == 3) {
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            desc.setText(text);
            // Type 3 captions start at 0xDE000000. parseColor's result replaces that value unless
            // the result is 0, in which case the default is kept.
            int color = 0xDE000000;
            if (attr != null) {
                color = DayInfo.parseColor(attr);
                if (color == 0) {
                    color = 0xDE000000;
                }
            }
            desc.setTextColor(color);
        } else if (type == 1) {
            // Type 1 captions come from the minute labels, indexed by DayInfo.parseTagIndex(attr);
            // that index must lie within the labels array.
            String times[] = ModelRegistry.getInstance().getMinuteLabels();
            int idx = DayInfo.parseTagIndex(attr);
            desc.setText(times[idx]);
            desc.setTextColor(0xDE000000);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            desc.setText(null);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }


        if (!b) {
            // A non-null media string is parsed with Long.valueOf, so it must hold a decimal
            // number; a null media is passed as -1.
            image.setImageUrlWithMax(url, media != null ? Long.valueOf(media) : -1,maxWidth);
        }
        String tag = String.valueOf(id);
        imageView.setTag(tag);
        ImageView selectIcon = (ImageView) imageView.findViewById(R.id.picker_check);
        loadImage(selectIcon, tag);
        return image;
    }

    /**
     * Repaints only the check icon, using the view's existing tag, without rebinding the photo or
     * caption.
     */
    @Override
    public void bindHeader(View view) {
        ImageView image = (ImageView) view.findViewById(R.id.picker_check);
        String key = (String) view.getTag();
        loadImage(image, key);
    }

    /**
     * Shows the red or blue check for a selected key and hides the white icon for any other key.
     */
    @Override
    public void loadImage(ImageView selectIcon, String key) {
        if (selectedIds.contains(key)) {
            selectIcon.setVisibility(View.VISIBLE);
            if (loading2) {
                selectIcon.setImageResource(R.drawable.selected_red);
            } else {
                selectIcon.setImageResource(R.drawable.selected_blue);
            }
        } else {
            selectIcon.setVisibility(View.INVISIBLE);
            selectIcon.setImageResource(R.drawable.selected_white);
        }
    }

    /**
     * Always reports the cursor as consumed; the row count returned by loadCursor is not used.
     */
    @Override
    public boolean consumeCursor(Cursor c) {
        loadCursor(c);
        return true;
    }

    @Override
    public long getItemId(int i) {
        Bundle bundle = getItem(i);
        return bundle != null ? DayInfo.getId(bundle) : -1;
    }

    /**
     * section ranges over the month sections plus the trailing empty one added by loadCursor.
     */
    @Override
    public String getSectionTitle(int section) {
        return sectionTitles.get(section);
    }

    @Override
    public ViewGroup.LayoutParams createLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        return params;
    }
}
