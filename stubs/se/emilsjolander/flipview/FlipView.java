/* Stand-in for the FlipView library (not served by a registry): pages through the views of its adapter, one page
 * at a time. A vertical drag or flipTo() flips to the next or previous page: the old page's buddy (made by the
 * listener) takes its look and folds away over the new page. The pages before and after the current one are kept
 * bound and hidden. */
package se.emilsjolander.flipview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

public class FlipView extends FrameLayout {
    /**
     * Unlike the library's OnFlipListener, which has only onFlippedToPage, this one adds
     * onFlipFinished and createPageView for the buddy-page fold.
     */
    public interface OnFlipListener {
        void onFlippedToPage(FlipView view, int position, long id);

        /** The flip away from page has ended; its buddy is no longer shown. */
        void onFlipFinished(View page, int position);

        /** Makes the buddy page that stands in for a page while it is flipped away. */
        FlipPage createPageView();
    }

    private static final long FLIP_MS = 400;

    private final int touchSlop;
    private OnFlipListener listener;
    private ListAdapter adapter;
    private int currentPage = -1;
    private View prevView;
    private View currentView;
    private View nextView;
    private View buddyView;
    private ObjectAnimator fold;
    private float downX;
    private float downY;
    private boolean dragging;

    public FlipView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnFlipListener(OnFlipListener listener) {
        this.listener = listener;
    }

    public void setAdapter(ListAdapter adapter) {
        setAdapter(adapter, 0);
    }

    public void setAdapter(ListAdapter adapter, int startPage) {
        this.adapter = adapter;
        if (adapter == null) {
            releasePages();
            return;
        }
        currentPage = -1;
        setCurrentPage(startPage);
    }

    /** Lets go of every page view, the buddy too. */
    public void releasePages() {
        endFlip();
        for (View view : new View[] {prevView, currentView, nextView, buddyView}) {
            if (view != null) {
                if (view instanceof FlipPage) {
                    ((FlipPage) view).releasePage(true);
                }
                removeView(view);
            }
        }
        prevView = currentView = nextView = buddyView = null;
        currentPage = -1;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public View getCurrentPageView() {
        return currentView;
    }

    public View getPrevPageView() {
        return prevView;
    }

    public View getNextPageView() {
        return nextView;
    }

    /** Shows page at once, with no flip and no call to the listener. */
    public void setCurrentPage(int page) {
        if (adapter == null || page < 0 || page >= adapter.getCount()) {
            return;
        }
        endFlip();
        currentPage = page;
        currentView = bind(page, currentView);
        prevView = bind(page - 1, prevView);
        nextView = bind(page + 1, nextView);
        showOnly(currentView);
    }

    /** Flips to page, folding the old page away; a page out of range is ignored. */
    public void flipTo(int page) {
        // An out-of-range page is dropped silently here, whereas the library's flipTo throws
        // IllegalArgumentException.
        if (adapter == null || page == currentPage || page < 0 || page >= adapter.getCount()) {
            return;
        }
        if (Math.abs(page - currentPage) != 1) {
            setCurrentPage(page);
            notifyFlipped();
            return;
        }
        endFlip();
        final View oldView = currentView;
        final int oldPage = currentPage;
        boolean forward = page > currentPage;
        if (forward) {
            View recycled = prevView;
            prevView = currentView;
            currentView = nextView;
            nextView = bind(page + 1, recycled);
        } else {
            View recycled = nextView;
            nextView = currentView;
            currentView = prevView;
            prevView = bind(page - 1, recycled);
        }
        currentPage = page;
        showOnly(currentView);
        if (oldView instanceof FlipPage) {
            ((FlipPage) oldView).stopPage();
        }
        View buddy = buddyFor(oldView);
        if (buddy == null) {
            finishFlip(oldView, oldPage);
            return;
        }
        buddy.setVisibility(VISIBLE);
        buddy.bringToFront();
        buddy.setPivotY(forward ? 0f : getHeight());
        fold = ObjectAnimator.ofFloat(buddy, View.ROTATION_X, 0f, forward ? 90f : -90f).setDuration(FLIP_MS);
        fold.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fold = null;
                buddy.setVisibility(INVISIBLE);
                buddy.setRotationX(0f);
                finishFlip(oldView, oldPage);
            }
        });
        fold.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isVerticalDrag(ev)) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging = dragging || isVerticalDrag(ev);
                return true;
            case MotionEvent.ACTION_UP:
                float dy = ev.getY() - downY;
                if (dragging && Math.abs(dy) > 3 * touchSlop) {
                    flipTo(dy < 0 ? currentPage + 1 : currentPage - 1);
                }
                dragging = false;
                return true;
            default:
                dragging = false;
                return true;
        }
    }

    private boolean isVerticalDrag(MotionEvent ev) {
        float dy = Math.abs(ev.getY() - downY);
        boolean active = !(currentView instanceof FlipPage) || ((FlipPage) currentView).isPageActive();
        return active && dy > touchSlop && dy > Math.abs(ev.getX() - downX);
    }

    /** The view of page, made from recycled when there is one; null when page is out of range. */
    private View bind(int page, View recycled) {
        if (page < 0 || page >= adapter.getCount()) {
            if (recycled != null) {
                removeView(recycled);
            }
            return null;
        }
        if (recycled instanceof FlipPage) {
            ((FlipPage) recycled).releasePage(false);
        }
        View view = adapter.getView(page, recycled, this);
        if (view != recycled) {
            if (recycled != null) {
                removeView(recycled);
            }
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        return view;
    }

    private void showOnly(View shown) {
        for (View view : new View[] {prevView, currentView, nextView}) {
            if (view != null) {
                view.setVisibility(view == shown ? VISIBLE : INVISIBLE);
            }
        }
    }

    private View buddyFor(View page) {
        if (listener == null || !(page instanceof FlipPage)) {
            return null;
        }
        if (buddyView == null) {
            FlipPage buddy = listener.createPageView();
            if (!(buddy instanceof View)) {
                return null;
            }
            buddyView = (View) buddy;
            addView(buddyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        ((FlipPage) page).setBuddy(buddyView);
        return buddyView;
    }

    private void endFlip() {
        if (fold != null) {
            fold.end();
        }
    }

    private void finishFlip(View oldView, int oldPage) {
        if (listener != null) {
            listener.onFlipFinished(oldView, oldPage);
        }
        notifyFlipped();
    }

    private void notifyFlipped() {
        if (listener != null && adapter != null && currentPage >= 0) {
            listener.onFlippedToPage(this, currentPage, adapter.getItemId(currentPage));
        }
    }
}
