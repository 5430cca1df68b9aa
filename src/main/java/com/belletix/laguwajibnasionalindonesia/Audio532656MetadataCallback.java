package com.belletix.laguwajibnasionalindonesia;

/**
 * Dialog callback bound to one activity and one item.
 */
final class Audio532656MetadataCallback implements MetadataTask2.DialogCallback {
	final AudioItem item;
	final Audio532656 activity;

	Audio532656MetadataCallback(Audio532656 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo2 info) {
		this.activity.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// -3 falls through to -1, so both codes store the text. Any other code leaves lastBadHtml
		// unchanged.
		switch (code) {
		case -3: {
		}
		case -1: {
			this.activity.lastBadHtml = html;
			break;
		}
		}
	}
}
