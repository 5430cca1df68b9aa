package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532639TrackInfoError
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio532639 audio;

    Audio532639TrackInfoError(Audio532639 audio)
    {
        this.audio = audio;
    }
}
