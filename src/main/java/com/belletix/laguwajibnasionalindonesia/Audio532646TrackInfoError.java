/*
 * Runnable that removes Audio532646's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532646TrackInfoError
implements Runnable
{

    Audio532646TrackInfoError(Audio532646 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio532646 outer;
}
