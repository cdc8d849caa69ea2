package com.brilaro.PhotoMemes.gui;

class AudioPlayerView$2 implements Runnable {
  /**
   * The player view this task drives.
   */
  final AudioPlayerView view;
  AudioPlayerView$2(AudioPlayerView playerView) {
    this.view = playerView;
  }

  @Override
  public void run() {
    // Moves the loading indicator one step.
    this.view.advanceLoadingStep();
  }
}
