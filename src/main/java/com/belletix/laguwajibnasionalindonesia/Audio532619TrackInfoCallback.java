package com.belletix.laguwajibnasionalindonesia;

	/**
	 * Shows the track-info dialog for item once the lookup finishes.
	 */
	final class Audio532619TrackInfoCallback implements TrackInfoCallback {

		Audio532619TrackInfoCallback(final Audio532619 activity,final AudioItem item) {
			this.activity= activity;
			this.item= item;
		}
		
		@Override
		public final void onTrackInfo(final TrackInfo2 trackInfo) {
			// Dialog 3 is removed before dialog 2 is shown.
			activity.removeDialog(3);
			activity.currentInfoTask= null; activity.pendingAudioItem= null;
			activity.trackInfoTitle= item.title;
			// A null result blanks artist, album and year instead of leaving values from an
			// earlier item.
			if (trackInfo!=null) {
				activity.trackInfoArtist= trackInfo.artist;
				activity.trackInfoAlbum= trackInfo.album;
				activity.trackInfoYear= trackInfo.year;
			} else {
				activity.trackInfoArtist= "";
				activity.trackInfoAlbum= "";
				activity.trackInfoYear= "";
			}
			activity.trackInfoShoutcast= "";
			activity.trackInfoDescription= item.description;
			activity.trackInfoScrollY= 0;
			// Set before showDialog(2).
			activity.showingTrackInfo= true;
			activity.showDialog(2);
		}
		
		final Audio532619 activity;
		final AudioItem item;
		
	}
