/*
 * Plays short UI sound effects through one shared SoundPool subclass. create builds it and starts
 * loading every clip in soundResIds, and a LoadCompleteListener adds each finished sound ID to
 * loadedIds; getInstance returns null until create has run. playSound plays only sounds already in
 * loadedIds, scaled by the music stream's current volume, and only while the preference read by
 * refreshSoundSetting is on.
 */
package com.brilaro.PhotoMemes.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;

import com.brilaro.PhotoMemes.R;

import java.util.HashSet;
import java.util.Set;

public class SoundPlayer extends SoundPool {
	private static final int[] soundResIds = { R.raw.button, R.raw.done,
			R.raw.cancel, R.raw.note, R.raw.camera, R.raw.audio, R.raw.photo,
			R.raw.plus, R.raw.popup, R.raw.publish, R.raw.s, R.raw.add,
			R.raw.record, R.raw.play, R.raw.double_tap };

	private static SoundPlayer instance = null;
	private boolean soundEnabled = true;

	private final Context context;
	/**
	 * Sound IDs returned by load, at the same index as their clip in soundResIds.
	 */
	private final int[] streamIds = new int[SoundPlayer.soundResIds.length];
	final Set<Integer> loadedIds;

	private SoundPlayer(int streams, int type, int maxStreams, Context context) {
		super(streams, type, maxStreams);
		this.context = context;
		loadedIds = new HashSet<Integer>();
		LoadCompleteListener listener = new LoadCompleteListener(this);
		setOnLoadCompleteListener(listener);
		for (int i = 0; i < SoundPlayer.soundResIds.length; i++) {
			streamIds[i] = load(this.context, SoundPlayer.soundResIds[i], 1);
		}
	}

	private SoundPlayer(int numSimultaneousStreams, Context context) {
		this(numSimultaneousStreams, AudioManager.STREAM_MUSIC, 0, context);
	}

	public static SoundPlayer getInstance() {
		return instance;
	}

	public static SoundPlayer create(Context context,
			int numSimultaneousStreams) {
		instance = new SoundPlayer(numSimultaneousStreams, context);
		return instance;
	}

	public void playSound(int soundResId) {
		if (soundEnabled) {
			AudioManager mgr = (AudioManager) this.context
					.getSystemService(Context.AUDIO_SERVICE);
			float currentVolumeIndex = mgr
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVolumeIndex = mgr
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Example: music volume 5 of a maximum 15 plays both channels at 0.33.
			float fraction = currentVolumeIndex / maxVolumeIndex;
			// The argument is used as a position in soundResIds (0 to 14), so a value outside that
			// range throws ArrayIndexOutOfBoundsException.
			int streamId = streamIds[soundResId];
			if (loadedIds.contains(streamId)) {
				play(streamId, fraction, fraction, 1, 0, 1.0f);
			}
		}
	}

	public void refreshSoundSetting() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// A missing preference reads as 1, so sound stays on by default.
		this.soundEnabled = prefs.getInt("sound effect", 1) == 1;
	}
}
