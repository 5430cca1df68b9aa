/*
 * Passes stream metadata results to an Audio532739 screen's showTrackInfo. For error code -3 or -1
 * it keeps the failing url in lastBadUrl; other codes are dropped.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532739MetadataCallback implements MetadataTask2.DialogCallback {
	final Audio532739 outer;
	final AudioItem item;

	Audio532739MetadataCallback(Audio532739 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo2 metaInfo) {
		outer.showTrackInfo(item, metaInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				outer.lastBadUrl = url;
				break;
		}
	}
}
