/*
 * Lets the user pick photos from a list model held in ModelRegistry under the integer key
 * modelHashCode, and returns the chosen keys to the caller. onCreate reads the intent extras and
 * sizes the window, then onPostCreate restores saved state and calls onDataReady, which binds a
 * PhotoGridAdapter to the sticky-header grid and applies the skin. The adapter reports back
 * through the AlbumCallback methods, which update the count label, the empty-state texts and the
 * toolbar. The done item is enabled when the model's selection differs from previousSelection;
 * confirming ends with RESULT_OK and the selected keys, while back confirms discarding a non-empty
 * selection or ends with RESULT_CANCELED.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.model.ItemListModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.util.SoundPlayer;
import com.brilaro.PhotoMemes.util.ThemeResources;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.HashSet;

public class PhotoPickerActivity extends BaseActivity
        implements PhotoGridAdapter.AlbumCallback {
    private long albumId = -1; // nothing selected
    private String skin = null;
    private String title = null;
    private String emptyTitle = null;
    private String emptyMsg = null;
    /**
     * Key for looking the list model up in ModelRegistry; -1 when the starting intent has no such
     * extra.
     */
    private int modelHashCode = -1;

    StickyGridHeadersGridView gridView;
    PhotoGridAdapter<Bundle> adapter;

    /**
     * Posted to handler to refresh the menu helper; removed on pause, before each finish and on
     * destroy, so a pending refresh is dropped.
     */
    private Runnable toolbarRunnable = null;
    /**
     * Built on the first back press that finds a selection and reused on later presses.
     */
    private Runnable discardRunnable = null;
    /**
     * Keys selected when the picker opened, read from the same extra name the result uses;
     * openAddMenu compares the current selection against them.
     */
    private ArrayList<String> previousSelection = null;
    private LinearLayout container = null;

    private TextView countView, emptyMsgView, emptyTitleView;

    /**
     * Set by refreshMenuHelper and by the done item before they end the picker; both check it
     * first, so once either has set it, neither ends the picker again.
     */
    private boolean finishing = false;
    /**
     * Registered on the grid's tree observer in onDataReady and unregistered in onDestroy.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new LayoutListener(this);

    /**
     * In floating mode (setting_is_floating above 0) the done item takes the skin's check icon,
     * otherwise the default one, and it is enabled only while openAddMenu reports a changed
     * selection; else it shows the blank drawable and is disabled. The home button gets the skin's
     * x icon in floating mode and the plain back button otherwise.
     */
    private void updateMenu(final Menu menu) {
       int skinSetting = getResources().getInteger(R.integer.setting_is_floating);
        if (menu != null) {
            MenuItem addItem = menu.findItem(R.id.menu_picker_done);
            if (addItem != null) {
                int resId;
                if (openAddMenu()) {
                    resId = skinSetting > 0? ThemeResources.getThemeDrawableId(skin, "check") :
                            ThemeResources.getThemeDrawableId(null, "check");
                    addItem.setEnabled(true);
                }
                else {
                    resId = R.drawable.none;
                    addItem.setEnabled(false);
                }
                addItem.setIcon(resId);
            }
        }
        int backId = skinSetting > 0? ThemeResources.getThemeDrawableId(skin, "x") :
                R.drawable.back_button;
        getMenuHelper().setHomeButtonIcon(backId);
    }

    /**
     * Formats count with msg_picker_count into the label. With updateToolbar it removes any
     * pending toolbar refresh before posting a new one, so a burst of count changes leaves at most
     * one refresh queued.
     */
    private void updateCount(boolean updateToolbar, int count) {
        String countStr = getString(R.string.msg_picker_count, Integer.valueOf(count));
        countView.setText(countStr);
        if (updateToolbar) {
            handler.removeCallbacks(toolbarRunnable);
            handler.post(toolbarRunnable);
        }
    }

    /**
     * Ends the picker with RESULT_OK, returning the adapter's selected keys, the album id, the
     * model's extras and the model key. The model is fetched again from ModelRegistry and
     * dereferenced directly, so the registry must still hold it for modelHashCode.
     */
    private void onTouchReleased() {
        ((PhotoCalendarApplication) getApplication()).setActivityBusy(false);

        // return selection and album to the caller
        ArrayList<String> ids = adapter.getSelectedKeys();
        Intent intent = new Intent();
        intent.putStringArrayListExtra("com.brilaro.PhotoMemes.gui.PickOldPhotos", ids);
        intent.putExtra("current_album_id", albumId);
        Bundle extras = ((ItemListModel) ModelRegistry.getInstance().getView(modelHashCode)).getExtras();
        intent.putExtra("info", extras);
        intent.putExtra("model_hash_code", modelHashCode);
        setResult(RESULT_OK, intent);
        handler.removeCallbacks(toolbarRunnable);
        finish();
    }

    /**
     * Needs the content view from onCreate. container and gridView are looked up before
     * refreshCalendar runs, because refreshCalendar uses both.
     */
    private void onDataReady() {
        countView = (TextView) findViewById(R.id.picker_count);
        container = (LinearLayout) findViewById(R.id.picker_container);
        gridView = (StickyGridHeadersGridView) findViewById(R.id.picker_grid);
        ItemListModel model = (ItemListModel) ModelRegistry.getInstance().getView(modelHashCode);
        adapter = new PhotoGridAdapter<Bundle>(this, this, model);
        adapter.attachGrid(gridView);
        HashSet ids = model.getSelectedIds();
        // The label below starts from the id count read before this refresh call.
        model.refreshIfNeeded(false);
        updateCount(true, ids.size());
        getMenuHelper().setTitle(title);
        refreshCalendar();
        emptyTitleView = (TextView) findViewById(R.id.picker_empty_title);
        emptyMsgView = (TextView) findViewById(R.id.picker_empty_msg);
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        int skinSetting = getResources().getInteger(R.integer.setting_is_floating);
        // In floating mode refreshCalendar paints the container white, so the empty texts use
        // translucent black, the title more opaque than the message.
        if (skinSetting > 0) {
            emptyTitleView.setTextColor(0xDE000000);
            emptyMsgView.setTextColor(0x8A000000);
        }
    }

    /**
     * Ends the picker with RESULT_CANCELED; the result carries only the model key and no
     * selection.
     */
    private void clearSelection() {
        ((PhotoCalendarApplication) getApplication()).setActivityBusy(false);

        Intent intent = new Intent();
        intent.putExtra("model_hash_code", modelHashCode);
        setResult(RESULT_CANCELED, intent);
        handler.removeCallbacks(toolbarRunnable);
        finish();
    }

    /**
     * Floating mode clears the top and container backgrounds, paints the container white, applies
     * skin "none", tints the bottom bar translucent black and makes the grid transparent. Other
     * modes use the skin's top and background drawables, the background applied with
     * Bitmap.Config.RGB_565.
     */
    private void refreshCalendar() {
        int skinSetting = getResources().getInteger(R.integer.setting_is_floating);
        if (skinSetting > 0) {
            getMenuHelper().setTopBackground(0);
            container.setBackgroundResource(0);
            container.setBackgroundColor(0xFFFFFFFF);
            getMenuHelper().applySkin("none", title);
            View bottomBar = findViewById(R.id.picker_bottom);
            bottomBar.setBackgroundColor(0x40000000);
            gridView.setBackgroundColor(0x00000000);
        }
        else {
            int topDrawable = ThemeResources.getThemeDrawableId(skin, "top");
            getMenuHelper().setTopBackground(topDrawable);
            getMenuHelper().applySkin(skin, title);

            int backRes = ThemeResources.getThemeDrawableId(skin, "background");
            ThemeResources.applyBackgroundWithConfig(container, backRes, true, Bitmap.Config.RGB_565);
        }
    }

    /**
     * Reports whether the model's selected ids differ from previousSelection, with null and empty
     * treated alike. Both empty gives false, and exactly one empty gives true. When both are
     * non-empty, differing sizes give true; with equal sizes, previous [a, b] against current {b,
     * a} gives false, against {a, c} gives true. A missing model gives false.
     */
    private boolean openAddMenu() {
        boolean anyNamed = false;

        ItemListModel model = (ItemListModel) ModelRegistry.getInstance().getView(modelHashCode);
        if (model != null) {
            HashSet ids = model.getSelectedIds();
            if ((previousSelection == null || previousSelection.size() == 0)
                    && ids != null && ids.size() > 0) {
                anyNamed = true;
            }
            else if (previousSelection != null && previousSelection.size() > 0
                    && (ids == null || ids.size() == 0)) {
                anyNamed = true;
            }
            else if ((previousSelection == null || previousSelection.size() == 0)
                    && (ids == null || ids.size() == 0)) {
                anyNamed = false;
            }
            else {
                // Both collections are non-null and non-empty here, since the earlier branches
                // caught every empty or null case.
                if (previousSelection.size() == ids.size()) {
                    anyNamed = false;
                    // Any previous key missing from the current ids counts as a change and stops
                    // the scan.
                    for (String id : previousSelection) {
                        if (!ids.contains(id)) {
                            anyNamed = true;
                            break;
                        }
                    }
                }
                else {
                    anyNamed = true;
                }
            }
        }

        return anyNamed;
    }

    @Override
    public void onCountChanged(int count) {
        updateCount(true, count);
    }

    @Override
    public void onActionResult(int action, Object extra) {
        // Only action code 27 redraws the grid and recounts from the adapter's selected keys; it
        // is skipped until onDataReady has built the adapter.
        if (action == 27
                && adapter != null) {
            adapter.notifyDataSetChanged();
            updateCount(true, adapter.getSelectedKeys().size());
        }
    }

    /**
     * Opens the zoom view over all model items wrapped as DayInfo, in model order, starting at the
     * long-pressed item.
     */
    @Override
    public boolean onItemLongClicked(int position, Object day) {
        ItemListModel model = (ItemListModel) ModelRegistry.getInstance().getView(modelHashCode);
        ArrayList<Bundle> candidates = model.getItems();
        Bundle selectedDay = (Bundle) day;

        ArrayList<DayInfo> days = new ArrayList<DayInfo>();
        for (Bundle candidate : candidates) {
            days.add(new DayInfo(candidate));
        }
        DayInfo dayInfo = new DayInfo(selectedDay);
        activityHelper.zoomPhoto(days, dayInfo, null, modelHashCode);
        return false;
    }

    @Override
    public void onLoadingChanged(boolean inSelectionMode) {
        if (inSelectionMode) {
            if (adapter.getCount() == 0) {
                emptyTitleView.setText(emptyTitle);
                emptyMsgView.setText(emptyMsg);
            }
            else {
                emptyTitleView.setText(null);
                emptyMsgView.setText(null);
            }
        }
    }

    @Override
    public void onItemClicked(int event, Object data) {
        // nothing to do here
    }

    /**
     * Sets finishing before branching, so this runs at most once. A non-empty selection opens the
     * discard confirmation with dialog code 0; an empty one cancels at once.
     */
    @Override
    public void refreshMenuHelper() {
        if (!finishing) {
            finishing = true;
            ArrayList<String> ids = adapter.getSelectedKeys();
            if (ids != null && ids.size() > 0) {
                showConfirmDialogWithCodes(0, null, com.brilaro.PhotoMemes.R.string.discard_selection,
                        com.brilaro.PhotoMemes.R.string.discard_no,
                        com.brilaro.PhotoMemes.R.string.discard_yes);
            }
            else {
                clearSelection();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is set right after super.finish so it applies to this closing
        // activity.
        overridePendingTransition(R.anim.hold, R.anim.zoom_exit);
    }

    /**
     * Reads the same keys onRestoreInstanceState reads, before onDataReady builds the adapter
     * against modelHashCode. Without saved state, the values onCreate took from the intent stay.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getMenuHelper().initialize();
        if (savedInstanceState != null) {
            skin = savedInstanceState.getString("calendar_skin");
            title = savedInstanceState.getString("current_popup_title");
            albumId = savedInstanceState.getLong("current_album_id", -1);
            modelHashCode = savedInstanceState.getInt("model_hash_code");
            emptyMsg = savedInstanceState.getString("empty_msg");
            emptyTitle = savedInstanceState.getString("empty_title");
            previousSelection = savedInstanceState.getStringArrayList("prev_selection");
        }

        // init ui
        onDataReady();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        switch (newConfig.orientation) {
            default:
                if (getResources().getInteger(R.integer.allow_landscape) == 0) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
        }
    }

    /**
     * Each extra is read from getExtras() directly, so the starting intent must carry an extras
     * bundle. The window is stretched to match its parent and dims what lies behind it to 0.3.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getInteger(R.integer.allow_landscape) == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.photo_picker);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        getWindow().getAttributes().dimAmount = 0.3f;

        rootId = R.id.detail_background;
        // Placeholder title; onDataReady replaces it with the title from the intent.
        getMenuHelper().setTitle("Pick photos", 0, -1);
        Intent startIntent = getIntent();
        skin = startIntent.getExtras().getString("skin");
        title = startIntent.getExtras().getString("title");
        emptyMsg = startIntent.getExtras().getString("empty_msg");
        emptyTitle = startIntent.getExtras().getString("empty_title");
        albumId = startIntent.getExtras().getLong("current_album_id", -1);
        previousSelection = startIntent.getExtras().getStringArrayList("com.brilaro.PhotoMemes.gui.PickOldPhotos");
        modelHashCode = startIntent.getExtras().getInt("model_hash_code", -1);
        toolbarRunnable = new Runnable() {
            @Override
            public void run() {
                getMenuHelper().refresh();
            }
        };
        rootContainer = (ViewGroup) findViewById(R.id.picker_container);
        int skinSetting = getResources().getInteger(R.integer.setting_is_floating);
        // Floating mode shrinks the root to the popup width and height and centres it in its
        // parent.
        if (skinSetting > 0) {
            int popupWidth = getResources().getDimensionPixelSize(R.dimen.popup_activity_width);
            int popupHeight = getResources().getDimensionPixelSize(R.dimen.popup_activity_height);
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                    popupWidth, popupHeight);
            rlParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            rootContainer.setLayoutParams(rlParams);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.picker_menu_items, menu);
        // The done item's icon and enabled state are set from the current selection each time the
        // menu is built.
        updateMenu(menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * adapter, gridView and container are dereferenced without checks, so onDataReady must have
     * run. Pending runnables are removed before handler is set to null.
     */
    @Override
    public void onDestroy() {
        adapter.release();
        adapter = null;
        // Below API 16 only the older removeGlobalOnLayoutListener name exists.
        if (Build.VERSION.SDK_INT >= 16) {
            gridView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        else {
            gridView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
        layoutListener = null;
        gridView.removeAllViewsInLayout();
        gridView = null;

        if (toolbarRunnable != null) {
            handler.removeCallbacks(toolbarRunnable);
            toolbarRunnable = null;
        }
        if (discardRunnable != null) {
            handler.removeCallbacks(discardRunnable);
            discardRunnable = null;
        }
        previousSelection = null;
        handler = null;
        container.setBackgroundResource(0);
        container = null;

        super.onDestroy();
    }

    /**
     * Menu and back are consumed; other keys return false. Back with a selection posts the discard
     * confirmation through the handler, and without one it cancels at once.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                break;
            case KeyEvent.KEYCODE_BACK:
                ArrayList<String> ids = adapter.getSelectedKeys();
                if (ids != null && ids.size() > 0) {
                    if (discardRunnable == null) {
                        discardRunnable = new Runnable() {
                            public void run() {
                                showConfirmDialogWithCodes(0, null, com.brilaro.PhotoMemes.R.string.discard_selection,
                                        com.brilaro.PhotoMemes.R.string.discard_no,
                                        com.brilaro.PhotoMemes.R.string.discard_yes);
                            }
                        };
                    }
                    handler.post(discardRunnable);
                }
                else {
                    clearSelection();
                }
                break;
            default:
                handled = false;
        }

        return handled;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                break;
            default:
                handled = false;
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // An enabled done item plays sound 1 and ends the picker once, guarded by finishing; a
            // disabled one goes to the base class.
            case R.id.menu_picker_done:
                if (item.isEnabled()) {
                    SoundPlayer.getInstance().playSound(1);
                    if (!finishing) {
                        finishing = true;
                        onTouchReleased();
                    }
                }
                else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onPause() {
        // Drops any queued toolbar refresh while the activity is paused.
        handler.removeCallbacks(toolbarRunnable);
        super.onPause();
    }

    @Override
    protected boolean onPermissionDismissed() {
        boolean whyRerequest = super.onPermissionDismissed();
        if (!whyRerequest) {
            onTouchReleased();
            whyRerequest = true;
        }
        return whyRerequest;
    }

    @Override
    protected boolean retryPermissions() {
        boolean whyRerequest = super.retryPermissions();
        if (!whyRerequest) {
            clearSelection();
            whyRerequest = true;
        }
        return whyRerequest;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        skin = savedInstanceState.getString("calendar_skin");
        title = savedInstanceState.getString("current_popup_title");
        albumId = savedInstanceState.getLong("current_album_id", -1);
        modelHashCode = savedInstanceState.getInt("model_hash_code");
        emptyMsg = savedInstanceState.getString("empty_msg");
        emptyTitle = savedInstanceState.getString("empty_title");
        previousSelection = savedInstanceState.getStringArrayList("prev_selection");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("calendar_skin", skin);
        outState.putString("current_popup_title", title);
        outState.putLong("current_album_id", albumId);
        outState.putInt("model_hash_code", modelHashCode);
        // The optional values are stored only when non-null.
        if (emptyMsg != null) {
            outState.putString("empty_msg", emptyMsg);
        }
        if (emptyTitle != null) {
            outState.putString("empty_title", emptyTitle);
        }
        if (previousSelection != null) {
            outState.putStringArrayList("prev_selection", previousSelection);
        }
    }
}
