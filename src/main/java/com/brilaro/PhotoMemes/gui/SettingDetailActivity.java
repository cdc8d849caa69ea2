/*
 * Hosts one settings panel and shows the rows it produces. onCreate picks the panel from the
 * "index" extra and has it fill the shared item list. If the panel supplies its own content view,
 * no list is set up; otherwise a ListView with SettingListAdapter shows the rows. Each row is
 * built by the panel when it can, or else by one of three local binders. The panel pushes changes
 * back through the PanelCallbacks methods, and lifecycle, menu, message, server-response and
 * result events go to the panel first, reaching the base class only when the panel does not handle
 * them.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.SettingItem;
import com.brilaro.PhotoMemes.gui.widget.FAImageView;
import com.brilaro.PhotoMemes.gui.widget.Switch;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One settings page from the side menu (SETTING_DETAIL or SETTING_DETAIL_POPUP, extras "title" and
 * "index") or the notification settings (SHOW_NOTIFICATION_SETTING). The index picks the panel;
 * the panel fills the rows and this screen lists them, passing clicks, switches and results on.
 */
public class SettingDetailActivity extends BaseActivity implements BaseSettingsPanel.PanelCallbacks
{
    /**
     * Rows by the panel's view type: 3, 4 and 5 are section and guide texts, 2 and 11 show a
     * picture as their value, the others a name, a value and, with two options, an on/off switch.
     */
    private class SettingListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getViewTypeCount()
        {
            // ListView only recycles views correctly when every getItemViewType result is below
            // this count, so panel view types must stay in 0 to 11.
            return 12;
        }

        @Override
        public int getItemViewType(int position)
        {
            return controller.getViewType(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            SettingItem item = items.get(position);
            int type = getItemViewType(position);
            // The panel gets the first chance to build the row; a null return falls back to the
            // built-in layouts, and convertView is only ever a view of the same type.
            View view = controller.createItemView(position, convertView, parent, item);
            if (view == null)
            {
                if (type == 3 || type == 4 || type == 5)
                    view = bindSection(item, convertView, parent);
                else if (type == 2 || type == 11)
                    view = bindPicture(item, convertView, parent);
                else
                    view = bindRow(item, position, convertView, parent);
            }
            // This runs for every row, including rows the panel built itself, after the text and
            // images are set.
            controller.bindView(view, position);
            return view;
        }
    }

    /** Hands a row's switch to the panel. */
    private class ToggleListener implements CompoundButton.OnCheckedChangeListener
    {
        final int position;

        ToggleListener(int position)
        {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // The item is looked up when the switch changes, not when the row was bound, so
            // position must still index the current list.
            controller.onItemToggled(items.get(position), position, isChecked, buttonView);
        }
    }

    /**
     * Chosen once in onCreate and used by every later callback, so it is never null after
     * creation.
     */
    BaseSettingsPanel controller;
    /**
     * The list the adapter shows; onDataReady replaces it with the panel's own list whenever the
     * panel has one.
     */
    ArrayList<SettingItem> items = new ArrayList<SettingItem>();
    private SettingListAdapter adapter;
    private ListView listView;

    private BaseSettingsPanel createPanel(int index)
    {
        switch (index)
        {
            case 1:
                return new AccountSettingPage(this, this);
            case 2:
                return new SyncSettingsAdapter(this, this);
            case 3:
                return new PrivacySettingsController(this, this);
            case 4:
                return new PhotoSettings(this);
            case 5:
                return new FriendsPanel(this, this);
            case 6:
                return new SettingSharedCalendarController(this, this);
            case 7:
                return new SettingsListMenu(this);
            case 8:
                return new SettingAboutController(this);
            // Any other index, including the -1 that onCreate passes when the extra is missing,
            // gives the notification settings.
            default:
                return new NotificationSettings(this, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        controller = createPanel(intent.getIntExtra("index", -1));
        // The panel fills the still-empty list before any view is built; a panel may keep this
        // same list object and change it later.
        controller.updateItems(items);
        View contentView = controller.getContentView();
        // With a panel-supplied view, adapter and listView stay null, which is why onDataReady,
        // refreshItem and getItemView check them.
        if (contentView != null)
        {
            setContentView(contentView);
        } else
        {
            setContentView(R.layout.setting_detail);
            adapter = new SettingListAdapter();
            listView = (ListView) findViewById(R.id.setting_detail_list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new SettingDetailItemClickListener(this));
            View footer = findViewById(R.id.setting_detail_footer);
            footer.setVisibility(controller.hasFooter() ? View.VISIBLE : View.GONE);
            controller.attachLayout((RelativeLayout) findViewById(R.id.setting_detail_background));
            // The title is applied only in list mode; a panel with its own view leaves the bar
            // title alone.
            getMenuHelper().setTitle(intent.getStringExtra("title"), 0, -1);
        }
        // Runs in both modes, after the content view is set, so the panel can find its views in
        // the decor view.
        controller.onViewAttached(getWindow().getDecorView());
    }

    private View bindSection(SettingItem item, View convertView, ViewGroup parent)
    {
        // The section text prefers item.value and falls back to item.detail, so spacers and guides
        // share one layout.
        View view = convertView != null ? convertView : LayoutInflater.from(this).inflate(R.layout.setting_item_section, parent, false);
        ((TextView) view.findViewById(R.id.section_guide)).setText(item.value != null ? item.value : item.detail);
        return view;
    }

    private View bindPicture(SettingItem item, View convertView, ViewGroup parent)
    {
        View view = convertView != null ? convertView : LayoutInflater.from(this).inflate(R.layout.setting_item_image, parent, false);
        ((TextView) view.findViewById(R.id.setting_item_title)).setText(item.title != null ? item.title : item.label);
        FAImageView picture = (FAImageView) view.findViewById(R.id.setting_item_value);
        // A row height of 0 or less keeps the layout's own picture size; a positive height makes
        // the picture a square of that size.
        int size = controller.getRowHeight();
        if (size > 0)
        {
            picture.getLayoutParams().width = size;
            picture.getLayoutParams().height = size;
        }
        // Zero means the item has no default image, and the view keeps whatever it had.
        if (item.defaultImage != 0)
            picture.setDefaultImage(item.defaultImage);
        if (item.value != null)
            picture.setImageUrl(item.value, -1L);
        return view;
    }

    private View bindRow(SettingItem item, int position, View convertView, ViewGroup parent)
    {
        View view = convertView != null ? convertView : LayoutInflater.from(this).inflate(R.layout.setting_item, parent, false);
        // Only a positive height raises the minimum height; 0 leaves the layout's own height.
        if (item.height > 0)
            view.setMinimumHeight(item.height);
        ((TextView) view.findViewById(R.id.setting_item_title)).setText(item.title != null ? item.title : item.label);
        ((TextView) view.findViewById(R.id.setting_item_value)).setText(item.value != null ? item.value : item.detail);
        FAImageView icon = (FAImageView) view.findViewById(R.id.setting_item_icon);
        icon.setVisibility(item.iconUrl != null ? View.VISIBLE : View.GONE);
        if (item.iconUrl != null)
            icon.setImageUrl(item.iconUrl, -1L);
        Switch toggle = (Switch) view.findViewById(R.id.setting_item_switch);
        // The old listener is removed before setChecked so that rebinding a recycled row does not
        // report the new row's stored state to the panel as a user toggle.
        toggle.setOnCheckedChangeListener(null);
        // A switch is shown only for exactly two options: options[0] is the off text, options[1]
        // the on text, and state 1 means on.
        if (item.options != null && item.options.length == 2)
        {
            toggle.setTextOff(item.options[0]);
            toggle.setTextOn(item.options[1]);
            toggle.setChecked(item.state == 1);
            toggle.setOnCheckedChangeListener(new ToggleListener(position));
            toggle.setVisibility(View.VISIBLE);
        } else
        {
            toggle.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onDataReady()
    {
        // Adopting the panel's list lets a panel that replaced its list be seen here; a null list
        // keeps the current one.
        if (controller.items != null)
            items = controller.items;
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void showListPicker(String[] values, Bundle info, int selectedIndex, String title)
    {
        // These base-class fields hold the choice while the dialog is open; onSingleChoiceSelected
        // reads the picked index and the same bundle back.
        singleChoiceValues = values;
        singleChoiceIndex = selectedIndex;
        inputInfo = info;
        dialogTitle = title;
        showDialog(DIALOG_SINGLE_CHOICE);
    }

    @Override
    protected void onSingleChoiceSelected()
    {
        controller.onBundleResult(singleChoiceIndex, inputInfo);
        onDataReady();
    }

    /** The row's view while it is on screen, else null. */
    @Override
    public View getItemView(int position)
    {
        if (listView == null)
            return null;
        // ListView children cover only the visible rows. For example, with first visible position
        // 5, position 8 is child 3.
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    @Override
    public void refreshList()
    {
        // The panel gets a fresh empty list to fill rather than a cleared one, and onDataReady may
        // then swap in the panel's own list.
        items = new ArrayList<SettingItem>();
        controller.updateItems(items);
        onDataReady();
    }

    @Override
    public void refreshItem(int position)
    {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    protected void onExtraResult(Bundle extras, int requestCode)
    {
        // Null extras skip the panel, but the list is still refreshed.
        if (extras != null)
            controller.onExtraResult(extras, requestCode);
        onDataReady();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        controller.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean handleMessage(Message msg)
    {
        // The panel sees each message first, and the base class handles it only when the panel
        // returns false; the server, error and menu handlers below follow the same order.
        return controller.handleMessage(msg) || super.handleMessage(msg);
    }

    @Override
    protected boolean handleServerResponse(JSONObject response, int requestId)
    {
        return controller.handleServerResponse(response, requestId) || super.handleServerResponse(response, requestId);
    }

    @Override
    protected boolean handleRequestError(String msg, int actionId, int responseCode)
    {
        return controller.handleRequestError(msg, actionId, responseCode) || super.handleRequestError(msg, actionId, responseCode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu resource comes from the panel, so each page decides its own menu.
        getMenuInflater().inflate(controller.getMenuResId(), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return controller.onMenuItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        getMenuHelper().refresh();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        controller.onResume();
    }

    @Override
    protected void onPause()
    {
        // The panel pauses before the base activity and resumes after it, so it always runs inside
        // the activity's resumed state.
        controller.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // release runs before onDestroy; the shared-calendar panel uses release to stop listening
        // to the sync handler.
        controller.release();
        controller.onDestroy();
        super.onDestroy();
    }

    /** Back and the bar's home button leave the page; the panel is told first. */
    @Override
    public void onBackPressed()
    {
        controller.handleBack();
        // The result is RESULT_OK however the page was left.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void refreshMenuHelper()
    {
        // The bar's home action goes through the same path as the back key.
        onBackPressed();
    }
}
