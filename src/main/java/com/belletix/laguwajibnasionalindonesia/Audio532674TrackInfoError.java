/*
 * Runnable for a failed track-info lookup that closes dialog 3 and shows a long toast, leaving the
 * track fields untouched.
 */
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
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
