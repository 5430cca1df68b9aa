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
    public final void onTrackInfo(final TrackInfo info) {

        audio.removeDialog(3);

        // The info bar is set up before the fields are filled.
        audio.setupInfoBar();

        audio.infoTitle = item.title;
        if (info != null) {
            audio.infoHeader = info.header;
            audio.infoSubheader = info.subheader;
            audio.infoDetails = info.details;
        } else {
            // These blanks keep fields from a previous track from showing when no info arrived.
            audio.infoHeader = "";
            audio.infoSubheader = "";
            audio.infoDetails = "";
        }
        // The extra field is always cleared, whether or not info arrived.
        audio.infoExtra = "";
        audio.infoDescription = item.description;
        audio.updateLyrics();
        // This is set before showDialog, matching Audio532631ShowTrackInfo.
        audio.infoShowing = true;
        audio.updatePager();
        audio.showDialog(2);
    }

} // end Audio532631TrackInfoCallback
