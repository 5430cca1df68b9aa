/*
 * Receives the result of a track metadata lookup for an Audio532725 screen. It removes the
 * progress dialog, fills the owner's track info fields from the item and the result, and opens the
 * track info dialog.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532725TrackInfoCallback implements TrackInfoCallback {
    final Audio532725 owner;
    final AudioItem item;

    Audio532725TrackInfoCallback(final Audio532725 owner,
                   final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        //Dialog 3 is the track info progress dialog:
        owner.removeDialog(3);
        owner.clearTrackInfo();

        owner.trackInfoTitle = item.title;

        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        // The old info dialog is dropped after the fields are filled but before showDialog(2), so
        // that call builds it again.
        owner.prepareTrackInfoDialog();

        //Dialog 2 is the track info dialog:
        owner.showDialog(2);
    }
}
