/*
 * Shows the track info dialog for one AudioItem on the Audio532620 it was built with, using only
 * the item's title and description. It removes dialog 3, calls clearTrackInfo and
 * prepareTrackInfoDialog, and blanks year, album, artist and shoutcast. It then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532620ShowTrackInfo
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoYear = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoArtist = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audio532620 outer;

    Audio532620ShowTrackInfo(Audio532620 audio532620, AudioItem audioitem)
    {
        outer = audio532620;
        item = audioitem;
    }
}
