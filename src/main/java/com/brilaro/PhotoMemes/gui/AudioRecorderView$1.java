package com.brilaro.PhotoMemes.gui;

class AudioRecorderView$1 implements Runnable {
  /**
   * The recorder view this task drives.
   */
  final AudioRecorderView view;

  AudioRecorderView$1(AudioRecorderView recorderView) {
    this.view = recorderView;
  }

  @Override
  public void run() {
    // Hands one timer tick to the recorder view.
    this.view.tick();
  }
}
