package com.belletix.laguwajibnasionalindonesia;

	/**
	 * Metadata callback bound to one AudioItem.
	 */
	final class Audio532619MetadataCallback implements MetadataTask2.DialogCallback {

		Audio532619MetadataCallback(final Audio532619 this$0,final AudioItem item) {
			this.this$0= this$0;
			this.item= item;
		}
		
		@Override
		public final void onMetadata(final TrackInfo2 result) {
			this$0.showTrackInfo(item, result);
		}

		@Override
		public final void onError(final String html,final int where) {
			// Only error codes -1 and -3 record the HTML. Every other code is ignored.
			if (where!=-3 && where!=-1) {
				return;
			}
			this$0.lastBadHtml= html;
		}
		
		final Audio532619 this$0;
		final AudioItem item;
		
	}
