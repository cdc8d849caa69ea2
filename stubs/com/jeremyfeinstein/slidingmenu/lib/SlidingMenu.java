/* Stand-in for the SlidingMenu library (not served by a registry): a menu that lies behind the activity's content.
 * toggle() slides the content aside to show it, or back; with sliding enabled the content can be dragged too. The
 * opened listener hears the open fraction while the content moves, and both listeners hear when it comes to rest. */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_WINDOW = 0;

    /**
     * Unlike the library's OnOpenedListener, which has only onOpened, this one adds
     * onOpenProgress, which moveTo calls on every step of a drag or slide.
     */
    public interface OnOpenedListener {
        void onOpened();

        /** The menu is open by fraction (0 closed, 1 open); returns the fraction it shows. */
        float onOpenProgress(float fraction);
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private static final long SLIDE_MS = 250;

    private final FrameLayout behind;
    private final FrameLayout above;
    private final int touchSlop;
    private final int screenWidth;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private boolean slidingEnabled = true;
    private int behindWidth;
    private OnOpenedListener openedListener;
    private OnClosedListener closedListener;
    private ValueAnimator slide;
    private float downX;
    private float downOffset;
    private boolean dragging;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        behind.setVisibility(INVISIBLE);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        behindWidth = screenWidth * 3 / 4;
    }

    /**
     * Any mode other than LEFT acts as a right-hand menu here. The library also has RIGHT and
     * LEFT_RIGHT, and throws IllegalStateException for any other value.
     */
    public void setMode(int mode) {
        this.mode = mode;
        updateBehindLayout();
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchModeAbove = touchMode;
    }

    public void setSlidingEnabled(boolean enabled) {
        this.slidingEnabled = enabled;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        this.openedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        this.closedListener = listener;
    }

    /** How much of the content stays in view while the menu is open. */
    public void setBehindOffset(int offset) {
        setBehindWidth(screenWidth - offset);
    }

    public void setBehindWidth(int width) {
        behindWidth = Math.max(0, width);
        updateBehindLayout();
    }

    public void setMenu(View menu) {
        behind.removeAllViews();
        behind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Puts this menu into the activity: with SLIDING_WINDOW around the whole window content, title and all, else
     * around the content views.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        // A second attach is silently ignored here, whereas the library throws
        // IllegalStateException when the menu already has a parent.
        if (getParent() != null) {
            return;
        }
        // Any style other than SLIDING_WINDOW is taken as content here. The library accepts only
        // SLIDING_WINDOW and SLIDING_CONTENT and throws IllegalArgumentException for anything
        // else.
        ViewGroup holder = slideStyle == SLIDING_WINDOW
                ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        while (holder.getChildCount() > 0) {
            View child = holder.getChildAt(0);
            holder.removeViewAt(0);
            above.addView(child);
        }
        holder.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private boolean isMenuShowing() {
        return Math.abs(above.getTranslationX()) >= behindWidth && behindWidth > 0;
    }

    public void toggle() {
        slideTo(isMenuShowing() ? 0f : openOffset());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!slidingEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downOffset = above.getTranslationX();
            dragging = false;
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging && canDrag() && Math.abs(ev.getX() - downX) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!slidingEnabled) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downOffset = above.getTranslationX();
                return canDrag();
            case MotionEvent.ACTION_MOVE:
                if (dragging || Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    float open = openOffset();
                    float offset = downOffset + ev.getX() - downX;
                    moveTo(open > 0 ? Math.max(0f, Math.min(open, offset)) : Math.min(0f, Math.max(open, offset)));
                }
                return true;
            default:
                if (dragging) {
                    dragging = false;
                    slideTo(Math.abs(above.getTranslationX()) > behindWidth / 2f ? openOffset() : 0f);
                }
                return true;
        }
    }

    private boolean canDrag() {
        if (isMenuShowing() || touchModeAbove == TOUCHMODE_FULLSCREEN) {
            return true;
        }
        float edge = getWidth() / 20f;
        return mode == LEFT ? downX <= edge : downX >= getWidth() - edge;
    }

    private float openOffset() {
        return mode == LEFT ? behindWidth : -behindWidth;
    }

    private void updateBehindLayout() {
        LayoutParams params = new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT);
        params.gravity = mode == LEFT ? android.view.Gravity.START : android.view.Gravity.END;
        behind.setLayoutParams(params);
    }

    private void slideTo(final float target) {
        if (slide != null) {
            slide.cancel();
        }
        slide = ValueAnimator.ofFloat(above.getTranslationX(), target);
        slide.setDuration(SLIDE_MS);
        slide.addUpdateListener(animation -> {
            moveTo((Float) animation.getAnimatedValue());
            if (animation.getAnimatedFraction() >= 1f) {
                slide = null;
                settled(target);
            }
        });
        slide.start();
    }

    private void moveTo(float offset) {
        above.setTranslationX(offset);
        behind.setVisibility(offset == 0f ? INVISIBLE : VISIBLE);
        if (openedListener != null && behindWidth > 0) {
            openedListener.onOpenProgress(Math.abs(offset) / behindWidth);
        }
    }

    private void settled(float offset) {
        if (offset == 0f) {
            if (closedListener != null) {
                closedListener.onClosed();
            }
        } else if (openedListener != null) {
            openedListener.onOpened();
        }
    }
}
