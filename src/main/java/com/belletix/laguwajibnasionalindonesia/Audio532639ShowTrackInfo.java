/*
 * A Runnable that shows dialog 2 on Audio532639 for an item without looked-up details: the title
 * and description come from the item, and the other fields are blanked.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532639ShowTrackInfo
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null; audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.trackInfoShowing = true;
        // Called last so the dialog reads the fields just set.
        audio.showDialog(2);
    }

    Audio532639ShowTrackInfo(Audio532639 audio, AudioItem audioitem)
    {
        this.audio = audio;
        this.item = audioitem;
    }

    final Audio532639 audio;
    final AudioItem item;
}
