package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532617TrackInfoError
  implements Runnable
{
  final Audio532617 activity;

  Audio532617TrackInfoError(Audio532617 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
