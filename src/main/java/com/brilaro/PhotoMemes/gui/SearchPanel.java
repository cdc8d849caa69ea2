/*
 * Builds and runs a search overlay: it inflates the layout, wires the input listeners and sends
 * queries to a SearchMatcher whose results go into the inner SearchResults model. That model
 * groups matching days under section keys, and SearchResultAdapter flattens the groups into header
 * rows and day rows. startSearch and submitSearch put the panel in a busy state, and
 * showResultCount reveals the list and re-enables the input. PopupAnimator drives showing and
 * hiding, and onAnimationFinished completes each transition. The final close nulls the root view
 * and context, so the panel must not be used after it closes.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.gui.widget.FAImageView;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.util.AnalyticsManager;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.ThemeResources;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class SearchPanel implements PopupAnimator.AnimationCallback {

	/**
	 * searchClosed receives the root view once the closing animation ends. onDayOpened receives a
	 * tapped day together with every day of its group. getActivity2 supplies the activity that
	 * shows the tag dialog fragment.
	 */
	public static interface SearchCallbacks {
		public void searchClosed(View searchView);

		public void onDayOpened(int day, DayInfo info, long model,
				DayInfo[] dayInfos, boolean interactive, int bmpResource);

		public BaseActivity getActivity2();
	}

	/**
	 * Holds the application context, so the panel keeps no activity reference; it is nulled at
	 * teardown.
	 */
	private Context context;
	private View rootView;

	View headerView;
	EditText searchInput;
	private ProgressBar loadingBar;
	private TextView statusText;
	ListView resultList;
	SearchResultAdapter resultAdapter = null;
	ImageView clearButton;
	ImageView moodButton;
	ImageView closeButton = null;

	InputMethodManager inputMethodManager;
	private SearchResults results;
	private SearchMatcher searchTask;
	private PopupAnimator animator;

	/**
	 * Set through setCallbacks; showSearchTagDialog and openDay need it, and release clears it.
	 */
	private SearchCallbacks callbacks;

	public SearchPanel(Context context, PhotoCalendarApplication app) {
		this.context = context.getApplicationContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		rootView = inflater.inflate(R.layout.search, null);
		bindViews();
	}

	private View.OnClickListener moodClickListener;

	/**
	 * Ends a search and restores the controls. With c > 0 the list slides up into the space
	 * between the header's bottom and 32 dp above the root's bottom. Otherwise the close button
	 * moves under the header. Either way the spinner hides, the input, clear and mood controls
	 * return, and the term and count go to analytics. The shown caller passes getTotalCount(), so
	 * c includes header rows.
	 */
	void showResultCount(int c) {
		if (c > 0) {
			resultList.setVisibility(View.VISIBLE);
			String text = context.getString(R.string.search_result, c);
			statusText.setText(text);
			int top = headerView.getTop() + headerView.getHeight();
			int height = rootView.getHeight()
					- top
					- (int) (32 * ScreenLayout.density + 0.5);
			animator.slideInUp(resultList, top, height);
		} else {
			resultList.setVisibility(View.INVISIBLE);
			String text = context.getString(R.string.search_no_result);
			statusText.setText(text);
			applyCloseButtonLayout(6);
		}

		closeButton.setVisibility(View.VISIBLE);

		loadingBar.setVisibility(View.INVISIBLE);
		clearButton.setVisibility(View.VISIBLE);
		searchInput.setEnabled(true);

		moodButton.setImageResource(R.drawable.tag);
		moodButton.setVisibility(View.VISIBLE);
		moodButton.setClickable(true);

		String q = searchInput.getText().toString().trim();
		if (q != null) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("term", q);
			params.put("count", String.valueOf(c));
			AnalyticsManager.getInstance(context).logEvent("search", params);
		}
	}

	/**
	 * Uses the title of the day's calendar entry as the group key and passes the host every day of
	 * that group, with the group size in the bmpResource slot. The title must be one of the
	 * current section keys.
	 */
	void openDay(DayInfo info) {
		long m = info.getCalendar();
		String q = ModelRegistry.getInstance().getCalendarStore(null)
				.findEntry(m).title;
		DayInfo[] idSet = results.getDayInfos(q);
		callbacks.onDayOpened(info.getDay(), info, m, idSet, true, idSet.length);
	}

	/**
	 * Puts the panel in its busy state before handing the query to the matcher. The list and close
	 * button are hidden, the spinner and progress text shown, and the mood icon cleared. The input
	 * and mood clicks stay disabled until showResultCount restores them.
	 */
	void startSearch(String q) {
		headerView.setVisibility(View.VISIBLE);
		resultList.setVisibility(View.INVISIBLE);
		closeButton.setVisibility(View.INVISIBLE);
		loadingBar.setVisibility(View.VISIBLE);
		statusText.setText(context.getString(R.string.search_in_progress));
		moodButton.setImageDrawable(null);
		moodButton.setVisibility(View.INVISIBLE);
		searchTask.search(q);
		searchInput.setEnabled(false);
		moodButton.setClickable(false);
	}

	// Positions the close button for the given layout mode and returns its top offset.
	final int applyCloseButtonLayout(int direction) {
		Resources res = context.getResources();
		int w = res.getDimensionPixelSize(R.dimen.search_close_btn_width);
		int h = res.getDimensionPixelSize(R.dimen.search_close_btn_height);
		int rightMargin = res
				.getDimensionPixelSize(R.dimen.search_close_btn_right_margin);
		int topInvisible = res
				.getDimensionPixelSize(R.dimen.search_close_btn_top_invisible);
		RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(w, h);
		// -1 is RelativeLayout.TRUE and turns the rule on.
		clp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		clp.rightMargin = rightMargin;

		int i = res.getDimensionPixelSize(R.dimen.search_input_height);
		int j = res.getDimensionPixelSize(R.dimen.search_header_height);
		int top = 0;

		// Mode 4 sits the button below the input, raised by topInvisible, and dims the whole panel
		// with half-transparent black.
		if (direction == 4) {
			clp.topMargin = i - topInvisible;
			top = clp.topMargin;
			rootView.setBackgroundColor(0x80000000);
		} else if (direction == 3) {
			// Mode 3 sets no top margin, so the returned top is derived from the current root
			// height minus the button height.
			clp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			top = rootView.getHeight() - h;
		} else {
			clp.topMargin = i + j - topInvisible;
			top = clp.topMargin;
		}

		closeButton.setLayoutParams(clp);

		// onAnimationFinished slides the button down starting from this value.
		return top;
	}

	/**
	 * Runs once from the constructor. It finds the child views, links matcher to results to
	 * adapter, and attaches the listeners.
	 */
	private void bindViews() {
		closeButton = (ImageView) rootView.findViewById(R.id.search_close);
		clearButton = (ImageView) rootView.findViewById(R.id.search_clear);
		searchInput = (EditText) rootView.findViewById(R.id.search_input);
		loadingBar = (ProgressBar) rootView.findViewById(R.id.search_loading);
		statusText = (TextView) rootView.findViewById(R.id.search_status);
		moodButton = (ImageView) rootView.findViewById(R.id.search_mood);
		headerView = rootView.findViewById(R.id.search_header);
		resultList = (ListView) rootView.findViewById(R.id.search_list);

		statusText.setTextColor(ThemeResources.defaultBackgroundColor());

		searchTask = new SearchMatcher(context);
		results = new SearchResults(context);
		// Matcher output goes straight to the results model, which the adapter below reads.
		searchTask.setListener(results);

		resultAdapter = new SearchResultAdapter(context, results);
		resultList.setAdapter(resultAdapter);

		animator = new PopupAnimator();
		// The panel receives animation completions through onAnimationFinished.
		animator.setCallback(SearchPanel.this);

		closeButton.setClickable(true);
		closeButton.setOnClickListener(new SearchCloseListener(this));

		clearButton.setOnClickListener(new SearchClearListener(this));
		closeButton.setVisibility(View.INVISIBLE);
		moodClickListener = new MoodClickListener(this);
		moodButton.setOnClickListener(moodClickListener);

		inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Plain text input with no multi-line flag.
		searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
		searchInput.setOnKeyListener(new SearchKeyListener(this));

		searchInput
				.setOnEditorActionListener(new SearchEditorActionListener(this));

		searchInput.setImeActionLabel(context.getString(R.string.description_search),
				66);
		searchInput.setImeActionLabel(context.getString(R.string.description_search),
				EditorInfo.IME_ACTION_DONE);
		searchInput.setImeActionLabel(context.getString(R.string.description_search),
				EditorInfo.IME_ACTION_NEXT);
		searchInput.setTextColor(0xDE000000);
		searchInput.setOnFocusChangeListener(new SearchFocusListener(this));

		// Starts with a transparent background and only the input showing, until a search or focus
		// change reveals the header.
		resultList.setVisibility(View.INVISIBLE);
		loadingBar.setVisibility(View.INVISIBLE);
		headerView.setVisibility(View.INVISIBLE);
		rootView.setBackgroundColor(0x00000000);

		resultList
				.setDivider(context.getResources().getDrawable(R.drawable.none));
		resultList.setDividerHeight(1);

		resultList.setOnItemClickListener(new SearchResultClickListener(this));
		ThemeResources.applyBackground(resultList, R.drawable.torn_paper, false);

	}

	/**
	 * Hides the keyboard and the mood button, then opens SearchTagFragment through the host
	 * activity. It passes the button's on-screen rectangle under "original_rect" and a title, and
	 * needs callbacks set.
	 */
	void showSearchTagDialog() {
		inputMethodManager.hideSoftInputFromWindow(
				searchInput.getWindowToken(), 0);
		moodButton.setVisibility(View.INVISIBLE);
		Bundle bundle = new Bundle();
		Rect rect = new Rect();
		moodButton.getGlobalVisibleRect(rect);
		bundle.putParcelable("original_rect", rect);
		bundle.putString("title", context.getString(R.string.search_tag));
		SearchTagFragment fragment = new SearchTagFragment();
		fragment.setArguments(bundle);
		callbacks.getActivity2().showFragment(fragment,
				"search tag dialog");
	}

	/**
	 * Drops the host callbacks, the list background and the three click listeners. After this, a
	 * final close no longer calls searchClosed, because onAnimationFinished checks callbacks for
	 * null.
	 */
	public void release() {
		callbacks = null;
		resultList.setBackgroundResource(0);
		clearButton.setOnClickListener(null);
		closeButton.setOnClickListener(null);
		moodButton.setOnClickListener(null);
	}

	/**
	 * Adds the root view to group and flips it in over the group's area. The bounds run from 0,0
	 * to width-1,height-1, for example 0 to 1079 for a 1080-pixel-wide group.
	 */
	public void attachTo(ViewGroup group, RelativeLayout.LayoutParams params) {
		group.addView(rootView, params);
		Rect bound = new Rect();
		bound.left = 0;
		bound.top = 0;
		bound.right = group.getWidth() - 1;
		bound.bottom = group.getHeight() - 1;

		animator.flipIn(rootView, bound);
	}

	public void setCallbacks(SearchCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	/**
	 * Shows results computed elsewhere: it sets the busy state, then feeds them through the same
	 * results path the matcher uses.
	 */
	public void submitSearch(String query, ArrayList<Bundle> result) {
		headerView.setVisibility(View.VISIBLE);
		resultList.setVisibility(View.INVISIBLE);
		closeButton.setVisibility(View.INVISIBLE);
		loadingBar.setVisibility(View.VISIBLE);
		statusText.setText(context.getString(R.string.search_in_progress));
		searchInput.setEnabled(false);

		// A query starting with "#" is logged here and leaves the input empty; any other query is
		// written into the input.
		if (query.startsWith("#")) {
			searchInput.setText(null);

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("term", query);
			// result.size() is read on this branch, so a "#" query needs a non-null list, although
			// onSearchResults itself accepts null.
			params.put("count", String.valueOf(result.size()));
			AnalyticsManager.getInstance(context).logEvent("search", params);
		} else {
			searchInput.setText(query);
		}

		results.onSearchResults(result);
	}

	/**
	 * A hide with direction 2 is the final close: it unhooks the animator, tells the host, then
	 * nulls rootView and context. A show with direction 3 or 4 reveals the close button and slides
	 * it down from the top that applyCloseButtonLayout returns. A show with direction 1 flips the
	 * panel out.
	 */
	@Override
	public void onAnimationFinished(boolean show, int direction) {
		if (!show) {
			if (direction == 2) {
				animator.setCallback(null);
				animator = null;
				resultList.setBackgroundResource(0);
				if (callbacks != null) {
					// Called before rootView is cleared, so the host still receives the view.
					callbacks.searchClosed(rootView);
				}
				rootView = null;
				context = null;
			}
		} else {
			if (direction == 3 || direction == 4) {
				closeButton.setVisibility(View.VISIBLE);
				float h = context.getResources().getDimensionPixelSize(
						R.dimen.search_close_btn_height);

				float topInvisible = applyCloseButtonLayout(direction);
				animator.slideInDown(closeButton, topInvisible, h);
			} else if (direction == 1) {
				animator.flipOut(rootView);
			}
		}
	}

	/**
	 * Re-enables the mood button and, unless results are on screen, asks for the keyboard. If
	 * showSoftInput reports failure, it falls back to a forced toggle.
	 */
	public void showSearchInput() {

		moodButton.setVisibility(View.VISIBLE);
		moodButton.setClickable(true);

		if (resultList.getVisibility() != View.VISIBLE) {
			if (inputMethodManager.showSoftInput(searchInput, 0) == false) {

				inputMethodManager.toggleSoftInput(
						InputMethodManager.SHOW_FORCED, 0);
			}
		}
	}

	/**
	 * Clears the dimmed background, slides the header, list and close button up by the root height
	 * less the input height, then hides the keyboard.
	 */
	public void hideSearch() {
		rootView.setBackgroundColor(0x00000000);
		animator.slideOutUp(headerView, resultList, closeButton, 0,
				rootView.getHeight() - searchInput.getHeight());

		inputMethodManager.hideSoftInputFromWindow(
				searchInput.getWindowToken(), 0);
	}

	// Each section is laid out as one header row followed by its day rows.
	public class SearchResults implements SearchMatcher.SearchTaskListener {

		/**
		 * Section keys in list order; index i pairs with sectionSizes[i].
		 */
		final ArrayList<String> sectionKeys = new ArrayList<String>();
		/**
		 * Maps each key to the days under that section. It is null until first filled and cleared
		 * on an empty result.
		 */
		HashMap<String, ArrayList<DayInfo>> groups;
		final Calendar calendar;
		/**
		 * Day count of each section, not counting its header row. Every position lookup reads it,
		 * so it must be set whenever groups holds entries.
		 */
		int[] sectionSizes = null;

		final SimpleDateFormat dateFormat;

		final Context context;

		final SearchPanel panel = SearchPanel.this;

		public SearchResults(Context context) {
			this.context = context;
			this.calendar = GregorianCalendar.getInstance();
			this.dateFormat = MemeUtils.getTimeFormat(context);
		}

		/**
		 * Number of days under key, shown in the header text; 0 when no groups exist yet.
		 */
		public int getSectionCount(String key) {
			return groups == null ? 0 : groups.get(key).size();
		}

		@Override
		public void onSearchStart() {
		}

		@Override
		public void onSearchResults(ArrayList<Bundle> adata) {
			// Non-empty input is handed to SearchController$SearchModel$1 to execute. Null or
			// empty input clears the sections and reports the resulting zero count at once.
			if (adata != null && adata.size() > 0) {
				new SearchController$SearchModel$1(this).execute(adata);
			} else {
				sectionKeys.clear();
				if (groups != null) {
					groups.clear();
				}
				SearchPanel.this.showResultCount(getTotalCount());
				SearchPanel.this.resultAdapter.notifyDataSetChanged();
			}
		}

		/**
		 * Walks the sections, each spanning size + 1 positions, and a header is the first position
		 * of its span. With sizes {2, 3}, headers sit at 0 and 3, and position 4 falls in 3..6 at
		 * offset 1, so it is a day. Positions past the end return false.
		 */
		public boolean isHeaderPosition(int position) {
			int len = sectionSizes.length;
			int accum = 0;
			for (int i = 0; i < len; i++) {
				int size = sectionSizes[i];
				if (position >= accum && position <= accum + size) {
					return (position - accum) == 0;
				}
				accum += (size + 1);
			}
			return false;
		}

		/**
		 * One header per section plus all days: sizes {2, 3} give 2 + 5 = 7 rows.
		 */
		public int getTotalCount() {
			if (groups == null || groups.size() == 0) {
				return 0;
			}
			int total = sectionSizes.length;
			for (int i = 0; i < sectionSizes.length; i++) {
				total += sectionSizes[i];
			}
			return total;
		}

		/**
		 * Copies the group for key q into an array in list order.
		 */
		public DayInfo[] getDayInfos(String q) {
			ArrayList<DayInfo> list = groups.get(q);
			DayInfo[] ids = new DayInfo[list.size()];
			int i = 0;
			for (DayInfo x : list) {
				ids[i++] = x;
			}
			return ids;
		}

		/**
		 * Returns the section key String for a header row and the DayInfo for a day row. It
		 * returns null when there are no groups or the position is past the end. With sizes {2,
		 * 3}, position 5 lands in section 1 with accum 3, giving index 5 - 3 - 1 = 1, the second
		 * day there.
		 */
		public Object getItemAt(int position) {
			if (groups == null || groups.size() == 0) {
				return null;
			}

			int n = sectionSizes.length;
			int accum = 0;
			for (int i = 0; i < n; i++) {
				int size = sectionSizes[i];
				if (position >= accum && position <= accum + size) {
					String q = sectionKeys.get(i);
					// Index -1 marks the header, since day 0 sits one past accum.
					int index = position - accum - 1;
					if (index == -1) {
						return q;
					} else {
						ArrayList<DayInfo> data = groups.get(q);
						return data.get(index);
					}
				}
				accum += (size + 1);
			}
			return null;
		}

		/**
		 * Same walk as getItemAt: headers, empty results and positions past the end yield -1, and
		 * day rows yield their DayInfo id.
		 */
		public long getItemIdAt(int position) {
			if (groups == null || groups.size() == 0) {
				return -1;
			}

			int n = sectionSizes.length;
			int accum = 0;
			for (int i = 0; i < n; i++) {
				int size = sectionSizes[i];
				if (position >= accum && position <= accum + size) {
					String q = sectionKeys.get(i);
					int index = position - accum - 1;
					if (index == -1) {
						return -1;
					} else {
						ArrayList<DayInfo> data = groups.get(q);
						return data.get(index).getId();
					}
				}
				accum += (size + 1);
			}
			return -1;
		}

	}

	/**
	 * Presents SearchResults as a ListView with two row types, header (0) and day (1), so recycled
	 * views are reused only for rows of their own type. It also tracks scroll state so images are
	 * not loaded while the list moves.
	 */
	class SearchResultAdapter extends BaseAdapter implements
			AbsListView.OnScrollListener,
			AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

		private final Context context;
		private final SearchResults results;

		public SearchResultAdapter(Context context, SearchResults results) {
			this.context = context;
			this.results = results;
		}

		/**
		 * True during a touch scroll or fling; bindDayView then leaves images alone until
		 * scrolling stops.
		 */
		private boolean scrolling = false;

		/**
		 * Reuses view when given; ListView passes only views of the same type, so it is a day
		 * cell.
		 */
		private View getDayView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(context).inflate(
						R.layout.search_cell, null);
			}

			DayInfo info = (DayInfo) getItem(position);
			bindDayView(view, info);

			return view;
		}

		/**
		 * Shows the key with its day count, so a key with 4 days reads "key (4)". Locale.US fixes
		 * the digit style.
		 */
		private void bindHeader(View view, int position) {
			TextView nameView = (TextView) view
					.findViewById(R.id.search_header_name);

			String q = (String) results.getItemAt(position);

			nameView.setText(String.format(Locale.US, "%s (%d)", q,
					results.getSectionCount(q)));
		}

		/**
		 * d packs three fields: d % 100 goes to the day view, and d / 10000 with (d / 100) % 100
		 * form the month text. For d = 10000*Y + 100*M + D it shows D and "Y/MM" with the month
		 * padded to two digits.
		 */
		private void bindDayView(View view, final DayInfo info) {
			TextView weekday = (TextView) view.findViewById(R.id.search_week);
			TextView day = (TextView) view.findViewById(R.id.search_day);
			TextView month = (TextView) view.findViewById(R.id.search_month);
			TextView time = (TextView) view.findViewById(R.id.search_time);
			FAImageView image = (FAImageView) view
					.findViewById(R.id.search_image);
			TextView desc = (TextView) view.findViewById(R.id.search_desc);

			int d = info.getDay();
			day.setText(String.valueOf(d % 100));
			time.setText(info.getLabel());
			weekday.setText(DayInfo.getWeekdayName(info.getWeek(),
					true));
			month.setText(String.format(Locale.US, "%d/%02d", d / 10000,
					(d / 100) % 100));

			// The type picks the image and text. Type 0 shows the description over a cropped
			// image, and type 3 a resource image with "_10_thumb" swapped for "_10_thumb_bk" and
			// the note in its own color. Type 1 shows a fixed audio image with the minute label at
			// getAttrIndex plus any description, and other types show no image.
			int minute = info.getType();
			String uri = info.getPreview();
			String detail = info.getDescription();
			if (minute == 0) {
				desc.setText(detail);
				desc.setTextColor(0x89000000);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else if (minute == 3) {
				uri = ScreenLayout.toResourceUri(uri);
				if (uri.endsWith("_10_thumb")) {
					uri = uri.replaceFirst("_10_thumb", "_10_thumb_bk");
				}
				desc.setText(info.getNote());
				desc.setTextColor(info.getColor());
				image.setScaleType(ImageView.ScaleType.FIT_XY);
			} else if (minute == 1) {
				uri = "resource:audio";
				int index = info.getAttrIndex();
				String labels[] = ModelRegistry.getInstance().getMinuteLabels();
				String moodLabel = labels[index];
				if (detail == null) {
					desc.setText(moodLabel);
				} else {
					desc.setText(moodLabel + " " + detail);
				}
				desc.setTextColor(0x89000000);
				image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			} else {
				uri = null;
			}
			// While scrolling the image is left unchanged, and onScrollStateChanged rebinds
			// visible rows when the list settles; images are capped at 75 dp.
			if (!scrolling) {
				image.setImageUrlWithMax(uri, info.getId(),
						(int) (75 * ScreenLayout.density));
			}
		}

		private View getHeaderView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(context).inflate(
						R.layout.search_header, null);
			}
			bindHeader(view, position);
			return view;
		}

		/**
		 * Returns null for header rows, which lets click handling skip them.
		 */
		public DayInfo getDayInfo(int position) {
			if (results.isHeaderPosition(position)) {
				return null;
			}
			return (DayInfo) results.getItemAt(position);
		}

		@Override
		public int getCount() {
			return results.getTotalCount();
		}

		@Override
		public Object getItem(int position) {
			return results.getItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			return results.getItemIdAt(position);
		}

		/**
		 * Returns 0 for headers and 1 for days; both must stay below the 2 returned by
		 * getViewTypeCount.
		 */
		@Override
		public int getItemViewType(int position) {
			return (results.isHeaderPosition(position)) ? 0 : 1;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			return getItemViewType(position) == 0 ? getHeaderView(position,
					view, parent) : getDayView(position, view, parent);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (results.isHeaderPosition(position)) {

			}
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}

		/**
		 * Touch scroll and fling set scrolling. On idle after scrolling, each visible day row is
		 * rebound so its skipped image loads, with the child index being the position minus the
		 * first visible position.
		 */
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				scrolling = true;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				if (scrolling) {
					scrolling = false;
					int first = view.getFirstVisiblePosition();
					int last = view.getLastVisiblePosition();

					for (int i = first; i <= last; ++i) {
						if (!results.isHeaderPosition(i)) {
							View v = view.getChildAt(i - first);
							DayInfo info = (DayInfo) results.getItemAt(i);
							bindDayView(v, info);
						}
					}

				}
				scrolling = false;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				scrolling = true;
				break;
			}
		}
	}
}
