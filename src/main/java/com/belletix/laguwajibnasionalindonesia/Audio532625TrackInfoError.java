/*
 * Runnable that closes dialog 3 on the activity, then shows a long toast reporting that track info
 * could not be got.
 */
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
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
