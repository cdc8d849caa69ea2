/*
 * Overlay panel for changing a note's background style or text color, with a live preview of the
 * note. A segmented toggle fills one shared horizontal bar with either background thumbnails (mode
 * 0) or color samples (mode 1). Taps on the bar go through GestureTouchListener to the gesture
 * detector, whose TapListener turns the x position into a slot index and calls applyStyle or
 * applyColor. Both edit the colon-separated styleAttr string, which applyArguments loads from the
 * "attr" argument and saveState writes back. applyArguments must run before any tap, because
 * styleAttr stays null until then.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.gui.widget.FAImageView;
import com.brilaro.PhotoMemes.gui.widget.SegmentedGroup;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class NoteStyleView extends OverlayPanel {

	private View rootView = null;
	private HorizontalScrollView holderScrollView = null; 
	private LinearLayout barLayout;
	private RelativeLayout contentLayout = null; 
	/**
	 * Package-private so GestureTouchListener can pass touch events to it.
	 */
	GestureDetector gestureDetector;
	private TapListener tapListener;
	/**
	 * Says which content barLayout holds, 0 for backgrounds and 1 for colors; this is separate
	 * from the mode field of OverlayPanel that init sets.
	 */
	private int mode = 0;
	/**
	 * Fields are background id, color as a decimal int, a third part carried through unchanged,
	 * then "txt"; only the first two are ever read for rendering.
	 */
	private String styleAttr = null;
	private String label = null;
	private RadioButton styleButton = null;
	private RadioButton colorButton = null;
	/**
	 * A single listener serves both radio buttons and tells them apart by view id.
	 */
	private final CompoundButton.OnCheckedChangeListener checkedListener = new StyleToggleListener(this);
	
	
	public NoteStyleView(Context context) {
		super(context);
		rootView = LayoutInflater.from(context).inflate(R.layout.note_style, null);
		initViews();
	}

	/**
	 * zero based index of chosen labels form label bar
	 * @param position
	 */
	private void applyStyle(int position) {
		// A tap past the last thumbnail gives an index beyond the children and is ignored.
		if (position >= barLayout.getChildCount()) {
			return;
		}
		View child = barLayout.getChildAt(position);
		String bkId = (String)child.getTag();
		final String styleParts[] = styleAttr.split(":");
		String oldBackId = styleParts[0];
		// 0 and Color.BLACK's value are both replaced by the fallback value that applyArguments
		// and applyColor also use, so a note stored with either of those colors is drawn with the
		// fallback instead.
		int color = Integer.valueOf(styleParts[1]);
		if (color == 0 || color == -16777216) {
			color = -570425344;
		}
		// Returns before the cache eviction, so tapping the current background keeps its cached
		// image.
		if (bkId.equalsIgnoreCase(oldBackId)) {
			// no need to update anything - same background resource
			return;
		}
		// release the cached image of the previous background
		ImageFetcher.deleteCached("resource:" + oldBackId);
		// Only the background field changes; the stored color string is kept as it was, so
		// "note_3:0:x:txt" with note_5 tapped becomes "note_5:0:x:txt" while the preview is drawn
		// with the fallback color.
		styleAttr  = String.format(Locale.US, "%s:%s:%s:txt", bkId, styleParts[1], styleParts[2]);
		renderNote(bkId, label, color);
	}


	/**
	 * Looks up the style bundle for the background id and draws the preview square at
	 * note_background_in_layout pixels; the text is raised above the image layers first so they
	 * cannot cover it.
	 */
	private void renderNote(String bkId, String label, int color) {
		Bundle style = ((PhotoCalendarApplication)PickerFragment.getCurrentActivity().getApplication()).getNoteStyle(bkId);
		int noteSize = context.getResources().getDimensionPixelSize(R.dimen.note_background_in_layout);
		TextView text = (TextView)contentLayout.findViewById(R.id.layout_note);
		text.bringToFront();
		text.setText(label);
		FAImageView photoLayer = (FAImageView)contentLayout.findViewById(R.id.layout_photo);
		photoLayer.setScaleType(ScaleType.FIT_XY);
		photoLayer.setImageUrlWithMax("resource:" + bkId, -1, noteSize);
		ImageView bkImage = (ImageView)contentLayout.findViewById(R.id.decor);
		MemeUtils.layoutNoteViews(color, style, text, 0, 0, (ImageView)contentLayout.findViewById(R.id.note_decor), bkImage, true, noteSize, noteSize);
	}

	/**
	 * zero based index of chosen labels form label bar
	 * @param position
	 */
	private void applyColor(int position) {
		if (position >= barLayout.getChildCount()) {
			return;
		}
		View child = barLayout.getChildAt(position);
		// The cast holds only while the bar holds color samples; TapListener calls this only in
		// mode 1, when fillColorBar has put Integer tags on them.
		Integer color = (Integer)child.getTag();
		final String styleParts[] = styleAttr.split(":");
		int oldColor = Integer.valueOf(styleParts[1]);
		if (oldColor == 0 || oldColor == -16777216) {
			oldColor = -570425344;
		}
		// The comparison uses the fallback value, so choosing the fallback color while the stored
		// color is 0 writes nothing.
		if (color == oldColor) {
			// no need to update anything - same color
			return;
		}
		((TextView)contentLayout.findViewById(R.id.layout_note)).setTextColor(color.intValue());
		// set note color in style attributes
		styleAttr  = String.format(Locale.US, "%s:%d:%s:txt", styleParts[0], color, styleParts[2]);
	}

	/**
	 * Rebuilds the bar only when the mode changes or the bar is empty, so repeated calls for the
	 * same mode keep the existing thumbnails.
	 */
	void fillStyleBar(int newMode) {
		if (mode != newMode) {
			barLayout.removeAllViews();
		}
		mode = newMode;
		if (barLayout.getChildCount() > 0) {
			return;
		}
		HashMap<String, Bundle> backgroundInfo = ((PhotoCalendarApplication)PickerFragment.getCurrentActivity().getApplication()).getNoteStyles();
		ArrayList<Bundle> values = new ArrayList<Bundle>();
		values.addAll(backgroundInfo.values());
		// Sorting gives a stable slot order, which the tap-to-index mapping depends on.
		Collections.sort(values, new NoteNameComparator(this));
		int count = values.size();
		// 60dp rounded to pixels; for example, at density 2.0 this is 120 px. TapListener assumes
		// this width plus 4 (both side margins) for each slot.
		int thumbSize = (int)(60.0f * ScreenLayout.density + 0.5);
		int noteHeight = (int) (60.0f * ScreenLayout.density + 0.5);
		LinearLayout.LayoutParams bkgParams = new LinearLayout.LayoutParams(thumbSize, noteHeight);
		// The margins are raw pixels, not dp; TapListener's 4-pixel extra per slot relies on these
		// two side margins.
		bkgParams.setMargins(2, 2, 2, 2);
		for (int i = 0; i < count; ++i) {
			ImageView next = new ImageView(context);
			next.setScaleType(ScaleType.CENTER_INSIDE);
			next.setLayoutParams(bkgParams);
			Bundle style = values.get(i);
			String thumb = style.getString("thumb");
			// note_10 uses an alternative thumbnail
			String lineId = style.getString("name");
			if (lineId.equalsIgnoreCase("note_10")) {
				thumb = "note_10_thumb_bk";
			}
			Drawable d = ThemeResources.getNamedDrawable(thumb);
			next.setImageDrawable(d);
			// The tag is the style name that applyStyle compares with the first field of
			// styleAttr.
			next.setTag(lineId);
			barLayout.addView(next);
		}
	}
	
	/**
	 * Fills the bar with one sample text per entry of the note_colors array, each drawn in its
	 * color and tagged with that color as an Integer; it keeps the same rule as fillStyleBar for
	 * mode changes and rebuilds.
	 */
	void fillColorBar(int newMode) {
		if (mode != newMode) {
			barLayout.removeAllViews();
		}
		mode = newMode;
		if (barLayout.getChildCount() > 0) {
			return;
		}
		int[] colors = context.getResources().getIntArray(R.array.note_colors);
		int count = colors.length;
		int thumbSize = (int)(60.0f * ScreenLayout.density + 0.5);
		int noteHeight = (int) (60.0f * ScreenLayout.density + 0.5);
		LinearLayout.LayoutParams bkgParams = new LinearLayout.LayoutParams(thumbSize, noteHeight);
		bkgParams.setMargins(2, 2, 2, 2);
		String example = context.getString(R.string.sample_text);
		for (int i = 0; i < count; ++i) {
			TextView next = new TextView(context);
			next.setLayoutParams(bkgParams);
			next.setBackgroundColor(Color.TRANSPARENT);
			next.setText(example);
			next.setTextColor(colors[i]);
			// With setTextSize(float) the value is in scaled pixels (sp).
			next.setTextSize(36);
			next.setTag(colors[i]);
			barLayout.addView(next);
		}
	}
	
	private class TapListener extends GestureDetector.SimpleOnGestureListener {
	
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
	
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// The listener is set on barLayout, so the event x is already in barLayout's
			// coordinates and no scroll offset is added.
			int scrollX = 0;
			float tapX = e.getX() + scrollX;
			// Each slot is treated as 60dp plus 4 px; for example, at density 2.0 a tap at x=250
			// gives 250/124, which is position 2.
			int labelWidth = (int) (60.0f * ScreenLayout.density + 0.5) + 4;
			int position = (int) (tapX / labelWidth);
			if (mode == 0) {
				applyStyle(position);
			} else {
				applyColor(position);
			}
			return true;
		}
	}

	private void initViews() {
		rootView.setBackgroundColor(Color.WHITE);
		holderScrollView = (HorizontalScrollView) rootView.findViewById(R.id.layout_holder);
		barLayout = (LinearLayout)rootView.findViewById(R.id.layout_bar);
		contentLayout = (RelativeLayout)rootView.findViewById(R.id.layout_content);
		tapListener = new TapListener();
		gestureDetector = new GestureDetector(context, tapListener);
		SegmentedGroup segmented2 = (SegmentedGroup)rootView.findViewById(R.id.style_selector);
		// Both colors of the segmented toggle are given the same fallback value used for note
		// text.
		segmented2.setColors(-570425344, -570425344);
		// Touches reach gestureDetector only through this listener on the bar.
		barLayout.setOnTouchListener(new GestureTouchListener(this));
		styleButton = (RadioButton)rootView.findViewById(R.id.button_style);
		styleButton.setOnCheckedChangeListener(checkedListener);
		colorButton = (RadioButton)rootView.findViewById(R.id.button_color);
		colorButton.setOnCheckedChangeListener(checkedListener);
	}

	/**
	 * Detaches the radio listeners and drops those views; applyArguments cannot run afterwards,
	 * because it calls styleButton.setChecked.
	 */
	@Override
	public void release() {
		super.release();
		styleButton.setOnCheckedChangeListener(null);
		colorButton.setOnCheckedChangeListener(null);
		styleButton = null;
		colorButton = null;
		holderScrollView.setOnTouchListener(null);
		holderScrollView = null;
	}

	@Override
	protected View createContentView() {
		return rootView;
	}		

	/**
	 * Reads "attr" and "label", with an empty or missing label replaced by the sample_note string,
	 * draws the preview, then shows the style bar. "attr" needs at least two colon-separated parts
	 * with an integer second part, or the parsing throws; a later applyStyle also reads a third
	 * part.
	 */
	@Override
	public void applyArguments(Bundle state) {
		String styleId = state.getString("attr");
		label = state.getString("label");
		if (label == null || label.length() == 0) {
			label = context.getString(R.string.sample_note);
		}
		styleAttr = styleId;
		String styleParts[] = styleAttr.split(":");
		String bkId = styleParts[0];
		int color = Integer.valueOf(styleParts[1]);
		if (color == 0 || color == -16777216) {
			color = -570425344;
		}
		renderNote(bkId, label, color);
		fillStyleBar(0);
		// Checking the button also triggers StyleToggleListener, which calls fillStyleBar(0)
		// again; that call returns early because the bar is already filled.
		styleButton.setChecked(true);
	}

	@Override
	public void saveState(Bundle state) {
		state.putString("attr", styleAttr);
	}

	@Override
	protected void init() {
		// Sets the mode inherited from OverlayPanel, not this class's own bar mode.
		super.mode = 6;
	}
}
