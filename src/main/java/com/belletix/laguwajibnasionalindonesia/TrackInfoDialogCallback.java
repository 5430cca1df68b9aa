package com.belletix.laguwajibnasionalindonesia;

final class TrackInfoDialogCallback implements MetadataTask2.DialogCallback {
    TrackInfoDialogCallback(Audio532624 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo2) {
		Audio532624.access$3300(outer, item, trackInfo2);
	}

	@Override
	public final void onFailure(String s, int i) {
		// Only codes -3 and -1 keep the text in lastBadHtml; any other failure code is dropped.
		if (i == -3 || i == -1)
			outer.lastBadHtml = s;
	}

	final Audio532624 outer;

	final AudioItem item;
}
