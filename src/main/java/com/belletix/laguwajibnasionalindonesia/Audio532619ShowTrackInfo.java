package com.belletix.laguwajibnasionalindonesia;

	/**
	 * Shows the track info for item with only title and description. Every other field is blanked.
	 */
	final class Audio532619ShowTrackInfo implements Runnable {

		Audio532619ShowTrackInfo(final Audio532619 activity,final AudioItem item) {
			this.activity= activity;
			this.item= item;
		}
		
		@Override
		public final void run() {
			// Dialog 3 is removed before dialog 2 is shown.
			activity.removeDialog(3);
			activity.currentInfoTask= null; activity.pendingAudioItem= null;
			activity.trackInfoTitle= item.title;
			activity.trackInfoArtist= "";
			activity.trackInfoAlbum= "";
			activity.trackInfoYear= "";
			activity.trackInfoShoutcast= "";
			activity.trackInfoDescription= item.description;
			activity.trackInfoScrollY= 0;
			activity.showingTrackInfo= true;
			activity.showDialog(2);
		}
		
		final Audio532619 activity;
		final AudioItem item;
		
	}
