package com.brilaro.PhotoMemes.engine;

/**
 * Tells the player listener, if one is set, that playback started.
 */
class AudioEngine$2 implements Runnable {
   final AudioEngine engine;

   AudioEngine$2(AudioEngine engine) {
      this.engine = engine;
   }

   @Override
   public void run() {
      if(this.engine.playbackListener != null) {
         this.engine.playbackListener.onRecordingChanged(true);
      }

   }
}
