/*
 * Passes metadata for the stored AudioItem to the activity's showTrackInfo; on error it keeps the
 * returned string in lastBadHtml only for codes -3 and -1, ignoring any other code.
 */
package com.belletix.laguwajibnasionalindonesia;

final class TrackInfoDialogCallback implements MetadataTask2.DialogCallback {
    TrackInfoDialogCallback(Audio532624 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo2 trackInfo2) {
		outer.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1)
			outer.lastBadHtml = s;
	}

	final Audio532624 outer;

	final AudioItem item;
}
