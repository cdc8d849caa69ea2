/*
 * Adds each sound ID the pool reports as loaded to the owner's loadedIds, whatever the status
 * value.
 */
package com.brilaro.PhotoMemes.util;

import android.media.SoundPool;

class LoadCompleteListener implements SoundPool.OnLoadCompleteListener {
	final SoundPlayer owner;

	LoadCompleteListener(SoundPlayer owner) {
		this.owner = owner;
	}

	@Override
	public void onLoadComplete(SoundPool pool, int soundId, int status) {
		owner.loadedIds.add(soundId);
	}
}
