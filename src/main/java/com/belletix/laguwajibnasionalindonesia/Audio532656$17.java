package com.belletix.laguwajibnasionalindonesia;

final class Audio532656$17 implements TrackInfoCallback {
	final /* synthetic */ AudioItem val$item;
	final /* synthetic */ Audio532656 val$activity;

	Audio532656$17(Audio532656 arg1, AudioItem arg2) {
		super();
		this.val$activity = arg1;
		this.val$item = arg2;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo trackInfo) {
		this.val$activity.removeDialog(3);
		Audio532656.access$5300(this.val$activity);
		this.val$activity.trackTitle = this.val$item.title;
		if(trackInfo != null) {
			this.val$activity.trackArtist = trackInfo.artist;
			this.val$activity.trackAlbum = trackInfo.album;
			this.val$activity.trackGenre = trackInfo.genre;
		}
		else {
			this.val$activity.trackArtist = "";
			this.val$activity.trackAlbum = "";
			this.val$activity.trackGenre = "";
		}

		this.val$activity.trackComment = "";
		this.val$activity.trackDescription = this.val$item.description;
		Audio532656.access$5100(this.val$activity);
		this.val$activity.trackInfoReady = true;
		Audio532656.access$5500(this.val$activity);
		this.val$activity.showDialog(2);
	}
}
