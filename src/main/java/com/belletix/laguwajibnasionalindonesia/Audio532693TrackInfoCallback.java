/*
 * Shows a tag lookup result for one item in Audio532693's track info dialog: removes dialog 3,
 * ends the fetch, takes title and description from the item, and artist, album and year from info,
 * blanked when info is null.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532693TrackInfoCallback implements TrackInfoCallback
{
	final Audio532693 owner;
	final AudioItem item;
	
	Audio532693TrackInfoCallback(Audio532693 owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
@Override
public final void onTrackInfo(TrackInfo2 info)
{
	owner.removeDialog(3);
	owner.currentTask = null; owner.pendingItem = null;
	owner.trackInfoTitle
		= item.title;
	if (info != null)
	{
		owner.trackInfoArtist
			= info.artist;
		owner.trackInfoAlbum
			= info.album;
		owner.trackInfoYear
			= info.year;
	}
	else
	{
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
	}
	owner.trackInfoShoutcast
		= "";
	owner.trackInfoDescription
		= item.description;
	owner.trackInfoScrollY = 0;
	owner.showingTrackInfo
		= true;
	owner.showDialog(2);
}
}
