package com.belletix.laguwajibnasionalindonesia;

final class Audio532656ShowTrackInfo implements Runnable {
	final /* synthetic */ AudioItem val$item;
	final /* synthetic */ Audio532656 val$activity;

	Audio532656ShowTrackInfo(Audio532656 arg1, AudioItem arg2) {
		super();
		this.val$activity = arg1;
		this.val$item = arg2;
	}

	@Override
	public final void run() {
		this.val$activity.removeDialog(3);
		this.val$activity.trackInfoTask = null;
		this.val$activity.pendingTrackItem = null;
		this.val$activity.trackTitle = this.val$item.title;
		this.val$activity.trackArtist = "";
		this.val$activity.trackAlbum = "";
		this.val$activity.trackYear = "";
		this.val$activity.trackComment = "";
		this.val$activity.trackDescription = this.val$item.description;
		this.val$activity.trackInfoScrollY = 0;
		this.val$activity.trackInfoReady = true;
		this.val$activity.showDialog(2);
	}
}
