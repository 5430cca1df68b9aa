package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532732TrackInfoError implements Runnable {
   
   final Audio532732 this$0;


   Audio532732TrackInfoError(Audio532732 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
