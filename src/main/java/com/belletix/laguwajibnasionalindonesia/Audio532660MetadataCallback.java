package com.belletix.laguwajibnasionalindonesia;

final class Audio532660MetadataCallback
	implements MetadataTask2.DialogCallback
{
	final Audio532660 owner;
	final AudioItem item;
	
	Audio532660MetadataCallback(Audio532660 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackInfo2 ti2) {
		owner.showTrackInfo(item, ti2);
	}
	
	@Override
	public final void onError(String lastHtml, int code) {
		// lastBadHtml is kept only for codes -3 and -1. Any other error code is ignored.
		if(code == -3 || code == -1) {
			owner.lastBadHtml = lastHtml;
		}
	}
}
