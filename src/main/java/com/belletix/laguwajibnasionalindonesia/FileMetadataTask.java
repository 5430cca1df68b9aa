/*
 * Reads the title, artist, album and year tags of a remote track by giving its URL to
 * MediaMetadataRetriever; MetadataTask runs load in the background and delivers the result.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file track from its URL.
 */
public class FileMetadataTask extends MetadataTask<String> {
	public FileMetadataTask(Listener listener) {
		super(listener);
	}

	public FileMetadataTask(TrackInfoCallback callback) {
		// The callback receives null when loading failed.
		super(listener(callback));
	}

	@Override
	protected TrackInfo2 load(String url) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
			return readTags(retriever);
		} finally {
			release(retriever);
		}
	}
}
