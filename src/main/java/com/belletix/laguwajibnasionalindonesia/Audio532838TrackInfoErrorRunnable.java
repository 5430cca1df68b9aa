/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; no info dialog
 * opens.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532838TrackInfoErrorRunnable implements Runnable {
    final Audio532838 audio;

    Audio532838TrackInfoErrorRunnable(Audio532838 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Removed first so dialog 3 does not stay open behind the toast.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
