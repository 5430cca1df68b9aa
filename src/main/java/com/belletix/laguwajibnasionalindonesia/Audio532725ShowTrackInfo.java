/*
 * Replaces the progress dialog of an Audio532725 screen with its track info dialog, using only the
 * item's title and description. Artist, album, year and stream fields are blanked, and the owner's
 * shared fields are set before showDialog(2).
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532725ShowTrackInfo implements Runnable {
    final Audio532725 owner;
    final AudioItem item;

    Audio532725ShowTrackInfo(final Audio532725 owner,
                   final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        //Dialog 3 is the track info progress dialog:
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // The old info dialog is dropped before the fields are set, so the next showDialog(2)
        // builds it again.
        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoText();
        // showDialog(2) comes last, so every field above is already set when the dialog opens.
        owner.showingTrackInfo = true;

        //Dialog 2 is the track info dialog:
        owner.showDialog(2);
    }
}
