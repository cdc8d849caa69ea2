/*
 * Shows a blocking progress dialog with a title, a message and a ProgressWheel, and lets the
 * caller update them while it is shown. newInstance packs the message, its string resource id, an
 * action code and an optional title into the arguments, and onCreateView reads them back with
 * fallbacks. The setters act only on views held from onCreateView, so before then or after
 * cancelProgress they do nothing. cancelProgress tells the hosting BaseActivity that the popup
 * closed, with id -1, and then dismisses.
 */
package com.brilaro.PhotoMemes.gui;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brilaro.PhotoMemes.R;
import com.pnikosis.materialishprogress.ProgressWheel;

public class ProgressDialogFragment extends ContentDialogFragment {
	private ProgressWheel progressWheel = null;
	private TextView messageView = null;
	private ViewGroup rootView = null;
	
	public static ProgressDialogFragment newInstance(String message, int msgId, int action, String title) {
		ProgressDialogFragment f = new ProgressDialogFragment();
		Bundle args = new Bundle();
		// msgid is always stored. msg, when given, is used in its place.
		args.putInt("msgid", msgId);
		
		if (message != null)
			args.putString("msg", message);
		args.putInt("action", action);
		
		if (title != null)
			args.putString("title", title);
		 
		f.setArguments(args);
		f.setCancelable(false);
		
		return f;
	}
	
	public void cancelProgress() {
		// References are dropped first, so any later setter call does nothing after dismissal.
		messageView = null;
		progressWheel = null;
		((BaseActivity) getActivity()).onPopupClosed(-1);
		dismiss();
	}

	public void setProgress(float progress) {
		if (progressWheel != null)
			progressWheel.setProgress(progress);
	}
	
	public void setMessageTextSize(int size) {
		// TextView.setTextSize(float) treats the value as scaled pixels.
		if (messageView != null)
			messageView.setTextSize(size);
	}
	
	public void setMessage(String message) {
		if (messageView != null)
			messageView.setText(message);
	}
	
	public void setSpinnerMode(boolean spinner) {
		// true starts indeterminate spinning and false stops it. Before the wheel exists, nothing
		// happens.
		if (progressWheel != null && spinner)
			progressWheel.spin();
		else if (progressWheel != null)
			progressWheel.stopSpinning();
	}


	@Override
	public ViewGroup getContentView() {
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set here because the dialog's window exists only after onCreateDialog.
		getDialog().getWindow().getAttributes().windowAnimations = R.style.zoomFadeDialogAnimation;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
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
		View vv = inflater.inflate(com.brilaro.PhotoMemes.R.layout.progress_materialdialog, container, false);
		TextView titleView = (TextView) vv.findViewById(R.id.title);
		messageView = (TextView) vv.findViewById(R.id.message);
		
		int msgId = getArguments().getInt("msgid");
		String msg = getArguments().getString("msg");
		String title = getArguments().getString("title");
		
		// A missing title falls back to the default progress title string, and a missing msg falls
		// back to the string resource msgid.
		if (title != null)
			titleView.setText(title);
		else
			titleView.setText(R.string.title_progress_dialog);
		
		if (msg == null) {
			msg = getActivity().getString(msgId);
		}
		messageView.setText(msg);
		progressWheel = (ProgressWheel) vv.findViewById(R.id.progress_wheel);
		progressWheel.setBarColor(Color.BLUE);
		// The wheel starts spinning at once. setProgress and setSpinnerMode change it later.
		progressWheel.spin();
		this.rootView = (ViewGroup) vv;
		return vv;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		// getDialog() is null when the fragment is not shown as a dialog, and in that case the
		// window setup is skipped.
		if (dialog != null) {

			dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
			lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			lp.dimAmount = 0.3f;
		}
	}
}
