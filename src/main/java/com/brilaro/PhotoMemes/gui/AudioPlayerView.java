/*
 * Drives a circular track widget for one audio clip. load either resolves a local file or starts a
 * download, and playback begins once the engine reports it is prepared. The view listens to three
 * sources: download results from the fetcher, playback events from the engine and ring taps from
 * the widget. All of them pass through setState, which keeps the widget's look in step with the
 * idle, playing or paused state. Two runnables share one Handler: one moves playback progress, the
 * other spins the loading indicator. release must be called when the view is discarded so pending
 * ticks stop.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.AudioEngine;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.gui.widget.AudioTrack;

public class AudioPlayerView implements ImageFetcher.ImageLoadListener, AudioEngine.PlaybackListener, AudioTrack.TrackListener {
        /**
         * Seconds added per progress tick; with the 500 ms repost delay in advanceProgress, the
         * ring advances in real time.
         */
        private static final float AUDIO_STEP_INTERVAL = 0.5f;
        private static final int STATE_IDLE = 0;
        private static final int STATE_PLAYING = 3;
        private static final int STATE_PAUSED = 4;
        /**
         * Holds STATE_IDLE, STATE_PLAYING or STATE_PAUSED; only setState writes it, and onRingTap,
         * syncPlayer and isActive branch on it.
         */
        private int state;
        private final Context context;
        private final RelativeLayout rootView;
        private final AudioTrack trackView;
        private final ImageView backgroundView;
        private final AudioEngine player;
        /**
         * Playback position in seconds, kept between 0 and 60 and drawn on the track as
         * progress/60.
         */
        private float progress;
        private float loadingStep;
        /**
         * Local path handed to the engine's play call; null until the clip is resolved locally or
         * downloaded.
         */
        private String imagePath;
        /**
         * Both the url and the fallback are kept so download callbacks can be matched
         * case-insensitively against either one, and results for other downloads ignored.
         */
        private String audioUrl;
        private String fallbackUrl;
        /**
         * Created on the constructing thread, so both tickers run on that thread's looper.
         */
        private final Handler handler = new Handler();
        private final Runnable progressTicker = new ProgressTicker(this);
        private final Runnable loadingTicker = new LoadingTicker(this);

        public AudioPlayerView(Context context, AudioEngine audioEngine) {
            this.context = context;
            rootView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.audio_player, null);
            trackView = (AudioTrack) rootView.findViewById(R.id.track_view);
            backgroundView = (ImageView) rootView.findViewById(R.id.track_background);
            player = audioEngine;
            // Registers for playback events at once; loadAudio registers again before every play
            // call.
            player.setPlaybackListener(this);
        }

        // Maps a ring angle in radians to a step on the 60-step dial; returns -1 past the track's end.
        private int setProgressFromAngle(double angle) {
            // Example: an angle of π gives 0.5*60+0.5 = 30.5, truncated to 30; with a duration of
            // 20, 30 is not below 21, so the result is -1, while a value of exactly 20 would be
            // clamped to 19.
            int seconds = (int) (((angle / 6.283185307179586d) * 60.0d) + 0.5d);
            if (seconds >= trackView.getDuration()) {
                if (((float) seconds) < ((float) trackView.getDuration()) + 1.0f) {
                    seconds = (int) (((float) trackView.getDuration()) - 1.0f);
                } else {
                    seconds = -1;
                }
            }
            if (seconds >= 0) {
                progress = (float) seconds;
                // Seeks the engine and moves the drawn progress together, so the ring matches the
                // audio position.
                player.seekTo(seconds);
                trackView.setProgress(progress / 60.0f);
            }
            return seconds;
        }

        /**
         * Every branch removes the progress ticker before any new post, so at most one ticker
         * chain is pending. Idle hides the background and fixes the track; playing shows it and
         * restarts ticking; paused stops ticking and shows the paused text.
         */
        private void setState(int state) {
            switch (state) {
                case STATE_IDLE /*0*/:
                    backgroundView.setVisibility(View.INVISIBLE);
                    handler.removeCallbacks(progressTicker);
                    trackView.setFixed(true);
                    trackView.setPlaying(false);
                    trackView.invalidate();
                    break;
                case STATE_PLAYING /*3*/:
                    backgroundView.setVisibility(View.VISIBLE);
                    handler.removeCallbacks(progressTicker);
                    trackView.setFixed(false);
                    trackView.setPlaying(true);
                    trackView.setError(null);
                    trackView.invalidate();
                    handler.post(progressTicker);
                    break;
                case STATE_PAUSED /*4*/:
                    handler.removeCallbacks(progressTicker);
                    trackView.setError(context.getString(R.string.paused));
                    trackView.invalidate();
                    break;
                default:
                    break;
            }
            this.state = state;
        }

        private void setLoadingIndicator(boolean loading) {
            // Removing first keeps a single loading chain; a second chain would add 2 per tick as
            // well and make the indicator spin twice as fast.
            handler.removeCallbacks(loadingTicker);
            if (loading) {
                loadingStep = 0.0f;
                trackView.setLoading(true);
                trackView.setLoadingText(context.getString(R.string.progress_loading_audio));
                trackView.invalidate();
                handler.post(loadingTicker);
                return;
            }
            trackView.setLoading(false);
            trackView.invalidate();
        }

        private boolean loadAudio() {
            player.setPlaybackListener(this);
            // A false return is turned into the play error display by ensureLoaded.
            return player.play(imagePath);
        }

        private void ensureLoaded() {
            if (!loadAudio()) {
                // Reuses the failure branch of the prepared callback, which shows the error text
                // without changing state.
                onPreparedChanged(false);
            }
        }

        private void playAudio() {
            player.pause();
        }

        private void pauseAudio() {
            player.resume();
        }

        /**
         * Acts on a control tap by state: idle rewinds to zero and loads the clip, state 3 calls
         * the engine's pause and state 4 calls its resume.
         */
        private void syncPlayer() {
            switch (state) {
                case STATE_IDLE /*0*/:
                    progress = 0.0f;
                    ensureLoaded();
                    break;
                case STATE_PLAYING /*3*/:
                    playAudio();
                    break;
                case STATE_PAUSED /*4*/:
                    pauseAudio();
                    break;
                default:
                    break;
            }
        }

        /**
         * Called by ProgressTicker. It adds 0.5 s, caps at 60 and stops reposting once the cap is
         * reached; from 59.5 the next tick reaches 60, draws a full ring and schedules nothing
         * more.
         */
        final void advanceProgress() {
            progress += AUDIO_STEP_INTERVAL;
            if (progress > 60.0f) {
                progress = 60.0f;
            }
            trackView.setPlaying(true);
            trackView.setProgress(progress / 60.0f);
            if (progress < 60.0f) {
                handler.postDelayed(progressTicker, 500);
            }
        }

        /**
         * Example: after 31 ticks loadingStep is 62, which maps to (62 % 60)/60 ≈ 0.033, so the
         * indicator wraps every 30 ticks, about 0.96 s. It reposts without end until
         * setLoadingIndicator(false) or release removes it.
         */
        final void advanceLoadingStep() {
            loadingStep += 2.0f;
            trackView.setLoadingStep((((float) ((int) loadingStep)) % 60.0f) / 60.0f);
            trackView.invalidate();
            handler.postDelayed(loadingTicker, 32);
        }

        /**
         * Returns the track widget's bounds in global screen coordinates.
         */
        public Rect getVisibleRect() {
            Rect rect = new Rect();
            trackView.getGlobalVisibleRect(rect);
            return rect;
        }

        public void setTrackPosition(int x, int y) {
            // Turns a touch point into the same ring-tap handling, using the widget's own hit test
            // and angle.
            onRingTap(trackView.isWithinRing(x, y), trackView.angleAt(x, y));
        }

        /**
         * Resets progress, engine and widget before choosing a source, so the previous clip's
         * playback and drawing do not carry over; seconds becomes the duration that limits
         * seeking.
         */
        public void load(int seconds, String url, String fallbackPath, long id) {
            progress = 0.0f;
            player.stop();
            trackView.setFixed(true);
            trackView.setPlaying(false);
            backgroundView.setVisibility(View.INVISIBLE);
            trackView.reset();
            trackView.setDuration((float) seconds);
            setState(0);
            trackView.setInactive(false);
            trackView.setError(null);
            fallbackUrl = fallbackPath;
            if (url != null) {
                audioUrl = url;
                imagePath = ImageFetcher.resolvePath(url, id);
                // A non-null resolved path means the clip is already available locally, so neither
                // a download nor the spinner is needed.
                if (imagePath != null) {
                    setLoadingIndicator(false);
                    return;
                }
                // Downloads url itself when it starts with http, when there is no fallback, or
                // when the two are equal ignoring case; otherwise it fetches the fallback path.
                String download = (url.startsWith("http") || fallbackPath == null || url.equalsIgnoreCase(fallbackPath)) ? url : fallbackPath;
                setLoadingIndicator(true);
                ImageFetcher.downloadImage(download, 1, false, this, null, ImageView.ScaleType.FIT_XY);
                return;
            }
            // Without a url both fields are cleared, so a later idle tap passes a null path to
            // play.
            imagePath = null;
            audioUrl = null;
        }

        @Override
        public void onError(String url, int errorCode) {
            // Reacts only to failures for this view's current url or fallback.
            if (audioUrl.equalsIgnoreCase(url) || (fallbackUrl != null && fallbackUrl.equalsIgnoreCase(url))) {
                trackView.setInactive(true);
                trackView.setError(context.getString(R.string.error_load_audio));
                setLoadingIndicator(false);
            }
        }

        @Override
        public void onPathReady(String url, String localPath) {
            if (audioUrl.equalsIgnoreCase(url) || (fallbackUrl != null && fallbackUrl.equalsIgnoreCase(url))) {
                // Stores the downloaded file's path so the next idle tap can play it.
                imagePath = localPath;
                trackView.setInactive(false);
                setLoadingIndicator(false);
            }
        }

        @Override
        public void onFinished(String resultPath, boolean cancelled) {
            // Any end of playback, cancelled or not, returns the view to idle.
            setState(0);
        }

        @Override
        public void onPreparedChanged(boolean success) {
            // On failure the state stays as it is and only the play error text is shown.
            if (success) {
                trackView.setError(null);
                setState(3);
                return;
            }
            trackView.setError(context.getString(R.string.error_play));
            trackView.invalidate();
        }

        @Override
        public void onRingTap(boolean withinRing, double angle) {
            // In playing or paused state a tap on the ring seeks. A tap past the track's end
            // (result -1), or one outside the ring, is handled as a control tap by syncPlayer.
            if ((state == 3 || state == 4) && withinRing) {
                if (setProgressFromAngle(angle) < 0) {
                    syncPlayer();
                    return;
                }
                return;
            }
            syncPlayer();
        }

        public void onTrackTap(int x, int y) {
            // Track taps share the double-tap behaviour.
            onDoubleTap2();
        }

        @Override
        public void onPlayingChanged(boolean playing) {
            // Every playing-state change, whatever the flag, moves the view to the paused display.
            setState(4);
        }

        @Override
        public boolean onBitmapReady(String url, Bitmap bitmap) {
            // Bitmaps are not used here; the downloaded file arrives through onPathReady.
            return false;
        }

        @Override
        public boolean onBitmapRecovered(String path, Bitmap placeholder) {
            return false;
        }

        @Override
        public void onRecordingChanged(boolean recording) {
            // Recording changes go through the prepared path: true starts the playing display,
            // false shows the play error.
            onPreparedChanged(recording);
        }

        @Override
        public void onDoubleTap2() {
            trackView.setError(null);
            trackView.invalidate();
            player.stop();
        }

        public View getView() {
            return rootView;
        }

        public void setTransparent2(boolean transparent) {
            trackView.setTransparent(transparent);
        }

        public boolean isActive() {
            // Any state other than idle counts as active, including paused.
            return state != 0;
        }

        public void setObserverEnabled(boolean enabled) {
            // Enabling sets this view as the widget's observer; disabling clears it with null.
            if (enabled) {
                trackView.setObserver(this);
                return;
            }
            trackView.setObserver(null);
        }

        public void release() {
            // Stops the engine and removes both tickers from the handler, so no scheduled tick
            // runs after release.
            ImageFetcher.removeCallback(this);
            player.stop();
            handler.removeCallbacks(progressTicker);
            handler.removeCallbacks(loadingTicker);
        }

        public String getImagePath() {
            return imagePath;
        }

        /**
         * Static runnable with an explicit view reference; each run advances progress once, and
         * advanceProgress reposts it.
         */
        static class ProgressTicker implements Runnable {
            final AudioPlayerView view;
            ProgressTicker(AudioPlayerView playerView) {
                this.view = playerView;
            }

            @Override
            public void run() {
                this.view.advanceProgress();
            }
        }

        /**
         * Same pattern for the loading indicator; advanceLoadingStep reposts it every 32 ms.
         */
        static class LoadingTicker implements Runnable {
            final AudioPlayerView view;
            LoadingTicker(AudioPlayerView playerView) {
                this.view = playerView;
            }

            @Override
            public void run() {
                this.view.advanceLoadingStep();
            }
        }
    }
