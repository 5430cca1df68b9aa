/*
 * Runnable that shows Audio532646's track info from the AudioItem alone. The pending fetch is
 * cleared and dialog 3 removed, title and description are taken from the item, and the other
 * fields are emptied. The scroll offset is reset to 0 before dialog 2 is shown.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532646ShowTrackInfo
implements Runnable
{

    Audio532646ShowTrackInfo(Audio532646 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.pendingTask = null; outer.pendingItem = null;
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio532646 outer;
    final AudioItem item;
}
