package com.belletix.laguwajibnasionalindonesia;

final class Audio532635$17
		implements TrackInfoCallback
{
	final Audio532635 owner;
	final AudioItem item;

	Audio532635$17(Audio532635 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		Audio532635.stopBlinking(owner);
		owner.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blanked. Title and description always
		// come from the item.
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
		Audio532635.refreshTrackInfoViews(owner);
		// The flag is set before updateTrackInfoLayout runs, so the layout sees it already true.
		owner.showingTrackInfo = true;
		Audio532635.updateTrackInfoLayout(owner);
		owner.showDialog(2);
	}
}
