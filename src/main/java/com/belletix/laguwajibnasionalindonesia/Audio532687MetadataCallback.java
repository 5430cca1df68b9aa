package com.belletix.laguwajibnasionalindonesia;

/**
 * Receives stream results for one item; metadata is passed on to showTrackInfo along with
 * that item.
 */
final class Audio532687MetadataCallback implements MetadataTask2.DialogCallback {
    final Audio532687 outer;
    final AudioItem item;
    
    Audio532687MetadataCallback(Audio532687 outer, AudioItem item) {
    	this.outer = outer;
    	this.item = item;
    }

	@Override
	public final void onMetadata(TrackInfo2 metadata) {
		this.outer.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String html, int errno) {
		// Any other error code is dropped without a trace.
		switch (errno) {
		case -3:
		case -1:
			// Only these error codes keep the response text.
			this.outer.lastBad7Html = html;
			break;
		default:
			break;
		}
	}
};
