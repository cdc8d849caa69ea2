/*
 * A bar of icon buttons for one day entry, inflated from a layout in the constructor and wired to
 * a host through a weak reference. setObserver must run before the buttons are used: it binds the
 * views and attaches the listener objects, and each click path ends in observer.get(). Clicks
 * either call the host directly or build a PopupMenu whose items come from the host's DayInfo,
 * with selections routed back to the host by DayMenuItemListener. updateIcons redraws icons and
 * button visibility from theme, mode, firstButtonHidden and the showEdit and showRestore flags.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.engine.StorageManager;
import com.brilaro.PhotoMemes.model.CalendarTemplateModel;
import com.brilaro.PhotoMemes.model.CursorModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.lang.ref.WeakReference;

public class DayMenuBar extends LinearLayout
{

	/**
	 * Callbacks the bar relies on: getDayInfo supplies the entry the popups are built from,
	 * getContext2 gives the popup context, getApplication2 is asked whether the entry has an
	 * alert, and getDayType is read by updateIcons. The remaining methods are invoked from button
	 * clicks and menu items.
	 */
	public interface DayMenuHost
	{
		public int getDayType();

		public PhotoCalendarApplication getApplication2();

		public Context getContext2();

		public DayInfo getDayInfo();

		public void onExport();

		public void onCopy();

		public void onMove();

		public void onTime();

		public void onDate();

		public void onTag();

		public void onSetAlert();

		public void onRemoveAlert();

		public void onEditPhoto();

		public void onRestorePhoto();

		public void onEditNote();

		public void onEditNoteLayout();

		public void clearSelection();

		public void onDeleteFromAlbum();

		public void openAddMenu();

		public void openMap();

		public void refreshCalendar();

		public void setSelectionMode(boolean fadeIcons);

		public void onDataReady();

	}

	/**
	 * Minimum popup width before density scaling; the constructor multiplies it by
	 * ScreenLayout.density and uses the result as a floor for menuWidth.
	 */
	private static final int LANDSCAPE_MENU_PORTRAIT_BOTTOM_PX = 270;
	private ImageView coverIcon = null;
	private ImageView cutIcon = null;
	private ImageView editIcon = null;
	private ImageView zoomIcon = null;
	private ImageView shareIcon = null;
	private ImageView modeIcon = null;
	private final ImageView secondaryEditIcon = null;
	private ImageView extraEditIcon = null;
	private String theme = null;
	/**
	 * Set from setMode's add2; when true and mode is 0, the first button is GONE instead of
	 * visible.
	 */
	private boolean firstButtonHidden = true;
	/**
	 * Read by the listener classes in this package. It is null before setObserver and after reset,
	 * and a weak reference does not keep the host reachable, so get() can also return null once
	 * the host is collected.
	 */
	WeakReference<DayMenuHost> observer = null;
	/**
	 * 0 shows the action buttons with the map icon on the sixth button; any other value hides them
	 * and shows the photo icon. Button6ToggleListener flips it between 0 and 1, and setMode sets
	 * it directly.
	 */
	int mode = 0;
	private int menuWidth = LANDSCAPE_MENU_PORTRAIT_BOTTOM_PX;
	private FrameLayout firstButton = null;
	private FrameLayout secondButton = null;
	FrameLayout thirdButton = null;
	private FrameLayout fourthButton = null;
	private FrameLayout fifthButton = null;
	private FrameLayout sixthButton = null;
	final FrameLayout extraButton = null;
	FrameLayout lastButton = null;
	/**
	 * Both flags are set by bindButtons from which third-button layout exists. Either flag makes
	 * the third button show the edit icon and open the full day menu instead of the minimal one.
	 */
	boolean showEdit;
	boolean showRestore;
	private PopupMenu popupMenu = null;
	/**
	 * One listener instance, handed to every popup that recreatePopup builds.
	 */
	private final PopupMenu.OnMenuItemClickListener menuListener = new DayMenuItemListener(this);

	public DayMenuBar(Context context)
	{
		super(context);
		// True for every orientation other than landscape, including an undefined one.
		final boolean isPortraitOrientation = context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
		// the portrait sizing only applies when landscape is allowed
		boolean isPortrait = false;
		if (context.getResources().getInteger(R.integer.allow_landscape) != 0)
		{
			isPortrait = isPortraitOrientation;
		}
		// The base width is the chosen height plus 20 pixels; the floor and clamp below can
		// replace it.
		menuWidth = (isPortrait ? ScreenLayout.sizeYPx : ScreenLayout.smallSizeYPx) + 20;
		// Rounds to the nearest pixel by adding 0.5 before truncating; with density 2 this gives
		// 540.
		final int menuPixels = (int) (LANDSCAPE_MENU_PORTRAIT_BOTTOM_PX * ScreenLayout.density + 0.5);
		if (menuWidth < menuPixels)
		{
			menuWidth = menuPixels;
		}
		// && binds tighter than ||, so portrait is checked against the short side and landscape
		// against the long side minus rowHeightDp.
		if (isPortrait && menuWidth >= ScreenLayout.shortSidePx || !isPortrait && menuWidth > ScreenLayout.longSidePx - ScreenLayout.rowHeightDp)
		{
			// Example: portrait, density 2 and sizeYPx 300 give 320, which the floor raises to
			// 540; with shortSidePx 500 this clamp then sets 490.
			menuWidth = (isPortrait ? ScreenLayout.shortSidePx : ScreenLayout.longSidePx - ScreenLayout.rowHeightDp) - 10;
		}
		inflateLayout(context);
	}
	private void inflateLayout(Context context)
	{
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating into this makes the layout's buttons children of the bar, which bindButtons
		// then finds with findViewById.
		inflater.inflate(R.layout.menubar, this);
		bindButtons();
	}
	/**
	 * Builds and shows the full day popup at v, used by Button3Listener when showEdit or
	 * showRestore is set. The running index keeps items in insertion order: tag, time, photo or
	 * note entries, date, alerts, the import or export item for type 0, then copy and move.
	 */
	void showDayMenu(View v)
	{
		recreatePopup(v);
		final Menu theMenu = popupMenu.getMenu();
		final DayInfo di = observer.get().getDayInfo();
		final String url = di.getUrl();
		final String path = di.getPath();
		final String media = di.getMedia();
		final boolean edited = (di.getType() == 0) && ((url.indexOf("edited_") >= 0) || (url.startsWith("http") && path.startsWith("http") && !path.equals(url)));
		int index = 0;
		boolean imported = false;
		theMenu.add(0, R.id.day_change_tag, index++, R.string.description_set_tag);
		theMenu.add(0, R.id.day_change_time, index++, R.string.description_change_time);
		if (di.getType() == 0)
		{
			theMenu.add(0, R.id.day_change_photo, index++, R.string.description_edit_photo);
			if (edited)
			{
				theMenu.add(0, R.id.day_change_restore_photo, index++, R.string.description_restore_photo);
			}
			// Imported means a non-http path that StorageManager does not report as owned, with a
			// positive numeric media id; a media string that is not a number makes Long.valueOf
			// throw.
			imported = !path.startsWith("http") && !StorageManager.getInstance().isOwnedPath(path) && (media != null) && (Long.valueOf(media) > 0);
		}
		else
		{
			theMenu.add(0, R.id.day_change_note, index++, R.string.description_edit_note);
			theMenu.add(0, R.id.day_change_note_layout, index++, R.string.description_edit_note_layout);
		}
		theMenu.add(0, R.id.day_change_date, index++, R.string.description_change_date);
		theMenu.add(0, R.id.day_change_alert, index++, R.string.description_set_alert);
		// The remove item appears only when the application already holds an alert for this
		// entry's id.
		if (observer.get().getApplication2().getAlert(di.getId()) != null)
		{
			theMenu.add(0, R.id.day_change_remove_alert, index++, R.string.description_remove_alert);
		}
		if (di.getType() == 0)
		{
			// The import item replaces export for imported, unedited entries; otherwise export is
			// offered only while StorageManager reports the url as not yet saved.
			if (imported && !edited)
			{
				theMenu.add(0, R.id.day_delete_from_album, index++, R.string.import_action);
			}
			else if (!StorageManager.getInstance().isPictureSaved(url))
			{
				theMenu.add(0, R.id.day_change_export, index++, R.string.description_save_gallery);
			}
		}
		theMenu.add(0, R.id.day_change_copy, index++, R.string.description_copy_one);
		theMenu.add(0, R.id.day_change_move, index++, R.string.description_move_one);
		final ModelRegistry registry = ModelRegistry.getInstance();
		final CalendarTemplateModel cm = registry.getCalendarStore((CursorModel.Listener) null);
		// With one or no calendars in the store, copy and move stay in the list but are disabled.
		if (cm.count() <= 1)
		{
			MenuItem i = theMenu.findItem(R.id.day_change_copy);
			if (i != null)
			{
				i.setEnabled(false);
			}
			i = theMenu.findItem(R.id.day_change_move);
			if (i != null)
			{
				i.setEnabled(false);
			}
		}
		popupMenu.show();
	}
	/**
	 * A shorter popup with time, date and alert items only, used by Button3Listener when neither
	 * showEdit nor showRestore is set.
	 */
	final void showMinimalMenu(View v)
	{
		recreatePopup(v);
		final Menu theMenu = popupMenu.getMenu();
		final DayInfo di = observer.get().getDayInfo();
		int index = 0;
		theMenu.add(0, R.id.day_change_time, index++, R.string.description_change_time);
		theMenu.add(0, R.id.day_change_date, index++, R.string.description_change_date);
		theMenu.add(0, R.id.day_change_alert, index++, R.string.description_set_alert);
		if (observer.get().getApplication2().getAlert(di.getId()) != null)
		{
			theMenu.add(0, R.id.day_change_remove_alert, index++, R.string.description_remove_alert);
		}
		popupMenu.show();
	}
	/**
	 * Needs bindButtons to have found every button and icon it touches, and in mode 0 also a live
	 * observer, since getDayType is called there. Hidden buttons use INVISIBLE, which keeps their
	 * space, while the first button in mode 0 uses GONE, which drops it. The sixth button is never
	 * hidden; only its icon switches.
	 */
	final void updateIcons()
	{
		int d = ThemeResources.getThemeDrawableId(theme, "day_cut");
		cutIcon.setImageResource(d);
		// The third icon is day_edit when showRestore or showEdit is set, and day_timestamp
		// otherwise.
		d = showRestore ? ThemeResources.getThemeDrawableId(theme, "day_edit") : showEdit ? ThemeResources.getThemeDrawableId(theme, "day_edit") : ThemeResources.getThemeDrawableId(theme, "day_timestamp");
		editIcon.setImageResource(d);
		if (secondaryEditIcon != null)
		{
			d = ThemeResources.getThemeDrawableId(theme, "day_edit");
			secondaryEditIcon.setImageResource(d);
		}
		if (extraEditIcon != null)
		{
			d = ThemeResources.getThemeDrawableId(theme, "day_edit");
			extraEditIcon.setImageResource(d);
		}
		d = ThemeResources.getThemeDrawableId(theme, "day_zoom");
		zoomIcon.setImageResource(d);
		d = ThemeResources.getThemeDrawableId(theme, "day_cover");
		coverIcon.setImageResource(d);
		d = ThemeResources.getThemeDrawableId(theme, "day_share");
		shareIcon.setImageResource(d);
		if (mode == 0)
		{
			if (observer.get().getDayType() == 3)
			{
			}
			d = ThemeResources.getThemeDrawableId(theme, "day_map");
			fourthButton.setVisibility(View.VISIBLE);
			secondButton.setVisibility(View.VISIBLE);
			thirdButton.setVisibility(View.VISIBLE);
			fifthButton.setVisibility(View.VISIBLE);
			firstButton.setVisibility(firstButtonHidden ? View.GONE : View.VISIBLE);
			if (extraButton != null)
			{
				extraButton.setVisibility(View.VISIBLE);
			}
			if (lastButton != null)
			{
				lastButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			d = ThemeResources.getThemeDrawableId(theme, "day_photo");
			firstButton.setVisibility(View.INVISIBLE);
			secondButton.setVisibility(View.INVISIBLE);
			thirdButton.setVisibility(View.INVISIBLE);
			fourthButton.setVisibility(View.INVISIBLE);
			fifthButton.setVisibility(View.INVISIBLE);
			if (extraButton != null)
			{
				extraButton.setVisibility(View.INVISIBLE);
			}
			if (lastButton != null)
			{
				lastButton.setVisibility(View.INVISIBLE);
			}
		}
		modeIcon.setImageResource(d);
		// The bar's background strip also comes from the theme, so a theme change replaces it.
		d = ThemeResources.getThemeDrawableId(theme, "paper_strip");
		setBackgroundResource(d);
	}
	/**
	 * The popup used by the extra and last buttons. It matches showDayMenu but leaves out the
	 * time, date and alert items, and adds note items only for type 3, so other non-zero types get
	 * just tag, copy and move.
	 */
	final void showFullMenu(View v)
	{
		recreatePopup(v);
		final Menu theMenu = popupMenu.getMenu();
		final DayInfo di = observer.get().getDayInfo();
		final String path = di.getPath();
		final String media = di.getMedia();
		final String url = di.getUrl();
		final boolean edited = (di.getType() == 0) && ((url.indexOf("edited_") >= 0) || (url.startsWith("http") && path.startsWith("http") && !path.equals(url)));
		int index = 0;
		boolean imported = false;
		theMenu.add(0, R.id.day_change_tag, index++, R.string.description_set_tag);
		if (di.getType() == 0)
		{
			theMenu.add(0, R.id.day_change_photo, index++, R.string.description_edit_photo);
			if (edited)
			{
				theMenu.add(0, R.id.day_change_restore_photo, index++, R.string.description_restore_photo);
			}
			imported = !path.startsWith("http") && !StorageManager.getInstance().isOwnedPath(path) && (media != null) && (Long.valueOf(media) > 0);
		}
		else if (di.getType() == 3)
		{
			theMenu.add(0, R.id.day_change_note, index++, R.string.description_edit_note);
			theMenu.add(0, R.id.day_change_note_layout, index++, R.string.description_edit_note_layout);
		}
		if (di.getType() == 0)
		{
			if (imported && !edited)
			{
				theMenu.add(0, R.id.day_delete_from_album, index++, R.string.import_action);
			}
			else if (!StorageManager.getInstance().isPictureSaved(url))
			{
				theMenu.add(0, R.id.day_change_export, index++, R.string.description_save_gallery);
			}
		}
		theMenu.add(0, R.id.day_change_copy, index++, R.string.description_copy_one);
		theMenu.add(0, R.id.day_change_move, index++, R.string.description_move_one);
		final ModelRegistry registry = ModelRegistry.getInstance();
		final CalendarTemplateModel cm = registry.getCalendarStore((CursorModel.Listener) null);
		if (cm.count() <= 1)
		{
			MenuItem i = theMenu.findItem(R.id.day_change_copy);
			if (i != null)
			{
				i.setEnabled(false);
			}
			i = theMenu.findItem(R.id.day_change_move);
			if (i != null)
			{
				i.setEnabled(false);
			}
		}
		popupMenu.show();
	}
	/**
	 * Each block runs only while its icon is null, so the second call from setObserver keeps views
	 * already found in the constructor. The third button comes from button_3, else from button_34,
	 * which sets showRestore; the layout must contain one of them, since setObserver attaches a
	 * listener to thirdButton unconditionally. Finding button_33 afterwards sets lastButton and
	 * resets both flags, overriding the button_34 choice.
	 */
	private void bindButtons()
	{
		if (coverIcon == null)
		{
			firstButton = (FrameLayout) findViewById(R.id.button_1);
			coverIcon = (ImageView) firstButton.findViewById(R.id.button_icon);
			firstButton.setClickable(true);
		}
		if (cutIcon == null)
		{
			secondButton = (FrameLayout) findViewById(R.id.button_2);
			cutIcon = (ImageView) secondButton.findViewById(R.id.button_icon);
			secondButton.setClickable(true);
		}
		if (editIcon == null)
		{
			if (findViewById(R.id.button_3) != null)
			{
				thirdButton = (FrameLayout) findViewById(R.id.button_3);
				editIcon = (ImageView) thirdButton.findViewById(R.id.button_icon);
				thirdButton.setClickable(true);
				showEdit = false;
				showRestore = false;
			}
			else if (findViewById(R.id.button_34) != null)
			{
				thirdButton = (FrameLayout) findViewById(R.id.button_34);
				editIcon = (ImageView) thirdButton.findViewById(R.id.button_icon);
				thirdButton.setClickable(true);
				showEdit = false;
				showRestore = true;
			}
		}
		if (extraEditIcon == null)
		{
			if (findViewById(R.id.button_33) != null)
			{
				lastButton = (FrameLayout) findViewById(R.id.button_33);
				extraEditIcon = (ImageView) lastButton.findViewById(R.id.button_icon);
				showEdit = false;
				showRestore = false;
			}
		}
		if (zoomIcon == null)
		{
			fourthButton = (FrameLayout) findViewById(R.id.button_4);
			zoomIcon = (ImageView) fourthButton.findViewById(R.id.button_icon);
			fourthButton.setClickable(true);
		}
		if (shareIcon == null)
		{
			fifthButton = (FrameLayout) findViewById(R.id.button_5);
			shareIcon = (ImageView) fifthButton.findViewById(R.id.button_icon);
			fifthButton.setClickable(true);
		}
		if (modeIcon == null)
		{
			sixthButton = (FrameLayout) findViewById(R.id.button_6);
			modeIcon = (ImageView) sixthButton.findViewById(R.id.button_icon);
			sixthButton.setClickable(true);
		}
	}
	/**
	 * Dismisses any open popup first so only one is shown, then anchors a new one at v using the
	 * host's context and the shared menuListener.
	 */
	private void recreatePopup(View v)
	{
		if (popupMenu != null)
		{
			popupMenu.dismiss();
			popupMenu = null;
		}
		popupMenu = new PopupMenu(observer.get().getContext2(), v);
		popupMenu.setOnMenuItemClickListener(menuListener);
	}
	/**
	 * Also detaches the item listener, so the dismissed popup sends no further clicks to the host;
	 * does nothing when no popup is open.
	 */
	public void dismissMenu()
	{
		if (popupMenu != null)
		{
			popupMenu.dismiss();
			popupMenu.setOnMenuItemClickListener(null);
			popupMenu = null;
		}
	}
	/**
	 * add2 becomes firstButtonHidden, and the change shows at once because updateIcons runs here.
	 */
	public void setMode(int mode, boolean add2)
	{
		this.mode = mode;
		firstButtonHidden = add2;
		updateIcons();
	}
	public void setTheme(String newTheme)
	{
		// Compares references, not string contents, so an equal string held in a different object
		// still triggers updateIcons.
		if (theme != newTheme)
		{
			theme = newTheme;
			updateIcons();
		}
	}
	/**
	 * Clears the background, icons, popup and observer; setObserver must run again before the
	 * buttons are used or updateIcons runs in mode 0.
	 */
	public void reset()
	{
		setBackgroundResource(0);
		observer = null;
		if (coverIcon != null)
		{
			coverIcon.setImageDrawable(null);
		}
		if (cutIcon != null)
		{
			cutIcon.setImageDrawable(null);
		}
		if (editIcon != null)
		{
			editIcon.setImageDrawable(null);
		}
		if (zoomIcon != null)
		{
			zoomIcon.setImageDrawable(null);
		}
		if (shareIcon != null)
		{
			shareIcon.setImageDrawable(null);
		}
		if (modeIcon != null)
		{
			modeIcon.setImageDrawable(null);
		}
		if (secondaryEditIcon != null)
		{
			secondaryEditIcon.setImageDrawable(null);
		}
		if (extraEditIcon != null)
		{
			extraEditIcon.setImageDrawable(null);
		}
		if (popupMenu != null)
		{
			popupMenu.dismiss();
			popupMenu.setOnMenuItemClickListener(null);
			popupMenu = null;
		}
	}
	/**
	 * Each call stores a fresh weak reference and attaches new listener instances, replacing those
	 * of any earlier call; bindButtons only binds views that are still missing.
	 */
	public void setObserver(DayMenuHost d)
	{
		observer = new WeakReference<DayMenuHost>(d);
		bindButtons();
		secondButton.setOnClickListener(new Button2Listener(this));
		thirdButton.setOnClickListener(new Button3Listener(this));
		if (extraButton != null)
		{
			extraButton.setOnClickListener(new ButtonExtraListener(this));
		}
		if (lastButton != null)
		{
			lastButton.setOnClickListener(new ButtonLastListener(this));
		}
		fourthButton.setOnClickListener(new Button4Listener(this));
		firstButton.setOnClickListener(new Button1Listener(this));
		fifthButton.setOnClickListener(new Button5Listener(this));
		sixthButton.setOnClickListener(new Button6ToggleListener(this));
	}
}
