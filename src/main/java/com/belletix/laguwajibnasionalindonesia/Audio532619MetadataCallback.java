package com.belletix.laguwajibnasionalindonesia;

	/**
	 * Metadata callback bound to one AudioItem.
	 */
	final class Audio532619MetadataCallback implements MetadataTask2.DialogCallback {

		Audio532619MetadataCallback(final Audio532619 activity,final AudioItem item) {
			this.activity= activity;
			this.item= item;
		}
		
		@Override
		public final void onMetadata(final TrackInfo2 result) {
			activity.showTrackInfo(item, result);
		}

		@Override
		public final void onError(final String html,final int code) {
			// Only error codes -1 and -3 record the HTML. Every other code is ignored.
			if (code!=-3 && code!=-1) {
				return;
			}
			activity.lastBadHtml= html;
		}
		
		final Audio532619 activity;
		final AudioItem item;
		
	}
