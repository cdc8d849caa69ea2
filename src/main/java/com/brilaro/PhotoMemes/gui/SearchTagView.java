/*
 * Popup panel that lists every distinct tag on the photos visible to the current account, each
 * with the number of rows carrying it, and records the tag the user taps. applyArguments starts
 * loading. SearchTagModel queries the tags column on a worker thread, builds a map from tag to row
 * bundles, and publishes it with a sorted tag list on the UI thread, after which updateVisibility
 * shows either the list or a no-result message. TagAdapter draws rows from the model,
 * TagItemClickListener sets selectedTag and confirms, and saveState writes the rows of that tag
 * into the outgoing bundle.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.ShareModel;
import com.brilaro.PhotoMemes.model.UserStore;
import com.brilaro.PhotoMemes.provider.PhotoCalendarContract;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class SearchTagView extends OverlayPanel {

    private View           rootView = null;
    private ListView       listView;
    private TextView       messageView;
    private TagAdapter     adapter;
    private ProgressBar    loadingBar;
    /**
     * Read by index in loadTagMap: 0 is the id, 1 the comma-separated tags.
     */
    private static final String[]
            projection = { "_id", "tags" };
    /**
     * Set by TagItemClickListener before confirm, and read by saveState.
     */
    String selectedTag = null;
    SearchTagModel            model;

    /**
     * Holds the loaded tag map and the sorted tag list the adapter reads; both are replaced only
     * on the UI thread after a reload finishes.
     */
    class SearchTagModel {
        final ArrayList<String> tags;
        /**
         * Null until the first load finishes, and also after a load that threw.
         */
        HashMap<String, ArrayList<Bundle>> tagMap;
        private String selection;
        private String[] selectionArgs;

        /**
         * Maps each comma-separated tag to the bundles of the rows carrying it. One bundle per
         * row, holding only "_id", is shared by every tag of that row, and a tag repeated within
         * one row's string adds the same bundle twice and so counts twice. Returns null when the
         * query throws.
         */
        final HashMap<String, ArrayList<Bundle>> loadTagMap() {
            HashMap<String, ArrayList<Bundle>> tagMap = new HashMap<String, ArrayList<Bundle>>();

            try {

                Cursor cursor = context
                        .getContentResolver()
                        .query(PhotoCalendarContract.PhotosTable.contentUri, projection, selection, selectionArgs,
                                "day DESC,time DESC");

                if (cursor != null) {

                    if (cursor.moveToFirst()) { // sanity check

                        do {
                            long id =  cursor.getLong(0);
                            String tagStr = cursor.getString(1);

                            Bundle data = new Bundle();
                            data.putLong("_id", id);


                            if (tagStr != null && tagStr.length() > 0) {
                                String[] terms = tagStr.split(",");

                                for (String term : terms) {

                                    ArrayList<Bundle> ids = tagMap.get(term);

                                    if (ids == null) {
                                        ids = new ArrayList<Bundle>();
                                        tagMap.put(term, ids);
                                    }

                                    ids.add(data);
                                }
                            }

                        } while (cursor.moveToNext());

                    }
                    cursor.close();
                }

            } catch (Exception ie) {
                ie.printStackTrace();
                tagMap = null;
            }

            return tagMap;
        }


        public SearchTagModel () {
            tags = new ArrayList<String>();
            initQuery();
        }

        /**
         * Same filter as the photo search, but requiring a non-null tags column. Arguments are
         * bound in placeholder order: status bound, three type values, two owner values, then one
         * per friend sid.
         */
        private void initQuery() {

            UserStore userAccount = CalendarModel
                    .getInstance()
                    .getAccountState();

            ShareModel shareModel = ModelRegistry.getInstance().getSyncHandler();
            String localSid = (userAccount != null && userAccount.getSid() != null)
                    ? userAccount.getSid() : "SELF_OWNER";

            // contact owners are only included when the account has a sid, use null to exclude
            ArrayList<String> contacts = (userAccount != null && userAccount.getSid() != null)
                    ? shareModel.getFriendSids() : null;

            String formatSpec = "(tags is NOT NULL) AND " +
                    "%s AND   " +
                    "(status < ? OR status IS NULL) AND " +
                    "(type= ? OR type= ? OR type = ?) AND " +
                    "%s";

            final String nullTimeExpr = "time != 2400";

            String ownerClause;
            String[] selectArgs;

            // Builds one '?' per friend sid so the IN list matches the extra arguments; e.g. three
            // sids give "owner IN (?,?,?)" and nine arguments.
            if (contacts != null && contacts.size() > 0) {
                int arySize = contacts.size();
                StringBuilder sb = new StringBuilder(arySize * 2);
                for(int index = 0; index < arySize; index++) {
                    if (index > 0) {
                        sb.append(",");
                    }
                    sb.append("?");
                }
                ownerClause = "((owner = ? OR owner = ? OR owner IS NULL) OR "
                        + "owner IN (" + sb.toString() + ") " + ")";
                selectArgs = new String[arySize + 6];
                selectArgs[0] = String.valueOf(65536);
                selectArgs[1] = String.valueOf(0);
                selectArgs[2] = String.valueOf(3);
                selectArgs[3] = String.valueOf(1);
                selectArgs[4] = "SELF_OWNER";
                selectArgs[5] = localSid;
                for(int index = 0; index < arySize; index++) {
                    selectArgs[index + 6] = contacts.get(index);
                }
            } else {
                ownerClause = "(owner = ? OR owner = ? OR owner IS NULL)";
                selectArgs = new String[6];
                selectArgs[0] = String.valueOf(65536);
                selectArgs[1] = String.valueOf(0);
                selectArgs[2] = String.valueOf(3);
                selectArgs[3] = String.valueOf(1);
                selectArgs[4] = "SELF_OWNER";
                selectArgs[5] = localSid;
            }

            selection = String.format(formatSpec, nullTimeExpr, ownerClause);
            selectionArgs = selectArgs;
        }

        public int getTagCount() {
            return tags.size();
        }

        /**
         * Assumes tag is a key of tagMap. Every entry of tags comes from the keys of the same
         * loaded map, so tags read through getTag always have an entry.
         */
        public int getBundleCount(String tag) {
            ArrayList<Bundle> bundleList = tagMap.get(tag);
            return bundleList.size();
        }

        /**
         * Out-of-range positions give null rather than throwing.
         */
        public String getTag(int index) {
            return (index >= 0 && index < tags.size())
                    ? tags.get(index) : null;
        }

        public ArrayList<Bundle> getBundles(String tag) {
            return tagMap.get(tag);
        }

        /**
         * Starts a background load; tags and tagMap keep their old contents until it finishes.
         */
        public void reload() {
            SearchTagTask task  = new SearchTagTask();
            task.execute(new Void[0]);
        }

        class SearchTagTask
                extends AsyncTask< Void, Integer, Integer> {

            private HashMap<String, ArrayList<Bundle>> loadedMap;
            private ArrayList<String> loadedTags;

            /** The system calls this to perform work in a worker thread and
             * delivers it the parameters given to AsyncTask.execute() */
            @Override
            protected Integer doInBackground(Void... args) {
                // The results are built here on the worker thread and handed to tagMap and tags
                // in onPostExecute, on the UI thread, before notifyDataSetChanged.
                HashMap<String, ArrayList<Bundle>> map = loadTagMap(); //get entries from db
                ArrayList<String> keys = new ArrayList<String>();
                // A null map from a failed query leaves keys empty, so the view shows the
                // no-result message.
                if ( (map != null) && (map.size() > 0)) {
                    keys.addAll(map.keySet());
                    Collections.sort(keys);
                }
                loadedMap = map;
                loadedTags = keys;
                // The tag count becomes the onPostExecute argument that drives updateVisibility.
                return keys.size();
            }

            /** The system calls this to perform work in the UI thread and delivers
             * the result from doInBackground() */
            @Override
            protected void onPostExecute(Integer result) {
                tagMap = loadedMap;
                // tags is final and read by the adapter, so it is refilled in place rather than
                // replaced.
                tags.clear();
                tags.addAll(loadedTags);
                updateVisibility(result.intValue());
            }
        }

    }

    private class TagAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return model.getTagCount();
        }

        @Override
        public Object getItem(int position) {
            return model.getTag(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled cell when given one. A tag starting with '#' is shown as a mood image
         * named by the text between its first and last characters, plus a count; "#private#" uses
         * the "secret" image. Other tags show as text, e.g. "beach (3)" for a tag on three rows.
         */
        @Override
        public View getView(int position, View tagView, ViewGroup parent) {

            if (tagView == null) {
                LayoutInflater li = LayoutInflater.from(context);
                tagView = li.inflate(R.layout.search_tag_cell, parent, false);
            }

            TextView tagName   = (TextView) tagView.findViewById(R.id.search_tag_name);
            TextView tagCount  = (TextView) tagView.findViewById(R.id.search_tag_count);
            ImageView tagMood  = (ImageView) tagView.findViewById(R.id.search_tag_mood);
            String tag = model.getTag(position);

            // strip the tag decorator characters
            if (tag.startsWith("#")) {
                String mood = tag.substring(1, tag.length() -1);
                mood = (mood.equalsIgnoreCase("private")) ? "secret" : mood;
                Drawable moodImg = ThemeResources.getNamedDrawable(mood);
                tagMood.setImageDrawable(moodImg);
                // Locale.US keeps the count digits the same whatever the device locale.
                tagCount.setText(String.format(Locale.US, "(%d)", model.getBundleCount(tag)));
                tagMood.setVisibility(View.VISIBLE);
                tagCount.setVisibility(View.VISIBLE);
                tagName.setVisibility(View.INVISIBLE);
            } else {
                tagName.setText(String.format(Locale.US, "%s (%d)",
                        tag, model.getBundleCount(tag)));
                tagMood.setVisibility(View.INVISIBLE);
                tagCount.setVisibility(View.INVISIBLE);
                tagName.setVisibility(View.VISIBLE);
            }
            return tagView;
        }
    }

    /**
     * Called from onPostExecute with the tag count. A positive count shows the list and clears the
     * message; zero hides the list and shows the no-result text. Either way the adapter is
     * refreshed and the loading bar hidden.
     */
    private void updateVisibility(int entries) {
        if (entries > 0) {
            messageView.setText(null);
        } else {
            messageView.setText(context.getString(R.string.search_tag_no_result));
        }
        listView.setVisibility((entries > 0) ? View.VISIBLE : View.INVISIBLE);
        messageView.setVisibility((entries > 0) ? View.GONE : View.VISIBLE);
        adapter.notifyDataSetChanged();
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * Requires rootView to be inflated first. The model and adapter are created here, before any
     * load, so the adapter starts with an empty tag list.
     */
    private void initViews() {

        listView = (ListView) rootView.findViewById(R.id.search_tag_list);
        messageView = (TextView) rootView.findViewById(R.id.search_tag_msg);
        model = new SearchTagModel();
        adapter = new TagAdapter();
        listView.setAdapter(adapter);
        listView.setDividerHeight(1);
        listView.setDivider(context.getResources().getDrawable(R.drawable.none));
        listView.setOnItemClickListener(new TagItemClickListener(this));

        listView.setSelector(R.drawable.button_pressed);
        messageView.setVisibility(View.GONE);
        titleView.setText(context.getString(R.string.search_tag));

        loadingBar = (ProgressBar) rootView.findViewById(R.id.search_loading);
        saveButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the loading bar, clears any earlier message and reloads; updateVisibility hides the
     * bar again when the load completes.
     */
    private void startLoading() {
        loadingBar.setVisibility(View.VISIBLE);
        messageView.setText(null);
        model.reload();
    }

    public SearchTagView(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.search_tag_view, null);
        initViews();
    }

    @Override
    protected void init() {
        mode = 5;
    }


    @Override
    protected View  createContentView() {
        return rootView;
    }

    /**
     * Ignores savedState and reloads the tags each time arguments are applied.
     */
    @Override
    public void applyArguments(Bundle savedState) {
        startLoading();
    }

    /**
     * Writes the selected tag's row bundles under "ids" and the tag itself under "tags".
     */
    @Override
    public void saveState(Bundle outState) {
        outState.putParcelableArrayList("ids", model.getBundles(selectedTag));
        outState.putString("tags", selectedTag);
    }

}
