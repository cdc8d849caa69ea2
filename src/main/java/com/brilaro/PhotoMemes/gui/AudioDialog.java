/*
 * Runs a full-screen dialog that cannot be cancelled and records an audio clip through the
 * application's shared AudioEngine. AudioRecorderView raises the user's actions, which this class
 * forwards to the engine; engine events come back here and are passed on to the view. Tag,
 * reminder and date or time popups are attached over the recorder view and read and write the
 * shared args bundle, while popupShowing lets only one be open at a time. When recording stops
 * with a positive length, args gains the file path, an attribute string and the joined tags and
 * goes to the host under code 7, and closeDialog then detaches the engine listeners and dismisses.
 */
package com.brilaro.PhotoMemes.gui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.AudioEngine;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.engine.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class AudioDialog extends ContentDialogFragment
		implements AudioEngine.PlaybackListener, AudioEngine.RecordListener,
		OverlayPanel.OverlayListener, AudioRecorderView.RecorderCallbacks
{
	/**
	 * This is the source of the user's recorder actions and the target of engine results.
	 * closeDialog releases it and sets it to null, so no callback that touches it may run after
	 * that.
	 */
	private AudioRecorderView recorderView;
	/**
	 * This is the file being recorded. While it is non-null, isRecording reports true and
	 * discardRecording has a file to delete. It is kept across recreation under the filename key.
	 */
	private String audioPath = null;
	/**
	 * This bundle is shared with the popups and holds day, time, time_only, the tag list and
	 * alarm_info; a finished recording adds path and attr. It comes from the arguments, or from
	 * saved state under audio_info.
	 */
	private Bundle args = null;
	private RelativeLayout container = null;
	/**
	 * These hold the day and time captured when the view was created. onHideOverlay writes them
	 * back into args, and they are saved and restored with the instance.
	 */
	private int day = -1;
	private int time = -1;
	/**
	 * This is set when a popup opens and cleared when the popup is removed or closed, so a second
	 * tap cannot stack another popup on top.
	 */
	private boolean popupShowing = false;

	/**
	 * The dialog cannot be cancelled, so back presses and outside touches do not dismiss it; it
	 * ends only through closeDialog.
	 */
	public AudioDialog()
	{
		setCancelable(false);
	}

	/**
	 * The listeners are cleared before dismiss so that engine events no longer reach this
	 * fragment. This needs an attached activity whose type is BaseActivity. The host is told of
	 * the dismissal under code 7, the same code that handleDialogResult uses.
	 */
	private void closeDialog()
	{
		Activity activity = getActivity();
		PhotoCalendarApplication application = (PhotoCalendarApplication)activity.getApplication();
		AudioEngine engine = application.getAudioEngine();
		engine.setRecordListener(null);
		engine.setPlaybackListener(null);
		recorderView.release();
		recorderView = null;
		if (container != null)
			container.setBackgroundColor(0);
		((BaseActivity)activity).onFragmentDismissed(7);
		dismiss();
	}

	/**
	 * The file is deleted off the UI thread. audioPath is cleared right away, so isRecording turns
	 * false even before the delete runs, and then the recorder is detached from the engine.
	 */
	private void discardRecording()
	{
		if (audioPath != null)
			new FileDeleteTask(this).execute(new String[]{audioPath});
		audioPath = null;
		PhotoCalendarApplication application = (PhotoCalendarApplication)getActivity().getApplication();
		AudioEngine engine = application.getAudioEngine();
		engine.detachRecorder();
	}

	// Starts recording into a new file in the media storage
	@Override
	public void onReset()
	{
		PhotoCalendarApplication application = (PhotoCalendarApplication)getActivity().getApplication();
		AudioEngine engine = application.getAudioEngine();
		// The listener is registered before recording starts, so the engine's first record events
		// already reach this dialog.
		engine.setRecordListener(this);
		StorageManager storageManager = StorageManager.getInstance();
		String directory = storageManager.getStoragePath(true);
		// With no storage directory, nothing is started, an error message is shown and audioPath
		// keeps its previous value.
		if (directory != null) {
			audioPath = PhotoDatabase.buildMediaPath(1, 0, false, directory);
			engine.startRecording(audioPath);
		} else
			application.showMessage(R.string.error_no_space, true, 2);
	}

	@Override
	public void onStateChanged(int position)
	{
		Activity activity = getActivity();
		PhotoCalendarApplication application = (PhotoCalendarApplication)activity.getApplication();
		AudioEngine engine = application.getAudioEngine();
		engine.seekTo(position);
	}

	// Shows the tag picker popup
	@Override
	public void onTrashRect(Rect rect)
	{
		// This does nothing while another popup is open.
		if (!popupShowing) {
			popupShowing = true;
			TagView popup = new TagView(getActivity());
			popup.setCallback(this);
			Bundle options = new Bundle();
			// The popup gets the current tag list from args; its choice is written back only
			// through saveState in onPopupVisibility.
			options.putStringArrayList("tags", args.getStringArrayList("tags"));
			options.putString("title", getActivity().getString(R.string.description_set_tag));
			popup.setHeaderData(options);
			// The popup fills the whole recorder view on all four sides, and rect only anchors it.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			popup.attach((RelativeLayout) recorderView.getView(), layoutParams, rect,
					null, null, false);
		}
	}

	/**
	 * Removes the overlay's view from the recorder view, releases the overlay and redraws. It then
	 * clears the guard so the next popup can open.
	 */
	@Override
	public void onPopupRegistered(OverlayPanel overlay)
	{
		View view = overlay.getView();
		view.setVisibility(View.GONE);
		ViewGroup group = (ViewGroup) recorderView.getView();
		group.removeView(view);
		overlay.release();
		recorderView.getView().invalidate();
		popupShowing = false;
	}

	/**
	 * Engine completion callback: path and aborted are ignored, and the recorder view is reset.
	 */
	@Override
	public void onFinished(String path, boolean aborted)
	{
		recorderView.onReset();
	}

	@Override
	public void onPreparedChanged(boolean value)
	{
		recorderView.onPlayResult(value);
	}

	/**
	 * On ok, the popup writes its state into args, and the view's icons then follow which of
	 * alarm_info and tags are present. On cancel, args is left untouched. Either way, the popup is
	 * deactivated and the guard cleared.
	 */
	@Override
	public void onPopupVisibility(boolean ok, OverlayPanel popup)
	{
		if (ok) {
			popup.saveState(args);
			recorderView.setTagState(args.containsKey("alarm_info"), args.containsKey("tags"));
		}
		popup.setActive(false);
		popupShowing = false;
	}

	@Override
	public Rect getAnchorRect(int which)
	{
		return recorderView.getButtonRect(which);
	}

	/**
	 * Only stops the engine's recording; playback of the file starts from onRecordStart.
	 */
	@Override
	public void onPlay()
	{
		Activity activity = getActivity();
		PhotoCalendarApplication application = (PhotoCalendarApplication)activity.getApplication();
		AudioEngine engine = application.getAudioEngine();
		engine.stopRecording();
	}

	// Shows the reminder picker popup
	@Override
	public void onTagRect(Rect rect)
	{
		if (!popupShowing) {
			popupShowing = true;
			CalendarListView popup = new CalendarListView(getActivity(), 3);
			popup.setCallback(this);
			// An existing alarm_info bundle is reused as it is, so the popup edits the stored
			// reminder. Defaults are built only when none exists.
			Bundle options = args.getBundle("alarm_info");
			if (options == null) {
				options = new Bundle();
				Calendar initialDate = GregorianCalendar.getInstance();
				long now = System.currentTimeMillis();
				long initialTime = now + 3600 * 1000; // Default reminder is one hour from now
				initialDate.setTimeInMillis(initialTime);
				// The date is encoded as year*10000 + (month+1)*100 + day, since Calendar.MONTH
				// counts from zero. Time is hour*100 + minute, so 15:07 becomes 1507.
				int dayInfo = (initialDate.get(Calendar.YEAR) * 100 + initialDate.get(Calendar.MONTH) + 1)
						* 100 + initialDate.get(Calendar.DATE);
				int timeInfo = initialDate.get(Calendar.HOUR_OF_DAY) * 100
						+ initialDate.get(Calendar.MINUTE);
				options.putInt("day", dayInfo);
				options.putInt("time", timeInfo);
				options.putString("title", getActivity().getString(R.string.description_set_alert));
				options.putString("guide", getActivity().getString(R.string.guide_alert));
				// This is the earliest selectable moment, ten minutes after now, in milliseconds.
				options.putLong("min_date", now + 10 * 60 * 1000);
			}
			// The picker type is written after the branch, so a reused alarm_info bundle gets it
			// too.
			options.putInt("picker_type", 3);
			popup.setHeaderData(options);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			popup.attach((RelativeLayout) recorderView.getView(), layoutParams, rect,
					null, null, false);
		}
	}

	/**
	 * The flag is ignored, and any change in playing is reported to the view as a pause result.
	 */
	@Override
	public void onPlayingChanged(boolean value)
	{
		recorderView.onPauseResult();
	}

	/**
	 * The end of recording lets the view apply the clip length; path and aborted are not used.
	 */
	@Override
	public void onRecordingFinished(String path, boolean aborted)
	{
		recorderView.applyDuration();
	}

	@Override
	public void onPauseRecording()
	{
		Activity activity = getActivity();
		PhotoCalendarApplication application = (PhotoCalendarApplication)activity.getApplication();
		AudioEngine engine = application.getAudioEngine();
		engine.pauseRecording();
	}

	// Shows the date or time picker popup
	@Override
	public void onCalendarRect(Rect rect)
	{
		if (!popupShowing) {
			popupShowing = true;
			// time_only selects picker type 2, otherwise 0, and the same flag selects the title
			// and guide text below.
			int pickerType = args.getBoolean("time_only") ? 2 : 0;
			CalendarListView popup = new CalendarListView(getActivity(), pickerType);
			popup.setCallback(this);
			Bundle options = new Bundle();
			// The picker starts from the day and time in args, which onHideOverlay sets back to
			// the values captured at creation.
			options.putInt("day", args.getInt("day"));
			options.putInt("time", args.getInt("time"));
			if (args.getBoolean("time_only")) {
				options.putInt("picker_type", 2);
				options.putString("title", getString(R.string.description_change_time));
				// The guide embeds the audio label in lower case, converted with the default
				// locale.
				options.putString("guide", getString(R.string.guide_update_time, getString(R.string.audio).toLowerCase()));
			} else {
				options.putInt("picker_type", 0);
				options.putString("title", getString(R.string.description_change_date));
				options.putString("guide", getString(R.string.guide_update_date, getString(R.string.audio).toLowerCase()));
			}
			popup.setHeaderData(options);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			popup.attach((RelativeLayout) recorderView.getView(), layoutParams, rect, null, null, false);
		}
	}

	@Override
	public void onRecordingChanged(boolean value)
	{
		recorderView.onStopResult(value);
	}

	/**
	 * The playback listener is registered before play so that the first state change is delivered,
	 * and then the recorded file is played.
	 */
	@Override
	public void onRecordStart()
	{
		Activity activity = getActivity();
		PhotoCalendarApplication application = (PhotoCalendarApplication)activity.getApplication();
		AudioEngine engine = application.getAudioEngine();
		engine.setPlaybackListener(this);
		engine.play(audioPath);
	}

	@Override
	public void onRecordingStateChanged(boolean value)
	{
		recorderView.onRecordResult(value);
	}

	/**
	 * Save, cancel and pause requests from the view map to the engine's stop, pause and resume, in
	 * that order.
	 */
	@Override
	public void onSaveRequested() {
		Activity activity = getActivity();
		PhotoCalendarApplication application = (PhotoCalendarApplication) activity.getApplication();
		AudioEngine engine = application.getAudioEngine();
		engine.stop();
	}

	/**
	 * The value is ignored; the call only drops any reminder from args.
	 */
	@Override
	public void setTransparent(boolean value)
	{
		args.remove("alarm_info");
	}

	@Override
	public void onCancelRequested() {
		Activity activity = getActivity();
		PhotoCalendarApplication application = (PhotoCalendarApplication)activity.getApplication();
		AudioEngine engine = application.getAudioEngine();
		engine.pause();

	}

	@Override
	public void onPauseRequested() {
		Activity activity = getActivity();
		PhotoCalendarApplication application = (PhotoCalendarApplication)activity.getApplication();
		AudioEngine engine = application.getAudioEngine();
		engine.resume();
	}

	/**
	 * Throws away the current take: it deletes the file, refreshes the view's icons and drops any
	 * reminder and tags from args.
	 */
	@Override
	public void onRecordFinished() {
		discardRecording();
		recorderView.refreshIcons();
		args.remove("alarm_info");
		args.remove("tags");
	}

	/**
	 * This is the main completion path. The engine and the audio session are released first, and
	 * the result then depends on the recorded length read from the view.
	 */
	@Override
	public void onRecordStopped() {
		Activity activity = getActivity();
		PhotoCalendarApplication application = (PhotoCalendarApplication)activity.getApplication();
		AudioEngine engine = application.getAudioEngine();
		engine.release();
		application.stopAudioSession();
		int seconds = recorderView.getRecordedSeconds();
		// With a length of zero or less, the file is deleted and the host receives a null result
		// under code 7 before the dialog closes.
		if (seconds <= 0) {
			discardRecording();
			((BaseActivity)activity).handleDialogResult((Bundle)null, 7);
			closeDialog();
		} else {
			// Locale.US keeps the digits ASCII; 12 seconds gives m4a:12:audio.
			String extra = String.format(Locale.US, "m4a:%d:audio", seconds);
			args.putString("path", audioPath);
			args.putString("attr", extra);
			// The tag list is replaced by one comma-joined string, so [red, blue] becomes
			// red,blue. A null or empty list leaves no tags key at all.
			ArrayList<String> tagList = args.getStringArrayList("tags");
			args.remove("tags");
			if (tagList != null && tagList.size() > 0) {
				StringBuilder sBuilder = new StringBuilder();
				for (String tag : tagList) {
					if (sBuilder.length() > 0)
						sBuilder.append(',');
					sBuilder.append(tag);
				}
				args.putString("tags", sBuilder.toString());
			}
			((BaseActivity)activity).handleDialogResult(args, 7);
			closeDialog();
		}
	}

	/**
	 * Discards the take and closes without calling handleDialogResult, so the host learns only of
	 * the dismissal, through closeDialog.
	 */
	@Override
	public void onSaveFinished() {
		discardRecording();
		Activity activity = getActivity();
		PhotoCalendarApplication application = (PhotoCalendarApplication)activity.getApplication();
		AudioEngine engine = application.getAudioEngine();
		engine.release();
		application.stopAudioSession();
		closeDialog();
	}

	/**
	 * True while a file path is held, whether or not the engine is recording at that moment.
	 */
	@Override
	public boolean isRecording() {
		return audioPath != null;
	}

	/**
	 * Overwrites whatever day and time args holds with the values captured at creation.
	 */
	@Override
	public void onHideOverlay()
	{
		args.putInt("day", day);
		args.putInt("time", time);
	}

	@Override
	public void onShowOverlay()
	{
		args.remove("tags");
	}

	@Override
	public boolean hasTag()
	{
		return args.containsKey("tags");
	}

	/**
	 * This is null until onCreateView has run.
	 */
	@Override
	public ViewGroup getContentView()
	{
		return this.container;
	}

	/**
	 * The engine lives in the application, so after recreation this new instance registers itself
	 * again as both record and playback listener.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		getDialog().getWindow().getAttributes().windowAnimations = R.style.UpDownDialogAnimation;
		if (savedInstanceState != null) {
			PhotoCalendarApplication application = (PhotoCalendarApplication)getActivity().getApplication();
			AudioEngine engine = application.getAudioEngine();
			engine.setRecordListener(this);
			engine.setPlaybackListener(this);
		}
	}

	/**
	 * The dialog is translucent, has no title and fills the screen, with the content behind dimmed
	 * by 30%. The no-title feature is requested before any content is set, as Window requires.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		layoutParams.dimAmount = 0.3f;
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		// Saved state takes precedence over the arguments. On a first creation the arguments
		// bundle must not be null.
		if (savedInstanceState != null) {
			args = savedInstanceState.getBundle("audio_info");
			audioPath = savedInstanceState.getString("filename");
			day = savedInstanceState.getInt("day");
			time = savedInstanceState.getInt("time");
		} else {
			args = getArguments();
			day = args.getInt("day");
			time = args.getInt("time");
		}
		// The recorder view is first restored from args. It is then centered at the dialog_width
		// by dialog_height size inside a container that fills the window.
		container = (RelativeLayout) inflater.inflate(R.layout.popup_container, parent, false);
		View audioView = inflater.inflate(R.layout.dlg_audio, null);
		recorderView = new AudioRecorderView(audioView, this);
		recorderView.restoreState(args);
		int width = getActivity().getResources().getDimensionPixelSize(R.dimen.dialog_width);
		int height = getActivity().getResources().getDimensionPixelSize(R.dimen.dialog_height);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		container.addView(recorderView.getView(), layoutParams);
		return container;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBundle("audio_info", args);
		// filename is written only when a recording exists; on restore, the missing key reads back
		// as null.
		if (audioPath != null)
			outState.putString("filename", audioPath);
		outState.putInt("day", day);
		outState.putInt("time", time);
	}

	/**
	 * Once the dialog is showing, this reapplies the full-screen size and the dim settings.
	 * Assigning flags replaces any flags set earlier.
	 */
	@Override
	public void onStart() {
		super.onStart();
		getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
		layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		layoutParams.dimAmount = 0.3f;
	}

	/**
	 * Returns null while the fragment is detached.
	 */
	public Activity getHostActivity()
	{
		return super.getActivity();
	}

	/**
	 * Deletes a file on AsyncTask's background thread, keeping file I/O off the UI thread.
	 */
	static class FileDeleteTask extends AsyncTask<String, Void, Void>{
		final AudioDialog fragment;

		FileDeleteTask(AudioDialog dialogFragment) {
			this.fragment = dialogFragment;
		}

		// Deletes the file at the first given path.
		@Override
		protected Void doInBackground(String ... paths) {
			String path = paths[0];
			(new File(path)).delete();
			return null;
		}
	}
}
