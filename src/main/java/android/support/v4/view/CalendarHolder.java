/*
 * Extends ViewPager so pages can be narrower than the pager, touch paging can be switched off, and
 * one listener hears taps, size changes and adapter data changes as well as scrolling. onMeasure
 * turns the scale and the page width into equal side padding before ViewPager measures the pages.
 * TapListener reports taps through the stored listener, and onSizeChanged and dataSetChanged
 * forward to it after the base class has run. Being in the support library's package lets the
 * class override the package-private dataSetChanged and call setCurrentItemInternal.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The app's own pager (not a support-library class): a ViewPager whose pages can be narrower than
 * the pager, so the neighbouring pages show beside the current one, with a switch for touch
 * paging and a listener that is also told of taps, size changes and data updates.
 */
public class CalendarHolder extends ViewPager {

	/**
	 * Page listener of the holder: the ViewPager callbacks plus taps on the pager, its size and
	 * data set changes.
	 */
	public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
		/**
		 * Gets the tap position from MotionEvent.getX and getY, in the pager's own coordinates.
		 */
		void onPageClicked(float x, float y);

		void onPageSizeChanged(int width, int height);

		/**
		 * Called after the base class has reconciled the pages with the adapter's new data.
		 */
		void onPageUpdated();
	}

	/**
	 * Does nothing on every callback; subclasses override the ones they need.
	 */
	public static class SimpleOnPageChangeListener implements OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageClicked(float x, float y) {
		}

		@Override
		public void onPageSizeChanged(int width, int height) {
		}

		@Override
		public void onPageUpdated() {
		}
	}

	/**
	 * Reports a tap that no page consumed as a click on the pager.
	 */
	private static class TapListener extends GestureDetector.SimpleOnGestureListener {
		final CalendarHolder holder;

		TapListener(CalendarHolder holder) {
			this.holder = holder;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (holder.pageListener != null) {
				holder.pageListener.onPageClicked(e.getX(), e.getY());
			}
			// onTouchEvent ignores the detector's return value, so the pager still receives every
			// event for paging.
			return true;
		}
	}

	/**
	 * Kept here as well as in the superclass so the extra callbacks can be reached.
	 */
	private OnPageChangeListener pageListener;
	private final GestureDetector tapDetector;
	/**
	 * Only its comparison with 1 matters: below 1, and with a page width set, side padding is
	 * applied.
	 */
	private float scaleX = 1.0f;
	/**
	 * A value of 0 means no narrow pages.
	 */
	private int pageWidth = 0;
	private boolean touchEnabled = true;

	public CalendarHolder(Context context) {
		this(context, null);
	}

	public CalendarHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The detector is fed only from onTouchEvent, so it sees events only while touch is
		// enabled.
		tapDetector = new GestureDetector(context, new TapListener(this));
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		pageListener = listener;
		// The base call keeps the standard ViewPager callbacks in step with the extra ones.
		super.setOnPageChangeListener(listener);
	}

	/**
	 * Sets the adapter and, for a position of 0 or more, the page it starts on. Before the first
	 * layout only that page and its neighbours are created.
	 */
	public void setAdapter(PagerAdapter adapter, int position) {
		setAdapter(adapter);
		// A negative position leaves the pager where setAdapter put it; false jumps to the page
		// without a smooth scroll.
		if (adapter != null && position >= 0) {
			setCurrentItem(position, false);
		}
	}

	/**
	 * Below a horizontal scale of 1 the pages are {@link #setPageWidth(int)} wide and the
	 * neighbours show beside the current page; at 1 a page fills the pager.
	 */
	public void setScale(float x, float y) {
		// Only the x scale is stored; y is not kept.
		scaleX = x;
		requestLayout();
	}

	public void setPageWidth(int width) {
		pageWidth = width;
		requestLayout();
	}

	public void enableTouchEvent(boolean enabled) {
		// Takes effect from the next event, so later events of a drag already under way are
		// refused.
		touchEnabled = enabled;
	}

	/** Jumps to the current page again, laying the pages out anew after a data change. */
	public void showCurrentItem() {
		// Passing true as the last argument forces the positioning even when the item is
		// unchanged, which would otherwise return early.
		setCurrentItemInternal(getCurrentItem(), false, true);
	}

	/** Jumps to the given page without scrolling through the pages between. */
	public void showCurrentItem(int position) {
		setCurrentItemInternal(position, false, true);
	}

	/** Scrolls smoothly back onto the current page. */
	public void moveToCurrentItem() {
		setCurrentItemInternal(getCurrentItem(), true, true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int side = 0;
		// For example, a 1080-wide pager with 720-wide pages at scale 0.8 gets (1080 - 720) / 2 =
		// 180 on each side. At scale 1, or with a page width of 0 or not below the pager width,
		// the side is 0.
		if (scaleX < 1.0f && pageWidth > 0 && pageWidth < width) {
			side = (width - pageWidth) / 2;
		}
		// Padding is reset only when it differs, so each measure does not set it again.
		if (side != getPaddingLeft() || side != getPaddingRight()) {
			setPadding(side, getPaddingTop(), side, getPaddingBottom());
			// With side padding, clipping is turned off so the neighbouring pages draw inside the
			// padding; with none, clipping is restored.
			setClipToPadding(side == 0);
		}
		// The padding must be set first, because the base measure sizes the pages from the width
		// left inside it.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pageListener != null) {
			pageListener.onPageSizeChanged(w, h);
		}
	}

	@Override
	void dataSetChanged() {
		super.dataSetChanged();
		if (pageListener != null) {
			pageListener.onPageUpdated();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With touch off, the pager never takes events from its pages, so the children still get
		// them.
		return touchEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!touchEnabled) {
			// Returning false hands the event back to the parent.
			return false;
		}
		tapDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}
}
