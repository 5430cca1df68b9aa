/*
 * Shows a track's tag data in the owner's track info dialog. Title and description come from the
 * item; artist, album and year come from the result, or are empty when the result is null. Dialog
 * 3 is removed first and dialog 2 is shown last.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532660TrackInfoCallback
	implements TrackInfoCallback
{
	final Audio532660 owner;
	final AudioItem item;
	
	Audio532660TrackInfoCallback(Audio532660 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 ti) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if(ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.positionTrackInfo();
		owner.showingTrackInfo = true;
		owner.setDialogSize();
		owner.showDialog(2);
	}
}
