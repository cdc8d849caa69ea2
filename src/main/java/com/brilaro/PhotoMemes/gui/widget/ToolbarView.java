/*
 * Builds a row of up to nine toolbar buttons from an inflated layout and sends their menu choices
 * to a ToolbarListener held by weak reference. setObserver binds the views and attaches a click
 * listener to each button. setMode then shows or hides buttons for browse, list-selection or
 * calendar-selection state, and applyTheme loads the matching icons. The show*Menu methods build
 * one PopupMenu at a time, tracked in the menu field, and handleMenuItem maps a chosen item's id
 * to an observer call; the Add popup is tracked separately in popup. release detaches everything,
 * after which setObserver must run again before any menu is shown.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.gui.PopupMenuWindow;
import com.brilaro.PhotoMemes.model.CalendarTemplateModel;
import com.brilaro.PhotoMemes.model.CursorModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.lang.ref.WeakReference;

/**
 * Application toolbar control with context menus. Supports multiple modes and buttons.
 */
@SuppressWarnings("deprecation")
public class ToolbarView extends LinearLayout {

    /**
     * Callbacks the toolbar queries and drives: isOwnCalendar and isDefaultCalendar choose which
     * menu resource is inflated, and onDataReady supplies the Context every PopupMenu here is
     * built with.
     */
    public interface ToolbarListener {

        boolean isOwnCalendar();

        boolean isDefaultCalendar();

        void setSelectionMode(boolean enable);

        void clearSelection();

        void cleanPhotos(boolean current);

        void editItems();

        void copyItems();

        void moveItems();

        void shareItems();

        void cleanItems();

        void playSlideshow();

        void shareCalendar();

        void blockCalendar();

        void deleteSelected();

        void refreshCalendar();

        void openMap();

        void openSettings();

        void openAddMenu();

        Context onDataReady();
    }

    /**
     * Held weakly so the toolbar does not keep its listener alive. It is null until setObserver
     * and again after release, while handleMenuItem and the show*Menu methods call observer.get()
     * directly, so setObserver must come first.
     */
    WeakReference<ToolbarListener> observer = null;

    /**
     * Used only by showAddPopup, for the popup window and its title string.
     */
    private Context appContext;

    // 0 is the browse (non-selection) mode.
    int mode = 0;

    // 0 is the list view, anything else the calendar view.
    int viewMode = 0;

    /**
     * Each icon is found by the same button_icon id inside its own button; a null icon field is
     * what tells bindViews that the pair is still unbound.
     */
    private ImageView primaryIcon = null;
    private ImageView micIcon = null;
    private ImageView noteIcon = null;
    private ImageView cameraIcon = null;
    private ImageView albumsIcon = null;
    private ImageView mapIcon = null;
    private ImageView editIcon = null;
    private ImageView slideshowIcon = null;
    private ImageView shareIcon = null;
    private TextView monthLabel = null;

    /**
     * setMode and setObserver use button1 to button6 without checks, so these must exist in the
     * layout. button7 to button9 may be absent and stay null, and every use of them is
     * null-checked.
     */
    FrameLayout button1 = null;
    private FrameLayout button2 = null;
    private FrameLayout button3 = null;
    FrameLayout button4 = null;
    private FrameLayout button5 = null;
    private FrameLayout button6 = null;
    FrameLayout button7 = null;
    private FrameLayout button8 = null;
    FrameLayout button9 = null;

    /**
     * The Add popup, kept apart from menu, so a new showAddPopup call replaces it even while a
     * PopupMenu is open.
     */
    private PopupMenuWindow popup = null;
    /**
     * Created on the first showAddPopup and reused by later ones; nulled by release.
     */
    private PopupMenuWindow.MenuItemSelectListener popupCallback = null;

    /**
     * The single open PopupMenu, if any. While it is non-null, showActionMenu, showEditMenu,
     * showDeleteMenu and the own-calendar path of showShareMenu return without opening another.
     * handleMenuItem, dismissPopups and release reset it.
     */
    PopupMenu menu = null;
    /**
     * One dismiss listener shared by every PopupMenu; built in initialize and nulled in release.
     */
    private PopupMenu.OnDismissListener menuCallback = null;

    public ToolbarView(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * Both constructors run initialize, so the views are bound before any other method is called.
     */
    public ToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Initialize from Context.
     *
     * @param context Application Activity Context.
     */
    private void initialize(Context context) {
        // Keeping the application context avoids holding the Activity that created the toolbar.
        appContext = context.getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates with this view as the root so the buttons become children that bindViews can
        // find.
        inflater.inflate(R.layout.tmp_toolbar, ToolbarView.this);

        this.menuCallback = new ToolbarDismissListener(this);

        // Binding here lets setMode and applyTheme work before setObserver; the later bindViews
        // call there changes nothing for fields already set.
        bindViews();
    }

    /**
     * Handler for menu events. Runs callback code for selected item.
     *
     * @param item Selected menu object
     */
    boolean handleMenuItem(MenuItem item) {
        // Stays true for every recognised id; any other id sets it to false, reporting the item as
        // not handled.
        boolean ret = true;

        int id = item.getItemId();
        // For example, menu_action_clean_photo calls cleanPhotos(true) and menu_action_clean_all
        // calls cleanPhotos(false); the two differ only in the flag.
        switch (id) {
            case R.id.menu_action_clean_photo:
                observer.get().cleanPhotos(true);
                break;
            case R.id.menu_action_clean_all:
                observer.get().cleanPhotos(false);
                break;
            case R.id.menu_action_clean_items:
                observer.get().cleanItems();
                break;
            case R.id.menu_action_edit:
                observer.get().editItems();
                break;
            case R.id.menu_action_copy_items:
                observer.get().copyItems();
                break;
            case R.id.menu_action_move_items:
                observer.get().moveItems();
                break;
            case R.id.menu_action_share_calendar:
                observer.get().shareCalendar();
                break;
            case R.id.menu_action_share:
                observer.get().shareItems();
                break;
            case R.id.menu_action_play:
                observer.get().playSlideshow();
                break;
            case R.id.menu_action_block_calendar:
                observer.get().blockCalendar();
                break;
            case R.id.menu_action_delete:
                observer.get().deleteSelected();
                break;
            default:
                ret = false;
                break;
        }

        // Cleared for every item, handled or not, so the next show*Menu call is no longer blocked.
        this.menu = null;
        return ret;
    }

    /**
     * Display action menu.
     */
    final void showActionMenu() {
        // A second tap while any PopupMenu is open does nothing.
        if (menu != null) {
            return;
        }

        boolean ownCal = this.observer.get().isOwnCalendar();
        boolean isDefault = this.observer.get().isDefaultCalendar();
        // An own default calendar gets action_menu_default_calendar, another own calendar gets
        // action_menu, and a calendar not owned gets action_menu_shared_calendar; for example,
        // own=true and default=false picks action_menu.
        int menuId = ownCal ? (isDefault ? R.menu.action_menu_default_calendar : R.menu.action_menu) : R.menu.action_menu_shared_calendar;

        // Anchored to button1, so setMode must have made it visible for the menu to appear in the
        // right place.
        PopupMenu actionMenu = new PopupMenu(this.observer.get().onDataReady(), button1);
        Menu addMenu = actionMenu.getMenu();
        actionMenu.getMenuInflater().inflate(menuId, addMenu);

        actionMenu.setOnMenuItemClickListener(new ToolbarMenuItemListener(this));

        // The calendar store is fetched without a listener, only to count its entries.
        CalendarTemplateModel model = ModelRegistry.getInstance().getCalendarStore((CursorModel.Listener) null);
        // At a count of 0 or 1 both copy and move items are disabled, and at 2 or more they stay
        // enabled. findItem may return null because not every menu resource defines these ids.
        if (model.count() <= 1) {
            MenuItem menuItem = addMenu.findItem(R.id.menu_action_copy_items);
            if (menuItem != null) {
                menuItem.setEnabled(false);
            }

            menuItem = addMenu.findItem(R.id.menu_action_move_items);
            if (menuItem != null) {
                menuItem.setEnabled(false);
            }
        }

        // Stored before show so a repeat tap is already blocked, and the dismiss listener is
        // attached before the menu can close.
        this.menu = actionMenu;
        actionMenu.setOnDismissListener(this.menuCallback);
        actionMenu.show();
    }

    /**
     * Bind to resources.
     */
    private void bindViews() {
        // Each block runs only while its icon field is null, so repeated calls keep the first
        // lookup.
        if (this.primaryIcon == null) {
            this.button1 = (FrameLayout) this.findViewById(R.id.button_1);
            this.primaryIcon = (ImageView) this.button1.findViewById(R.id.button_icon);
            this.button1.setClickable(true);
        }
        if (this.micIcon == null) {
            this.button2 = (FrameLayout) this.findViewById(R.id.button_2);
            this.micIcon = (ImageView) this.button2.findViewById(R.id.button_icon);
            this.button2.setClickable(true);
        }
        if (this.noteIcon == null) {
            this.button3 = (FrameLayout) this.findViewById(R.id.button_3);
            this.noteIcon = (ImageView) this.button3.findViewById(R.id.button_icon);
            this.button3.setClickable(true);
        }
        if (this.cameraIcon == null) {
            this.button4 = (FrameLayout) this.findViewById(R.id.button_4);
            this.cameraIcon = (ImageView) this.button4.findViewById(R.id.button_icon);
            this.button4.setClickable(true);
        }
        if (this.albumsIcon == null) {
            this.button5 = (FrameLayout) this.findViewById(R.id.button_5);
            this.albumsIcon = (ImageView) this.button5.findViewById(R.id.button_icon);
            this.button5.setClickable(true);
        }
        if (this.mapIcon == null) {
            this.button6 = (FrameLayout) this.findViewById(R.id.button_6);
            this.mapIcon = (ImageView) this.button6.findViewById(R.id.button_icon);
            this.button6.setClickable(true);
        }
        if (this.editIcon == null) {
            // Buttons 7 to 9 are looked up first and cast only if found, since the inflated layout
            // may not contain them.
            View temp = this.findViewById(R.id.button_7);
            if (temp != null) {
                this.button7 = (FrameLayout) temp;
                this.editIcon = (ImageView) this.button7.findViewById(R.id.button_icon);
                this.button7.setClickable(true);
            }
        }
        if (this.slideshowIcon == null) {
            View temp = this.findViewById(R.id.button_8);
            if (temp != null) {
                this.button8 = (FrameLayout) temp;
                this.slideshowIcon = (ImageView) this.button8.findViewById(R.id.button_icon);
                this.button8.setClickable(true);
            }
        }
        if (this.shareIcon == null) {
            View temp = this.findViewById(R.id.button_9);
            if (temp != null) {
                this.button9 = (FrameLayout) temp;
                this.shareIcon = (ImageView) this.button9.findViewById(R.id.button_icon);
                this.button9.setClickable(true);
            }
        }
        // The label has no button of its own and is looked up directly on the toolbar.
        if (this.monthLabel == null) {
            this.monthLabel = (TextView) this.findViewById(R.id.tool_label);
        }
    }

    /**
     * Dismiss any open popup and menu.
     */
    public void dismissPopups() {
        // Each field is nulled after dismissal, which also lets the next show call open a menu
        // again.
        if (popup != null) {
            this.popup.dismiss();
            this.popup = null;
        }
        if (this.menu != null) {
            this.menu.dismiss();
            this.menu = null;
        }
    }

    /**
     * Sets toolbar to state determined by mode and view.
     *
     * @param mode         Browse (non-selection), or select mode.
     * @param viewMode     View list or calendar.
     */
    public void setMode(int mode, int viewMode, int selectedSize, String label) {
        this.mode = mode;
        this.viewMode = viewMode;

        // Browse mode (0) shows only button4. INVISIBLE buttons keep their space while GONE ones
        // collapse, and the label text is also cleared.
        if (mode == 0) {
            this.button1.setVisibility(View.INVISIBLE);
            this.monthLabel.setVisibility(View.GONE);
            this.button3.setVisibility(View.INVISIBLE);
            this.button5.setVisibility(View.INVISIBLE);
            this.button2.setVisibility(View.GONE);
            this.button4.setVisibility(View.VISIBLE);
            this.button6.setVisibility(View.INVISIBLE);
            if (this.button7 != null) {
                this.button7.setVisibility(View.GONE);
            }
            if (this.button8 != null) {
                this.button8.setVisibility(View.GONE);
            }
            if (this.button9 != null) {
                this.button9.setVisibility(View.GONE);
            }
            this.monthLabel.setText(null);
        } else if (viewMode == 0) {
            this.monthLabel.setVisibility(View.GONE);
            this.button1.setVisibility(View.VISIBLE);
            this.button2.setVisibility(View.VISIBLE);
            this.button3.setVisibility(View.VISIBLE);
            this.button4.setVisibility(View.VISIBLE);
            this.button5.setVisibility(View.VISIBLE);
            this.button6.setVisibility(View.VISIBLE);
            if (this.button7 != null) {
                this.button7.setVisibility(View.VISIBLE);
            }
            if (this.button8 != null) {
                this.button8.setVisibility(View.VISIBLE);
            }
            if (this.button9 != null) {
                this.button9.setVisibility(View.VISIBLE);
            }
        } else {
            // A non-zero mode in calendar view shows the month label and button6 only. button1
            // stays INVISIBLE rather than GONE, so it keeps its slot.
            this.monthLabel.setVisibility(View.VISIBLE);
            this.button1.setVisibility(View.INVISIBLE);
            this.button2.setVisibility(View.GONE);
            this.button3.setVisibility(View.GONE);
            this.button4.setVisibility(View.GONE);
            this.button5.setVisibility(View.GONE);
            this.button6.setVisibility(View.VISIBLE);
            if (this.button7 != null) {
                this.button7.setVisibility(View.GONE);
            }
            if (this.button8 != null) {
                this.button8.setVisibility(View.GONE);
            }
            if (this.button9 != null) {
                this.button9.setVisibility(View.GONE);
            }
        }
        // Visibility changes alter child sizes, so layout is requested and the view redrawn.
        this.requestLayout();
        this.invalidate();
    }

    /**
     * Lays the toolbar out again after a configuration change; an open popup or menu, anchored
     * where the buttons were, is dismissed.
     */
    public void updateLayout() {
        dismissPopups();
        requestLayout();
    }

    /**
     * Open the Edit menu.
     *
     * @param view Edit button used as context view for menu.
     */
    public void showEditMenu(View view) {
        // Uses the same one-menu guard and copy/move disabling as showActionMenu, but always
        // inflates edit_menu and anchors to the given view.
        if (this.menu != null) {
            return;
        }
        PopupMenu actionMenu = new PopupMenu(this.observer.get().onDataReady(), view);
        Menu addMenu = actionMenu.getMenu();
        actionMenu.getMenuInflater().inflate(R.menu.edit_menu, addMenu);

        actionMenu.setOnMenuItemClickListener(new ToolbarMenuItemListener(this));

        CalendarTemplateModel model = ModelRegistry.getInstance().getCalendarStore((CursorModel.Listener) null);
        if (model.count() <= 1) {
            MenuItem menuItem = addMenu.findItem(R.id.menu_action_copy_items);
            if (menuItem != null) {
                menuItem.setEnabled(false);
            }

            menuItem = addMenu.findItem(R.id.menu_action_move_items);
            if (menuItem != null) {
                menuItem.setEnabled(false);
            }
        }

        this.menu = actionMenu;
        actionMenu.setOnDismissListener(this.menuCallback);
        actionMenu.show();
    }

    /**
     * Open the 'Add' popup menu.
     *
     * @param view        Add button used as context view for menu.
     * @param yPopupDelta Popup menu offset.
     */
    public void showAddPopup(View view, int yPopupDelta) {
        // Unlike the PopupMenu methods, an open Add popup is closed and replaced rather than
        // blocking the new one.
        if (this.popup != null) {
            this.popup.dismiss();
            this.popup = null;
        }

        if (this.popupCallback == null) {
            this.popupCallback = new ToolbarMenuListener(this);
        }

        // The popup is titled with the today string, fills from add_menu and reports selections to
        // popupCallback.
        this.popup = new PopupMenuWindow(this.appContext.getApplicationContext());
        String title = this.appContext.getString(R.string.today);
        this.popup.show(view, yPopupDelta, title, R.menu.add_menu, this.popupCallback);
    }

    /**
     * Use theme resources to set icons and other attributes.
     *
     * @param theme Theme name, or null for default.
     */
    public void applyTheme(String theme) {
        int id;
        // With no theme, only button4's icon is set, to add_button and only in mode 0, with the
        // null theme passed through. Every other icon keeps its current image, and the background
        // then uses the default theme.
        if (theme == null) {
            if (this.mode == 0) {
                id = ThemeResources.getThemeDrawableId(theme, "add_button");
                this.cameraIcon.setImageResource(id);
            }
            theme = "default";
        } else {
            id = ThemeResources.getThemeDrawableId(theme, "mic");
            this.micIcon.setImageResource(id);

            id = ThemeResources.getThemeDrawableId(theme, "note");
            this.noteIcon.setImageResource(id);

            id = ThemeResources.getThemeDrawableId(theme, "camera");
            this.cameraIcon.setImageResource(id);

            id = ThemeResources.getThemeDrawableId(theme, "albums");
            this.albumsIcon.setImageResource(id);

            // When an edit button exists, button1 shows the trash icon; otherwise it shows the
            // generic action icon.
            if (this.editIcon != null) {
                id = ThemeResources.getThemeDrawableId(theme, "edit");
                this.editIcon.setImageResource(id);

                id = ThemeResources.getThemeDrawableId(theme, "trash");
                this.primaryIcon.setImageResource(id);
            } else {
                id = ThemeResources.getThemeDrawableId(theme, "action");
                this.primaryIcon.setImageResource(id);
            }
            if (this.slideshowIcon != null) {
                id = ThemeResources.getThemeDrawableId(theme, "slideshow");
                this.slideshowIcon.setImageResource(id);
            }
            if (this.shareIcon != null) {
                id = ThemeResources.getThemeDrawableId(theme, "share");
                this.shareIcon.setImageResource(id);
            }
            // button6 shows the map icon in list view and the calendar icon otherwise. setMode
            // does not touch icons, so applyTheme must run again after viewMode changes for this
            // icon to follow.
            if (this.viewMode == 0) {
                id = ThemeResources.getThemeDrawableId(theme, "map");
            } else {
                id = ThemeResources.getThemeDrawableId(theme, "calendar");
            }
            this.mapIcon.setImageResource(id);

            ThemeResources.styleTextView(theme, this.monthLabel, Color.WHITE);
        }
        // Reached from both branches; a null theme has become default by this point.
        id = ThemeResources.getThemeDrawableId(theme, "toolbar");
        ThemeResources.applyBackground(this, id, true);
    }

    /**
     * Clean up resources and listener references.
     */
    public void release() {
        // Drops the background and every icon drawable so the views hold no images after teardown.
        this.setBackgroundResource(0);
        // From here on, the menu methods cannot run until setObserver is called again.
        this.observer = null;
        if (this.primaryIcon != null) {
            this.primaryIcon.setImageDrawable(null);
        }
        if (this.micIcon != null) {
            this.micIcon.setImageDrawable(null);
        }
        if (this.noteIcon != null) {
            this.noteIcon.setImageDrawable(null);
        }
        if (this.cameraIcon != null) {
            this.cameraIcon.setImageDrawable(null);
        }
        if (this.albumsIcon != null) {
            this.albumsIcon.setImageDrawable(null);
        }
        if (this.mapIcon != null) {
            this.mapIcon.setImageDrawable(null);
        }
        if (this.editIcon != null) {
            this.editIcon.setImageDrawable(null);
        }
        if (this.slideshowIcon != null) {
            this.slideshowIcon.setImageDrawable(null);
        }
        if (this.shareIcon != null) {
            this.shareIcon.setImageDrawable(null);
        }
        if (this.popup != null) {
            this.popup.dismiss();
            this.popup = null;
        }
        this.popupCallback = null;
        this.menuCallback = null;
        if (this.menu != null) {
            // The menu still holds the dismiss listener even though the field above was nulled, so
            // it is detached first and dismissing does not call it during teardown.
            this.menu.setOnDismissListener((PopupMenu.OnDismissListener) null);
            this.menu.dismiss();
            this.menu = null;
        }
    }

    public void showShareMenu(View view) {
        // Only an own calendar gets the share_menu choice. Any other calendar shares items at
        // once, even while another menu is open.
        if (this.observer.get().isOwnCalendar()) {
            if (this.menu != null) {
                return;
            }
            PopupMenu shareMenu = new PopupMenu(this.observer.get().onDataReady(), view);
            Menu addMenu = shareMenu.getMenu();
            shareMenu.getMenuInflater().inflate(R.menu.share_menu, addMenu);

            shareMenu.setOnMenuItemClickListener(new ToolbarMenuItemListener(this));

            this.menu = shareMenu;
            shareMenu.setOnDismissListener(this.menuCallback);
            shareMenu.show();
        } else {
            this.observer.get().shareItems();
        }
    }

    public void showDeleteMenu(View view) {
        if (this.menu != null) {
            return;
        }
        boolean isDefault = this.observer.get().isDefaultCalendar();
        // An own default calendar uses clean_menu, other own calendars use delete_menu, and
        // calendars not owned use delete_share_menu; no calendar-count check applies here.
        int menuId = this.observer.get().isOwnCalendar() ? (isDefault ? R.menu.clean_menu : R.menu.delete_menu) : R.menu.delete_share_menu;

        PopupMenu actionMenu = new PopupMenu(this.observer.get().onDataReady(), view);
        Menu addMenu = actionMenu.getMenu();
        actionMenu.getMenuInflater().inflate(menuId, addMenu);

        actionMenu.setOnMenuItemClickListener(new ToolbarMenuItemListener(this));

        this.menu = actionMenu;
        actionMenu.setOnDismissListener(this.menuCallback);
        actionMenu.show();
    }

    /**
     * Sets the text whatever the mode; setMode decides whether the label shows and clears it in
     * browse mode.
     */
    public void setMonthLabel(String label) {
        this.monthLabel.setText(label);
    }

    public void setObserver(ToolbarListener observer) {
        // Replaces any previous observer. Because the reference is weak, the caller must keep its
        // own strong reference, or observer.get() will return null.
        this.observer = new WeakReference<>(observer);
        // bindViews does nothing for fields already set. Buttons 1 to 6 then each get a click
        // listener, and buttons 7 to 9 get one only if present.
        this.bindViews();

        button1.setOnClickListener(new ToolbarButton1Listener(this));
        button2.setOnClickListener(new ToolbarButton2Listener(this));
        button3.setOnClickListener(new ToolbarQuickClickListener(this));
        button4.setOnClickListener(new ToolbarModeClickListener(this));
        button5.setOnClickListener(new ToolbarAddPhotoListener(this));
        button6.setOnClickListener(new ToolbarToggleListener(this));
        if (this.button7 != null) {
            this.button7.setOnClickListener(new ToolbarPanelListener(this));
        }
        if (this.button8 != null) {
            this.button8.setOnClickListener(new ToolbarActionListener(this));
        }
        if (this.button9 != null) {
            this.button9.setOnClickListener(new ToolbarSubmenuListener(this));
        }
    }

}
