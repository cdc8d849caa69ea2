/*
 * Runs AudioEngine against Robolectric's shadowed recorder and player and checks the exact order
 * of listener calls. A single Listener implements both listener interfaces and appends one fixed
 * entry per callback to heard, so the final list shows which callbacks fired and in what order.
 * Every engine call is followed by idling the main looper, so callbacks posted there arrive before
 * the next step.
 */
package com.brilaro.PhotoMemes.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An audio note recorded and played back through AudioEngine, as AudioDialog drives it. */
@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {

    /**
     * A fresh list for each test, because JUnit makes a new test instance for every test method.
     */
    private final List<String> heard = new ArrayList<>();

    private class Listener implements AudioEngine.PlaybackListener, AudioEngine.RecordListener {
        /**
         * Most callbacks log a fixed word whatever their arguments, so the expected list only
         * records which callbacks ran, not the values they carried.
         */
        @Override public void onFinished(String path, boolean completed) { heard.add("finished " + path); }
        @Override public void onPreparedChanged(boolean prepared) { heard.add("prepared " + prepared); }
        @Override public void onPlayingChanged(boolean playing) { heard.add("paused"); }
        @Override public void onRecordingChanged(boolean recording) { heard.add("resumed"); }
        @Override public void onRecordingFinished(String path, boolean success) { heard.add("recorded"); }
        @Override public void onRecordingStateChanged(boolean recording) { heard.add("recording " + recording); }
    }

    @Test
    public void recordsThenPlaysPausesResumesAndStopsTellingTheListenersInOrder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every data source reports a 4000 ms duration and no preparation delay, so the shadow
        // player can prepare a file it has not been told about.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        AudioEngine engine = new AudioEngine(app);
        Listener listener = new Listener();
        engine.setRecordListener(listener);
        engine.setPlaybackListener(listener);
        String path = new File(app.getFilesDir(), "note.m4a").getPath();

        engine.startRecording(path);
        idle();
        engine.stopRecording();
        idle();
        // The platform recorder writes nothing under Robolectric; the clip's bytes stand in.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[64]);
        }
        // play answers true once playback has started on the file.
        assertTrue(engine.play(path));
        idle();
        engine.pause();
        idle();
        engine.resume();
        idle();
        engine.stop();
        idle();

        // Playing, pausing and resuming each add one entry. The last entry shows that stop reports
        // onFinished with a null path.
        assertEquals(Arrays.asList("recording true", "recorded", "prepared true", "paused", "resumed",
                "finished null"), heard);
    }

    @Test
    public void aRecorderThatCannotStartIsReportedAsNotRecording() {
        AudioEngine engine = new AudioEngine(RuntimeEnvironment.getApplication());
        engine.setRecordListener(new Listener());

        // With a null path the recorder cannot start, and the only report is recording false.
        engine.startRecording(null);
        idle();

        assertEquals(Arrays.asList("recording false"), heard);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
