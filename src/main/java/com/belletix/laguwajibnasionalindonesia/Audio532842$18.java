package com.belletix.laguwajibnasionalindonesia;

final class Audio532842$18 implements Runnable {
	final Audio532842 player;
	final AudioItem item;

	Audio532842$18(Audio532842 player, AudioItem audioItem) {
		this.player = player;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// This fills the same fields without any lookup, keeping only the item's title and file
		// name.
		player.removeDialog(3);
		Audio532842.hideProgressDialog(player);
		Audio532842.resetTrackInfoProgress(player);
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoYear = "";
		player.infoComment = "";
		player.infoFileName = item.fileName;
		Audio532842.updateTrackInfoViews(player);
		player.trackInfoReady = true;
		player.showDialog(2);
	}
}
