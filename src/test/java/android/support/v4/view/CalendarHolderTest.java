/*
 * Robolectric tests that build a CalendarHolder in a set-up FragmentActivity, with a Pages adapter
 * and a Recorder listener. They check page selection across a change to the list, page layout
 * below full scale, and tap reporting with touch on and off.
 */
package android.support.v4.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.MyFragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's pager with its tag-keyed fragment adapter, as the home, shared and zoom screens use them. */
@RunWith(RobolectricTestRunner.class)
public class CalendarHolderTest {

    /**
     * Each page is a bare TextView, which is enough for the pager to measure and place.
     */
    public static class PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new TextView(inflater.getContext());
        }
    }

    /**
     * Tags set both the position and the identity of each page. getItemPosition maps a fragment
     * back by its tag, so a removed tag gives POSITION_NONE and a kept one its new index.
     */
    static class Pages extends MyFragmentStatePagerAdapter {
        final ArrayList<String> tags;

        Pages(FragmentManager fm, String... tags) {
            super(fm);
            this.tags = new ArrayList<String>(Arrays.asList(tags));
        }

        Fragment fragment(String tag) {
            // Returns what the adapter's mFragments holds for the tag, which the tests use to
            // compare fragment instances.
            return mFragments.get(tag);
        }

        @Override
        public String getFragmentTag(int position) {
            return tags.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new fragment on every call, so assertSame on a tag's fragment shows that
            // the adapter kept the first one.
            return new PageFragment();
        }

        @Override
        public int getCount() {
            return tags.size();
        }

        @Override
        public int getItemPosition(Object object) {
            int pos = tags.indexOf(((Fragment) object).getTag());
            return pos < 0 ? POSITION_NONE : pos;
        }
    }

    /**
     * Records each callback so that the tests can assert how often it came and with what value.
     */
    static class Recorder extends CalendarHolder.SimpleOnPageChangeListener {
        final ArrayList<Integer> selected = new ArrayList<Integer>();
        int updates;
        int clicks;

        @Override
        public void onPageSelected(int position) {
            selected.add(position);
        }

        @Override
        public void onPageUpdated() {
            updates++;
        }

        @Override
        public void onPageClicked(float x, float y) {
            clicks++;
        }
    }

    private CalendarHolder holder;
    private Pages pages;
    private Recorder listener;

    private void showPager(String... tags) {
        // setup() takes the activity through its lifecycle, so fragment transactions can run in
        // it.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        holder = new CalendarHolder(activity, null);
        holder.setId(View.generateViewId());
        activity.setContentView(holder);
        pages = new Pages(activity.getSupportFragmentManager(), tags);
        listener = new Recorder();
        holder.setOnPageChangeListener(listener);
        // Position 1 is shown first, so "b" is the current page after setup.
        holder.setAdapter(pages, 1);
        // Idling the main looper lets posted layout and fragment work finish before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pagesAreSelectedAndKeepTheirFragmentsByTagWhenTheListChanges() {
        showPager("a", "b", "c");
        assertEquals(1, holder.getCurrentItem());
        assertTrue(pages.fragment("b").isAdded());

        holder.setCurrentItem(2, false);
        assertEquals(Integer.valueOf(2), listener.selected.get(listener.selected.size() - 1));
        Fragment c = pages.fragment("c");
        assertNotNull(c);

        // The first page leaves the list: "c" moves to position 1 and keeps its fragment.
        pages.tags.remove("a");
        pages.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        // One notifyDataSetChanged gives exactly one onPageUpdated.
        assertEquals(1, listener.updates);
        // With "a" gone the tags are b and c, so the index of c goes from 2 to 1 and the pager
        // follows it.
        assertEquals(1, holder.getCurrentItem());
        assertEquals(Integer.valueOf(1), listener.selected.get(listener.selected.size() - 1));
        assertSame(c, pages.fragment("c"));
    }

    @Test
    public void belowFullScaleThePagesTakeThePageWidthAndTheNeighboursShowBeside() {
        showPager("a", "b", "c");
        int width = holder.getWidth();
        assertTrue(width > 0);
        View page = pages.fragment("b").getView();
        assertEquals(width, page.getWidth());

        holder.setScale(0.5f, 1.0f);
        holder.setPageWidth(width / 2);
        shadowOf(Looper.getMainLooper()).idle();
        // A 480-pixel pager, for example, gives pages 240 pixels wide.
        assertEquals(width / 2, page.getWidth());
        // The current page is centred, with a quarter of the pager left for each neighbour.
        assertEquals(width / 4, page.getLeft() - holder.getScrollX());
        assertEquals(width / 4 + width / 2, pages.fragment("c").getView().getLeft() - holder.getScrollX());
    }

    @Test
    public void aTapIsReportedAsAPageClickOnlyWhileTouchIsEnabled() {
        showPager("a", "b");
        // A down and an up at the same spot, 10 ms apart, count as a tap.
        tap();
        assertEquals(1, listener.clicks);

        holder.enableTouchEvent(false);
        tap();
        assertEquals(1, listener.clicks);
        // With touch disabled, the pager also declines to intercept a new gesture.
        assertFalse(holder.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis())));
    }

    private void tap() {
        long now = SystemClock.uptimeMillis();
        holder.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, now));
        holder.dispatchTouchEvent(event(MotionEvent.ACTION_UP, now));
    }

    private static MotionEvent event(int action, long downTime) {
        // Each event sits at (20,20) with an event time 10 ms after its down time; both events of
        // a tap share one down time.
        return MotionEvent.obtain(downTime, downTime + 10, action, 20, 20, 0);
    }
}
