/*
 * Turns a tag lookup for one item into the activity's track info fields, then replaces dialog 3
 * with dialog 2. Title and description always come from the item; only artist, album and year come
 * from the result.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532656TrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio532656 activity;

	Audio532656TrackInfoCallback(Audio532656 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.trackTitle = this.item.title;
		// A null result blanks artist, album and year rather than leaving them null.
		if(trackInfo != null) {
			this.activity.trackArtist = trackInfo.artist;
			this.activity.trackAlbum = trackInfo.album;
			this.activity.trackYear = trackInfo.year;
		}
		else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}

		this.activity.trackComment = "";
		this.activity.trackDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.trackInfoReady = true;
		this.activity.pendingTrackItem = null;
		this.activity.showDialog(2);
	}
}
