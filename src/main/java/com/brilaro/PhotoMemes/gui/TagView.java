/*
 * A tag-editing overlay panel holding a horizontal bar of mood icons and a swipe-menu list of
 * tags: the selected tags first, then suggestions drawn from all stored tags. applyArguments
 * splits an incoming tag list into one mood and sorted selected tags. Taps, swipe actions and the
 * text input then move, add, rename or delete entries in the two lists, which TagAdapter reads
 * directly. Changes from swipe menus and row taps run as jobs posted to the panel's handler.
 * saveState sends renames, surviving tags and deletions to the application, then writes the
 * selected tags, with the mood tag, into the bundle.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.sync.MyJob;
import com.brilaro.PhotoMemes.util.AnalyticsManager;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public class TagView extends OverlayPanel {
  /**
   * Mood names by index; that index is the mood number used by selectedMood, the mood bar's child
   * order and the tap position, and each name wrapped as #name# is its tag.
   */
  private static final String[] moods = { "happy", "sad", "angry", "sleeping", "lol", "cry", "surprised", "question", "devil", "crazy",
    "in_love", "confused", "kiss", "private", "cool", "nerd", "wink", "tongue_out", "vomited", "angel" };

  private View rootView = null;
  /**
   * Index into moods of the chosen mood, or -1 when none is chosen.
   */
  private int selectedMood = -1;
  private HorizontalScrollView moodScroll = null;
  private LinearLayout moodBar = null;
  /**
   * Sorted selected tags, never holding the mood tag while editing; the adapter shows them first,
   * so list positions below its size refer here.
   */
  private final ArrayList<String> selectedTags = new ArrayList<String>(); 
  /**
   * Sorted stored tags that are not selected; list positions from selectedTags.size() on refer
   * here after subtracting that size.
   */
  private final ArrayList<String> suggestedTags = new ArrayList<String>();
  /**
   * Maps each #mood# tag to its index in moods; filled in the constructor.
   */
  private final HashMap<String, Integer> moodIndexes = new HashMap<String, Integer>();
  /**
   * Every stored tag as loaded from the database; only its keys are read here, and the whole map
   * is passed on to applyTagChanges.
   */
  private HashMap<String, Long> allTags = null;

  GestureDetector gestureDetector = null;
  private MoodTapListener moodTapListener = null;
  /**
   * Non-null while a tag is being renamed through the input; the editor action listener checks it
   * to choose saving over adding.
   */
  String editingTag = null;
  EditText tagInput = null;
  ImageView clearButton = null;
  InputMethodManager inputMethod = null;
  SwipeMenuListView tagList = null;
  /**
   * Maps an original tag name to its current new name; created on the first rename.
   */
  private HashMap<String, String> renamedTags = null;
  TagAdapter tagAdapter = null;

  /**
   * Gesture listener behind the mood bar's touch listener; it turns a confirmed single tap into a
   * mood selection.
   */
  private class MoodTapListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDown(MotionEvent e) {
      return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      float x = e.getX();
      float y = e.getY();

      // Each mood icon takes one tile of the bar
      int tileSize = (int)(ScreenLayout.density * 48 + 0.5) + 4;
      // The extra 4 pixels cover each icon's 2-pixel left and right margins, so with density 2.0 a
      // tile is 96 + 4 = 100 pixels and a tap at x = 250 picks mood 2.
      int mood = (int)(x / tileSize);
      if (mood < moodBar.getChildCount()) {
        selectMood(mood);
      }
      return true;
    }
  }

  /**
   * Loads the stored tags and builds the views up front; the mood icons themselves are added only
   * when the panel finishes showing.
   */
  public TagView(Context ctx) {
    super(ctx);

    rootView = LayoutInflater.from(ctx).inflate(R.layout.tag_view, null);
    int mc = moods.length;
    for (int i = 0; i < mc; i++) {
      // Keys look like #happy#, matching the lower-cased form of mood tags in an incoming list.
      moodIndexes.put(String.format(Locale.US, "#%s#", moods[i]), i);
    }
    inputMethod = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
    allTags = PhotoDatabase.loadTags(this.context);
    initViews();
  }

  /**
   * Resets both lists from an incoming tag list and returns the first mood tag as given, or null.
   * Moods match case-insensitively; only the first one sets selectedMood and later ones are
   * dropped. Example: [#Sad#, dog, cat, #lol#] gives mood 1, selectedTags [cat, dog] and returns
   * #Sad#.
   */
  private String applyTags(ArrayList<String> tags) {
    selectedTags.clear();
    selectedMood = -1;
    String mood = null;
    if (tags != null) {
      boolean moodFound = false;
      for (String tag : tags) {
        if (moodIndexes.containsKey(tag.toLowerCase())) {
          if (!moodFound) {
            selectedMood = moodIndexes.get(tag.toLowerCase());
            moodFound = true;
            mood = tag;
          }
        } else {
          selectedTags.add(tag);
        }
      }
      Collections.sort(selectedTags);
    }
    suggestedTags.clear();
    // Suggestions are the stored tags that are neither mood tags nor already selected.
    for (String tag : allTags.keySet()) {
      if (!moodIndexes.containsKey(tag) && !selectedTags.contains(tag)) {
        suggestedTags.add(tag);
      }
    }
    Collections.sort(suggestedTags);

    if (mood != null) {
      int idx = selectedTags.indexOf(mood);
      if (idx >= 0) {
        selectedTags.remove(idx);
      }
    }
    return mood;
  }

  /**
   * Looks up the tag at a row and posts its removal, with the row position, to the handler, so the
   * lists change after the menu callback returns.
   */
  void deleteTagAt(int position) {
    String tag;
    Object it = tagAdapter.getItem(position);
    if (it != null) {
      tag = (String)it;
      handler.post(new TagRemover(this, tag, position));
    }
  }

  /**
   * Removes by position, not name: positions below selectedTags.size() index selectedTags, larger
   * ones index suggestedTags after subtracting that size, and out-of-range positions leave both
   * lists alone. It then drops any rename keyed by the tag name and logs the delete; persistTags
   * later reports a stored tag missing from both lists as deleted.
   */
  final void removeTag(int idx, String tag) {
    if (idx >= 0 && idx < selectedTags.size()) {
      selectedTags.remove(idx);
    } else {
      idx = idx - selectedTags.size();
      if (idx >= 0 && idx < suggestedTags.size()) {
        suggestedTags.remove(idx);
      }
    }
    tagAdapter.notifyDataSetChanged();
    if (renamedTags != null) {
      renamedTags.remove(tag);
    }
    HashMap<String, String> data = new HashMap<String, String>();
    data.put("value", tag);
    AnalyticsManager.getInstance(context.getApplicationContext()).logEvent("delete tag", data);
  }

  /**
   * Puts a tag into the input for renaming and raises the keyboard; if showSoftInput returns
   * false, the keyboard is toggled on with SHOW_FORCED instead.
   */
  void startEditing(String tag) {
    editingTag = tag;
    tagInput.setText(tag);
    tagInput.requestFocus();
    Handler h = new Handler();
    ResultReceiver rr = new ResultReceiver(h);
    if (!inputMethod.showSoftInput(tagInput, 0, rr)) {
      inputMethod.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
  }

  void editTagAt(int position) {
    String tag;
    Object it = tagAdapter.getItem(position);
    if (it != null) {
      tag = (String)it;
      handler.post(new TagEditStarter(this, tag));
    }
  }

  /**
   * Inserts a tag into selectedTags at its sorted place, taking it out of suggestions if it is
   * there, and scrolls to it. Example: adding cow to [cat, dog] counts past cat, stops at dog and
   * inserts at 1. An already selected tag stays put and the scroll goes to row 0.
   */
  private void addTag(String tag) {
    int insertPos = 0;
    if (selectedTags.contains(tag)) {
      // Do nothing
    } else if (suggestedTags.contains(tag)) {
      suggestedTags.remove(tag);
      for (String t : selectedTags) {
        if (t.compareTo(tag) > 0) {
          break;
        }
        insertPos++;
      }
      selectedTags.add(insertPos, tag);
      tagAdapter.notifyDataSetChanged();
    } else {
      for (String t : selectedTags) {
        if (t.compareTo(tag) > 0) {
          break;
        }
        insertPos++;
      }
      selectedTags.add(insertPos, tag);
      tagAdapter.notifyDataSetChanged();
    }
    tagList.smoothScrollToPosition(insertPos);
  }

  /**
   * The chosen icon gets a 16-pixel bottom margin and the others a 16-pixel top margin. A new
   * choice swaps these margins between the new and previous icons; tapping the current mood resets
   * it and clears the choice to -1.
   */
  private void selectMood(int mood) {
    int lastMood = selectedMood;
    if (selectedMood != mood) {
      selectedMood = mood;

      // A tap beyond the last icon is ignored by the tap listener, so getChildAt finds an icon
      // here.
      ImageView vDest = (ImageView)moodBar.getChildAt(mood);
      // Icons are 48 by 44 density-independent units, rounded; the width plus margins must match
      // the tile size used for taps and scrolling.
      int w = (int)(ScreenLayout.density * 48 + 0.5);
      int h = (int)(ScreenLayout.density * 44 + 0.5);
      LinearLayout.LayoutParams lpd = new LinearLayout.LayoutParams(w, h);
      lpd.setMargins(2, 0, 2, 16);
      vDest.setLayoutParams(lpd);

      if (lastMood >= 0) {
        ImageView v = (ImageView)moodBar.getChildAt(lastMood);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.setMargins(2, 16, 2, 0);
        v.setLayoutParams(lp);
      }
    } else {
      ImageView v = (ImageView)moodBar.getChildAt(mood);
      int w = (int)(ScreenLayout.density * 48 + 0.5);
      int h = (int)(ScreenLayout.density * 44 + 0.5);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
      lp.setMargins(2, 16, 2, 0);
      v.setLayoutParams(lp);
      selectedMood = -1;
    }
  }

  /**
   * Moves the tag at a row into the other list at its sorted place and posts a refresh and scroll
   * to its new row. Example: deselecting ant from selected [ant, cat] into suggestions [bee, dog]
   * inserts at 0, then adds the one remaining selected tag, so the scroll goes to row 1.
   */
  void toggleTagAt(int tnum) {
    boolean selected = true;
    String tag;
    int dest;
    if (tnum < selectedTags.size()) {
      selected = true;
      tag = selectedTags.get(tnum);
    } else {
      selected = false;
      tnum -= selectedTags.size();
      tag = suggestedTags.get(tnum);
    }
    dest = 0;
    if (selected) {
      for (String destTag : suggestedTags) {
        String srcTag = tag;
        if (destTag.compareTo(srcTag) > 0) {
          break;
        }
        dest++;
      }
      suggestedTags.add(dest, tag);
      selectedTags.remove(tag);
      dest += selectedTags.size();
    } else {
      for (String destTag : selectedTags) {
        String srcTag = tag;
        if (destTag.compareTo(srcTag) > 0) {
          break;
        }
        dest++;
      }
      selectedTags.add(dest, tag);
      suggestedTags.remove(tag);
    }
    final int destFinal = dest;
    // The adapter is not notified here; the posted TagListScroller does that before scrolling.
    handler.post(new TagListScroller(this, destFinal));
  }

  /**
   * Text is trimmed, passed through MemeUtils.trimChar with '#' and lower-cased; an empty result
   * adds nothing, and the input is cleared either way.
   */
  final void submitNewTag() {
    String tag = tagInput.getText().toString().trim();

    if (tag != null && tag.length() > 0) {
      tag = MemeUtils.trimChar(tag, '#');
      if (tag != null && tag.length() > 0) {
        tag = tag.toLowerCase();
        addTag(tag);
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("value", tag);
        AnalyticsManager.getInstance(context.getApplicationContext()).logEvent("create tag", data);
      }
    }
    tagInput.setText(null);
  }

  /**
   * Renames editingTag in whichever list holds it, re-sorts that list and records the rename. A
   * new name that is empty or differs only in case changes nothing. Either way editing ends and
   * the input is cleared.
   */
  final void saveEditedTag() {
    String tag = tagInput.getText().toString().trim();
    tag = MemeUtils.trimChar(tag, '#');
    if (tag != null && tag.length() > 0) {
      tag = tag.toLowerCase();
    }
    if (tag != null && tag.length() > 0 && !tag.equalsIgnoreCase(editingTag)) {
      // A tag not found among the selected ones is treated as a suggestion.
      int idx = selectedTags.indexOf(editingTag);
      if (idx >= 0) {
        selectedTags.remove(idx);
        selectedTags.add(tag);
        Collections.sort(selectedTags);
      } else {
        suggestedTags.remove(editingTag);
        suggestedTags.add(tag);
        Collections.sort(suggestedTags);
      }
      if (renamedTags == null) {
        renamedTags = new HashMap<String, String>();
      }
      String name = null;
      // Renames are keyed by original name, so a tag already renamed is found by value and keeps
      // its original key: renaming a to b, then b to c, leaves a to c, and renaming back to a
      // removes the entry.
      for (Map.Entry<String, String> entry : renamedTags.entrySet()) {
        if (entry.getValue().equals(editingTag)) {
          name = entry.getKey();
          break;
        }
      }
      if (name != null) {
        renamedTags.remove(name);
        if (!name.equalsIgnoreCase(tag)) {
          renamedTags.put(name, tag);
        }
      } else {
        renamedTags.put(editingTag, tag);
      }

      tagAdapter.notifyDataSetChanged();
      HashMap<String, String> data = new HashMap<String, String>();
      data.put("value", tag);
      data.put("extra", editingTag);
      AnalyticsManager.getInstance(context.getApplicationContext()).logEvent("edit tag", data);
    }
    editingTag = null;
    tagInput.setText(null);
  }

  /**
   * Looks up the layout's views and wires the listeners; each listener class keeps this panel as
   * owner and calls back into its package-level fields and methods.
   */
  private void initViews() {
    clearButton = (ImageView)rootView.findViewById(R.id.edit_clear);
    moodScroll = (HorizontalScrollView)rootView.findViewById(R.id.mood_holder);
    tagInput = (EditText)rootView.findViewById(R.id.tag_input);
    tagInput.setInputType(InputType.TYPE_CLASS_TEXT);
    tagInput.setSingleLine(true);
    String add = context.getString(R.string.add);
    // The same add label is set for the enter, done and next action ids; the editor action
    // listener submits on all of these and several others.
    tagInput.setImeActionLabel(add, KeyEvent.KEYCODE_ENTER);
    tagInput.setImeActionLabel(add, EditorInfo.IME_ACTION_DONE);
    tagInput.setImeActionLabel(add, EditorInfo.IME_ACTION_NEXT);
    tagInput.setOnEditorActionListener(new TagEditorActionListener(this));
    tagInput.setOnFocusChangeListener(new TagFocusListener(this));

    gestureDetector = new GestureDetector(context, moodTapListener = new MoodTapListener());

    tagList = (SwipeMenuListView)rootView.findViewById(R.id.tag_list);
    tagList.setAdapter(tagAdapter = new TagAdapter());
    tagList.setDividerHeight(8);
    tagList.setDivider(context.getResources().getDrawable(R.drawable.none));
    tagList.setSelector(R.drawable.button_pressed);

    tagList.setOnItemClickListener(new TagItemClickListener2(this));
    TagMenuCreator creator = new TagMenuCreator(this);

    tagList.setOnMenuItemClickListener(new TagMenuItemListener(this));
    tagList.setMenuCreator(creator);

    moodBar = (LinearLayout)rootView.findViewById(R.id.mood_bar);
    moodBar.setOnTouchListener(new MoodBarTouchListener(this));
    tagList.requestFocus();

    clearButton.setOnClickListener(new ClearClickListener2(this));

  }

  /**
   * Rebuilds the mood tag for the chosen index (4 gives #lol#), or returns null when none is
   * chosen.
   */
  private String selectedMoodTag() {
    if (selectedMood >= 0) {
      return String.format(Locale.US, "#%s#", moods[selectedMood]);
    }
    return null;
  }

  /**
   * Adds one icon per mood only while the bar is empty, so showing the panel again reuses them;
   * the current selectedMood's icon gets the chosen margins.
   */
  private void addMoodIcons() {
    if (moodBar.getChildCount() <= 0 ) {
      Drawable d;
      int i, size = moods.length;
      int w = (int)(ScreenLayout.density * 48 + 0.5);
      int h = (int)(ScreenLayout.density * 44 + 0.5);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
      lp.setMargins(2, 16, 2, 0);
      LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(w, h);
      lp2.setMargins(2, 0, 2, 16);

      for (i = 0; i < size; i++) {
        ImageView v;
        v = new ImageView(context);
        v.setScaleType(ScaleType.CENTER_INSIDE);
        if (i == selectedMood) {
          v.setLayoutParams(lp2);
        } else {
          v.setLayoutParams(lp);
        }
        String mood = moods[i];
        // Index 13 loads the drawable named secret instead of its mood name.
        if (i == 13) {
          mood = "secret";
        }
        d = ThemeResources.getNamedDrawable(mood);
        v.setImageDrawable(d);
        moodBar.addView(v);
      }
    }
  }

  /**
   * Every stored tag missing from both lists is sent as deleted. The union of both lists is sent
   * as the surviving set, along with renames and the loaded tag map, to the application's
   * applyTagChanges. renamedTags is still null if nothing was renamed.
   */
  private void persistTags() {

    // Find unused tags
    HashSet<String> sel = new HashSet<String>();
    sel.addAll(selectedTags);
    sel.addAll(suggestedTags);
    HashSet<String> destroy = new HashSet<String>();
    for (String s : allTags.keySet()) {
      if (!sel.contains(s)) {
        destroy.add(s);
      }
    }

    ((PhotoCalendarApplication)callback.getActivity().getApplication())
      .applyTagChanges(renamedTags, sel, destroy, allTags);
  }

  @Override
  void onHideStart() {
    super.onHideStart();
    if (inputMethod.isActive(tagInput)) {
      inputMethod.hideSoftInputFromWindow(tagInput.getWindowToken(), 0);
    }
    clearButton.setOnClickListener(null);
  }

  @Override
  protected View createContentView() {
    return rootView;
  }

  @Override
  public void applyArguments(Bundle state) {
    // The mood returned by applyTags is not needed here, since selectedMood already records it.
    ArrayList<String> list = state.getStringArrayList("tags");
    applyTags(list);
  }

  /**
   * Persists changes first, then appends the mood tag to selectedTags itself, after persistTags
   * has read it, so the bundle's list ends with the mood tag.
   */
  @Override
  public void saveState(Bundle state) {
    persistTags();
    String mood = selectedMoodTag();
    if (mood != null) {
      selectedTags.add(mood);
    }
    state.putStringArrayList("tags", selectedTags);
  }

  @Override
  protected void init() {
  }

  @Override
  public void refresh(Bundle data) {
    super.refresh(data);
    tagAdapter.notifyDataSetChanged();
  }

  /**
   * Icons are added once the show ends, then the bar scrolls so the chosen mood's tile sits at the
   * left edge: at density 2.0 mood 5 scrolls to 5 × 100 = 500 pixels, and no mood scrolls to 0.
   */
  @Override
  protected void onShowEnd() {
    if (moodBar == null) {
    }

    addMoodIcons();

    // Scroll to the location of the selected mood icon
    int itemSize = (int)(ScreenLayout.density * 48 + 0.5) + 4;
    int pos = (selectedMood == -1 ? 0 : selectedMood);
    moodScroll.smoothScrollTo(itemSize * pos, 0);
  }

  /**
   * Reads both lists live, selected rows first and then suggestions, so each list change needs
   * notifyDataSetChanged; only selected rows show the check image.
   */
  class TagAdapter extends BaseAdapter {
    private TagAdapter() {}

    @Override
    public int getCount() {
      return selectedTags.size() + suggestedTags.size();
    }

    @Override
    public Object getItem(int position) {
      return position < selectedTags.size()?selectedTags.get(position):suggestedTags.get(position - selectedTags.size());
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      String t;
      TextView tn;
      ImageView iv;

      // A reused row already holds a tag_cell layout, so only its text and check visibility are
      // reset.
      if (v == null) {
        v = LayoutInflater.from(context).inflate(R.layout.tag_cell, parent, false);
      }
      tn = (TextView)v.findViewById(R.id.tag_name);
      iv = (ImageView)v.findViewById(R.id.tag_check);

      if (position < selectedTags.size()) {
        t = selectedTags.get(position);
        tn.setText(t);
        iv.setVisibility(View.VISIBLE);
      } else {
        t = suggestedTags.get(position - selectedTags.size());
        tn.setText(t);
        iv.setVisibility(View.INVISIBLE);
      }
      return v;
    }
  }

  /**
   * Job posted by deleteTagAt; args hold the tag name, then the row position, in that order.
   */
  static class TagRemover extends MyJob<Object> {
    final TagView tagView;

    TagRemover(TagView tagView, Object... objArr) {
      super(objArr);
      this.tagView = tagView;
    }

    @Override
    public void run() {
      String oldName = (String) args[0];
      int type = (Integer) args[1];
      tagView.removeTag(type, oldName);
    }
  }

  /**
   * Job posted by editTagAt to begin renaming the tag held in args[0].
   */
  static class TagEditStarter extends MyJob<String> {
    final TagView tagView;

    TagEditStarter(TagView tagView, String... objArr) {
      super(objArr);
      this.tagView = tagView;
    }

    @Override
    public void run() {
      tagView.startEditing(args[0]);
    }
  }

  /**
   * Job posted by toggleTagAt; it refreshes the list before scrolling so the target row exists.
   */
  static class TagListScroller extends MyJob<Integer> {
    final TagView tagView;

    TagListScroller(TagView tagView, Integer... tags) {
      super(tags);
      this.tagView = tagView;
    }

    @Override
    public void run() {
      int position = (args[0]);
      tagView.tagAdapter.notifyDataSetChanged();
      tagView.tagList.smoothScrollToPosition(position);
    }
  }

}
