/*
 * Edits one note's text in a multi-line editor and returns the result to the launching screen. An
 * optional action row offers alarm, tag, style and date or time buttons. Launch extras are read in
 * onCreate, and saved state, when present, replaces them in onPostCreate before clearSelection
 * builds the UI from these fields. The dialogs opened through activityHelper send their answers
 * back to onExtraResult, which writes them into the shared info Bundle and redraws the row with
 * updateActions. The done item returns the text, info and ids with RESULT_OK. Backing out compares
 * the text with oldValue to decide between cancelling silently and asking for confirmation.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.SoundPlayer;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class NoteActivity extends BaseActivity
{
	/**
	 * Taken from the "calendar" launch extra and returned unchanged in the result intent.
	 */
	private long                calendarId;
	private boolean             editing;
	private ImageView           clearButton;
	/**
	 * Created once in clearSelection and detached in onDestroy.
	 */
	private TextWatcher         textWatcher2      = null;
	/**
	 * Text at launch, or the latest read from the editor; onCreate replaces a null extra with "".
	 */
	private String              value             = null;
	private String              title             = null;
	EditText editor = null;
	private String              skin              = null;
	private TextView            counterView       = null;
	/**
	 * Read with a default of -1 when "max" is absent, so every length then gives a negative
	 * remainder and a red counter.
	 */
	private int                 maxLength         = -1;
	private FrameLayout         alarmButton       = null;
	private FrameLayout         removeAlarmButton = null;
	private FrameLayout         tagButton         = null;
	private FrameLayout         styleButton       = null;
	private TextView            timeButton        = null;
	private LinearLayout        actionLayout      = null;
	/**
	 * Overwritten in onCreate from "show_action", which defaults to false there.
	 */
	private boolean             showAction        = true;
	/**
	 * Shared between the dialogs and the action row: attr, tags, alarm_info, day, time and
	 * time_only are read from it and written back into it.
	 */
	private Bundle              info              = null;
	/**
	 * Untrimmed launch text, compared against the trimmed current text in refreshMenuHelper.
	 */
	private String              oldValue          = null;
	private InputMethodManager  inputMethodManager = null;
	/**
	 * Length last seen by updateCounter, used to detect the switch between empty and non-empty
	 * text.
	 */
	private int                 lastLength         = 0;
	private long                noteId             = -1;
	private int                 type               = 0;

	/**
	 * Stores the style dialog's "attr" in info; onExtraResult then calls updateActions, which
	 * redraws the style thumbnail from it.
	 */
	private void applyAttributes(Bundle extras)
	{
		editor.requestFocus();
		info.putString("attr",extras.getString("attr"));
	}

	/**
	 * The done item is enabled only when the trimmed text is non-empty, so text of only spaces
	 * disables it. The home icon is reset to "x" on every call.
	 */
	private void updateMenu(Menu menu)
	{
		if (menu != null) {
			MenuItem item = menu.findItem(R.id.menu_layout_done);
			if (item != null) {
				if (editor.getText().toString().trim().length() > 0) {
					item.setIcon(ThemeResources.getThemeDrawableId(null,"check"));
					item.setEnabled(true);
				}
				else {
					item.setIcon(R.drawable.none);
					item.setEnabled(false);
				}
			}
		}
		int x = ThemeResources.getThemeDrawableId(null,"x");
		getMenuHelper().setHomeButtonIcon(x);
	}

	/**
	 * Shows the remaining character count with its sign. Example: with maxLength 100, 30
	 * characters show "+70" in grey and 105 characters show "-5" in red.
	 */
	void updateCounter(String string)
	{
		int length = string != null ? string.length() : 0;
		int toGo = maxLength - length;
		if (toGo < 0) {
			counterView.setTextColor(0x89ff0000);
		}
		else {
			counterView.setTextColor(0x89000000);
		}
		// The plus sign is added only for non-negative values, so a remainder of zero shows "+0".
		String s = String.format(Locale.US, (toGo >= 0) ? "+%d" : "%d", toGo);
		counterView.setText(s);
		// The menu helper is asked to refresh only when the text switches between empty and
		// non-empty, since that is when updateMenu's enabled state for the done item changes.
		if ((lastLength > 0 && length == 0) || (lastLength == 0 && length > 0)) {
			lastLength = length;
			getMenuHelper().refresh();
		}
		else {
			lastLength = length;
		}
		if (lastLength > 0) {
			clearButton.setVisibility(View.VISIBLE);
		}
		else {
			clearButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Cancels without returning any data.
	 */
	private void onTouchReleased()
	{
		setResult(RESULT_CANCELED,new Intent());
		finish();
	}

	/**
	 * Builds the success result from the editor text and the info Bundle.
	 */
	private void onDataReady()
	{
		if (editor != null) {
			value = editor.getText().toString();
			// Reads the untrimmed text and hides the keyboard before the activity finishes.
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
		}
		Intent resultIntent = new Intent();
		if (info != null) {
			// The tag list is flattened to a comma-joined String stored under the same key, so
			// ["a","b"] becomes "a,b" in the returned info.
			ArrayList<String> tags = info.getStringArrayList("tags");
			if (tags != null && tags.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (String s: tags) {
					if (sb.length() > 0) {
						sb.append(',');
					}
					sb.append(s);
				}
				info.putString("tags",sb.toString());
			}
			resultIntent.putExtra("info",info);
		}
		resultIntent.putExtra("label",value);
		resultIntent.putExtra("editing",editing);
		resultIntent.putExtra("calendar",calendarId);
		resultIntent.putExtra("_id",noteId);
		resultIntent.putExtra("type",type);
		setResult(RESULT_OK,resultIntent);
		finish();
	}

	/**
	 * Wires the UI from the current fields. It must run after they are restored, and it assigns
	 * inputMethodManager, which every dialog opener and onExtraResult use.
	 */
	private void clearSelection()
	{
		getMenuHelper().setTitle(title);
		refreshCalendar();
		editor.setText(value);
		editor.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		counterView = (TextView)findViewById(R.id.edit_counter);
		// The watcher is created once and reused if this runs again.
		if (textWatcher2 == null) {
			textWatcher2 = new CounterWatcher(this);
		}
		editor.addTextChangedListener(textWatcher2);
		// lastLength is seeded before updateCounter runs, so the first call finds no
		// empty/non-empty switch and triggers no menu refresh.
		String text = value.trim();
		lastLength = text.length();
		updateCounter(text);
		removeAlarmButton = (FrameLayout)findViewById(R.id.button_remove_alarm);
		ImageView icon = (ImageView)removeAlarmButton.findViewById(R.id.button_icon);
		icon.setImageResource(ThemeResources.getThemeDrawableId(null,"no_bell"));
		removeAlarmButton.setClickable(true);
		removeAlarmButton.setOnClickListener(new NoteFirstButtonListener(this));
		alarmButton = (FrameLayout)findViewById(R.id.button_alarm);
		icon = (ImageView)alarmButton.findViewById(R.id.button_icon);
		icon.setImageResource(ThemeResources.getThemeDrawableId(null,"bell"));
		alarmButton.setClickable(true);
		alarmButton.setOnClickListener(new NoteSecondButtonListener(this));
		tagButton = (FrameLayout)findViewById(R.id.button_tag);
		icon = (ImageView)tagButton.findViewById(R.id.button_icon);
		icon.setImageResource(ThemeResources.getThemeDrawableId(null,"tag"));
		tagButton.setClickable(true);
		tagButton.setOnClickListener(new NoteThirdButtonListener(this));
		// The style button starts with the tag icon; updateActions swaps in the note-type
		// thumbnail when the row is shown.
		styleButton = (FrameLayout)findViewById(R.id.button_style);
		icon = (ImageView)styleButton.findViewById(R.id.button_icon);
		icon.setImageResource(ThemeResources.getThemeDrawableId(null,"tag"));
		styleButton.setClickable(true);
		styleButton.setOnClickListener(new NoteFourthButtonListener(this));
		timeButton = (TextView)findViewById(R.id.button_time);
		timeButton.setClickable(true);
		timeButton.setOnClickListener(new NoteFifthButtonListener(this));
		actionLayout = (LinearLayout)findViewById(R.id.note_action);
		// Needs actionLayout and all the buttons assigned above.
		updateActions();
		inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		clearButton.setOnClickListener(new NoteClearListener(this));
	}

	/**
	 * Applies the skin's top background and the skinned title, then gives the editor focus.
	 */
	private void refreshCalendar()
	{
		int t = ThemeResources.getThemeDrawableId(skin,"top");
		getMenuHelper().setTopBackground(t);
		getMenuHelper().applySkin(skin,title);
		editor.requestFocus();
	}

	/**
	 * Opens the style dialog with the current attr and trimmed text; the returned attr is handled
	 * by applyAttributes in onExtraResult.
	 */
	final void openAddMenu()
	{
		inputMethodManager.hideSoftInputFromWindow(editor.getWindowToken(),0);
		Bundle b = new Bundle();
		b.putString("attr",info.getString("attr"));
		b.putString("label",editor.getText().toString().trim());
		b.putString("title",getString(R.string.title_note_layout));
		activityHelper.showNoteDialog(b);
	}

	/**
	 * Opens the alarm picker, reusing the existing alarm's day, time and data when one is set.
	 */
	final void openMap()
	{
		inputMethodManager.hideSoftInputFromWindow(editor.getWindowToken(),0);
		Bundle b = new Bundle();
		int day,time;
		b.putInt("picker_type",3);
		b.putLong("min_date",System.currentTimeMillis());
		if (info.getBundle("alarm_info") != null) {
			Bundle b_1 = info.getBundle("alarm_info");
			b.putInt("day",b_1.getInt("day"));
			b.putInt("time",b_1.getInt("time"));
			b.putInt("data",b_1.getInt("data"));
		}
		else {
			// day is encoded as yyyyMMdd, time as HHmm
			Calendar cal = GregorianCalendar.getInstance();
			day = info.getInt("day");
			time = info.getInt("time");
			// Decodes the packed ints: day/10000 is the year, (day/100)%100 - 1 the zero-based
			// month and day%100 the day of month; time 930 becomes hour 9, minute 30.
			cal.set(day/10000,(day/100)%100 - 1,day%100,time/100,time%100,0);
			DateFormat df = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM);
			// Formatted before any adjustment, so "data" keeps the note's own moment even when the
			// suggested alarm time moves.
			String s = df.format(cal.getTime());
			long timeMillis = cal.getTimeInMillis();
			long currentTime = System.currentTimeMillis();
			// If the note's moment has already passed, the suggested alarm becomes now plus ten
			// minutes, packed back into the same day and time encoding.
			if (timeMillis < currentTime) {
				cal.setTimeInMillis(currentTime);
				cal.add(Calendar.MINUTE,10);
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH) + 0;
				// Calendar.MONTH is zero-based, so it is incremented before packing.
				month++;
				int d = cal.get(Calendar.DAY_OF_MONTH);
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				int minute = cal.get(Calendar.MINUTE);
				day = year*10000 + month*100 + d;
				time = hour*100 + minute;
			}
			b.putInt("time",time);
			b.putInt("day",day);
			b.putString("data",s);
		}
		b.putString("title",getString(R.string.description_set_alert));
		b.putString("guide",getString(R.string.guide_alert));
		activityHelper.showAlarmDialog(b);
	}

	/**
	 * Dropping the key makes updateActions hide the remove-alarm button.
	 */
	final void clearAlarm()
	{
		info.remove("alarm_info");
		updateActions();
	}

	/**
	 * Notes marked time_only get the time picker (type 2). Other notes get the date picker (type
	 * 0), which also carries the day.
	 */
	final void showTimeDialog()
	{
		inputMethodManager.hideSoftInputFromWindow(editor.getWindowToken(),0);
		Bundle b = null;
		if (info.getBoolean("time_only")) {
			b = new Bundle();
			b.putInt("picker_type",2);
			b.putString("title",getString(R.string.description_change_time));
			b.putInt("time",info.getInt("time"));
			b.putString("guide",getString(R.string.guide_update_time,getString(R.string.note).toLowerCase()));
			activityHelper.showAlarmDialog(b);
		}
		else {
			b = new Bundle();
			b.putInt("picker_type",0);
			b.putString("title",getString(R.string.description_change_date));
			b.putString("guide",getString(R.string.guide_update_date,getString(R.string.note).toLowerCase()));
			b.putInt("time",info.getInt("time"));
			b.putInt("day",info.getInt("day"));
			activityHelper.showAlarmDialog(b);
		}
	}

	/**
	 * Tags are passed only when the list is non-empty.
	 */
	final void showTagDialog()
	{
		inputMethodManager.hideSoftInputFromWindow(editor.getWindowToken(),0);
		Bundle b = new Bundle();
		ArrayList<String> tags = info.getStringArrayList("tags");
		if (tags != null && tags.size() > 0) {
			b.putStringArrayList("tags",tags);
		}
		b.putString("title",getString(R.string.description_set_tag));
		activityHelper.showTagDialog(b);
	}

	/**
	 * Redraws the action row from info: it shows or hides remove-alarm, chooses a full or empty
	 * tag icon, sets the style thumbnail and writes the date or time label.
	 */
	private void updateActions()
	{
		if (showAction) {
			actionLayout.setVisibility(View.VISIBLE);
			if (info.containsKey("alarm_info")) {
				removeAlarmButton.setVisibility(View.VISIBLE);
			}
			else {
				removeAlarmButton.setVisibility(View.GONE);
			}
			ImageView icon = (ImageView)tagButton.findViewById(R.id.button_icon);
			if (info.containsKey("tags")) {
				icon.setImageResource(ThemeResources.getThemeDrawableId(null,"tag_full"));
			}
			else {
				icon.setImageResource(ThemeResources.getThemeDrawableId(null,"tag"));
			}
			String value = info.getString("attr");
			if (value == null) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// attr is a colon-separated string whose first field is the note type, falling
				// back to the saved "default_note" preference.
				value = settings.getString("default_note","note_3:0:default:txt");
			}
			String[] parts = value.split(":");
			if (parts != null) {
				String noteType = parts[0];
				Bundle p = ((PhotoCalendarApplication)getApplication()).getNoteSettings(noteType);
				String iconName = p.getString("thumb");
				// note_10 uses a fixed thumbnail name instead of the one from its settings.
				if (noteType.equalsIgnoreCase("note_10")) {
					iconName = "note_10_thumb_bk";
				}
				icon = (ImageView)styleButton.findViewById(R.id.button_icon);
				icon.setImageDrawable(ThemeResources.getNamedDrawable(iconName));
			}
			Calendar cal = GregorianCalendar.getInstance();
			DateFormat df = null;
			String s = null;
			int data = info.getInt("day");
			// time_only notes show the formatted time; other notes show only the medium-format
			// date.
			if (info.getBoolean("time_only")) {
				int time = info.getInt("time");
				cal.set(data/10000,(data/100)%100 - 1,data%100,time/100,time%100,0);
				df = MemeUtils.getTimeFormat(this);
				s = df.format(cal.getTime());
			}
			else {
				cal.set(data/10000,(data/100)%100 - 1,data%100);
				df = DateFormat.getDateInstance(DateFormat.MEDIUM);
				s = df.format(cal.getTime());
			}
			timeButton.setText(s);
		}
		else {
			actionLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Routes dialog results by request code: 6 sets attr, 0 sets tags, 2 sets day and time, 3 sets
	 * time, and 1 sets alarm_info. Null extras still bring back the keyboard and redraw the row.
	 */
	@Override
	protected void onExtraResult(Bundle extras,int requestCode)
	{
		if (extras != null) {
			if (requestCode == 6) {
				applyAttributes(extras);
			}
			else if (requestCode == 0) {
				ArrayList<String> tags = extras.getStringArrayList("tags");
				info.putStringArrayList("tags",tags);
			}
			else if (requestCode == 2) {
				int day = extras.getInt("day");
				info.putInt("day",day);
				int time = extras.getInt("time");
				info.putInt("time",time);
			}
			else if (requestCode == 3) {
				int time = extras.getInt("time");
				info.putInt("time",time);
			}
			else if (requestCode == 1) {
				Bundle alarmInfo = extras.getBundle("alarm_info");
				info.putBundle("alarm_info",alarmInfo);
			}
		}
		// If the soft keyboard cannot be shown directly, it is force-toggled.
		if (!inputMethodManager.showSoftInput(editor,0)) {
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
		}
		updateActions();
	}

	/**
	 * Backing out closes silently when both the current and the original text are empty or the two
	 * match. Otherwise it asks for confirmation. Example: oldValue "hi" with text " hi " closes
	 * silently, but oldValue " hi" with text "hi" shows the dialog.
	 */
	@Override
	public void refreshMenuHelper()
	{
		inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
		String s = editor.getText().toString().trim();
		if (s.length() == 0 && (oldValue == null || oldValue.length() == 0)) {
			onTouchReleased();
		}
		else if (s.length() > 0 && oldValue != null && oldValue.compareTo(s) == 0) {
			onTouchReleased();
		}
		else {
			showMessageDialog(0,null,R.string.confirm_cancel);
		}
	}

	/**
	 * If the base class did not handle the retry, the editor regains focus and the retry counts as
	 * handled.
	 */
	@Override
	protected boolean retryPermissions()
	{
		boolean processed = super.retryPermissions();
		if (!processed) {
			editor.requestFocus();
			processed = true;
		}
		return processed;
	}

	/**
	 * Calls the base retryPermissions; if that did not handle it, the editor closes as cancelled.
	 */
	@Override
	protected boolean onPermissionDismissed()
	{
		boolean processed = super.retryPermissions();
		if (!processed) {
			onTouchReleased();
			processed = true;
		}
		return processed;
	}

	/**
	 * Every finish, whether cancel or done, plays the zoom exit animation.
	 */
	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(R.anim.hold,R.anim.zoom_exit);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// For any orientation, the activity is locked to portrait when the allow_landscape
		// resource is 0.
		switch (newConfig.orientation) {
		default:
			if (getResources().getInteger(R.integer.allow_landscape) == 0) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			break;
		}
	}

	/**
	 * Reads the launch extras into fields; views are wired later by clearSelection in
	 * onPostCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getResources().getInteger(R.integer.allow_landscape) == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.note_editor);
		rootId = R.id.note_root;
		Intent i = getIntent();
		title = i.getExtras().getString("title");
		value = i.getExtras().getString("value");
		if (value == null) {
			value = "";
		}
		skin = i.getExtras().getString("skin");
		editing = i.getExtras().getBoolean("editing");
		editor = (EditText)findViewById(R.id.editor);
		calendarId = i.getExtras().getLong("calendar");
		maxLength = i.getIntExtra("max",-1);
		showAction = i.getExtras().getBoolean("show_action",false);
		info = i.getExtras().getBundle("info");
		type = i.getExtras().getInt("type");
		noteId = i.getExtras().getLong("_id");
		// Set after the null check, so oldValue is never null for a fresh launch.
		oldValue = value;
		clearButton = (ImageView)findViewById(R.id.edit_clear);
		editor.setSingleLine(false);
		getMenuHelper().setTitle(title,0,ThemeResources.getThemeDrawableId(null,"x"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// updateMenu runs on the freshly inflated items before the base class sees the menu.
		inflater.inflate(R.menu.note_layout,menu);
		updateMenu(menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public void onDestroy()
	{
		handler = null;
		// Detaches the counter watcher from the editor.
		editor.removeTextChangedListener(textWatcher2);
		textWatcher2 = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		boolean processed = true;
		// The menu key is consumed. Back goes through the confirm-or-cancel check. Other keys
		// return false without reaching the base class.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// the menu key is consumed
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			refreshMenuHelper();
		}
		else {
			processed = false;
		}
		return processed;
	}

	@Override
	public boolean onKeyLongPress(int keyCode,KeyEvent event)
	{
		boolean processed = false;
		// A long press on back is consumed, so it cannot bypass refreshMenuHelper.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			processed = true;
		}
		return processed;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean finish = true;
		if (item.getItemId() == R.id.menu_layout_done) {
			// Done plays sound 1 and then finishes with the result.
			SoundPlayer.getInstance().playSound(1);
			onDataReady();
		}
		else {
			finish = super.onOptionsItemSelected(item);
		}
		return finish;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Saved state replaces the launch extras before clearSelection, which reads value, info,
		// skin and title.
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("title");
			value = savedInstanceState.getString("value");
			skin = savedInstanceState.getString("skin");
			editing = savedInstanceState.getBoolean("editing");
			maxLength = savedInstanceState.getInt("max");
			calendarId = savedInstanceState.getLong("calendar");
			showAction = savedInstanceState.getBoolean("show_action");
			info = savedInstanceState.getBundle("info");
			oldValue = savedInstanceState.getString("old_value");
			noteId = savedInstanceState.getLong("_id");
			type = savedInstanceState.getInt("type");
		}
		clearSelection();
		getMenuHelper().initialize();
	}

	@Override
	public void onPostResume()
	{
		super.onPostResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Restores the same keys as onPostCreate and also puts the saved text into the editor;
		// clearSelection later sets it again.
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("title");
			value = savedInstanceState.getString("value");
			if (editor != null) {
				editor.setText(value);
			}
			skin = savedInstanceState.getString("skin");
			editing = savedInstanceState.getBoolean("editing");
			maxLength = savedInstanceState.getInt("max");
			calendarId = savedInstanceState.getLong("calendar");
			showAction = savedInstanceState.getBoolean("show_action");
			info = savedInstanceState.getBundle("info");
			oldValue = savedInstanceState.getString("old_value");
			noteId = savedInstanceState.getLong("_id");
			type = savedInstanceState.getInt("type");
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (editor != null) {
			// The live editor text is saved so typing in progress survives recreation. info and
			// oldValue are written only when non-null.
			value = editor.getText().toString();
			outState.putString("value",value);
		}
		outState.putString("title",title);
		outState.putString("skin",skin);
		outState.putBoolean("editing",editing);
		outState.putInt("max",maxLength);
		outState.putLong("calendar",calendarId);
		outState.putBoolean("show_action",showAction);
		if (info != null) {
			outState.putBundle("info",info);
		}
		if (oldValue != null) {
			outState.putString("old_value",oldValue);
		}
		outState.putLong("_id",noteId);
		outState.putInt("type",type);
	}
}
