package com.belletix.laguwajibnasionalindonesia;

	/**
	 * Shows the track info for item with only title and description. Every other field is blanked.
	 */
	final class Audio532619ShowTrackInfo implements Runnable {

		Audio532619ShowTrackInfo(final Audio532619 this$0,final AudioItem item) {
			this.this$0= this$0;
			this.item= item;
		}
		
		@Override
		public final void run() {
			// Dialog 3 is removed before dialog 2 is shown.
			this$0.removeDialog(3);
			this$0.currentInfoTask= null; this$0.pendingAudioItem= null;
			this$0.trackInfoTitle= item.title;
			this$0.trackInfoArtist= "";
			this$0.trackInfoAlbum= "";
			this$0.trackInfoYear= "";
			this$0.trackInfoShoutcast= "";
			this$0.trackInfoDescription= item.description;
			this$0.trackInfoScrollY= 0;
			this$0.showingTrackInfo= true;
			this$0.showDialog(2);
		}
		
		final Audio532619 this$0;
		final AudioItem item;
		
	}
