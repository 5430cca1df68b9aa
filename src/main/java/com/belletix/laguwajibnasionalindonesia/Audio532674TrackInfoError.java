package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532674TrackInfoError
  implements Runnable
{
  final Audio532674 outer;

  Audio532674TrackInfoError(Audio532674 outer)
  {
    this.outer = outer;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // The duration argument 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
