/*
 * Runnable that shows Audio532693's track info dialog (2) for one item with just its title and
 * description, after removing dialog 3, clearing the current task and pending item, and blanking
 * the other fields.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532693ShowTrackInfo implements Runnable
{
	final Audio532693 owner;
	final AudioItem item;
	
	Audio532693ShowTrackInfo(Audio532693 owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

@Override
public final void run()
{
	owner.removeDialog(3);
	owner.currentTask = null; owner.pendingItem = null;
	owner.trackInfoTitle
		= item.title;
	owner.trackInfoArtist
		= owner.trackInfoAlbum
		= owner.trackInfoYear
		= owner.trackInfoShoutcast
		= "";
	owner.trackInfoDescription
		= item.description;
	owner.trackInfoScrollY = 0;
	owner.showingTrackInfo
		= true;
	owner.showDialog(2);
}
}
