/*
 * Runnable that shows an Audio532642 instance's track info from the AudioItem alone. Dialog 3 is
 * removed, title and description come from the item, and artist, album, year and shoutcast are
 * emptied. Dialog 2 is shown after showingTrackInfo is set.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532642ShowTrackInfo implements Runnable
{

    final Audio532642 owner;
    final AudioItem item;

    Audio532642ShowTrackInfo(Audio532642 aInstance, AudioItem audioitem)
    {
        owner = aInstance;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetBlink();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
