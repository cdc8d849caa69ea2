/*
 * Builds the About settings page: a fixed list of rows for app name, version, company and a
 * support e-mail entry, plus a contact layout pinned to the bottom of the container. Choosing the
 * e-mail action posts a SupportMailLauncher to the activity handler, which clears the
 * application's skip-password-lock flag and opens a chooser for composing a support message.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.SettingItem;
import com.brilaro.PhotoMemes.util.ScreenLayout;

import java.util.ArrayList;

public class SettingAboutController  extends BaseSettingsPanel {

    public SettingAboutController (BaseActivity  activity) {
        super(activity, null);
    }

    /**
     * Positions not listed get view type 0.
     */
    @Override
    public int getViewType(int columnIndex) {
        // Positions follow the row order from updateItems: 0 and 4 are the separators (3), 1 to 3
        // are the name, version and company rows (10), and position 5, the e-mail row, falls to 0.
        int v = 0;
        switch (columnIndex) {
            case 1:
            case 2:
            case 3:
                v = 10;
                break;
            case 0:
                v = 3;
                break;
            case 4:
                v = 3;
                break;
            case 6:
                v = 5;
                break;
        }
        return v;
    }

    @Override
    public void attachLayout(RelativeLayout container) {

        // The contact panel is as wide as the setting_item_width dimension, centred,
        // bottom-aligned, with a 40 dp margin scaled by densityFactor; e.g. a factor of 2.0 gives
        // 80 px. The -1 passed to addRule is RelativeLayout.TRUE.
        int width = appContext.getResources().getDimensionPixelSize(R.dimen.setting_item_width);
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        params.bottomMargin = (int) (40.0f * ScreenLayout.densityFactor);

        LayoutInflater li = LayoutInflater.from(appContext);
        View v = li.inflate(R.layout.contact, container, false);
        v.setLayoutParams(params);
        container.addView(v);
    }

    @Override
    public void onItemClick(SettingItem item, int action) {
        // Row 5, the e-mail row, is the one handled here. The support mail is posted to the activity handler
        // rather than run inside the item callback.
        if (action == 5) {
            activityRef.get().getHandler().post(new SupportMailLauncher(this));
        }
    }

    /**
     * Appends six rows in a fixed order (separator, name header, version, company closing the
     * group, separator, clickable e-mail row) and keeps the passed list as this.items; getViewType
     * relies on this order.
     */
    @Override
    public void updateItems(ArrayList<SettingItem> items) {

        SettingItem item;

        // first item
        item = new SettingItem();
        item.separator = true;
        items.add(item);

        // app name
        item = new SettingItem();
        item.clickable = false;
        item.header = true;
        item.title = appContext.getString(R.string.about_app_name);
        items.add(item);

        // app version
        item = new SettingItem();
        item.clickable = false;
        item.header = false;
        item.title =  appContext.getString(R.string.about_app_version);
        items.add(item);

        // app company
        item = new SettingItem();
        item.clickable = false;
        item.header = false;
        item.lastInGroup = true;
        item.title = appContext.getString(R.string.about_app_company);
        items.add(item);

        // blank item
        item = new SettingItem();
        item.separator = true;
        items.add(item);

        item = new SettingItem();
        item.clickable = true;
        item.title = appContext.getString(R.string.about_app_email);
        item.actionable = true;
        items.add(item);

        this.items = items;
    }

    static class SupportMailLauncher
        implements Runnable
    {
        final SettingAboutController controller;

        SupportMailLauncher(SettingAboutController paramSettingAboutController)
        {
            this.controller = paramSettingAboutController;
        }

        @Override
        public void run()
        {
            // Sets the application's skip-password-lock flag to false, then builds an ACTION_SEND
            // intent of type message/rfc822 with the support address and a localized subject.
            Object localObject = (PhotoCalendarApplication)this.controller.activityRef.get().getApplication();
            ((PhotoCalendarApplication)localObject).setSkipPasswordLock(false);
            localObject = new Intent("android.intent.action.SEND");
            ((Intent)localObject).setType("message/rfc822");
            ((Intent)localObject).putExtra("android.intent.extra.EMAIL", new String[] { "support@app.example" });
            ((Intent)localObject).putExtra("android.intent.extra.SUBJECT", this.controller.activityRef.get().getString(R.string.support_subject));
            try
            {
                // Launches through a chooser with request code 40; if no activity can handle it,
                // the exception is printed and nothing else happens.
                this.controller.activityRef.get().startActivityForResult(Intent.createChooser((Intent)localObject, this.controller.activityRef.get().getString(R.string.autosend_chooser)), 40);
                return;
            }
            catch (ActivityNotFoundException localActivityNotFoundException)
            {
                localActivityNotFoundException.printStackTrace();
            }
        }
    }
}
