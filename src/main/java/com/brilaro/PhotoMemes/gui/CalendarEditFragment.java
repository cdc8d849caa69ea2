/*
 * Builds the popup panel where the user names a calendar and picks its skin from a list.
 * createPresenter makes a CalendarEditor, which inflates its layout and, in initViews, wires the
 * skin list to a SkinAdapter and the name field to the keyboard and clear listeners. The adapter
 * serves as both row source and click listener. applyArguments needs the views from initViews: it
 * loads the selected skin, name and length limit, then scrolls to that skin. saveState reads the
 * selection back from the adapter, because clicks change only the adapter's copy, and validate
 * rejects an empty or unavailable name.
 */
package com.brilaro.PhotoMemes.gui;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.SparseArrayCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.gui.widget.MyEditText;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CalendarEditFragment extends PopupDialogFragment {

		
	@Override
	protected OverlayPanel createPresenter(Bundle savedInstanceState) {
		// The application supplies the skin list and the message and name-availability calls the
		// editor uses.
		PhotoCalendarApplication app = (PhotoCalendarApplication)getActivity().getApplication();
	
		return new CalendarEditor(getActivity(), app);
	 
	}
	
	/**
	 * Rows are cached by position instead of being recycled through convertView. Each row's
	 * check-mark view is also kept by skin id, so a click can move the mark directly.
	 */
	public class SkinAdapter extends  ArrayAdapter<ContentValues> implements AdapterView.OnItemClickListener {
		private final SparseArrayCompat<View> rowViews = new SparseArrayCompat<View>(); // keep track of created views for when the adapter
		// is redrawn in order not to create new ones and inflate etc.
		private long selectedSkinId = 0;
		/**
		 * Maps a skin id to the check-mark view of the row last drawn for that skin; getView fills
		 * it.
		 */
		private final LongSparseArray<ImageView> thumbnails = new LongSparseArray<ImageView>();

		public SkinAdapter(Context context, int resource,
				int textViewResourceId, List<ContentValues> objects) {
			super(context, resource, textViewResourceId, objects);

		}
		
		public long getSelectedSkinId() {
			return selectedSkinId;
		}
		
		public void setSelectedSkinId(long selectedSkinId) {
			this.selectedSkinId = selectedSkinId;
		}
		
		/**
		 * Detaches holders and drawables from every cached row, then empties the cache; release
		 * calls this.
		 */
		public void clearRowViews() {
			if(rowViews.size() > 0) {
				int size = rowViews.size() ;
				for (int i = 0; i < size; i++) {
					View row = rowViews.valueAt(i);
					final ViewHolder holder = (ViewHolder) row.getTag();
					ImageView image = holder.checkImage;
					ImageView deco = holder.previewImage;
					deco.setTag(null);
					deco.setImageDrawable(null);
					image.setImageDrawable(null);
					row.setTag(null);
					holder.checkImage =  null;
					holder.previewImage = null;
					
				}
			}
			rowViews.clear();
		}

		@Override
		public long getItemId(int position) {
			ContentValues item = getItem(position);
			// ListView passes this value as the id argument of onItemClick, so clicks arrive with
			// the skin's "_id", which is also the key into thumbnails.
			return item.getAsLong("_id");
		}
		
		final class ViewHolder {
			long skinId;
			ImageView checkImage;
			ImageView previewImage;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			LayoutInflater inflater = LayoutInflater.from(getContext());
			ContentValues contentValues =  getItem(position);
			final long skinId = contentValues.getAsLong("_id");
			ImageView deco = null;
			ImageView image = null;
			View rowView = null;
			ViewHolder holder = null; 
			// A row is inflated only the first time its position is drawn; for example, scrolling
			// back to position 3 returns the same view built earlier.
			if( rowViews.indexOfKey(position) < 0 ) {
				rowView = inflater.inflate(R.layout.skin_row, parent, false);
				deco = (ImageView) rowView.findViewById(R.id.skin_item);
				image = (ImageView) rowView.findViewById(R.id.skin_check);
				holder = new ViewHolder();
				holder.previewImage = deco;
				holder.checkImage = image;
				rowView.setTag(holder);
				rowViews.put(position, rowView);
			}
			else {
				rowView =  rowViews.get(position);
				holder = (ViewHolder)rowView.getTag();
				image = holder.checkImage;
				deco = holder.previewImage;
			}
			String skinName =  contentValues.getAsString("name");
			holder.skinId = skinId;
			// The preview drawable is looked up from the skin's name with the "top_small" variant.
			int resId = ThemeResources.getThemeDrawableId(skinName, "top_small");	
			deco.setTag(resId);
			ImageFetcher.displayResource(deco, resId);
			// Only the selected skin shows its check mark; INVISIBLE keeps the mark's space, so
			// rows keep the same layout.
			if(skinId == selectedSkinId) {
				image.setVisibility(View.VISIBLE);
			}
			else {
				image.setVisibility(View.INVISIBLE);
			}
			// Replaces any earlier view for this skin, so onItemClick finds the row currently
			// shown.
			thumbnails.put(skinId, image);
			return rowView;
		}

		@SuppressLint("NewApi")
		@Override
		public void onItemClick(AdapterView<?> parent,View view, int position,long id) {
			// The tapped row is marked at once. If the selection changed, the old mark is hidden
			// when its view is known, and the list scrolls and redraws so getView reapplies
			// visibility from selectedSkinId.
			ImageView checked =  thumbnails.get(id);
			checked.setVisibility(View.VISIBLE);
			if(selectedSkinId != id) {
				ImageView oldChecked =  thumbnails.get(selectedSkinId);
				if(oldChecked != null) {
					oldChecked.setVisibility(View.INVISIBLE);
				}
				ListView list = (ListView)parent;
				list.smoothScrollToPosition(position);
				list.invalidateViews();
			}
			selectedSkinId = id;
		}
		
	}
	
	class CalendarEditor extends OverlayPanel {
		private ListView skinList = null;
		private TextView nameCounter;
		private SkinAdapter skinAdapter;
		MyEditText nameInput = null;
		private long selectedSkinId = 0;
		private final View rootView;
		private  ArrayList<ContentValues> calendars;
		private PhotoCalendarApplication application = null;
		InputMethodManager imm;
		private int calendarType = 1;
		private long calendarId = -1;
		/**
		 * Defaults to 20 until applyArguments reads "max"; it drives only the counter and does not
		 * cut the text.
		 */
		private int maxNameLength = 20;
		private ImageView clearButton;
		

		public CalendarEditor(Context context, PhotoCalendarApplication app) {
			super(context);
			// Inflated once and returned from createContentView; initViews must run after this
			// because it looks up every view in rootView.
			this.rootView =  LayoutInflater.from(context).inflate(R.layout.calendar_editor, null);
			calendars = app.getSkins();
			application = app;
			initViews();
		}
		

		@Override
		protected void init() {
			// The activity creates the calendar from a result with this panel id.
			mode = 8;
		}

		@Override
		public void release() {
			// Drops the application, list, adapter and clear listener; the editor cannot be used
			// after this.
			super.release();
			application = null;
			calendars = null;
			skinList = null;
			if(skinAdapter != null) {
				skinAdapter.clearRowViews();
				skinAdapter = null;
			}
			if(clearButton != null) {
				clearButton.setOnClickListener(null);
				clearButton = null;
			}
		}


		/**
		 * Shows the characters left against maxNameLength. With max 20, "Summer" (6) shows "+14"
		 * in translucent black, and 23 characters show "-3" in translucent red. The clear button
		 * shows only when there is text.
		 */
		void updateNameCounter(String currentName) {
			int length = 0;
			if(currentName != null) {
				length = currentName.length();
			}
			if(length > maxNameLength) {
				nameCounter.setText(String.format(Locale.US, "-%d", length - maxNameLength));
				nameCounter.setTextColor(0x89FF0000);
			}
			else {
				nameCounter.setText(String.format(Locale.US, "+%d", maxNameLength - length));
				nameCounter.setTextColor(0x89000000);
			}
			if(length > 0) {
				clearButton.setVisibility(View.VISIBLE);
			}
			else {
				clearButton.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		protected View createContentView() {
			return rootView;
		}

		@Override
		public void applyArguments(Bundle savedState) {
			selectedSkinId = savedState.getLong("skin");
			calendarType = savedState.getInt("type");
			// The adapter gets the selection before it is attached, so the first getView already
			// marks the right row.
			skinAdapter.setSelectedSkinId(selectedSkinId);
			skinList.setAdapter(skinAdapter);
			skinAdapter.notifyDataSetChanged();
			String name = savedState.getString("name");
			nameInput.setText(name);
			calendarId = savedState.getLong("_id");
			maxNameLength = savedState.getInt("max");
			updateNameCounter(name);
			// Finds the selected skin's position. If nothing matches, i ends at calendars.size();
			// with 5 skins i is 5, which is past the last index 4, so the list scrolls to the top.
			int i=0;
			for (ContentValues skin : calendars) {
				long skinid = skin.getAsLong("_id");
				if(skinid == selectedSkinId) {
					break;
				}
				i++;
			}
			if(i <= calendars.size() -1) {
				skinList.smoothScrollToPosition(i);
			}
			else {
				skinList.smoothScrollToPosition(0);
			}
		}

		@Override
		public void saveState(Bundle stateValues) {
			selectedSkinId = skinAdapter.getSelectedSkinId();
			stateValues.putLong("skin", selectedSkinId);
			// The name is stored trimmed, so leading and trailing spaces are not kept; "max" is
			// not saved.
			stateValues.putString("name", nameInput.getText().toString().trim());
			stateValues.putInt("type", calendarType);
			stateValues.putLong("_id", calendarId);
			
		}

		@Override
		protected boolean validate() {
			// Passes only when the trimmed name is non-empty and isNameAvailable accepts it for
			// calendarId; otherwise it shows the matching error and returns false. Length over the
			// limit is not checked here.
			boolean valid = false;
			String name = nameInput.getText().toString().trim();
			if(name == null || name.length() == 0) {
				application.showMessage(R.string.no_title_calendar_error, true, 3);
			}
			else if(!application.isNameAvailable(name, calendarId)) {
				application.showMessage(R.string.duplicate_calendar_error, true, 3);
			}
			else {
				valid = true;
			}
			return valid;
		}
		void initViews() {
			skinList = (ListView)rootView.findViewById(R.id.skin_list);
			// The -1 text view id is never used, because getView is overridden and builds each row
			// itself.
			skinAdapter =  new SkinAdapter(context, R.layout.skin_row, -1, calendars);
			skinList.setDivider(null);
			skinList.setDividerHeight(4);
			skinList.setClickable(true);
			skinList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// The adapter handles clicks itself, so its own selectedSkinId is the live selection.
			skinList.setOnItemClickListener(skinAdapter);
			nameInput = (MyEditText) rootView.findViewById(R.id.calendar_input);
			nameCounter = (TextView) rootView.findViewById(R.id.name_counter);
			clearButton = (ImageView) rootView.findViewById(R.id.edit_clear);
			nameInput.addTextChangedListener(new AfterTextChangedListener(this));
			// imm is set before the key and editor-action listeners that use it are attached.
			imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			nameInput.setOnKeyListener(new HideKeyboardKeyListener(this));
			nameInput.setOnEditorActionListener(new KeyboardDoneListener(this));
			clearButton.setOnClickListener(new ClearTextListener(this));
		}
		
	}
}
