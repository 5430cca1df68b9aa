/*
 * Runnable that removes dialog 3 from its Audio532682 activity, then shows a long toast reporting
 * that track info could not be obtained.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532682TrackInfoError implements Runnable {
    final Audio532682 outer;

    Audio532682TrackInfoError(Audio532682 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
