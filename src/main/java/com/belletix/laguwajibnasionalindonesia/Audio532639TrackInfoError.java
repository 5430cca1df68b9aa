/*
 * Runnable for a failed track-info fetch: dialog 3 is removed from the activity first, then a long
 * toast reports the failure.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532639TrackInfoError
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio532639 audio;

    Audio532639TrackInfoError(Audio532639 audio)
    {
        this.audio = audio;
    }
}
