/*
 * Runnable that replaces dialog 3 with track-info dialog 2 for one item. It fills the fields only
 * from the item's title and description and leaves artist, album, year and shoutcast blank.
 */
package com.belletix.laguwajibnasionalindonesia;

final class TrackInfoFallbackTask implements Runnable
{
    final Audio532835 activity;
    final AudioItem item;
    
    TrackInfoFallbackTask(final Audio532835 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Same end state as TrackInfoLoadedCallback with null info, except prepareTrackInfoDialog runs before
        // the fields are set rather than after.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The text is refreshed from the fields just set, and showingTrackInfo is raised before
        // the dialog is shown.
        this.activity.updateTrackInfoText();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
