/*
 * Defines the default behaviour of a settings panel. Every hook here either does nothing or
 * reports that it did not handle the event, so a subclass overrides only what it needs. The
 * constructor stores the activity weakly, keeps its application context, and keeps the callbacks
 * through which a panel asks its host to rebuild or refresh the list. Subclasses fill the shared
 * items list and answer menu, click, activity-result, server and message events. They return true
 * from the boolean hooks when they consume one.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.SettingItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class BaseSettingsPanel
{
    /**
     * Implemented by the host that shows the panel. The panel calls back into it, for example with
     * onDataReady after rebuilding its items.
     */
    public static interface PanelCallbacks
    {
        void onDataReady();
        void showListPicker(String[] values, Bundle info, int selectedIndex, String title);
        View getItemView(int position);
        void refreshList();
        void refreshItem(int position);
    }
    PanelCallbacks callbacks;

    /**
     * Held weakly so the panel does not keep a finished activity alive. get() returns null once
     * the activity is collected.
     */
    final WeakReference<BaseActivity> activityRef;
    /**
     * The application context outlives the activity, so it stays usable after activityRef is
     * cleared.
     */
    final Context appContext;

    /**
     * The rows shown by the host. The field starts as null and stays null until a subclass assigns
     * it.
     */
    ArrayList<SettingItem> items;
    /**
     * The boolean hooks here return false, which marks an event as not handled. An override
     * returns true when it consumes one.
     */
    public boolean onActionResult(int requestType, Object dataValue)
    {
        return false;
    }

    public boolean onExtraResult(Bundle data, int requestType)
    {
        return  false;
    }

    public boolean onBundleResult(int requestType, Bundle dataBundle)
    {
        return  false;
    }

    public int getColumnCount()
    {
        return 12;
    }

    BaseSettingsPanel(BaseActivity baseActivity, PanelCallbacks panelCallbacks_)
    {
        appContext = baseActivity.getApplicationContext();
        activityRef = new WeakReference(baseActivity);
        callbacks = panelCallbacks_;
    }

    public int getMenuResId()
    {
       return R.menu.top_empty_menu;
    }

    public int getViewType(int position)
    {
        return 0;
    }

    public View createItemView(int index, View recycleView, ViewGroup parentFrame, SettingItem item)
    {
        return null;
    }

    public void onActivityResult(int requestType, int resultCode, Intent data)
    {
    }

    public void bindHeader(View contentView)
    {
    }

    public boolean hasFooter()
    {
        return  false;
    }

    void bindView(View containerView,  int itemCount)
    {

    }

    public View getContentView()
    {
        return null;
    }

    public void onViewAttached(View layoutView)
    {

    }

    public boolean onMenuItemSelected(MenuItem item)
    {
        return false;
    }

    public void onPause()
    {

    }

    public void onDestroy()
    {

    }

    /**
     * Drops the callbacks so the panel stops notifying its host. Code that can run after this must
     * check callbacks for null.
     */
    public void release()
    {
        callbacks = null;
    }

    public void onResume()
    {
    }

    public boolean hasOptions()
    {
        return false;
    }

    /**
     * Called when the user leaves the panel with back; the screen closes after it.
     */
    public boolean handleBack()
    {
        return false;
    }

    /**
     * Height in pixels of the panel's picture rows; 0 leaves them at their layout size.
     */
    public int getRowHeight()
    {
        return 0;
    }

    public void onItemToggled(SettingItem itemData, int index, boolean checked, CompoundButton buttonView)
    {
    }

    public void onItemClick(SettingItem item, int index)
    {
    }

    public boolean handleRequestError(String errorMsg, int requestType, int errorCode)
    {
        return  false;
    }

    public boolean handleMessage(Message message)
    {
        return  false;
    }

    public boolean handleServerResponse(JSONObject jsonObj, int requestType)
    {
        return false;
    }

    public void updateItems(ArrayList<SettingItem> items)
    {

    }
    public int getItemCount()
    {
        return 0;
    }

    public void attachLayout(RelativeLayout topLayout)
    {

    }
}
