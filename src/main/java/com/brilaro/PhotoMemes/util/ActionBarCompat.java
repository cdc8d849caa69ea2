/*
 * Builds and updates a hand-made action bar inside the activity view whose id is actionbar_compat.
 * setTitleWithIcons appends the home button, its separator and a text or image title. initialize
 * and refresh then drop every child after those first three and add one view per item that the
 * activity puts into a CompatMenu through onCreatePanelMenu. Button clicks go to
 * HomeClickListener, TitleClickListener and MenuItemClickListener, which reach the activity
 * through the weak reference. Other methods find views again by tag or id (home_button, map_label,
 * actionbar_compat_text) to restyle them, and those that look up the bar skip their work when it
 * is absent.
 */
package com.brilaro.PhotoMemes.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.gui.PhotoCalendarMain;

import java.lang.ref.WeakReference;

public class ActionBarCompat
{

    /**
     * The application context, not the activity, is used to create views.
     */
    private ActionBarCompat(Activity activity)
    {
        activityRef = new WeakReference<Activity>(activity);
        appContext = activity.getApplicationContext();
    }

    /**
     * Appends a square tool button and a 2px-wide, full-height separator. The button's width comes
     * from actionbar_compat_height, and it holds a 26dp icon and an optional label. Returns null
     * when the bar is absent.
     */
    private View addButton(int buttonIcon, String buttonLabel, View.OnClickListener listener, boolean separatorFirst)
    {
        ViewGroup actionbar = getActionBarGroup();
        View button = null;
        if (actionbar == null)
            return null;
        ImageView separator = new ImageView(appContext, null, R.attr.actionbarCompatSeparatorStyle);
        separator.setLayoutParams(new ViewGroup.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT));
        button = (FrameLayout)activityRef.get().getLayoutInflater().inflate(R.layout.toolbutton, null);
        button.setLayoutParams(new ViewGroup.LayoutParams((int)appContext.getResources().getDimension(R.dimen.actionbar_compat_height), ViewGroup.LayoutParams.MATCH_PARENT));
        button.setOnClickListener(listener);
        button.setClickable(true);
        ImageView icon = (ImageView)button.findViewById(R.id.button_icon);
        icon.setImageResource(buttonIcon);
        TextView buttonText = (TextView)button.findViewById(R.id.button_text);
        int size26 = (int)(ScreenLayout.densityFactor * 26F);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(size26, size26);
        // A null or empty label hides the text and centres the icon. A label moves the icon to the
        // left edge, 6dp past it, with the text 12dp in.
        if (buttonLabel == null || buttonLabel.length() == 0)
        {
            buttonText.setVisibility(android.view.View.GONE);
            iconParams.gravity = Gravity.CENTER;
        } else
        {
            buttonText.setVisibility(android.view.View.VISIBLE);
            buttonText.setText(buttonLabel);
            iconParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            // At densityFactor 1.5 the icon is 39px square, this margin is -9px and the text
            // margin is 18px.
            iconParams.leftMargin = -(int)(ScreenLayout.densityFactor * 6F);
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            textParams.leftMargin = (int)(ScreenLayout.densityFactor * 12F);
            buttonText.setLayoutParams(textParams);
        }

        icon.setLayoutParams(iconParams);
        // true adds the button and then the separator; false adds the separator first.
        if (!separatorFirst)
            actionbar.addView(separator);
        actionbar.addView(button);
        if (separatorFirst)
            actionbar.addView(separator);
        return button;
    }

    /**
     * The only way to build an instance, since the constructor is private.
     */
    public static ActionBarCompat create(Activity activity)
    {
        return new ActionBarCompat(activity);
    }

    /**
     * Appends a separator and then one view for the menu item. Ordinary items get a tool button
     * showing the item's icon. The menu_month_dummy item instead becomes a centred text view
     * tagged map_label, which setLabel fills.
     */
    private View addMenuItemButton(final MenuItem menuItem)
    {
        ViewGroup actionbar  = getActionBarGroup();
        View button = null;
        if (actionbar == null)
            return null;
        ImageView separator = new ImageView(appContext, null, R.attr.actionbarCompatSeparatorStyle);
        separator.setLayoutParams(new ViewGroup.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT));
        if (menuItem.getItemId() != R.id.menu_month_dummy)
        {
            button = (FrameLayout)activityRef.get().getLayoutInflater().inflate(R.layout.toolbutton, null);
            // The view id equals the item id, so getItemView(itemId) finds this button.
            button.setId(menuItem.getItemId());
            button.setClickable(true);
            button.setLayoutParams(new ViewGroup.LayoutParams((int)appContext.getResources().getDimension(R.dimen.actionbar_compat_height), ViewGroup.LayoutParams.MATCH_PARENT));
            // MenuItemClickListener forwards the click to the activity as a menu selection.
            button.setOnClickListener(new MenuItemClickListener(this, menuItem));
            ((ImageView)button.findViewById(R.id.button_icon)).setImageDrawable(menuItem.getIcon());
            actionbar.addView(separator);
            actionbar.addView(button);
        } else
        {
            LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // 40 raw pixels, not scaled by densityFactor.
            buttonLayout.rightMargin = 40;
            button = new TextView(appContext, null, R.attr.actionbarCompatTextStyle);
            button.setLayoutParams(buttonLayout);
            ((TextView)button).setGravity(Gravity.CENTER);
            button.setTag("map_label");
            actionbar.addView(separator);
            actionbar.addView(button);
        }
        return button;
    }

    private void setHomeIcon(int homeIcon)
    {
    }

    private ViewGroup getActionBarGroup()
    {
        // Looked up on each call through the weak reference rather than cached.
        return (ViewGroup)activityRef.get().findViewById(R.id.actionbar_compat);
    }

    private void removeExtraViews()
    {
        ViewGroup actionbar = getActionBarGroup();
        if (actionbar == null)
            return;
        // Keeps the home button, its separator and the title
        int children;
        // Example: with 7 children the loop runs for counts 7 down to 4, removing index 3 four
        // times and leaving 3.
        for (children = actionbar.getChildCount(); children > 3; children--)
            actionbar.removeViewAt(3);

    }

    public void release()
    {
        // appContext is cleared, so addButton, initialize and refresh cannot be used after
        // release.
        appContext = null;
        ViewGroup actionbar = getActionBarGroup();
        if (actionbar != null)
            actionbar.setBackgroundResource(0);
    }

    /**
     * The icon is set in any case. A positive homeIcon then shows the home button; zero or
     * negative hides it with GONE.
     */
    public void setHomeButtonIcon(int homeIcon)
    {
        ViewGroup actionbar = getActionBarGroup();
        if (actionbar == null)
            return;
        View home = actionbar.findViewWithTag("home_button");
        if (home != null)
        {
            ImageView icon = (ImageView)home.findViewById(R.id.button_icon);
            icon.setImageResource(homeIcon);
            if (homeIcon > 0)
                home.setVisibility(View.VISIBLE);
            else
                home.setVisibility(View.GONE);
            actionbar.invalidate();
        }
    }

    /**
     * Only updates an existing title view, through applySkin with the "default" style. It creates
     * nothing, so a bar with an image title ignores it.
     */
    public void setTitle(CharSequence title)
    {
        applySkin("default", title);
    }

    /**
     * Convenience form with no label and no title image.
     */
    public void setTitle(CharSequence title, int homeIcon, int buttonIcon)
    {
        setTitleWithAction(title, homeIcon, buttonIcon, null);
    }

    public void setTitleWithAction(CharSequence titleText, int homeIcon, int buttonIcon, String label)
    {
        setTitleWithIcons(titleText, homeIcon, buttonIcon, label, 0);
    }

    /**
     * Appends, without removing anything, the home button, its separator and then the title: the
     * three children that removeExtraViews keeps. A non-null titleText makes a text title; null
     * makes an image title from imageResId.
     */
    public void setTitleWithIcons(CharSequence titleText, int homeIcon, int buttonIcon, String label, int imageResId)
    {
        ViewGroup actionbar = getActionBarGroup();
        if (actionbar == null)
            return;
        // Width 0 with weight 1 lets the title take all the space the buttons leave.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.weight = 1.0F;
        View.OnClickListener homeClicked = new HomeClickListener(this);
        if (titleText != null)
        {
            // -1 selects the drawable none.
            if (buttonIcon == -1)
                buttonIcon = R.drawable.none;
            // The bar was checked above, so addButton returns a view here.
            View button = addButton(buttonIcon, label, homeClicked, true);
            // The tag lets setHomeButtonIcon and getHomeIcon find this button again.
            button.setTag("home_button");
            TextView title = new TextView(appContext);
            title.setLayoutParams(layout);
            title.setSingleLine();
            title.setGravity(Gravity.CENTER);
            // applySkin finds the title by this id.
            title.setId(R.id.actionbar_compat_text);
            // Screens whose short side is at most 480px get 20sp text; larger ones get 24sp.
            if (ScreenLayout.shortSidePx <= 480)
                title.setTextSize(20);
            else
                title.setTextSize(24);
            title.setText(titleText);
            title.setOnClickListener(new TitleClickListener(this));
            actionbar.addView(title);
        } else
        {
            if (buttonIcon == -1)
                buttonIcon = R.drawable.none;
            View button = addButton(buttonIcon, label, homeClicked, true);
            button.setTag("home_button");
            ImageView titleImage = new ImageView(appContext);
            titleImage.setLayoutParams(layout);
            titleImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            titleImage.setImageResource(imageResId);
            actionbar.addView(titleImage);
        }
        setHomeIcon(homeIcon);
    }

    /**
     * Fills the map_label view that addMenuItemButton creates for menu_month_dummy. Does nothing
     * until initialize or refresh has added that view.
     */
    public void setLabel(String text)
    {
        ViewGroup actionbar = getActionBarGroup();
        View label = null;
        if (actionbar == null)
            return;
        label  = actionbar.findViewWithTag("map_label");
        if (label != null)
        {
            TextView buttonLabel = (TextView)label;
            buttonLabel.setText(text);
            buttonLabel.invalidate();
        }
    }

    /**
     * Restyles and retexts the view with id actionbar_compat_text, when one exists.
     */
    public void applySkin(String style, CharSequence text)
    {
        ViewGroup actionbar = getActionBarGroup();
        if (actionbar == null)
            return;
        TextView title = (TextView)actionbar.findViewById(R.id.actionbar_compat_text);
        if (title != null)
        {
            ThemeResources.styleTextView(style, title, 0xffffffff);
            title.setText(text);
            title.requestLayout();
            title.invalidate();
        }
    }

    public boolean onMenuKey(int menuKey, KeyEvent event)
    {
        // Consumes the menu key by returning true, without opening anything; every other key is
        // reported as not handled.
        if (menuKey != KeyEvent.KEYCODE_MENU)
            return false;
        return true;
    }

    /**
     * Always reports not handled. The same holds for onOptionsItemSelected and onKeyUp.
     */
    public boolean onPrepareMenu(Menu menu)
    {
        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        return false;
    }

    /**
     * Rebuilds the menu views. It keeps the first three children, lets the activity fill a fresh
     * CompatMenu through onCreatePanelMenu with feature 0 (the options panel), and appends one
     * view per item in order.
     */
    public void initialize()
    {
        removeExtraViews();
        CompatMenu menu = new CompatMenu(appContext);
        activityRef.get().onCreatePanelMenu(0, menu);
        int max = menu.size();
        for (int pos = 0; pos < max; pos++)
            addMenuItemButton(menu.getItem(pos));
    }

    /**
     * The current background is always cleared first, so 0 leaves the bar without one. Otherwise
     * the image is applied as ARGB_8888, with the allow_landscape resource passed as a flag when
     * it is above 0.
     */
    public void setTopBackground(int resourceId)
    {
        ViewGroup actionbar = getActionBarGroup();
        if (actionbar == null)
            return;
        actionbar.setBackgroundResource(0);
        if (resourceId != 0)
        {
            ThemeResources.applyBackgroundImage(actionbar, resourceId, true, Bitmap.Config.ARGB_8888, appContext.getResources().getInteger(R.integer.allow_landscape) > 0);
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return false;
    }

    /**
     * Null when the bar is absent or holds no view with resId.
     */
    public View getItemView(int resId)
    {
        ViewGroup actionbar = getActionBarGroup();
        if (actionbar == null)
            return null;
        else
            return actionbar.findViewById(resId);
    }

    /**
     * Same steps as initialize.
     */
    public void refresh()
    {
        removeExtraViews();
        CompatMenu menu = new CompatMenu(appContext);
        activityRef.get().onCreatePanelMenu(0, menu);
        int max = menu.size();
        for (int i = 0; i < max; i++)
            addMenuItemButton(menu.getItem(i));
    }

    public void onPause()
    {
    }

    /**
     * Does nothing when already on PhotoCalendarMain. Otherwise it starts that activity with
     * CLEAR_TOP, so an existing instance in the task has the activities above it closed.
     */
    public void goHome()
    {
        Activity activity = (Activity)activityRef.get();
        if (activity instanceof PhotoCalendarMain)
            return;
        Intent intent = new Intent(appContext, PhotoCalendarMain.class);
        // FLAG_ACTIVITY_CLEAR_TOP
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        // Only before Honeycomb are the home_enter and home_exit transitions applied.
        if (!ScreenLayout.isHoneycombOrNewer())
            activity.overridePendingTransition(R.anim.home_enter, R.anim.home_exit);

        return;
    }

    /**
     * Null when the bar or the home button is missing; otherwise the button's icon view.
     */
    public ImageView getHomeIcon()
    {
        View home = null;
        ViewGroup actionbar = getActionBarGroup();
        if (actionbar == null)
            return null;
        home = actionbar.findViewWithTag("home_button");
        if (home == null)
            return null;
        else
            return (ImageView)home.findViewById(R.id.button_icon);
    }

    /**
     * Not final because release sets it to null.
     */
    private Context appContext;
    /**
     * Weak, so this helper does not keep a finished activity in memory.
     */
    final WeakReference<Activity> activityRef;
}
