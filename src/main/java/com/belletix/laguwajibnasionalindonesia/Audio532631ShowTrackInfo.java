package com.belletix.laguwajibnasionalindonesia;

/**
 * Shows the info dialog of the {@link Audio532631} audio player for an
 * {@link AudioItem} without any received track info.
 */
final class Audio532631ShowTrackInfo implements Runnable {

    final Audio532631 audio;
    final AudioItem item;

    /**
     * @param audio the instance of the current {@link Audio532631} audio player.
     * @param item the current {@link AudioItem} whose info is shown.
     */
    Audio532631ShowTrackInfo(final Audio532631 audio, final AudioItem item) {

        this.audio = audio;
        this.item = item;
    }

    /**
     * Implements {@link Runnable#run}: closes the progress dialog, fills the
     * info fields from the item and shows the info dialog.
     */
    @Override
    public final void run() {

        audio.removeDialog(3);

        audio.pendingTask = null; audio.pendingTrack = null;

        audio.trackInfoTitle = item.title;
        // These blanks clear fields left from a previous track.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;

        // Then we can show the dialog
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

} // end Audio532631ShowTrackInfo
