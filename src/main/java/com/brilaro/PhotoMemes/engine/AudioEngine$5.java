package com.brilaro.PhotoMemes.engine;

import com.brilaro.PhotoMemes.sync.MyJob;

/**
 * Job that reports whether a recording was saved; a null path reports failure.
 */
class AudioEngine$5 extends MyJob<String> {
   AudioEngine$5(AudioEngine engine, String... args) {
      super(args);
      this.engine = engine;
   }

   @Override
   public void run() {
      String path = this.args[0];
      if(this.engine.recordListener != null) {
         this.engine.recordListener.onRecordingStateChanged(path != null);
      }

   }

   final AudioEngine engine;
}
