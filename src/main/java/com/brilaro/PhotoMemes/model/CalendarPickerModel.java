/*
 * Backs a list of calendars in which each Bundle item shows one preview cell: the newest photo,
 * note or audio entry of that calendar, plus its entry count. The constructor copies the given
 * calendar Bundles into the first section and adds an empty second one. refreshIfNeeded starts an
 * EventLoadTask, which on a background thread calls queryDays for each calendar; that builds an
 * owner and type filtered query and has bindCursor write url, type, label, colour, duration, media
 * and count into the same item Bundle. When the task ends, the model is finished and marked
 * invalid, and createItemView renders the filled Bundles. Choosing a calendar builds a
 * DayPickerModel for it in getItemInfo.
 */
package com.brilaro.PhotoMemes.model;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.gui.widget.FAImageView;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.util.ScreenLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class CalendarPickerModel extends ItemListModel<Bundle> {

    /**
     * Projection for queryDays; bindCursor reads the columns by name.
     */
    private final static String dayColumns[] = {
            "_id", "day", "preview", "type", "label", "path", "media",
            "attr"
    };

    /** Calendars of other users are shown without their audio and photos. */
    boolean showOthers;

    /**
     * The first section is the items list itself, so later changes to items show in it. An empty
     * calendar list leaves both sections unset.
     */
    public CalendarPickerModel(Context appContext, ArrayList<Bundle> calendars, boolean active, boolean showOthers) {
        super(appContext);
        this.active = active;
        this.showOthers = showOthers;
        this.items.addAll(calendars);
        if (this.items.size() > 0) {
            this.sectionTitles.add("");
            this.sections.add(this.items);
            this.sections.add(new ArrayList<Bundle>());
            this.sectionTitles.add("");
        }
    }

    /**
     * Only the first row is read, which is the newest entry given the "day DESC,time DESC" order,
     * while count records all matching rows. An empty cursor stores only count 0 and leaves
     * earlier values in dest.
     */
    private int bindCursor(Cursor cursor, Bundle dest) {
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {

                cursor.getInt(cursor.getColumnIndex("day"));
                cursor.getLong(cursor.getColumnIndex("_id"));
                String preview = cursor.getString(cursor.getColumnIndex("preview"));
                int ptype = cursor.getInt(cursor.getColumnIndex("type"));
                String noteLabel = cursor.getString(cursor.getColumnIndex("label"));
                String media = cursor.getString(cursor.getColumnIndex("media"));
                String attrPath = cursor.getString(cursor.getColumnIndex("path"));
                String attr = cursor.getString(cursor.getColumnIndex("attr"));
                int duration = 0;
                int color = 0;

                // Notes with an empty attr take their attributes from path, as in
                // CalendarDayModel.
                if (ptype == 3 && (attr == null || attr.length() == 0)) {
                    attr = attrPath;
                }

                // Photos (0) keep their preview. Notes (3) get a resource URI and a colour parsed
                // from path. Any other type is shown as an audio cell, with duration taken from
                // the tag index in attr.
                switch (ptype) {
                    case 0:
                        // photos keep their own preview
                        break;
                    case 3:
                        preview = ScreenLayout.toResourceUri(preview);
                        if (attrPath != null) {
                            color = DayInfo.parseColor(attrPath);
                        }
                        break;
                    default:
                        preview = ScreenLayout.audioCellResourceUri();
                        duration = DayInfo.parseTagIndex(attr);
                        break;

                }
                if (preview != null) {
                    dest.putString("url", preview);

                }
                dest.putInt("type", ptype);
                if (noteLabel != null) {
                    dest.putString("label", noteLabel);
                }
                // A colour of 0, which is also what non-note entries keep, is replaced with the
                // global default used across the model.
                if (color == 0) {
                    color = -570425344;
                }
                dest.putInt("color", color);
                dest.putInt("duration", duration);
                dest.putLong("media", Long.valueOf(media));

                dest.putInt("count", cursor.getCount());
            }

        }
        else {
            // add marker that no photos.
            dest.putInt("count", 0);
        }
        return 1;
    }

    /**
     * Builds one of several selections from the flags, then fills dest through bindCursor. Every
     * variant filters on calendar id, time other than 2400 and the status bound; noTexts narrows
     * the types to 0, otherwise types 0, 3 and 1 are allowed. Parameters are bound in the same
     * order as the "?" marks appear.
     */
    final void queryDays(Bundle dest, String ownerSid, ArrayList<String> friendIds, long calendarId, boolean isOwn, boolean noAudio, boolean noTexts,
            boolean noPhotes) {
        String sel;
        String params[];
        if (noAudio) {
            // With noAudio, isOwn and noPhotes all set, no owner filter is added; with noAudio
            // alone, only entries owned by SELF_OWNER, ownerSid or nobody are counted.
            if (isOwn && noPhotes) {
                if (noTexts) {
                    sel = "calendar = ? AND time != 2400 "
                            + "AND   (status < ? OR status IS NULL) AND type= ? ";
                    params = new String[]
                            {
                                    String.valueOf(calendarId), String.valueOf(65536), String.valueOf(0)
                            };
                }
                else {
                    sel = "calendar = ? AND time != 2400 "
                            + "AND   (status < ? OR status IS NULL) AND "
                            + "(type= ? OR type= ? OR type = ?)";
                    params = new String[]
                            {
                                    String.valueOf(calendarId), String.valueOf(65536), String.valueOf(0), String.valueOf(3),
                                    String.valueOf(1)
                            };
                }
            }
            else if (noTexts) {
                sel = "calendar = ? AND time != 2400 "
                        + "AND   (status < ? OR status IS NULL) AND type= ? "
                        + " AND (owner = ? OR owner = ? OR owner IS NULL)";
                params = new String[]
                        {
                                String.valueOf(calendarId), String.valueOf(65536), String.valueOf(0), "SELF_OWNER", ownerSid
                        };
            }
            else {
                sel = "calendar = ? AND time != 2400 "
                        + "AND   (status < ? OR status IS NULL) AND "
                        + "(type= ? OR type= ? OR type = ?)"
                        + " AND (owner = ? OR owner = ? OR owner IS NULL)";
                params = new String[]
                        {
                                String.valueOf(calendarId), String.valueOf(65536), String.valueOf(0), String.valueOf(3),
                                String.valueOf(1), "SELF_OWNER", ownerSid
                        };
            }
        }
        else if (isOwn) {
            // Own calendars without noAudio are not filtered by owner.
            if (noTexts) {
                sel = "calendar = ? AND time != 2400 "
                        + "AND   (status < ? OR status IS NULL) AND type= ? ";
                params = new String[]
                        {
                                String.valueOf(calendarId), String.valueOf(65536), String.valueOf(0)
                        };
            }
            else {
                sel = "calendar = ? AND time != 2400 "
                        + "AND   (status < ? OR status IS NULL) AND "
                        + "(type= ? OR type= ? OR type = ?)";
                params = new String[]
                        {
                                String.valueOf(calendarId), String.valueOf(65536), String.valueOf(0), String.valueOf(3),
                                String.valueOf(1)
                        };
            }
        }
        else if (friendIds != null && friendIds.size() > 0) {
            int size = friendIds.size();
            // One "?" per friend joined by commas, so three friends give "?,?,?".
            StringBuilder placeholders = new StringBuilder(size * 2);
            for (int i = 0; i < size; i++) {
                if (i > 0) {
                    placeholders.append(",");
                }
                placeholders.append("?");
            }
            String friendSel = "owner IN (" + placeholders.toString() + ") ";
            if (noTexts) {
                sel = "calendar = ? AND time != 2400 "
                        + "AND   (status < ? OR status IS NULL) AND type= ? "
                        + " AND ((owner = ? OR owner = ? OR owner IS NULL) OR " + friendSel + ")";
                // Five fixed parameters come before the friend ids: with two friends, params holds
                // 7 values, with the friends at indexes 5 and 6.
                params = new String[size + 5];
                params[0] = String.valueOf(calendarId);
                params[1] = String.valueOf(65536);
                params[2] = String.valueOf(0);
                params[3] = "SELF_OWNER";
                params[4] = ownerSid;
                for (int i = 0; i < size; i++) {
                    params[i + 5] = friendIds.get(i);
                }
            }
            else {
                sel = "calendar = ? AND time != 2400 "
                        + "AND   (status < ? OR status IS NULL) AND "
                        + "(type= ? OR type= ? OR type = ?)"
                        + " AND ((owner = ? OR owner = ? OR owner IS NULL) OR " + friendSel + ")";
                // Seven fixed parameters here, because the three allowed types each take a slot.
                params = new String[size + 7];
                params[0] = String.valueOf(calendarId);
                params[1] = String.valueOf(65536);
                params[2] = String.valueOf(0);
                params[3] = String.valueOf(3);
                params[4] = String.valueOf(1);
                params[5] = "SELF_OWNER";
                params[6] = ownerSid;
                for (int i = 0; i < size; i++) {
                    params[i + 7] = friendIds.get(i);
                }
            }
        }
        else if (noTexts) {
            sel = "calendar = ? AND time != 2400 "
                    + "AND   (status < ? OR status IS NULL) AND type= ? "
                    + " AND (owner = ? OR owner = ? OR owner IS NULL)";
            params = new String[]
                    {
                            String.valueOf(calendarId), String.valueOf(65536), String.valueOf(0), "SELF_OWNER", ownerSid
                    };
        }
        else {
            sel = "calendar = ? AND time != 2400 "
                    + "AND   (status < ? OR status IS NULL) AND "
                    + "(type= ? OR type= ? OR type = ?)"
                    + " AND (owner = ? OR owner = ? OR owner IS NULL)";
            params = new String[]
                    {
                            String.valueOf(calendarId), String.valueOf(65536), String.valueOf(0), String.valueOf(3),
                            String.valueOf(1), "SELF_OWNER", ownerSid
                    };
        }
        // Runs synchronously on the calling thread; EventLoadTask calls it from its background
        // thread.
        Cursor cursor = context.getContentResolver()
                .query(PhotoCalendarContract.PhotosTable.contentUri, dayColumns, sel, params, "day DESC,time DESC");

        bindCursor(cursor, dest);
        cursor.close();
    }

    @Override
    public boolean consumeCursor(Cursor cursor) {

        return false;
    }

    /**
     * Uses the calendar id stored in the item Bundle; a missing item gives -1.
     */
    @Override
    public long getItemId(int position) {
        Bundle info = this.getItem(position);
        return info != null ? info.getLong("id") : -1L;
    }

    /*
     * Refreshes calendar previews in background.
     */
    @Override
    public boolean refreshIfNeeded(boolean force) {
        if (!isLoading()) {

            // Without a signed-in sid, queries run as SELF_OWNER and no friend ids are passed, so
            // the task's optional third argument is left out.
            UserStore userState = CalendarModel.getInstance().getAccountState();
            ShareModel syncModel = ModelRegistry.getInstance().getSyncHandler();
            final String sid = userState != null && userState.getSid() != null ? userState.getSid() : "SELF_OWNER";
            final ArrayList<String> friendIds = userState != null && userState.getSid() != null ? syncModel.getFriendSids() : null;

            // The task writes into the item Bundles in place; the return value only says whether a
            // task was started.
            EventLoadTask task = new EventLoadTask(this);
            if (friendIds != null) {
                task.execute(sid, this.items, friendIds);
            }
            else {
                // query own calendars
                task.execute(sid, this.items);
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean isItemVisible(int position) {

        // Position 0 is reported as not visible.
        return position != 0;
    }

    @Override
    public int getColumnCount() {
        return R.layout.album_cell;
    }

    /**
     * Renders one calendar cell from the Bundle filled by bindCursor. Notes show their label in
     * their own colour, audio shows the minute label for its duration index, and photos show no
     * text and are centre-cropped.
     */
    @Override
    public View createItemView(View convertView, Bundle style, boolean inSelectionMode, boolean selected, int width) {
        String url = style.getString("url");
        int count = style.getInt("count");
        long mediaId = style.getLong("media");
        String calendarName = style.getString("name");
        String label = style.getString("label");
        int ptype = style.getInt("type");
        int color = style.getInt("color");
        int units = style.getInt("duration");

        // A width of zero or less falls back to 150 density-independent pixels.
        if (width <= 0) {
            width = (int) (ScreenLayout.densityFactor * 150.0f);
        }
        FAImageView image = (FAImageView) convertView.findViewById(R.id.album_photo);
        image.setMax(width);
        TextView textLayer = (TextView) convertView.findViewById(R.id.album_text);

        if (ptype == 3) {
            textLayer.setText(label);
            textLayer.setTextColor(color);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        else if (ptype == 1) {
            textLayer.setText(ModelRegistry.getInstance().getMinuteLabels()[units]);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            textLayer.setTextColor(-570425344);
        }
        else {
            textLayer.setText(null);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.album_name);
        textView.setText(calendarName);
        TextView textView2 = (TextView) convertView.findViewById(R.id.album_total);
        textView2.setText(String.valueOf(count));
        // Selected cells recolour the name and count; unselected cells do not set them back here.
        if (selected) {
            textView.setTextColor(-570425344);
            textView2.setTextColor(-570425344);
        }
        // An empty or missing URL falls back to the default calendar image resource.
        image.setImageUrlWithMax((url != null && url.length() != 0 ? url : "resource:default_calendar_image"), mediaId, width);
        return image;
    }

    /**
     * Each call builds a new DayPickerModel for the chosen calendar and passes on this model's
     * extras.
     */
    @Override
    public HashMap<String, Object> getItemInfo(int position) {
        Bundle b = items.get(position);

        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("name", b.getString("name"));
        boolean isOwn = b.getBoolean("is_own");
        // For a calendar that is not the user's own, the third flag is set only when other users'
        // calendars are shown.
        DayPickerModel dayModel = new DayPickerModel(context, b.getLong("id"), isOwn, !isOwn && showOthers, active, showOthers);
        result.put("model", dayModel);
        dayModel.setExtras(extras);

        return result;
    }

    @Override
    public ViewGroup.LayoutParams createLayoutParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        return params;
    }

    /**
     * Raw AsyncTask whose arguments are, in order, the owner sid, the calendar Bundles and,
     * optionally, the friend id list.
     */
    static class EventLoadTask extends AsyncTask {
        final CalendarPickerModel model;

        EventLoadTask(final CalendarPickerModel owner) {
            super();
            this.model = owner;
        }

        /**
         * Queries every calendar in turn and returns false if any query throws; calendars before
         * the failing one keep their new data.
         */
        protected Boolean loadEvents(final Object... array) {
            final String calendarSid = (String)array[0];
            final ArrayList<Bundle> calendars = (ArrayList<Bundle>)array[1];
            ArrayList optionalList = null;
            if (array.length > 2) {
                optionalList = (ArrayList)array[2];
            }
            try {
                for (final Bundle bundle : calendars) {
                    final long id = bundle.getLong("id");
                    final boolean isOwn = bundle.getBoolean("is_own");
                    // Arguments map onto queryDays as noAudio = !isOwn && showOthers, noTexts =
                    // active and noPhotes = showOthers.
                    model.queryDays(bundle, calendarSid, optionalList, id, isOwn, !isOwn && model.showOthers, model.active, model.showOthers);
                }
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

        /**
         * Runs on the UI thread after the background work and handles success and failure the same
         * way.
         */
        protected void onLoadFinished(final Boolean b) {
            // Every listener of the picker is told; the model may have none set as its own listener.
            model.finish(true);
            // Marking the model invalid after a load completes lets a later refreshIfNeeded start
            // another load.
            model.loading = false;
            model.valid = false;
        }

        @Override
        protected Object doInBackground(final Object... array) {
            return loadEvents(array);
        }

        @Override
        protected void onPostExecute(final Object o) {
            onLoadFinished((Boolean)o);
        }

        @Override
        protected void onPreExecute() {
        }
    }

}
