/*
 * Failure path for a track info lookup: removes dialog 3 and shows a long toast, and no track info
 * field changes.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532681UnableToGetInfoRunnable implements Runnable {

    final Audio532681 audio;

    Audio532681UnableToGetInfoRunnable(Audio532681 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
