/*
 * Base for popup panels: it wraps a subclass's content view in a shared holder with title, guide,
 * cancel and save buttons, and shows it over a modal parent. Subclasses supply the content, read
 * their arguments in applyArguments (reached through setHeaderData), write results in saveState
 * and may block saving in validate. attach adds the views and either animates in through
 * TransitionAnimator or shows at once. The instant flag, set before each transition, tells
 * onTransitionEnd whether to run the show hooks or the hide hook plus registration. Results go to
 * the OverlayListener: setActive needs it set, and the buttons do nothing without it.
 */
package com.brilaro.PhotoMemes.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.util.SoundPlayer;
import com.brilaro.PhotoMemes.util.ThemeResources;

public abstract class OverlayPanel implements TransitionAnimator.TransitionEndListener {

    protected int animDuration = 350;

    public interface OverlayListener {
        void onPopupVisibility(boolean visible, OverlayPanel popup);
        void onPopupRegistered(OverlayPanel popup);
        Rect getAnchorRect(int actionId);
        Activity getActivity();
    }

    /**
     * Action id set by subclasses, such as CalendarListView in applyArguments, and passed to
     * getAnchorRect when animating in; it is 0 until set.
     */
    int mode;

    protected abstract void init();

    protected abstract View createContentView();

    public abstract void applyArguments(Bundle args);

    public abstract void saveState(Bundle data);

    private View popupView = null, contentView = null;
    OverlayListener callback = null;
    Context context = null;
    private FrameLayout cancelButton = null;

    FrameLayout saveButton = null;
    TextView titleView = null, guideView = null;
    private RelativeLayout container = null;

    /**
     * Gates confirm; subclasses override it to keep the panel open on bad input.
     */
    boolean validate() {
        return true;
    }

    final Handler handler = new Handler();

    /**
     * true routes onTransitionEnd to the show branch, false to the hide-and-register branch;
     * showAt, attach, animateIn and setActive each set it before the step they start.
     */
    private boolean instant = true;
    private ViewGroup.LayoutParams layoutParams = null;
    private TransitionAnimator popupLayer = null;

    /**
     * init runs before any subclass field initializer or constructor body, so overrides must not
     * depend on subclass state; bindViews then wires the holder's own views.
     */
    public OverlayPanel(Context context) {
        this.context = context;
        this.popupView = LayoutInflater.from(context).inflate(R.layout.popup_holder, null);
        this.popupLayer = new TransitionAnimator(context);
        init();
        bindViews();
    }

    private void setHintRect(Rect rect, String message) {
    }

    /**
     * Both rects are converted to the modal container's coordinates before animating: with no end
     * rect, the container's global visible rect and origin are used, otherwise endRect and the
     * given point. A start rect at left 100 with an origin x of 40 ends at 60; the caller's
     * startRect is offset in place.
     */
    private void showAt(ViewGroup container, Rect startRect, Rect endRect, Point globalPoint) {
        this.instant = true;
        Rect refRect = new Rect();
        Point refPoint = new Point();
        if (endRect == null) {
            container.getGlobalVisibleRect(refRect, refPoint);
        } else {
            refRect.set(endRect);
            refPoint.x = globalPoint.x;
            refPoint.y = globalPoint.y;
        }
        startRect.offset(-refPoint.x, -refPoint.y);
        refRect.offset(-refPoint.x, -refPoint.y);
        popupLayer.animateBetweenRects(popupView, container, startRect, refRect, this, null);
    }


    private void bindViews() {
        popupView.setBackgroundColor(0xFFFFFFFF);
        this.titleView = (TextView) popupView.findViewById(R.id.popup_title);
        this.guideView = (TextView) popupView.findViewById(R.id.popup_guide);
        this.container = (RelativeLayout) popupView.findViewById(R.id.popup_container);
        this.cancelButton = (FrameLayout) popupView.findViewById(R.id.cancel_btn);
        ImageView iv = (ImageView) cancelButton.findViewById(R.id.button_icon);
        iv.setImageResource(ThemeResources.getThemeDrawableId(null, "x"));
        this.cancelButton.setClickable(true);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     dismissCancelled();
                                                 }
                                             }
        );
        this.cancelButton.setBackgroundColor(0xC0FF0000);

        this.saveButton = (FrameLayout) popupView.findViewById(R.id.save_btn);
        iv = (ImageView) saveButton.findViewById(R.id.button_icon);
        iv.setImageResource(ThemeResources.getThemeDrawableId(null, "accept"));
        this.saveButton.setClickable(true);
        this.saveButton.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   confirm();
                                               }
                                           }
        );
        this.saveButton.setBackgroundColor(0xC00000FF);
    }

    /**
     * Plays sound 0 and reports a hidden, not-saved panel; without a callback the click is
     * ignored.
     */
    private void dismissCancelled() {
        if (callback != null) {
            SoundPlayer.getInstance().playSound(0);
            this.callback.onPopupVisibility(false, this);
        }
    }

    /**
     * Animates from the anchor rect the callback returns for this mode to the popup's current
     * on-screen rect; instant is false, so the end of this transition runs onHideStart and
     * registers the panel.
     */
    private void animateIn() {
        this.instant = false;
        Rect srcRect = callback.getAnchorRect(this.mode);
        Rect dstRect = new Rect();
        Point canvasPoint = new Point();
        this.popupView.getGlobalVisibleRect(dstRect, canvasPoint);
        this.popupLayer.animateBetweenRects(this.popupView, null, srcRect, dstRect, this, null);
    }

    void onHideStart() {
    }

    void onShowStart() {
    }

    private void registerPopup() {
        this.callback.onPopupRegistered(this);
    }

    void onShowEnd() {
    }

    /**
     * After release the animator is gone, so attach and setActive can no longer be used;
     * subclasses call this first and then drop their own listeners.
     */
    public void release() {
        this.callback = null;
        this.popupLayer.reset();
        this.popupLayer = null;
    }

    @Override
    public void onTransitionEnd(Bundle data) {
        // The show branch restores the layout params saved in attach before the show hooks run.
        if (instant) {
            this.popupView.setLayoutParams(layoutParams);
            onShowStart();
            onShowEnd();
        } else {
            onHideStart();
            registerPopup();
        }
    }

    public void attach(ViewGroup modal, ViewGroup.LayoutParams layoutParams, Rect appTopRect, Rect appAbsRect, Point absPoint, boolean powerSave) {
        // This method itself makes the popup visible only on the direct path below, so it is not
        // shown as soon as it is added.
        this.popupView.setVisibility(View.INVISIBLE);

        modal.addView(this.popupView, layoutParams);
        this.layoutParams = layoutParams;
        // createContentView is called on each attach, and the content is pinned to all four sides
        // of the container.
        this.contentView = createContentView();

        RelativeLayout.LayoutParams editParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        editParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        editParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        editParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        editParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        this.container.addView(this.contentView, editParams);

        // With powerSave the panel animates from appTopRect; otherwise it is shown at once and
        // onTransitionEnd is called directly with instant true, so the show hooks run as they
        // would after an animation.
        if (powerSave) {
            showAt(modal, appTopRect, appAbsRect, absPoint);
        } else {
            this.instant = true;
            this.popupView.setVisibility(View.VISIBLE);
            refresh(null);
            onTransitionEnd(null);
        }
    }

    public void setCallback(OverlayListener callback) {
        this.callback = callback;
    }

    /**
     * true animates in from the anchor; false skips the animation and registers the panel straight
     * away, and both paths use the callback.
     */
    public void setActive(boolean flag) {
        if (flag) {
            animateIn();
        } else {
            this.instant = false;

            registerPopup();
        }
    }

    /**
     * The guide line is hidden when missing or empty; the same bundle then goes to the subclass,
     * so title, guide and the subclass keys all travel in one bundle.
     */
    public void setHeaderData(Bundle data) {
        String title = data.getString("title");
        String guide = data.getString("guide");
        this.titleView.setText(title);
        if (guide != null && guide.length() > 0) {
            this.guideView.setText(guide);
            this.guideView.setVisibility(View.VISIBLE);
        } else {
            this.guideView.setVisibility(View.GONE);
        }
        applyArguments(data);
    }

    public void refresh(Bundle data) {
        if (this.instant) {
            setHintRect(null, null);
        }
    }


    public int getMode() {
        return this.mode;
    }

    public View getView() {
        return this.popupView;
    }

    /**
     * Saving needs both a callback and a passing validate; otherwise the click is ignored with no
     * sound.
     */
    void confirm() {
        if (this.callback != null && validate()) {
            SoundPlayer.getInstance().playSound(1);
            this.callback.onPopupVisibility(true, this);
        }
    }
}
