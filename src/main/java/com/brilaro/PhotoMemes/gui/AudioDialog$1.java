package com.brilaro.PhotoMemes.gui;

import android.os.AsyncTask;

import java.io.File;

class AudioDialog$1 extends AsyncTask<String, Void, Void>{
  /**
   * The owning dialog, kept but not used by the task.
   */
  final AudioDialog fragment;

	AudioDialog$1(AudioDialog dialogFragment) {
		this.fragment = dialogFragment;
	}

	// Deletes the file at the first given path.
	@Override
	protected Void doInBackground(String ... paths) {
		// Only the first path counts; the delete result is ignored.
		String path = paths[0];
		(new File(path)).delete();
		return null;
	}
}
