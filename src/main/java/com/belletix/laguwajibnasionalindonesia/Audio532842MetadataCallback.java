/*
 * Passes a metadata lookup result for one AudioItem back to the player: metadata goes to
 * showTrackInfo, and only error codes -3 and -1 overwrite lastBadHtml with the message.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532842MetadataCallback implements MetadataTask2.DialogCallback {
	final Audio532842 player;
	final AudioItem item;

	Audio532842MetadataCallback(Audio532842 player, AudioItem audioItem) {
		this.player = player;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(TrackInfo2 trackInfo) {
		player.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String message, int code) {
		if ((code == -3) || (code == -1))
			player.lastBadHtml = message;
	}

}
