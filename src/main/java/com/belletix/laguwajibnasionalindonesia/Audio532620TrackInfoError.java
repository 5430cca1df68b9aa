package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532620TrackInfoError
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio532620 outer;

    Audio532620TrackInfoError(Audio532620 audio532620)
    {
        outer = audio532620;
    }
}
