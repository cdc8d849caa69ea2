/*
 * Runs a recording screen around a circular track widget: it records up to 60 seconds, plays the
 * result back and offers save, cancel, reset and tag buttons. The state field holds 0 to 4, and
 * setState sets buttons and widget for each. The host does the actual recording, playback and
 * saving. Taps and clicks become RecorderCallbacks calls, and outcomes return through
 * onRecordResult, onPlayResult, onPauseResult and onReset. One StepTicker on a Handler advances
 * the ring every 500 ms in states 1 and 3. release detaches the widget and nulls the ticker and
 * callbacks.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.gui.widget.AudioTrack;
import com.brilaro.PhotoMemes.util.SoundPlayer;
import com.brilaro.PhotoMemes.util.ThemeResources;

public class AudioRecorderView implements AudioTrack.TrackListener {
        /**
         * Becomes 1 after a successful record result, 3 after a successful play or stop result, 4
         * after a pause result and 0 on reset or save; only setState writes it.
         */
        private int state = 0;
        private AudioTrack track = null;
        /**
         * Ring position in seconds, 0 to 60, drawn as progress/60.
         */
        private float progress = 0.0f;
        /**
         * Seconds counted while in state 1; becomes the track duration on save and is rounded by
         * getRecordedSeconds.
         */
        private float recordedSeconds = 0.0f;
        private View rootView = null;
        private FrameLayout resetButton = null;
        private FrameLayout noBellButton = null;
        private FrameLayout bellButton = null;
        private FrameLayout tagButton = null;
        private FrameLayout cancelButton = null;
        private FrameLayout saveButton = null;
        private ImageView resetIcon = null;
        private ImageView noBellIcon = null;
        private ImageView bellIcon = null;
        private ImageView tagIcon = null;
        private TextView titleText = null;
        private TextView messageText = null;
        private ImageView micIcon = null;
        private ImageView topLeftButton = null;
        private RecorderCallbacks callbacks = null;
        private final Context context;
        private final Handler handler;
        /**
         * Not final because release sets it to null after removing it from the handler.
         */
        private Runnable stepRunnable = new StepTicker(this);

        /**
         * Everything the view cannot do itself goes through these calls: button rectangles, tag
         * and recording queries, and requests to record, play, pause, cancel or save.
         */
        public interface RecorderCallbacks {
            void onCalendarRect(Rect rect);

            void onTrashRect(Rect rect);

            void onTagRect(Rect rect);

            boolean hasTag();

            boolean isRecording();

            void onCancelRequested();

            void onPauseRequested();

            void onSaveRequested();

            void onRecordFinished();

            void onRecordStopped();

            void onSaveFinished();

            void onReset();

            void setTransparent(boolean transparent);

            void onPauseRecording();

            void onPlay();

            void onRecordStart();

            void onStateChanged(int seconds);

            void onHideOverlay();

            void onShowOverlay();
        }

        public AudioRecorderView(View view, RecorderCallbacks callbacks) {
            context = view.getContext();
            rootView = view;
            rootView.setBackgroundColor(-1);
            this.callbacks = callbacks;
            track = (AudioTrack) view.findViewById(R.id.track_view);
            titleText = (TextView) rootView.findViewById(R.id.audio_title);
            messageText = (TextView) rootView.findViewById(R.id.audio_msg);
            micIcon = (ImageView) rootView.findViewById(R.id.audio_mic_icon);
            topLeftButton = (ImageView) rootView.findViewById(R.id.top_left_btn);
            handler = new Handler();
            // Must run after the views above are found: it wires the buttons and ends with
            // setState(0), which touches all of them.
            setupButtons();
        }

        // Maps a ring angle in radians to a step on the 60-step dial; returns -1 past the track's end.
        private int setProgressFromAngle(double angle) {
            // Example: with a duration of 12, an angle of π/3 gives 10.5, truncated to 10, and
            // seeks there; a value of 12 is clamped to 11, and 13 or more yields -1.
            int seconds = (int) (((angle / 6.283185307179586d) * 60.0d) + 0.5d);
            if (seconds >= track.getDuration()) {
                if (((float) seconds) < ((float) track.getDuration()) + 1.0f) {
                    seconds = (int) (((float) track.getDuration()) - 1.0f);
                } else {
                    seconds = -1;
                }
            }
            if (seconds >= 0) {
                progress = (float) seconds;
                // Unlike the player view, seeking is handed to the host through onStateChanged,
                // and only the ring is redrawn here.
                callbacks.onStateChanged(seconds);
                track.setProgress(progress / 60.0f);
            }
            return seconds;
        }

        /**
         * Each case cancels or restarts the step ticker before doing anything else, so only one
         * chain is ever pending.
         */
        private void setState(int state) {
            switch (state) {
                case 0:
                    cancelTick();
                    // When isRecording is true, idle shows the edit buttons and fixes the track;
                    // otherwise it shows only the mic and hides the save button.
                    if (callbacks.isRecording()) {
                        resetButton.setVisibility(View.VISIBLE);
                        tagButton.setVisibility(View.VISIBLE);
                        bellButton.setVisibility(View.VISIBLE);
                        topLeftButton.setVisibility(View.VISIBLE);
                        track.setFixed(true);
                        micIcon.setVisibility(View.INVISIBLE);
                        saveButton.setVisibility(View.VISIBLE);
                    } else {
                        resetButton.setVisibility(View.INVISIBLE);
                        tagButton.setVisibility(View.INVISIBLE);
                        bellButton.setVisibility(View.INVISIBLE);
                        topLeftButton.setVisibility(View.INVISIBLE);
                        track.setFixed(false);
                        micIcon.setVisibility(View.VISIBLE);
                        saveButton.setVisibility(View.GONE);
                    }
                    cancelButton.setVisibility(View.VISIBLE);
                    track.setError(null);
                    track.setPlaying(false);
                    track.invalidate();
                    messageText.setText(null);
                    break;
                case 1:
                    cancelButton.setVisibility(View.INVISIBLE);
                    saveButton.setVisibility(View.GONE);
                    // falls through: recording shares the running-track setup
                case 3:
                    resetButton.setVisibility(View.INVISIBLE);
                    micIcon.setVisibility(View.INVISIBLE);
                    cancelTick();
                    track.setPlaying(state == 3);
                    track.setFixed(false);
                    track.setError(null);
                    // Ticking starts 500 ms after the state change, so the first half second is
                    // added one interval later.
                    handler.postDelayed(stepRunnable, 500);
                    break;
                case 2:
                case 4:
                    cancelTick();
                    track.setError(context.getString(R.string.paused));
                    track.invalidate();
                    // State 2 shares the paused look with 4 but also shows the stop guide message.
                    if (state == 2) {
                        messageText.setText(context.getString(R.string.stop_guide));
                    } else {
                        messageText.setText(null);
                    }
                    cancelButton.setVisibility(View.INVISIBLE);
                    saveButton.setVisibility(View.INVISIBLE);
                    resetButton.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
            this.state = state;
        }

        /**
         * Runs on a control tap and sends the callback request for the current state. The state
         * itself changes later through result methods such as onRecordResult.
         */
        private void applyState() {
            track.setError(null);
            micIcon.setVisibility(View.INVISIBLE);
            switch (state) {
                case 0:
                    progress = 0.0f;
                    // When isRecording is true, an idle tap calls onRecordStart; otherwise the
                    // counter and ring length are cleared and onReset is called.
                    if (callbacks.isRecording()) {
                        callbacks.onRecordStart();
                        break;
                    }
                    recordedSeconds = 0.0f;
                    track.setDuration(0.0f);

                    callbacks.onReset();
                    break;
                case 1:
                    // In state 1 a tap only shows the stop guide text; nothing is stopped here.
                    messageText.setText(context.getString(R.string.stop_guide));
                    break;
                case 2:
                    callbacks.onPauseRecording();
                    break;
                case 3:
                    callbacks.onCancelRequested();
                    break;
                case 4:
                    callbacks.onPauseRequested();
                    break;
                default:
                    break;
            }
        }
        /**
         * Returns to the empty screen: it clears both counters and the ring, hides the edit
         * buttons, shows the mic and cancel, and notifies the callbacks. The overlay is hidden and
         * then shown again, and the tag icon is reset.
         */
        final void resetRecording() {
            progress = 0;
            recordedSeconds = 0;
            messageText.setText(null);
            track.setDuration(0);
            track.setFixed(false);
            track.setPlaying(false);
            track.setProgress(0);
            track.reset();
            track.invalidate();
            resetButton.setVisibility(View.INVISIBLE);
            bellButton.setVisibility(View.INVISIBLE);
            tagButton.setVisibility(View.INVISIBLE);
            topLeftButton.setVisibility(View.INVISIBLE);
            callbacks.onRecordFinished();
            micIcon.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            callbacks.setTransparent(false);
            callbacks.onHideOverlay();
            callbacks.onShowOverlay();
            setTagState(false, false);
        }
        /**
         * Reports the tag button's global rectangle through onTrashRect.
         */
        final void notifyTrashRect() {
            Rect touchArea = new Rect();
            this.tagButton.getGlobalVisibleRect(touchArea);
            this.callbacks.onTrashRect(touchArea);
        }
        /**
         * Reports the same tag button rectangle through onTagRect; the bell button's click calls
         * this.
         */
        final void notifyTagRect() {
            Rect touchArea = new Rect();
            this.tagButton.getGlobalVisibleRect(touchArea);
            this.callbacks.onTagRect(touchArea);
        }
        /**
         * Makes the host transparent, hides the no-bell button and shows the full tag icon when
         * hasTag is true.
         */
        final void toggleTag() {
            this.callbacks.setTransparent(true);
            this.setTagState(false, this.callbacks.hasTag());
        }
        /**
         * Reports the top-left button's global rectangle through onCalendarRect.
         */
        final void notifyCalendarRect() {
            Rect touchArea = new Rect();
            this.topLeftButton.getGlobalVisibleRect(touchArea);
            this.callbacks.onCalendarRect(touchArea);
        }
        /**
         * Wires the widget and each button; every button gets an icon from ThemeResources and a
         * click listener that calls back into this view.
         */
        private void setupButtons() {
            track.setObserver(this);
            track.setBackgroundColor(16777215);
            track.setFixed(false);
            track.setPlaying(false);
            track.setTransparent(false);
            track.reset();
            resetButton = (FrameLayout) rootView.findViewById(R.id.audio_button_1);
            
            resetIcon = (ImageView) resetButton.findViewById(R.id.button_icon);
            resetIcon.setImageResource(ThemeResources.getThemeDrawableId(null, "trash"));
            
            resetButton.setClickable(true);
            resetButton.setOnClickListener(new ResetClickListener(this));
             
            noBellButton = (FrameLayout) rootView.findViewById(R.id.audio_button_2);
            
            noBellIcon = (ImageView) noBellButton.findViewById(R.id.button_icon);
            noBellIcon.setImageResource(ThemeResources.getThemeDrawableId(null, "no_bell"));
            
            noBellButton.setClickable(true);
            noBellButton.setOnClickListener(new NoBellClickListener(this));
            
            bellButton = (FrameLayout) rootView.findViewById(R.id.audio_button_3);
            
            bellIcon = (ImageView) bellButton.findViewById(R.id.button_icon);
            bellIcon.setImageResource(ThemeResources.getThemeDrawableId(null, "bell"));
            
            bellButton.setClickable(true);
            bellButton.setOnClickListener(new BellClickListener(this));
            
            tagButton = (FrameLayout) rootView.findViewById(R.id.audio_button_4);
            
            tagIcon = (ImageView) tagButton.findViewById(R.id.button_icon);
            tagIcon.setImageResource(ThemeResources.getThemeDrawableId(null, "tag"));
       
            tagButton.setClickable(true);
            tagButton.setOnClickListener(new TagClickListener2(this));
            
            micIcon.setImageResource(ThemeResources.getThemeDrawableId(null, "mic"));
            topLeftButton.setImageResource(ThemeResources.getThemeDrawableId(null, "calendar"));
            topLeftButton.setClickable(true);
            topLeftButton.setOnClickListener(new CalendarClickListener2(this));
            
            cancelButton = (FrameLayout) rootView.findViewById(R.id.audio_cancel_btn);
            ((ImageView) cancelButton.findViewById(R.id.button_icon)).setImageResource(ThemeResources.getThemeDrawableId(null, "x"));
            cancelButton.setClickable(true);
            cancelButton.setOnClickListener(new CancelClickListener2(this));
            cancelButton.setBackgroundColor(-1057030144);
            saveButton = (FrameLayout) rootView.findViewById(R.id.audio_save_btn);
            ((ImageView) saveButton.findViewById(R.id.button_icon)).setImageResource(ThemeResources.getThemeDrawableId(null, "accept"));
            saveButton.setClickable(true);
            saveButton.setOnClickListener(new SaveClickListener(this));
            saveButton.setBackgroundColor(-1073741569);
            // Starts with the no-bell button hidden and the plain tag icon, then applies idle
            // state, which needs every button assigned above.
            setTagState(false, false);
            setState(0);
        }

        /**
         * Stops ticking, plays sound 0 and reports through onSaveFinished; the state is left
         * unchanged here.
         */
        final void onCancel() {
            cancelTick();
            SoundPlayer.getInstance().playSound(0);
            callbacks.onSaveFinished();
        }

        /**
         * applyDuration fixes the ring at the recorded length and returns to idle. After that the
         * view stops ticking, plays sound 1 and reports onRecordStopped.
         */
        final void onSave() {
            track.setFixed(true);
            track.setPlaying(false);
            applyDuration();
            cancelTick();
            SoundPlayer.getInstance().playSound(1);
            callbacks.onRecordStopped();
        }

        /**
         * Runs every 500 ms via StepTicker. Progress grows by 0.5 and caps at 60. recordedSeconds
         * grows only in state 1 and not on a capped tick. In state 1, reaching 60 calls onPlay,
         * and no tick is scheduled once progress hits 60. Example: 120 ticks from zero reach 60
         * and add 60 recorded seconds.
         */
        final void tick() {
            // track is null after release, so a tick that still runs does nothing.
            if (track != null) {
                progress += 0.5f;
                if (progress > 60.0f) {
                    progress = 60.0f;
                } else if (state == 1) {
                    recordedSeconds += 0.5f;
                }
                if (state == 3) {
                    track.setPlaying(true);
                } else if (state == 1) {
                    track.setPlaying(false);
                    if (progress >= 60.0f) {
                        callbacks.onPlay();
                    }
                }
                track.setProgress(progress / 60.0f);
                if (progress < 60.0f) {
                    handler.postDelayed(stepRunnable, 500);
                }
            }
        }

        private void cancelTick() {
            handler.removeCallbacks(stepRunnable);
        }

        /**
         * Index 0 is the tag button, 1 the bell button and 2 the calendar button; any other index
         * returns an unset Rect.
         */
        public Rect getButtonRect(int index) {
            Rect rect = new Rect();
            if (index == 0) {
                tagButton.getGlobalVisibleRect(rect);
            } else if (index == 1) {
                bellButton.getGlobalVisibleRect(rect);
            } else if (index == 2) {
                topLeftButton.getGlobalVisibleRect(rect);
            }
            return rect;
        }

        public View getView() {
            return rootView;
        }

        public void restoreState(Bundle savedInstanceState) {
            // Only the title is restored, from the "title" key; state and progress are not
            // touched.
            titleText.setText(savedInstanceState.getString("title"));
        }

        /**
         * Success enters state 1 and starts ticking; failure only shows the record error, without
         * a state change.
         */
        public void onRecordResult(boolean success) {
            if (success) {
                setState(1);
                return;
            }
            track.setError(context.getString(R.string.error_record));
            track.invalidate();
        }

        @Override
        public void onRingTap(boolean withinRing, double pressAngle) {
            // In states 3 and 4 a ring tap seeks. A tap past the end (result -1), or one outside
            // the ring, goes to applyState.
            if ((state == 3 || state == 4) && withinRing) {
                if (setProgressFromAngle(pressAngle) < 0) {
                    applyState();
                    return;
                }
                return;
            }
            applyState();
        }

        public void setTagState(boolean canToggle, boolean confirming) {
            // canToggle decides whether the no-bell button shows; confirming picks the tag_full
            // icon instead of tag.
            if (canToggle) {
                noBellButton.setVisibility(View.VISIBLE);
            } else {
                noBellButton.setVisibility(View.GONE);
            }
            int newDrawableId = confirming ? ThemeResources.getThemeDrawableId(null, "tag_full") : ThemeResources.getThemeDrawableId(null, "tag");
            tagIcon.setImageResource(newDrawableId);
        }

        /**
         * Detaches the widget observer, cancels the pending tick and drops references. The view
         * must not be used afterwards, since these fields are null.
         */
        public void release() {
            track.setObserver(null);
            track = null;
            handler.removeCallbacks(stepRunnable);
            stepRunnable = null;
            callbacks = null;
        }

        /**
         * Success enters state 3 and starts ticking; failure shows the play error and keeps the
         * current state.
         */
        public void onPlayResult(boolean success) {
            if (success) {
                setState(3);
                return;
            }
            track.setError(context.getString(R.string.error_play));
            track.invalidate();
        }

        public int getRecordedSeconds() {
            // Rounds half up: 12.5 recorded seconds reports 13, and 12.0 reports 12.
            return (int) (recordedSeconds + 0.5);
        }

        public void onStopResult(boolean success) {
            // A stop result is handled like a play result, so success also enters state 3.
            onPlayResult(success);
        }

        /**
         * Reapplies themed icons to the bell and tag buttons; the tag icon returns to its plain
         * version.
         */
        public void refreshIcons() {
            ((ImageView) bellButton.findViewById(R.id.button_icon))
                .setImageResource(ThemeResources.getThemeDrawableId(null, "bell"));
            ((ImageView) tagButton.findViewById(R.id.button_icon))
                .setImageResource(ThemeResources.getThemeDrawableId(null, "tag"));
        }

        public void applyDuration() {
            // Sets the ring length to the recorded seconds and returns to idle, which cancels
            // ticking.
            track.setDuration(recordedSeconds);
            setState(0);
        }

        @Override
        public void onDoubleTap2() {
            track.setError(null);
            track.invalidate();
            // A double tap asks to save in states 3 and 4 and calls onPlay in states 1 and 2; in
            // idle it only clears the error.
            if (state == 3 || state == 4) {
                callbacks.onSaveRequested();
            } else if (state == 1 || state == 2) {
                callbacks.onPlay();
            }
        }

        public void onPauseResult() {
            // setState(4) cancels the ticker and shows the paused text.
            setState(4);
        }

        public void onReset() {
            setState(0);
        }

        /**
         * Static runnable with an explicit view reference; each run performs one tick, and tick
         * reposts it.
         */
        static class StepTicker implements Runnable {
            final AudioRecorderView view;

            StepTicker(AudioRecorderView recorderView) {
                this.view = recorderView;
            }

            @Override
            public void run() {
                this.view.tick();
            }
        }
    }
