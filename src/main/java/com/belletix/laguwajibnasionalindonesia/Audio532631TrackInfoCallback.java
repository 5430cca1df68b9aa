package com.belletix.laguwajibnasionalindonesia;

/**
 * The {@link TrackInfoCallback} that receives the track info for an
 * {@link AudioItem} and shows it in the info dialog of the
 * {@link Audio532631} audio player.
 */
final class Audio532631TrackInfoCallback implements TrackInfoCallback {

    final Audio532631 audio;
    final AudioItem item;

    /**
     * @param audio the instance of the current {@link Audio532631} audio player.
     * @param item the current {@link AudioItem} whose info is shown.
     */
    Audio532631TrackInfoCallback(final Audio532631 audio, final AudioItem item) {

        this.audio = audio;
        this.item = item;
    }

    /**
     * Implements {@link TrackInfoCallback#onTrackInfo}: closes the progress dialog,
     * fills the info fields from the item and the received info (blank if there is
     * none) and shows the info dialog.
     * 
     * @param info the received track info, may be <code>null</code>.
     */
    @Override
    public final void onTrackInfo(final TrackInfo2 info) {

        audio.removeDialog(3);

        // The pending fetch is cleared before the fields are filled.
        audio.pendingTask = null; audio.pendingTrack = null;

        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            // These blanks keep fields from a previous track from showing when no info arrived.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The extra field is always cleared, whether or not info arrived.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // This is set before showDialog, matching Audio532631ShowTrackInfo.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

} // end Audio532631TrackInfoCallback
