/*
 * Posted when track info cannot be fetched: it removes progress dialog 3 and shows a long
 * unable_to_get_track_info toast.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532732TrackInfoError implements Runnable {
   
   final Audio532732 activity;


   Audio532732TrackInfoError(Audio532732 audio) {
      this.activity = audio;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
