/*
 * Hosts an OverlayPanel in a full-screen, dimmed, non-cancelable dialog and reports the panel's
 * outcome to the hosting BaseActivity. Subclasses supply the panel through createPresenter.
 * onCreateView builds the panel from the argument bundle or from saved state, registers this
 * fragment as its listener and attaches it centred in a fixed-size area. When the panel reports
 * visibility, the result goes to the activity first. The dialog then closes at once, or, if an
 * anchor rect was given, only deactivates the panel and leaves closing to onPopupRegistered.
 */
package com.brilaro.PhotoMemes.gui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.brilaro.PhotoMemes.R;

public abstract class PopupDialogFragment extends ContentDialogFragment implements OverlayPanel.OverlayListener {
	private RelativeLayout container;
	/**
	 * Holds the arguments on first creation and the saved copy after recreation. It is handed to
	 * the presenter for header data and filled by the presenter with results.
	 */
	Bundle infoBundle = null;

	private OverlayPanel presenter = null;

	/**
	 * Anchor rect passed to the panel and returned by getAnchorRect. When it is null, closing
	 * skips deactivation and dismisses at once.
	 */
	private Rect originalRect = null;
	private boolean firstShow = true;
	
	public PopupDialogFragment() {
		super();
		setCancelable(false);
	}
	
	private void finishPopup()
	{
		// The mode is read before release and before the field is cleared, because the activity
		// callback needs it after the panel is gone.
		int origId = presenter.getMode();
		presenter.release();
		presenter = null;
		((BaseActivity) getActivity()).onPopupClosed(origId);
		dismiss();
	}
	
    protected abstract OverlayPanel createPresenter(Bundle b);

	@Override
	public void onPopupRegistered(OverlayPanel presenter) {
		finishPopup();
	}

	@Override
	public void onPopupVisibility(boolean w, OverlayPanel presenter) {
		BaseActivity activity = (BaseActivity) getActivity();
		// On a positive result the panel writes its state into infoBundle, which is then passed
		// on. Otherwise the activity receives a null bundle with the same mode.
		if (w) {
			presenter.saveState(infoBundle);
			activity.onPopupResult(infoBundle, presenter.getMode());
		} else
			activity.onPopupResult((Bundle) null, presenter.getMode());
		
		if (container != null)
		{
			// Colour 0 is fully transparent, so the container's backdrop is removed before
			// deactivation or dismissal.
			container.setBackgroundColor(0);
		}
		
		// With an original rect the panel animates back before the popup is closed
		if (originalRect != null)
			this.presenter.setActive(false);
		else
			finishPopup();
	}
	
	@Override
	public Rect getAnchorRect(int id) {
		// Returns the same rect for every id.
		return originalRect;
	}
	
	public Activity getHostActivity() {
		return super.getActivity();
	}
	
	public ViewGroup getContentView() {
		return container;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getDialog().getWindow().getAttributes().windowAnimations = R.style.UpDownDialogAnimation;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Translucent theme with no title. The window fills the screen and dims what lies behind
		// it by 30 percent.
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

		Window window = dialog.getWindow();

		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		lp.gravity = Gravity.CENTER;
		lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.3f;
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// After recreation, state comes from onSaveInstanceState rather than the arguments, since
		// the presenter may have written results into infoBundle.
		if (savedInstanceState != null) {
			infoBundle = savedInstanceState.getBundle("info");
			firstShow = false;
			originalRect = savedInstanceState.getParcelable("original_rect");
		} else
		{
			infoBundle = getArguments();
			if (infoBundle != null)
				originalRect = infoBundle.getParcelable("original_rect");
		}

		// The presenter must exist before attach below, and the callback is set so its events
		// reach this fragment.
		presenter = createPresenter(infoBundle);
		presenter.setCallback(this);
		presenter.setHeaderData(infoBundle);

		View vv = inflater.inflate(R.layout.popup_container, container, false);

		this.container = (RelativeLayout) vv;

		int dialogWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.dialog_width);
		int dialogHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.dialog_height);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dialogWidth, dialogHeight);
		// -1 is RelativeLayout.TRUE, which centres the fixed dialog_width by dialog_height area in
		// the container.
		params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

		presenter.attach(this.container, params, originalRect, null, null, false);
		return vv;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// These keys match the ones read back in onCreateView.
		if (infoBundle != null)
			bundle.putBundle("info", infoBundle);
		if (originalRect != null)
			bundle.putParcelable("original_rect", originalRect);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Re-applied in onStart, after the dialog's content is set, so the window fills the
		// screen.
		getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
		lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.3f;
		firstShow = false;
	}

}
