/*
 * Callback that fills the activity's track-info fields for one item once a lookup finishes, then
 * closes dialog 3 and opens dialog 2 showing them.
 */
package com.belletix.laguwajibnasionalindonesia;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio532835 activity;
    final AudioItem item;
    
    TrackInfoLoadedCallback(final Audio532835 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Title and description always come from the item; only artist, album and year come from
        // the lookup result.
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo clears artist, album and year, so values from a previous item never
        // carry over.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // This callback always leaves the shoutcast field blank.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoText();
        this.activity.showingTrackInfo = true;
        // The dialog is prepared after the text is updated and is then shown.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
