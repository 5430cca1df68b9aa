/*
 * Copies a completed track-info lookup for one AudioItem into the player's display fields, clears
 * infoTask and pendingItem, and swaps dialog 3 for dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532842TrackInfoCallback implements TrackInfoCallback {
	final Audio532842 player;
	final AudioItem item;

	Audio532842TrackInfoCallback(Audio532842 player, AudioItem audioItem) {
		this.player = player;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		player.removeDialog(3);
		player.infoTask = null;
		player.trackInfoTitle = item.title;
		// A null trackInfo gives empty artist, album and year; otherwise the three values are
		// copied unchanged, even if they are null.
		if (trackInfo != null) {
			player.trackInfoArtist = trackInfo.artist;
			player.trackInfoAlbum = trackInfo.album;
			player.trackInfoYear = trackInfo.year;
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.pendingItem = null;
		player.showDialog(2);
	}
}
