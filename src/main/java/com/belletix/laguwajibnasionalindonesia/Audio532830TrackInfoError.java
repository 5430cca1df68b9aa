package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532830TrackInfoError
   implements Runnable
{  final   Audio532830 this$0;
   
   Audio532830TrackInfoError(Audio532830 activity)
   {  this.this$0 = activity;
   }
   
   @Override
   public final void run()
   {  this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
