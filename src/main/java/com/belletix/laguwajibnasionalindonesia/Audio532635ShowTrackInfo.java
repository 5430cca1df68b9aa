/*
 * Closes dialog 3, stops the owner's blinking, fills its track info fields from the item alone and
 * shows dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532635ShowTrackInfo
		implements Runnable
{
	final Audio532635 owner;
	final AudioItem item;

	Audio532635ShowTrackInfo(Audio532635 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast are blanked so no earlier track's values show.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
