/*
 * Forwards metadata fetched for one audio item to the activity's showTrackInfo. An error with code
 * -1 or -3 stores its message in lastBadHtml, and any other code is ignored.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532671MetadataCallback
		implements MetadataTask2.DialogCallback {

	final Audio532671 audio;
	final AudioItem item;

	Audio532671MetadataCallback(Audio532671 audio1, AudioItem audioitem) {
		super();
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackInfo2 trackinfo2) {

		audio.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i) {

		switch (i) {
		case -3:
		case -1:
			audio.lastBadHtml = s;
			break;
		}
	}
}
