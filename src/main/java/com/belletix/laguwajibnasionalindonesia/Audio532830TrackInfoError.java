/*
 * Closes the "getting track info" progress dialog (id 3), then shows a long toast saying track
 * info is unavailable.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532830TrackInfoError
   implements Runnable
{  final   Audio532830 activity;
   
   Audio532830TrackInfoError(Audio532830 activity)
   {  this.activity = activity;
   }
   
   @Override
   public final void run()
   {  this.activity.removeDialog(3);
      // The progress dialog is removed first so it does not stay up behind the toast.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
