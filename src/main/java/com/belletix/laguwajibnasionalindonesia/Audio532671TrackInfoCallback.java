/*
 * Copies one item's title and description, plus artist, album and year from the loaded info, into
 * the outer activity's track-info fields, then shows its info dialog. Null info leaves those three
 * blank.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532671TrackInfoCallback
		implements TrackInfoCallback {

	final Audio532671 audio;
	final AudioItem item;

	Audio532671TrackInfoCallback(Audio532671 audio1, AudioItem audioitem) {
		super();
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo) {

		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackTitle = item.title;
		if (trackinfo != null) {
			audio.trackArtist = trackinfo.artist;
			audio.trackAlbum = trackinfo.album;
			audio.trackYear = trackinfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		// The station text is always blank here, whatever the info holds.
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.positionTrackInfo();
		audio.showingTrackInfo = true;
		audio.setDialogSize();
		audio.showDialog(2);
	}
}
