package com.belletix.laguwajibnasionalindonesia;

	/**
	 * Shows the track-info dialog for item once the lookup finishes.
	 */
	final class Audio532619TrackInfoCallback implements TrackInfoCallback {

		Audio532619TrackInfoCallback(final Audio532619 this$0,final AudioItem item) {
			this.this$0= this$0;
			this.item= item;
		}
		
		@Override
		public final void onTrackInfo(final TrackInfo2 trackInfo) {
			// Dialog 3 is removed before dialog 2 is shown.
			this$0.removeDialog(3);
			this$0.currentInfoTask= null; this$0.pendingAudioItem= null;
			this$0.trackInfoTitle= item.title;
			// A null result blanks artist, album and year instead of leaving values from an
			// earlier item.
			if (trackInfo!=null) {
				this$0.trackInfoArtist= trackInfo.artist;
				this$0.trackInfoAlbum= trackInfo.album;
				this$0.trackInfoYear= trackInfo.year;
			} else {
				this$0.trackInfoArtist= "";
				this$0.trackInfoAlbum= "";
				this$0.trackInfoYear= "";
			}
			this$0.trackInfoShoutcast= "";
			this$0.trackInfoDescription= item.description;
			this$0.trackInfoScrollY= 0;
			// Set before showDialog(2).
			this$0.showingTrackInfo= true;
			this$0.showDialog(2);
		}
		
		final Audio532619 this$0;
		final AudioItem item;
		
	}
