/*
 * Runnable that shows track info for one item with no read metadata. It removes dialog 3, calls
 * clearTrackInfo and prepareTrackInfoDialog, and sets only the item's title and description,
 * leaving the other fields empty. Then it sets showingTrackInfo and opens dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532700ShowTrackInfo implements Runnable {
	final Audio532700 audio;
	final AudioItem adjustedItem;
	
	Audio532700ShowTrackInfo(Audio532700 audio,
			AudioItem adjustedItem) {
		this.audio = audio;
		this.adjustedItem = adjustedItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = adjustedItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = adjustedItem.description;
		audio.updateTrackInfoText();
		audio.showingTrackInfo = true;
			
		audio.showDialog(2);
	}

}
