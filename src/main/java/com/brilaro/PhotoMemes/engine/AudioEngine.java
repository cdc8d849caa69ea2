/*
 * Plays audio files through one MediaPlayer and records audio to a file through one MediaRecorder,
 * reporting state changes to a playback and a record listener. play releases any earlier player
 * and prepares the new one asynchronously; onPrepared starts it, and onCompletion or onError ends
 * it. pause, resume, stop and the recording methods post small notifier runnables to a Handler
 * made on the constructing thread, so those listener calls arrive on that thread's looper, and
 * each notifier reads the listener only when it runs. release removes the queued playback
 * notifiers and clears both listeners before freeing the player and recorder.
 */
package com.brilaro.PhotoMemes.engine;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;

import com.brilaro.PhotoMemes.sync.MyJob;

import java.io.File;
import java.io.FileInputStream;

public class AudioEngine
    implements android.media.MediaPlayer.OnCompletionListener, android.media.MediaPlayer.OnErrorListener, android.media.MediaPlayer.OnPreparedListener
{
    public static interface PlaybackListener
    {

        public abstract void onFinished(String path, boolean completed);

        public abstract void onPreparedChanged(boolean prepared);

        public abstract void onPlayingChanged(boolean playing);

        public abstract void onRecordingChanged(boolean recording);
    }

    public static interface RecordListener
    {

        public abstract void onRecordingFinished(String path, boolean success);

        public abstract void onRecordingStateChanged(boolean recording);
    }


    private final Context appContext;
    /**
     * Path passed to the last play call; stop clears it, and notifiers read it when they run.
     */
    String currentPath;
    private final Handler handler = new Handler();
    private final Runnable pausedNotifier = new PausedNotifier(this);
    PlaybackListener playbackListener;
    /**
     * True from the moment onPrepared starts the player until completion, error, stop or a new
     * play call.
     */
    private boolean playing;
    private final Runnable playingNotifier = new PlayingNotifier(this);
    private MediaPlayer player;
    RecordListener recordListener;
    private final Runnable recordStoppedNotifier = new RecordStoppedNotifier(this);
    private MediaRecorder recorder;
    private final Runnable stoppedNotifier = new StoppedNotifier(this);

    public AudioEngine(Context context)
    {
        recordListener = null;
        playbackListener = null;
        playing = false;
        currentPath = null;
        player = null;
        recorder = null;
        appContext = context.getApplicationContext();
    }

    /**
     * Stops and frees the recorder without any callback, because the listener is cleared first. A
     * failing stop, such as one before any audio was captured, is ignored and the recorder is
     * still released.
     */
    public void detachRecorder()
    {
        recordListener = null;
        if (recorder != null)
        {
            try
            {
                recorder.stop();
            }
            catch (Exception exception) { }
            finally
            {
                recorder.release();
            }
            recorder = null;
        }
    }

    public boolean isAvailable()
    {
        return true;
    }

    /**
     * Always posts the paused notification, even when there is no player.
     */
    public boolean pause()
    {
        if (player != null)
            player.pause();
        handler.post(pausedNotifier);
        return true;
    }

    /**
     * Pauses only when playing is set and the player itself reports playing, and posts the paused
     * notification only then. An exception from the player ends quietly with no notification; an
     * Error is rethrown after notifying if the player had reported playing.
     */
    public void pauseIfPlaying()
    {
        if (player != null)
        {
            boolean wasPlaying = false;
            try
            {
                if (playing)
                {
                    wasPlaying = player.isPlaying();
                    if (wasPlaying)
                        player.pause();
                }
            }
            catch (IllegalStateException exception)
            {
                return;
            }
            catch (Exception exception)
            {
                return;
            }
            catch (Throwable throwable)
            {
                if (wasPlaying)
                    handler.post(pausedNotifier);
                throw throwable;
            }
            if (wasPlaying)
                handler.post(pausedNotifier);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        if (playbackListener != null)
            playbackListener.onFinished(currentPath, true);
        playing = false;
        mediaPlayer.release();
        player = null;
    }

    /**
     * Reports onFinished with false once playback had started, otherwise onPreparedChanged(false).
     * Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        if (playbackListener != null)
            if (playing)
                playbackListener.onFinished(currentPath, false);
            else
                playbackListener.onPreparedChanged(false);
        playing = false;
        player = null;
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        if (playbackListener != null)
            playbackListener.onPreparedChanged(true);
        // The listener hears of the prepare first; the held player is then started and marked
        // playing.
        if (player != null)
        {
            playing = true;
            player.start();
        }
    }

    /**
     * Sets up a new player for the file at path and starts preparing it; returns true when
     * preparation began, with later failures arriving through onError. On any setup failure it
     * logs, drops the player and returns false.
     */
    public boolean play(String path)
    {
        currentPath = path;
        if (player != null)
            player.release();
        try
        {
            playing = false;
            player = new MediaPlayer();
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnPreparedListener(this);
            File file = new File(path);
            FileInputStream stream = new FileInputStream(file);
            player.setDataSource(stream.getFD());
            // Closing the stream right after setDataSource is fine, as the player keeps its own
            // copy of the descriptor.
            stream.close();
            player.prepareAsync();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            player = null;
        }
        return player != null;
    }

    public boolean resume()
    {
        if (player != null)
            player.start();
        handler.post(playingNotifier);
        return true;
    }

    public void seekTo(int seconds)
    {
        if (player != null)
            player.seekTo(seconds * 1000);
    }

    public void setPlaybackListener(PlaybackListener listener)
    {
        playbackListener = listener;
    }

    public void setRecordListener(RecordListener listener)
    {
        recordListener = listener;
    }

    /**
     * Records AAC in an MPEG-4 file at path from the default audio source. While a recorder
     * already exists it does nothing and posts nothing; it always returns true, so success shows
     * only through onRecordingStateChanged.
     */
    public boolean startRecording(String path)
    {
        if (recorder == null)
        {
            recorder = new MediaRecorder();
            try
            {
                // MediaRecorder needs this order: source, then format, then file and encoder, then
                // prepare before start.
                recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setOutputFile(path);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.prepare();
                recorder.start();
            }
            catch (Exception exception)
            {
                recorder.reset();
                recorder.release();
                recorder = null;
                exception.printStackTrace();
                // A null path makes the posted notifier report recording as false.
                path = null;
            }
            handler.post(new RecordingStateNotifier(this, path));
        }
        return true;
    }

    /**
     * Stops and frees any player and posts stoppedNotifier; that notifier reads currentPath when
     * it runs, after it is cleared here, so it passes null unless play set a new path in between.
     */
    public boolean stop()
    {
        if (player != null)
        {
            player.stop();
            player.release();
            player = null;
        }
        playing = false;
        currentPath = null;
        handler.post(stoppedNotifier);
        return true;
    }

    /**
     * Like detachRecorder but keeps the listener, and posts onRecordingFinished(null, true)
     * whether or not a recorder existed.
     */
    public boolean stopRecording()
    {
        if (recorder != null)
        {
            try
            {
                recorder.stop();
            }
            catch (Exception exception) { }
            finally
            {
                recorder.release();
            }
            recorder = null;
        }
        handler.post(recordStoppedNotifier);
        return true;
    }

    public void pauseRecording()
    {
        if (recorder != null)
            recorder.pause();
    }

    /**
     * Clears the queued playback notifiers and both listeners before freeing the player and
     * recorder. Record notifiers already queued stay queued but find recordListener null and do
     * nothing.
     */
    public void release()
    {
        handler.removeCallbacks(playingNotifier);
        handler.removeCallbacks(pausedNotifier);
        handler.removeCallbacks(stoppedNotifier);
        playbackListener = null;
        if (player != null)
        {
            player.stop();
            player.release();
            player = null;
        }
        recordListener = null;
        if (recorder != null)
        {
            try
            {
                recorder.stop();
            }
            catch (Exception exception) { }
            finally
            {
                recorder.release();
            }
            recorder = null;
        }
    }

    /**
     * Each notifier keeps the engine and reads its listener at run time, so a listener cleared by
     * release is skipped.
     */
    static class RecordStoppedNotifier implements Runnable {
        final AudioEngine engine;

        RecordStoppedNotifier(AudioEngine engine) {
            this.engine = engine;
        }

        @Override
        public void run() {
            if(this.engine.recordListener != null) {
                this.engine.recordListener.onRecordingFinished((String)null, true);
            }

        }
    }

    static class PlayingNotifier implements Runnable {
        final AudioEngine engine;

        PlayingNotifier(AudioEngine engine) {
            this.engine = engine;
        }

        @Override
        public void run() {
            if(this.engine.playbackListener != null) {
                this.engine.playbackListener.onRecordingChanged(true);
            }

        }
    }

    static class PausedNotifier implements Runnable {
        final AudioEngine engine;

        PausedNotifier(AudioEngine engine) {
            this.engine = engine;
        }

        @Override
        public void run() {
            if(this.engine.playbackListener != null) {
                this.engine.playbackListener.onPlayingChanged(false);
            }

        }
    }

    static class StoppedNotifier implements Runnable {
        final AudioEngine engine;

        StoppedNotifier(AudioEngine engine) {
            this.engine = engine;
        }

        @Override
        public void run() {
            if(this.engine.playbackListener != null) {
                this.engine.playbackListener.onFinished(this.engine.currentPath, true);
            }

        }
    }

    /**
     * Carries the recording path, null after a failed start, and reports recording as true only
     * when a path is present.
     */
    static class RecordingStateNotifier extends MyJob<String> {
        RecordingStateNotifier(AudioEngine engine, String... args) {
            super(args);
            this.engine = engine;
        }

        @Override
        public void run() {
            String path = this.args[0];
            if(this.engine.recordListener != null) {
                this.engine.recordListener.onRecordingStateChanged(path != null);
            }

        }

        final AudioEngine engine;
    }
}
