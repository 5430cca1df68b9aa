package com.belletix.laguwajibnasionalindonesia;

final class Audio532671$17
		implements TrackInfoCallback {

	final Audio532671 audio;
	final AudioItem val$item;

	Audio532671$17(Audio532671 audio1, AudioItem audioitem) {
		super();
		audio = audio1;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {

		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		audio.removeDialog(3);
		Audio532671.access$5300(audio);
		audio.trackTitle = val$item.title;
		if (trackinfo != null) {
			audio.trackArtist = trackinfo.artist;
			audio.trackAlbum = trackinfo.album;
			audio.trackYear = trackinfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = val$item.description;
		Audio532671.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio532671.access$5500(audio);
		audio.showDialog(2);
	}
}
