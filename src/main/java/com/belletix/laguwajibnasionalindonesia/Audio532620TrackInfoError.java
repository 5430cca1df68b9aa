/*
 * Reports a failed track info fetch by removing the progress dialog with id 3, then showing a long
 * toast on the outer activity.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532620TrackInfoError
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The outer activity also serves as the toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio532620 outer;

    Audio532620TrackInfoError(Audio532620 audio532620)
    {
        outer = audio532620;
    }
}
