package com.brilaro.PhotoMemes.engine;

/**
 * Tells the player listener, if one is set, that playback stopped.
 */
class AudioEngine$3 implements Runnable {
   final AudioEngine engine;

   AudioEngine$3(AudioEngine engine) {
      this.engine = engine;
   }

   @Override
   public void run() {
      if(this.engine.playbackListener != null) {
         this.engine.playbackListener.onPlayingChanged(false);
      }

   }
}
