/*
 * Removes dialog 3 and calls stopBlinking, then copies the item's title and description and the
 * result's artist, album and year into Audio532635 and shows dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532635TrackInfoCallback
		implements TrackInfoCallback
{
	final Audio532635 owner;
	final AudioItem item;

	Audio532635TrackInfoCallback(Audio532635 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.trackInfoTitle = item.title;
		// A null result yields empty strings for these three fields.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
