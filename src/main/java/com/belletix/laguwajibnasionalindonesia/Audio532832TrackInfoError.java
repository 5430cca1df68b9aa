/*
 * Runnable that closes managed dialog 3 of an Audio532832 instance and shows a long toast saying
 * the track info could not be fetched.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532832TrackInfoError implements Runnable {
    final Audio532832 outer;

    Audio532832TrackInfoError(Audio532832 activity) {
        this.outer = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
