/*
 * Ends a failed track-info request by removing dialog 3 and showing a long toast; the owner's
 * loader and pending track are left untouched.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532837TrackInfoError implements Runnable {

    final Audio532837 owner;

    Audio532837TrackInfoError(final Audio532837 owner) {
        super();
        this.owner = owner;
    }

    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText((this.owner), R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }


}
