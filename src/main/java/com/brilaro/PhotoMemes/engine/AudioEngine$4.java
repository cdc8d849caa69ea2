package com.brilaro.PhotoMemes.engine;

/**
 * Reports the current track to the player listener, read when the task runs.
 */
class AudioEngine$4 implements Runnable {
   final AudioEngine engine;

   AudioEngine$4(AudioEngine engine) {
      this.engine = engine;
   }

   @Override
   public void run() {
      if(this.engine.playbackListener != null) {
         this.engine.playbackListener.onFinished(this.engine.currentPath, true);
      }

   }
}
