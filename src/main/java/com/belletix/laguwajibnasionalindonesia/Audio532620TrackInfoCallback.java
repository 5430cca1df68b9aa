/*
 * Receives the TrackInfo2 result for one AudioItem, fills the track info fields of the Audio532620
 * it was built with, and then shows dialog 2. Title and description always come from the item.
 * Artist, album and year come from the result, or are blank when the result is null, and shoutcast
 * is always blank. Dialog 3 is removed before any field is set.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532620TrackInfoCallback
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoYear = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoArtist = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audio532620 outer;

    Audio532620TrackInfoCallback(Audio532620 audio532620, AudioItem audioitem)
    {
        outer = audio532620;
        item = audioitem;
    }
}
