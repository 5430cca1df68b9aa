/*
 * Receives fetched track details for one AudioItem and shows them in an Audio532642 instance.
 * Dialog 3 is removed, the owner's track info fields are filled, and dialog 2 is shown with
 * showingTrackInfo set. Title and description always come from the item. Artist, album and year
 * come from the TrackInfo2, or are emptied when it is null.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532642TrackInfoCallback implements TrackInfoCallback
{
    final Audio532642 owner;
    final AudioItem item;

    Audio532642TrackInfoCallback(Audio532642 aInstance, AudioItem audioitem)
    {
        owner = aInstance;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo)
    {
        owner.removeDialog(3);
        owner.resetBlink();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
