/*
 * Posted when track info for an Audio532725 screen cannot be fetched. It removes progress dialog
 * 3, then shows a long toast.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.widget.Toast;

final class Audio532725TrackInfoError implements Runnable {
    final Audio532725 owner;

    Audio532725TrackInfoError(final Audio532725 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        //Dialog 3 is the track info progress dialog:
        owner.removeDialog(3);
        // The owner activity serves as the toast's Context.
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).
                show();
    }
}
