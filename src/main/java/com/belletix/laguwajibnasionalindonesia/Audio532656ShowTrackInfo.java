/*
 * Shows track info built from one item alone: title and description come from the item, while
 * artist, album, year and comment are blanked before dialog 3 gives way to dialog 2.
 */
package com.belletix.laguwajibnasionalindonesia;

final class Audio532656ShowTrackInfo implements Runnable {
	final AudioItem item;
	final Audio532656 activity;

	Audio532656ShowTrackInfo(Audio532656 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// The task and pending item are dropped first, so the activity no longer holds a finished
		// request.
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackItem = null;
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackComment = "";
		this.activity.trackDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.trackInfoReady = true;
		this.activity.showDialog(2);
	}
}
