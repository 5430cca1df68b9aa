package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532625TrackInfoError implements Runnable {
    final Audio532625 audio;

    Audio532625TrackInfoError(Audio532625 audioArg){
        audio = audioArg;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
