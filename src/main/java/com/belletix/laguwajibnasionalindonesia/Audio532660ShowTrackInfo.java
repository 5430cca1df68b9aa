/*
 * Fills the owning Audio532660's track info fields from the item alone, leaving artist, album,
 * year and stream text empty. It removes dialog 3 first and shows dialog 2 last.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532660ShowTrackInfo
	implements Runnable
{
	final Audio532660 owner;
	final AudioItem item;
	
	Audio532660ShowTrackInfo(Audio532660 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.setDialogSize();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.positionTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
