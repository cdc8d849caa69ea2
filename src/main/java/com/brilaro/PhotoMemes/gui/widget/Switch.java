/*
 * Draws a two-state toggle at the right edge of a CompoundButton. An off-track drawable and an
 * on-track drawable are drawn under a thumb that sits at thumbPosition, which runs from 0 (off) to
 * getThumbScrollRange() (on). onMeasure sizes the switch from the drawables, onLayout places its
 * rectangle and snaps thumbPosition to the checked state, and onDraw splits the track at the thumb
 * so each side shows its own drawable and text. Touch handling moves through idle, down and
 * dragging modes; a release while dragging chooses the new state from fling speed or from which
 * half the thumb ended in.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.ThemeResources;

public class Switch extends CompoundButton {

	/**
	 * Merged into the drawable state while checked; onCreateDrawableState reserves the one extra
	 * slot it needs.
	 */
	private static final int[] STATE_CHECKED_SET = { android.R.attr.state_checked };

	// touchMode values.
	private static final int TOUCH_MODE_IDLE = 0;
	private static final int TOUCH_MODE_DOWN = 1;
	private static final int TOUCH_MODE_DRAGGING = 2;

	/**
	 * Loaded from ThemeResources in the constructor; offTrackDrawable also supplies the track
	 * padding and the switch height.
	 */
	private final Drawable thumbDrawable, onTrackDrawable, offTrackDrawable;
	private final TextPaint textPaint;
	/**
	 * Receives every event passed to onTouchEvent; only handleRelease reads a velocity from it.
	 */
	private final VelocityTracker velocityTracker = VelocityTracker.obtain();
	/**
	 * Serves two purposes: it widens the thumb hit box, and it is the distance a press must move
	 * before dragging starts.
	 */
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int minSwitchWidth;
	/**
	 * Scratch rectangle shared by isThumbHit, getThumbScrollRange and onMeasure; its contents are
	 * valid only right after the getPadding call that filled it.
	 */
	private final Rect paddingRect = new Rect();

	/**
	 * While dragging, touchDownX is moved to the last x that moved the thumb, so each MOVE applies
	 * only the delta since the previous one.
	 */
	private float touchDownX, touchDownY;

	private int touchMode;
	private int thumbWidth;
	private int switchWidth;
	private int switchHeight;
	/**
	 * These four fields hold the whole switch rectangle set by onLayout; the thumb itself is found
	 * by adding thumbPosition to thumbLeft.
	 */
	private int thumbLeft;
	private int thumbTop;
	private int thumbRight;
	private int thumbBottom;
	private final int baseMargin = 0;
	private final int baseOffset = 0;
	/**
	 * Pixel offset of the thumb from the switch's left edge, kept within 0..getThumbScrollRange().
	 */
	private float thumbPosition;

	private String textOn;
	private String textOff;

	public Switch(Context context) {
		this(context, null);
	}

	public Switch(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Switch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		textPaint = ThemeResources.switchTextPaint;
		thumbDrawable = ThemeResources.getDrawable2(R.drawable.switch_handle);
		offTrackDrawable = ThemeResources.getDrawable2(R.drawable.switch_off);
		onTrackDrawable = ThemeResources.getDrawable2(R.drawable.switch_on);

		// 71 dp converted to pixels with rounding; for example, density 1.5 gives 107.
		minSwitchWidth = (int) (ScreenLayout.density * 71 + 0.5);

		final ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		minFlingVelocity = config.getScaledMinimumFlingVelocity();

		// setChecked re-syncs thumbPosition with the initial checked state; onLayout computes it
		// again once the sizes are measured.
		refreshDrawableState();
		setChecked(isChecked());
	}

	/**
	 * Hands CompoundButton a copy of the event marked CANCEL, so the press it started ends without
	 * its own click toggling the state; the copy is recycled afterwards.
	 */
	private void sendCancelEvent(MotionEvent event) {
		final MotionEvent cancelEvent = MotionEvent.obtain(event);
		cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancelEvent);
		cancelEvent.recycle();
	}

	private void applyChecked(boolean checked) {
		setChecked(checked);
	}

	/**
	 * The hit box is the thumb's current rectangle, shifted left by touchSlop and padded by the
	 * thumb's drawable padding, over the full track height. Example: thumbLeft 100, thumbPosition
	 * 40.4 (rounded to 40), slop 8, thumb width 30, padding 2+2 gives x strictly between 132 and
	 * 174.
	 */
	private boolean isThumbHit(float x, float y) {
		thumbDrawable.getPadding(paddingRect);

		final int thumbTop = this.thumbTop - touchSlop;
		final int thumbLeft = this.thumbLeft + (int) (thumbPosition + 0.5f) - touchSlop;
		final int thumbRight = thumbLeft + thumbWidth + paddingRect.left + paddingRect.right + touchSlop;
		final int thumbBottom = this.thumbBottom + touchSlop;

		return x > thumbLeft && x < thumbRight && y > thumbTop && y < thumbBottom;
	}

	/**
	 * The mode goes idle first, and the cancel reaches super before the state is chosen. Only an
	 * UP while enabled commits a change. Velocity is in pixels per second: above minFlingVelocity,
	 * the direction decides (rightward means on); otherwise the midpoint rule decides. On CANCEL
	 * or when disabled, re-applying the current state snaps the thumb back to its end.
	 */
	private void handleRelease(MotionEvent event) {
		touchMode = TOUCH_MODE_IDLE;

		final boolean commitChange = event.getAction() == MotionEvent.ACTION_UP && isEnabled();
		sendCancelEvent(event);

		if (commitChange) {
			velocityTracker.computeCurrentVelocity(1000);
			final float xvel = velocityTracker.getXVelocity();
			boolean newState;

			if (Math.abs(xvel) > minFlingVelocity) {
				newState = xvel > 0;
			} else {
				newState = getTargetCheckedState();
			}

			applyChecked(newState);
		} else {
			applyChecked(isChecked());
		}
	}

	/**
	 * Integer division: with a range of 41 the midpoint is 20, so a thumbPosition of 20.0 counts
	 * as on.
	 */
	private boolean getTargetCheckedState() {
		return thumbPosition >= getThumbScrollRange() / 2;
	}

	/**
	 * Travel equals switch width minus thumb width minus the track's side padding; for example,
	 * 107 - 40 - 4 - 4 = 59.
	 */
	private int getThumbScrollRange() {
		if (offTrackDrawable == null)
			return 0;
		offTrackDrawable.getPadding(paddingRect);
		return switchWidth - thumbWidth - paddingRect.left - paddingRect.right;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// Pushes the view's drawable state, including checked, to the thumb and the off track
		// before redrawing.
		final int[] state = getDrawableState();
		if (thumbDrawable != null)
			thumbDrawable.setState(state);
		if (offTrackDrawable != null)
			offTrackDrawable.setState(state);

		invalidate();
	}

	@Override
	public int getCompoundPaddingRight() {
		// Reserves switchWidth on the right, so the button's own text layout leaves room for the
		// switch drawn at that edge.
		int padding = super.getCompoundPaddingRight() + switchWidth;
		if (!TextUtils.isEmpty(getText())) {
			padding += 0;
		}

		return padding;
	}

	public CharSequence getTextOff() {
		return textOff;
	}

	public CharSequence getTextOn() {
		return textOn;
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Asks for one extra slot so that state_checked can be merged in.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked())
			mergeDrawableStates(drawableState, STATE_CHECKED_SET);
		return drawableState;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final int switchLeft = thumbLeft;
		final int switchTop = thumbTop;
		final int switchRight = thumbRight;
		final int switchBottom = thumbBottom;

		// thumbPosition is rounded to whole pixels; at exactly 0 or exactly range, a single track
		// is drawn whole.
		final int pos = (int) (thumbPosition + 0.5f);
		final int range = getThumbScrollRange();

		onTrackDrawable.setBounds(switchLeft, switchTop, switchRight, switchBottom);
		offTrackDrawable.setBounds(switchLeft, switchTop, switchRight, switchBottom);

		// Clip left/right side by drawing both sides of the track
		if (pos == 0) {
			// Track at off state
			offTrackDrawable.draw(canvas);
			// The off text is centred in the area to the right of the thumb's off position.
			// Because ascent is negative, subtracting half of it lowers the baseline so the glyphs
			// sit about the vertical middle.
			canvas.drawText(textOff, switchLeft + thumbWidth + range / 2.f, switchTop + (switchBottom - switchTop) / 2.f
					- textPaint.ascent() / 2, textPaint);
		} else if (pos == range) {
			// Track at on state
			onTrackDrawable.draw(canvas);
			// The on text is centred in the area to the left of the thumb's on position.
			canvas.drawText(textOn, switchLeft + range / 2.f,
					switchTop + (switchBottom - switchTop) / 2.f - textPaint.ascent() / 2, textPaint);
		} else {
			// Mid-drag, the on track shows left of the thumb's centre and the off track right of
			// it. For example, pos 30 with thumb width 40 splits at switchLeft + 50.
			canvas.save();
			canvas.clipRect(switchLeft, switchTop, switchLeft + pos + thumbWidth / 2, switchBottom);
			onTrackDrawable.draw(canvas);
			canvas.drawText(textOn, switchLeft + range / 2.f,
					switchTop + (switchBottom - switchTop) / 2.f - textPaint.ascent() / 2, textPaint);
			canvas.restore();
			canvas.save();
			canvas.clipRect(switchLeft + pos + thumbWidth / 2, switchTop, switchRight, switchBottom);
			offTrackDrawable.draw(canvas);
			canvas.drawText(textOff, switchLeft + thumbWidth + range / 2.f, switchTop
					+ (switchBottom - switchTop) / 2.f - textPaint.ascent() / 2, textPaint);
			canvas.restore();
		}

		canvas.save();
		// The thumb is drawn last, over both track halves, at the rounded position.
		thumbDrawable.setBounds(switchLeft + pos, switchTop, switchLeft + pos + thumbWidth, switchBottom);
		thumbDrawable.draw(canvas);
		canvas.restore();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Any dragged position is replaced by the end matching isChecked(). The switch top then
		// follows the vertical gravity, and unknown gravities fall through to TOP.
		thumbPosition = isChecked() ? getThumbScrollRange() : 0;
		final int width = getWidth();
		final int height = getHeight();

		int switchTop;
		int switchBottom;
		switch (getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
		default:
		case Gravity.TOP:
			switchTop = getPaddingTop();
			switchBottom = switchTop + switchHeight;
			break;

		case Gravity.CENTER_VERTICAL:
			// Example: padding top 4, height 60, padding bottom 4 and switch height 30 give (4 +
			// 60 - 4) / 2 - 15 = 15.
			switchTop = (getPaddingTop() + height - getPaddingBottom()) / 2 - switchHeight / 2;
			switchBottom = switchTop + switchHeight;
			break;

		case Gravity.BOTTOM:
			switchBottom = height - getPaddingBottom();
			switchTop = switchBottom - switchHeight;
			break;
		}

		// The switch is pinned to the right edge, inside the right padding.
		final int switchRight = width - getPaddingRight();
		final int switchLeft = switchRight - switchWidth;

		thumbLeft = switchLeft;
		thumbTop = switchTop;
		thumbBottom = switchBottom;
		thumbRight = switchRight;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is the larger of 71 dp and any width from setSwitchWidth; height is the off
		// track's intrinsic height. Both are stored before super.onMeasure, which reads
		// switchWidth through getCompoundPaddingRight.
		offTrackDrawable.getPadding(paddingRect);
		final int switchWidth = Math.max(minSwitchWidth, this.switchWidth);
		final int switchHeight = offTrackDrawable.getIntrinsicHeight();

		thumbWidth = thumbDrawable.getIntrinsicWidth();
		this.switchWidth = switchWidth;
		this.switchHeight = switchHeight;

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The measured height is raised to fit the track. From API 11, getMeasuredWidthAndState
		// keeps the width's measurement state bits.
		if (getMeasuredHeight() < switchHeight) {
			if (Build.VERSION.SDK_INT < 11) {
				setMeasuredDimension(getMeasuredWidth(), switchHeight);
			} else {
				setMeasuredDimension(getMeasuredWidthAndState(), switchHeight);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		velocityTracker.addMovement(event);
		// getActionMasked exists only from API 8; earlier levels use the raw action.
		final int action = Build.VERSION.SDK_INT < 8 ? event.getAction() : event.getActionMasked();
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			final float x = event.getX();
			final float y = event.getY();
			// A down is claimed only on the thumb while enabled. Returning true keeps the rest of
			// the gesture here; any other down goes to super, which handles a plain click.
			if (isEnabled() && isThumbHit(x, y)) {
				touchMode = TOUCH_MODE_DOWN;
				touchDownX = x;
				touchDownY = y;
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}
			break;
		}

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			// A release without a drag resets the mode and falls through to super, so a tap still
			// behaves as a CompoundButton click.
			if (touchMode == TOUCH_MODE_DRAGGING) {
				handleRelease(event);
				return true;
			}
			touchMode = TOUCH_MODE_IDLE;
			velocityTracker.clear();
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			switch (touchMode) {
			case TOUCH_MODE_DOWN: {
				final float x = event.getX();
				final float y = event.getY();
				// Moving past the slop on either axis starts the drag. Resetting touchDownX keeps
				// the thumb from jumping by the slop distance.
				if (Math.abs(x - touchDownX) > touchSlop || Math.abs(y - touchDownY) > touchSlop) {
					touchMode = TOUCH_MODE_DRAGGING;
					getParent().requestDisallowInterceptTouchEvent(true);
					touchDownX = x;
					touchDownY = y;
					return true;
				}
				break;
			}

			case TOUCH_MODE_DRAGGING: {
				final float x = event.getX();
				final float dx = x - touchDownX;
				// The position is clamped to 0..range; for example, position 50 plus dx 20 with a
				// range of 59 gives 59.
				float newPos = Math.max(0, Math.min(thumbPosition + dx, getThumbScrollRange()));

				if (newPos != thumbPosition) {
					thumbPosition = newPos;
					touchDownX = x;
					invalidate();
				}
				// Returns true even without movement, so super never sees drag moves.
				return true;
			}
			}
			break;
		}
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);

		// The thumb is snapped to the end for the new state. Before the first measure, the range
		// is computed from unset sizes, and onLayout recomputes it later.
		thumbPosition = checked ? getThumbScrollRange() : 0;
		invalidate();
	}

	/**
	 * Acts as a lower bound of 71 dp at the next measure; this setter does not request a layout
	 * itself.
	 */
	public void setSwitchWidth(int switchWidth) {
		this.switchWidth = switchWidth;
	}

	/**
	 * Drawn on the off side of the track; there is no invalidate here, so it appears at the next
	 * draw.
	 */
	public void setTextOff(String textOff) {
		this.textOff = textOff;
	}

	public void setTextOn(String textOn) {
		this.textOn = textOn;
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Lets the thumb and the off track schedule redraws against this view.
		return super.verifyDrawable(who) || (who == thumbDrawable) || (who == offTrackDrawable);
	}

}
