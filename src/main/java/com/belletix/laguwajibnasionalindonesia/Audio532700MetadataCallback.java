package com.belletix.laguwajibnasionalindonesia;

/**
 * Passes metadata loaded for adjustedItem on to audio.
 */
final class Audio532700MetadataCallback implements MetadataTask2.DialogCallback {
	final Audio532700 audio;
	final AudioItem adjustedItem;

	Audio532700MetadataCallback(Audio532700 audio,
			AudioItem adjustedItem) {
		this.audio = audio;
		this.adjustedItem = adjustedItem;
	}
	
	@Override
	public final void onMetadata(TrackInfo2 metadata) {
		audio.handleStreamMetadata(adjustedItem, metadata);
	}
	
	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the html in lastBadHtml. All other codes are ignored.
		switch(code) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		default: // Do nothing
			break;
		}
	}

}
