package com.brilaro.PhotoMemes.gui;

class AudioPlayerView$1 implements Runnable {
  /**
   * The player view this task drives.
   */
  final AudioPlayerView view;
  AudioPlayerView$1(AudioPlayerView playerView) {
    this.view = playerView;
  }

  @Override
  public void run() {
    // Moves playback progress one step.
    this.view.advanceProgress();
  }
}
