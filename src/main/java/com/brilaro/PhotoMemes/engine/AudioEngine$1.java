package com.brilaro.PhotoMemes.engine;

/**
 * Notifies the recorder listener that recording stopped, with no file path.
 */
class AudioEngine$1 implements Runnable {
   final AudioEngine engine;

   AudioEngine$1(AudioEngine engine) {
      this.engine = engine;
   }

   @Override
   public void run() {
      if(this.engine.recordListener != null) {
         this.engine.recordListener.onRecordingFinished((String)null, true);
      }

   }
}
