package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532838TrackInfoErrorRunnable implements Runnable {
    final Audio532838 audio;

    Audio532838TrackInfoErrorRunnable(Audio532838 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
