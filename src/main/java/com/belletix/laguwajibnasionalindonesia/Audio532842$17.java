package com.belletix.laguwajibnasionalindonesia;

final class Audio532842$17 implements TrackInfoCallback {
	final Audio532842 player;
	final AudioItem item;

	Audio532842$17(Audio532842 player, AudioItem audioItem) {
		this.player = player;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		player.removeDialog(3);
		Audio532842.hideProgressDialog(player);
		player.infoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year. The comment is
		// always blank.
		if (trackInfo != null) {
			player.infoArtist = trackInfo.artist;
			player.infoAlbum = trackInfo.album;
			player.infoYear = trackInfo.year;
		} else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoYear = "";
		}
		player.infoComment = "";
		player.infoFileName = item.fileName;
		Audio532842.updateTrackInfoViews(player);
		// The ready flag is set after the views are updated and before the dialog is shown.
		player.trackInfoReady = true;
		Audio532842.resetTrackInfoProgress(player);
		player.showDialog(2);
	}
}
