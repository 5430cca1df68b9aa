/*
 * Runnable that closes dialog 3, then resets the activity's track-info fields so only the item's
 * own title and description are filled. It shows dialog 2 as the last step.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532671ShowTrackInfo
		implements Runnable {

	final Audio532671 audio;
	final AudioItem item;

	Audio532671ShowTrackInfo(Audio532671 audio1, AudioItem audioitem) {
		super();
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void run() {

		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.setDialogSize();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.positionTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
