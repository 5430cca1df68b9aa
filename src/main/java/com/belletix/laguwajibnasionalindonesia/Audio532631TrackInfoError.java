package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

/**
 * Closes the progress dialog of the {@link Audio532631} audio player and
 * tells the user that the track info could not be got.
 */
final class Audio532631TrackInfoError implements Runnable {

    final Audio532631 audio;

    /**
     * @param audio the instance of the current {@link Audio532631} audio player.
     */
    Audio532631TrackInfoError(final Audio532631 audio) {

        this.audio = audio;
    }

    /**
     * Implements {@link Runnable#run}.
     */
    @Override
    public final void run() {

        audio.removeDialog(3);
        // Toast.makeText needs a thread with a Looper, so this Runnable must run on one, such as
        // the main thread.
        Toast.makeText(
            audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
        ).show();
    }

} // end Audio532631TrackInfoError
