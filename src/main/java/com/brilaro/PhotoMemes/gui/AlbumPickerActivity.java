/*
 * Shows the albums of an item-list model in a sticky-header grid and hands the user's choice back
 * to the calling activity as a result. The model is fetched from ModelRegistry by the hash code
 * passed in the intent, and that model's extras bundle carries the title, tags and target keys
 * that steer the screen. In picker mode, a tap on an album returns that album at once. Otherwise a
 * tap starts a photo picker for that album with request code 41, and the ids it returns are kept
 * per album id until the done menu item merges them into one list. Views are built in onPostCreate
 * after saved state is restored, so onResume and the loading callback can recount the selection
 * against views that already exist.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.model.ItemListModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.util.SoundPlayer;
import com.brilaro.PhotoMemes.util.ThemeResources;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;

/**
 * Lets the user pick an album, or photos from several albums, to import.
 */
public class AlbumPickerActivity extends BaseActivity implements PhotoGridAdapter.AlbumCallback {

    /**
     * Created in onDataReady with this activity as its callback, and released and nulled in
     * onDestroy.
     */
    PhotoGridAdapter albumAdapter;

    /**
     * Total number of photo ids across all lists in selectedPhotos; openMap and the two restore
     * paths recompute it.
     */
    private int selectedCount = 0;
    private String skin = null;
    private String title = null;
    /**
     * Defaults to true here, but onCreate overwrites it from the intent with a default of false,
     * so a missing extra means multi-album photo selection.
     */
    private boolean pickerMode = true;
    /**
     * Posted to the handler to refresh the menu helper; it is removed before each post so at most
     * one is pending, and it is cancelled in onPause, finish and onDestroy.
     */
    private Runnable refreshTask = null;
    /**
     * Key of the ItemListModel in ModelRegistry; -1 until onCreate reads it from the intent, and
     * saved and restored across recreation.
     */
    private int modelHashCode = -1;
    private TextView albumCountView;
    private LinearLayout albumContainer = null;
    private ImageView tagButton = null;
    StickyGridHeadersGridView albumGrid;
    private String emptyTitle = null;
    private String emptyMsg = null;
    /**
     * Set when a tap, the done item or the home action starts a result or a child activity, so a
     * second tap does nothing until onActivityResult or a permission callback clears it.
     */
    private boolean busy = false;

    private View.OnClickListener tagClickListener = new AlbumPickerButtonListener(this);

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new AlbumGridLayoutListener(this);

    /*
     * Sparse array storing the state of photo selection per album.
     */
    private final LongSparseArray<ArrayList<String>> selectedPhotos = new LongSparseArray<>();

    /**
     * Enable or disable the 'done' menu item based on the current selection, and set the home icon.
     * @param menu The menu to update.
     */
    private void updateMenuItems(Menu menu) {
        int resId = 0;
        // A positive setting_is_floating integer selects the popup layout, which takes its icons
        // from the skin; the full-screen layout uses the default theme drawables.
        boolean isFloating = getResources().getInteger(R.integer.setting_is_floating) > 0;
        PhotoCalendarApplication app = (PhotoCalendarApplication) getApplication();

        if (menu != null) {
            MenuItem item = menu.findItem(R.id.menu_picker_done);
            if (item != null) {
                // Done is disabled with a blank icon in picker mode, because an album tap finishes
                // directly, and also while no photo is selected.
                if (pickerMode || selectedCount == 0) {
                    resId = R.drawable.none;
                    item.setEnabled(false);
                }
                else {
                    if (isFloating)
                        resId = ThemeResources.getThemeDrawableId(skin, "check");
                    else
                        resId = ThemeResources.getThemeDrawableId(null, "check");

                    item.setEnabled(true);
                }

                item.setIcon(resId);
            }
        }

        // The home icon is set whether or not a menu was passed, so it is updated even when menu
        // is null.
        if (isFloating)
            resId = ThemeResources.getThemeDrawableId(skin, "x");

        else
            resId = R.drawable.x;

        getMenuHelper().setHomeButtonIcon(resId);
    }

    /**
     * Refresh the photo selection count.
     * @param refresh Pass 'true' if the menu needs to be refreshed.
     */
    private void updateCountDisplay(boolean refresh) {
        String text = getString(R.string.msg_picker_count, selectedCount);
        // The count text appears only in multi-album mode; picker mode clears it.
        if (!pickerMode)
            albumCountView.setText(text);
        else
            albumCountView.setText(null);

        // Removing before posting keeps a run of count changes from queuing more than one menu
        // refresh.
        if (refresh) {
            handler.removeCallbacks(refreshTask);
            handler.post(refreshTask);
        }

        // The model's extras are read on every call, so tag-button visibility follows the current
        // target keys rather than a value cached at startup.
        Bundle moreInfo = ((ItemListModel) ModelRegistry.getInstance().getView(modelHashCode)).getExtras();
        int day = moreInfo.getInt("target_day", -1);
        int time = moreInfo.getInt("target_time", -1);

        // With neither target_day nor target_time present, both default to -1 and the tag button
        // stays hidden whatever the selection; otherwise it appears only while at least one photo
        // is selected.
        if (day == -1 && time == -1)
            tagButton.setVisibility(View.INVISIBLE);

	    else if (selectedCount > 0)
			tagButton.setVisibility(View.VISIBLE);

		else
			tagButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Return the selected photos to the caller and close.
     * With nothing selected, the picker is cancelled instead.
     */
    private void onTouchReleased() {

        // size() counts albums with an entry rather than photos, so an album whose stored list is
        // empty still takes this branch.
        if (selectedPhotos.size() > 0) {
            ArrayList<String> picks = new ArrayList<>();
            // LongSparseArray iterates in ascending key order, so album 5 with [a, b] and album 9
            // with [c] give picks [a, b, c].
            for (int i = 0, size = selectedPhotos.size(); i < size; i++) {
                long key = selectedPhotos.keyAt(i);
                picks.addAll(selectedPhotos.get(key));
            }

            Intent intent = new Intent();
            intent.putStringArrayListExtra("com.brilaro.PhotoMemes.gui.PickOldPhotos", picks);
            Bundle info = ((ItemListModel) ModelRegistry.getInstance().getView(modelHashCode)).getExtras();
            intent.putExtra("info", info);
            // current_picker_mode false tells the caller this is a list of photo ids, not the
            // single album that onItemClicked returns in picker mode.
            intent.putExtra("current_picker_mode", false);
            intent.putExtra("model_hash_code", modelHashCode);

            // With a target calendar, no delete option is offered.

            if (!info.containsKey("target_calendar"))
                intent.putExtra("delete_after", ((CheckBox)findViewById(R.id.import_check)).isChecked());

            if (skin != null)
                intent.putExtra("skin", skin);

            // RESULT_OK plus finish() ends the picker; the overridden finish() below also clears
            // the application's picker flag and the image caches.
            setResult(RESULT_OK, intent);
            finish();
        }

        else
            refreshCalendar();
    }

    /**
     * Set up the views and the album adapter.
     */
    private void onDataReady() {

        // The views must be found before updateCountDisplay and openAddMenu run below, since both
        // write to them.
        albumCountView = (TextView) findViewById(R.id.album_count);
        albumContainer = (LinearLayout) findViewById(R.id.album_container);
        albumGrid = (StickyGridHeadersGridView) findViewById(R.id.album_grid);
        albumGrid.setSelector(R.drawable.button_pressed);
        tagButton = (ImageView) findViewById(R.id.picker_tag);
        tagButton.setOnClickListener(tagClickListener);
        int drawableId = ThemeResources.getThemeDrawableId(null, "tag_white");
        tagButton.setImageResource(drawableId);
        tagButton.setVisibility(View.INVISIBLE);

        ItemListModel model = (ItemListModel) ModelRegistry.getInstance().getView(modelHashCode);
        Bundle extras = model.getExtras();
        title = extras.getString("title");

        // The adapter reads albums from the registry model and reports taps, loading and count
        // changes back to this activity.
        albumAdapter = new PhotoGridAdapter<>(this, this, model);

        albumAdapter.attachGrid(albumGrid);
        // The listener is removed in onDestroy, using the call that matches the API level.
        albumGrid.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        CheckBox check = (CheckBox)findViewById(R.id.import_check);
        check.setVisibility(View.INVISIBLE);

        // The import checkbox starts hidden; openMap shows it once photos are selected and the
        // model has no target_calendar.
        model.refreshIfNeeded(false);

        // Passing true queues a menu refresh, so the done item picks up any selection restored in
        // onPostCreate.
        updateCountDisplay(true);
        getMenuHelper().setTitle(title);
        openAddMenu();
    }

    /**
     * Open the tag dialog with the current tags.
     */
    final void clearSelection() {
        // Existing tags from the model's extras preload the dialog, and an empty list is not
        // passed; onExtraResult with result code 0 writes the chosen tags back.
        ItemListModel model = (ItemListModel) ModelRegistry.getInstance().getView(modelHashCode);
        Bundle moreInfo = model.getExtras();

        Bundle args = new Bundle();
        ArrayList<String> tags = moreInfo.getStringArrayList("tags");

        if ((tags != null) && (tags.size() > 0))
            args.putStringArrayList("tags", tags);

        args.putString("title", getString(R.string.description_set_tag));

        activityHelper.showTagDialog(args);
    }

    /**
     * Close the picker without a selection.
     */
    private void refreshCalendar() {
        // The model hash code is returned even on cancel, so the caller can find the model it
        // passed in.
        Intent intent = new Intent();

        if (skin != null)
            intent.putExtra("skin", skin);

        intent.putExtra("model_hash_code", modelHashCode);

        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Apply the skin to the title bar and the backgrounds.
     */
    private void openAddMenu() {
        boolean isFloating = getResources().getInteger(R.integer.setting_is_floating) > 0;

        // The floating layout replaces the skin art with plain colours: a white container, a
        // translucent black bottom bar and a transparent grid, and applySkin is given "none".
        if (isFloating) {
            getMenuHelper().setTopBackground(0);
            albumContainer.setBackgroundResource(0);
            albumContainer.setBackgroundColor(Color.WHITE);
            getMenuHelper().applySkin("none", title);
            findViewById(R.id.picker_bottom).setBackgroundColor(0x40000000);
            albumGrid.setBackgroundColor(Color.TRANSPARENT);
        }

        else {
            // The full-screen layout loads the skin's top and background drawables; the background
            // is decoded as RGB_565.
            int drawable = ThemeResources.getThemeDrawableId(skin, "top");
            getMenuHelper().setTopBackground(drawable);
            getMenuHelper().applySkin(skin, title);
            drawable = ThemeResources.getThemeDrawableId(skin, "background");
            ThemeResources.applyBackgroundWithConfig(albumContainer, drawable, true, Bitmap.Config.RGB_565);
        }
    }

    /**
     * Recount the selected photos and update the count display and the delete option.
     */
    private void openMap() {
        // The old count is kept so the menu is refreshed only when the selection crosses zero,
        // which is the point at which updateMenuItems toggles done.
        int oldCount = selectedCount;
        selectedCount = 0;

        for (int i = 0, size = selectedPhotos.size(); i < size; i++) {
            long key = selectedPhotos.keyAt(i);
            ArrayList<String> list = selectedPhotos.get(key);

            selectedCount += list.size();
        }

        // For example, 0 to 3 photos or 4 to 0 photos triggers a refresh, while 2 to 5 photos only
        // updates the count text.
        updateCountDisplay((oldCount == 0) && (selectedCount > 0) || ((oldCount > 0) && (selectedCount == 0)));

        CheckBox check = (CheckBox) findViewById(R.id.import_check);
        ItemListModel model = (ItemListModel) ModelRegistry.getInstance().getView(modelHashCode);

        // When the model targets a calendar, the delete-after option is never shown, matching
        // onTouchReleased, which then leaves out delete_after.
        if (!model.getExtras().containsKey("target_calendar"))
            check.setVisibility((selectedCount > 0) ? View.VISIBLE : View.INVISIBLE);

        else
            check.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCountChanged(int tag) {
    }

    /*
     * Handle a result from a dialog; a tag result updates the tag button and the model's tags.
     * @param data The returned values.
     * @param resultCode The kind of result.
     */
    @Override
    protected void onExtraResult(Bundle data, int resultCode) {
        if (data != null) {
            // Result code 0 carries tags: a non-empty list is stored in the model's extras and
            // switches the button to the filled icon, while an empty or missing list removes the
            // key and restores the outline icon.
            if (resultCode == 0) {

                ItemListModel listModel = (ItemListModel) ModelRegistry.getInstance().getView(modelHashCode);
                Bundle moreInfo = listModel.getExtras();
                ArrayList<String> newTags = data.getStringArrayList("tags");

                if ((newTags != null) && (newTags.size() > 0)) {
                    int drawable = ThemeResources.getThemeDrawableId(null, "tag_full_white");
                    tagButton.setImageResource(drawable);
                    moreInfo.putStringArrayList("tags", newTags);
                }
                else {
                    int drawable = ThemeResources.getThemeDrawableId(null, "tag_white");
                    tagButton.setImageResource(drawable);
                    moreInfo.remove("tags");
                }
            }

            else if (resultCode == 2) {
                int day = data.getInt("day");
                int time = data.getInt("time");
            }

            else if (resultCode == 3) {
                int time = data.getInt("time");
            }

            else if (resultCode == 1) {
                Bundle alarmInfo = data.getBundle("alarm_info");
            }
        }

    }

    @Override
    public void onLoadingChanged(boolean active) {

        // An empty adapter replaces the count with the no-albums message; otherwise the selection
        // is recounted and the count display refreshed.
        if (active) {
            if (albumAdapter.getCount() == 0)
                albumCountView.setText(R.string.msg_no_albums);

            else
                openMap();
        }

    }

    @Override
    public void refreshMenuHelper() {
        // The busy check keeps repeated presses from opening several discard dialogs or finishing
        // twice.
        if (!busy) {
            busy = true;

            // Only multi-album mode with at least one album entry asks before discarding;
            // otherwise the picker is cancelled straight away.
            if (!pickerMode && (selectedPhotos.size() > 0))
                showConfirmDialogWithCodes(0, null, R.string.discard_selection, R.string.discard_no, R.string.discard_yes);
            else
                refreshCalendar();
        }
    }

    @Override
    public void onItemClicked(int position, Object item) {
        if (!busy) {
            busy = true;
            // The adapter's item is a Bundle holding the album id, name and count.
            Bundle data = (Bundle) item;
            long bucket = data.getLong("id");
            ItemListModel model = (ItemListModel) ModelRegistry.getInstance().getView(modelHashCode);
            Bundle moreInfo = model.getExtras();

            // Picker mode finishes with the chosen album's id, name, size and the model extras,
            // without opening the photo list.
            if (pickerMode) {
                String bucketName = data.getString("name");
                int bucketSize = data.getInt("count");

                Intent intent = new Intent();
                intent.putExtra("current_picker_mode", true);
                intent.putExtra("bucket", bucket);
                intent.putExtra("bucket_name", bucketName);
                intent.putExtra("bucket_size", bucketSize);
                intent.putExtra("info", moreInfo);

                setResult(RESULT_OK, intent);
                finish();
            }

            else {
                Intent intent = new Intent();
                intent.setAction("com.brilaro.PhotoMemes.action.PICK_PHOTOS");
                intent.putExtra("skin", skin);
                intent.putExtra("current_album_id", bucket);

                if (emptyTitle != null)
                    intent.putExtra("empty_title", emptyTitle);

                if (emptyMsg != null)
                    intent.putExtra("empty_msg", emptyMsg);

                // Give the album model.
                java.util.HashMap<String, Object> photoInfo = model.getItemInfo(position);
                // The album's own photo model is registered so the photo picker can find it by
                // hash code; onActivityResult reloads it and then unregisters it.
                ItemListModel photoModel = (ItemListModel) photoInfo.get("model");
                ModelRegistry.getInstance().addView(photoModel);

                intent.putExtra("model_hash_code", photoModel.hashCode());
                intent.putExtra("title", getString(R.string.choose_photo_title));

                // Photos picked earlier from this album are preloaded into both the model and the
                // intent, so reopening the album shows them as selected.
                if (selectedPhotos.indexOfKey(bucket) >= 0) {
                    ArrayList<String> selectedIds = selectedPhotos.get(bucket);
                    photoModel.setSelectedIds(selectedIds);
                    intent.putStringArrayListExtra("com.brilaro.PhotoMemes.gui.PickOldPhotos", selectedIds);
                }

                // Request code 41 is matched in onActivityResult to take back the photo selection.
                startActivityForResult(intent, 41);
                overridePendingTransition(R.anim.zoom_enter, R.anim.hold);
            }
        }
    }

    @Override
    protected boolean retryPermissions() {
        if (!super.retryPermissions()) {
            busy = false;
            refreshCalendar();
        }

        return true;
    }

    @Override
    public boolean onItemLongClicked(int position, Object item) {
        return false;
    }

    @Override
    protected boolean onPermissionDismissed() {
        boolean handled = super.onPermissionDismissed();

        if (!handled) {
            busy = false;
            onTouchReleased();
            handled = true;
        }

        return handled;
    }

    @Override
    public void finish() {
        // Clearing the application's picker flag and the pending refresh happens on every exit
        // path, because all of them end in finish().
        PhotoCalendarApplication app = (PhotoCalendarApplication) getApplication();

        app.setPickerActive(false);

        handler.removeCallbacks(refreshTask);
        // Cached entries under the "mini:" and "micro:" prefixes are evicted when the picker
        // closes.
        ImageFetcher.evictCached("mini:", true);
        ImageFetcher.evictCached("micro:", true);

        // overridePendingTransition takes effect only when called right after finish(), so the
        // slide-down animation comes last.
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_down);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned result clears busy, even when data is null.
        busy = false;

        if (data != null) {

            if (requestCode == 41) {
                int id = data.getIntExtra("model_hash_code", 0);

                // A hash code of 0 means no model came back, so the registry is left untouched.
                if (id != 0) {
                    ItemListModel model = (ItemListModel) ModelRegistry.getInstance().getView(id);
                    model.reloadAll();
                    ModelRegistry.getInstance().removeView(id);
                }


                if (resultCode == RESULT_OK) {

                    ArrayList<String> picks = data.getStringArrayListExtra("com.brilaro.PhotoMemes.gui.PickOldPhotos");
                    long lastBucket = data.getLongExtra("current_album_id", -1);

                    // The returned list replaces any earlier list for that album rather than
                    // adding to it; a missing album id leaves the selection unchanged.
                    if (lastBucket != -1)
                        selectedPhotos.put(lastBucket, picks);

                    openMap();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Every orientation takes the default branch: when the allow_landscape resource is 0, the
        // activity is forced back to portrait.
        switch (newConfig.orientation) {

            default:
                int disallowLandscape = getResources().getInteger(R.integer.allow_landscape);

                if (disallowLandscape == 0)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // An allow_landscape value of 0 locks portrait before the layout is inflated.
        int disallowLandscape = getResources().getInteger(R.integer.allow_landscape);

        if (disallowLandscape == 0)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.album_picker);

        // Fill the whole window.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Dim whatever lies behind us.
        getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        // Set the dimming behind.
        getWindow().getAttributes().dimAmount=0.3f;

        rootId = R.id.detail_background;
        Intent intent = getIntent();

        // getIntent().getExtras() must be non-null, since every line here dereferences it.
        skin = intent.getExtras().getString("skin");
        title = intent.getExtras().getString("title");
        pickerMode = intent.getExtras().getBoolean("current_picker_mode", false);
        modelHashCode = intent.getExtras().getInt("model_hash_code", -1);
        emptyTitle = intent.getExtras().getString("empty_title");
        emptyMsg = intent.getExtras().getString("empty_msg");
        getMenuHelper().setTitle(title, 0, -1);

        // Refreshes the menu helper, which is how a count crossing zero reaches the done item.
        refreshTask = new Runnable() {
            @Override
            public void run() {
                getMenuHelper().refresh();
            }
        };

        rootContainer = (ViewGroup) findViewById(R.id.album_container);

        // Modify the window or dialog to fit our proportions.

        if (getResources().getInteger(R.integer.setting_is_floating) > 0) {
            // In floating mode the root container is sized to the popup dimensions and centred; -1
            // is RelativeLayout.TRUE for the rule.
            int width = getResources().getDimensionPixelSize(R.dimen.popup_activity_width);
            int height = getResources().getDimensionPixelSize(R.dimen.popup_activity_height);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            rootContainer.setLayoutParams(params);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.picker_menu_items, menu);
        // The menu items are updated before super runs, so the done state and home icon match the
        // current selection as soon as the menu is built.
        updateMenuItems(menu);
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public void onDestroy() {
        if (refreshTask != null) {
            handler.removeCallbacks(refreshTask);
            refreshTask = null;
        }

        // removeOnGlobalLayoutListener exists only from API 16; older releases use the deprecated
        // removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= 16)
            albumGrid.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

        else
            albumGrid.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);

        layoutListener = null;
        albumAdapter.release();
        albumAdapter = null;
        handler = null;

        albumGrid.removeAllViewsInLayout();
        albumGrid = null;

        albumContainer.setBackgroundResource(0);
        albumContainer = null;

        tagButton.setOnClickListener(null);
        tagClickListener = null;
        tagButton = null;

        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // The menu key is swallowed; any key other than menu or back returns false without calling
        // super.
        if (keyCode == KeyEvent.KEYCODE_MENU)
            handled = true;

        else if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back follows the same discard-or-cancel rule as refreshMenuHelper, but it does not
            // check or set busy.
            if (!pickerMode && (selectedPhotos.size() > 0))
                showConfirmDialogWithCodes(0, null, R.string.discard_selection, R.string.discard_no, R.string.discard_yes);
            else
                refreshCalendar();

            handled = true;
        }

        return handled;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press on back is consumed so it does nothing beyond the normal back handling.
        return (keyCode == KeyEvent.KEYCODE_BACK);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if (item.getItemId() == R.id.menu_picker_done) {
            // The sound plays on every press, even while busy blocks a second completion.
            SoundPlayer.getInstance().playSound(1);

            if (!busy) {
                busy = true;
                onTouchReleased();
            }
        }

        else
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public void onPause() {
        // A refresh posted while paused would run against a menu that is not shown, so it is
        // dropped here.
        handler.removeCallbacks(refreshTask);
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstance) {
        super.onPostCreate(savedInstance);
        // The menu helper is initialized before onDataReady sets its title and skin.
        getMenuHelper().initialize();

        // The platform calls onRestoreInstanceState before onPostCreate, so this restores the same
        // keys a second time; put() replaces the lists and the count is reset first, so nothing is
        // counted twice.
        if (savedInstance != null) {
            skin = savedInstance.getString("calendar_skin");
            pickerMode = savedInstance.getBoolean("current_picker_mode");
            modelHashCode = savedInstance.getInt("model_hash_code");
            title = savedInstance.getString("title");
            emptyTitle = savedInstance.getString("empty_title");
            emptyMsg = savedInstance.getString("empty_msg");

			long[] selectedKeys = savedInstance.getLongArray("selected_keys");
            ArrayList<String> list;

            // The count is rebuilt from the restored lists: for example, keys [5, 9] with lists of
            // 2 and 1 ids give 3.
            selectedCount = 0;

            if (selectedKeys != null) {

                for (long key: selectedKeys) {
                    list = savedInstance.getStringArrayList(String.valueOf(key));

                    if (list != null) {
                        selectedPhotos.put(key, list);
                        selectedCount += list.size();
                    }
                }

            }
        }

        // Runs on both fresh and restored starts, after modelHashCode is known, because it looks
        // up the model.
        onDataReady();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);

        // The skin is saved under "calendar_skin", not the "skin" key used in intents.
        skin = savedInstance.getString("calendar_skin");
        pickerMode = savedInstance.getBoolean("current_picker_mode");
        modelHashCode = savedInstance.getInt("model_hash_code");
        title = savedInstance.getString("title");
        emptyTitle = savedInstance.getString("empty_title");
        emptyMsg = savedInstance.getString("empty_msg");

        long[] selectedKeys = savedInstance.getLongArray("selected_keys");
        ArrayList<String> list;

        selectedCount = 0;

        if (selectedKeys != null) {

            for (long key : selectedKeys) {
                list = savedInstance.getStringArrayList(String.valueOf(key));

                if (list != null) {
                    selectedPhotos.put(key, list);
                    selectedCount += list.size();
                }
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recounting here needs the views that onDataReady set up in onPostCreate, which runs
        // before onResume.
        openMap();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);

        savedInstance.putString("calendar_skin", skin);
        savedInstance.putBoolean("current_picker_mode", pickerMode);

        // Each album's list is stored under its id as a string, for example album 42 under "42",
        // and the ids go into "selected_keys" so restore knows which keys to read.
        if (selectedPhotos.size() > 0) {
            long[] selectedKeys = new long[selectedPhotos.size()];
            ArrayList<String> list;
            long key;

            for (int i = 0; i < selectedKeys.length; i++) {
                key = selectedPhotos.keyAt(i);
                selectedKeys[i] = key;
                list = selectedPhotos.get(key);

                savedInstance.putStringArrayList(String.valueOf(key), list);
            }

            savedInstance.putLongArray("selected_keys", selectedKeys);
        }

        // Saving the hash code lets a recreated activity find the same registry model.
        savedInstance.putInt("model_hash_code", modelHashCode);

        if (title != null)
            savedInstance.putString("title", title);

        if (emptyTitle != null)
            savedInstance.putString("empty_title", emptyTitle);

        if (emptyMsg != null)
            savedInstance.putString("empty_msg", emptyMsg);
    }

}
