/*
 * Shows the track-info dialog for an AudioItem using only its title and description, after
 * dropping dialog 3, the info task and the pending item.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532842ShowTrackInfo implements Runnable {
	final Audio532842 player;
	final AudioItem item;

	Audio532842ShowTrackInfo(Audio532842 player, AudioItem audioItem) {
		this.player = player;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		player.infoTask = null;
		player.pendingItem = null;
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		// Every display field is overwritten before showDialog(2), so nothing from a previous item
		// survives.
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
